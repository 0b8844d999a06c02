/*
 * Builds frequency categories from five fixed lead terms and reads them back from a temporary
 * repository to check which terms become categories and in what order. A stubbed extraction reader
 * supplies the terms, so no Lucene index is needed. The single test runs two builds into the same
 * directory, and each read expects exactly the count that its own build returned.
 */
package com.ibm.spss.textanalytics.catbuilder.frequency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CategoryBuilder_byFrequencyTest {

	/**
	 * JUnit gives each test method a new directory, so both builds in the one test share it.
	 */
	@TempDir
	Path repo;

	// form, type, nbDoc, nbOcc
	private static final List<TermInfo> LEAD_TERMS = List.of(new TermInfo("price", "Unknown", 5, 9),
			new TermInfo("staff", "Unknown", 8, 8), new TermInfo("paris", "Location", 20, 30),
			new TermInfo("food", "Unknown", 8, 20), new TermInfo("bread", "Unknown", 1, 40));

	/** @return the top terms of the serialized categories, in store order */
	private List<String> build(CategoryParams params) throws Exception {
		CategoryBuildContext context = new CategoryBuildContext();
		context.setRepository(repo.toString());
		// The anonymous reader makes open and close do nothing, which lets the builder run without
		// a storage on disk.
		context.setExtractionReader(new ExtractionReaderLucene() {
			@Override
			public void open() {
			}

			@Override
			public void close() {
			}

			@Override
			public Iterator<TermInfo> getLeadTermInfos() {
				// A new iterator is returned on each call, so the second build again sees all five
				// terms.
				return LEAD_TERMS.iterator();
			}
		});
		int nb = new CategoryBuilder_byFrequency(context).buildCategories(params);
		SerializedCategoryReader reader = new SerializedCategoryReader(repo.toString());
		reader.open();
		List<String> topTerms = new ArrayList<>();
		reader.iterator().forEachRemaining(cat -> topTerms.add(cat.getTopTerm()));
		reader.close();
		// The count returned by buildCategories must equal the number of categories the reader
		// finds.
		assertEquals(nb, topTerms.size());
		return topTerms;
	}

	@Test
	void ranksTermsByDocumentsOrByOccurrences() throws Exception {
		// With minNbD 2, bread (1 document) is dropped, and the Unknown-only type filter drops
		// paris. That leaves food 8/20, staff 8/8 and price 5/9, ordered by documents, with food
		// ahead of staff because 20 > 8 occurrences.
		CategoryParams params = new CategoryParams();
		params.setStartFromUnused(false);
		params.setCreateCategoriesByFrequency();
		params.setMinNbD(2);
		params.addAllowedTypeName("Unknown");
		// documents' top terms: allowed types and enough documents only, ties broken by occurrences
		assertEquals(List.of("food", "staff", "price"), build(params));

		// concept model: every concept by occurrences, at most maxTopLevelCats
		params.setCategoriesForConceptModel();
		// By occurrences the order is bread 40, paris 30, food 20, price 9, staff 8, and the limit
		// of 3 keeps the first three.
		params.setMaxTopLevelCats(3);
		assertEquals(List.of("bread", "paris", "food"), build(params));
	}
}

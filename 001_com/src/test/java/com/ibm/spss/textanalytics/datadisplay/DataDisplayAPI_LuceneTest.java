/*
 * Queries the Lucene data-display API over one storage of six documents, among them an empty one
 * and one with no concepts. Before the queries run, two categories are created and scored so that
 * their document matches are stored. The tests cover lookup by category, special ids, descriptor,
 * term, type and TL pattern, as well as highlighted text, the concepts and TLs of a document,
 * document flags and out-of-range input. All tests share the static state. The flag test changes
 * flags and clears them again at its end.
 */
package com.ibm.spss.textanalytics.datadisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Field;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Order;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.ScoreConfig;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI_Lucene;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataDisplayAPI_LuceneTest {

	@TempDir
	static Path tempDir;
	/**
	 * Documents 0 to 5 are: car/engine, automobile/battery, empty, autos/truck/engine, no
	 * concepts, truck. Cars then matches 0, 1 and 3, and the battery category matches only 1.
	 */
	static String repo, cars, parts;
	static CategoryBuilderAPI categories = new CategoryBuilderAPI_Lucene();
	static DataDisplayAPI api;

	/** extracted, two categories made through the API, their documents written to docMatch by the interactive scoring */
	@BeforeAll
	static void extractAndCategorise() throws Exception {
		ExtractedStorage s = ExtractedStorage.create(tempDir.resolve("session"), "The car has a new engine.",
				"My automobile needs a battery.", "", "Autos and a truck share one engine.", "Nothing here at all.", "A truck.");
		repo = s.storage.toString();
		categories.createCategoryStore(repo);
		cars = categories.createCategory(repo, "Cars", null, "__ROOT__", null, null, Arrays.asList("car")).getId();
		// This category is created with only its parent and gets its battery descriptor
		// afterwards.
		parts = categories.createCategory(repo, "__ROOT__").getId();
		categories.addDescriptors(repo, parts, Arrays.asList("battery"));
		// the scoring model builder takes type ids of the form y<n>
		String resource = Files.readString(s.spssml).replace("\"t1\"", "\"y1\"").replace("\"t2\"", "\"y2\"");
		new InteractiveScoringAPI_Lucene(repo).scoreCategories(repo, new ScoreConfig(), resource);
		api = new DataDisplayAPI_Lucene(repo);
	}

	static List<String> ids(PagedResult<DocInfoWithCats> page) {
		return page.getList().stream().map(DocInfoWithCats::getDocId).collect(Collectors.toList());
	}

	/**
	 * The start is a 1-based position and the last argument is passed as null.
	 */
	static PagedResult<DocInfoWithCats> byCategory(DataDisplayConfig config, int start, int count, String... ids) throws Exception {
		return api.getMatchingDocInfoForCategories(repo, config, Arrays.asList(ids), start, count, null);
	}

	static DataDisplayConfig sorted(Field field, Order order) {
		DataDisplayConfig config = new DataDisplayConfig();
		config.setSortField(field);
		config.setSortOrder(order);
		return config;
	}

	@Test
	void findsTheDocumentsOfCategoriesAndOfTheSpecialIdsByPosition() throws Exception {
		DataDisplayConfig config = new DataDisplayConfig();
		// Documents 1 and 3 match car through its synonyms automobile and autos.
		assertEquals(Arrays.asList("0", "1", "3"), ids(byCategory(config, 1, 10, cars)));
		// Document 5 holds truck but belongs to no category, so it counts as uncategorized without
		// counting as conceptless.
		assertEquals(Arrays.asList("2", "4", "5"), ids(byCategory(config, 1, 10, DataDisplayAPI.UNCATEGORIZED_CATEGORY_ID)));
		assertEquals(Arrays.asList("2", "4"), ids(byCategory(config, 1, 10, DataDisplayAPI.NOCONCEPTSEXTRACTED_CATEGORY_ID)));
		// start is the position of the first result, from 1, on a page boundary or not
		PagedResult<DocInfoWithCats> all = byCategory(config, 3, 2, DataDisplayAPI.ALLDOCUMENTS_CATEGORY_ID);
		assertEquals(Arrays.asList("2", "3"), ids(all));
		assertEquals(6, all.getTotalElem());
		assertEquals(Arrays.asList("3", "4"), ids(byCategory(config, 4, 2, DataDisplayAPI.ALLDOCUMENTS_CATEGORY_ID)));
		// the document in both categories comes first by number of categories
		DocInfoWithCats first = byCategory(sorted(Field.nbCategory, Order.descending), 1, 1, cars, parts).getList().get(0);
		assertEquals("1", first.getDocId());
		assertTrue(first.getMatchedCategoryIds().containsAll(Arrays.asList(cars, parts)));
	}

	@Test
	void listsADocumentOfSeveralCategoriesOnceWhenSortedByRelevance() throws Exception {
		// Document 1 matches both categories but is counted once, giving 3 and not 4. The
		// relevance order itself is not checked, so the ids are sorted.
		PagedResult<DocInfoWithCats> page = byCategory(sorted(Field.relevance, Order.descending), 1, 10, cars, parts);
		assertEquals(3, page.getTotalElem());
		assertEquals(Arrays.asList("0", "1", "3"), ids(page).stream().sorted().toList());
	}

	@Test
	void findsTheDocumentsOfADescriptorOrChecksItsSyntax() throws Exception {
		assertEquals(Arrays.asList("0", "1", "3"), ids(api.getMatchingDocInfoForDescriptors(repo, new DataDisplayConfig(), "car", Arrays.asList(cars), 1, 10, null)));
		DataDisplayConfig check = new DataDisplayConfig();
		check.setCheckDescriptorSyntax(true);
		// With syntax checking on, the unbalanced "car & (" comes back as a status entry with code
		// 1 and a message instead of an exception.
		DocInfoWithCats status = api.getMatchingDocInfoForDescriptors(repo, check, "car & (", null, 1, 10, null).getList().get(0);
		assertEquals(1, status.getDescriptorSyntaxStatusCodes().get(0));
		assertFalse(status.getDescriptorSyntaxErrorMessages().get(0).isEmpty());
	}

	@Test
	void findsTheDocumentsOfTermsTypesAndTLs() throws Exception {
		DataDisplayConfig config = new DataDisplayConfig();
		// Engine occurs only in documents 0 and 3.
		assertEquals(Arrays.asList("0", "3"), ids(api.getMatchingDocInfoForTerms(repo, config, Arrays.asList("engine"), 1, 10)).stream().sorted().toList());
		// Vehicle covers car (0), automobile (1), autos and truck (3) and truck (5), so 4
		// documents.
		assertEquals(4, api.getMatchingDocInfoForTypes(repo, config, Arrays.asList("Vehicle"), 1, 10).getTotalElem());
		// Document 3 also has autos and engine, but its TLs are car_+_truck and truck_+_engine, so
		// only document 0 matches car_+_engine.
		assertEquals(Arrays.asList("0"), ids(api.getMatchingDocInfoForTLTerms(repo, config, Arrays.asList("car_+_engine"), 1, 10)));
		assertEquals(Arrays.asList("0", "1", "3"), ids(api.getMatchingDocInfoForTLTypes(repo, config, Arrays.asList("Vehicle_+_Part"), 1, 10)));
	}

	@Test
	void showsADocumentHighlightedWithItsConceptsAndTLs() throws Exception {
		// A hit's span class is its type name followed by AndHit. The boolean overload returns a
		// JSON form with an isHit field instead.
		assertTrue(api.getDocumentTextForTerms(repo, Arrays.asList("engine"), 0L).contains("class=\"PartAndHit\">engine<"));
		assertTrue(api.getDocumentTextForTerms(repo, Arrays.asList("engine"), 0L, true).contains("\"isHit\":true"));
		// Autos is highlighted because the Cars descriptor covers the synonyms of car.
		assertTrue(api.getDocumentTextForCategories(repo, Arrays.asList(cars), 3L).contains("class=\"VehicleAndHit\">Autos<"));
		assertTrue(api.getDocumentTextForTLTerms(repo, Arrays.asList("car_+_engine"), 0L).startsWith("The <span class=\"hit\">"));
		List<TermInfo> concepts = api.getConceptsInDoc(repo, 3L);
		// The concepts of document 3 are listed in text order, with car standing for autos.
		assertEquals(Arrays.asList("car", "truck", "engine"), concepts.stream().map(TermInfo::getForm).toList());
		assertEquals(Arrays.asList("automobile", "autos"), concepts.get(0).getFollowTerms().stream().sorted().toList());
		assertEquals(Arrays.asList("car_+_truck", "truck_+_engine"), api.getTLsInDoc(repo, 3L).stream().map(TLAInfo::getTermPattern).toList());
	}

	/** flags are set by the TA document id of the results and read back by the searches and the SPSSML export */
	@Test
	void marksDocumentsAndReadsTheFlagsBack() throws Exception {
		List<DocInfoWithCats> tl = api.getMatchingDocInfoForTLTypes(repo, new DataDisplayConfig(), Arrays.asList("Vehicle_+_Part"), 1, 10).getList();
		// Document 0 is marked COMPLETE. Document 1 is marked COMPLETE and then IMPORTANT, and the
		// second mark replaces the first, as the flag list below shows.
		api.markDocuments(repo, Arrays.asList(tl.get(0).getDocId(), tl.get(1).getDocId()), "COMPLETE");
		api.markDocument(repo, tl.get(1).getDocId(), "IMPORTANT");
		// the same order for every search, two results asked, two given
		assertEquals(Arrays.asList("1", "0"), ids(byCategory(sorted(Field.documentFlag, Order.descending), 1, 2, cars)));
		assertEquals(Arrays.asList("1", "0"), ids(api.getMatchingDocInfoForTLTypes(repo, sorted(Field.documentFlag, Order.descending), Arrays.asList("Vehicle_+_Part"), 1, 2)));
		// Ascending gives "" (3), COMPLETE (0), IMPORTANT (1), and starting at position 2 skips
		// document 3.
		assertEquals(Arrays.asList("0", "1"), ids(api.getMatchingDocInfoForTerms(repo, sorted(Field.documentFlag, Order.ascending), Arrays.asList("car"), 2, 2)));
		assertEquals(Arrays.asList("COMPLETE", "IMPORTANT", ""), byCategory(new DataDisplayConfig(), 1, 10, cars).getList().stream().map(DocInfoWithCats::getDocumentFlag).toList());
		String spssml = categories.exportCategories(repo, new CategoryBuilderAPI.ExportCategoriesConfig(), null, 1, 100);
		// The export lists each flag as its own lexGroup holding the flagged document ids.
		assertTrue(spssml.contains("<lexGroup role=\"DOC_FLAGS_COMPLETE\">\n<doc id=\"0\"/>\n</lexGroup>"), spssml);
		assertTrue(spssml.contains("<lexGroup role=\"DOC_FLAGS_IMPORTANT\">\n<doc id=\"1\"/>\n</lexGroup>"), spssml);
		// Clearing flags here leaves the shared storage unflagged for the other tests.
		api.clearFlags(repo);
		assertEquals(Arrays.asList("", "", ""), byCategory(new DataDisplayConfig(), 1, 10, cars).getList().stream().map(DocInfoWithCats::getDocumentFlag).toList());
		assertFalse(categories.exportCategories(repo, new CategoryBuilderAPI.ExportCategoriesConfig(), null, 1, 100).contains("DOC_FLAGS"));
	}

	@Test
	void rejectsAnUnknownCategoryAndFindsNothingOutOfRange() throws Exception {
		// Unknown category ids and document numbers fail, while text, concept and TL lookups for a
		// missing document return empty results.
		assertThrows(DataDisplayAPIException.class, () -> byCategory(new DataDisplayConfig(), 1, 10, "no-such-id"));
		assertThrows(DataDisplayAPIException.class, () -> api.markDocument(repo, "99", "COMPLETE"));
		assertEquals("", api.getDocumentTextForTerms(repo, Arrays.asList("car"), 99L));
		assertTrue(api.getConceptsInDoc(repo, 99L).isEmpty());
		assertTrue(api.getTLsInDoc(repo, 99L).isEmpty());
		// A start of 7 lies past the six documents, so the page is empty.
		assertTrue(byCategory(new DataDisplayConfig(), 7, 2, DataDisplayAPI.ALLDOCUMENTS_CATEGORY_ID).getList().isEmpty());
	}
}

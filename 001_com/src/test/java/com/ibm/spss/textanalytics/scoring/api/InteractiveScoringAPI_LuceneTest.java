/*
 * Tests InteractiveScoringAPI_Lucene on extracted storages. Categories are created with
 * CategoryBuilderAPI_Lucene, scoreCategories runs over the storage, and then category scores, the
 * category web between categories or descriptors, and per-document relevance are read back. The
 * category store must exist before categories are created, and scoring must run before any score,
 * web or relevance read. The ids __ROOT__ and __UNCAT__ are queried alongside real category ids.
 */
package com.ibm.spss.textanalytics.scoring.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI_Lucene;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceReaderLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.CatScoreInfoTree;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.CategoryWebTableSortConfig;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.ScoreCategoriesResult;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI.ScoreConfig;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractiveScoringAPI_LuceneTest {

	@TempDir
	Path tmp;

	/**
	 * Order: total documents, uncategorized documents, and documents without extracted concepts.
	 */
	private static List<Integer> counts(ScoreCategoriesResult r) {
		return List.of(r.nbDocuments, r.nbDocumentsUncategorized, r.nbDocumentsWithoutExtractedConcepts);
	}

	@Test
	void scoresTheStoredDocumentsAndReadsScoresWebAndRelevanceBack() throws Exception {
		ExtractedStorage s = ExtractedStorage.create(tmp, "The car has a new engine.", "My automobile needs a battery.",
				"The truck battery and engine are dead.", "Nothing here.");
		String repo = s.storage.toString();
		CategoryBuilderAPI_Lucene cats = new CategoryBuilderAPI_Lucene();
		cats.createCategoryStore(repo);
		String cars = cats.createCategory(repo, "Cars", "", null, "", "", List.of("car")).getId();
		CategoryInfo parts = cats.createCategory(repo, "Parts", "", null, "", "", List.of("<Part>"));
		ScoreConfig config = new ScoreConfig();
		config.setCalculateRelevance(true);
		InteractiveScoringAPI api = new InteractiveScoringAPI_Lucene();

		// Four documents are scored. "Nothing here." is both the uncategorized one and the one
		// without concepts, since the other three match Cars or Parts.
		assertEquals(List.of(4, 1, 1), counts(api.scoreCategories(repo, config, Files.readString(s.spssml))));

		List<String> ids = List.of(cars, parts.getId(), "__ROOT__", "__UNCAT__");
		List<Integer> matches = new ArrayList<>();
		for (CatScoreInfoTree score : api.getCategoryScoresFromIds(repo, ids))
			matches.add(score.getNbMatches());
		assertEquals(List.of(2, 3, 4, 1), matches); // the synonym automobile counts for car, the type for <Part>
		// Parts has one descriptor, so the list holds one count, equal to the category's three
		// documents.
		CatScoreInfoTree partsScore = api.getCategoryScoresFromTrees(repo, List.of(parts)).get(0);
		assertEquals(List.of(3), partsScore.getDescriptorNbMatches());

		CategoryWebTableSortConfig sort = new CategoryWebTableSortConfig();
		PagedResult<CategoryWebTableRow> web = api.getCategoryWebInfoForCategories(repo, sort, List.of(cars, parts.getId()), 10, 0);
		CategoryWebTableRow row = web.getList().get(0);
		// One web row links Cars and Parts: 2 documents in Cars, 3 in Parts and 2 shared, which
		// are the first two documents.
		assertEquals(List.of(1, 2, 3, 2), List.of(web.getTotalElem(), row.getNbDocsCat1(), row.getNbDocsCat2(), row.getNbSharedDocs()));
		assertEquals(0, api.getCategoryWebInfoForCategories(repo, sort, List.of(cars), 10, 1).getList().size());
		// With null categories and the descriptor <Part>, the first row pairs Cars with Parts,
		// again sharing 2 documents.
		web = api.getCategoryWebInfoForDescriptors(repo, sort, null, List.of("<Part>"), 10, 0);
		assertEquals(List.of("Cars", "Parts", "2"), List.of(web.getList().get(0).getCatPath1(), web.getList().get(0).getCatPath2(),
				"" + web.getList().get(0).getNbSharedDocs()));

		CatDocRelevanceReaderLucene relevance = new CatDocRelevanceReaderLucene(repo);
		relevance.open();
		// Document 2 matches Parts through both battery and engine and ranks 1 alone. Documents 0
		// and 1 have one term each, so they tie at rank 2 and get "2=".
		assertEquals(List.of("1", "2="), List.of(relevance.getRelevance(parts.getId(), "2"), relevance.getRelevance(parts.getId(), "0")));
		relevance.close(); // two matched terms rank first, ex aequo get "="
	}

	@Test
	void aDescriptorWrittenWithSpacesFindsItsDocuments() throws Exception {
		ExtractedStorage s = ExtractedStorage.create(tmp, "The car has a new engine.", "The truck battery and engine are dead.");
		String repo = s.storage.toString();
		CategoryBuilderAPI_Lucene cats = new CategoryBuilderAPI_Lucene();
		cats.createCategoryStore(repo);
		// The descriptor has spaces around the ampersand, and only the second document contains
		// both truck and engine.
		String outside = cats.createCategory(repo, "Outside", "", null, "", "", List.of("truck & engine")).getId();
		InteractiveScoringAPI api = new InteractiveScoringAPI_Lucene();
		api.scoreCategories(repo, new ScoreConfig(), Files.readString(s.spssml));

		assertEquals(1, api.getCategoryScoresFromIds(repo, List.of(outside)).get(0).getNbMatches());
		// The data display finds the same single document from the same descriptor string.
		assertEquals(1, new DataDisplayAPI_Lucene(repo).getMatchingDocInfoForDescriptors(repo, new DataDisplayConfig(), "truck & engine",
				null, 1, 10, null).getTotalElem());
	}

	@Test
	void withoutCategoriesEveryDocumentIsUncategorized() throws Exception {
		// The second document is a single space.
		String repo = ExtractedStorage.create(tmp, "The car has a new engine.", " ").storage.toString();
		new CategoryBuilderAPI_Lucene().createCategoryStore(repo);
		InteractiveScoringAPI api = new InteractiveScoringAPI_Lucene();
		// Only one document is counted, because the blank one is not. With no categories, that
		// document is uncategorized. A null resource string is passed here.
		assertEquals(List.of(1, 1, 0), counts(api.scoreCategories(repo, new ScoreConfig(), null)));
		assertEquals(1, api.getCategoryScoresFromIds(repo, List.of("__UNCAT__")).get(0).getNbMatches());
	}
}

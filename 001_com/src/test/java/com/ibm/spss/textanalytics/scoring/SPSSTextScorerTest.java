/*
 * Tests SPSSTextScorer on a category model exported from a one-document extracted storage. The
 * scorer helper writes the scoring parameters to an ini file, points the scorer at the model
 * stream and a root folder, and returns it uninitialized, so init must run before any scoring
 * call. Scoring is exercised per document, per document with concept matches, and over a corpus
 * file written to CSV.
 */
package com.ibm.spss.textanalytics.scoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.spss.textanalytics.testutil.CategoryModel;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPSSTextScorerTest {

	@TempDir
	Path tmp;

	/**
	 * nameAndDescriptor alternates category names and descriptors, as CategoryModel.export reads
	 * them in pairs.
	 */
	private SPSSTextScorer scorer(String parameters, String... nameAndDescriptor) throws Exception {
		ExtractedStorage extracted = ExtractedStorage.create(tmp.resolve("extracted"), "The car has a new engine.");
		Path model = CategoryModel.export(extracted, tmp.resolve("model.xml"), nameAndDescriptor);
		SPSSTextScorer scorer = new SPSSTextScorer();
		scorer.setScoringParameter(new SPSSScoringParameter(Files.writeString(tmp.resolve("scoring.ini"), parameters).toString()));
		scorer.setModuleLangs(new String[] { "en" });
		scorer.setInputStream(Files.newInputStream(model));
		scorer.setRootDir(tmp.resolve("root").toString());
		return scorer;
	}

	private static List<String> fields(ModelerScoreResult result) {
		List<String> fields = new ArrayList<>();
		for (Iterator<ModelerScoreRecord> it = result.getModelerScoreRecords(); it.hasNext();)
			fields.addAll(it.next().getFields());
		return fields;
	}

	@Test
	void scoresRecordsWithAnExportedCategoryModel() throws Exception {
		SPSSTextScorer scorer = scorer("model_type=Categories\nselected_categories=Cars,Parts\n", "Cars", "car", "Parts", "<Part>");
		assertEquals(4, scorer.init("")); // two categories, each with one descriptor

		// Both categories come out T even though "car" itself is absent from the text. The empty
		// text matches neither category.
		assertEquals(List.of("T", "T"), fields(scorer.scoreOneDocument("0", "My automobile needs a battery.", "en")));
		assertEquals(List.of("F", "F"), fields(scorer.scoreOneDocument("1", "", "en")));
		Iterator<ScoreRecord> records = scorer.scoreImplOneDocument("2", "A truck engine.", "en").getScoreRecords();
		assertTrue(records.hasNext()); // which reads the record
		ScoreRecord record = records.next();
		// The record names the matched category and the concepts that matched it: engine for
		// Parts.
		assertEquals(List.of("Parts", List.of("engine")), List.of(record.getTarget(), record.getConceptMatches()));

		scorer.setInputPath(Files.writeString(tmp.resolve("corpus.txt"), "A car.\nA battery.\n").toString());
		scorer.setOutputPath(tmp.resolve("scores.csv").toString());
		scorer.scoreAllDocuments();
		// The header lists DocId, Text and one column per selected category. Document ids count
		// lines from 0.
		assertEquals(List.of("DocId,Text,Category_Cars,Category_Parts", "0,A car.,T,F", "1,A battery.,F,T"),
				Files.readAllLines(tmp.resolve("scores.csv")));
		scorer.setScore("none"); // the records are read, none is scored
		scorer.scoreAllDocuments();
		// With score set to none, the output file is rewritten empty rather than keeping the
		// previous rows.
		assertEquals(List.of(), Files.readAllLines(tmp.resolve("scores.csv")));
		scorer.release();
	}

	@Test
	void aModelWithoutCategoriesScoresNothing() throws Exception {
		// No name/descriptor pairs are given, so the exported model holds no categories and init
		// reports 0.
		SPSSTextScorer scorer = scorer("model_type=Categories\nscoring_mode=Records\n");
		assertEquals(0, scorer.init(""));
		assertEquals(0, scorer.scoreOneDocument("0", "The car has a new engine.", "en").getNbMatchedTargets());
	}
}

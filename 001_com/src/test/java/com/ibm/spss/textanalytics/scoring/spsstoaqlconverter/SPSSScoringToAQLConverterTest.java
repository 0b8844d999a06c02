/*
 * Runs three converters with command-line style arguments on one exported category model and
 * checks the files they leave under their output folders. The model comes from a one-document
 * extraction, with a Cars category on car and a Parts category on the <Part> type.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.scoring.spssconverter.SPSSScoring;
import com.ibm.spss.textanalytics.testutil.CategoryModel;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPSSScoringToAQLConverterTest {

	@TempDir
	Path tmp;

	@Test
	void convertsAnExportedModelFromTheCommandLines() throws Exception {
		ExtractedStorage extracted = ExtractedStorage.create(tmp.resolve("extracted"), "The car has a new engine.");
		String model = CategoryModel.export(extracted, tmp.resolve("model.xml"), "Cars", "car", "Parts", "<Part>").toString();
		String ini = Files.writeString(tmp.resolve("scoring.ini"), "model_type=Categories\n").toString();

		// The output holds views for type-based and base descriptors. The Part dictionary lists
		// battery, which comes from the example resources since the extracted text has no battery.
		SPSSScoringToAQLConverter.main(new String[] { "-input", model, "-ini", ini, "-lang", "en", "-outputdir", tmp + "/aql" });
		String aql = Files.readString(tmp.resolve("aql/textAnalytics/src/scoring/base_descriptors.aql"));
		assertTrue(aql.contains("create view TypeDescriptors") && aql.contains("create view BaseDescriptors"), aql);
		assertTrue(Files.readString(tmp.resolve("aql/textAnalytics/src/concept_en/dict/Part_en.dict")).contains("battery"));

		// SPSSScoring gets the same arguments, and only its scoring source folder is checked.
		SPSSScoring.main(new String[] { "-input", model, "-ini", ini, "-lang", "en", "-outputdir", tmp + "/java" });
		assertTrue(Files.isDirectory(tmp.resolve("java/textAnalytics/src/scoring")));

		// The indexing converter takes the languages, the model path and an output folder, and
		// writes the English concept AQL.
		new SPSSIndexingToAQLConverter(true).convertSPSSML(new String[] { "en" }, model, tmp + "/index");
		assertTrue(Files.isRegularFile(tmp.resolve("index/textAnalytics/src/concept_en/concept_en.aql")));
	}
}

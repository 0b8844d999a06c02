package com.ibm.spss.textanalytics.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterSettings;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPSSTextExtractorTest {

	@TempDir
	Path tempDir;

	/** convert, extract, read back: typed terms give the types, synonyms the leads, an empty document nothing */
	@Test
	void extractsTypedConceptsAndLeadsIntoTheStorage() throws Exception {
		ExtractedStorage s = ExtractedStorage.create(tempDir, "The car has a new engine.", "",
				"My automobile needs a battery.", "Autos and a truck share one engine.");
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(s.storage.toString());
		reader.open();
		Map<String, TermInfo> top = new HashMap<String, TermInfo>();
		for (TermInfo info : reader.getTopMostFreq(new XtrTopMostFreqConfig(), 10, 1).getList())
			top.put(info.getForm(), info);
		assertEquals(Arrays.asList("battery", "car", "engine", "truck"), top.keySet().stream().sorted().toList());
		assertEquals("Vehicle", top.get("car").getType());
		assertEquals(3, top.get("car").getDocFreq());
		assertEquals("Part", top.get("engine").getType());
		assertEquals("car", reader.getLeadTerm("autos"));
		assertEquals(3, reader.getLeadTermInfo("car").getDocFreq()); // the lead term mapping counts the group
		assertEquals(Arrays.asList("automobile", "autos"), reader.getFollowTerms("car").stream().sorted().toList());
		assertEquals(4, reader.getLeadTermNbDoc()); // the empty document too
		assertTrue(reader.getTLAReader().getTlaMatches().hasNext());
		reader.close();
	}

	@Test
	void rejectsWhatItCannotRead() throws Exception {
		// an unknown option shows the help and converts nothing
		Path out = tempDir.resolve("out");
		SPSSToAQLConverter.main(new String[] { "-typing", "udf", "-outputdir", out.toString() });
		assertFalse(Files.exists(out));
		// a missing resource file
		ConverterSettings settings = new ConverterSettings();
		settings.setLanguages(new String[] { "en" });
		assertThrows(ConverterException.class, () -> new SPSSToAQLConverter().convertSPSSML(tempDir.resolve("none.xml").toString(), out.toString(), settings));
		SPSSTextExtractor extractor = new SPSSTextExtractor();
		extractor.setRootDir(out.toString());
		extractor.setInputSpssml(tempDir.resolve("none.xml").toString());
		assertThrows(ExtractorException.class, extractor::init);
	}
}

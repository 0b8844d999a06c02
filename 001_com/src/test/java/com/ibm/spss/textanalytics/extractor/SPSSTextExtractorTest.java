/*
 * Tests the extraction side of the library. It reads a four-document storage back through
 * ExtractionReaderLucene, checking lead terms, synonyms, types and document counts. It also splits
 * text into paragraphs and typed structured fields, checks that the converter and extractor reject
 * bad options and missing files, and reads extraction records from a CSV file. Each test works
 * only inside its own temporary directory.
 */
package com.ibm.spss.textanalytics.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.spss.textanalytics.ExtendedBreakIterator;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextManager;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTypeElem;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterSettings;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPSSTextExtractorTest {

	/**
	 * An instance field, so JUnit gives each test a new directory.
	 */
	@TempDir
	Path tempDir;

	/** convert, extract, read back: typed terms give the types, synonyms the leads, an empty document nothing */
	@Test
	void extractsTypedConceptsAndLeadsIntoTheStorage() throws Exception {
		// The second document is empty; it is still counted as a document below.
		ExtractedStorage s = ExtractedStorage.create(tempDir, "The car has a new engine.", "",
				"My automobile needs a battery.", "Autos and a truck share one engine.");
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(s.storage.toString());
		reader.open();
		Map<String, TermInfo> top = new HashMap<String, TermInfo>();
		for (TermInfo info : reader.getTopMostFreq(new XtrTopMostFreqConfig(), 10, 1).getList())
			top.put(info.getForm(), info);
		// automobile and autos are not among the top terms because they are folded under the lead
		// car.
		assertEquals(Arrays.asList("battery", "car", "engine", "truck"), top.keySet().stream().sorted().toList());
		assertEquals("Vehicle", top.get("car").getType());
		// Car, automobile and autos make car's group appear in documents 1, 3 and 4.
		assertEquals(3, top.get("car").getDocFreq());
		assertEquals("Part", top.get("engine").getType());
		assertEquals("car", reader.getLeadTerm("autos"));
		assertEquals(3, reader.getLeadTermInfo("car").getDocFreq()); // the lead term mapping counts the group
		// Followers of the lead car, sorted because their order is not fixed.
		assertEquals(Arrays.asList("automobile", "autos"), reader.getFollowTerms("car").stream().sorted().toList());
		assertEquals(4, reader.getLeadTermNbDoc()); // the empty document too
		assertTrue(reader.getTLAReader().getTlaMatches().hasNext());
		// Document 0's text for car, kept to compare after the reader is reopened.
		String text = reader.getDocForTermByLuceneDocId(0, "car", false, false);
		reader.close();
		assertFalse(reader.isOpen());
		reader.open(); // a reader closed and opened again reads the documents again
		assertEquals(text, reader.getDocForTermByLuceneDocId(0, "car", false, false));
		reader.close();
	}

	@Test
	void splitsTextIntoParagraphsAndStructuredFields() {
		String text = "aaaa.bbbb.";
		BreakIterator paragraphs = ExtendedBreakIterator.getParagraphInstance(1, 3);
		paragraphs.setText(text);
		List<String> result = new ArrayList<>();
		// Each pass takes the text between two consecutive boundaries and stops when next returns
		// DONE.
		for (int start = paragraphs.first(), end = paragraphs.next(); end != BreakIterator.DONE; start = end, end = paragraphs.next())
			result.add(text.substring(start, end));
		assertEquals(List.of("aaaa.", "bbbb."), result); // each paragraph keeps its closing period

		StructuredTextManager manager = new StructuredTextManager();
		manager.init(true, "Title:\nKeywords:,Keyword\nAuthor:Person");
		// Only the labels named in the spec are removed from the text; Keywords values are split
		// on the comma and typed Keyword, Author is typed Person, and Title gets no type.
		StructuredTextApplier applier = new StructuredTextApplier(manager, "Title: Hello world\nKeywords: red,blue\nAuthor: Ann Lee");
		String cleansed = applier.getTextToProcess();
		// Each field keeps ": value" followed by a blank line, so the cleansed text differs in
		// length from the input.
		assertEquals(": Hello world\n\n: red,blue\n\n: Ann Lee\n\n", cleansed);
		List<String> typed = new ArrayList<>();
		for (Iterator<StructuredTypeElem> it = applier.getTypedElements(); it.hasNext();) {
			StructuredTypeElem elem = it.next();
			// The element's offsets point into the cleansed text, not the original.
			typed.add(elem.getTypeName() + ":" + cleansed.substring(elem.getCleansedStart(), elem.getCleansedEnd()).trim());
		}
		assertEquals(List.of("Keyword:red", "Keyword:blue", "Person:Ann Lee"), typed);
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
		// The resource file does not exist, so the conversion throws.
		assertThrows(ConverterException.class, () -> new SPSSToAQLConverter().convertSPSSML(tempDir.resolve("none.xml").toString(), out.toString(), settings));
		SPSSTextExtractor extractor = new SPSSTextExtractor();
		extractor.setRootDir(out.toString());
		extractor.setInputSpssml(tempDir.resolve("none.xml").toString());
		// The extractor fails in init with ExtractorException when the input file is missing.
		assertThrows(ExtractorException.class, extractor::init);
	}

	@Test
	void aShortRecordOfAnXtrRecordFileKeepsNothingOfTheRecordBefore() throws Exception {
		XtrRecordManager records = new XtrRecordManager();
		// One full record whose last field is the key k1, then a line that has too few fields.
		records.initFromCsvFile(Files.write(tempDir.resolve("records.csv"), Arrays.asList("car,4,7,en,2,Vehicle,car,1,1;2,k1", "broken")).toString());
		assertEquals("k1", records.getNext().getKey());
		XtrRecord broken = records.getNext();
		// The short line gets offset -1, zero occurrences and a null key, not the first record's
		// values.
		assertEquals(Arrays.asList(-1, 0, null), Arrays.asList(broken.getOffsetBegin(), broken.getNbOccs(), broken.getKey()));
	}
}

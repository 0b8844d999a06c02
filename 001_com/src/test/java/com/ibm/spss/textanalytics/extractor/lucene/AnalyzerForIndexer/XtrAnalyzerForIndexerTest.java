/*
 * Indexes one document whose three extraction records arrive out of text order, writing it into an
 * in-memory Lucene index under three index names. It then checks that the tokens come back in text
 * order at positions 0 to 2, with the right offsets and the record type as payload. The index name
 * decides what becomes the token: the lead term, the extracted term or the type.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene.TermWithOffsets;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.extractor.XtrRecordLight;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class XtrAnalyzerForIndexerTest {

	/**
	 * The record offsets below are Cheap 0-5, phones 6-12 and a+b cases 17-26, counted in this
	 * text.
	 */
	private static final String TEXT = "Cheap phones and a+b cases";

	private static XtrRecordApi record(String concept, int begin, int end, String type, String lead) {
		XtrRecordLight record = new XtrRecordLight();
		// The begin and end offsets are passed to init as strings.
		record.init(concept, Integer.toString(begin), Integer.toString(end), type, lead);
		return record;
	}

	/** Indexes one document with records out of text order, as ExtractionWriterLucene / ExtractionUpdaterLucene do. */
	private static ExtractionIndexReaderLucene index(String indexName) throws Exception {
		XtrResultStorageUpdater result = new XtrResultStorageUpdater();
		// The last record in the text is listed first, so the writer has to put them in order. The
		// list is wrapped in an ArrayList so that it is mutable.
		result.setXtrRecord(new ArrayList<XtrRecordApi>(List.of(record("a+b cases", 17, 26, "Product", "a+b case"),
				record("cheap", 0, 5, "Positive", "cheap"), record("phones", 6, 12, "Product", "phone"))));
		ExtractionIndexWriterLucene writer = new ExtractionIndexWriterLucene(null, indexName);
		writer.setDirectory(new RAMDirectorySerializable());
		writer.open();
		writer.indexOneDoc(result, 7L, "u7", TEXT);
		writer.close();
		// Each record becomes one indexed element, so the count is 3.
		assertEquals(3, writer.getTotalElemIndexed());
		ExtractionIndexReaderLucene reader = new ExtractionIndexReaderLucene(null, indexName);
		// The reader opens a directory rebuilt from the writer's serialized form, so the round
		// trip through serialization is covered too.
		reader.setDirectory(new RAMDirectorySerializable(writer.serialize()));
		reader.open();
		return reader;
	}

	/** @return "position:term/type@text" for each token of the document */
	private static List<String> tokens(ExtractionIndexReaderLucene reader) throws Exception {
		List<String> tokens = new ArrayList<String>();
		// Document 0 is the only document in the fresh index.
		for (TermWithOffsets t : reader.buildTermPositionList(0)) {
			tokens.add(t.pos + ":" + t.term + "/" + t.type + "@" + TEXT.substring(t.startOffset, t.endOffset));
		}
		return tokens;
	}

	@Test
	void recordsAreIndexedInTextOrderWithTheirTypeAsPayload() throws Exception {
		ExtractionIndexReaderLucene leadterms = index("leadterm");
		assertEquals("Product", leadterms.getLeadTermType("a+b case"));
		// The leadterm index uses the lead forms phone and a+b case, and the plus sign stays
		// inside one token. The extractedterm index keeps the surface forms, and the type index
		// uses the type as the token.
		assertEquals(List.of("0:cheap/Positive@Cheap", "1:phone/Product@phones", "2:a+b case/Product@a+b cases"),
				tokens(leadterms));
		assertEquals(List.of("0:cheap/Positive@Cheap", "1:phones/Product@phones", "2:a+b cases/Product@a+b cases"),
				tokens(index("extractedterm")));
		assertEquals(List.of("0:Positive/Positive@Cheap", "1:Product/Product@phones", "2:Product/Product@a+b cases"),
				tokens(index("type")));
	}
}

/*
 * Tests that a multi-slot TLA pattern indexed by TLAIndexWriterLucene into an in-memory directory
 * comes back from TLAIndexReaderLucene with its term and type patterns, set name, name, rank and
 * text. The writer is closed before the reader opens on the same directory.
 */
package com.ibm.spss.textanalytics.tla.lucene.AnalyzerForIndexer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.tla.TLAIndexReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAIndexWriterLucene;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLARecordMultiSlots;

import java.util.List;

import org.junit.jupiter.api.Test;

class TlaAnalyzerForIndexerTest {

	@Test
	void patternIsReadBackWithItsPayload() throws Exception {
		// The span 4 to 13 covers "food good" in "The food good.", and the slots cover 4 to 8 and
		// 9 to 13. The string "2" comes back as the integer output rank 2.
		TLARecordMultiSlots record = new TLARecordMultiSlots("Opinions", "pos_food", null, 4, 13, "2");
		record.addSlot("food", "Food", 4, 8);
		record.addSlot("good", "Positive", 9, 13);
		XtrResultStorageUpdater result = new XtrResultStorageUpdater();
		result.setTLARecord(List.<TLARecord>of(record));
		RAMDirectorySerializable dir = new RAMDirectorySerializable();
		TLAIndexWriterLucene writer = new TLAIndexWriterLucene(null, "termpattern");
		writer.setDirectory(dir);
		writer.open();
		writer.indexOneDoc(result, 3L, "u3", "The food good.");
		writer.close();

		TLAIndexReaderLucene reader = new TLAIndexReaderLucene(null, "termpattern");
		reader.setDirectory(dir);
		reader.open();
		// Slot terms and slot types are each joined with _+_. The record is read at document index
		// 0, not by the id 3 given to indexOneDoc.
		TLAInfo tla = reader.getTLAInfosByDoc(0, true).next();
		assertEquals(List.of("food_+_good", "Food_+_Positive", "Opinions", "pos_food", 2, "food good"), List.of(
				tla.getTermPattern(), tla.getTypePattern(), tla.getPatternSetName(), tla.getName(), tla.getOutputRank(),
				tla.getText()));
	}
}

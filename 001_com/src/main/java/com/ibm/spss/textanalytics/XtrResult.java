package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.extractor.NonLingRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.tla.TLARecord;

import java.util.Iterator;

/**
 * Abstract per-document extraction result. Subclasses supply iterators over token, extraction,
 * TLA, concept, non-linguistic and sentence records, plus detagged text and a DocSummary. toString
 * lists the extraction records and then the TLA records, one per line.
 */
public abstract class XtrResult {
	
	public abstract Iterator<String> getTokenRecords();
	
	public abstract Iterator<XtrRecordApi> getXtrRecords();
	
	public abstract Iterator<TLARecord> getTLARecords();
	
	public abstract Iterator<XtrRecordApi> getTLAConcepts();
	
	public abstract Iterator<NonLingRecord> getNonLingRecords();
	
	public abstract Iterator<String> getSentenceRecords();
	
	public abstract String getDetaggedText();

	/**
	 * A non-static inner class, so each instance needs an enclosing XtrResult; minLen starts at
	 * Integer.MAX_VALUE and every other field at 0.
	 */
	public class DocSummary {
		public int nbSentences = 0;
		public int nbVerySmallSentences = 0;
		public int nbVeryBigSentences = 0;
		public int maxLen = 0;
		public int minLen = Integer.MAX_VALUE;
		public int avgLen = 0;
	}

	public abstract DocSummary getDocSummary();

	@Override
	public String toString() {
		String result = "";

		Iterator<XtrRecordApi> xtrRecords = getXtrRecords();
		while (xtrRecords.hasNext()) {
			XtrRecordApi xtrRecord = xtrRecords.next();
			result += xtrRecord.toString();
			result += "\n";
		}

		Iterator<TLARecord> tlaRecords = getTLARecords();
		while (tlaRecords.hasNext()) {
			TLARecord tlaRecord = tlaRecords.next();
			result += tlaRecord.toString();
			result += "\n";
		}

		return result;
	}

}

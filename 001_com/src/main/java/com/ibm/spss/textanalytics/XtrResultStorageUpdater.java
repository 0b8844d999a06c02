/*
 * Serves extraction and TLA records from lists handed in through setXtrRecord and setTLARecord,
 * iterating those lists directly without copying them. Both fields start null, so each setter must
 * be called before its getter. Both must be called before the inherited toString, which reads both
 * lists.
 */
package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.extractor.NonLingRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.tla.TLARecord;

import java.util.Iterator;
import java.util.List;

public class XtrResultStorageUpdater extends XtrResult {

	List<XtrRecordApi> xtrRecords=null;
	List<TLARecord> tlaRecords=null;
	
	/**
	 * The list is kept by reference, so later changes by the caller show up in the next iteration.
	 */
	public void setTLARecord(List<TLARecord> records) {
		tlaRecords=records;
	}

	public void setXtrRecord(List<XtrRecordApi> records) {
		xtrRecords=records;
	}
	
	@Override
	public Iterator<XtrRecordApi> getXtrRecords() {
		return xtrRecords.iterator();
	}

	@Override
	public Iterator<TLARecord> getTLARecords() {
		return tlaRecords.iterator();
	}

	@Override
	public Iterator<String> getTokenRecords() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Iterator<NonLingRecord> getNonLingRecords() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Iterator<String> getSentenceRecords() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public DocSummary getDocSummary() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Iterator<XtrRecordApi> getTLAConcepts() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String getDetaggedText() {
		throw new UnsupportedOperationException("Not implemented");
	}
	
	
}

/*
 * Read-only view shared by the full and light concept records, with a comparator that orders them
 * by start offset.
 */
package com.ibm.spss.textanalytics.extractor;

import java.util.Comparator;

public interface XtrRecordApi {

	/**
	 * Subtracts start offsets, so an earlier start sorts first.
	 */
	static Comparator<XtrRecordApi> BY_ASCENDING_OFFSETS = new Comparator<XtrRecordApi>() {
		
		@Override
		public int compare(XtrRecordApi t1, XtrRecordApi t2) {
			return t1.getOffsetBegin() - t2.getOffsetBegin();
		}
		
	};
	
	String getConcept();
	int getNbOccs();
	String getDocids();
	String getTypeName();
	String getLead();
	boolean isFullySubstitued();
	String getKey();
	String getLang();
	int getOffsetBegin();
	int getOffsetEnd();
	boolean isInflected();

}

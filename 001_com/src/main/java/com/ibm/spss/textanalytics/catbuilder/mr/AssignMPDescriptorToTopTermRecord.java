/*
 * Holds one four-field tab-separated record: a multi-parent term, a top term, that top term's type
 * and an integer count. The record is parsed from and written back to the same string layout. The
 * comparator orders records by count, then by top term, both descending.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import java.util.Comparator;

public class AssignMPDescriptorToTopTermRecord {

	String multiParentTerm = "";
	String topTerm = "";
	String topTermType = "";
	int nbDescR = -1;

	public AssignMPDescriptorToTopTermRecord() {
	}
	
	public AssignMPDescriptorToTopTermRecord(String record) {
		// Limit 4 keeps any extra tabs inside the last field, so that field then fails parseInt; a
		// line with fewer than four fields throws ArrayIndexOutOfBoundsException.
		String[] fields = record.split("\t",4);
		multiParentTerm = fields[0];
		topTerm = fields[1];
		topTermType = fields[2];
		nbDescR = Integer.parseInt(fields[3]);
	}
	
	/**
	 * Descending by nbDescR, then descending by topTerm.
	 */
	public static final Comparator<AssignMPDescriptorToTopTermRecord> BY_DESCENDING_NBDESCR = new Comparator<AssignMPDescriptorToTopTermRecord>() {
		@Override
		public int compare(AssignMPDescriptorToTopTermRecord object1, AssignMPDescriptorToTopTermRecord object2) {
			// Counts 3 and 7 give 7-3=4 > 0, so the record with 7 sorts first; equal counts fall
			// back to reverse lexicographic order of topTerm.
			int diff = object2.nbDescR-object1.nbDescR;
			if (diff == 0) {
				diff = object2.topTerm.compareTo(object1.topTerm);
			}
			return diff;
		}
	};
	
	public String getMultiParentTerm() {
		return multiParentTerm;
	}

	public void setMultiParentTerm(String multiParentTerm) {
		this.multiParentTerm = multiParentTerm;
	}

	public String getTopTerm() {
		return topTerm;
	}

	public void setTopTerm(String topTerm) {
		this.topTerm = topTerm;
	}

	public String getTopTermType() {
		return topTermType;
	}

	public void setTopTermType(String topTermType) {
		this.topTermType = topTermType;
	}

	public int getNbDescR() {
		return nbDescR;
	}

	public void setNbDescR(int nbDescR) {
		this.nbDescR = nbDescR;
	}
	
	public String toRecordString() {
		// Writes the same field order the string constructor reads, so a record survives the round
		// trip between map and reduce.
		return multiParentTerm + "\t" + topTerm + "\t" + topTermType + "\t" + nbDescR;
	}
}

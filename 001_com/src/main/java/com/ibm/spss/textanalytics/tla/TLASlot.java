/*
 * Holds one slot of a TLA match: its term, its type, its begin and end offsets, and its rank, the
 * 1-based position the record assigns.
 */
package com.ibm.spss.textanalytics.tla;

public class TLASlot {
	
	private int rank;
	private String term;
	private String type;
	private int beginOffset;
	private int endOffset;

	@Override
	public String toString() {
		return "TLASlot [rank=" + rank + ", term=" + term + ", type=" + type
				+ ", beginOffset=" + beginOffset + ", endOffset=" + endOffset
				+ "]";
	}

	/**
	 * All values are set through the setters.
	 */
	public TLASlot(int rank, String term, String type, int beginOffset,
			int endOffset) {
		setRank(rank);
		setTerm(term);
		setType(type);
		setBeginOffset(beginOffset);
		setEndOffset(endOffset);
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public String getTerm() {
		return term;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setBeginOffset(int beginOffset) {
		this.beginOffset = beginOffset;
	}

	public int getBeginOffset() {
		return beginOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}
}

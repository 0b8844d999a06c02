package com.ibm.spss.textanalytics.extractor;

/**
 * NonLing Record extracted from files containing non-linguitic entities definitions.
 *
 */
public class NonLingRecord {

	private String nonling;  // nonling as it appears in the input text
	private String lang;
	private String typeName; // typeName
	private int offsetBegin = -1;; // -1 = no info
	private int offsetEnd = -1; // -1 = no info
	
	public NonLingRecord() {

	}

	public NonLingRecord(NonLingRecord record) {
		this.nonling = record.nonling;
		this.typeName = record.typeName;
		this.offsetBegin = record.offsetBegin;
		this.offsetEnd = record.offsetEnd;
	}

	/**
	 * Initialize NonLingRecord data.
	 *
	 * @param nonling
	 * @param offsetBegin
	 * @param offsetEnd
	 * @param lang
	 * @param typeName
	 */
	public void init(String nonling, String offsetBegin, String offsetEnd, String lang, String typeName) {
		try {
			this.lang=lang;
			this.nonling = nonling;
			this.typeName = typeName;
			this.offsetBegin = Integer.parseInt(offsetBegin);
			this.offsetEnd = Integer.parseInt(offsetEnd);
		} catch (NumberFormatException e) {
			String s = nonling + "," + offsetBegin + "," + offsetEnd + "," + typeName;
			System.err.println("XtrRecord format error: " +  s);
		}
	}

	public String getNonLing() {
		return nonling;
	}

	public void setNonLing(String nonling) {
		this.nonling = nonling;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getOffsetBegin() {
		return offsetBegin;
	}

	public void setOffsetBegin(int offsetBegin) {
		this.offsetBegin = offsetBegin;
	}

	public int getOffsetEnd() {
		return offsetEnd;
	}

	public void setOffsetEnd(int offsetEnd) {
		this.offsetEnd = offsetEnd;
	}

}

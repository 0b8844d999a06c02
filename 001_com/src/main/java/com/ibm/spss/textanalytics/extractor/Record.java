package com.ibm.spss.textanalytics.extractor;

/**
 * One input document of a RecordReader: its id and its text. (This class must exist in this package: without it,
 * "Record" here would mean java.lang.Record.)
 */
public class Record {

	private final String id;
	private final String text;

	public Record(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}

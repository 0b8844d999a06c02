package com.ibm.spss.textanalytics.extractor;

/**
 * A document read back from the extraction storage (RecordReaderLucene): the id is the document rank, plus the
 * user's document id and whether nothing was extracted from it.
 */
public class RecordLucene extends Record {

	private final boolean isEmpty;
	private String userDocId = null;

	public RecordLucene(String id, String text, boolean isEmpty) {
		super(id, text);
		this.isEmpty = isEmpty;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public String getUserDocId() {
		return userDocId;
	}

	public void setUserDocId(String userDocId) {
		this.userDocId = userDocId;
	}
}

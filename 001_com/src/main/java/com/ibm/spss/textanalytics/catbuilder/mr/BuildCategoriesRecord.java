/*
 * Wraps a five-field record used as input and output of the category build: key, term, type, count
 * and category tree. The fields are kept as strings in an array, and typed getters and setters
 * read and write fixed positions in it. Setters other than setKey return the stored string.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.utils.StringUtil;

public class BuildCategoriesRecord {
	
	static final int NB_FIELDS = 5;

	enum RecordType {
		NODE,
		MESSAGE
	};
	
	protected String[] fields = new String[NB_FIELDS];

	/**
	 * Every field starts as an empty string, so a fresh record prints as four separators only.
	 */
	public BuildCategoriesRecord() {
		for (int i=0; i<NB_FIELDS; i++) {
			fields[i] = "";
		}
	}
	
	public BuildCategoriesRecord(String record) {
		// Limit 5 keeps extra tabs inside the category tree. A line with fewer fields yields a
		// shorter array, and getters past its end throw.
		fields = record.split("\t", NB_FIELDS);
	}
	
	public String getKey() {
		return fields[0];
	}

	public void setKey(String key) {
		this.fields[0] = key;
	}
	
	public String getTerm() {
		return fields[1];
	}
	
	public String setTerm(String word) {
		fields[1] = word;
		return word;
	}
	
	public String getType() {
		return fields[2];
	}
	
	public String setType(String type) {
		fields[2] = type;
		return type;
	}
	
	public int getNbDescR() {
		// The count is parsed on every call. A record from the no-argument constructor holds ""
		// here and throws NumberFormatException until setNbDescR runs.
		return Integer.parseInt(fields[3]);
	}
	
	public String setNbDescR(int nbDescR) {
		return this.fields[3] = Integer.toString(nbDescR);
	}

	public String getCategoryTree() {
		return fields[4];
	}
	
	public String setCategoryTree(String cat) {
		fields[4] = cat;
		return cat;
	}

	public String toRecordString() {
		return StringUtil.join(fields, BuildCategories_MR.FS);
	}
	
}

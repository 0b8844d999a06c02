/*
 * Checked exception carrying only a message, for malformed dictionary input.
 */
package com.ibm.spss.textanalytics.grouping;

public class DictionaryFormatException extends Exception {

	public DictionaryFormatException(String string) {
		super(string);
	}

	private static final long serialVersionUID = 1L;
}

/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package com.ibm.spss.textanalytics;

public class TAQueryParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public TAQueryParserException(String message) {
		super(message);
	}

}

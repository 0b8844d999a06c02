/*
 * Checked exception for category building whose constructors pass the message and cause straight
 * to Exception, so callers must declare or catch it.
 */
package com.ibm.spss.textanalytics.catbuilder;

public class CategoryBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public CategoryBuilderException() {
		super();
	}

	/**
	 * @param message
	 */
	public CategoryBuilderException(String message) {
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public CategoryBuilderException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public CategoryBuilderException(Throwable cause) {
		super(cause);
	}
}

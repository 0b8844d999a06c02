/*
 * A checked exception whose constructors pass an optional message and cause straight to Exception.
 */
package com.ibm.spss.textanalytics.linkbuilder;

/**
 * An exception thrown by the LinkBuilder API
 *
 */
public class LinkBuilderException extends Exception {
	
	public LinkBuilderException() {
	}
	
	public LinkBuilderException(String message) {
		super(message);
	}
	
	/**
	 * The message becomes the cause's toString(), or null when the cause is null.
	 */
	public LinkBuilderException(Throwable cause) {
		super(cause);
	}

	public LinkBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}

// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// failure to compile or load AQL modules.
package com.ibm.avatar.api.exceptions;

public class TextAnalyticsException extends Exception {

	private static final long serialVersionUID = 1L;

	public TextAnalyticsException(String message) {
		super(message);
	}

	public TextAnalyticsException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Checked exception for grouping failures, with Exception's four constructors so a parser, I/O or
 * storage error can be wrapped as cause.
 */
package com.ibm.spss.textanalytics.grouping;

public class GrouperException extends Exception {

	public GrouperException() {
		super();
	}

	public GrouperException(String message) {
		super(message);
	}

	public GrouperException(String message, Throwable cause) {
		super(message, cause);
	}

	public GrouperException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}

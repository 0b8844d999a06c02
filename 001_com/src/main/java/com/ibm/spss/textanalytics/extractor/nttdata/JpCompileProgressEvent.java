package com.ibm.spss.textanalytics.extractor.nttdata;

import java.util.EventObject;

/**
 * Communicates a piece of compiler output (progress message) to a listener
 */
public class JpCompileProgressEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String fMessage;

	/**
	 * @param source object that is compiling
	 * @param message progress message
	 */
	public JpCompileProgressEvent(Object source, String message) {
		super(source);
		fMessage = message;
	}

	/**
	 * @return progress message
	 */
	public String getMessage() {
		return fMessage;
	}

	@Override
	public String toString() {
		return "JpCompileProgressEvent [fMessage=" + fMessage + "]";
	}
}

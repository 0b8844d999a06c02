/*
 * Checked exception for normalization failures. normalizeNonLing wraps any error from the registry
 * in it through the cause constructor.
 */
package com.ibm.spss.textanalytics.extractor;

public class NonLingNormalizerException extends Exception {

	private static final long serialVersionUID = 1L;

	public NonLingNormalizerException() {
	}

	public NonLingNormalizerException(String message) {
		super(message);
	}

	public NonLingNormalizerException(String message, Throwable cause) {
		super(message, cause);
	}

	public NonLingNormalizerException(Throwable cause) {
		super(cause);
	}
		
}

package com.ibm.spss.textanalytics;

/**
 * Indicates on which side a "*" wildcard is affixed to a form.
 */
public enum WStar {

	/** Wildcard is affixed on the right hand side. */
	RIGHT,

	/** Wildcard is affixed on the left hand side. */
	LEFT,

	/** Wildcard is affixed on both sides. */
	BOTH,

	/** No wildcard is affixed. */
	NEITHER,

	/** Wildcard should not be affixed */
	NEVER;

	// Map an SPSSML star value to a scope; null for an unknown value
	public static WStar fromSPSSML(String star) {
		if (star.isEmpty())
			return NEITHER;
		if (star.equals("START"))
			return LEFT;
		if (star.equals("END"))
			return RIGHT;
		if (star.equals("START_AND_END"))
			return BOTH;
		return null;
	}

	// Wrap the string in the appropriate wildcards
	public static String wrap(WStar scope, String form) {
		StringBuilder sb = new StringBuilder();
		if (scope == LEFT || scope == BOTH)
			sb.append("* ");
		sb.append(form);
		if (scope == RIGHT || scope == BOTH)
			sb.append(" *");
		return sb.toString();
	}
}

package com.ibm.spss.textanalytics.utils;

/**
 * SPSSML writing helper used by the SPSSML beans and the highlight formatter
 * (distinct from com.qualara.rosetta.spssml.SPSSMLUtils).
 */
public class SPSSMLUtils {

	public static String encodeHTMLCharacters(String s) {
		return XMLUtils.encodeHTMLCharacters(s);
	}
}

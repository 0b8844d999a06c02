package com.ibm.spss.textanalytics;

/**
 * List of available text units.
 */
public enum TextUnit {
	DOCUMENT, PARAGRAPH, SENTENCE, LINE
}

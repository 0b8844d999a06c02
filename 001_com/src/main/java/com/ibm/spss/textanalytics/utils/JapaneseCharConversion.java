package com.ibm.spss.textanalytics.utils;

import com.ibm.icu.text.Transliterator;

public class JapaneseCharConversion {

	private static final Transliterator FULL_TO_HALF = Transliterator.getInstance("[\\u3000\\uFF01-\\uFF5E] Fullwidth-Halfwidth");
	private static final Transliterator HALF_TO_FULL = Transliterator.getInstance("[\\uFF61-\\uFF9F] Halfwidth-Fullwidth");

	/**
	 * Normalizes the character widths of a Japanese text: full-width ASCII and ideographic
	 * space become half-width, half-width katakana full-width.
	 */
	public static synchronized String halfandFullWidthConversion(String text) {
		return HALF_TO_FULL.transliterate(FULL_TO_HALF.transliterate(text));
	}
}

/*
 * Tests MorphoUtils tokenizers, fuzzy keys, Levenshtein distance and diacritic stripping on small
 * strings.
 */
package com.ibm.spss.textanalytics.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.spss.textanalytics.Language;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MorphoUtilsTest {

	@Test
	void tokenizers() {
		assertArrayEquals(new String[] {"ab", "-", "c", "."}, MorphoUtils.tokenizeOnPunctuationWithDelimiters("ab-c ."));
		// offsets are summed over the tokens: they must give the text back
		String concept = "new-york  city's";
		assertEquals(concept, String.join("", MorphoUtils.tokenizeOnPunctuationWithPunctuationsAndSpaces(concept)));
		assertEquals(Arrays.asList("(", "a", " AND ", "b", ")"),
				MorphoUtils.tokenizeWithDelimiters("(a AND b)", Pattern.compile("( +(AND|OR) +)|\\(|\\)")));
		// The leading space yields no empty first token, and a run of space and hyphen counts as
		// one separator.
		assertEquals(Arrays.asList("big", "red", "car"), MorphoUtils.tokenize(" big red-car", Pattern.compile("[\\s-]+")));
		// Subsequences are runs of contiguous words, taken longest first from each start word in
		// turn: a b c, a b, a, then b c, b, then c.
		assertEquals(Arrays.asList("a b c", "a b", "a", "b c", "b", "c"), MorphoUtils.createOrderedSubWordSequences("a b c"));
		// The result is the part of the first string before the second, without the space.
		assertEquals("big", MorphoUtils.getLeftExtension("big red car", "red car"));
	}

	@Test
	void spellingVariantsShareAFuzzyKeyAndAreClose() {
		String key = MorphoUtils.makeFuzzyKey("comparison");
		assertEquals(key, MorphoUtils.makeFuzzyKey("comparisson"));
		assertEquals(key, MorphoUtils.makeFuzzyKey("Camparison"));
		assertEquals(0f, MorphoUtils.getLevensteinDistance("word", "word"));
		// One substituted letter in two ten-letter words gives 0.1, so the edit count is divided
		// by the length.
		assertEquals(0.1f, MorphoUtils.getLevensteinDistance("compresion", "comprasion"), 1e-6);
		assertTrue(MorphoUtils.getLevensteinDistance("comparisson", "comparison")
				< MorphoUtils.getLevensteinDistance("comparisson", "compression"));
		assertEquals("ecole", MorphoUtils.stripDiacritics("\u00e9cole", Language.fr));
		// Under Japanese, the katakana character with its voiced mark is returned unchanged, while
		// the accent on é is removed under French.
		assertEquals("\u30AC", MorphoUtils.stripDiacritics("\u30AC", Language.ja));
	}
}

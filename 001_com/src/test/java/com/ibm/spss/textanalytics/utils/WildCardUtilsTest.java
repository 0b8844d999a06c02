/*
 * These tests check that WildCardUtils.wildCard2Regex turns wildcard strings into anchored regular
 * expressions, and that WildcardTermDescriptor reduces descriptor strings and matches terms word
 * by word. Every regex case goes through the matches helper, which compiles the result and
 * requires the whole term to match.
 */
package com.ibm.spss.textanalytics.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;

import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class WildCardUtilsTest {

	private static boolean matches(String wildCard, String term) {
		// The call is matches(), not find(), so the whole term must fit; that is why "bacca" fails
		// for "acc*" even though it contains "acc".
		return Pattern.compile(WildCardUtils.wildCard2Regex(wildCard)).matcher(term).matches();
	}

	@Test
	void characterStarsStayInsideAWord() {
		assertTrue(matches("acc*", "account"));
		assertTrue(matches("*ment", "payment"));
		// A character star does not cross whitespace, so "acc*" cannot take " problems".
		assertFalse(matches("acc*", "acc problems"));
		assertFalse(matches("acc*", "bacca"));
	}

	@Test
	void wordStarsStandForAnyNumberOfWords() {
		// A word star may stand for zero words, so "car" alone matches, but it may not cut into a
		// word: "scar" fails.
		assertTrue(matches("* car", "car"));
		assertTrue(matches("* car", "red sports car"));
		assertFalse(matches("* car", "scar"));
		assertTrue(matches("* red car *", "big red car dealer"));
		// "car" must end a word here, so "red carpet" fails even though it starts with "red car".
		assertFalse(matches("* red car *", "red carpet"));
		assertTrue(matches("price *", "price increase"));
	}

	@Test
	void otherCharactersAreLiteral() {
		assertTrue(matches("c++ code*", "c++ coders"));
		// A backslash before a star makes it a literal star rather than a wildcard.
		assertTrue(matches("a\\*b", "a*b"));
		// A dot is not a regex wildcard here, so "axb" does not match "a.b".
		assertFalse(matches("a.b", "axb"));
		// ScoringXtrResult strips the anchors and rewrites the character class of the stars
		String regex = WildCardUtils.wildCard2Regex("lig*");
		assertEquals('^', regex.charAt(0));
		assertTrue(regex.endsWith("$") && regex.contains("[^\\*\\s]"));
	}

	/** the word stars of a descriptor, compared and matched word by word */
	@Test
	void wildcardDescriptorsCompareAndMatchWordByWord() {
		// "*" covers "apple pie", so only "*" is kept; in the next case neither string covers the
		// other, so both are kept.
		assertEquals(Set.of("*"), WildcardTermDescriptor.findMostGeneralDescriptorStrings(Arrays.asList("*", "apple pie"), Language.en));
		assertEquals(Set.of("* tea leaf", "green tea"),
				WildcardTermDescriptor.findMostGeneralDescriptorStrings(Arrays.asList("* tea leaf", "green tea"), Language.en));
		// "pie" after the star must still be present, so "apple" alone fails.
		assertFalse(new WildcardTermDescriptor("apple * pie").matches("apple"));
		// The leading star takes "apple tart", and the remaining words "apple pie" match
		// literally.
		assertTrue(new WildcardTermDescriptor("* apple pie").matches("apple tart apple pie"));
	}
}

/*
 * Tests StringUtil's escaping, its escaped split and join, form normalization for SystemT,
 * C++-style find and erase helpers, and checks for booleans, numbers, whitespace and Latin text.
 */
package com.ibm.spss.textanalytics.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void escapePutsABackslashBeforeTheGivenCharactersOnly() {
		// AqlUdfScorer.conceptToDescriptor, AQL string literals, descriptor lists
		assertEquals("salt \\& pepper \\(red\\)", StringUtil.escape("salt & pepper (red)", "!&|+()"));
		assertEquals("it\\'s \\\"x\\\"", StringUtil.escape("it's \"x\"", "\"'"));
		assertEquals("1\\,2", StringUtil.escape("1,2", ','));
		assertEquals("a\\\\b", StringUtil.escape("a\\b", "\\"));
		// Parentheses that are already escaped keep a single backslash, and only the bare ones
		// gain one.
		assertEquals("\\(a\\) \\(b\\)", StringUtil.escapeIfNotEscaped("\\(a) (b\\)", "()"));
	}

	@Test
	void splitWithEscapeUndoesJoinWithEscape() {
		List<String> items = Arrays.asList("a,b", "", "c");
		String joined = StringUtil.joinWithEscape(items, ',');
		// The comma inside "a,b" is escaped, and the empty item leaves two adjacent separators.
		assertEquals("a\\,b,,c", joined);
		assertEquals(items, StringUtil.splitWithEscape(joined, ','));
		List<String> leadingEmpty = Arrays.asList("", "a");
		// A leading empty item survives the round trip.
		assertEquals(leadingEmpty, StringUtil.splitWithEscape(StringUtil.joinWithEscape(leadingEmpty, ','), ','));
		// A backslash before a character other than the separator stays in the item.
		assertEquals(Arrays.asList("cat\\a", "cat b"), StringUtil.splitWithEscape("cat\\a\tcat b", '\t'));
	}

	@Test
	void normalizeFormForSystemTGivesTheDictionarySpelling() {
		// Spaces around a hyphen are removed, an en dash becomes a hyphen, and a curly apostrophe
		// becomes straight. Outer and doubled spaces are dropped.
		assertEquals("e-mail", StringUtil.normalizeFormForSystemT("e - mail"));
		assertEquals("well-known", StringUtil.normalizeFormForSystemT("well\u2013known"));
		assertEquals("customer's view", StringUtil.normalizeFormForSystemT(" customer\u2019s  view "));
		assertEquals("new york", StringUtil.normalizeFormForSystemT("new york"));
	}

	@Test
	void findAndEraseFollowTheCppStringSemantics() {
		String s = "00123,45 kg";
		// Indexes are 0-based, and -1 means not found.
		assertEquals(2, StringUtil.find_first_not_of(s, "0"));
		// The search starts at index 3 and finds the comma at 5.
		assertEquals(5, StringUtil.find_first_of(s, ",.", 3));
		assertEquals(-1, StringUtil.find_first_of(s, "$"));
		assertEquals(8, StringUtil.find_last_of(s, " "));
		// With 7, the search runs backward from index 7, which is before the space at 8, so it
		// finds nothing.
		assertEquals(-1, StringUtil.find_last_of(s, " ", 7));
		// erase(s, 8) cuts from index 8 to the end, and erase(s, 0, 2) removes two characters
		// starting at 0.
		assertEquals("00123,45", StringUtil.erase(s, 8));
		assertEquals("123,45 kg", StringUtil.erase(s, 0, 2));
		assertEquals("12345", StringUtil.stringRemoveChars("1 2,3.45", " ,."));
		// Leading space is skipped, then the sign and digits are read up to the first other
		// character. No digits gives 0.
		assertEquals(-12, StringUtil.atoi(" -12th"));
		assertEquals(0, StringUtil.atoi("May"));
	}

	@Test
	void booleanAndNumberTests() {
		assertTrue(StringUtil.isTrue("TRUE") && StringUtil.isTrue("1") && StringUtil.isTrue("yes"));
		assertFalse(StringUtil.isTrue("false") || StringUtil.isTrue(null));
		assertEquals(Boolean.FALSE, StringUtil.getBoolean("False"));
		// An unknown word throws rather than reading as false.
		assertThrows(IllegalArgumentException.class, () -> StringUtil.getBoolean("maybe"));
		assertTrue(StringUtil.isNumber("1,000.50") && StringUtil.isNumber("-3"));
		assertFalse(StringUtil.isNumber("3rd") || StringUtil.isPositiveInteger("-3"));
		assertTrue(StringUtil.isWhitepace(" \n\t") && !StringUtil.isWhitepace(" a "));
		// Fullwidth Latin letters count as Latin, and katakana does not.
		assertTrue(StringUtil.isLatin("\uFF21BC caf\u00e9") && !StringUtil.isLatin("\u30AB\u30BF"));
	}
}

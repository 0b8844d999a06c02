package com.ibm.spss.textanalytics.utils;

import java.lang.Character.UnicodeScript;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers: backslash escaping, joins and splits, C++ style find/erase
 * (ported normalizers), and value tests.
 */
public class StringUtil {

	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+([.,]\\d+)*|[.,]\\d+)");
	private static final Pattern SPACES = Pattern.compile("\\s+");
	private static final Pattern APOSTROPHES = Pattern.compile("[\u2018\u2019\u201B\u0060\u00B4\u2032]");
	private static final Pattern DASHES = Pattern.compile("[\u2010\u2011\u2012\u2013\u2014\u2212]");
	private static final Pattern SPACED_HYPHEN = Pattern.compile(" ?- ?");

	/** Puts a backslash before every character of s that is in chars. */
	public static String escape(String s, String chars) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (chars.indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	public static String escape(String s, char c) {
		return escape(s, String.valueOf(c));
	}

	/** Like escape, but leaves a character alone when a backslash already precedes it. */
	public static String escapeIfNotEscaped(String s, String chars) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (chars.indexOf(c) >= 0 && (i == 0 || s.charAt(i - 1) != '\\'))
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	public static String escapeIfNotEscaped(String s, char c) {
		return escapeIfNotEscaped(s, String.valueOf(c));
	}

	/** Joins the items with sep, escaping the separator inside the items (see splitWithEscape). */
	public static String joinWithEscape(Collection<String> items, char sep) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String item : items) {
			if (!first)
				sb.append(sep);
			first = false;
			sb.append(escape(item, sep));
		}
		return sb.toString();
	}

	/** Splits on every sep not preceded by a backslash; "\sep" becomes sep in the items. */
	public static List<String> splitWithEscape(String s, char sep) {
		List<String> result = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == sep) {
				item.append(sep);
				i++;
			} else if (c == sep) {
				result.add(item.toString());
				item.setLength(0);
			} else {
				item.append(c);
			}
		}
		result.add(item.toString());
		return result;
	}

	/**
	 * Brings a concept form found in a text to the spelling of the terms held by the
	 * SystemT dictionaries and the follow/lead table: typographic apostrophes and dashes
	 * become ASCII, no blanks around a hyphen ("e - mail" -> "e-mail"), single blanks.
	 */
	public static String normalizeFormForSystemT(String form) {
		String s = APOSTROPHES.matcher(form).replaceAll("'");
		s = DASHES.matcher(s).replaceAll("-");
		s = SPACES.matcher(s).replaceAll(" ").trim();
		return SPACED_HYPHEN.matcher(s).replaceAll("-");
	}

	public static String join(List<String> items) {
		return String.join(" ", items);
	}

	public static String join(List<String> items, String sep) {
		return String.join(sep, items);
	}

	public static String join(List<String> items, char sep) {
		return String.join(String.valueOf(sep), items);
	}

	public static String join(String[] items, String sep) {
		return String.join(sep, items);
	}

	public static String trimAndNormaliseSpacing(String s) {
		return SPACES.matcher(s.trim()).replaceAll(" ");
	}

	/** Removes every character of chars from s. */
	public static String stringRemoveChars(String s, String chars) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) < 0)
				sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/** Removes the characters from pos to the end (C++ string::erase(pos)). */
	public static String erase(String s, int pos) {
		return s.substring(0, pos);
	}

	/** Removes the characters from begin (inclusive) to end (exclusive). */
	public static String erase(String s, int begin, int end) {
		return s.substring(0, begin) + s.substring(Math.min(end, s.length()));
	}

	public static int find_first_of(String s, String chars) {
		return find_first_of(s, chars, 0);
	}

	public static int find_first_of(String s, String chars, int from) {
		for (int i = Math.max(from, 0); i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0)
				return i;
		}
		return -1;
	}

	public static int find_first_not_of(String s, String chars) {
		return find_first_not_of(s, chars, 0);
	}

	public static int find_first_not_of(String s, String chars, int from) {
		for (int i = Math.max(from, 0); i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) < 0)
				return i;
		}
		return -1;
	}

	public static int find_last_of(String s, String chars) {
		return find_last_of(s, chars, s.length() - 1);
	}

	/** Last position at or before from holding one of chars, or -1. */
	public static int find_last_of(String s, String chars, int from) {
		for (int i = Math.min(from, s.length() - 1); i >= 0; i--) {
			if (chars.indexOf(s.charAt(i)) >= 0)
				return i;
		}
		return -1;
	}

	/** C atoi: optional blanks and sign, then the leading digits; 0 when there are none. */
	public static int atoi(String s) {
		int i = 0, n = s.length();
		while (i < n && Character.isWhitespace(s.charAt(i)))
			i++;
		boolean negative = i < n && s.charAt(i) == '-';
		if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+'))
			i++;
		int value = 0;
		while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9')
			value = value * 10 + (s.charAt(i++) - '0');
		return negative ? -value : value;
	}

	public static boolean containsDigit(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i)))
				return true;
		}
		return false;
	}

	/** An integer or decimal number, with ',' or '.' as separators, e.g. "1,000.5". */
	public static boolean isNumber(String s) {
		return s != null && NUMBER.matcher(s.trim()).matches();
	}

	public static boolean isPositiveInteger(String s) {
		return s != null && !s.isEmpty() && s.chars().allMatch(c -> c >= '0' && c <= '9');
	}

	/** True for null, empty or blank text. */
	public static boolean isWhitepace(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** True when every letter is Latin (full-width Latin letters included). */
	public static boolean isLatin(String s) {
		return s.codePoints().filter(Character::isLetter)
				.allMatch(c -> UnicodeScript.of(c) == UnicodeScript.LATIN);
	}

	/** "true", "yes" or "1" (any case). */
	public static boolean isTrue(String s) {
		return s != null && s.trim().matches("(?i)true|yes|1");
	}

	/** Reads true/yes/1 or false/no/0; any other value is an IllegalArgumentException. */
	public static Boolean getBoolean(String s) {
		if (isTrue(s))
			return Boolean.TRUE;
		if (s != null && s.trim().matches("(?i)false|no|0"))
			return Boolean.FALSE;
		throw new IllegalArgumentException("Not a boolean value: " + s);
	}
}

package com.ibm.spss.textanalytics.utils;

/**
 * Wildcard forms of descriptors as regular expressions.
 */
public class WildCardUtils {

	/** a character star: any characters inside a word (callers rewrite this class) */
	private static final String CHAR_STAR = "[^\\*\\s]*";
	private static final String WORD = "[^\\*\\s]+";

	/**
	 * The anchored regex ^...$ of a wildcard form: "* " at the start and " *" at the end
	 * stand for any number of words (none included), any other '*' for any characters
	 * inside a word, e.g. "acc*" matches "account"; "\x" is a literal x.
	 */
	public static String wildCard2Regex(String wildCard) {
		StringBuilder sb = new StringBuilder("^");
		String s = wildCard.trim();
		if (s.startsWith("* ")) {
			sb.append("(?:" + WORD + "\\s+)*");
			s = s.substring(2).trim();
		}
		boolean wordStarEnd = s.endsWith(" *") && !s.endsWith("\\ *");
		if (wordStarEnd)
			s = s.substring(0, s.length() - 2).trim();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
				appendLiteral(sb, s.charAt(++i));
			else if (c == '*')
				sb.append(CHAR_STAR);
			else if (Character.isWhitespace(c)) {
				sb.append("\\s+");
				while (i + 1 < s.length() && Character.isWhitespace(s.charAt(i + 1)))
					i++;
			} else
				appendLiteral(sb, c);
		}
		if (wordStarEnd)
			sb.append("(?:\\s+" + WORD + ")*");
		return sb.append('$').toString();
	}

	private static void appendLiteral(StringBuilder sb, char c) {
		if ("\\^$.|?*+()[]{}".indexOf(c) >= 0)
			sb.append('\\');
		sb.append(c);
	}
}

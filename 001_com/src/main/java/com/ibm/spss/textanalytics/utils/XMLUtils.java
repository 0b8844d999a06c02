package com.ibm.spss.textanalytics.utils;

/**
 * Writing XML (SPSSML) into a StringBuilder. Attributes are given as name/value pairs after
 * the tag name; a pair whose value is null or empty is left out. Nothing adds line breaks
 * except startDocumentXML: the callers append them.
 */
public class XMLUtils {

	/** Escapes the characters that XML and HTML text or attribute values cannot hold as such. */
	public static String encodeHTMLCharacters(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void startDocumentXML(StringBuilder sb, String encoding) {
		sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n");
	}

	/** Appends &lt;tag name="value" ...&gt; */
	public static void startTagXML(StringBuilder sb, String tag, String... attributes) {
		openTag(sb, tag, attributes);
		sb.append('>');
	}

	/** Appends &lt;tag name="value" .../&gt; */
	public static void emptyTagXML(StringBuilder sb, String tag, String... attributes) {
		openTag(sb, tag, attributes);
		sb.append("/>");
	}

	public static void endTagXML(StringBuilder sb, String tag) {
		sb.append(endTagXML(tag));
	}

	public static String endTagXML(String tag) {
		return "</" + tag + ">";
	}

	/**
	 * Replaces in sb every empty tag written as emptyTagXML(oldTag, oldName, oldValue) by
	 * emptyTagXML(newTag, newName, newValue), e.g. a term reference &lt;td t="12"/&gt; by a
	 * string descriptor &lt;sd s="term"/&gt;.
	 */
	public static StringBuilder changeEmptyTagXML(StringBuilder sb, String oldTag, String oldName, String oldValue,
			String newTag, String newName, String newValue) {
		StringBuilder oldSb = new StringBuilder();
		emptyTagXML(oldSb, oldTag, oldName, oldValue);
		StringBuilder newSb = new StringBuilder();
		emptyTagXML(newSb, newTag, newName, newValue);
		return new StringBuilder(sb.toString().replace(oldSb, newSb));
	}

	private static void openTag(StringBuilder sb, String tag, String[] attributes) {
		sb.append('<').append(tag);
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			String value = attributes[i + 1];
			if (value == null || value.isEmpty())
				continue;
			sb.append(' ').append(attributes[i]).append("=\"").append(encodeHTMLCharacters(value)).append('"');
		}
	}
}

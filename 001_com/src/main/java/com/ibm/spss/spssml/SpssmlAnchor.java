/*
 * Turns a search term and an anchor code into one regular expression string that matches the term
 * as a whole space-delimited word at the start, middle or end of a text, or as the entire text.
 * The two shorter overloads call the four-argument convertToRegexp, which escapes regex
 * metacharacters, turns each asterisk into a run of non-space characters, builds the candidate
 * patterns and joins the ones the anchor selects with "|". Terms listed in lSpecialSuffix also get
 * "stick" variants that need no surrounding space, so they can match when attached to neighbouring
 * characters.
 */
package com.ibm.spss.spssml;

import java.util.ArrayList;
import java.util.List;

public class SpssmlAnchor {
	
	/**
	 * Membership is tested against the raw term before escaping, so entries must be written
	 * exactly as callers pass them; the list is an anonymous subclass, hence the serialVersionUID.
	 */
	public static final ArrayList<String> lSpecialSuffix = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;
	{
		add("&copy;");
		add("&reg;");
		add("&trade;");
		add("(tm)");
		add("(r)");
		add("(c)");
		add("[tm]");
		add("[r]");
		add("[c]");
		add("\u0099");
		add("\u00AE");
		add("\u00A9");
	}};
	
	// Anchor type codes
	public static final String ANY = "A";
	public static final String ENTIRE = "ENT";
	public static final String START = "S";
	public static final String END = "E";
	public static final String START_OR_END = "S_OR_E";
	public static final String ENTIRE_START = "ENT_S";
	public static final String ENTIRE_START_OR_END = "ENT_S_OR_E";
	public static final String ENTIRE_END = "ENT_E";
	public static final String ENTIRE_ANY = "ENT_A";
	
	/**
	 * Defaults both withGroup and hyphenInsensitive to false.
	 */
	public static String convertToRegexp(String exp, String anchor) {
		return convertToRegexp(exp, anchor, false, false);
	}
	
	public static String convertToRegexp(String exp, String anchor, boolean withGroup) {
		return convertToRegexp(exp, anchor, withGroup, false);
	}
	
	/*
	 *  hyphenInsensitive. Set hyphen and space substituable when search exact words.
	 *  Ex. With the term "corporate customer", SELECT hit with : "CORPORATE-CUSTOMERS"
	 */
	public static String convertToRegexp(String exp, String anchor, boolean withGroup, boolean hyphenInsensitive) {
		String result = "";
		List<String> lsourceRegexps = new ArrayList<String>();
	
		boolean bStick = false;
		
		if (lSpecialSuffix.contains(exp)) bStick = true;
		
		// The backslash must be escaped first; otherwise the backslashes added by the later
		// replacements would themselves be doubled.
		exp = exp.replace("\\", "\\\\");
		exp = exp.replace("?", "\\?");
		exp = exp.replace("/", "\\/");
		exp = exp.replace("$", "\\$");
		exp = exp.replace("[", "\\[");
		exp = exp.replace("]", "\\]");
		exp = exp.replace("(", "\\(");
		exp = exp.replace(")", "\\)");
		exp = exp.replace("{", "\\{");
		exp = exp.replace("}", "\\}");
		exp = exp.replace("-", "\\-");
		exp = exp.replace("+", "\\+");
		exp = exp.replace("|", "\\|");
		exp = exp.replace("^", "\\^");
		exp = exp.replace(".", "\\.");
		// Runs after the hyphen escape, so the inserted class keeps its plain hyphen; "corporate
		// customer" becomes "corporate[ -]customer".
		if (hyphenInsensitive) exp = exp.replace(" ", "[ -]");
		
		// Wildcard matches any run of non-space characters
		exp = exp.replaceAll("\\*", "[^ ]*");
		
		// The group wraps only the term, but each joined alternative carries its own copy, so the
		// captured term lands in a different group number depending on which alternative matched.
		if (withGroup) exp = "(" + exp + ")";
		
		// Non-entire, non-stick patterns require a space beside the term: "foo" with START builds
		// "^foo .*", which matches "foo bar" but not "foobar".
		String regexp_entire = "^" + exp + "$";
		String regexp_start = "^" + exp + " .*";
		String regexp_end = ".* " + exp + "$";
		String regexp_middle = ".* " + exp + " .*";
		String regexp_start_stick = "^" + exp + ".*";
		String regexp_end_stick = ".*" + exp + "$";
		String regexp_middle_stick = ".*" + exp + ".*";
		
		// Each alternative keeps its own ^ and $, so plain "|" joining needs no extra grouping;
		// ANY with "foo" yields "^foo .*|.* foo .*|.* foo$", which does not match the text "foo"
		// alone. A null anchor throws NullPointerException here.
		if (anchor.equalsIgnoreCase(ANY)) {
			lsourceRegexps.add(regexp_start);
			lsourceRegexps.add(regexp_middle);
			lsourceRegexps.add(regexp_end);
			
			if (bStick) {
				lsourceRegexps.add(regexp_start_stick);
				lsourceRegexps.add(regexp_middle_stick);
				lsourceRegexps.add(regexp_end_stick);
			}
		} else if (anchor.equalsIgnoreCase(ENTIRE)) {
			lsourceRegexps.add(regexp_entire);
		} else if (anchor.equalsIgnoreCase(START)) {
			lsourceRegexps.add(regexp_start);
			
			if (bStick) lsourceRegexps.add(regexp_start_stick);
		} else if (anchor.equalsIgnoreCase(END)) {
			lsourceRegexps.add(regexp_end);
			
			if (bStick) lsourceRegexps.add(regexp_end_stick);
		} else if (anchor.equalsIgnoreCase(START_OR_END)) {
			lsourceRegexps.add(regexp_start);
			lsourceRegexps.add(regexp_end);
			
			if (bStick) {
				lsourceRegexps.add(regexp_start_stick);
				lsourceRegexps.add(regexp_end_stick);
			}
		} else if (anchor.equalsIgnoreCase(ENTIRE_START)) {
			lsourceRegexps.add(regexp_entire);
			lsourceRegexps.add(regexp_start);
			
			if (bStick) lsourceRegexps.add(regexp_start_stick);
		} else if (anchor.equalsIgnoreCase(ENTIRE_START_OR_END)) {
			lsourceRegexps.add(regexp_entire);
			lsourceRegexps.add(regexp_start);
			lsourceRegexps.add(regexp_end);
			if (bStick) {
				lsourceRegexps.add(regexp_start_stick);
				lsourceRegexps.add(regexp_end_stick);
			}
		} else if (anchor.equalsIgnoreCase(ENTIRE_END)) {
			lsourceRegexps.add(regexp_entire);
			lsourceRegexps.add(regexp_end);
			
			if (bStick) lsourceRegexps.add(regexp_end_stick);
		} else if (anchor.equalsIgnoreCase(ENTIRE_ANY)) {
			lsourceRegexps.add(regexp_entire);
			lsourceRegexps.add(regexp_start);
			lsourceRegexps.add(regexp_middle);
			lsourceRegexps.add(regexp_end);
			
			if (bStick) {
				lsourceRegexps.add(regexp_start_stick);
				lsourceRegexps.add(regexp_middle_stick);
				lsourceRegexps.add(regexp_end_stick);
			}
		} else {
			// An unrecognised anchor code returns the escaped term with no anchors or spaces
			// added.
			lsourceRegexps.add(exp);
		}
		
		// Every branch adds at least one pattern, so get(0) below never reads an empty list.
		if (lsourceRegexps.size() > 1) {
			boolean first = true;
			for (String regexp : lsourceRegexps) {
				if (first) first = false;
				else result += "|";
				
				result += regexp;
			}
		} else {
			result = lsourceRegexps.get(0);
		}
		
		return result;
	}

}

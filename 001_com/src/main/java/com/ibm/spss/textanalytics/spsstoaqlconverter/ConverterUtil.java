/*
 * Turns arbitrary strings into names made only of [A-Za-z0-9_] and rewrites one regex quantifier
 * form. sanitizeName first swaps the characters '$', '?' and '@', then copies each allowed
 * character and replaces every other one with the entity name from toSgml or with four lowercase
 * hex digits. It adds a prefix when the result begins with a digit. sanitizePattern is an
 * independent regex rewrite, and toSgml serves sanitizeName as its lookup table.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

public class ConverterUtil {

  /**
   * Sanitize a dictionary or function/feature name: removes '$', replaces '?'
   * and '@' by words, encodes other characters outside [A-Za-z0-9_] as SGML
   * entity names or hex codes, and prefixes names starting with a digit by
   * 'num_'.
   */

  public static String sanitizeName(String in) {
    // first replace names that are not accepted by AQL
    String name = in.replace("$", "")
	.replace("?", "Optional")
	.replace("@", "AnyToken");

    // Built by repeated string concatenation, so each step copies the result so far.
    String result = "";

    // toCharArray yields UTF-16 units, so a character outside the Basic Multilingual Plane is
    // encoded as two separate hex groups.
    for (char c : name.toCharArray()) {
      if ((c == '_') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
	result += c;
      } else {
	String sgmlResult = toSgml(c);

	if (sgmlResult == null) {
	  // Example: '-' (0x2d) becomes "002d", so "$x?-1" goes to "xOptional-1" and then to
	  // "xOptional002d1". Entity names and hex codes carry no delimiter, so they run straight into
	  // the neighbouring characters.
	  result += String.format("%04x", (int) c);
	} else {
	  result += sgmlResult;
	}
      }
    }

    // Example: "3D" becomes "num_3D". The result must be non-empty; for input such as "" or "$",
    // charAt(0) throws StringIndexOutOfBoundsException.
    if (result.charAt(0) >= '0' && result.charAt(0) <= '9') {
      result = "num_" + result;
    }

    return result;
  }

  /**
   * Only a brace holding a single unsigned integer is rewritten. "a{2}b{10,}" becomes "a{2,
   * 2}b{10,}", and ranges already written as {m,n} are left alone.
   */
  public static String sanitizePattern(String value) {
    // Replace the Fixed Block Size syntax: {3} with {3, 3}
    return value.replaceAll("\\{([0-9]+)\\}", "{$1, $1}");
  }

  /**
   * Returns the entity name listed for the given code point, or null for any character not in the
   * switch, which makes sanitizeName fall back to hex digits. Lookup is case-sensitive on the code
   * point, so upper- and lower-case letters map to distinct names.
   */
  static String toSgml(char c) {
    switch (c) {
      case 0x9F:
	return "Yuml";
      case 0xC0:
	return "Agrave";
      case 0xC1:
	return "Aacute";
      case 0xC2:
	return "Acirc";
      case 0xC3:
	return "Atilde";
      case 0xC4:
	return "Auml";
      case 0xC5:
	return "Aring";
      case 0xC7:
	return "Ccedil";
      case 0xC8:
	return "Egrave";
      case 0xC9:
	return "Eacute";
      case 0xCA:
	return "Ecirc";
      case 0xCB:
	return "Euml";
      case 0xCC:
	return "Igrave";
      case 0xCD:
	return "Iacute";
      case 0xCE:
	return "Icirc";
      case 0xCF:
	return "Iuml";
      case 0xD0:
	return "ETH";
      case 0xD1:
	return "Ntilde";
      case 0xD2:
	return "Ograve";
      case 0xD3:
	return "Oacute";
      case 0xD4:
	return "Ocirc";
      case 0xD5:
	return "Otilde";
      case 0xD6:
	return "Ouml";
      case 0xD8:
	return "Oslash";
      case 0xD9:
	return "Ugrave";
      case 0xDA:
	return "Uacute";
      case 0xDB:
	return "Ucirc";
      case 0xDC:
	return "Uuml";
      case 0xDD:
	return "Yacute";
      case 0xDF:
	return "szlig";
      case 0xE0:
	return "agrave";
      case 0xE1:
	return "aacute";
      case 0xE2:
	return "acirc";
      case 0xE3:
	return "atilde";
      case 0xE4:
	return "auml";
      case 0xE5:
	return "aring";
      case 0xE6:
	return "aelig";
      case 0xE7:
	return "ccedil";
      case 0xE8:
	return "egrave";
      case 0xE9:
	return "eacute";
      case 0xEA:
	return "ecirc";
      case 0xEB:
	return "euml";
      case 0xEC:
	return "igrave";
      case 0xED:
	return "iacute";
      case 0xEE:
	return "icirc";
      case 0xEF:
	return "iuml";
      case 0xF1:
	return "ntilde";
      case 0xF2:
	return "ograve";
      case 0xF3:
	return "oacute";
      case 0xF4:
	return "ocirc";
      case 0xF5:
	return "otilde";
      case 0xF6:
	return "ouml";
      case 0xF8:
	return "oslash";
      case 0xF9:
	return "ugrave";
      case 0xFA:
	return "uacute";
      case 0xFB:
	return "ucirc";
      case 0xFC:
	return "uuml";
      case 0xFD:
	return "yacute";
      case 0xFF:
	return "yuml";
      case 0x0102:
	return "Abreve";
      case 0x0103:
	return "abreve";
      case 0x0104:
	return "Aogon";
      case 0x0105:
	return "aogon";
      case 0x0106:
	return "Cacute";
      case 0x0107:
	return "cacute";
      case 0x010C:
	return "Ccaron";
      case 0x010D:
	return "ccaron";
      case 0x010E:
	return "Dcaron";
      case 0x010F:
	return "dcaron";
      case 0x0110:
	return "Dstrok";
      case 0x0111:
	return "dstrok";
      case 0x0118:
	return "Eogon";
      case 0x0119:
	return "eogon";
      case 0x011A:
	return "Ecaron";
      case 0x011B:
	return "ecaron";
      case 0x0130:
	return "Idot";
      case 0x0139:
	return "Lacute";
      case 0x013A:
	return "lacute";
      case 0x013D:
	return "Lcaron";
      case 0x013E:
	return "lcaron";
      case 0x0141:
	return "Lstrok";
      case 0x0142:
	return "lstrok";
      case 0x0143:
	return "Nacute";
      case 0x0144:
	return "nacute";
      case 0x0147:
	return "Ncaron";
      case 0x0148:
	return "ncaron";
      case 0x0150:
	return "Odblac";
      case 0x0151:
	return "odblac";
      case 0x0152:
	return "Oelig";
      case 0x0153:
	return "oelig";
      case 0x0154:
	return "Racute";
      case 0x0155:
	return "racute";
      case 0x0158:
	return "Rcaron";
      case 0x0159:
	return "rcaron";
      case 0x015A:
	return "Sacute";
      case 0x015B:
	return "sacute";
      case 0x015E:
	return "Scedil";
      case 0x015F:
	return "scedil";
      case 0x0160:
	return "Scaron";
      case 0x0161:
	return "scaron";
      case 0x0162:
	return "Tcedil";
      case 0x0163:
	return "tcedil";
      case 0x0164:
	return "Tcaron";
      case 0x0165:
	return "tcaron";
      case 0x016E:
	return "Uring";
      case 0x016F:
	return "uring";
      case 0x0170:
	return "Udblac";
      case 0x0171:
	return "udblac";
      case 0x0179:
	return "Zacute";
      case 0x017A:
	return "zacute";
      case 0x017B:
	return "Zdot";
      case 0x017C:
	return "zdot";
      case 0x017D:
	return "Zcaron";
      case 0x017E:
	return "zcaron";
    }
    return null;
  }
}

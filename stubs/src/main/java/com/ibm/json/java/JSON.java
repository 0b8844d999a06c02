// Stand-in for IBM JSON4J (com.ibm.json.java), written from this project's callers:
// JSON text parser and writer behind JSONObject / JSONArray.
package com.ibm.json.java;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JSON {

	private final String s;
	private int pos;

	private JSON(String s) {
		this.s = s;
	}

	/**
	 * Parses JSON text: objects give JSONObject, arrays JSONArray, integers Long,
	 * other numbers Double, then Boolean, String or null. Text that is not JSON
	 * throws IOException (the category import relies on this to fall back to SPSSML).
	 */
	public static Object parse(String text) throws IOException {
		if (text == null) throw new IOException("No JSON text");
		JSON p = new JSON(text);
		Object v = p.value();
		p.skipSpace();
		if (p.pos < text.length()) throw p.error("end of text");
		return v;
	}

	/** The flag is accepted for the callers' signature; key order is not kept. */
	public static Object parse(String text, boolean ordered) throws IOException {
		// JSON4J builds an OrderedJSONObject when ordered is true; this stub returns plain
		// JSONObjects either way.
		return parse(text);
	}

	private IOException error(String expected) {
		return new IOException("JSON: expected " + expected + " at offset " + pos);
	}

	private void skipSpace() {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
	}

	private char next(String expected) throws IOException {
		skipSpace();
		if (pos >= s.length()) throw error(expected);
		return s.charAt(pos);
	}

	private void expect(char c) throws IOException {
		if (next("'" + c + "'") != c) throw error("'" + c + "'");
		pos++;
	}

	private Object value() throws IOException {
		char c = next("a value");
		if (c == '{') {
			pos++;
			JSONObject obj = new JSONObject();
			if (next("'}'") == '}') {
				pos++;
				return obj;
			}
			do {
				if (next("a name") != '"') throw error("a name");
				String name = string();
				expect(':');
				obj.put(name, value());
			} while (more('}'));
			return obj;
		}
		if (c == '[') {
			pos++;
			JSONArray array = new JSONArray();
			if (next("']'") == ']') {
				pos++;
				return array;
			}
			do {
				array.add(value());
			} while (more(']'));
			return array;
		}
		if (c == '"') return string();
		if (s.startsWith("true", pos)) return word(4, Boolean.TRUE);
		if (s.startsWith("false", pos)) return word(5, Boolean.FALSE);
		if (s.startsWith("null", pos)) return word(4, null);
		return number();
	}

	/** After a member or element: true on ',', false on the closing bracket. */
	private boolean more(char close) throws IOException {
		char c = next("',' or '" + close + "'");
		pos++;
		if (c == ',') return true;
		if (c == close) return false;
		pos--;
		throw error("',' or '" + close + "'");
	}

	private Object word(int length, Object v) {
		pos += length;
		return v;
	}

	private Object number() throws IOException {
		int start = pos;
		boolean integer = true;
		while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) {
			if (".eE".indexOf(s.charAt(pos)) >= 0) integer = false;
			pos++;
		}
		String n = s.substring(start, pos);
		try {
			return integer ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
		} catch (NumberFormatException e) {
			pos = start;
			throw error("a value");
		}
	}

	private String string() throws IOException {
		StringBuilder sb = new StringBuilder();
		pos++; // opening quote
		while (true) {
			if (pos >= s.length()) throw error("'\"'");
			char c = s.charAt(pos++);
			if (c == '"') return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos >= s.length()) throw error("an escape");
			c = s.charAt(pos++);
			switch (c) {
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				try {
					sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
				} catch (RuntimeException e) {
					throw error("4 hex digits");
				}
				pos += 4;
				break;
			default: sb.append(c); // '"', '\\', '/'
			}
		}
	}

	/** Writes a value as JSON text; when formatted, one member or element a line, indented by depth. */
	static void write(Object v, StringBuilder sb, boolean formatted, int depth) {
		if (v instanceof Map || v instanceof List) {
			boolean isMap = v instanceof Map;
			Iterable<?> items = isMap ? ((Map<?, ?>) v).entrySet() : (List<?>) v;
			sb.append(isMap ? '{' : '[');
			boolean first = true;
			for (Object item : items) {
				if (!first) sb.append(',');
				first = false;
				newLine(sb, formatted, depth + 1);
				if (isMap) {
					Map.Entry<?, ?> e = (Map.Entry<?, ?>) item;
					quote(String.valueOf(e.getKey()), sb);
					sb.append(formatted ? ": " : ":");
					item = e.getValue();
				}
				write(item, sb, formatted, depth + 1);
			}
			if (!first) newLine(sb, formatted, depth);
			sb.append(isMap ? '}' : ']');
		} else if (v == null || v instanceof Boolean || v instanceof Number) {
			sb.append(v);
		} else {
			quote(v.toString(), sb);
		}
	}

	private static void newLine(StringBuilder sb, boolean formatted, int depth) {
		if (!formatted) return;
		sb.append('\n');
		for (int i = 0; i < depth; i++) sb.append("  ");
	}

	private static void quote(String str, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}
}

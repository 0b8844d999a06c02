// Stand-in for IBM JSON4J (com.ibm.json.java), written from this project's callers:
// a JSON object as a map from names to JSON values.
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

/**
 * Plain HashMap put here, unlike JSON4J, which rejects non-JSON values.
 */
public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static JSONObject parse(String text) throws IOException {
		Object v = JSON.parse(text);
		if (!(v instanceof JSONObject)) throw new IOException("JSON text is not an object");
		return (JSONObject) v;
	}

	public String serialize() throws IOException {
		return serialize(false);
	}

	/** JSON text of this object; formatted puts each member on its own indented line. */
	public String serialize(boolean formatted) throws IOException {
		StringBuilder sb = new StringBuilder();
		JSON.write(this, sb, formatted, 0);
		return sb.toString();
	}
}

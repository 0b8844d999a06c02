// Stand-in for IBM JSON4J (com.ibm.json.java), written from this project's callers:
// a JSON array as a list of JSON values.
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	/** JSON text of this array; formatted puts each element on its own indented line. */
	public String serialize(boolean formatted) throws IOException {
		StringBuilder sb = new StringBuilder();
		JSON.write(this, sb, formatted, 0);
		return sb.toString();
	}
}

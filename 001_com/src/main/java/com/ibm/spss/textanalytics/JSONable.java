/*
 * Declares JSON conversion out, as object or string, and back in.
 */
package com.ibm.spss.textanalytics;

public interface JSONable {

	JSONable fromJSON(Object json);

	Object toJSONObject();
	
	String toJSON();
}

package com.ibm.spss.textanalytics.utils;

import com.ibm.json.java.JSONObject;

public class JSONUtils {

	/** The member as an int: JSON numbers (Long/Double) or numeric strings; 0 when missing. */
	public static int getInt(JSONObject obj, String key) {
		Object value = obj.get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String)
			return Integer.parseInt(((String) value).trim());
		return 0;
	}
}

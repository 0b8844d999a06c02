/*
 * Holds one match found in a document and turns it into JSON. The match carries its snippet text,
 * name, type, start and end offsets and whether it counts as a hit. toJSON builds the object
 * through toJSONObject and serializes it.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;

import java.io.IOException;

public class DocMatch  implements JSONable {

	private String snippet;
	private String name;
	private String type;
	private int startOffset;
	private int endOffset;
	private boolean isHit;
	
	public DocMatch(String originalText, String name, String type, int startOffset, int endOffset, boolean isHit) {
		this.snippet = originalText;
		this.name = name;
		this.type = type;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.isHit = isHit;
	}
	
	@Override
	public JSONable fromJSON(Object json) {
		return null;
	}

	@Override
	public String toJSON() {
		JSONObject json = (JSONObject)toJSONObject();
    	// Stays null when serialization throws IOException, so callers receive null after the
    	// stack trace is printed.
    	String jsonString = null;
		try {
			jsonString = json.serialize(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}
	 
	@Override
	public Object toJSONObject() {
		JSONObject props = new JSONObject();
		props.put("snippet", this.snippet);
		props.put("name", this.name);
		props.put("type", this.type);
		props.put("startOffset", this.startOffset);
		props.put("endOffset", this.endOffset);
		props.put("isHit", this.isHit);
		
		return props;
	}

}

/*
 * Collects DocMatch objects in the order added and renders them as one JSON array, each element
 * being that match's own JSON object; toJSON serializes the array built by toJSONObject.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.json.java.JSONArray;
import com.ibm.spss.textanalytics.JSONable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocMatches implements JSONable {

	private List<DocMatch> matchList;

	public DocMatches() {
		this.matchList = new ArrayList<DocMatch>();
	}
	
	public void add(DocMatch match) {
		matchList.add(match);
	}
	
	@Override
	public JSONable fromJSON(Object json) {
		return null;
	}

	@Override
	public String toJSON() {
		JSONArray json = (JSONArray)toJSONObject();
    	// Returned as null if serialization throws IOException.
    	String jsonString = null;
		try {
			jsonString = json.serialize(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonString;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object toJSONObject() {
		// An empty collection yields an empty array rather than null.
		JSONArray array = new JSONArray();
		Iterator<DocMatch> it = this.matchList.iterator();
		while(it.hasNext()) {
			DocMatch match = it.next();
			array.add(match.toJSONObject());
		}
		return array;
	}

}

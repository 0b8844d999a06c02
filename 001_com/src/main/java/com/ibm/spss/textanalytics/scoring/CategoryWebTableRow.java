/*
 * Holds one pairing of two categories, each with an id, a path and a document count, plus the
 * number of documents the two share, and converts it to and from a JSON object. Three static
 * comparators order rows by shared count and then by path, or by either path alone. The JSON
 * constructor sets only the fields whose keys are present, so any missing key keeps the field's
 * default. toJSON serializes the object built by toJSONObject.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;

import java.io.IOException;
import java.util.Comparator;

/**
 * A row of category web table.
 *
 */
public class CategoryWebTableRow implements JSONable {

	
	/**
	 * Stays -1 until set or read from JSON, so under BY_NB_SHARED_DOC an unset row sorts before
	 * rows with zero shared documents.
	 */
	private int nbSharedDocs = -1;
	
	private String catId1;
	private String catPath1;
	private int nbDocsCat1;
	
	private String catId2;	
	private String catPath2;
	private int nbDocsCat2;
	
	
	public static final Comparator<CategoryWebTableRow> BY_NB_SHARED_DOC = new Comparator<CategoryWebTableRow>() { 
		
        @Override
        public int compare(CategoryWebTableRow row1, CategoryWebTableRow row2) { 
        	// Sorts ascending by shared count, then breaks ties with case-sensitive
        	// String.compareTo on path 1 and then path 2. For example, rows (3, "B", "X") and (3,
        	// "A", "Y") tie on count, and "A" puts the second row first. Paths must be non-null
        	// once they are compared.
        	int val = row1.getNbSharedDocs() < row2.getNbSharedDocs()?-1:(row1.getNbSharedDocs() == row2.getNbSharedDocs()?0:1);
        	if (val == 0)
        		val = row1.getCatPath1().compareTo(row2.getCatPath1()); // alphabetical order
        	if (val == 0)
        		val = row1.getCatPath2().compareTo(row2.getCatPath2());  
            return val; 
        } 
    }; 

	/**
	 * Rows with equal first paths compare as equal, so a stable sort keeps their earlier relative
	 * order.
	 */
	public static final Comparator<CategoryWebTableRow> BY_CATEGORY_1 = new Comparator<CategoryWebTableRow>() { 
		
        @Override
        public int compare(CategoryWebTableRow row1, CategoryWebTableRow row2) { 
        	 return row1.getCatPath1().compareTo(row2.getCatPath1());
        } 
    }; 
    
	/**
	 * Same as BY_CATEGORY_1, but keyed only on the second path.
	 */
	public static final Comparator<CategoryWebTableRow> BY_CATEGORY_2 = new Comparator<CategoryWebTableRow>() { 
		
        @Override
        public int compare(CategoryWebTableRow row1, CategoryWebTableRow row2) { 
        	 return row1.getCatPath2().compareTo(row2.getCatPath2());
        } 
    }; 
    

	public int getNbSharedDocs() {
		return nbSharedDocs;
	}

	public void setNbSharedDocs(int nbSharedDocs) {
		this.nbSharedDocs = nbSharedDocs;
	}

	public String getCatPath1() {
		return catPath1;
	}

	public void setCatPath1(String catPath1) {
		this.catPath1 = catPath1;
	}

	public String getCatId1() {
		return catId1;
	}

	public void setCatId1(String catId1) {
		this.catId1 = catId1;
	}

	public int getNbDocsCat1() {
		return nbDocsCat1;
	}

	public void setNbDocsCat1(int nbDocsCat1) {
		this.nbDocsCat1 = nbDocsCat1;
	}

	public String getCatPath2() {
		return catPath2;
	}

	public void setCatPath2(String catPath2) {
		this.catPath2 = catPath2;
	}

	public String getCatId2() {
		return catId2;
	}

	public void setCatId2(String catId2) {
		this.catId2 = catId2;
	}

	public int getNbDocsCat2() {
		return nbDocsCat2;
	}

	public void setNbDocsCat2(int nbDocsCat2) {
		this.nbDocsCat2 = nbDocsCat2;
	}

	// JSON

	public CategoryWebTableRow()
	{
		
	}

	public CategoryWebTableRow(JSONObject obj)
	{			
		Object catPath1 = obj.get("catPath1");
		if (catPath1 != null)
			this.catPath1 = (String) catPath1;
	

		Object catPath2 = obj.get("catPath2");		
		if (catPath2 != null)
			this.catPath2 = (String) catPath2;
		
		Object catId1 = obj.get("catId1");
		if (catId1 != null)
			this.catId1 = (String) catId1;

		Object catId2 = obj.get("catId2");		
		if (catId2 != null)
			this.catId2 = (String) catId2;
		
		Object nbDocsCat1 = obj.get("nbDocsCat1");
		// JSON numbers are expected as Long, so any other type fails the cast, and intValue keeps
		// only the low 32 bits of values outside the int range.
		if (nbDocsCat1 != null)
		this.nbDocsCat1 = ((Long)nbDocsCat1).intValue();

		Object nbDocsCat2 = obj.get("nbDocsCat2");
		if (nbDocsCat2 != null)
		this.nbDocsCat2 = ((Long)nbDocsCat2).intValue();
				
		Object nbSharedDocs = obj.get("nbSharedDocs");
		if (nbSharedDocs != null)
			this.nbSharedDocs = ((Long)nbSharedDocs).intValue();
		
	}

	@Override
	public JSONable fromJSON(Object json) {
		// Ignores this instance's fields and builds a new row, so the argument must be a
		// JSONObject.
		return new CategoryWebTableRow((JSONObject) json);
	}

	@Override
	/**
	 * Returns String representation of this object in JSON
	 */
	public String toJSON()
	{
		// Requests compact output with no indentation.
		boolean formatted = false;
		try {
			JSONObject obj = (JSONObject)this.toJSONObject();			
			return obj.serialize(formatted);
		} catch (IOException e) {
			// On failure the trace is printed and null is returned, so callers must handle a null
			// result.
			e.printStackTrace();
		}	  
		return null;
	}

	/**
	 * Returns the object to JSON format.
	 */
	@Override
	public Object toJSONObject()
	{
		JSONObject json = new JSONObject();

		json.put("catPath1", this.catPath1);
		json.put("catPath2", this.catPath2);
		json.put("catId1", this.catId1);
		json.put("catId2", this.catId2);
		json.put("nbDocsCat1", this.nbDocsCat1);
		json.put("nbDocsCat2", this.nbDocsCat2);
		json.put("nbSharedDocs", this.nbSharedDocs);

		return json;
	}

	@Override
	/**
	 * Returns string representation of this object
	 */
	public String toString()
	{		
		// Gives tab-separated text of the shared count and then each path with its own count in
		// parentheses, for example "5\tA (10)\tB (7)".
		return nbSharedDocs + "\t" + catPath1 + " (" + nbDocsCat1 + ")\t" 
		+ catPath2 + " (" + nbDocsCat2 + ")";
	}

}

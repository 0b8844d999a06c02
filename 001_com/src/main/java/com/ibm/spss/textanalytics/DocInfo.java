/*
 * Holds a ranked document hit (rank, internal and user document ids, a best highlight string and a
 * flag) and converts it to and from a JSON object. The natural ordering sorts by descending rank,
 * and a separate comparator orders hits by flag text.
 */
package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.Comparator;

/**
 * A Document Information Object
 * 
 *
 */
public class DocInfo implements JSONable , Comparable<DocInfo>
{
    
    
    // an enum for the kind of document search
    public static enum DocSearchKind {TERM, TYPE,TERMPATTERN,TYPEPATTERN}

	protected int rank;
    protected String docid;
    protected String userDocid;
    protected String besthl;
    /**
     * The flag starts as an empty string rather than null, so the flag comparator and the JSON
     * output get a string when no flag has been set.
     */
    protected String documentFlag ="";
    
    
    
	public DocInfo(int rank, String docid, String userDocid,
			String besthl) {
		super();
		this.rank = rank;
		this.docid = docid;
		this.userDocid = userDocid;
		this.besthl = besthl;
	}

	public DocInfo()
	{
		
	}
    
    
    public DocInfo(JSONObject obj)
    {
    	// JSON numbers arrive as Long, so rank is narrowed to int; keys that are absent leave
    	// their fields at the defaults.
    	Object rank = obj.get("rank");
    	if (rank!=null)
    		this.rank = ((Long)rank).intValue();
    	
    	Object docid = obj.get("docid");
    	if (docid!=null)
    		this.docid = (String)docid;
    	
    	Object userDocid = obj.get("userDocid");
    	if (docid!=null)
    		this.userDocid = (String)userDocid;
    	
    	Object besthl = obj.get("besthl");
    	if (besthl!=null)
    		this.besthl = (String)besthl;
    	
    	Object val = obj.get("documentFlag");
    	if (val!=null) documentFlag = (String)val;
    	
    }
    
	

    public String getDocumentFlag(){
		return documentFlag;
	}


	public void setDocumentFlag(String documentFlag){
		this.documentFlag = documentFlag;
	}


	public int getRank() {
		return rank;
	}


	public void setRank(int rank) {
		this.rank = rank;
	}


	public String getDocid() {
		return docid;
	}


	public void setDocid(String docid) {
		this.docid = docid;
	}


	public String getUserDocid() {
		return userDocid;
	}


	public void setUserDocid(String userDocid) {
		this.userDocid = userDocid;
	}


	public String getBesthl() {
		return besthl;
	}


	public void setBesthl(String besthl) {
		this.besthl = besthl;
	}


	/**
     * A method for ordering by descending rank
     */
	@Override
	public int compareTo(DocInfo o)
	{
		// Subtracting this rank from the other one's puts higher ranks first: with this rank 5 and
		// the other 2, the result is 2 - 5 = -3, so this sorts earlier.
		return o.rank - rank;
	}

	
    

	@Override
	public JSONable fromJSON(Object o)
	{
		// Ignores the current instance and builds a new DocInfo from the given JSONObject.
		return new DocInfo((JSONObject)o);
	}

	@Override
	public String toJSON()
	{
		boolean formatted = false;
		try
		{
			JSONObject obj = (JSONObject)toJSONObject();
			// serialize(false) gives compact output; an IOException is printed and null is
			// returned.
			return obj.serialize(formatted);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Object toJSONObject()
	{
		JSONObject json = new JSONObject();
		json.put("rank", rank);
		json.put("docid", docid);
		json.put("userDocid", userDocid);
		json.put("besthl", besthl);
		json.put("documentFlag", documentFlag);
		return json;
	}

	
	
	@Override
	public String toString()
	{
		return "DocInfo [rank=" + rank + ", docid=" + docid + ", userDocid="
				+ userDocid + ", besthl=" + besthl + ", documentFlag="
				+ documentFlag + "]";
	}

	public static final Comparator<DocInfo> BY_DOCUMENT_FLAG = new Comparator<DocInfo>() {
	    @Override
	    public int compare(DocInfo o1, DocInfo o2)
	    {
	    	String flag1 =  o1.getDocumentFlag();
	    	String flag2 =  o2.getDocumentFlag();
	    	// Uses plain String ordering, so flags sort case-sensitively by character code.
	    	return flag1.compareTo(flag2);
	    }
	};

	
}

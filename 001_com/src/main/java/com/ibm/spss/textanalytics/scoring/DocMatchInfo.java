/*
 * Holds one document's match result: its id, the TL matches and term matches found for it, and a
 * relevance string that stays "-" until set. BY_DECREASING_RELEVANCE orders such results from
 * highest numeric relevance down, with unset ones last.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class DocMatchInfo {

	/**
	 * The id of the document
	 */
	private String docId;
	
	private  List<String> TLMatches = new ArrayList<String>();

	/**
	 * Returns the live list, so changes made by the caller are seen by this object.
	 */
	public List<String> getTLMatches() {
		return TLMatches;
	}
	public void setTLMatches(List<String> tLMatches) {
		TLMatches = tLMatches;
	}
	
	/* Terms matching categories */
	private  List<String> termMatches = new ArrayList<String>();

	public List<String> getTermMatches() {
		return termMatches;
	}
	public void setTermMatches(List<String> termMatches) {
		this.termMatches = termMatches;
	}
	
	/**
	 * A value of "-" associated with this doc match info means that
	 * no relevance value is set
	 */
	public static final String NO_RELEVANCE_VALUE_FLAG = "-"; 
	/**
	 * Relevance value of the match, possibly ending with "=".
	 */
	private String relevance = NO_RELEVANCE_VALUE_FLAG; 
	public String getRelevance() {
		return relevance;
	}
	public void setRelevance(String relevance) {
		this.relevance = relevance;
	}
	
	@Override
	public String toString() {
		return "DocMatchInfo [docId=" + docId + ", TLMatches=" + TLMatches + ", termMatches=" + termMatches
				+ ", relevance=" + relevance + "]";
	}
	
	public String getDocId() {
		return docId;
	}
	public void setDocId(String docId) {
		this.docId = docId;
	}
	
	public DocMatchInfo() {
		
	}
	/**
	 * The given lists are kept as they are, not copied, so later changes to them show here.
	 */
	public DocMatchInfo (String docId, List<String> termMatches, List<String> TLMatches) {
		this.docId = docId;
		this.termMatches = termMatches;
		this.TLMatches = TLMatches;
	}
	
	/**
	 * Each set is copied into a new list in the set's iteration order.
	 */
	public DocMatchInfo (String docId, Set<String> termMatches, Set<String> TLMatches) {
		this.docId = docId;
		this.termMatches = new ArrayList<String>(termMatches);
		this.TLMatches = new ArrayList<String>(TLMatches);
	}	

    public static final java.util.Comparator<DocMatchInfo> BY_DECREASING_RELEVANCE = new java.util.Comparator<DocMatchInfo>() {
        @Override
        public int compare(final DocMatchInfo o1, final DocMatchInfo o2) {
        	String relevanceStr1 =  o1.getRelevance();
    		String relevanceStr2 = o2.getRelevance();
    		// Unset relevance sorts after any numeric value, and two unset values count as equal.
    		if (relevanceStr1.equals(DocMatchInfo.NO_RELEVANCE_VALUE_FLAG)) {
    			if (relevanceStr2.equals(DocMatchInfo.NO_RELEVANCE_VALUE_FLAG)) {
    				return 0;
    			}
    			return  1;
    		}
    		if (relevanceStr2.equals( DocMatchInfo.NO_RELEVANCE_VALUE_FLAG)) {
    			return -1;
    		}
    		// also relevance values can end with =

    		if (relevanceStr1.endsWith("=")) {
    			relevanceStr1 = relevanceStr1.substring(0, relevanceStr1.length() -1);
    		}
    		if (relevanceStr2.endsWith("=")) {
    			relevanceStr2 = relevanceStr2.substring(0, relevanceStr2.length() -1);
    		}
    		int relevance1 = Integer.parseInt(relevanceStr1);
    		int relevance2 = Integer.parseInt(relevanceStr2);

    		
    		// Higher relevance comes first: "12" against "5=" gives 12 > 5 and returns -1, placing
    		// the "12" result ahead.
    		if (relevance1 > relevance2) {
    			return -1;
    		} 
    		if (relevance1 < relevance2){
    			return 1;
    		}
    		return 0;
    		
    		
        }
    };
}

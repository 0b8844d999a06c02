package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;

/**
 * This class is used to represent a score result: score clusters/categories 
 */
public class ScoreRecord {
	/**
	 * Holds one scored target of a document: its label, optional category id, occurrence count,
	 * type and matched labels.
	 */
	private String target; 
	private String id; 
	private int nbOcc; 
	private String typeName;
	/**
	 * Null means no match list; writers check for null before printing.
	 */
	private ArrayList<String> conceptMatches=null;
	private ArrayList<String> tlaMatches=null;
	
	public ScoreRecord()
	{
	}
	
	/**
	 * Copies fields one by one; both match lists are shared with the source record, not
	 * duplicated.
	 */
	public ScoreRecord(ScoreRecord record) {
		target = record.target; 
		id = record.id; 
		nbOcc = record.nbOcc; 
		typeName = record.typeName;
		conceptMatches = record.conceptMatches;
		tlaMatches = record.tlaMatches;
	}

	
	/**
	 * Overwrites every field, including setting a match list to null when null is passed.
	 */
	public void init(String target, String id, int nbOcc, String typeName, ArrayList<String> conceptMatches, ArrayList<String>tlaMatches)
	{
		String s = target; 
		
		try {
			this.target = target; 
			this.id=id; 
			this.nbOcc = nbOcc; 
			this.typeName = typeName;
			this.conceptMatches=conceptMatches;
			this.tlaMatches=tlaMatches;
		} catch(NumberFormatException e) {
			System.err.println("ScoreRecord format error: "+s); 
		}
	}

	/** 
	 * get the target (target = label of the category/concept) 
	 * 
	 * @return target string 
	 */
	public String getTarget() {
		return target;
	}
	
	public String getId()
	{
		return id;
	}
	
	/**
	 * A record counts as a category only when it has a non-null, non-empty id.
	 */
	public boolean isCategory()
	{
		return (id!=null && !id.isEmpty());
	}
	
	/** 
	 * set the target (target = label of the category)
	 * 
	 * @param target string 
	 */
	public void setTarget(String target) {
		this.target = target;
	}
	
	public void setId(String Id){
		this.id=Id;
	}

	/** 
	 * get the nb of occurrences found 
	 * 
	 * @return the number of occurrences of the target in the scored record  
	 */
	public int getNbOcc() {
		return nbOcc;
	}
	
	/** 
	 * set the nb of occurrences found 
	 * 
	 * @param nbOcc is the number of occurrences of the target in the scored record  
	 */
	public void setNbOcc(int nbOcc) {
		this.nbOcc = nbOcc;
	}

	/** 
	 * Get the type of the scored target
	 * 
	 * @return the type name of the scored target  
	 */
	public String getTypeName() {
		return typeName;
	}
		
	/** 
	 * Set the type of the scored target
	 * 
	 * @param typeName is the type name of the scored target  
	 */
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	/** 
	 * Get the matching concept labels list
	 * 
	 * @return a list of the labels of the matching concepts or sub-concepts
	 */
	public ArrayList<String> getConceptMatches() {
		return this.conceptMatches;
	}


	/** 
	 * Set the matching concept labels list
	 * 
	 * @param matches a list of the labels of the matching concepts or sub-concepts
	 */
	public void setConceptMatches(ArrayList<String> matches) {
		this.conceptMatches = matches;
	}
	

	/** 
	 * Get the matching grammar labels list
	 * 
	 * @return a list of the labels of the matching grammars
	 */
	public ArrayList<String> getTlaMatches() {
		return this.tlaMatches;
	}


	/** 
	 * Set the matching grammar labels list
	 * 
	 * @param matches a list of the labels of the matching grammars
	 */
	public void setTlaMatches(ArrayList<String> matches) {
		this.tlaMatches = matches;
	}

	@Override
	public String toString() {
		return "ScoreRecord [target=" + target + ", id=" + id + ", nbOcc=" + nbOcc
				+ ", typeName=" + typeName + ", conceptMatches=" + conceptMatches + ", tlaMatches="
				+ tlaMatches + "]";
	}

}

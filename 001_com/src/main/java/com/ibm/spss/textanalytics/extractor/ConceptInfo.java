/*
 * Holds a concept string with its type name and an occurrence count that only grows through
 * incNbOcc.
 */
package com.ibm.spss.textanalytics.extractor;

public class ConceptInfo{
	private String concept;
	
	/**
	 * Starts at one, so a newly built instance already counts one occurrence.
	 */
	private int nbOcc = 1;
	private String typeName;
	
	ConceptInfo(String concept, String typeName){
		this.concept = concept;
		this.typeName = typeName;
		
	}
	
	public void incNbOcc(){
		nbOcc++;
	}

	public String getConcept() {
		return concept;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getNbOcc() {
		return nbOcc;
	}
	
	
	
}

package com.ibm.spss.textanalytics.extractor;

/**
 * Document counts of an extraction task.
 */
public class NbDocStats {

	int nbDocs=0; // total number of documents encountered
	int nbNonEmptyDocs=0; // total number of not-empty documents encountered
	int nbNoConceptsExtractedDocs=0; // total number of documents with no concepts extracted 
	
	public int getNbDocs() {
		return nbDocs;
	}
	public void setNbDocs(int value) {
		 nbDocs=value;
	}
	public int getNbNonEmptyDocs() {
		return nbNonEmptyDocs;
	}
	public void setNbNonEmptyDocs(int value) {
		 nbNonEmptyDocs=value;
	}
	public int getNbNoConceptsExtractedDocs() {
		return nbNoConceptsExtractedDocs;
	}
	public void setNbNoConceptsExtractedDocs(int value) {
		 nbNoConceptsExtractedDocs=value;
	}
}

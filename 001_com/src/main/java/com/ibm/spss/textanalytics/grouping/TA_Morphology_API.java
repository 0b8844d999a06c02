/*
 * Contract that derives a set of keys and a lemma from a term.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.Set;

public interface TA_Morphology_API {
	
	public Set<String> keys(Term term);
	
	public String lemma(Term term);

}

/*
 * Declares what scoring needs from a taxonomy: the scoring parameters, filtering of matched
 * concepts and descriptors, and the categories a descriptor maps to.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.List;
import java.util.Map;

public interface ITaxonomyManager {
	public SPSSScoringParameter getScoringParameter();
	public List<MatchedElement> getNonInteractiveConcepts(Map<String, MatchedElement> conceptMatches);
	public List<MatchedElement> getTargetDescriptors(Map<String, MatchedElement> elementMatches);
	public List<MatchingTarget> getCategoriesFromDescriptor(String desc);
}

/*
 * Base of leaf descriptors: holds the taxonomy manager, a view name that subclasses set, and a
 * used flag. Matching looks up the view name in a map of matched elements. On a hit it copies that
 * element's matches into the caller's list.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;

import java.util.List;
import java.util.Map;

public class BaseDescriptor extends Descriptor {
	
	public BaseDescriptor(TaxonomyManager taxonomyManager, String id) {
		super(id);
		this.taxonomyManager = taxonomyManager;
	}
	
	public String	getViewName() {
		return viewName;
	}
	public boolean isUsed() {
		return bUsed;
	}
	/**
	 * Records the flag that OpDescriptor.setUsed pushes down to its children.
	 */
	@Override
	public void setUsed(boolean bUsed) {
		this.bUsed = bUsed;
	}
	@Override
	public boolean isMatched(Map<String, MatchedElement> baseDescriptors, List<String> matches) {
		MatchedElement matched = baseDescriptors.get(viewName);
		if (matched != null) {
			for (String match: matched.getMatches())
				matches.add(match);
			return true;
		}
		else
			return false;
	}
	public void getMatchedElems(ScoringXtrResult xtrResult, Map<String, MatchedElement> lMatchedElems) {
	}	
	protected String	viewName;
	protected static	int		baseDescriptorId = 1;
	protected TaxonomyManager	taxonomyManager;
	protected boolean 	bUsed = false;
}

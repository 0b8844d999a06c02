/*
 * Leaf descriptor for a single concept read from an SPSSML term bean; a bean with no term gets
 * both id and concept set to "Unreferenced". It matches by concept text rather than by view name,
 * and can build a MatchedElement from an extraction result.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;

import java.util.List;
import java.util.Map;

public class ConceptDescriptor extends BaseDescriptor {
	public ConceptDescriptor(TaxonomyManager taxonomyManager,  SPSSMLTermDescriptorBean bean) {
		super(taxonomyManager, bean.getT() != null ? bean.getT().getId() : "Unreferenced");
		concept = bean.getT() != null ? bean.getT().getF() : "Unreferenced";
		viewName = "ConceptDescriptors";
	}
	public String	getConcept() {
		return concept;
	}
	/**
	 * The lookup is keyed by concept, so only a map keyed per concept can report a match; found
	 * matches are appended to the caller's list.
	 */
	@Override
	public boolean isMatched(Map<String, MatchedElement> baseDescriptors, List<String> matches) {
		MatchedElement matched = baseDescriptors.get(concept);
		if (matched != null) {
			for (String match: matched.getMatches())
				matches.add(match);
			return true;
		}
		else
			return false;
	}	
	@Override
	public void getMatchedElems(ScoringXtrResult xtrResult, List<MatchedElement> lMatchedElems) {
		// try to get base descriptor found
		XtrRecordApi	xtrRecordApi = xtrResult.getResultForConcept(concept);
		// Nothing is added when the result has no record for this concept; otherwise one element
		// carries the type, occurrence count and lead, the lead being its only match.
		if (xtrRecordApi != null)
		{
			MatchedElement	element	= new MatchedElement(id, concept, xtrRecordApi.getTypeName(), xtrRecordApi.getNbOccs());
			element.addMatch(xtrRecordApi.getLead());
			lMatchedElems.add(element);
		}
	}	
	private	String	concept;
}

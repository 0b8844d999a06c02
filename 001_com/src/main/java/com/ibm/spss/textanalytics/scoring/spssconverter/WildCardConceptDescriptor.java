/*
 * Matches concepts against a wildcard pattern formed from an SPSSML concept and its two star
 * settings. The id joins the concept, aStar and wStar, so addBaseDescriptor treats descriptors
 * with equal patterns as one. getMatchedElems turns the pattern into a regular expression and asks
 * the extraction result for candidate concepts. It reports every candidate that has a record under
 * a single element.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.ibm.spss.textanalytics.utils.WildCardUtils;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.List;

public class WildCardConceptDescriptor extends BaseDescriptor{

	public WildCardConceptDescriptor(TaxonomyManager taxonomyManager, SPSSMLWildCardDescriptorBean bean) {

		super(taxonomyManager, bean.getS()+"_A_"+bean.getAStar()+"_W_"+bean.getWStar());
		this.concept = bean.getS();
		this.aStar = bean.getAStar();
		this.wStar = bean.getWStar();
	    this.viewName = TaxonomyManager.createViewName("bd_wconcept_"+id+"_"+(baseDescriptorId++));
	}

	public static String getWildCardRegexp(String concept, String aStar, String wStar){

		// A null aStar or wStar is replaced by the empty string before the starred form is built.
		String starredForm = WildcardTermDescriptor.makeStarredFormFromSPSSML(concept, aStar == null ? "" : aStar, wStar == null ? "" : wStar);
		String regexp = WildCardUtils.wildCard2Regex(starredForm);
		return regexp;
	}

	@Override
	public void getMatchedElems(ScoringXtrResult xtrResult, List<MatchedElement> lMatchedElems){
		
		String regexp = getWildCardRegexp(this.concept, aStar, wStar);
		// The regex loses its first and last characters before querying; a regex shorter than two
		// characters would throw StringIndexOutOfBoundsException.
		List<String> wcCandidates = xtrResult.getWildCardCandidates(regexp.substring(1, regexp.length() - 1) );
		
		MatchedElement element = null;
		if(!wcCandidates.isEmpty()){
			
			for(int ii=0; ii<wcCandidates.size();ii++){
			
				String concept = (String)wcCandidates.get(ii);
				XtrRecordApi xtrRecordApi  = xtrResult.getResultForConcept(concept);
	
				// Candidates without a record are skipped. The element is created at the first
				// candidate that has one, and it takes that record's occurrence count; later
				// candidates only add their concept.
				if(xtrRecordApi != null){
					
					if(element == null){
						element = new MatchedElement(id, this.viewName, "", xtrRecordApi.getNbOccs());
						lMatchedElems.add(element);
					}
					element.addMatch(xtrRecordApi.getConcept());
					
				}
			}
		}
	}
	private String concept;
	private String aStar;
	private String wStar;

}

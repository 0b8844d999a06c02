/*
 * Matches on entity type rather than on a concept. The id is the type's id, the stored type is its
 * name, and all instances share the view "TypeDescriptors". isMatched looks the type name up in
 * the given map and copies that entry's matches. getMatchedElems reads the result's records for
 * the type and reports one element per descriptor, taking type name and occurrence count from the
 * first record.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TypeDescriptor extends BaseDescriptor{

	public TypeDescriptor(TaxonomyManager taxonomyManager, SPSSMLTypeDescriptorBean bean){

		super(taxonomyManager,bean.getY().getId());
		this.type = bean.getY().getName();
		this.viewName = "TypeDescriptors";
	}

	@Override
	public boolean isMatched(Map<String, MatchedElement> baseDescriptors, List<String> matches) {

		// The lookup uses the type name, not the id passed to the superclass.
		MatchedElement matched = (MatchedElement)baseDescriptors.get(type);

		if(matched != null){
			Iterator<String> itr = matched.getMatches().iterator();
			while(itr.hasNext()){
				matches.add(itr.next());
			}
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void getMatchedElems(ScoringXtrResult xtrResult, List<MatchedElement> lMatchedElems){
		
		List<XtrRecordApi> lXtrRecordApis  = xtrResult.getResultForType(type);
		
		MatchedElement element = null;
		// A null or empty record list adds no element.
		if(lXtrRecordApis != null){
			
			for(int ii=0; ii<lXtrRecordApis.size(); ii++){
	
				if(element == null){
					element = new MatchedElement(id, this.type, lXtrRecordApis.get(ii).getTypeName(),lXtrRecordApis.get(ii).getNbOccs());
					lMatchedElems.add(element);
				}
				// Every record, the first one included, adds its lead as a match.
				element.addMatch(lXtrRecordApis.get(ii).getLead());
			}
		}
	}
	
	private String type;
}

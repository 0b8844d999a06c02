package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AQL concept descriptor
 * A concept descriptor contains all the aql code for handling of one concept in SPSS MarkupType
 * */
public class AQLConceptDescriptor extends AQLBaseDescriptor {
	
	private String concept;
		
	
	/**
	 * Constructor
	 * @param conceptBean
	 */
	public AQLConceptDescriptor(TaxonomyManager taxonomyManager,SPSSMLTermDescriptorBean conceptBean) {
		super(taxonomyManager,conceptBean.getT() != null ? conceptBean.getT().getId() : "Unreferenced");
		this.concept = conceptBean.getT() != null ? conceptBean.getT().getF() : "Unreferenced";
		viewName = "ConceptDescriptors";
	}

	/**
	 * Return the AQL code for this descriptor
	 * @return
	 */
	public List<String> getAQLDefinition(boolean bApplyTLA)
	{
		List<String> results = new ArrayList<String>();
		
		results.add("-- Descriptor: " + id + " Concept: " + concept);
		results.add("create view " + viewName);
		results.add("as");
		results.add("select Count(X.lead) as occ");
		if (taxonomyManager.getScoringParameter().isInteractiveScoring())
			results.add(", List(GetText(X.lead)) as match");
		if (bApplyTLA)
			results.add("from pseudoterms.Final_ConceptsAndPseudoTerms X");
		else
			results.add("from concepts.Final_Concepts X");
		results.add("where Equals('" + TaxonomyManager.escapeColumn(concept) + "', GetText(X.lead))"); 
		results.add(";");
		results.add("-- output view " + viewName + ";");
		
		return results;
	}
	
	/**
	 * Return the where Clause
	 * */
	public String getWhereClause(List<String> viewNames,AQLOpDescriptor parentOp)
	{
		int posViewNames = AQLDescriptor.getPosViewName(viewNames, "MatchingTargets_Concept") ;
				
		if (parentOp != null && !parentOp.isOrDescriptorWithOnlyConcepts())
		{
			bUsed = true;
			
			StringBuffer buffer = new StringBuffer();
			
			int ii = viewNames.size() + 1;
			
			viewNames.add(viewName);
			
			buffer.append("Not(Equals(X");
			buffer.append(ii);
			buffer.append(".occ, 0))");
	
			return buffer.toString();
		}
		else {
			if (posViewNames == -1)
			{
				posViewNames = viewNames.size() + 1;
				viewNames.add("MatchingTargets_Concept") ;
			}
			else {
				posViewNames++;
			}

			StringBuffer buffer = new StringBuffer();	
			
			buffer.append("Equals(GetText(X");
			buffer.append(posViewNames);
			buffer.append(".Name), '" + TaxonomyManager.escapeColumn(concept) + "')");
			
			return buffer.toString();
		}
	}

	/**
	 * Return the name of the concept (used by operator)
	 * @return
	 */
	public String getConcept()
	{
		return concept;
	}
	
	/**
	 * Look if the concept/type of this descriptor is present in the document or not 
	 * @param baseDescriptors - baseDescriptors and their matched elements
	 * @param matches - list of matching elements
	 * @return
	 */
	public boolean isMatched(Map<String,MatchedElement> baseDescriptors,List<String> matches)
	{
		boolean matched = false;
		
		MatchedElement element = baseDescriptors.get(concept);
		if (element != null)
		{
			for(String match : element.getMatches())
			{
				matches.add(match);
			}
			matched = true;
		}
	    return matched;	
	}
	
}

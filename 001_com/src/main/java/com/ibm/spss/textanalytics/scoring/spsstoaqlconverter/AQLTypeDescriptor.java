/*
 * Builds the AQL text for a descriptor that matches extracted items by their type name, and
 * reports whether such a match was recorded. The constructor takes the id and type name from the
 * bean's Y element. getAQLDefinition emits a view that counts matching leads, getWhereClause emits
 * a predicate that refers to a view by its 1-based alias in the caller's shared viewNames list,
 * and isMatched looks up results keyed by type name.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;

/**
 * 
 * The <code>AQLTypeDescriptor</code>  class defines the Type descriptor implementation for 
 * the class AQLBaseDescriptor.
 *
 */

public class AQLTypeDescriptor  extends AQLBaseDescriptor {	
	
	/**The Type name*/
	private String type;
		
	public AQLTypeDescriptor(TaxonomyManager taxonomyManager, SPSSMLTypeDescriptorBean bean) {
		super(taxonomyManager, bean.getY().getId());
		type = bean.getY().getName();
		viewName = "TypeDescriptors";	
	}

	@Override
	public java.util.List<String> getAQLDefinition(boolean bApplyTLA) {
		java.util.List<String> results = new java.util.ArrayList<String>();
		results.add("-- Descriptor: " + id + " Type: " + type);
		results.add("create view " + viewName);
		results.add("as");
		results.add("select Count(X.lead) as occ");
		// The match list column is added only for interactive scoring.
		if(taxonomyManager.getScoringParameter().isInteractiveScoring())
			results.add(", List(GetText(X.lead)) as match");
		
		// bApplyTLA picks the pseudo-term source over the plain concepts view.
		if (bApplyTLA)
			results.add("from pseudoterms.Final_ConceptsAndPseudoTerms X");
		else
			results.add("from concepts.Final_Concepts X");

		results.add("where Equals('" + TaxonomyManager.escapeColumn(type) + "', GetText(X.typeName))");		
		results.add(";");
		results.add("-- output view " + viewName + ";");

		return results;
	}

	@Override
	public String getWhereClause(java.util.List<String> viewNames, AQLOpDescriptor parentOp) {
		int posViewNames = AQLDescriptor.getPosViewName(viewNames,"MatchingTargets_Type");
		
		// Under a parent that is not a concept-only OR, the predicate tests this descriptor's own
		// count view and marks it used.
		if(parentOp != null && !parentOp.isOrDescriptorWithOnlyConcepts()) {
			bUsed = true;
			StringBuffer buffer = new StringBuffer();
			// Add it to the view list
			int ii = viewNames.size() + 1;
			viewNames.add(viewName);
			
			buffer.append("Not(Equals(X");
			buffer.append(ii);
			buffer.append(".occ, 0))");
			return buffer.toString();
		}
		
		// The shared MatchingTargets_Type view is added only once, and later calls reuse its
		// alias.
		if(posViewNames == -1) {
			posViewNames = viewNames.size()+1;		
			viewNames.add("MatchingTargets_Type");
		}
		else
			++posViewNames;
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("Equals(GetText(X");
		buffer.append(posViewNames);		
		buffer.append(".typeName), '"+TaxonomyManager.escapeColumn(type)+"')");		
		
		return buffer.toString();
	}

	@Override
	public boolean isMatched(java.util.Map<String, MatchedElement> baseDescriptors, java.util.List<String> matches) {
		// On a hit, every recorded match string is appended to matches; a missing type returns
		// false.
		MatchedElement matched = baseDescriptors.get(type);
		if(matched != null) {
			for(String match:matched.getMatches())
				matches.add(match);				
			return true;
		} else
			return false;
	}
} // end AQLTypeDescriptor class

package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.utils.WildCardUtils;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

/**
 * The <code>AQLWildCardConceptDescriptor</code> class defines
 * the wildcard concept descriptor implementation for the class
 * <code>AQLBaseDescriptor</code>
 */
public class AQLWildCardConceptDescriptor extends AQLBaseDescriptor
{
	/**
	 * The concept global variable contains the SPSS ML 
	 * s attribute giving the concept technical root name.
	 * It is turned into a starred form and then into a regex.
	 */
	private String concept;

	/**
	 * The aStar global variable contains the SPSS ML
	 * aStar attribute of the wildcard concept. 
	 */
	private String aStar;

	/**
	 * The wStar global variable contains the SPSS ML
	 * wStar attribute of the wildcard concept. 
	 */
	private String wStar;
	
	/**
	 * Constructor of the <code>AQLWildCardConceptDescriptor</code> class.
	 * @param taxonomyManager TaxonomyManager the caller object.
	 * @param bean SPSSMLWildCardDescriptorBean the SPSS ML 
	 * base definition for use in Taxonomy.
	 * @see #concept
	 * @see #aStar
	 * @see #wStar
	 * @see #viewName
	 * 
	 */
	public AQLWildCardConceptDescriptor(TaxonomyManager taxonomyManager, SPSSMLWildCardDescriptorBean bean)
	{
		super(taxonomyManager, bean.getS() + "_A_" + bean.getAStar() + "_W_" + bean.getWStar());
		concept = bean.getS();
		aStar = bean.getAStar();
		wStar = bean.getWStar();
		viewName = TaxonomyManager.createViewName("bd_wconcept_"+id+"_"+baseDescriptorId++);
	}
	
	@Override
	public java.util.List<String> getAQLDefinition(boolean bApplyTLA)
	{
		java.util.List<String> results = new java.util.ArrayList<String>();
		results.add("-- Descriptor: " + id + " Wildcard Concept: " + concept + " aStar: " + aStar + " wStar: " + wStar);
		results.add("create view " + viewName);
		results.add("as");
		results.add("select Count(X.lead) as occ");
		if(taxonomyManager.getScoringParameter().isInteractiveScoring())
			results.add(", List(GetText(X.lead)) as match");
		
		if (bApplyTLA)
			results.add("from pseudoterms.Final_ConceptsAndPseudoTerms X");
		else
			results.add("from concepts.Final_Concepts X");

		String regexp = getWildCardRegexp(concept, aStar, wStar);
		results.add("where MatchesRegex(/"+regexp.replace("/", "\\/")+"/, GetText(X.lead))");		
		
		results.add(";");
		results.add("-- output view " + viewName + ";");
		
		return results;
	}

	/**
	 * <p>Generate the word level regexp for any
	 * technical root using its aStar and wStar
	 * extensions.</p>
	 * <p>This is a static method so it may be called by
	 * others to get the corresponding wildcard technical root
	 * word level regexp representation.</p> 
	 * @param stechRoot The base technical root.
	 * @param aStar The aStar extension to use, null is treated as empty.
	 * @param wStar The wStar extension to use, null is treated as empty.
	 * @return The regexp built from the starred form.
	 */
	public static String getWildCardRegexp(String stechRoot,
			String aStar,
			String wStar)
	{
		String starredForm = WildcardTermDescriptor.makeStarredFormFromSPSSML
				(stechRoot, aStar==null ? "" : aStar, wStar==null ? "" : wStar);
		String regexp = WildCardUtils.wildCard2Regex(starredForm);
		
		return regexp;
	}

	
	@Override
	public String getWhereClause(java.util.List<String> viewNames, AQLOpDescriptor parentOp)
	{
		int posViewNames = AQLDescriptor.getPosViewName(viewNames, "MatchingTargets_Concept");
		
		if(parentOp != null && !parentOp.isOrDescriptorWithOnlyConcepts())
		{
			bUsed = true;
			StringBuffer buffer = new StringBuffer();
			// Add it to the view list
			int ii = viewNames.size()+1;
			viewNames.add(viewName);
			
			buffer.append("Not(Equals(X");
			buffer.append(ii);
			buffer.append(".occ, 0))");
			return buffer.toString();
		}
		
		if(posViewNames == -1)
		{
			posViewNames = viewNames.size()+1;		
			viewNames.add("MatchingTargets_Concept");
		}
		else
		{
			++posViewNames;
		}
		
		StringBuffer buffer = new StringBuffer();
		
		String regexp = getWildCardRegexp(concept, aStar, wStar);
		buffer.append("MatchesRegex(/"+regexp.replace("/", "\\/")+"/, GetText(X");
		buffer.append(posViewNames);		
		buffer.append(".Name))");
		
		return buffer.toString();
	}

} // end of AQLWildCardConceptDescriptor class

package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;

import java.util.List;
import java.util.Map;

/**
 * An AQL base descriptor is the list of extracted elements (concepts or types)
 * */
public class AQLBaseDescriptor extends AQLDescriptor {

	protected String viewName;
	
	protected TaxonomyManager taxonomyManager;
	
	/**
	 * Constructor
	 * @param id
	 */
	public AQLBaseDescriptor(TaxonomyManager taxonomyManager,String id) {
		super(id);
		this.taxonomyManager = taxonomyManager;
	}
	
	
	/**
	 * Return the AQL code for this descriptor
	 * @param bApplyTLA - indicates if TLA scoring was applied by the taxonomy
	 * @return
	 */
	public List<String> getAQLDefinition(boolean bApplyTLA)
	{
		return null;
	}
	
	/**
	 * Return the name of the view
	 * @return
	 */
	public String getViewName()
	{
		return viewName;
	} 
	
	/**
	 * Return true if this descriptor is used by another element
	 * @return
	 */
	public boolean isUsed()
	{
		return bUsed;
	}

	/**
	 * Set the used attribute
	 * @param bUsed
	 */
	public void setUsed(boolean bUsed)
	{
		this.bUsed = bUsed;
	}
	
	/** 
	 * Return the where Clause
	 * */
	public String getWhereClause(List<String> viewNames,AQLOpDescriptor parentOp)
	{ 		
		bUsed = true;
		
		StringBuffer buffer = new StringBuffer();
		
		int ii = viewNames.size() + 1;
		
		buffer.append("Not(Equals(X");
		buffer.append(ii);
		buffer.append(".occ, 0))");
		
		viewNames.add(viewName) ;

		return buffer.toString();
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
		
		MatchedElement element = baseDescriptors.get(viewName);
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
	
	

	protected static int baseDescriptorId = 1;	
	protected boolean bUsed = false;
}

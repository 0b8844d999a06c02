package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AQL descriptor is an AQL definition corresponding to a descriptor in an SPSS MarkupType xml 
 * */
public class AQLDescriptor {

	protected String id;
		
	/**
	 * Constructor
	 * @param id - the descriptor id
	 */
	public AQLDescriptor(String id) {
		this.id = id;
	}
	
	/**
	 * Return the ID for this descriptor
	 */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Create a AQLDescriptor from a SPSS Descriptor definition
	 * @param taxonomyManager
	 * @param descriptor
	 * @return -
	 */
	public static AQLDescriptor createAqlDescriptor(TaxonomyManager taxonomyManager,AbstractSPSSMLDescriptorBean descriptor)
	{
		AQLDescriptor aqlDescriptor = null;

		if (descriptor instanceof SPSSMLTypeDescriptorBean)
			aqlDescriptor = new AQLTypeDescriptor(taxonomyManager,(SPSSMLTypeDescriptorBean)descriptor);
		else if (descriptor instanceof SPSSMLTermDescriptorBean)
			aqlDescriptor = new AQLConceptDescriptor(taxonomyManager,(SPSSMLTermDescriptorBean)descriptor);
		else if (descriptor instanceof SPSSMLWildCardDescriptorBean)
			aqlDescriptor = new AQLWildCardConceptDescriptor(taxonomyManager,(SPSSMLWildCardDescriptorBean)descriptor);
		else {
			TaxonomyManager.getLogger().info("AQLDescriptor class not managed: " + descriptor.getClass().getName());
		}
		
		if (aqlDescriptor != null)
			taxonomyManager.addBaseDescriptor((AQLBaseDescriptor)aqlDescriptor);
		
		return aqlDescriptor;
	}
	
	/**
	 * Create a AQLDescriptor from a SPSS Descriptor definition
	 * @param taxonomyManager
	 * @param descriptor
	 * @param level 
	 * @return -
	 */
	public static AQLDescriptor createAqlDescriptor(TaxonomyManager taxonomyManager,SPSSMLDescriptorsBean descriptor,int level)
	{
		AQLDescriptor aqlDescriptor = null;
				
		if (descriptor.getOp().equalsIgnoreCase("TL"))
		{
			if (taxonomyManager.applyTLA())
			{
				Iterator<SPSSMLDescriptorsBean> itDescriptors = (descriptor.getDescriptors()).iterator();
				while (itDescriptors.hasNext())
				{
					SPSSMLDescriptorsBean desc = (SPSSMLDescriptorsBean) itDescriptors.next();
					if (desc.getOp().equalsIgnoreCase("SEQUENCE"))
						aqlDescriptor = new AQLSequenceDescriptor(taxonomyManager,desc);
					else 
						aqlDescriptor = new AQLTlaDescriptor(taxonomyManager,desc);
						
					if (aqlDescriptor != null)
						taxonomyManager.addBaseDescriptor((AQLBaseDescriptor)aqlDescriptor);
				}
				
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = descriptor.getDescripts().iterator();
				while (itDescripts.hasNext())
				{
					AbstractSPSSMLDescriptorBean descript = (AbstractSPSSMLDescriptorBean) itDescripts.next();
					aqlDescriptor = new AQLTlaDescriptor(taxonomyManager,descript);
					if (aqlDescriptor != null)
						taxonomyManager.addBaseDescriptor((AQLBaseDescriptor) aqlDescriptor);
				}
			}
			else
				aqlDescriptor = new AQLTlaDescriptor(taxonomyManager);
		}	
		else {
			aqlDescriptor = new AQLOpDescriptor(taxonomyManager,descriptor,level + 1);
			if (((AQLOpDescriptor)aqlDescriptor).isEmpty())
				aqlDescriptor = null;	
		}
		return aqlDescriptor;
	}
	
 	/**
 	 * Overridden by sub classes
 	 * @param viewNames 
 	 * @param parentOp - parent AQLOpDescriptor of this AQLDescriptor
 	 * @return 
 	 */
 	public String getWhereClause(List<String> viewNames,AQLOpDescriptor parentOp)
 	{
 		return null;
 	}
 	
 	/**
 	 * Return the position of a view name in the given list
 	 * @param viewNames	
 	 * @param viewName
 	 * @return
 	 */
 	static public int getPosViewName(List<String> viewNames,String viewName)
	{
		int pos = -1;
		
		for (int ii = 0;ii < viewNames.size(); ii++)
		{
			if (viewNames.get(ii).equals(viewName))
			{
				pos = ii;
				break;
			}
		}
		return pos;
	}
 	
 	public void setUsed(boolean bUsed)
 	{
 		
 	}

	/**
	 * Look if all the concept/type of this descriptor is present in the document or not 
	 * @param baseDescriptors - baseDescriptors and their matched elements
	 * @param matches - list of matching elements
	 * @return
	 */
	public boolean isMatched(Map<String,MatchedElement> baseDescriptors,List<String> matches)
	{
	    return false;	
	}
	
}

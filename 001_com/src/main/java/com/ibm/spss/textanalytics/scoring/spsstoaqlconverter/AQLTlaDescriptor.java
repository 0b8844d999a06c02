package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

/**
 *         The <code>AQLTlaDescriptor</code> class defines
 *         the TLA implementation for the class
 *         <code>AQLBaseDescriptor</code>.
 */

public class AQLTlaDescriptor extends AQLBaseDescriptor
{
	/**
	 * Constructor of the <code>AQLTlaDescriptor</code> class
	 * when there is no TLA to apply. 
	 * @param taxonomyManager TaxonomyManager the caller object.
	 */
	public AQLTlaDescriptor(TaxonomyManager taxonomyManager)
	{
		super(taxonomyManager, "0");
		viewName = "NoTLAView";
	}
	
	/**
	 * Constructor of the <code>AQLTlaDescriptor</code> class
	 * from a SPSS ML AND or OR operator.
	 * @param taxonomyManager TaxonomyManager the caller object.
	 * @param bean SPSSMLDescriptorsBean the SPSS ML AND or OR operator definition
	 * which will be used to get the operands information
	 * to generate the corresponding AQL definition.
	 */
	public AQLTlaDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean bean)
	{
		super(taxonomyManager, bean.getId());
		this.bean = bean;
		viewName = TaxonomyManager.createViewName("bd_tla_"+bean.getId()+"_"+baseDescriptorId++);
		maxSlotsUsed = taxonomyManager.getMaxSlotsUsed();
	}
	
	/**
	 * Constructor of the <code>AQLTlaDescriptor</code> class
	 * from a single SPSS ML descriptor definition.
	 * @param taxonomyManager TaxonomyManager the caller object.
	 * @param abstractBean AbstractSPSSMLDescriptorBean the SPSS ML definition
	 * which will be used to generate the corresponding AQL definition.
	 */
	public AQLTlaDescriptor(TaxonomyManager taxonomyManager, AbstractSPSSMLDescriptorBean abstractBean)
	{
		super(taxonomyManager, "0");
		this.abstractBean = abstractBean;
		viewName = TaxonomyManager.createViewName("bd_tla_"+baseDescriptorId++);
		maxSlotsUsed = taxonomyManager.getMaxSlotsUsed();
	}
	
	/**
	 * Generate the AQL view definition matching
	 * the TLA slots of this descriptor.
	 * @param bApplyTLA whether TLA is applied.
	 * @return List of String specifying the
	 * AQL view definitions.
	 */
	@Override
	public java.util.List<String> getAQLDefinition(boolean bApplyTLA)
	{
		java.util.List<String> results = new java.util.ArrayList<String>();

		// No TLA to apply: nothing to generate
		if(viewName.equalsIgnoreCase("NoTLAView"))
			return results;
		
		results.add("-- TLA: " + viewName);
		results.add("create view " + viewName);
		results.add("as");
		results.add("select Count(*) as occ");
		if(taxonomyManager.getScoringParameter().isInteractiveScoring())
			results.add(", List(udf.getTlaMatch(GetText(X.concept1), GetText(X.concept2), GetText(X.concept3), GetText(X.concept4), GetText(X.concept5), GetText(X.concept6))) as match");
		results.add("  from tla.Final_Tlas X");
		results.add("where");
		
		int numSlot = 1;
		
		if(bean != null)
		{
			if(bean.getOp().equalsIgnoreCase("AND"))
			{
				java.util.Iterator<SPSSMLDescriptorsBean> itDescriptors = bean.getDescriptors().iterator();
				while(itDescriptors.hasNext())
				{
					SPSSMLDescriptorsBean descriptor = itDescriptors.next();
					AQLSlot slot = new AQLSlot(taxonomyManager,descriptor);
					java.util.Iterator<String> itResults = getSlotViewAQLDefinition(slot,numSlot).iterator();
					while(itResults.hasNext())
					{
						results.add(itResults.next());
					}
					numSlot++;
				}
				
				java.util.Iterator<AbstractSPSSMLDescriptorBean>  itDescripts = bean.getDescripts().iterator();
				while(itDescripts.hasNext())
				{
					AbstractSPSSMLDescriptorBean descript = itDescripts.next();
					AQLSlot slot = new AQLSlot(taxonomyManager, descript);
					java.util.Iterator<String> itResults = getSlotViewAQLDefinition(slot,numSlot).iterator();
					while(itResults.hasNext())
					{
						results.add(itResults.next());
					}
					numSlot++;
				}
			}
			else
			{
				// Any other operator is handled as a single slot
				AQLSlot slot = new AQLSlot(taxonomyManager, bean);
				java.util.Iterator<String> itResults = getSlotViewAQLDefinition(slot, numSlot).iterator();
				while(itResults.hasNext())
				{
					results.add(itResults.next());
				}
				numSlot++;
			}
		}
		else if(abstractBean != null)
		{
			AQLSlot slot = new AQLSlot(taxonomyManager, abstractBean);
			java.util.Iterator<String> itResults = getSlotViewAQLDefinition(slot, numSlot).iterator();
			while(itResults.hasNext())
			{
				results.add(itResults.next());
			}
			numSlot++;
		}
		
		results.add(";");
		results.add("-- output view " + viewName + ";");
		results.add("");
		
		return results;
	}
	
	private java.util.List<String> getSlotViewAQLDefinition(AQLSlot slot, int numSlot)
	{
		java.util.List<String> results = new java.util.ArrayList<String>();

		// No TLA to apply: nothing to generate
		if(viewName.equalsIgnoreCase("NoTLAView"))
			return results;
		
		if(numSlot != 1)
			results.add("and");
		
		if(slot.isNotOperator())
		{
			String whereClause = slot.getWhereClause(-1);

			for(int ii=1; ii <= maxSlotsUsed; ii++)
			{
				String sII = Integer.toString(ii);
				if(ii < maxSlotsUsed)
					results.add(whereClause.replace("<Slot>",sII) + " and ");
				else
					results.add(whereClause.replace("<Slot>",sII));
			}
		}
		else
		{
			results.add("Or (");

			String whereClause = slot.getWhereClause(-1);
			for(int ii=1; ii <= maxSlotsUsed; ii++)
			{
				String sII = Integer.toString(ii);
				if(ii < maxSlotsUsed)
					results.add(whereClause.replace("<Slot>",sII) + ",");
				else
					results.add(whereClause.replace("<Slot>",sII));
			}

			results.add(")");
		}
    	
		return results;
	}
	
	/**
	 * The container for the AND or OR
	 * information read from the SPSS ML.
	 * This is used by constructor
	 * <code>AQLTlaDescriptor(TaxonomyManager, SPSSMLDescriptorsBean)</code>
	 */
	private SPSSMLDescriptorsBean bean = null;
	
	/**
	 * The container for a single descriptor
	 * information read from the SPSS ML.
	 * This element is checked if it is <code>null</code>
	 * to see which type of definition is currently used.
	 */
	private AbstractSPSSMLDescriptorBean abstractBean = null;
	
	/**
	 * The Maximum number of slots used in this TLA.
	 * Check the value compute by the TaxonomyManager
	 * for that value.
	 */
	private int maxSlotsUsed;
} // end of AQLTlaDescriptor class

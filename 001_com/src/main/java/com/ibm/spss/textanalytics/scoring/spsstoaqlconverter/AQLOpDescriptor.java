/*
 * Builds a tree of descriptors from an SPSSML descriptor bean, writes it out as AQL text, and
 * checks matches in memory. The constructor builds child descriptors through createAqlDescriptor
 * and skips null results. An OR or empty-op node with at least maxSubDescriptors children gets a
 * generated view name and is registered with the taxonomy manager. getAQLDefinition writes that
 * view as sub-views of up to maxSubDescriptors children plus a final view that combines them.
 * getWhereClause either inlines children as And/Not/Or expressions or points to a node's own view
 * through an X alias added to the caller's viewNames list, and isMatched follows the same operator
 * logic against a map of matched elements.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An AQL Op Descriptor contains other AQLDescriptor (AQLOpDescriptor,AQLConceptDescriptor, or AQLTypeDescriptor)
 */
public class AQLOpDescriptor extends AQLDescriptor {

	/**
	 * Children in insertion order, nested descriptor beans first and then descripts; this order
	 * sets how they are split into sub-views and how X aliases are numbered.
	 */
	private Vector<AQLDescriptor> subDescriptors = new Vector<AQLDescriptor>();
	
	private String op;
	
	private TaxonomyManager taxonomyManager;

	protected String viewName;
	
	/**
	 * Static and shared by every instance, and only ever incremented here, so generated view names
	 * depend on the order in which view-owning descriptors are constructed.
	 */
	protected static int opDescriptorId = 1;
	
	/**
	 * Serves both as the child count at which an OR node gets its own view and as the number of
	 * children placed in each sub-view.
	 */
	protected static int maxSubDescriptors = 5;
	
	/**
	 * Only level 1 nodes pass the isOrDescriptorWithOnly checks below.
	 */
	private int level = 0;

	/**
	 * Constructor
	 * @param descriptorBean
	 * @param level 
	 */
	AQLOpDescriptor(TaxonomyManager taxonomyManager,SPSSMLDescriptorsBean descriptorBean,int level) {
		super(descriptorBean.getId());
		
		this.taxonomyManager = taxonomyManager;
		
		this.op = descriptorBean.getOp();
		
		this.level = level;
		
		Iterator<SPSSMLDescriptorsBean> itDescriptors = (descriptorBean.getDescriptors()).iterator();
		while (itDescriptors.hasNext())
		{
			SPSSMLDescriptorsBean descriptor = (SPSSMLDescriptorsBean) itDescriptors.next();
			// The post-increment gives the first nested child this node's level, the next one
			// level+1, and so on; for example, level 1 with three nested beans gives children
			// levels 1, 2 and 3. The field was assigned before the loop, so it is not changed.
			AQLDescriptor aqlDescriptor = createAqlDescriptor(taxonomyManager,descriptor,level++);
			if (aqlDescriptor != null)
				subDescriptors.add(aqlDescriptor);
		}
		
		Iterator<AbstractSPSSMLDescriptorBean> itDescripts = descriptorBean.getDescripts().iterator();

		while (itDescripts.hasNext())
		{
			AbstractSPSSMLDescriptorBean descript = (AbstractSPSSMLDescriptorBean) itDescripts.next();
			// Descripts use the overload without a level argument.
			AQLDescriptor aqlDescriptor = createAqlDescriptor(taxonomyManager,descript);
			if (aqlDescriptor != null)
				subDescriptors.add(aqlDescriptor);
		}	
		
		// For example, an OR with 4 children gets no view and is always inlined by getWhereClause;
		// with 5 or more it is named "opd_" plus the counter.
		if ((op.equalsIgnoreCase("OR") || op.length() == 0) && subDescriptors.size() >= maxSubDescriptors)
		{
			// Create a view for this descriptor
			viewName = "opd_" + (opDescriptorId++);
			
			// This runs after the children are built, so nested view-owning descriptors are
			// numbered and registered before their parent.
			taxonomyManager.addOpDescriptor(this);
		}
	}

	/**
	 * Return the AQL code for this descriptor
	 * @return
	 */
	public List<String> getAQLDefinition(boolean bApplyTLA)
	{
		// subViewNames collects one name per chunk for the final view, and viewNames collects the
		// views referenced by the current chunk's where clauses.
		List<String> results = new ArrayList<String>();
		
		results.add("-- Op: " + op + " id: " + id + " viewName: " + viewName);
		
		int subViewCount = 1;
		String subViewName = "";
		
		List<String> subViewNames = new ArrayList<String>();
		int subDescCount = 0;
		List<String> viewNames = new ArrayList<String>();
		
		Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
		String orFinalWhereClause = "";
		String andFinalWhereClause = "";
		while (itDescriptors.hasNext())
		{
			AQLDescriptor subDescriptor = (AQLDescriptor) itDescriptors.next();
		
			// Start of a new chunk: viewNames and both clauses are reset so that each sub-view's
			// FROM list holds only the views its own children asked for.
			if (subDescCount == 0)
			{
				// Create a sub view
				results.add("");
				viewNames.clear();
				orFinalWhereClause = "";
				andFinalWhereClause = "";
				subViewName =  viewName + "_" + subViewCount;
				subViewNames.add(subViewName);
				results.add("create view " + subViewName);
				results.add("as");
			}
			subDescCount++;
		
			// Get the where clause of the current memeber 
			String whereClause = subDescriptor.getWhereClause(viewNames,this);
				
			// Add this where clause to the other ones
			if (orFinalWhereClause.length() != 0)
				orFinalWhereClause += ", ";
			orFinalWhereClause += whereClause;
				
			if (andFinalWhereClause.length() != 0)
				andFinalWhereClause += " and ";
			// The second union branch needs the negation of the OR, so each clause is negated and
			// the results are joined with "and". A clause already in "Not(...)" is unwrapped by
			// removing its first 4 characters and its last one, so "Not(Equals(X1.occ, 0))"
			// becomes "Equals(X1.occ, 0)" and "A" becomes "Not(A)".
			if (whereClause.startsWith("Not("))
				andFinalWhereClause += whereClause.substring(4,whereClause.length() - 1);
			else {
				andFinalWhereClause += "Not(";
				andFinalWhereClause += whereClause;
				andFinalWhereClause += ")";
			}
			
			// A chunk closes after maxSubDescriptors children or at the last child; for example,
			// 12 children give sub-views _1 (5), _2 (5) and _3 (2).
			if (subDescCount >= maxSubDescriptors || !itDescriptors.hasNext())
			{
				// Build the parts on the first two select parts if the interactive scoring is active
				String matchPart = "";
				if (taxonomyManager.getScoringParameter().isInteractiveScoring())
				{
					StringBuffer bf = new StringBuffer();
					int nbDescriptors = viewNames.size();
					
					bf.append("X1.match");
					// With three views, the loop builds udf.concatLists(udf.concatLists(X1.match,
					// X2.match), X3.match), which is then wrapped in udf.uniq.
					for (int ii = 1;ii < nbDescriptors;ii++)
					{
						bf.insert(0,"udf.concatLists(");
						bf.append(", X");
						bf.append(ii + 1);
						bf.append(".match)");
					}
					bf.insert(0,"udf.uniq(");
					bf.append(")");
					bf.append(" as match");
					
					matchPart = bf.toString();
				}
				
				// Create the sub view select definition
				results.add("(select 1 as occ"); 
				if (taxonomyManager.getScoringParameter().isInteractiveScoring())
					results.add(", " + matchPart);
				results.add("from"); 
				
				for (int ii = 0;ii < viewNames.size();ii++)
				{
					String viewName = (String) viewNames.get(ii);
					if (ii != viewNames.size() - 1)
						results.add(viewName + " X" + (ii + 1) + ",");
					else
						results.add(viewName + " X" + (ii + 1));
				}
				
				results.add("where");
				results.add("Or(");
				results.add(orFinalWhereClause);
				results.add(")");
				results.add(")");
				
				
				
				// The second branch gives occ 0 rows where no child condition holds; its match
				// column uses udf.emptyList in place of udf.uniq.
				results.add("union all (select 0 as occ");
				//Add the matching part if the interactive scoring is active
				if (taxonomyManager.getScoringParameter().isInteractiveScoring())
					results.add(", " + matchPart.replace("uniq", "emptyList"));
				results.add("from"); 
				
				for (int ii = 0;ii < viewNames.size();ii++)
				{
					String viewName = (String) viewNames.get(ii);
					if (ii != viewNames.size() - 1)
						results.add(viewName + " X" + (ii + 1) + ",");
					else
						results.add(viewName + " X" + (ii + 1));
				}
				
				results.add("where");
				results.add(andFinalWhereClause);
				results.add(");");

				results.add("-- output view " + subViewName + ";");
				results.add(""); 
				
				// Resets the counter so the next child opens a new sub-view.
				subDescCount = 0;
				subViewCount++;
			}			
		}
		
		
		// Create the final view 
		results.add("create view " + viewName);
		results.add("as");
		
		// DO the first select part
		results.add("(select 1 as occ");
		if (taxonomyManager.getScoringParameter().isInteractiveScoring())
		{
			StringBuffer bf = new StringBuffer();
			int nbDescriptors = subViewNames.size();
			
			bf.append("X1.match");
			for (int ii = 1;ii < nbDescriptors;ii++)
			{
				bf.insert(0,"udf.concatLists(");
				bf.append(", X");
				bf.append(ii + 1);
				bf.append(".match)");
			}
			bf.insert(0,"udf.uniq(");
			bf.append(")");
			bf.append(" as match");
			results.add(", " + bf.toString());
		}
			
		results.add("from"); 
		
		for (int ii = 0;ii < subViewNames.size();ii++)
		{
			String viewName = (String) subViewNames.get(ii);
			if (ii != subViewNames.size() - 1)
				results.add(viewName + " X" + (ii + 1) + ",");
			else
				results.add(viewName + " X" + (ii + 1));
		}
		
		results.add("where");
		results.add("Or(");

		for (int ii = 0;ii < subViewNames.size();ii++)
		{
			String viewName = (String) subViewNames.get(ii);
			if (ii != subViewNames.size() - 1)
				results.add("Not(Equals(X" + (ii + 1) + ".occ,0)),");
			else
				results.add("Not(Equals(X" + (ii + 1) + ".occ,0))");
		}
		
		results.add("))");
		
		
		// DO the second select part
		results.add("union all");
		
		results.add("(select 0 as occ");
		if (taxonomyManager.getScoringParameter().isInteractiveScoring())
		{
			StringBuffer bf = new StringBuffer();
			int nbDescriptors = subViewNames.size();
			
			bf.append("X1.match");
			for (int ii = 1;ii < nbDescriptors;ii++)
			{
				bf.insert(0,"udf.concatLists(");
				bf.append(", X");
				bf.append(ii + 1);
				bf.append(".match)");
			}
			bf.insert(0,"udf.emptyList(");
			bf.append(")");
			bf.append(" as match");
			results.add(", " + bf.toString());
		}
			
		results.add("from"); 
		
		for (int ii = 0;ii < subViewNames.size();ii++)
		{
			String viewName = (String) subViewNames.get(ii);
			if (ii != subViewNames.size() - 1)
				results.add(viewName + " X" + (ii + 1) + ",");
			else
				results.add(viewName + " X" + (ii + 1));
		}
		
		results.add("where");

		for (int ii = 0;ii < subViewNames.size();ii++)
		{
			String viewName = (String) subViewNames.get(ii);
			if (ii != subViewNames.size() - 1)
				results.add("Equals(X" + (ii + 1) + ".occ,0) and");
			else
				results.add("Equals(X" + (ii + 1) + ".occ,0)");
		}
		
		results.add(");");
		
		// Here viewName is the field again, because the loop-local variables of the same name are
		// out of scope.
		results.add("-- output view " + viewName + ";");
		results.add(""); 
		
		return results;
	}
	

	/** 
	 * @return the where clause 
	 */
	public String getWhereClause(List<String> viewNames,AQLOpDescriptor parentOp)
	{
		StringBuffer buffer = new StringBuffer();

	 	// Get the where clause of all the sub elements and build the where clause of this element as expected
		if (!op.equalsIgnoreCase("OR") && op.length() != 0)
		{	
			if (op.equalsIgnoreCase("AND"))
			{
				buffer.append("And(\n");
				
				Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
				int ii = 0;
				while (itDescriptors.hasNext())
				{
					AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
					buffer.append(descriptor.getWhereClause(viewNames,this));
					if (ii != subDescriptors.size() - 1)
						buffer.append(",\n ");
					ii++;
				}
				buffer.append("\n)");
			} 
			else if (op.equalsIgnoreCase("NOT")) {
				// All children's clauses are joined with no separator inside a single Not(), so
				// one child gives Not(child).
				buffer.append("Not(");
					
				Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
				while (itDescriptors.hasNext())
				{
					AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
					buffer.append(descriptor.getWhereClause(viewNames,this));
				}
				buffer.append(")");
			}
		} 
		else if (viewName != null && viewName.length()  != 0)
		{			
			// This descriptor is managed in a distinct view because it has at least maxSubDescriptors sub descriptors
			int ii = viewNames.size() + 1;
			
			buffer.append("Not(Equals(X");
			buffer.append(ii);
			buffer.append(".occ, 0))");
			
			viewNames.add(viewName);
		}
		else {
			// The Or( wrapper is added only for OR with more than one child; with an empty op, the
			// children's clauses are joined by commas with no wrapper.
			if (op.equalsIgnoreCase("OR") && subDescriptors.size() > 1)
				buffer.append("Or(\n");
		
			Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
			int ii = 0;
			while (itDescriptors.hasNext())
			{
				AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
				buffer.append(descriptor.getWhereClause(viewNames,this));
				if (ii != subDescriptors.size() - 1)
					buffer.append(",\n");
				ii++;
			}
			
			if (op.equalsIgnoreCase("OR") && subDescriptors.size() > 1)
				buffer.append("\n)");
		}

		return buffer.toString();
	}
	
	/**
	 * @return true if the subdescriptors is empty
	 */
	public boolean isEmpty()
	{
		return subDescriptors.isEmpty();
	}
	
	/**
	 * @return true if this descriptor is an OR descriptor whose sub descriptors are only concept descriptors
	 */
	public boolean isOrDescriptorWithOnlyConcepts()
	{
		// No need to look at lower level
		if (level != 1)
			return false;
	
		if (op.equalsIgnoreCase("OR"))
			{
			Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
			while (itDescriptors.hasNext())
			{
				AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
				// Both plain and wildcard concept descriptors count as concepts.
				if (!(descriptor instanceof AQLConceptDescriptor) && !(descriptor instanceof AQLWildCardConceptDescriptor))
					return false;
			}
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * @return true if this descriptor is an OR descriptor whose sub descriptors are only type descriptors
	 */
	public boolean isOrDescriptorWithOnlyTypes()
	{
		// No need to look at lower level
		if (level != 1)
			return false;
	
		if (op.equalsIgnoreCase("OR"))
			{
			Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
			while (itDescriptors.hasNext())
			{
				AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
				if (!(descriptor instanceof AQLTypeDescriptor))
					return false;
			}
			return true;
		}
		else 
			return false;
	}
	
	/**
	 * Look if all the concept/type of this descriptor is present in the document or not 
	 * @param baseDescriptors - baseDescriptors and their matched elements
	 * @param matches - list of matching elements
	 * @return
	 */
	public boolean isMatched(Map<String,MatchedElement> baseDescriptors,List<String> matches)
	{
		boolean matched = false;
		
		if (!op.equalsIgnoreCase("OR") && op.length() != 0)
		{
			if (op.equalsIgnoreCase("AND"))
			{
				// Matches are collected in a scratch list and copied to the caller only when every
				// child matched, so a failed AND adds nothing; the loop stops at the first child
				// that fails. An AND with no children returns true.
				List<String> subMatches = new ArrayList<String>();
				
				Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
				matched = true;
				while (itDescriptors.hasNext() && matched)
				{
					AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
					if (!descriptor.isMatched(baseDescriptors,subMatches))
						matched = false;
				}
				if (matched)
				{
					for(String match : subMatches)
						matches.add(match);
				}
			} 
			else if (op.equalsIgnoreCase("NOT")) {
				// NOT is true only if no child matches; child matches go to a scratch list that is
				// thrown away. A NOT with no children returns true.
				matched = true;
				List<String> subMatches = new ArrayList<String>();
				 	
				Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
				while (itDescriptors.hasNext() && matched)
				{
					AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
					if (descriptor.isMatched(baseDescriptors,subMatches))
						matched = false;
				}
			}
		} 
		else {
			Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
			while (itDescriptors.hasNext())
			{
				AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
				// isMatched runs before the !matched test, so every child is checked and each
				// matching child adds its matches to the caller's list. An OR or empty op with no
				// children returns false.
				if (descriptor.isMatched(baseDescriptors, matches) && !matched)
					matched = true;
				
			}
		}
	    return matched;	
	}

	
	public void setUsed(boolean bUsed)
	{
		// Passes the flag on to every child, so a whole subtree is marked in one call.
		Iterator<AQLDescriptor> itDescriptors = subDescriptors.iterator();
		while (itDescriptors.hasNext())
		{
			AQLDescriptor descriptor = (AQLDescriptor) itDescriptors.next();
			descriptor.setUsed(bUsed);
		}
	}
	
}

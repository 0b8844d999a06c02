/*
 * Inner node of the descriptor tree that combines sub-descriptors with an OR, AND or NOT operator
 * read from an SPSSML group bean. The constructor builds children recursively through
 * Descriptor.createDescriptor and skips nulls. Large OR groups register themselves with the
 * taxonomy manager. isMatched evaluates the children against a map of matched base elements and
 * collects their matches, while setUsed pushes a flag down to every child.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class OpDescriptor extends Descriptor {
	OpDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean bean, int level) {
		super(bean.getId());
		this.taxonomyManager = taxonomyManager;
		op = bean.getOp();
		this.level = level;
		Iterator<SPSSMLDescriptorsBean> itDescriptors = bean.getDescriptors().iterator(); 
		while (itDescriptors.hasNext()) {
			SPSSMLDescriptorsBean descriptor = itDescriptors.next(); 
			Descriptor	wexDescriptor = Descriptor.createDescriptor(taxonomyManager, descriptor, level++);
			if (wexDescriptor != null)
				subDescriptors.add(wexDescriptor);
		}
		Iterator<AbstractSPSSMLDescriptorBean> itDescripts = bean.getDescripts().iterator();
		while (itDescripts.hasNext()) {
			AbstractSPSSMLDescriptorBean descript = itDescripts.next();
			Descriptor wexDescriptor = Descriptor.createDescriptor(taxonomyManager, descript);
			if (wexDescriptor != null)
				subDescriptors.add(wexDescriptor);
		}
		// An OR or empty-operator group with at least maxSubDescriptors children (5) gets a view
		// name such as opd_1 from the shared static counter and is handed to the manager.
		if ( (op.equalsIgnoreCase("OR") || op.length() == 0) && subDescriptors.size() >= maxSubDescriptors) {
			viewName = "opd_" + opDescriptorId++;
			taxonomyManager.addOpDescriptor(this);
		}
	}
	public boolean isEmpty() {
		return subDescriptors.isEmpty();
	}
	@Override
	public boolean isMatched(Map<String, MatchedElement> baseDescriptors, List<String> matches) {
		boolean matched = false;
		// An empty operator behaves as OR
		if (op.equalsIgnoreCase("OR") || op.length() == 0) {
			// There is no short-circuit here: every child is tested, so each matching child
			// appends its matches.
			Iterator<Descriptor> itDescriptors = subDescriptors.iterator();
			while (itDescriptors.hasNext()) {
				Descriptor descriptor = itDescriptors.next();
				if (descriptor.isMatched(baseDescriptors, matches) && !matched)
					matched = true;
			}
		}
		else
			if (op.equalsIgnoreCase("AND")) {
				// Matches go to a scratch list and are copied out only if all children match; for
				// example, A matching x with B failing returns false and leaves matches untouched.
				// With no children the result is true.
				List<String>	subMatches = new ArrayList<String>();
				Iterator<Descriptor> itDescriptors = subDescriptors.iterator();
				matched = true;
				while (itDescriptors.hasNext() && matched) {
					Descriptor descriptor = itDescriptors.next();
					if (!descriptor.isMatched(baseDescriptors, subMatches))
						matched = false;
				}
				if (matched) {
					for (String match: subMatches)
						matches.add(match);
				}
			}
			else
				if (op.equalsIgnoreCase("NOT")) {
					// True only when no child matches; matches found by children are discarded.
					// Any other operator returns false.
					matched = true;
					List<String>	subMatches = new ArrayList<String>();
					Iterator<Descriptor> itDescriptors = subDescriptors.iterator();
					while (itDescriptors.hasNext() && matched) {
						Descriptor descriptor = itDescriptors.next();
						if (descriptor.isMatched(baseDescriptors, subMatches))
							matched = false;
					}
				}
		return matched;
	}
	@Override
	public void setUsed(boolean bUsed) {
		Iterator<Descriptor> itDescriptors = subDescriptors.iterator();
		while (itDescriptors.hasNext()) {
			Descriptor descriptor = itDescriptors.next();
			descriptor.setUsed(bUsed);
		}
	}
	private	Vector<Descriptor>	subDescriptors	= new Vector<Descriptor>();
	private	String	op;				// Operator (OR, AND, NOT, ...)
	private	TaxonomyManager	taxonomyManager;
	protected	String	viewName;
	protected static  int opDescriptorId = 1;
	protected static  int maxSubDescriptors = 5;
	private	int	level = 0;
}

/*
 * Tests a single TLA slot against one descriptor bean: terms by concept text, types by type name,
 * wildcards by regular expression, and descriptor groups by recursively combining their children
 * with OR, AND or NOT. SequenceDescriptor creates one Slot per sequence position and calls match
 * with the record's slot at the same index.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.tla.TLASlot;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.Iterator;
import java.util.List;

public class Slot {

	Slot(TaxonomyManager taxonomyManager, Object bean) {
		this.taxonomyManager = taxonomyManager;
		this.bean = bean;
	}
    /**
     * True only for a group bean whose operator is NOT, compared case-insensitively.
     */
    public Boolean isNotOperator() {
    	if (bean instanceof SPSSMLDescriptorsBean) {
    		SPSSMLDescriptorsBean descriptors = (SPSSMLDescriptorsBean)bean;
        	String op = descriptors.getOp();
        	if (op.equalsIgnoreCase("NOT")) {
        		return true;
        	}
    	}
    	return false;
    }
	
	public boolean match(TLASlot slot) {
        return match(slot, bean);
	}
	
	public boolean match(TLASlot slot, Object bean) {
		if (bean instanceof SPSSMLTermDescriptorBean) {
			// A term without a referenced concept is compared as the text "Unreferenced".
			String concept = (((SPSSMLTermDescriptorBean)bean).getT() != null
						?
						((SPSSMLTermDescriptorBean)bean).getT().getF()
						:
						"Unreferenced");
			return concept.compareTo(slot.getTerm()) == 0;
		}
		else if (bean instanceof SPSSMLTypeDescriptorBean) {
			return ((SPSSMLTypeDescriptorBean)bean).getY().getName().compareTo(slot.getType()) == 0;
		}
		else if (bean instanceof SPSSMLWildCardDescriptorBean) {
			SPSSMLWildCardDescriptorBean wcBean = (SPSSMLWildCardDescriptorBean)bean;
			String regexp = WildCardConceptDescriptor.getWildCardRegexp(wcBean.getS(), wcBean.getAStar(), wcBean.getWStar());
			// String.matches requires the whole term to fit the pattern, not just part of it.
			return slot.getTerm().matches(regexp);
		}

		else if (bean instanceof SPSSMLDescriptorsBean) {
			SPSSMLDescriptorsBean descriptors = (SPSSMLDescriptorsBean)bean;
			String op = descriptors.getOp();
			if (op.equalsIgnoreCase("OR")) {
				
				// Group children are tried before single-bean children, and the first hit returns
				// true. An empty OR falls through to false.
				List<SPSSMLDescriptorsBean> subDescriptors = descriptors.getDescriptors();
				Iterator<SPSSMLDescriptorsBean> itDescriptors = subDescriptors.iterator();
				while (itDescriptors.hasNext()) {
					SPSSMLDescriptorsBean descriptor = itDescriptors.next();
					if (match(slot, descriptor)) {
						return true;
					}
				}
				List<AbstractSPSSMLDescriptorBean> subDescripts = descriptors.getDescripts();
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = subDescripts.iterator();
				while (itDescripts.hasNext()) {
					AbstractSPSSMLDescriptorBean descriptor = itDescripts.next();
					if (match(slot, descriptor)) {
						return true;
					}
				}
			}
			else if (op.equalsIgnoreCase("NOT")) {
				// Only the first child is negated, with groups taking precedence; further children
				// are ignored, and a NOT without children yields false.
				List<SPSSMLDescriptorsBean> subDescriptors = descriptors.getDescriptors();
				Iterator<SPSSMLDescriptorsBean> itDescriptors = subDescriptors.iterator();
				if (itDescriptors.hasNext()) {
					SPSSMLDescriptorsBean descriptor = itDescriptors.next();
					return !match(slot, descriptor);
				}
				List<AbstractSPSSMLDescriptorBean> subDescripts = descriptors.getDescripts();
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = subDescripts.iterator();
				if (itDescripts.hasNext()) {
					AbstractSPSSMLDescriptorBean descriptor = itDescripts.next();
					return !match(slot, descriptor);
				}				
			}
			else if (op.equalsIgnoreCase("AND")) {
				int index = 0;
				// Any failing child returns false at once; an AND with no children yields true.
				List<SPSSMLDescriptorsBean> subDescriptors = descriptors.getDescriptors();
				Iterator<SPSSMLDescriptorsBean> itDescriptors = subDescriptors.iterator();
				while (itDescriptors.hasNext()) {
					SPSSMLDescriptorsBean descriptor = itDescriptors.next();
					if (!match(slot, descriptor)) {
						return false;
					}
				}
				List<AbstractSPSSMLDescriptorBean> subDescripts = descriptors.getDescripts();
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = subDescripts.iterator();
				while (itDescripts.hasNext()) {
					AbstractSPSSMLDescriptorBean descriptor = itDescripts.next();
					if (!match(slot, descriptor)) {
						return false;
					}
				}
				return true;
			}
			else {
				// An unknown operator is logged and the slot does not match.
				TaxonomyManager.getLogger().info("Operator not managed: " + op);
			}
		}
		else {
			// Unknown bean classes are logged and never match.
			TaxonomyManager.getLogger().info("Slot class not managed: " + bean.getClass().getName());
		}
		return false;
	}
	
	private TaxonomyManager taxonomyManager;
	private Object bean;
}

/*
 * Root of the descriptor tree that turns SPSSML descriptor beans into matchable objects. Two
 * static factories dispatch on bean type: leaf beans become type, concept or wildcard descriptors,
 * and descriptor groups become TL-based descriptors or nested OpDescriptors. OpDescriptors call
 * back into these factories for their own children. Leaf results pass through the taxonomy
 * manager's addBaseDescriptor. The defaults here match nothing and ignore setUsed.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Descriptor {
	protected	String	id;
	public Descriptor(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void getMatchedElems(ScoringXtrResult xtrResult, List<MatchedElement> lMatchedElems) {
		
	}
	/**
	 * Bean classes other than the three handled here are only logged and yield null.
	 */
	public static Descriptor createDescriptor(TaxonomyManager taxonomyManager, AbstractSPSSMLDescriptorBean descriptor) {
		Descriptor	wexDescriptor	= null;
		if (descriptor instanceof SPSSMLTypeDescriptorBean)
			wexDescriptor = new TypeDescriptor(taxonomyManager, (SPSSMLTypeDescriptorBean) descriptor);
		else	if (descriptor instanceof SPSSMLTermDescriptorBean)
			wexDescriptor = new ConceptDescriptor(taxonomyManager, (SPSSMLTermDescriptorBean) descriptor);
		else	if (descriptor instanceof SPSSMLWildCardDescriptorBean)
			wexDescriptor = new WildCardConceptDescriptor(taxonomyManager, (SPSSMLWildCardDescriptorBean) descriptor);
		else
			TaxonomyManager.getLogger().info("Descriptor class not managed: " + descriptor.getClass().getName());
		// The value that addBaseDescriptor returns replaces the new object, so callers keep
		// whatever the manager hands back.
		if (wexDescriptor != null)
			wexDescriptor = taxonomyManager.addBaseDescriptor((BaseDescriptor) wexDescriptor);
		return wexDescriptor;
	}
	public static Descriptor createDescriptor(TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean descriptor, int level) {
		Descriptor	wexDescriptor	= null;
		// With TLA applied, every child group and leaf is registered and the last one is returned,
		// or null when both lists are empty; otherwise a single unregistered TlaDescriptor is
		// returned for the whole group.
		if (descriptor.getOp().equalsIgnoreCase("TL")) {
			if (taxonomyManager.applyTLA()) {
				Iterator<SPSSMLDescriptorsBean> itDescriptors = descriptor.getDescriptors().iterator();
				while (itDescriptors.hasNext()) {
					SPSSMLDescriptorsBean desc = itDescriptors.next();
					if (desc.getOp().equalsIgnoreCase("SEQUENCE"))
						wexDescriptor = new SequenceDescriptor(taxonomyManager, desc);
					else
						wexDescriptor = new TlaDescriptor(taxonomyManager, desc);
					if (wexDescriptor != null)
						wexDescriptor = taxonomyManager.addBaseDescriptor((BaseDescriptor) wexDescriptor);
				}
				Iterator<AbstractSPSSMLDescriptorBean> itDescripts = descriptor.getDescripts().iterator();
				while (itDescripts.hasNext()) {
					AbstractSPSSMLDescriptorBean descript = itDescripts.next();
					wexDescriptor = new TlaDescriptor(taxonomyManager, descript);
					if (wexDescriptor != null)
						wexDescriptor = taxonomyManager.addBaseDescriptor((BaseDescriptor) wexDescriptor);
				}
			}
			else
				wexDescriptor = new TlaDescriptor(taxonomyManager);
		}
		else {
			// The child is built one level deeper and dropped when it ends up with no
			// sub-descriptors, so parents skip it.
			wexDescriptor = new OpDescriptor(taxonomyManager, descriptor, level + 1);	
			if ( ((OpDescriptor) wexDescriptor).isEmpty())
				wexDescriptor = null;
		}
		return wexDescriptor;
	}
	public boolean isMatched(Map<String, MatchedElement> baseDescriptors, List<String> matches) {
		return false;
	}
	public void setUsed(boolean bUsed) {
		
	}
}

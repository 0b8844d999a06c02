/*
 * Wraps one descriptor rule of a category as a scoring target that holds a name, a readable text
 * and the Descriptor built from the rule by Descriptor.createDescriptor. One constructor takes a
 * group bean (SPSSMLDescriptorsBean) and the other takes a single term, type or wildcard bean.
 * Each constructor adds at most one Descriptor, and ScoringCategory discards the target when none
 * was created. isMatched and setUsed pass through to the held descriptors.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScoringTargetDescriptor extends Target {

	/**
	 * Group form: the name is the parent path plus the group id, and the bean's own text is used
	 * when no readable text was supplied.
	 */
	public ScoringTargetDescriptor(TaxonomyManager taxonomyManager, String parentName, String readableDescriptor, SPSSMLDescriptorsBean descriptor) {
		this.taxonomyManager = taxonomyManager;
		name = parentName + "/" + descriptor.getId();
		if (!readableDescriptor.isEmpty()) {
			descs = readableDescriptor; 
		}
		else {
			descs = descriptor.getDescs();
		}
		
		// The shared targetId counter keeps view names distinct for groups with equal ids.
		viewName = TaxonomyManager.createViewName("target_desc_ " + descriptor.getId() + "_" + targetId++);
		createSubDescriptors(descriptor);
	}

	
	public ScoringTargetDescriptor(TaxonomyManager taxonomyManager, String parentName, String id, String readableDescriptor, AbstractSPSSMLDescriptorBean descriptor) {
		this.taxonomyManager = taxonomyManager;

		// Single-bean form: the name joins the enclosing group id with the referenced type or term
		// id, or, for a wildcard, with its S, AStar and WStar values.
		if (descriptor instanceof SPSSMLTypeDescriptorBean) {
			name = id + "/" + ((SPSSMLTypeDescriptorBean)descriptor).getY().getId();
		}
		else if (descriptor instanceof SPSSMLTermDescriptorBean) {
			if (((SPSSMLTermDescriptorBean)descriptor).getT() == null) {
				SPSSMLTermDescriptorBean termDescriptor = (SPSSMLTermDescriptorBean)descriptor;
				// A term bean without a referenced concept is named "Unreferenced" instead of
				// failing.
				name = id + "/" + "Unreferenced";
				TaxonomyManager.getLogger().debug("Error adding descriptor: " + readableDescriptor + " in category: " + name);
			}
			else {
				name = id + "/" + ((SPSSMLTermDescriptorBean)descriptor).getT().getId();
			}
		}
		else if (descriptor instanceof SPSSMLWildCardDescriptorBean) {
			SPSSMLWildCardDescriptorBean wcDescriptor = (SPSSMLWildCardDescriptorBean)descriptor;
			name = id + "/" + wcDescriptor.getS() + "_A_" + wcDescriptor.getAStar() + "_W_" + wcDescriptor.getWStar(); 
		}
		else {
			TaxonomyManager.getLogger().info("ScoringTargetDescriptor class not managed: " + descriptor.getClass().getName());
			name = id;
		}

		descs = readableDescriptor;
		// Unlike the group form, this view name comes from the name alone, with no counter.
		viewName = TaxonomyManager.createViewName("target_desc_ " + name);
		
		createSubDescriptors(descriptor);
	}
	
	private void createSubDescriptors(AbstractSPSSMLDescriptorBean descriptor) {
		Descriptor wexDescriptor = Descriptor.createDescriptor(taxonomyManager, descriptor);
		if (wexDescriptor != null) {
			descriptors.add(wexDescriptor);
		}
	}
	private void createSubDescriptors(SPSSMLDescriptorsBean descriptor) {
		// The trailing 1 is passed to Descriptor.createDescriptor as given.
		Descriptor wexDescriptor = Descriptor.createDescriptor(taxonomyManager, descriptor, 1);
		if (wexDescriptor != null) {
			descriptors.add(wexDescriptor);
		}
	}


	public String getName() {
		return name;
	}

	public String getDescs() {
		return descs;
	}


	public int getNbDescriptors() {
		return descriptors.size();
	}

	public List<Descriptor> getDescriptors() {
		return descriptors;
	}
	/**
	 * Every descriptor is evaluated, with no stop at the first hit, so matches collects the
	 * strings from all matching descriptors. Strings from non-matching ones are discarded with
	 * their scratch list. The result is true if any descriptor matched.
	 */
	public boolean isMatched(Map<String, MatchedElement> baseDescriptors, List<String> matches) {
		Iterator<Descriptor> itDescriptors = descriptors.iterator();
		int index = 0;
		boolean matched = false;
		while (itDescriptors.hasNext()) {
			List<String> subMatches = new ArrayList<String>();
			Descriptor wexDescriptor = itDescriptors.next();
			if (wexDescriptor.isMatched(baseDescriptors, subMatches)) {
				matched = true;
				for (String match: subMatches) {
					matches.add(match);
				}
			}
		}
		return matched;
	}

	/**
	 * Passes the flag to every held descriptor.
	 */
	public void setUsed(boolean bUsed) {
		Iterator<Descriptor> itDescriptors = descriptors.iterator();
		int index = 0;
		boolean matched = false;
		while (itDescriptors.hasNext()) {
			List<String> subMatches = new ArrayList<String>();
			Descriptor wexDescriptor = itDescriptors.next();
			wexDescriptor.setUsed(bUsed);
		}
	}
	
	
	private List<Descriptor> descriptors = new ArrayList<Descriptor>();

	private TaxonomyManager	taxonomyManager;

	private String name;
	
	private String descs = "";

}

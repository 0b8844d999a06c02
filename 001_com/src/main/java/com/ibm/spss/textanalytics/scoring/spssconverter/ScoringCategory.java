/*
 * Builds one node of a scoring category tree from a parsed SPSSML category bean, recursing into
 * child categories. When the category path is selected in the scoring parameters, each descriptor
 * rule becomes a ScoringTargetDescriptor that is registered with the TaxonomyManager and kept as a
 * sub-target. Child categories become nested ScoringCategory targets. Children named "Force In"
 * and "Force Out" are not treated as categories: their own children carry document ids, which are
 * registered as forced into or out of this category.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScoringCategory extends Target {

	private TaxonomyManager	taxonomyManager;
	private int level;
	private String name;
	private String id;

	ScoringCategory(TaxonomyManager taxonomyManager, String parentName, int level, SPSSMLCategoryBean category) {
		this.taxonomyManager = taxonomyManager;
		this.level = level;
		this.id = category.getId();
		// An empty parentName marks a root category; otherwise the name is the slash-joined path,
		// e.g. parent "A" and child "B" give "A/B", and every selection check uses this full path.
		if (parentName.length() == 0) {
			name = category.getName();
		} else {
			name = parentName + "/" + category.getName();
		}
		TaxonomyManager.getLogger().debug("Load Category: " + name);

		// targetId is the static counter in Target, so each view name gets a distinct suffix even
		// when two categories share a name and an id.
		viewName = TaxonomyManager.createViewName("category_" + name + "_" + category.getId() + "_" + targetId++);
		
		SPSSScoringParameter scoringParameter = taxonomyManager.getScoringParameter();
		
		if (taxonomyManager.getScoringParameter().isSelectedCategory(name)) {
			// Descriptors
			Iterator<SPSSMLDescriptorsBean> itDescriptorss = category.getDescriptorss().iterator();
			while (itDescriptorss.hasNext() ) {
				SPSSMLDescriptorsBean descriptors = itDescriptorss.next();
				ArrayList<String> lDescs = descriptors.getDescriptorsList(false);

				int ruleIndex = 0;
				Iterator<Object> ruleOrderIterator  = descriptors.getRuleOrder().iterator();
				while (ruleOrderIterator.hasNext()) {
					Object ruleItem = ruleOrderIterator.next();
					String readableDescriptor = "";
					// Take into account the empty readable description in ruleOrderIterator
					if (lDescs != null && ruleIndex < lDescs.size()) {
						readableDescriptor = lDescs.get(ruleIndex);		
					}
					if (ruleItem != null) {
						if (ruleItem instanceof AbstractSPSSMLDescriptorBean) {
							AbstractSPSSMLDescriptorBean descript = (AbstractSPSSMLDescriptorBean)ruleItem;

							ScoringTargetDescriptor wexTargetDescriptor = new ScoringTargetDescriptor(taxonomyManager, name, descriptors.getId(), readableDescriptor, descript);
							// A descriptor target is kept only if it produced at least one
							// Descriptor.
							if (wexTargetDescriptor.getNbDescriptors() != 0) {
								taxonomyManager.addTarget(wexTargetDescriptor);
								subTargets.add(wexTargetDescriptor);
							}
						}
						else {
							SPSSMLDescriptorsBean descriptor = (SPSSMLDescriptorsBean)ruleItem;
	
							ScoringTargetDescriptor wexTargetDescriptor = new ScoringTargetDescriptor(taxonomyManager, name, readableDescriptor, descriptor);
							if (wexTargetDescriptor.getNbDescriptors() != 0) {
								taxonomyManager.addTarget(wexTargetDescriptor);
								subTargets.add(wexTargetDescriptor);
							}						
						}
					}
					ruleIndex++;
				}
			}
		}
		

		// Sub category
		Iterator<SPSSMLCategoryBean> itCategories = category.getCategorys().iterator();
		while (itCategories.hasNext()) {
			SPSSMLCategoryBean subCategory = itCategories.next();
			if ((subCategory.getName().compareTo("Force In") != 0) && (subCategory.getName().compareTo("Force Out") != 0)) {
				// Recursion runs whether or not this category is selected, so selected
				// grandchildren of an unselected category still get registered.
				ScoringCategory wexCategory = new ScoringCategory(taxonomyManager, name, level + 1, subCategory);
				// A child with no sub-targets is dropped even when it is selected.
				if (wexCategory.getSubTargets().size() == 0) {
					continue;
				}
				if (scoringParameter.isSelectedCategory(wexCategory.getName())) {
					TaxonomyManager.getLogger().debug("Add target category: " + wexCategory.getName() + " Nb descriptors: " + wexCategory.getSubTargets().size());

					taxonomyManager.addTarget(wexCategory);
					// In interactive scoring a selected child is registered with the manager only,
					// not nested under this category.
					if (!scoringParameter.isInteractiveScoring()) {
						subTargets.add(wexCategory);
					}
				} else if (!scoringParameter.isInteractiveScoring() && scoringParameter.isCategoryModel() && !scoringParameter.ignoreExcludedSubcategoriesDescriptors()) {
					// Add Sub Targets
					Iterator<Target> it = wexCategory.getSubTargets().iterator();
					while (it.hasNext()) {
						subTargets.add(it.next());
					}
				}

			}
			else {
				Iterator<SPSSMLCategoryBean> itSubCategories = subCategory.getCategorys().iterator();
				while (itSubCategories.hasNext()) {
					SPSSMLCategoryBean docIdCategory = itSubCategories.next();
					if (subCategory.getName().compareTo("Force In") == 0) {
						// Forced documents are recorded against this parent category's id and
						// name, not against the Force In or Force Out node.
						taxonomyManager.addForcedInDocument(docIdCategory.getDocId(), category.getId(), category.getName());
					}
					else {
						taxonomyManager.addForcedOutDocument(docIdCategory.getDocId(), category.getId(), category.getName());								
					}
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
	public List<Target> getSubTargets() {
		return subTargets;
	}
	
	/**
	 * Field initializers run before the constructor body, so this list already exists when the
	 * constructor fills it, even though it is declared below.
	 */
	private List<Target> subTargets = new ArrayList<Target>();

}

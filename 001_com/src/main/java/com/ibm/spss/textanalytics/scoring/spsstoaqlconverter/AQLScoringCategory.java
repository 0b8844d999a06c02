package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to describe a target category in AQL. Only the target categories defined in SPSS Modeler are described here.
 * Intermediary target categories created for each descriptor are described in another class.
 * 
 * The categories are stored hierarchically at two levels:
 * 
 * In {@link #subTargets}, we keep a link on the categories included in the current category. This list includes the sub-categories but also the description nodes immediately included in the category.
 * The selected sub-categories are those added in this list.
 * 
 * Then, the list of targets (categories and description nodes) is kept in the client code. This list will be the one actually used in the generated AQL code.
 *
 */
public class AQLScoringCategory extends AQLTarget {
	
	private TaxonomyManager taxonomyManager;
	
	// Level of the category (to be used with hierarchical display)
	private int level;

	// Name of the category 
	private String name;
	
	// Id spss category
	private String id;

	/**
	 * 	Upload of taxonomy category definitions
	 * 
	 * @param taxonomyManager: reference to taxonomy manager
	 * @param parentName: name of parent
	 * @param level: category level in taxonomy
	 * @param category: category to manages
	 */
	AQLScoringCategory(TaxonomyManager taxonomyManager, String parentName, int level, SPSSMLCategoryBean category ) {
		
		this.taxonomyManager = taxonomyManager;
		// category level
		this.level = level;
		id = category.getId();

		// Initialize the full category name including parentName 
		if( parentName.length() == 0) {
			name = category.getName();
		} else {
			name = parentName + "/" + category.getName();
		}

		TaxonomyManager.getLogger().debug("Load Category: " + name);

		// Create a view name used to build the group name
		// We add a unique id to not have duplicated names
		viewName = TaxonomyManager.createViewName( "category_" + name + "_"  + category.getId() + "_" + targetId++);
		
		SPSSScoringParameter scoringParameter = taxonomyManager.getScoringParameter();	
		
		// Process the descriptor nodes that are directly included in the category
		Iterator<SPSSMLDescriptorsBean> itDescriptorss = category.getDescriptorss().iterator();
		while( itDescriptorss.hasNext() ) {
			SPSSMLDescriptorsBean descriptors = itDescriptorss.next();
			
			ArrayList<String> lDescs = descriptors.getDescriptorsList( false);
			int ii = 0;
			
			// Iterate all the descriptors inside this node
			Iterator<Object> ruleOrderIterator = descriptors.getRuleOrder().iterator();
			while( ruleOrderIterator.hasNext() ) {
				Object o = ruleOrderIterator.next();
				
				String readableDescriptor = "";
				if (lDescs != null && ii < lDescs.size())
					readableDescriptor = lDescs.get(ii);

				AQLScoringTargetDescriptor aqlTargetDescriptor;
				if( o == null ) {
					ii = ii +1;
					continue;
				}
				
				if( o instanceof AbstractSPSSMLDescriptorBean) {
					AbstractSPSSMLDescriptorBean descript = (AbstractSPSSMLDescriptorBean)o;
					aqlTargetDescriptor = new AQLScoringTargetDescriptor( taxonomyManager, name, descriptors.getId(), readableDescriptor, descript);

					if( aqlTargetDescriptor.getNbDescriptors() != 0) {
						// Add the descriptor as it is mainly included in the category
						taxonomyManager.addTarget( aqlTargetDescriptor);
						subTargets.add( aqlTargetDescriptor);
					}	 
					
				} else {
					SPSSMLDescriptorsBean descriptor = (SPSSMLDescriptorsBean)o;
					aqlTargetDescriptor = new AQLScoringTargetDescriptor( taxonomyManager, name, readableDescriptor, descriptor);
				
					if( aqlTargetDescriptor.getNbDescriptors() != 0) {
						// Add the descriptor as it is mainly included in the category
						taxonomyManager.addTarget( aqlTargetDescriptor);
						subTargets.add( aqlTargetDescriptor);
					}
				}
				ii = ii +1;
			}
		}
			
		// Process each of the sub-categories	
		Iterator<SPSSMLCategoryBean> itCategories = category.getCategorys().iterator();
		while( itCategories.hasNext() ) {
			SPSSMLCategoryBean subCategory = itCategories.next(); 
			if( subCategory.getName().compareTo( "Force In") == 0 || subCategory.getName().compareTo( "Force Out") == 0) {
				// "Force in" and "Force Out" section: simply add the documents in the force in or force out
				Iterator<SPSSMLCategoryBean> itSubCategories = subCategory.getCategorys().iterator();
				while( itSubCategories.hasNext() ) {
					SPSSMLCategoryBean docIdCategory = itSubCategories.next();
					if( subCategory.getName().compareTo( "Force In") == 0) {
						taxonomyManager.addForcedInDocument( docIdCategory.getDocId(), category.getId(), category.getName());
					} else {
						taxonomyManager.addForcedOutDocument( docIdCategory.getDocId(), category.getId(), category.getName());
					}
				}
			}
			else {
				// Recursively load the sub-category
				AQLScoringCategory aqlCategory = new AQLScoringCategory( taxonomyManager, name, level+1, subCategory);

				if( aqlCategory.getSubTargets().size() != 0 ) {
					// category contains descriptors

					if( scoringParameter.isSelectedCategory( aqlCategory.getName())) {
						// Category has been selected by the user: add all the descriptors but also the category itself
						TaxonomyManager.getLogger().debug("Add target category: " + aqlCategory.getName() + " Nb descriptors: "  + aqlCategory.getSubTargets().size());
						taxonomyManager.addTarget( aqlCategory);
						if( scoringParameter.isInteractiveScoring() == false) {
							subTargets.add( aqlCategory);
						}
					} else {
						// Category has not been selected: check if sub-categories have to be included
						if( scoringParameter.isInteractiveScoring() == false &&
						        scoringParameter.isCategoryModel() == true &&
						        scoringParameter.ignoreExcludedSubcategoriesDescriptors() == false) {
							// Add the sub-categories
							Iterator<AQLTarget> it = aqlCategory.getSubTargets().iterator();
							while( it.hasNext()) {
								AQLTarget target = it.next();
								subTargets.add( target);
							}
						}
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

	public List<AQLTarget> getSubTargets() {
		return subTargets;
	}

	
	// List of sub-targets and descriptors included in the category

	private List<AQLTarget> subTargets = new ArrayList<AQLTarget>();

	

}

package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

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

/**
 * Class to describe a list of targets based on an SPSS descriptor definition:
 * - Contrary to the target category description definition (AQLScoringCategory) which has a one-to-one equivalence to an AQLTarget definition,
 * here, we may have several AQLTarget definitions necessary to describe an SPSS descriptor definition.
 * - In addition, some SPSS descriptors may have been set to be ignored.
 * 
 * We keep a link to the list of AQLDescriptors used in the current target. Note that this list just has subBaseDescriptors all on a OR. 
 * Full description of the descriptor is done in AQLDescriptor class
 *
 */
public class AQLScoringTargetDescriptor extends AQLTarget {

	public AQLScoringTargetDescriptor( TaxonomyManager taxonomyManager, String parentName, String readableDescriptor, SPSSMLDescriptorsBean descriptor) {
		this.taxonomyManager = taxonomyManager;
		name = parentName + "/" + descriptor.getId();
		if( readableDescriptor.isEmpty() == false) {
			descs = readableDescriptor;
		} else {
			descs = descriptor.getDescs();
		}
		// Initialize the targetDescriptor viewName
		viewName = TaxonomyManager.createViewName( "target_desc_ " + descriptor.getId() + "_" + targetId++);
		
		createSubDescriptors( descriptor);	
	}

	public AQLScoringTargetDescriptor( TaxonomyManager taxonomyManager, String parentName, String id, String readableDescriptor, AbstractSPSSMLDescriptorBean descriptor) {
		this.taxonomyManager = taxonomyManager;
		// Add the descriptor id behind the category name
		if( descriptor instanceof SPSSMLTypeDescriptorBean ) {
			name = id + "/" + ((SPSSMLTypeDescriptorBean)descriptor).getY().getId();
		} else if( descriptor instanceof SPSSMLTermDescriptorBean) {
			if( ((SPSSMLTermDescriptorBean)descriptor).getT() == null ) {
				SPSSMLTermDescriptorBean termDescriptor = (SPSSMLTermDescriptorBean)descriptor;
				name = id + "/Unreferenced";
				TaxonomyManager.getLogger().debug("Error adding descriptor: " + readableDescriptor + " in category: " + name );
			} else { 
				name = id + "/" + (((SPSSMLTermDescriptorBean)descriptor).getT().getId());
			}
		} else if(  descriptor instanceof SPSSMLWildCardDescriptorBean) {
			SPSSMLWildCardDescriptorBean wcDescriptor = (SPSSMLWildCardDescriptorBean)descriptor; 
			name = id + "/" + wcDescriptor.getS() + "_A_" + wcDescriptor.getAStar() + "_W_" + wcDescriptor.getWStar();
		} else {
			// Not managed, just add the id instead
			TaxonomyManager.getLogger().info("AQLScoringTargetDescriptor class not managed: " + descriptor.getClass().getName() );
			name = id;
		}
		descs = readableDescriptor;
		// Initialize the targetDescriptor viewName
		viewName = TaxonomyManager.createViewName( "target_desc_ " + name );
		
		createSubDescriptors( descriptor);	
	}
	
	private void createSubDescriptors( AbstractSPSSMLDescriptorBean descriptor ) {
		AQLDescriptor aqlDescriptor = AQLDescriptor.createAqlDescriptor( taxonomyManager, descriptor);
		if( aqlDescriptor != null ) {
			descriptors.add( aqlDescriptor);
		}
	}

	private void createSubDescriptors( SPSSMLDescriptorsBean descriptor ) {
	
		AQLDescriptor aqlDescriptor = AQLDescriptor.createAqlDescriptor( taxonomyManager, descriptor, 1);
		if( aqlDescriptor != null ) {
			descriptors.add( aqlDescriptor);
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
	
	public List<AQLDescriptor> getDescriptors () {
		return descriptors;
	}

	public String getWhereClause( List<String> viewNames ) {
		StringBuffer buffer = new StringBuffer();
		
		if( 	descriptors.size() > 1) {
			buffer.append( "Or(\n");
		}
		Iterator<AQLDescriptor> itDescriptors = descriptors.iterator();
		int ii = 0;
		while( itDescriptors.hasNext() ) {
			AQLDescriptor descriptor = itDescriptors.next();
			buffer.append( descriptor.getWhereClause( viewNames, null));
			
			if( ii != descriptors.size() - 1 ) {
				buffer.append(",");
			}
			ii = ii +1;
		}
		if( descriptors.size() > 1) {
			buffer.append(")");
		}
		return buffer.toString();
	}
	
	// Parameters:  map of matched base descripots
	// Return: true if descriptor has been matched
	public boolean isMatched( Map<String, MatchedElement> baseDescriptors, List<String> matches ) {
		// Process each descriptor of the target descriptor
		Iterator<AQLDescriptor> itDescriptors = descriptors.iterator();
		int ii = 0;
		boolean matched = false;
		while( itDescriptors.hasNext() ) {
			List<String> subMatches = new ArrayList<String>();
			AQLDescriptor descriptor = itDescriptors.next();
			if( descriptor.isMatched( baseDescriptors, subMatches)) {
				matched = true;
				for( String match : subMatches) {
					matches.add( match);
				}
			}
		 }
		return matched;
	}
	
	// Set the descriptor as used or not in the generated view
	public void setUsed( boolean bUsed) {
		// Process each descriptor of the target descriptor
		Iterator<AQLDescriptor> itDescriptors = descriptors.iterator();
		int ii = 0;
		boolean matched = false;
		while( itDescriptors.hasNext() ) {
			List<String> subMatches = new ArrayList<String>();
			AQLDescriptor descriptor = itDescriptors.next();
			descriptor.setUsed( bUsed);
		}
	}

	//	List of descriptors to be combined by an OR operation
	private List<AQLDescriptor> descriptors = new ArrayList<AQLDescriptor>(); 
	private TaxonomyManager		taxonomyManager;
	private String				name;
	private String				descs = "";


}

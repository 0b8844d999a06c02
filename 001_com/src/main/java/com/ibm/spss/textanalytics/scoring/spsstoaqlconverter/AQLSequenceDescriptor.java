package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to describe a "sequence descriptor" (a list of descriptors linked by a sequence operator)
 * 
 * Full information is kept in an SPSSMLDescriptorsBean object.
 * 
 * We need to build for each descriptor:
 * - The parent descriptor (put view name at top level)
 * - The list of sub-descriptors (either a list of other descriptors and a list of AbstractSPSSMLDescriptorBean.
 *
 */
public class AQLSequenceDescriptor extends AQLBaseDescriptor {
	
	private SPSSMLDescriptorsBean bean;
	private int maxSlotsUsed;
	
	public AQLSequenceDescriptor( TaxonomyManager taxonomyManager, SPSSMLDescriptorsBean bean) {
		super(taxonomyManager, bean.getId());

		this.bean = bean;	
		// Initialize the view name
		viewName = TaxonomyManager.createViewName( "bd_sequence_" + bean.getId() + "_" + baseDescriptorId++  );
		maxSlotsUsed = taxonomyManager.getMaxSlotsUsed();
	}
	

	@Override
	public List<String> getAQLDefinition(boolean bApplyTLA) {
		List<String> results = new ArrayList<String>();
		
		results.add( "-- TLA sequence: " + id);
		results.add( "create view "  + viewName);
		results.add( "as");
		results.add( "select Count(*) as occ");
		if( taxonomyManager.getScoringParameter().isInteractiveScoring() ) {
			results.add( ", List(udf.getTlaMatch(GetText(X.concept1), GetText(X.concept2),GetText(X.concept3),GetText(X.concept4),GetText(X.concept5), GetText(X.concept6))) as match");
		}
		results.add( "from tla.Final_Tlas X");
		results.add( "where"  );
		int numSlot = 1;

		// Iterates descriptors
		Iterator<Object> itObjects = bean.getRuleOrder().iterator();
		while( itObjects.hasNext() ) {
			Object obj = itObjects.next();
			AQLSlot slot = null;
			if( obj instanceof SPSSMLDescriptorsBean) {
				SPSSMLDescriptorsBean descriptor = (SPSSMLDescriptorsBean) obj;
				slot = new AQLSlot( taxonomyManager, descriptor);
			} else if( obj instanceof AbstractSPSSMLDescriptorBean)  {
				AbstractSPSSMLDescriptorBean descript = (AbstractSPSSMLDescriptorBean) obj;							
				slot = new AQLSlot( taxonomyManager, descript);
			}	
			
			if( slot != null) {
				if( numSlot == 1 ) {
					results.add(slot.getWhereClause( numSlot));
				} else {
					results.add( "and " + slot.getWhereClause( numSlot)); 
				};
				// Move to the next slot
				numSlot = numSlot  +1;
			}
		}

		// Remaining slots must be empty
		if( numSlot <= maxSlotsUsed) {
				results.add( "and Equals(GetText(X.concept" + numSlot + "), 'Null') ");
		}

	
		results.add( ";"  );
		
		return results;
	}
		
}

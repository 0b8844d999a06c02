package com.ibm.spss.textanalytics.catbuilder;

import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;

public interface BoolLeaf extends BoolExpr {
	
	/**
	 * To cache the SPSSML descriptor instance
	 * that created the BoolLeaf expression
	 */
	public void createHelperImage();
	
	public AbstractSPSSMLDescriptorBean getHelperImage();
	
	public boolean isCorpusAttested();

	/**
	 * Marks this leaf as used in some rule of an input category
	 */
	public void setSeenInInput();

	/**
	 * Marks this leaf as contained in a rule of an input taxonomy's category
	 */
	public void setOldlyAssigned();
}

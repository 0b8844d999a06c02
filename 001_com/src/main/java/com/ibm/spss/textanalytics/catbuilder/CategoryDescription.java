/*
 * Models a boolean compound expression (OR by default) and builds a SPSSML descriptors bean that
 * mirrors its operator and attaches it to a category bean. Ids take the form "desc" plus a number
 * from a static counter shared by every instance. Clearing, reading or setting the id of the bean
 * requires one to exist first, made by createHelperImage or given through setHelperImage.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;

public class CategoryDescription extends BoolCompExpr {
	public static final String SPSSML_ID_PREFIX = "desc";
	/**
	 * Static, so numbering continues across all instances rather than restarting per description.
	 */
	private static int _nextId = 0; 

	private SPSSMLDescriptorsBean helperImage;
 
	public CategoryDescription( BoolExpr.BoolOp op) {
		super(op); 
		helperImage = null;
	}

	public CategoryDescription() {
		this(BoolExpr.BoolOp.OR);
	} 
	
	SPSSMLDescriptorsBean getHelperImage() {
		return helperImage;
	}
	
	void setHelperImage(SPSSMLDescriptorsBean helperImage) {
		this.helperImage = helperImage ;
	}
	
	void clearDescriptors() {
		// Throws if no helper bean has been created or set yet.
		helperImage.descriptors.clear();
		helperImage.descripts.clear();
	}
	
	int getHelperImageId() {
		if (helperImage == null)
			return -1; 
		String descId = helperImage.getId() ; // the desc-id has the form "desc" + intValue 
		// Strips the prefix, so "desc12" yields "12" and then 12; an id not ending in digits
		// throws NumberFormatException.
		String sInt = descId.substring(SPSSML_ID_PREFIX.length()); 
		return Integer.parseInt(sInt) ; 
	}

	void createHelperImageR(SPSSMLCategoryBean pCatHelper) {
		createHelperImage(pCatHelper); 
		createHelperImagesR(helperImage, false); // We don't want to create Auto_1 ids (never used) 
	}
	
	void createHelperImage(SPSSMLCategoryBean pCatHelper) {
		helperImage = new SPSSMLDescriptorsBean() ;
		int id = getNextId();
		// Must follow the bean's creation, since setHelperId writes into helperImage.
		setHelperId(id);
		helperImage.setUserDefined(0);
		BoolExpr.BoolOp bop = getBoolOp();

		helperImage.setOp(bop.toString());
		pCatHelper.addDescriptors(helperImage);
	}
	
	int getNextId() {
		//For SPSSMLBeans !!! 
		return _nextId++;
	}
	
	void setHelperId(int id) {
		// A negative id, such as the -1 that getHelperImageId reports without a bean, draws a
		// fresh counter value instead.
		if (id < 0)
			id = getNextId();
		helperImage.setId(SPSSML_ID_PREFIX + id);
	}
}

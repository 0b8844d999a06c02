package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.graph.Node;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Categories implements Iterable<Category> {
	/** logger */
	private static final Logger logger = LogManager.getLogger( Categories.class.getName() );
	
	private List<Category> nodeList;
	private Map<String, Category> nodeMap;
	
	/** root category */
	private Category rootCategory;
	
	/** Tag name of root category */
	public static final String ROOT_CATEGORY_KEY = "_root_";
	public static final String SPSSML_ID_PREFIX = "c_";
	
	static String rootId = SPSSML_ID_PREFIX + "0";
	static int higherId = 0;
	
	
	/** Helper data structure slot used for serialization */
	SPSSMLLexGroupBean helperImage = null;
	
	/**
	 * Constructor.
	 */
	public Categories() {
		super();
		nodeList = new ArrayList<Category>();
		nodeMap = new HashMap<String, Category>();
	}
	
	private String createId() {
		int iIdCat = getAndIncrementHighestId();
		return SPSSML_ID_PREFIX + Integer.toString(iIdCat);
	}	
	
	/**
	 * Add the specified node to the list, indexed by its name
	 * @param node {@link Category}
	 * @return
	 */
	public boolean add(Category node) {
		nodeMap.put( node.getName(), node );
		return nodeList.add(node);
	}

	/**
	 * Remove the specified node from the list
	 * @param node {@link Category}
	 * @return
	 */	
	public boolean remove(Category node) {
		nodeMap.remove(node.getName());
		return nodeList.remove(node);
	}

	/**
	 * Return a category given its position
	 * @param i
	 * @return
	 */	
	public Category get(int i) {
		return nodeList.get(i);
	}
	
	/**
	 * Return a category given its label
	 * @param form
	 * @return
	 */	
	public Category get( String form ) {
		return nodeMap.get(form);
	}

	public SPSSMLLexGroupBean getHelperImage() {
		return helperImage;
	}
	
	public Category getOrCreate( String form ) {
		Category cpt = get(form);
		return (cpt == null) ? create(form) : cpt;
	}

	public boolean isFull() {
		return false;
	}

	int getAndIncrementHighestId() {
		return ++ higherId;
	}
	
	void handleHighestId( int currentId ) {
		if( currentId > higherId ) {
			higherId = currentId;
		}
	}
	
	public Category getRoot() {
		return rootCategory;
	}

	
	public Category createRoot() {
		rootCategory = new Category( ROOT_CATEGORY_KEY, rootId, null );
		add(rootCategory);
		rootCategory.setNewlyCreated();
		return rootCategory;
	}
	
	
	/**
	 * Create a category  with the specified name
	 * @param id
	 * @return
	 */
	public Category create( String id ) {
		Category cat = new Category( id );
		add(cat);
		return cat;
	}
	
	
	/**
	 * Create a category from its SPSSML description
	 * @param pCty
	 * @param parent
	 * @return
	 */	
	Category createCategoryFromSpssml(SPSSMLCategoryBean pCty, Category parent) {
		String catName = pCty.getName();
		String catId = pCty.getId();
		
		Category childCat = new Category (catName, catId, parent);
		add(childCat);
		
		// category flags
		childCat.setHelperImage(pCty);
		childCat.setSelected(pCty.isSelected() == 1);
		childCat.setUnchanged();
		return childCat;
	}
	
	
	Category createNewOrRetrieveOldCategory(Node pNode, BoolExpr pExpression, boolean bDust, 
											Category pParent, Boolean bAlreadyExist, 
											CategoryBuilderContext rTaxBuilder ) {
		CategoryBuilderParams.CategoryParams params = rTaxBuilder.getCategoryParams();
		bAlreadyExist = false;
		Category pNewOrOldCat = null;

		
		// 1/4 Check if categories are full
		if( isFull() ) {
			return null;
		}
		
		// 2/4 Check if parent still accept children added Criteria
		if (pParent == null) {
			pParent = getRoot();
		}
		if(! pParent.isRoot() ) {
			int nbMaxSubCat = pParent.getMaxSubCategories( params );
			if (pParent.getNbChildren() >= nbMaxSubCat) {
				return null;
			}
		}
		
		// 3/4 Compute the name of new category
		String sCatName ="";
		if (bDust) {
			sCatName = params.getNonClassifiedCatName();			
		} else if( pNode != null ) {
			sCatName = pNode.computeCategoryName(rTaxBuilder);
		} else {
			boolean bPrefixed = false;
			sCatName = ((BoolCompExpr)pExpression).computeCategoryName(bPrefixed);
		}
		assert pParent != null;
		Category pChild = pParent.getChildNamed(sCatName);
			
		// 4/4 Either return the exiting category if category
		// name hasn't changed or create a new one
		if( pChild != null ) { 
			bAlreadyExist = true; // merge criteria with old one
			if (! params.mergeCategories() ) {
				return null;
			} else {
				pNewOrOldCat = pChild;
			}
		}
		if (! bAlreadyExist) {
			// create a new category and add it to the cats list
			String sId = createId();
	        pNewOrOldCat = create(sId);
	        pNewOrOldCat.setNewlyCreated();
			pNewOrOldCat.initialize(pParent, sCatName);
		}		

		if( pNode != null ) {
			if (pNode.isAssignableAsCategoryDescriptor(rTaxBuilder)){
				pNewOrOldCat.assignDescriptor(pNode);
			}
		} else {
			if ( ! bDust ) {
				pNewOrOldCat.getDescription().addBranch((BoolCompExpr) pExpression);
			} else { // DUST
				pNewOrOldCat.setDust();
				pNewOrOldCat.getDescription().mergeExpression((BoolCompExpr)pExpression);
				pNewOrOldCat.setModified();
			}
		}
		return pNewOrOldCat;
	}	
	
	Category createNewOrRetrieveOldCategory_LITE(Node pNode, BoolExpr pExpression, boolean bDust, 
											Category pParent, Boolean bAlreadyExist, 
											CategoryBuilderContext rTaxBuilder ) {
		CategoryBuilderParams.CategoryParams params = rTaxBuilder.getCategoryParams();
		bAlreadyExist = false;
		Category pNewOrOldCat = null;

		
		// 1/4 Check if categories are full
		if( isFull() ) {
			return null;
		}
		
		// 2/4 Check if parent still accept children added Criteria
		if (pParent == null) {
			pParent = getRoot();
		}
		if(! pParent.isRoot() ) {
			int nbMaxSubCat = pParent.getMaxSubCategories( params );
			if (pParent.getNbChildren() >= nbMaxSubCat) {
				return null;
			}
		}
		
		// 3/4 Compute the name of new category
		String sCatName ="";
		if (bDust) {
			sCatName = params.getNonClassifiedCatName();			
		} else if( pNode != null ) {
			sCatName = pNode.computeCategoryName(rTaxBuilder);
		} else {
			boolean bPrefixed = false;
			sCatName = ((BoolCompExpr)pExpression).computeCategoryName(bPrefixed);
		}
		assert pParent != null;
			
		// 4/4 Create a new category
		if (! bAlreadyExist) {
			// create a new category and add it to the cats list
			String sId = createId();
	        pNewOrOldCat = create(sId);
	        pNewOrOldCat.setNewlyCreated();
			pNewOrOldCat.initialize(pParent, sCatName);
		}		

		if( pNode != null ) {
			if (pNode.isAssignableAsCategoryDescriptor(rTaxBuilder)){
				pNewOrOldCat.assignDescriptor(pNode);
			}
		} else {
			if ( ! bDust ) {
				pNewOrOldCat.getDescription().addBranch((BoolCompExpr) pExpression);
			} else { // DUST
				pNewOrOldCat.setDust();
				pNewOrOldCat.getDescription().mergeExpression((BoolCompExpr)pExpression);
				pNewOrOldCat.setModified();
			}
		}
		
		return pNewOrOldCat;
	}


	Category createForConceptModel( String leadTermForm ) {
		Category pParent = getRoot();
		assert pParent != null;
		String sId = createId();
		Category category = create(sId);
		category.setNewlyCreated();
		category.initialize(pParent, leadTermForm);
		return category;
	}
	
	/**
	 * Handy method to print the categories tree,
	 * mainly for debugging purposes
	 */
	void printRoot() {
		Category root = getRoot();
		root.printR(0);
	}
	
	void loadFromSpssml(SPSSMLLexGroupBean pLexGroup, CategoryBuilderContext rTaxBuilder) throws StorageException{
		helperImage = pLexGroup;
		for( SPSSMLCategoryBean category : pLexGroup.getCategories() ) {
			Category parent = getRoot();
			loadCategory(category, parent, rTaxBuilder);
		}
		return;
	}	

	void loadFromSpssml(SPSSMLRawBean spssml, CategoryBuilderContext rTaxBuilder) throws  StorageException {
		SPSSMLTextModelBean textModel = (SPSSMLTextModelBean) spssml.getTextModels().get(0);
		for( SPSSMLLexGroupBean lexGroup:textModel.getLexGroups() ){
			loadFromSpssml(lexGroup, rTaxBuilder);
		}
		return;
	}

	/**
	 * Create a new child category under the specified parent
	 * @param pCty
	 * @param pParent
	 * @param rTaxBuilder
     * @throws StorageException
	 */
	void loadCategory(SPSSMLCategoryBean pCty, Category pParent, CategoryBuilderContext rTaxBuilder) throws StorageException {		
		pCty.getId();
		Category pCat = createCategoryFromSpssml(pCty, pParent);
		assert pCat != null;
		
		if( pCty.isSelected() ==1 ) {		
			pCat.setSelected(true);
		}
		pCat.loadFromSpssml(rTaxBuilder);
	}

	
	/**
	 * Convert current tree of categories to spssml
	 * @param pLexGroup
	 * @param bSetTimes
	 * @param bSetDisplayLabel
	 */
	void toSpssmlR(SPSSMLLexGroupBean pLexGroup, boolean bSetTimes, boolean bSetDisplayLabel) {
		rootCategory.toSpssmlR(pLexGroup, bSetTimes, bSetDisplayLabel);
	}
	
	
	public SPSSMLLexGroupBean toSpssml(boolean bSetTimes, boolean bSetDisplayLabel) {
		SPSSMLLexGroupBean categoriesLexGroup = getHelperImage();
		if( categoriesLexGroup == null ) {
			// Create Lexicon Group scaffolding
			categoriesLexGroup = new SPSSMLLexGroupBean();
			categoriesLexGroup.setRole( "TAXONOMY" );
			categoriesLexGroup.setElem( "category" );
			categoriesLexGroup.setProp( "boolean" );		
			int nbTopLevelCategories = getRoot().getNbChildren();
			categoriesLexGroup.setNbElements( nbTopLevelCategories );
		}		
		toSpssmlR(categoriesLexGroup, bSetTimes, bSetDisplayLabel);
		return categoriesLexGroup;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<Category> iterator() {
		return nodeList.iterator();
	}
}

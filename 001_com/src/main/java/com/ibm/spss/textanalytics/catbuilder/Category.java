/*
 * Builds and edits a tree of categories whose descriptions are boolean expressions over
 * descriptors taken from a term graph. Construction starts at a category and calls
 * makeSubCategories or its LITE variant. These pick seed concepts: sorted graph concepts when no
 * seed is given, otherwise the seed's specifics. For each seed they ask the Categories registry
 * for a child and recurse into it. The full path then dissolves new children that are too small,
 * moving their description and grandchildren up. Recursive passes (names ending in R) extend,
 * termify, generalize and simplify descriptions, track CREATED/MODIFIED/UNCHANGED status, and
 * write changed categories into SPSSML beans. One CategoryBuilderContext is threaded through every
 * pass and supplies the parameters, term graph, registry and antilinks.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.Node;
import com.ibm.spss.textanalytics.catbuilder.graph.NodeLink;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.WildcardTermDescriptor;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One node of the category tree. A null parent marks the root, which carries no description of its
 * own in most passes.
 */
public class Category 
{
	private static final Logger logger = LogManager.getLogger(Category.class.getName());

	public static final boolean DEBUG = false;

	/**
	 * Joins names both in getPathName and in buildPathForChild.
	 */
	public static final char PATH_SEPARATOR = '/';

	private String name;
	private String id;
	/**
	 * Slash-joined path built from the parent's path. Only the constructor that takes a parent and
	 * setPath write it, so reparenting through addSubCategory leaves it as it was.
	 */
	private String path;
	private CategoryDescription description;
	/**
	 * Created lazily by the private addSubCategory. Null means no children, and getNbChildren,
	 * getChildren and removeChild all treat null as empty.
	 */
	private List<Category> children;
	private Category parent = null;

	/**
	 * Child count recorded by setInitialNbSubCatsR. It is the baseline for the top-call quota in
	 * nbMaxPermittedNewSubCats and for change detection in handleModifiedStatusR.
	 */
	private int initialNbSubCats;
	/**
	 * SPSSML bean mirroring this category. It is null until set from loaded data or created by
	 * createCatHelperImage, and getAnnotation, writeSPSSMLR and loadFromSpssml all dereference it.
	 */
	private SPSSMLCategoryBean helperImage  = null;

	private enum CategoryStatus{CREATED, MODIFIED, UNCHANGED, UNSPECIFIED}
	/**
	 * Every category starts as CREATED, and setModified never downgrades that state to MODIFIED.
	 */
	private CategoryStatus status =  CategoryStatus.CREATED;


	/**
	 * One-way flag with no clearing setter. Dust categories get no new sub-categories, a quota of
	 * 0, and are skipped by extension.
	 */
	private boolean dust = false;
	private boolean isSelected = false;

	/**
	 * Leaves name, parent and path unset for a later initialize call, but always gives the
	 * category an empty description.
	 */
	Category(String id)
	{
		this.id = id;
		description = new CategoryDescription();
	}


	/**
	 * Attaching to the parent happens here. The assertion requires that no sibling already has
	 * this name, because the private addSubCategory does no duplicate check.
	 */
	public Category(String name, String id, Category parent) 
	{
		this(id);
		this.name = name;
		setParent(parent);

		if (parent != null) 
		{
			path = parent.buildPathForChild(name);
			assert parent.getChildNamed(name) == null;
			parent.addSubCategory(this);
		}
	}



	public String getName()  {return name;}
	
	public void setName(String name) {this.name = name;}

	public CategoryDescription getDescription() {return description;}

	public void setID(String id) {this.id = id;}

	public String getID() {return id;}

	public void setDescription(CategoryDescription description) {this.description = description;}

	/**
	 * Requires a connected helper image. With assertions off, a missing image surfaces as a
	 * NullPointerException instead.
	 */
	public String getAnnotation()
	{
		assert helperImage != null;
		return helperImage.getAnnotation();
	}
	
	public boolean isSelected() 
	{
		return isSelected;
	}

	public void setSelected(boolean isSelected) 
	{
		this.isSelected = isSelected;
	}


	public int getInitialNbSubCats() {return initialNbSubCats;}



	boolean isDeleted()
	{
		return false;
	}

	public boolean isDust()
	{
		return dust;
	}

	public void setDust()
	{
		dust = true;
	}

	public boolean isModified() {return status==CategoryStatus.MODIFIED;}

	public boolean isNewlyCreated() {return status == CategoryStatus.CREATED;}

	public void setNewlyCreated() {status = CategoryStatus.CREATED;}

	/**
	 * A CREATED category stays CREATED, so toSpssmlR still builds a fresh bean for it instead of
	 * updating an existing one.
	 */
	public void setModified() 
	{
		if (!isNewlyCreated())
			status = CategoryStatus.MODIFIED;
	}

	public void setUnchanged()
	{
		status = CategoryStatus.UNCHANGED;
	}

	public boolean isUnchanged()
	{
		return status == CategoryStatus.UNCHANGED;
	}

	public SPSSMLCategoryBean getHelperImage() { return helperImage;}

	public String getHelperId() {return helperImage == null? null : helperImage.getId();} 

	public void setHelperImage(SPSSMLCategoryBean spssml) {helperImage = spssml;}

	boolean isHelperImageConnected() {return helperImage != null;}


	/**
	 * With a null parent the category stays a root: it is not added anywhere and gets no path.
	 * Otherwise it joins the parent's children before its path is derived from the parent's.
	 */
	void initialize(Category pParent, String sName) 
	{
		name = sName; 
		if (name.isEmpty()) { }

		setParent(pParent);

		if (getParent() == null)
		{
			return;
		}

		pParent.addSubCategory(this);
		setPath();
	}

	/**
	 * Appends without checking names and without setting the child's parent; callers handle both.
	 */
	private boolean addSubCategory(Category futureChild)
	{
		if (children == null)
			children = new ArrayList<>();
		return children.add(futureChild);
	}

	/**
	 * A name clash never adds a second child. The newcomer is merged into the existing sibling
	 * when mergeCategories is on, otherwise dropped, and false is returned either way.
	 */
	boolean addSubCategory(Category pNewSubCat, CategoryBuilderContext rTaxBuilder) 
	{
		assert !isDust();
		CategoryParams params = rTaxBuilder.getCategoryParams();

		String sNewCatName = pNewSubCat.getName();
		Category pExistingChild = getChildNamed(sNewCatName);

		if (pExistingChild != null)
		{
			if (params.mergeCategories())
				pExistingChild.merge(pNewSubCat, rTaxBuilder);

			return false;
		}

		addSubCategory(pNewSubCat);

		pNewSubCat.setParent(this);

		return true;
	}

	/**
	 * Recursive and always ends with a separator: the root gives "/", its child "a" gives "/a/",
	 * and a grandchild "b" gives "/a/b/".
	 */
	String getPathName()
	{
		String path = "";
		if (!isRoot())
		{
			path = getParent().getPathName();
			path += getName();
		}
		path += PATH_SEPARATOR;
		return path;
	}

	void setPath()
	{
		path = getParent().buildPathForChild(getName());
	}

	/**
	 * No trailing separator, unlike getPathName: a path "/a" with child "b" gives "/a/b".
	 */
	String buildPathForChild(String childName)
	{
		return path + PATH_SEPARATOR + childName;
	}


	public Category getParent() 
	{
		return parent;
	}

	public void setParent(Category parent) 
	{
		this.parent = parent;
	}

	public int getNbChildren()
	{
		return children == null? 0 : children.size();
	}

	public List<Category> getChildren() 
	{
		// Returns the live list when children exist, so callers that remove children copy or
		// collect them first.
		return children == null? Collections.emptyList() : children;
	}

	public boolean hasEmptyDescription()
	{
		return description.isEmpty();
	}

	public boolean removeChild(Category subCategory) 
	{
		return children == null ? false:children.remove(subCategory);
	}

	public boolean isRoot()
	{
		return getParent() == null;
	}

	/**
	 * Walks parents up to the root, so the root is level 0 and its children are level 1.
	 */
	public int getLevel()
	{
		if (isRoot())
			return 0;
		return getParent().getLevel() + 1;
	}

	public boolean isRootLevel()
	{
		return getLevel() == 0;
	}

	boolean isLevelOne()
	{
		return getLevel() == 1;
	}




	/**
	 * Keeps the seed's specifics except those antilinked to this category's name and those
	 * carrying a category stop term. Every specific is cast to Concept.
	 */
	public List<Concept> selectSubCategorySeeds(Concept seed, CategoryBuilderContext context) 
	{
		List<Concept> specifics = new ArrayList<Concept>();
		for (Node spe : seed.getSpecifics())
		{
			Concept spec = (Concept) spe;
			if (isAntiLinked(spec))
				continue;
			if (spec.hasCategoryStopTerm())
				continue;
			specifics.add((Concept) spe);
		}
		return specifics;
	}



	/**
	 * Link-based building sorts by DESC_R_HAS_SPE_COMPARATOR, and both frequency strategies sort
	 * by DESC_NB_DOC. Any other strategy keeps the DESC_R_HAS_SPE_COMPARATOR default.
	 */
	private Comparator<Node> selectSortCriterion(CategoryParams params)
	{

		Comparator<Node> sortCriterion = Node.DESC_R_HAS_SPE_COMPARATOR;

		boolean bCheckTypes = true;

		switch (params.getStrategy()) {
		case FROM_LINKS:
			assert(params.wantConceptDescriptors() || params.wantTermDescriptors());
			sortCriterion = Node.DESC_R_HAS_SPE_COMPARATOR;
			break;
		case FROM_DOC_FREQUENCY:
			sortCriterion = Node.DESC_NB_DOC;
			break;
		case FROM_OCC_FREQUENCY:
			sortCriterion = Node.DESC_NB_DOC;
			break;
		default: 
			break;
		}

		return sortCriterion;
	}


	/**
	 * Only the CONCEPT and TERM descriptor kinds produce seeds; any other kind returns an empty
	 * list.
	 */
	List<Node> selectSubCategorySeeds(CategoryBuilderContext builderContext)
	{
		List<Node> sortedNodes = new ArrayList<Node>();

		CategoryParams params = builderContext.getCategoryParams();
		TermGraph rOntology = builderContext.getTermGraph();
		Comparator<Node> sortCriterion = selectSortCriterion(params);

		boolean bCheckTypes = true;

		boolean bAvoidOldlyAssigned = false;
		boolean bAvoidNewlyAssigned = false;

		switch(params.getKindOfDescriptor())
		{	
		case CONCEPT:	
		case TERM:
			// Sorting must come first because filterSeedConcepts walks getConcepts() of the same
			// graph and keeps that order.
			rOntology.sortConceptsBy(sortCriterion);
			sortedNodes = filterSeedConcepts( builderContext, bCheckTypes);
			break;
		}

		return sortedNodes;
	}

	private void nameConcept(Concept pConcept)
	{
		Type type = pConcept.getType();
		String sExpressionName = "";
	}

	/**
	 * A concept is kept only if it is not antilinked to this category and passes its own
	 * satisfiesSeedConstraints check.
	 */
	private List<Node> filterSeedConcepts(CategoryBuilderContext builderContext, boolean bCheckTypes)
	{
		TermGraph rOntology = builderContext.getTermGraph();
		List<Node> filteredNodes = new ArrayList<Node>(rOntology.getConcepts().size());
		for (Concept pConcept : rOntology.getConcepts())
		{
			if (isAntiLinked(pConcept))
				continue;

			if (!pConcept.satisfiesSeedConstraints(builderContext, bCheckTypes))
				continue;
			if (builderContext.getCategoryParams().wantConceptDescriptors())
				nameConcept(pConcept);
			filteredNodes.add(pConcept);
		}
		return filteredNodes;
	}

	/**
	 * The LITE path builds one child per candidate with no quota, pattern filter or richness
	 * check.
	 */
	void makeSubCategories_LITE(Concept pCptSeed, BoolExpr pExpression, boolean bTopCall, CategoryBuilderContext rTaxBuilder)
	{

		makeSubCategoriesForSpecifics_LITE(pCptSeed, pExpression, bTopCall, rTaxBuilder);
	}

	void makeSubCategories(Concept pCptSeed, BoolExpr pExpression, boolean bTopCall, CategoryBuilderContext rTaxBuilder)
	{
		makeSubCategoriesForSpecifics(pCptSeed, pExpression, bTopCall, rTaxBuilder);

		if (rTaxBuilder.getParams().category.wantANDCatsInOutput() && pCptSeed != null && pCptSeed.hasCoocs())
		{

		}

		if (isRootLevel() && rTaxBuilder.getCategoryParams().wantNonClassifiedInOutput())
		{

		}
	}

	void makeSubCategoriesForSpecifics_LITE(
			Concept pCptSeed,
			BoolExpr pExpression,
			boolean bTopCall,
			CategoryBuilderContext rTaxBuilder
			) 
	{
		rTaxBuilder.getCategoryParams();
		List<Concept> specifics = null;
		List<Node> sortedNodes = null;

		int nbCandidateSubCats;
		if (pCptSeed != null) {
			specifics = selectSubCategorySeeds(pCptSeed, rTaxBuilder);
			nbCandidateSubCats = specifics.size();
		} else {
			logger.info("Sorting root:START");
			sortedNodes = selectSubCategorySeeds(rTaxBuilder);
			logger.info("Sorting root:DONE");
			nbCandidateSubCats = sortedNodes.size();
		}

		// jj indexes whichever list was filled above: sortedNodes when there is no seed, specifics
		// otherwise.
		for (int jj=0; jj < nbCandidateSubCats; jj++) 
		{
			Concept pNode = null;
			Concept pSpec = null;

			if (pCptSeed == null) {
				pNode = (Concept) sortedNodes.get(jj);
			} else {
				pSpec = specifics.get(jj);
				pNode = pSpec;
			}

			makeSubCategoryForOneSpecific_LITE(pNode, null, rTaxBuilder);
		}
	}

	/**
	 * Seed selection matches the LITE path, with two additions below: specifics are filtered by
	 * kind, and the child quota is enforced.
	 */
	void makeSubCategoriesForSpecifics(
			Concept pCptSeed,
			BoolExpr pExpression,
			boolean bTopCall,
			CategoryBuilderContext rTaxBuilder
			) 
	{
		TermGraph rOntology = rTaxBuilder.getTermGraph();

		Categories rCategories = rTaxBuilder.getCategories();
		CategoryParams params = rTaxBuilder.getCategoryParams();
		Type topicType = rTaxBuilder.getTopicType();
		List<Concept> specifics = null;
		List<Node> sortedNodes = null;

		int nbCandidateSubCats;
		if (pCptSeed != null) {
			specifics = selectSubCategorySeeds(pCptSeed, rTaxBuilder);
			nbCandidateSubCats = specifics.size();
		} else {
			sortedNodes = selectSubCategorySeeds(rTaxBuilder);
			nbCandidateSubCats = sortedNodes.size();
		}


		for (int jj=0; jj < nbCandidateSubCats; jj++) 
		{
			Concept pNode = null;
			Concept pSpec = null;

			if (pCptSeed == null) {
				pNode = (Concept) sortedNodes.get(jj);
			} else {
				pSpec = specifics.get(jj);
				pNode = pSpec;
				// Only specifics of a seed are filtered here. With patterns, only text-link
				// specifics can become children; without them, multi-constituent specifics are
				// skipped.
				if (params.usePatterns()) {
					if (!pSpec.isTextLink())
						continue;
				} else {
					if (pSpec.isMultiConstituent()) {
						continue;
					}
				}
			}




			// When the quota or registry blocks a new child, a seed's specific is not lost. Each
			// of its recursive specifics that qualifies as a descriptor, and passes
			// canAddDescriptor, goes directly into this category's description.
			if (oneMayCreateASubCategory(bTopCall,rTaxBuilder)) {
				makeSubCategoryForOneSpecific(pNode, null, rTaxBuilder);
			} else if (pSpec != null) {

				int iMaxSearchDistance = 20;
				Set<Node> collectedSpecifics = pSpec.getSpecificsR();
				for (Node pSpeNode : collectedSpecifics) 
				{					
					if (pSpeNode.isAssignableAsCategoryDescriptor(rTaxBuilder))
					{
						Concept pCpt = (Concept) pSpeNode;
						if (canAddDescriptor(rTaxBuilder.getAntilinks(), pCpt))
							assignDescriptor(pCpt);
					}
				}
			}


		}
	}


	/**
	 * Sets the operator only while the description is empty. It defaults to OR, or copies the
	 * operator of the node's expression when that expression is compound, for example AND for an
	 * AND expression.
	 */
	void assureDescription( Node pNode) {
		if (getDescription().isEmpty()) {
			BoolExpr.BoolOp bop = BoolExpr.BoolOp.OR;
			BoolExpr expr = pNode.getExpression();
			if (expr != null && !expr.isLeaf()) {
				BoolCompExpr e = (BoolCompExpr) expr;
				bop = e.getBoolOp(); 
			}
			getDescription().setBoolOp(bop); 
		}		
	}

	/**
	 * A text-link-type node adds its whole expression as a branch and is always counted as new.
	 * Any other node is added as a leaf, and a duplicate leaf changes nothing.
	 */
	void assignDescriptor( Node pNode) 
	{
		if (pNode == null)
			return;


		assureDescription(pNode);	

		boolean bAlreadyThere = false;

		if (pNode.isTextLinkType())
		{
			getDescription().addBranch(pNode.getExpression());
		}
		else
			bAlreadyThere = getDescription().addLeafCheckPresence(pNode);

		if (!bAlreadyThere)
		{
			pNode.setNewlyAssigned();
			setModified();
		}
	}

	/**
	 * Unlike the Node overload, this one neither sets the description's operator nor marks the
	 * term as newly assigned.
	 */
	void assignDescriptor( LeadTerm term)
	{
		boolean bAlreadyThere = getDescription().addLeafCheckPresence(term);
		if (!bAlreadyThere)
			setModified();
	}


	/**
	 * The checks run in a fixed order: dust; frequency mode, which allows children only under the
	 * root; a full registry; the root in concept-model mode, which is unlimited; and finally the
	 * numeric quota.
	 */
	boolean oneMayCreateASubCategory( boolean bTopCall, CategoryBuilderContext rTaxBuilder) 
	{

		if (isDust())
			return false;

		Categories rCategories = rTaxBuilder.getCategories();

		CategoryParams params = rTaxBuilder.getCategoryParams();

		if (params.createCategoriesByFrequency())
			if (!isRoot())
				return false;

		if (rCategories.isFull())
			return false;

		if (isRoot() && params.createCategoriesForConceptModel())
			return true;




		if (nbMaxPermittedNewSubCats(params, bTopCall) < 1)
			return false;

		return true;
	}

	/**
	 * Example: a top call with 3 initial children and a top-level maximum of 10 allows 13. At root
	 * level with non-classified output, one slot is reserved, leaving 12. With 5 children now, the
	 * result is 7. The result can be negative.
	 */
	int nbMaxPermittedNewSubCats(CategoryParams params, boolean bTopCall)
	{
		if (isDust())
			return 0;

		int maxPermittedSubCats = bTopCall?
				getInitialNbSubCats() + params.getMaxTopLevelCats()
				: getMaxSubCategories(params);

		if (isRootLevel() && params.wantNonClassifiedInOutput() && maxPermittedSubCats > 0)
			maxPermittedSubCats--;

		int nbSubCatsNow = getNbChildren();

		return maxPermittedSubCats - nbSubCatsNow;
	}

	/**
	 * The root check comes first, so the root gets the top-level maximum before the dust and
	 * frequency rules apply.
	 */
	int getMaxSubCategories(CategoryParams params)
	{
		if (isRoot())
			return params.getMaxTopLevelCats();

		if (isDust())
			return 0;

		if (params.createCategoriesByFrequency())
			return 0;

		return params.getMaxCatChildren();
	}

	Category makeSubCategoryForOneSpecific_LITE( Node pSeed, BoolExpr pExpression,
			CategoryBuilderContext rTaxBuilder) 
	{

		TermGraph rOntology = rTaxBuilder.getTermGraph();
		CategoryParams params = rTaxBuilder.getCategoryParams();
		Categories rCategories = rTaxBuilder.getCategories();

		boolean bAlreadyExist = false;

		// An explicit expression replaces the seed node as the registry's secondary seed.
		Node pSecondarySeed = pExpression!=null ? null : pSeed;

		boolean bDust = false;

		// A null result means the registry gave no category for this seed, and recursion stops
		// there.
		Category pCatForThisSeed = rCategories.createNewOrRetrieveOldCategory_LITE(pSecondarySeed, pExpression, bDust, this,bAlreadyExist, rTaxBuilder);
		if (pCatForThisSeed == null) {
			return null;
		}

		Concept pCptSeed = (Concept) pSeed;
		boolean bTopCall = false;

		pCatForThisSeed.makeSubCategories_LITE(pCptSeed, pExpression, bTopCall, rTaxBuilder);



		return pCatForThisSeed;
	}

	/**
	 * Creates or retrieves the child for one seed and recurses into it. A new child that ends up
	 * too small is dissolved into this category, and null is returned.
	 */
	Category makeSubCategoryForOneSpecific( Node pSpecificTermSubCat, BoolExpr pExpression,
			CategoryBuilderContext rTaxBuilder) 
	{

		TermGraph rOntology = rTaxBuilder.getTermGraph();
		CategoryParams params = rTaxBuilder.getCategoryParams();
		Categories rCategories = rTaxBuilder.getCategories();

		boolean bAlreadyExist = false;

		assert (pSpecificTermSubCat != null);
		Node pSecondarySeed = pExpression!=null ? null : pSpecificTermSubCat;

		boolean bDust = false;

		Category pCatForThisSeed = rCategories.createNewOrRetrieveOldCategory(pSecondarySeed, pExpression, bDust, this,bAlreadyExist, rTaxBuilder);
		if (pCatForThisSeed == null) {
			return null;
		}

		// Type seeds get their category without any recursion or size check.
		if (pSpecificTermSubCat.isType())
			return pCatForThisSeed;

		Concept pCptSeed = (Concept) pSpecificTermSubCat;
		boolean bTopCall = false;

		pCatForThisSeed.makeSubCategories(pCptSeed, pExpression, bTopCall, rTaxBuilder);




		// Only newly created, non-root categories can fail here, when their children plus attested
		// terms fall below the minimum.
		if ( pCatForThisSeed.isOkConstraints(params) ) 
		{
			return pCatForThisSeed;
		}
		else
		{
			// The dissolved child's descriptors move up to this category, except at the root,
			// which holds no description.
			if (!isRoot())
				mergeDescription(rTaxBuilder, params, pCatForThisSeed);

			// Grandchildren are collected first and removed afterwards to avoid modifying the list
			// being iterated. Re-adding them through addSubCategory merges any that clash with
			// existing names.
			List<Category> grandChildrenToRemove = new ArrayList<Category>();

			for (Category pGrandChild : pCatForThisSeed.getChildren()) 
			{

				if (pGrandChild.isDeleted())
					continue;

				grandChildrenToRemove.add(pGrandChild);
				addSubCategory(pGrandChild, rTaxBuilder);
			}

			for (Category grandChild : grandChildrenToRemove) {
				pCatForThisSeed.removeChild(grandChild);
			}
			removeChild(pCatForThisSeed);
			rCategories.remove(pCatForThisSeed);


			return null;
		}
	}

	/**
	 * The root, and categories not newly created such as loaded ones, always pass.
	 */
	boolean isOkConstraints(CategoryParams params)
	{
		if (isDeleted())
			return false;

		if (getLevel() <= 0)
			return true;

		if (!isNewlyCreated())
			return true;

		return  isRichEnough(params);
	}

	boolean isRichEnough(CategoryParams params)
	{    
		if (isDust())
			return true;

		// Dust categories always count as rich enough.
		return getNbElements() >= params.getMinElementsPerCat();
	}

	/**
	 * Example: 2 children and 1 corpus-attested term give 3, which passes a minimum of 3.
	 */
	int getNbElements()
	{		
		int nbAttestedTermsR = getDescription().getNbCorpusAttestedTermsR();
		int nbChildren = getNbChildren();
		return nbChildren + nbAttestedTermsR;
	}

	/**
	 * Compares the names of the target's antilinked concepts with this category's name. The root
	 * is never antilinked.
	 */
	boolean isAntiLinked(Concept pTarget)
	{
		if (isRoot())
			return false;
		for (Concept anti : pTarget.getAntiLinked())
			if (anti.getName().equals(getName()))
				return true;
		return false;
	}	

	/**
	 * Linear scan with exact, case-sensitive equals; the first match wins.
	 */
	Category getChildNamed(String sCatName) 
	{
		for (Category pChild : getChildren()) 
		{			
			if (pChild.getName().equals(sCatName)) {
				return pChild;
			}
		}
		return null;
	}

	/**
	 * Compound branches are copied as branches. Leaves are checked for assignability without the
	 * usability check, and concept leaves must also pass canAddDescriptor.
	 */
	void mergeDescription( CategoryBuilderContext rTaxBuilder, CategoryParams rParams, Category pOtherCat) 
	{
		TermGraph rOntology = rTaxBuilder.getTermGraph();


		BoolCompExpr pThatDesc = pOtherCat.getDescription();
		BoolCompExpr rThisDesc = getDescription();

		for (BoolExpr pObj : pThatDesc)
		{
			if (rThisDesc.contains(pObj))
				return;

			if (!pObj.isLeaf())
			{
				rThisDesc.addBranch((BoolCompExpr) pObj);
				continue;
			}

			Node pNode = (Node) pObj;

			boolean bCheckUsability = false;
			if (pNode.isAssignableAsCategoryDescriptor(rTaxBuilder, bCheckUsability))
			{
				if (!(pNode instanceof Concept))
				{
					assignDescriptor(pNode);
					continue;
				}

				Concept pCpt = (Concept) pNode;
				if (!canAddDescriptor(rTaxBuilder.getAntilinks(), pCpt))
					continue;


				assignDescriptor(pCpt);
			}
		}
	}

	/**
	 * Iterates a copy because removeChild alters the other category's list. Each child is re-added
	 * through addSubCategory, so name clashes merge recursively before the other category leaves
	 * the registry.
	 */
	void merge(Category pOtherCat, CategoryBuilderContext rTaxBuilder)
	{
		CategoryParams params = rTaxBuilder.getCategoryParams();
		Categories rCategories = rTaxBuilder.getCategories();

		mergeDescription(rTaxBuilder, params, pOtherCat);

		List<Category> children = new ArrayList<Category>(pOtherCat.getChildren());
		for (Category pChild : children) 
		{
			if (pChild.isDeleted())
				continue;

			pOtherCat.removeChild(pChild);
			addSubCategory(pChild, rTaxBuilder);
		}

		rCategories.remove(pOtherCat);
	}

	/**
	 * Non-text-link concepts are always accepted. A text link is refused if a concept it is
	 * antilinked with is already a leaf here, or if the user dictionary antilinks it with this
	 * category's name.
	 */
	boolean canAddDescriptor(Antilinks rUserDictionary, Concept pSource)
	{

		if (!pSource.isTextLink())
			return true;




		for (NodeLink pLink : pSource.getAntiLinks())
		{
			Concept pAntilinkedCpt = (Concept) pLink.getOtherExtremity(pSource);
			if (getDescription().containsLeaf(pAntilinkedCpt))
				return false;
		}

		boolean bCheckCategoryName = true;
		if (bCheckCategoryName) {
			String sName = getName();
			if (rUserDictionary.areAntiLinked(sName, pSource.getName()))
				return false;
		}

		return true;
	}

	/**
	 * Must run before building, so that top-call quotas and handleModifiedStatusR compare against
	 * the child counts from before new sub-categories are added.
	 */
	void setInitialNbSubCatsR()
	{
		initialNbSubCats = 0;
		for (Category pChild : getChildren())
		{
			if (pChild.isDeleted())
				continue;

			initialNbSubCats++;
			pChild.setInitialNbSubCatsR();
		}
	}

	/**
	 * Children are handled before their parent. A category whose child count differs from its
	 * snapshot becomes MODIFIED, unless it is still CREATED.
	 */
	void handleModifiedStatusR()
	{
		for (Category pChild : getChildren())
		{
			if (pChild.isDeleted())
				continue;

			pChild.handleModifiedStatusR();

		}
		if (initialNbSubCats != getNbChildren())
			setModified();
	}

	/**
	 * Children are processed first. The root has no description to termify, and only new or
	 * modified categories are cleaned up afterwards.
	 */
	void termifyR( CategoryBuilderContext rTaxBuilder)
	{
		CategoryParams params = rTaxBuilder.getCategoryParams();
		boolean bAvoidOldlyAssigned = params.startFromUnused();

		for (Category subCat : getChildren())
		{
			if (subCat.isDeleted())
				continue;

			subCat.termifyR(rTaxBuilder);
		}

		if (isRoot())
			return;

		getDescription().termifyR(bAvoidOldlyAssigned);

		if (isNewlyCreated() || isModified())
			cleanupAndSimplify(rTaxBuilder);
	}

	boolean simplify()
	{
		if (isRoot())
			return false;


		// setModified is called only when simplification actually changed the description.
		if (getDescription().simplify())
		{
			setModified();
			return true;
		}

		return false;
	}

	/**
	 * Removes redundant parentheses, reduces redundancy, then factorizes text links, always in
	 * that order on non-root categories.
	 */
	boolean cleanupAndSimplify(CategoryBuilderContext rTaxBuilder)
	{
		CategoryParams params = rTaxBuilder.getCategoryParams();

		if (isRoot())
		{
			return false;
		}

		boolean bSimplified1 = false, bSimplified2 = false, bSimplified3 = false;

		bSimplified1 = getDescription().removeUnnecessaryParenthesisR();
		bSimplified2 = getDescription().reduceRedundancyR();

		if (getDescription().factorizeTL_R())
		{
			bSimplified3 = true;
		}



		return bSimplified1	|| bSimplified2;
	}

	/**
	 * Indents by one space per depth level and logs the name and description at debug level for
	 * the whole subtree.
	 */
	void printR(int depth) 
	{
		StringBuilder sb = new StringBuilder(depth);
		for (int i=0; i<depth; i++)
			sb.append(' ');

		logger.debug(sb + getName());
		logger.debug(sb + " " + getDescription().toString());
		for (Category subCat: getChildren()) {
			subCat.printR(depth+1);
		}
	}

	void toSpssmlR (SPSSMLLexGroupBean pLexGroup, boolean bSetTimes, boolean bSetDisplayLabel)
	{
		// Unchanged leaves are skipped. Unchanged categories with children still recurse, because
		// descendants may have changed.
		if (isUnchanged() && getNbChildren() <= 0)
			return;

		String referenceTime  = "10000";


		if (!isRoot())
		{
			if (isNewlyCreated())
			{

				createCatHelperImage(bSetTimes, referenceTime,bSetDisplayLabel);

				getDescription().createHelperImageR(getHelperImage());
				// Only level-one beans go straight into the lex group. Deeper beans were already
				// attached to their parent's bean, which the parent-first traversal creates or
				// loads before its children.
				if (isLevelOne()) 
					pLexGroup.addCategory(helperImage);


			} else if (isModified())
			{
				getHelperImage().setModificationTime(referenceTime);
				// The old descriptors id is saved before the descriptors are cleared and written
				// back after the rebuild, so the regenerated descriptors keep their identifier.
				int oldDescriptorsID = getDescription().getHelperImageId();
				destroyHelperImageDescription();
				getDescription().createHelperImageR(getHelperImage());
				getDescription().setHelperId(oldDescriptorsID);
			}
		}

		assert isRoot() || isHelperImageConnected();


		for (Category subCategory : getChildren())
		{
			if (subCategory.isDeleted())
				continue;


			subCategory.toSpssmlR(pLexGroup, bSetTimes, bSetDisplayLabel);
		}
	}


	private void destroyHelperImageDescription()
	{
		helperImage.getDescriptorss().clear();
	}

	/**
	 * Acts only for newly created, non-root categories. Modified ones keep their existing bean.
	 */
	void createCatHelperImage(boolean bSetTimes, String sRefTime, boolean bSetDisplayLabel)
	{
		if  (isRoot())
			return;
		if (isModified())
		{
			return;
		}

		assert isNewlyCreated();

		helperImage = new SPSSMLCategoryBean();
		helperImage.setName(getName());

		helperImage.setId(id);

		if (bSetDisplayLabel)
			helperImage.setDisplayLabel(1);
		if (bSetTimes)
			helperImage.setCreationTime(sRefTime);

		// Below level one, the bean nests inside the parent's bean, so the parent's helperImage
		// must already exist.
		if (! isLevelOne())
		{
			Category pParent = getParent();
			assert !pParent.isDeleted();
			pParent.helperImage.addCategory(helperImage);
		}
	}


	/**
	 * Every category written must already have a helper image, for example one produced by
	 * toSpssmlR.
	 */
	public String writeSPSSMLR()
	{
		StringBuffer sb = new StringBuffer();
		if (!isRoot())
			writeSPSSMLR(sb);
		else {
			for (Category subCat : getChildren())
				subCat.writeSPSSMLR(sb);
		}
		return sb.toString();
	}

	public void writeSPSSMLR(StringBuffer sb)
	{
		SPSSMLCategoryBean spssml = getHelperImage();
		spssml.write(sb);
	}

	/**
	 * Static counter shared by all categories, used to name categories that have no helper id:
	 * "c0", then "c1", and so on.
	 */
	static int catIdCnt = 0;

	/**
	 * The stored id is the helper id, or a generated one. The parent id is the parent's category
	 * id, or "" for the root. Sub-category ids are their helper ids, which are null for children
	 * without a bean.
	 */
	public CategoryInfo wrapForStorage()
	{
		CategoryInfo storageCategory= new CategoryInfo();

		storageCategory.setName(getName());

		SPSSMLCategoryBean helperImage = getHelperImage();

		String id = getHelperId();
		if (id == null) 
			id = "c"+ catIdCnt++;
		storageCategory.setId(id);

		String parentId = "";
		Category parent = getParent();
		if (parent != null) 
			parentId = parent.getID();
		storageCategory.setParentId(parentId);

		storageCategory.addDescriptor(getDescription().getForm());

		for (Category subCat: getChildren()) {
			String subCatId = subCat.getHelperId(); 
			storageCategory.addSubcatId(subCatId);
		}

		return storageCategory;
	}

	/**
	 * A dust category stops recursion for its whole subtree. Unselected categories are not
	 * extended themselves, but their children are still visited.
	 */
	void extendR( CategoryBuilderContext rTaxBuilder)
	{
		if (isDust())
			return;

		if (isSelected())
			extend(rTaxBuilder);

		for (Category child: this.getChildren())
			child.extendR(rTaxBuilder);
	}

	void extend( CategoryBuilderContext rTaxBuilder)
	{
		assert !isRoot();
		if (isRoot())
			return;

		assert !isDust();
		if (isDust())
			return;

		TermGraph rOntology = rTaxBuilder.getTermGraph();
		CategoryParams params = rTaxBuilder.getCategoryParams();
		boolean bAvoidOldly = params.startFromUnused();
		assert !params.wantNewCategories();

		assert isSelected();
		if (!params.wantToExtend())
			return;

		// && binds tighter than ||, so patterns alone select sub-category extension. Otherwise the
		// description must be AND-NOT-free and contain neither a complex sequence nor a sequence.
		boolean bExtendBySubCats = params.usePatterns()
				|| getDescription().isAndNotFreeR()
				&& !getDescription().isComplexSeqR() && !getDescription().isSeqR();

		if (bExtendBySubCats) 
			extendByAddingSubCats(rTaxBuilder);
		else 
		{
			// In-place extension only marks the category modified, and collapses nested ORs, when
			// it actually added something.
			boolean bExt = getDescription().extend(rTaxBuilder);
			if (bExt)
			{
				setModified();
				getDescription().reduceOrOr();
			}
		}

		if (isModified())
			cleanupAndSimplify(rTaxBuilder);

	}

	/**
	 * Each seed is built as a top call, so the quota is the initial child count plus the top-level
	 * maximum. Termification then runs only if something changed.
	 */
	void extendByAddingSubCats( CategoryBuilderContext rTaxBuilder) 
	{		
		TermGraph rOntology = rTaxBuilder.getTermGraph();


		CategoryParams params = rTaxBuilder.getCategoryParams();

		boolean bAvoidOldly = params.startFromUnused();


		Set<Concept> seeds = getExtendSeeds(rOntology, params);		
		for (Concept seed : seeds) 
		{
			boolean bTopCall = true;
			makeSubCategories(seed, null, bTopCall, rTaxBuilder);
		}
		if (isModified())
		{
			termifyR(rTaxBuilder);
		}
	}

	/**
	 * Returns no seeds when the description has no corpus-attested terms. The returned set removes
	 * duplicate concepts.
	 */
	Set<Concept> getExtendSeeds(TermGraph rOntology, CategoryParams params)
	{
		Set<Concept> seeds = new HashSet<Concept>();
		int nbElementsBefore = getDescription().getNbCorpusAttestedTermsR();
		if (nbElementsBefore <= 0)
			return seeds;

		Set<LeadTerm> terms = new HashSet<LeadTerm>();
		Set<Concept> concepts = new HashSet<Concept>();
		Set<Type> types = new HashSet<Type>();
		getDescription().getLeavesByKindR(terms, concepts, types);

		List<BoolCompExpr> seqs = getDescription().getSeqBranchesR();
		Set<LeadTerm> termVectors = new HashSet<LeadTerm>(), termConstituents = new HashSet<LeadTerm>();

		// sequences that exist as text links seed with their concept and its constituents
		for (BoolCompExpr seq : seqs)
		{
			// A sequence branch contributes seeds only if its term form exists in the graph as a
			// text link. It then adds that link's concept and the concepts of its constituents.
			String sForm = seq.computeSeqTermForm();

			LeadTerm pTerm = rOntology.get(sForm);
			if (pTerm != null && pTerm.isTextLink())
			{
				termVectors.add(pTerm);
				Concept pSeed = pTerm.getConcept();
				if (pSeed != null) {					
					seeds.add(pSeed);
					for (LeadTerm lt: pSeed.getTextLinkConstituents())
					{
						seeds.add(lt.getConcept());
					}
				}
			}
		}       


		// Every non-wildcard term with a concept adds that concept as a seed.
		for (LeadTerm pTerm : terms)
		{
			Concept seed = pTerm.getConcept();
			{

				if (pTerm.isWildCard())
					continue;

				if (pTerm.isTextLink() && ((TextLink)pTerm).isMonoConstituent()) 
				{
				}
				if (seed != null && !termConstituents.contains(seed))
				{
					seeds.add(seed);
				}
			}
		}


		return seeds;
	}

	/**
	 * Union of the seeds of every selected category whose description is AND-NOT-free, collected
	 * over the whole subtree.
	 */
	Set<Concept> getExtendSeedsR(TermGraph ontology, CategoryParams params)
	{		
		Set<Concept> seeds = new HashSet<Concept>();

		if (isSelected() && getDescription().isAndNotFreeR())
			seeds.addAll(getExtendSeeds(ontology, params));		

		for (Category subCat: getChildren())
		{
			if (subCat.isDeleted())
				continue;
			seeds.addAll(subCat.getExtendSeedsR(ontology, params));
		}
		return seeds;
	}

	/**
	 * The root is never extended itself, and dust subtrees are skipped entirely.
	 */
	void extendFromNameR(CategoryBuilderContext rTaxBuilder)
	{
		if (isDust())
			return;

		if (!isRoot())
			extendFromName(rTaxBuilder); 

		for (Category subCat: getChildren())
		{
			if (subCat.isDeleted())
				continue;
			subCat.extendFromNameR(rTaxBuilder);
		}
	}

	/**
	 * Only selected categories are considered, and only when name or annotation extension is
	 * enabled.
	 */
	void extendFromName(CategoryBuilderContext rTaxBuilder)
	{
		if (!isSelected()) 
			return;

		CategoryParams rParams = rTaxBuilder.getCategoryParams();
		if (!rParams.wantToExtendNameOrAnnotation())
			return;

		// Only existing, unmodified categories are extended, and only if their description is
		// empty or extension from import is enabled.
		if (!isModified() && !isNewlyCreated())
		{
			if ( ! hasEmptyDescription() && !rTaxBuilder.getCategoryParams().bExtendFromImport) 
				return;

			String text = "";
			if (rTaxBuilder.getCategoryParams().bExtendCatsFromAnnotation)
				text = getAnnotation();
			if (rTaxBuilder.getCategoryParams().bExtendCatsFromAnnotation)
				text += getName();

			boolean descriptorsAssigned  = false; 
			if (rTaxBuilder.getCategoryParams().usePatterns())
			{
				List<TextLink> foundTLs = new ArrayList<TextLink>();

				// placeholder lookup: text is not matched against the graph yet
				TextLink tl = rTaxBuilder.getTermGraph().getOrCreateTL("extend_from_name_TL_to_be_implemented");
				foundTLs.add(tl); 

				for (TextLink foundLink : foundTLs)
				{
					Concept tlc = foundLink.getConcept();
					if (tlc != null)
					{
						assignDescriptor(tlc);
						descriptorsAssigned = true;
					}
				}	
			}else		
			{
				List<LeadTerm> foundTerms = new ArrayList<LeadTerm>();

				LeadTerm extendDesc = rTaxBuilder.getOntology().getOrCreate("extend_from_name_to_be_implemented");
				foundTerms.add(extendDesc);

				for (LeadTerm foundTerm : foundTerms)
				{
					assignDescriptor(foundTerm);
					descriptorsAssigned = true;
				}
			}		


			if (descriptorsAssigned)		
			{
				assert isModified();

				setModified();
			}
		}
	}

	/**
	 * Both generalizations run; term-to-type generalization needs its flag and pattern mode. The
	 * result is true if either changed the description.
	 */
	boolean generalize(CategoryBuilderContext rTaxBuilder, boolean ignoreDiacritics) throws GrouperException
	{
		CategoryParams params = rTaxBuilder.getCategoryParams();
		assert !isDust();

		boolean bGeneralizedWStar = generalizeWStar(rTaxBuilder, ignoreDiacritics);


		boolean bGeneralized2Type = false;
		if (params.bGeneralizeTerm2Type)
			if (params.usePatterns())
				bGeneralized2Type = generalizeTerm2Type();

		return bGeneralizedWStar || bGeneralized2Type;
	}

	void generalizeAndSimplify(CategoryBuilderContext categoryBuilderContext) throws GrouperException
	{
		CategoryParams params = categoryBuilderContext.getCategoryParams();
		assert params.wantToGeneralize();
		assert !isDeleted();
		assert !isRoot();
		assert !isDust();
		assert isSelected() || isModified() || isNewlyCreated();

		// Repeats the asserted preconditions as a guard, so they also hold when assertions are
		// disabled.
		if (isDeleted()
				|| isRoot()
				|| isDust()
				|| !isSelected() && !isModified() && !isNewlyCreated())
			return;

		boolean bMustBeConsistant = true;

		params.startFromUnused();

		boolean ignoreDiacritics = true;
		boolean bGeneralized = generalize(categoryBuilderContext, ignoreDiacritics);

		if (bGeneralized)
			setModified();

		// Descriptions are reduced only after a change, and cleaned up only for new or modified
		// categories.
		if (isModified() 
				|| bGeneralized)
			getDescription().reduceOrSomethingOr();

		if (isNewlyCreated() || isModified())
			cleanupAndSimplify(categoryBuilderContext);
	}

	/**
	 * Dust subtrees are skipped. Categories that are not selected, modified or new are not
	 * generalized, but their children are still visited.
	 */
	void generalizeAndSimplifyR(CategoryBuilderContext categoryBuilderContext) throws GrouperException
	{
		if (isDust() || isDeleted())
			return;

		if (isSelected() || isModified() || isNewlyCreated())
		{
			if (!isRoot())
				generalizeAndSimplify(categoryBuilderContext);
		}

		for (Category subCat : getChildren()) 
		{			
			subCat.generalizeAndSimplifyR(categoryBuilderContext);
		}
	}

	/**
	 * Replaces each term that can be generalized with its type throughout the description. The
	 * result reports whether any replacement took effect.
	 */
	boolean generalizeTerm2Type()
	{
		assert !isDust();
		boolean bGeneralized = false;

		Set<LeadTerm> termsToReplace = getDescription().getTermsGeneralizableToTypeR();
		for (LeadTerm term : termsToReplace)
		{

			Type type = term.getType();
			assert type != null;
			if (type == null)
				continue;

			boolean bTLContext = false;
			bGeneralized |= getDescription().replaceLeafByLeafForGeneralizeR(term, type, bTLContext);
		}	
		return bGeneralized;
	}

	boolean generalizeWStar(
			CategoryBuilderContext rTaxBuilder, 
			boolean ignoreDiacritics
			) throws GrouperException
	{
		assert !isDust();
		rTaxBuilder.getOntology();
		CategoryParams rParams = rTaxBuilder.getCategoryParams();
		Type topicType = rTaxBuilder.getTopicType();

		boolean bAvoidOldyAssigned = rParams.startFromUnused();

		boolean bGeneralized = false;

		// Termifying first turns concept leaves into terms, so the term collection below can see
		// them.
		if (rParams.wantTermDescriptors())
			getDescription().termifyR(bAvoidOldyAssigned);

		Set<LeadTerm> terms = new HashSet<LeadTerm>();
		Set<Concept> concepts = new HashSet<Concept>();
		Set<Type> types = new HashSet<Type>();
		getDescription().getLeavesByKindR(terms, concepts, types);

		List<LeadTerm> candidatesForComponentsGeneralizations = new ArrayList<LeadTerm>();

		Set<WildcardTermDescriptor> generalizations = new HashSet<WildcardTermDescriptor>();
		// Candidates exclude multi-constituent text links, wildcards and terms not attested in the
		// corpus. With patterns, terms whose type differs from a non-null topic type are excluded
		// as well.
		for (LeadTerm term : terms)
		{
			if (term.isTextLink() && ((TextLink) term).isMultiConstituent())
				continue;

			if (term.isWildCard())
				continue;

			if (!term.isCorpusAttested())
				continue;

			Type type = term.getType();
			assert type != null;
			if (rParams.usePatterns()) 
			{
				if (topicType != null && !type.equals(topicType))
					continue;
			}

			candidatesForComponentsGeneralizations.add(term);


			WildcardTermDescriptor pGeneralizedTerm = term.generalize(rTaxBuilder, ignoreDiacritics);

			if (pGeneralizedTerm != null)
				generalizations.add(pGeneralizedTerm);

		}



		Map<List<LeadTerm>, WildcardTermDescriptor> ambiguousSubparts= new HashMap<List<LeadTerm>, WildcardTermDescriptor>();
		// The candidate wildcards are reduced with findMostGeneralDescriptors, using English.
		Set<WildcardTermDescriptor> upperBoundWildCards = 
				WildcardTermDescriptor.findMostGeneralDescriptors(generalizations, Language.en);

		// each term is mapped to the first most general wildcard that matches it
		Map<LeadTerm, LeadTerm> term2generalization = new HashMap<LeadTerm, LeadTerm>();
		// Matching runs over all collected terms, not just the candidates, so a filtered-out term
		// is also replaced if a kept wildcard matches it. Set iteration order decides which match
		// comes first.
		for (LeadTerm term : terms)
		{
			for (WildcardTermDescriptor wildCard: upperBoundWildCards)
			{
				if (wildCard.matches(term))
				{
					term2generalization.put(term, wildCard);
					break;
				}
			}
		}


		bGeneralized = getDescription().globallyReplaceLeavesR(term2generalization);




		return bGeneralized;
	}

	/**
	 * Wildcard terms and untyped terms are ignored. Example: the types Person, Place, Person
	 * return true at the second Person.
	 */
	boolean containsTwoTermsHavingSuchType(Set<LeadTerm> terms, Type pType)
	{
		int nbSeen = 0;
		for (LeadTerm term : terms)
		{
			if (term instanceof WildcardTermDescriptor)
				continue;

			Type termType = term.getType();
			if (termType == null)
				continue;

			if (term.getType().equals(pType))
				nbSeen++;

			if (nbSeen >= 2)
				return true;
		}
		return false;
	}

	/**
	 * Children are factorized before this category's own description.
	 */
	void factorizeDescriptionsR()
	{
		assert !isDust();
		if (isDust())
			return;

		for (Category subCat : getChildren())
			subCat.factorizeDescriptionsR();

		getDescription().factorizeR();
	}

	/**
	 * This category is processed before its children, with no dust or deletion check.
	 */
	void noTLsubTLsR()
	{
		getDescription().noTLsubTLsR();
		for (Category subCat : getChildren())
			subCat.noTLsubTLsR();
	}

	void promoteSeqToAndR() 
	{
		getDescription().promoteSeqToAndR();
		for (Category subCat : getChildren())
			subCat.promoteSeqToAndR();
	}



	/**
	 * Computes the dictionary components of each candidate term, stripping diacritics when the
	 * parameters ask for it.
	 */
	void addComponentGeneralizations(
			List<LeadTerm> candidatesForComponentsGeneralizations,
			Set<LeadTerm> generalizations,
			CategoryBuilderContext rTaxBuilder) throws GrouperException

	{
		rTaxBuilder.getOntology();
		CategoryParams rParams = rTaxBuilder.getCategoryParams();
		boolean bStripDiacritics = rParams.bIgnoreDiacritics;
		for (LeadTerm term : candidatesForComponentsGeneralizations)
		{
			term.getComponents(rTaxBuilder.getDictionary(), bStripDiacritics);
		}
	}

	/**
	 * Requires a helper image. Only the first descriptors container is loaded into the
	 * description, then each nested category bean is loaded through the registry with this
	 * category as its parent.
	 */
	void loadFromSpssml(CategoryBuilderContext rTaxBuilder) throws StorageException
	{
		if  (helperImage.getDescriptorss().size() > 0)
		{			
			SPSSMLDescriptorsBean descriptorsContainer = (SPSSMLDescriptorsBean) helperImage.getDescriptorss().get(0);
			description.setHelperImage(descriptorsContainer);
			description.loadFromSpssml(descriptorsContainer, this, rTaxBuilder);
		}

		for (SPSSMLCategoryBean subCat : helperImage.getCategorys()) 
		{
			rTaxBuilder.getCategories().loadCategory(subCat, this, rTaxBuilder);
		}
	}



}

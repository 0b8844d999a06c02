package com.ibm.spss.textanalytics.catbuilder.mr;

import static com.ibm.spss.textanalytics.utils.XMLUtils.endTagXML;
import static com.ibm.spss.textanalytics.utils.XMLUtils.startTagXML;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.Antilinks;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.NodeLink;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferences;
import com.ibm.spss.textanalytics.category.DescriptorExpr.TermAndTypeReferencesWithIds;
import com.ibm.spss.textanalytics.category.DescriptorFlag;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean.DescriptorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  A category whose description is held by a multiresolution description (CategoryDescription_MR),
 *  organized in a tree of subcategories.
 */
public class Category_MR extends AbstractCategory{
	
	private static final Logger logger = LogManager.getLogger(Category_MR.class.getName());


	public static final boolean DEBUG = false;

    /** path separator, also means that separator cannot be used in name */
    public static final char PATH_SEPARATOR = '/';
    
    /** the parent of this node. Must be null if this node is the root of its tree */
    private Category_MR parent = null;
    
    /** our description */
    private CategoryDescription_MR description;
    
    /** The number of subcats which there was initially with this branch, before adding new subcats */
    private int initialNbSubCats;

    
    private List< Category_MR > subcats;
    
    /** True is this category is in the trash, the dusbin */
    private boolean dust = false;


    public Category_MR(String name){
       this.name = name;
    }

    /**
     * @param name      the name of this category, not null, not empty, cannot contain '/'
     * @param parent    the category holding this one as a subcat
     */
    public Category_MR(String name, String id, Category_MR parent) {		
        this.id = id;
        this.name = name;
        setParent(parent);
        if( parent != null ){
	        // The path is built from the parent before this category is attached to it.
	        path = parent.buildPathForChild( name );
	        assert parent.getChildNamed(name) == null;
	        parent.addSubcat(this);
        }
    }
    
    public Category_MR() {
    	
    }
	
    /**  Test use and delegator use */
	public Category_MR(String name, List<String> descriptors, Category_MR... subcats) throws DescriptorParseException {
		setName(name);
		setDescriptors(descriptors);
		for (Category_MR subcat : subcats) {
			addSubcat(subcat);
		}
	}
	
	/**
	 * Constructor creating a new multiresolution cat from the info of a source category
	 * @param cat
	 * @throws DescriptorParseException 
	 */
	public Category_MR(CategoryInfo cat) throws DescriptorParseException {
		copyBasicAttributesFromTo(cat, this);
		if (cat.getDescriptors() != null) {
			for (String descriptor : cat.getDescriptors()) {
				this.addDescriptor(descriptor);
			}
		}
		if (cat.getSubcats() != null) {
			for (CategoryInfo subCat : cat.getSubcats()) {
				this.addSubcat(new Category_MR(subCat));
			}
		}
	}
	

    /**
     * Constructor creating a new multiresolution cat from a JSON Object which should hold values for all members and subcats
     * @param obj not null, not empty
     * @throws DescriptorParseException 
     */
    public Category_MR(JSONObject obj) throws DescriptorParseException{
    	super(obj);
    }
    
    @Override
    protected void addSubcats(JSONObject obj) throws DescriptorParseException {
		JSONArray subcats = (JSONArray)obj.get("subcats");
		if( subcats != null ){
			for( Object child : subcats ){
				Category_MR subcat = new Category_MR((JSONObject)child);
				addSubcat(subcat);
			}
	    }
    }

	
	public String computeCategoryName(CategoryParams params, String typeSignature) {
		assert description != null;
		// When assertions are off, a category without a description gets an empty name.
		if (description == null) return "";
		List<DescriptorExpr> descriptors = description.getDescriptorExprs();
		assert descriptors.size() >= 1;
		// The first descriptor acts as the seed that names the category.
		DescriptorExpr seed = descriptors.get(0);
		return computeCategoryName(seed, params, typeSignature);
	}


	public static String computeCategoryName(DescriptorExpr seed, CategoryParams params, String typeSignature) {
		if (seed.isTerm()||seed.isType()) return seed.getValue();
		if (seed.isTL()) { // compute category name from local type information with leadTerm + brackets policies
			assert typeSignature != null;
			// The type signature holds one type per sequence element, joined by "_+_". For
			// example, "Unknown_+_Drink" splits into ["Unknown", "Drink"], and index k pairs with
			// the k-th expression of the sequence.
			String[] TLtypeVector = typeSignature.split("_\\+_");
			DescriptorExpr seq = seed.getFirstBranch();
			// SEQ elements are joined with '+'; any other first branch is joined with '&'.
			char sOp = seq.isSEQ()? '+':'&';
			StringBuilder sb = new StringBuilder();
			assert seq.getExpressions().size() == TLtypeVector.length;
			int k=0;
			for (DescriptorExpr expr:seq.getExpressions()){
				if (k>0) sb.append(sOp);
				if (expr.isType()) sb.append(expr.getValue());
				else if (expr.isTerm()) {
					String term = expr.getValue();
					String termType = "";
					// If the signature has fewer entries than the sequence, termType stays "".
					// That matches no topic type, so the element is written as "<>".
					if (k<TLtypeVector.length) termType = TLtypeVector[k];
					String topicType = params.getTopicTypeName();
					// A null or empty topic type is treated as "Unknown", the same default used
					// when generalizing terms.
					if( topicType == null || topicType.isEmpty()) topicType = "Unknown";
					
					// A term keeps its literal text only when it is a wildcard or its type is the
					// topic type, bare or in angle brackets. Any other term is replaced by its
					// bracketed type. For example, terms apple and juice with signature
					// "Unknown_+_Drink", a SEQ, and no topic type give "apple+<Drink>".
					if( expr.isWildCard()
							|| termType.equals(topicType) 
							|| termType.equals(topicType)
							|| ("<"+termType+">").equals(topicType)
							)
		    				sb.append(term);
					else {
						sb.append('<');
						// A type already written as "<>" becomes empty brackets, so it is not
						// doubled into "<<>>".
						String typeName = termType.equals("<>")? "": termType;
						sb.append( typeName );
						sb.append('>');
					}
				}
				k++;
			}
			return sb.toString();
		}
		
        assert false; // seed is not a TL
		return "";
	} 
	
	/** Deserialize a complete category tree
	 * 
	 * @param serializedCategoryTree
	 * @return
	 * @throws IOException
	 * @throws DescriptorParseException 
	 */
	public static Category_MR deserialize( String serializedCategoryTree )
				throws IOException, DescriptorParseException {
		JSONObject jsonObj = JSONObject.parse(serializedCategoryTree);
        return new Category_MR(jsonObj);
	} 


	
	/** Answers the interal CategoryDescription_MR of this category.
	 *  If one does not already exist, it instanciates and caches it,
	 *  making the interal description structure non null
	 * @return
	 */
	public CategoryDescription_MR getDescription(){
		// After this call the description is never null. hasEmptyDescription and getNbDescriptors
		// read the field directly, so they do not create one.
		if( description == null ) description = new CategoryDescription_MR();
		return description;
	}
	
	
	public void setDescription(CategoryDescription_MR description) {
		this.description = description;
	}


	public int getInitialNbSubCats() {
		return initialNbSubCats;
	}

	
	/** Categories are never marked as deleted for now */
	boolean isDeleted(){
		return false;
	}

	
    public boolean isDust() { return dust; }
    public void setDust(){ dust = true; }


	
	
	// --------------------------------------------------------------------------------------
	//
	//  Special, "private", delegators, initialisers and setters and getters
	//
	// --------------------------------------------------------------------------------------

    
    /** Must be called to initialize either a new or imported cat, or a member of a clone */
    void initialize( Category_MR pParent, String sName ){
    	name = sName;
    	if( name.isEmpty() ) {	 
    	}  
        setParent(pParent);
        if( getParent() == null ) return;
        pParent.addSubcat(this);
        setPath();
    }

    
    /**
     * Re-generates the category tree and answers a brand new tree:
     *  - new subcats which are too poor or too deep are folded into their parent,
     *  - force-in/out subcats are kept unchanged,
     *  - an empty top with a single branch is replaced by that branch.
     */
    public Category_MR reBuildCategoryTree(CategoryBuildContext context) throws StorageException, DescriptorParseException {
       	int startLevel = 1;
       	CategoryParams params = context.getParams();
       	// A null set means shared descriptors are allowed. Otherwise one set spans the whole
       	// rebuild, so a descriptor is kept only at its first occurrence in depth-first order.
       	Set<String> descriptorsAlreadySeenInTree = params.isAllowSharedDescriptors()? null: new HashSet<>();
       	Category_MR rebuiltTree = reBuildCategoryTree(context, startLevel, descriptorsAlreadySeenInTree);
 
       	// If top is an empty category with only one branch, extract branch
    	if(rebuiltTree.getNbDescriptors()==0&& rebuiltTree.getNbSubcats()==1) {
    		rebuiltTree = rebuiltTree.getSubcats().get(0);
    	}
    	
        rebuiltTree.cleanupAndSimplifyR(params);

       	return rebuiltTree;
    }
    
    /**
     * This static flag is shared by every instance. While it is true, the depth-1 pattern clause
     * in the rebuild never applies.
     */
    static boolean ALLOW_TLs_IN_TOP_LEVEL_CATS = true;
    
    /** Answers a rebuilt copy of this with all descendants */
    private Category_MR reBuildCategoryTree(CategoryBuildContext context, int depth, Set<String> descriptorsAlreadySeenInTree) throws DescriptorParseException {
    	CategoryParams params = context. getParams(); 
    	 Category_MR cat = new Category_MR();
    	 copyBasicAttributesFromTo(this, cat);
    	 List<String> descriptors = new ArrayList<>();
    	 for (String descriptor:getDescriptors()){
    		 // Set.add answers false for a descriptor already seen elsewhere in the tree, and that
    		 // copy is dropped.
    		 if( descriptorsAlreadySeenInTree != null && !descriptorsAlreadySeenInTree.add(descriptor) ) continue;
    		 descriptors.add(descriptor);
    	 }
    	 cat.setDescriptors(descriptors);
    	 
    	 for( Category_MR subCat : getSubcats() ){
    		 // Force-in/out subcats are not copied. The same object is attached to the rebuilt
    		 // tree, and addSubcat resets its parent to the copy.
    		 if( subCat.isForceInOrOut() ){
    			 cat.addSubcat( subCat);
    			 continue;
    		 }
    		 else if( !subCat.isNewlyCreated() ){
    			 // A subcat that was not newly created starts again at depth 1 with a fresh
    			 // seen-set. Depth limits and duplicate removal therefore apply separately within
    			 // each pre-existing branch.
    			 Category_MR res = subCat.reBuildCategoryTree(context, 1, params.isAllowSharedDescriptors()? null: new HashSet<>() );
    			 if( res != null ) cat.addSubcat(res); 
    			 continue;
    		 }
    		 
        	 Category_MR res = subCat.reBuildCategoryTree(context, depth+1, descriptorsAlreadySeenInTree);
        	 if( res != null ){
        		List< String > resDescs = res.getDescriptors();
        		List< Category_MR > resChildren = res.getSubcats();
        		int nbElements = resDescs.size();
        		nbElements += resChildren.size();
        		
        		// Because && binds tighter than ||, this reads as (!ALLOW_TLs_IN_TOP_LEVEL_CATS &&
        		// depth <= 1 && usePatterns) || nbElements >= minElementsPerCat, and the whole is
        		// then ANDed with depth < maxDepth. While the flag is true, only size and depth
        		// decide. For example, with minElementsPerCat 2 and maxDepth 3, a rebuilt child at
        		// depth 1 holding 1 descriptor and no children is folded into cat. Any child at
        		// depth >= maxDepth is always folded, whatever its size.
        		if( (!ALLOW_TLs_IN_TOP_LEVEL_CATS && depth <=1 && params.usePatterns() || nbElements >= params.getMinElementsPerCat() )
        			&& depth < params.getMaxDepth()){ 
          			cat.addSubcat( res);
    			} else {
    				// When folding, a descriptor that is antilinked to cat's name or to one of its
    				// descriptors is dropped. Duplicates are refused only when wildcard
    				// generalization is on. The folded child's own children move up into cat.
    				for( String resDescStr : resDescs ){
    		   			 if( ! canAddDescriptor( context, cat, resDescStr ))continue;
						 cat.addDescriptor( resDescStr, !params.isGeneralizeWStar() );
    				}
    				for( Category_MR resChildCat : resChildren ){
    					cat.addSubcat( resChildCat );
    				}
    				
    			};
    		 }
    	 }
    	 return cat;
    }
    
    /**
     * Antilinked terms are compared as exact strings with the category name and each descriptor.
     */
    boolean canAddDescriptor(CategoryBuildContext context, Category_MR cat, String descriptorToAdd) {
    	Set< String > antiLinkedTerms = context.getAntilinks(descriptorToAdd);
    	if( ! antiLinkedTerms.isEmpty() ){
			if( antiLinkedTerms.contains( cat.getName() )) return false;
			for( String descriptor : cat.getDescriptors() ){
	   			 if( antiLinkedTerms.contains( descriptor )) return false;
			}
    	}

    	return true;
    }

    
    
	/**
	 * Answers true if succefully added as a direct subcategory
	 * @param pNewSubCat
	 * @throws CategoryBuilderException 
	 */
	boolean addSubCategory(Category_MR pNewSubCat, CategoryParams params) throws CategoryBuilderException{
		// Only direct children are checked for a name clash. A clashing subcat is merged when
		// merging is enabled, and the call answers false either way.
		assert !isRoot();
		assert !isDust();
		
    	String sNewCatName = pNewSubCat.getName();
    	Category_MR pExistingChild = this.getChildNamed(sNewCatName); // Answers children only, not grand-children
		if( pExistingChild != null ){
			if( params.isMergeCategories() ){
				pExistingChild.merge( pNewSubCat, params );
			}
			return false;
		}      		

		addSubcat( pNewSubCat );
		return true;
	}

	/** Answers the path of this category based on the names of this category and its parent */
	String getPathName() {
		// Non-root paths end with the separator. The root yields "/", its child A yields "/A/",
		// and A's child B yields "/A/B/". Every non-root category must reach a category with id
		// "__ROOT__" through its parents.
		String path = "";
		if( !isRoot() ){
		    path = getParent().getPathName();
		    path = path + getName();
		}
		path = path + Category_MR.PATH_SEPARATOR;
		return path; 
	}
    
    /** Changes this category's look-up path to the concatenation of its name to the path of this parent */
    void setPath(){
    	this.path = getParent().buildPathForChild( getName() );
    }

    /** Given a @param childName, answers the path for this cat's sub-cat with this name */
    String buildPathForChild( String childName ){
    	// There is no trailing separator here. For example, a parent path "/A" gives "/A/B" for a
    	// child named B.
    	return (this.path + Category_MR.PATH_SEPARATOR + childName);
    }

    // --------------------------------------------------------------------------------------
	//
	// 				METHODS
	//
	// --------------------------------------------------------------------------------------

	/** Normal getter */
    public Category_MR getParent() {
		return parent;
	}
	
	public void setParent(Category_MR parent) {
		this.parent = parent;
	}
	

	/** 
	 * 
	 * Answers parent's id, taken either from hard field if set or as a reference if it exists
	 
	*/
	@Override
	public String getParentId(){
		if( parentId != null ) return parentId;
		return( parent == null)? null: parent.getId();
	}
	
	public boolean hasEmptyDescription(){
		return description == null || description.isEmpty();
	}
	

	/** Answers TRUE if this category has the been modified or created or if one of its children has
	 *  after the import of the original user tree*/
	public boolean hasBeenModifiedOrCreatedR() {
		if( isModified() ||isNewlyCreated() )	return true;
		for( Category_MR subcat : getSubcats() ){
			if( subcat.hasBeenModifiedOrCreatedR() ) return true;
		}
		return false;
	}
	
	@Override
	public boolean isRoot() {
		// Only the id "__ROOT__" marks the root. A null id is never root, even without a parent.
		if( id == null ) {
			return false;
		}
		return id.equals("__ROOT__");
	}

	/**
	 * Root is level 0 and its children are level 1. The climb ends only at a category with the
	 * root id.
	 */
	public int  getLevel(){
		if( isRoot() ) return 0;
		return 1 + getParent().getLevel(); 
	}
	
	public boolean isRootLevel(){
		return getLevel() == 0;
	}
	
	boolean isLevelOne(){
		return getLevel() == 1;
	}

	/**
	 * Converts this category and its descendants into a CategoryInfo tree
	 * @return
	 */
	public CategoryInfo toCategoryInfo() {
		CategoryInfo catInfo = new CategoryInfo();
		copyBasicAttributesFromTo(this, catInfo);
		for( String descriptorString : getDescription().getDescriptorsAsStrings() ){
			catInfo.addDescriptor(descriptorString);
		}
		for( String subcatId : getSubcatIds() ){
			catInfo.addSubcatId(subcatId);
		}
		for( Category_MR subCat : getSubcats() ){
			catInfo.addSubcat( subCat.toCategoryInfo() );
		}
		return catInfo;
	}
	
	
	public static List< DescriptorExpr > selectSubcategorySeedsForExtend(
			String categoryName,
			DescriptorExpr seed, CategoryBuildContext context, 
			Set<String> descriptorsAlreadySeenInTree) throws CategoryBuilderException {
	       assert seed.isTerm()|| seed.isTL();
	       CategoryParams params = context.getParams();
	       if (seed.isTL() && !params.usePatterns())
	    	   return Collections.emptyList();
	       List< DescriptorExpr > specificExprs = new ArrayList<>();
	
	       Dictionary dict = null;
	       try {
	    	   String termOrTL = seed.getValue();
	    	   if (seed.isTL()) {
	    		   termOrTL = seed.toString_NoBrackets();
	    		   // use the representative term of the equivalence class for specifics look-up
	    		   Set<String> leads = context.getEquOfTerms(termOrTL);
	    		   // A TL's equivalence lookup yields at most one representative. When there is
	    		   // none, the TL text itself is used.
	    		   assert leads.size() == 1 || leads.size() == 0;
	    		   if (leads.size() == 1) termOrTL = leads.iterator().next();
	    	   }
	    	   Set< String > specifics = context.getSpeTerms(params, termOrTL);
	    	   if( params.similarityAlgorithm() ){
	    		   int minSupport = 0;
	    		   minSupport = context.getMinSimilaritySupportForDecile(2);
	    		   List< String > similars = context.getSimilarTerms(
	    				   termOrTL, params.getMinSimilarity(), params.getMaxSimilarTerms(), minSupport );
	    		   specifics.addAll( similars );
	    	   }
	    	   // The dictionary is needed only inside the loop below, and the loop runs only when
	    	   // specifics is non-empty.
	    	   if( !specifics.isEmpty() ){
	    		   dict = context.getDictionary();
	    	   }
	    	   
	    	   for( String speTermOrTL : specifics ){
	    		   // A specific is skipped when it is antilinked to the seed or to the category
	    		   // name, or when it is a category stop term.
	    		   if( dict.areAntiLinked(termOrTL, speTermOrTL) 
	    	     	 ||dict.areAntiLinked(categoryName, speTermOrTL)
	    			 || dict.isCategoryStopTerm(speTermOrTL)
	    			) continue;
	    		   
	    		   if (params.usePatterns()) {
	    			   // With patterns on, each specific is bracketed so the parser reads it as a
	    			   // TL.
	    			   speTermOrTL = DescriptorExpr.wrapWithSquareBrackets(speTermOrTL);
	    		   }
		        
		        	 DescriptorExpr speExpr = context.getDescriptorParser().parse(speTermOrTL);
		        	 specificExprs.add(speExpr);
	    	   }
	       }catch (DescriptorParseException e) {
	   	        throw new CategoryBuilderException(e);
	   	   } catch (StorageException e) {
	   		   throw new CategoryBuilderException(e);
	       }
	       return specificExprs;

	    }


	/** Does nothing beyond reading the concept type for now */
	private void nameConcept(Concept pConcept) {
		pConcept.getType();
		String sExpressionName = "";
	}
	
	/** Creates a newly created sub-category of this category, named after and described by @param seed */ 
	Category_MR makeSubCategory( DescriptorExpr seed ){
		assert (seed.isTerm() || seed.isTL());
		String subcatName = seed.getValue();
		String subcatId = null; // this must be null or empty to force generation of the id
		// The constructor attaches the new subcat to this category.
		Category_MR subcat = new Category_MR(subcatName, subcatId, this);
		subcat.getDescription().addDescriptorExpr( seed );
		subcat.setNewlyCreated();
		return subcat;
	}	

	/**
	 * Answers true iff this @param seed is ok for this category, ie:
	 * - it is not a user descriptor when starting from unused terms,
	 * - it does not appear twice in the same tree, unless we allow for shared descriptors
	 * @param context
	 * @param descriptorsAlreadySeenInTree.
	 * @return
	 * @throws CategoryBuilderException
	 */
	boolean canAddDescriptor(DescriptorExpr seed, CategoryBuildContext context, Set<String> descriptorsAlreadySeenInTree) 
			throws CategoryBuilderException {
		CategoryParams params = context.getParams();
		// TLs are keyed without brackets, so the seen-set holds the same form whether or not a TL
		// was written bracketed.
		String speTermOrTL = seed.isTL()? seed.toString_NoBrackets() : seed.toString();
		if (speTermOrTL.equals("cheddar")) {
			int i = 1;
		}
		boolean okForUnused = true;
		try {
			if( params.startFromUnused() )
				okForUnused = !context.getUserDescriptorManager().isUserDescriptor( speTermOrTL );
		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		}
		// If shared descriptors are allowed, the set is never touched and may be null. Otherwise
		// add records the descriptor as a side effect, even when okForUnused turns out false.
		boolean okForShared = params.isAllowSharedDescriptors() || descriptorsAlreadySeenInTree.add( speTermOrTL );

		return okForShared && okForUnused;
	}
	
	/** Does nothing for now */
	void makeSubCategoriesForSpecifics( DescriptorExpr pCptSeed,
			DescriptorExpr pExpression, boolean bTopCall, CategoryBuildContext context){
	}

	void assignDescriptor(String termForm) throws DescriptorParseException {
		boolean duplicatesAllowed = false;
		boolean bAlreadyThere = getDescription().addForm(termForm, duplicatesAllowed);
		if( !bAlreadyThere ){  
			setModified();
		}
	}
	
	/**
	 * Answers true iff this category may create a subcategory, according to the rules 
	 * as they apply.
	 * @return
	 */
	boolean oneMayCreateASubCategory(boolean bTopCall,
            CategoryBuildContext context){
		
		if( isDust() ) return false;
		
		CategoryParams params = context. getParams(); 
		// When categories are created by frequency, only the root may create subcats.
		if( params.createCategoriesByFrequency() && !isRoot() ){
			return false;
		}
		
		if( isRoot() && params.createCategoriesForConceptModel() ) return true;
		
	    if( nbMaxPermittedNewSubCats( params, bTopCall ) < 1 ) return false;
	    
	    return true;
	}

	/** Answers the number of new subcats this category may still take */
	int nbMaxPermittedNewSubCats( CategoryParams params, boolean bTopCall ){
		if( isDust() ) return 0;
		
		// For a top call, the limit is the initial subcat count plus maxTopLevelCats. For example,
		// 3 initial subcats with a maximum of 10 and 8 present leave 5. The result can be negative
		// once the limit is exceeded.
		int maxPermittedSubCats = bTopCall?
				getInitialNbSubCats() + params.getMaxTopLevelCats():
                getMaxSubCategories( params );
		int nbSubCatsNow = getNbSubcats();
        return maxPermittedSubCats - nbSubCatsNow;
	}
	
	
	/**
	 * Answers the max subcats for a given category at a given moment, based on:
	 *  - isRoot() 
	 *  - isDust()
	 *  - params.createCategoriesByFrequency()
	 *  
	 * @return
	 */
	int getMaxSubCategories(CategoryParams params) {
		if( isRoot() ) return params.getMaxTopLevelCats();	
		if( isDust() ) return 0;

		if( params.createCategoriesByFrequency() ) return 0;
		
		return params.getMaxWidth();
	} 

	/** Answers true if this category is in the dustbin or if it has at least
	*   params.getMinElementsPerCat() subcats and/or descriptors
	*/
	boolean isRichEnough(CategoryParams params) {
		if( isDust() ) return true;
		return getNbElements() >= params.getMinElementsPerCat();
	}

	/** Answers the number of subcatgeories and terms directly on this category.
	*/
	int getNbElements(){
    	int nbTermsR = getDescription().getNbDescriptors();
    	int nbChildren = getSubcats().size();
    	return (nbChildren + nbTermsR );
	}
	
	
	/** Answers true if @param term is antilinked to the name of this (non root) category */
	boolean isAntiLinked(String term, Dictionary dict){
		if( isRoot() ) return false;
		return dict.areAntiLinked(term, getName().toLowerCase());
	}
	

	Category_MR getChildNamed( String sCatName ) {
		for( Category_MR subCat : getSubcats() ){
			if( subCat.getName().equals(sCatName) ){
				return subCat;
			}
		}
		return null;
	}

	
    /** Merges @param pOtherCat into this */
	public void merge( Category_MR pOtherCat, CategoryParams params ) throws CategoryBuilderException{
		getDescription().merge(pOtherCat.getDescription(),params);
        
        // The loop iterates over a snapshot of the other category's subcats, so the list is not
        // walked while it changes.
        List< Category_MR > subcatsToMove = new ArrayList<>( pOtherCat.getSubcats() );
        for( Category_MR subCat : subcatsToMove ){
        	if( subCat.isDeleted() ) continue;
            // Moved subcats lose their ids. Only one not matched by name is reattached here, with
            // its parent and parentId set to this.
            subCat.setId(null);
            subCat.setParentId(null);
            clearSubcatCounts();
        	Category_MR subCatMR = null;
        	// Look among my existing children if there is already one with the same name
        	for(Category_MR currentSubCat : getSubcats()){
        		// If several existing children share the name, the last one found receives the
        		// merge.
        		if(currentSubCat.getName().compareTo(subCat.getName())==0){
        			subCatMR = currentSubCat;
        		}
        	}
        	if(subCatMR!=null){
        		// Yes a corresponding existing child
        		// merge with its descriptors
        		subCatMR.getDescription().merge( subCat.getDescription(), params );
        	} else {
        		// No, a new child, add it as such
        		if( subcats == null ) subcats = new ArrayList<>();
        		subCatMR = subCat;
        		subCatMR.setParent(this);
        		subCatMR.setParentId(this.getId());
        		subcats.add(subCatMR);
        	}
	        if( !subCat.getSubcats().isEmpty() ){
	        	subCatMR.merge( subCat, params );
	        }
        }
	}
	
	boolean canAddDescriptor(Antilinks rUserDictionary, Concept pSource) {
		
		if( !pSource.isTextLink() ) return true;

		// for each antilinked concept
		for( NodeLink pLink: pSource.getAntiLinks() ){
			Concept pAntilinkedCpt = (Concept)pLink.getOtherExtremity( pSource );
			// is any of its terms a descriptor of this category
			
			for( LeadTerm lead : pAntilinkedCpt.getTerms() ){
				if( getDescription().hasDescriptor( lead.getForm() )){
					return false;
				}
			}
		}
		
		boolean bCheckCategoryName = true;
		if( bCheckCategoryName ){
			String sName = getName();
			if( rUserDictionary.areAntiLinked(sName, pSource.getName())) return false;
		}
		return true;
	}


	
	/** Recursively computes and records the initial number of subcats */
	void setInitialNbSubCatsR() {
	   initialNbSubCats = 0;
	   for( Category_MR subCat : getSubcats() ){
		   if( subCat.isDeleted() ) continue;
		   ++ initialNbSubCats; 
		   subCat.setInitialNbSubCatsR();
	   }
	}


	/**
	 * Marks this category as modified if its current number of subcats
	 * is different from the intitial one
      */
    void handleModifiedStatusR() {
	   for( Category_MR subCat : getSubcats() ){
		   if( subCat.isDeleted() ) continue;
		   subCat.handleModifiedStatusR();
	   }
	   if( initialNbSubCats != getSubcats().size() ){
		   setModified();
	   }
	}

	   
    
    /**
     * Replaces equivalent TLs of the description by ORs
     * @throws CategoryBuilderException
     */
    public boolean equivalentsToOr(CategoryBuildContext context) throws CategoryBuilderException {
    	try {
			return getDescription().equivalentTLsToOr( context );
		} catch (StorageException e) {
			throw new CategoryBuilderException(e);
		}
    }
    

    /**
     * Simplifies this category and asnswers true if this category has been simplified 
     *   
     */
	boolean simplify() {
       if( isRoot() ) return false;
       if( getDescription().simplify() ){
    	   setModified(); 
    	   return true;
       }
       return false;
	}
	

	/**
	 * Simplifies this category and all its descendants
	 */
	boolean cleanupAndSimplifyR(CategoryParams params){
		// Children are always visited, and the result is true if this category or any descendant
		// changed.
		boolean cleaned = cleanupAndSimplify(params);
		for( Category_MR subcat : getSubcats() ){
			if( subcat.cleanupAndSimplifyR(params) ) cleaned = true;
		}
		return cleaned;
	}

	 /** 
     * Clears unecessary parenthesis, reduces redundancy and factorizes TLs.
     * 
	 * Simplifies this category only */
	boolean cleanupAndSimplify(CategoryParams params) {
		if (this.isRoot()) {
			return false;
		} else {
			boolean bSimplified1 = false;
			boolean bSimplified2 = false;
			boolean bSimplified3 = false;
			
            // Duplicate TLs are removed only with patterns and wildcard generalization both on,
            // and before parentheses are removed.
            if( params.usePatterns() && params.isGeneralizeWStar() ){
                getDescription().removeDuplicateTLsR();
            }
			bSimplified1 = getDescription().removeUnnecessaryParenthesisR();
			bSimplified2 = getDescription().reduceRedundancyR();
			
			if( getDescription().factorizeTL_R() ) bSimplified3 = true;
			return(bSimplified1 || bSimplified2 || bSimplified3);
		}
	}

	/**
	 * General print of category
	 * @param depth
	 */
	void printR( int depth ){
		// Indentation is one space per level.
		StringBuilder sb = new StringBuilder( depth );for( int i = 0; i < depth; i++) sb.append(' ');
		logger.debug( sb + getName() );
		logger.debug( sb + " " + getDescription().toString() );
		for( Category_MR subCat : getSubcats() ){
			subCat.printR( depth + 1 );
		}
	}


	/**
	 * Serialize this category, without its subcats, into a SPSSML string
	 * @param context
	 * @return
	 */
	public String toSPSSML(TermAndTypeReferencesWithIds context, SPSSMLVersion spssmlVersion) {
		StringBuilder sb = new StringBuilder();
		toSPSSML_v17(sb, context, spssmlVersion);
	    return sb.toString();
	}

	public String toSPSSML_v17_R(TermAndTypeReferencesWithIds context, CategoryBuildContext buildContext,
			SPSSMLVersion spssmlVersion, ExportCategoriesConfig config) throws CategoryBuilderException {
		StringBuilder sb = new StringBuilder();
		toSPSSML_v17_R(sb, context, buildContext, spssmlVersion, config);
	    return sb.toString();
	}
	
	public void toSPSSML_v17(StringBuilder sb, TermAndTypeReferencesWithIds context, SPSSMLVersion spssmlVersion) {
		spssmlCategoryOpenTag(sb);
		sb.append('\n');
		context.incrementNbCategories();

		getDescription().toSPSSML_v17(sb, context, spssmlVersion);
		endTagXML( sb, "category" );
		sb.append('\n');
	}

	private void spssmlCategoryOpenTag(StringBuilder sb) {
		long modificationTime = getModificationTime();
		String sortStr = "";
		CategorySort sort = getSort();
		if (sort != null) sortStr = sort.toString();
		startTagXML(sb,					
				"category", 
				"name", getName(),
				"id", getId(),
				"docId", getDocId(),
				"sort", sortStr,
				"annotation", getAnnotation(),
				"iCode", getCode(),
				"label", getLabel(),
				"creationTime", Long.toString(getCreationTime()),
				"modificationTime", modificationTime != -1?Long.toString(modificationTime):""
				);
	}


	public void toSPSSML_v18_R(StringBuilder sb, TermAndTypeReferences context, ExportCategoriesConfig config) {

		spssmlCategoryOpenTag(sb);
		sb.append('\n');
		context.incrementNbCategories();

		getDescription().toSPSSML_v18(sb, context);

		for (Category_MR subcat : getSubcats()) {
			// Force-in/out subcats, and their whole subtrees, are left out unless the export
			// config asks for them.
			if (!config.isIncludeForceInsOuts() && subcat.isForceInOrOut()) {
				continue;
			}
			subcat.toSPSSML_v18_R(sb, context, config);
		}
		endTagXML( sb, "category" );
		sb.append('\n');
	}

	public void toSPSSML_v17_R(StringBuilder sb, TermAndTypeReferencesWithIds context, 
			CategoryBuildContext buildContext, SPSSMLVersion spssmlVersion, ExportCategoriesConfig config) throws CategoryBuilderException

	{
		spssmlCategoryOpenTag(sb);
		sb.append('\n');
		context.incrementNbCategories();

		CategoryDescription_MR description = getDescription();
		Set<String> unextractedTermDescriptors = description.getUnextractedTermDescriptors(buildContext);
		context.addAllUnextractedTermDescriptors(unextractedTermDescriptors);
		// Pseudo terms are reported as unextracted only when pseudo-term handling is NONE.
		if (buildContext.pseudoTermHandling == PseudoTermHandling.NONE) {
			context.addAllUnextractedTermDescriptors(buildContext.getPseudoTerms());
		}
		description.toSPSSML_v17(sb, context, spssmlVersion);

		for( Category_MR subcat : getSubcats() ){
			if (!config.isIncludeForceInsOuts() && subcat.isForceInOrOut()) {
				continue;
			}
			subcat.toSPSSML_v17_R(sb, context, buildContext, spssmlVersion, config);
		}
		endTagXML( sb, "category" );
		sb.append('\n');
	}
	
	/* This would flatten the hierarchical categories into a list.
	 * 
	 */
	public void toSPSSML_v17_flatCategories(StringBuilder sb, TermAndTypeReferencesWithIds context, 
			CategoryBuildContext buildContext, SPSSMLVersion spssmlVersion, ExportCategoriesConfig config) throws CategoryBuilderException
	
	{
		toSPSSML_v17_flatCategoriesR(sb, "", context, buildContext, spssmlVersion, config);
	}

	private void toSPSSML_v17_flatCategoriesR(StringBuilder sb, 
			String currentPathPrefix,
			TermAndTypeReferencesWithIds context, 
			CategoryBuildContext buildContext, SPSSMLVersion spssmlVersion, ExportCategoriesConfig config) throws CategoryBuilderException
	
	{
		String sortStr = "";
		CategorySort sort = getSort();
		if (sort != null) sortStr = sort.toString();
		// Flat export names each category by its full path, joined with a backslash, such as
		// "A\B\C". Each element is closed before its children are written, so parents come before
		// their descendants in a flat sequence.
		String categoryPath = currentPathPrefix.isEmpty()?
				getName()
				: currentPathPrefix + '\\' + getName();
		long modificationTime = getModificationTime();
		startTagXML(sb,					
				"category", 
				"name", categoryPath,
				"id", getId(),
				"docId", getDocId(),
				"sort", sortStr,
				"annotation", getAnnotation(),
				"iCode", getCode(),
				"label", getLabel(),
				"creationTime", Long.toString(getCreationTime()),
				"modificationTime", modificationTime != -1?Long.toString(modificationTime):""
				);
		sb.append('\n');
		context.incrementNbCategories();


		CategoryDescription_MR description = getDescription();
		Set<String> unextractedTermDescriptors = description.getUnextractedTermDescriptors(buildContext);
		context.addAllUnextractedTermDescriptors(unextractedTermDescriptors);
		if (buildContext.pseudoTermHandling == PseudoTermHandling.NONE) {
			context.addAllUnextractedTermDescriptors(buildContext.getPseudoTerms());
		}
		description.toSPSSML_v17(sb, context, spssmlVersion);
		endTagXML( sb, "category" );
		sb.append('\n');

		for( Category_MR subcat : getSubcats() ){
			if (!config.isIncludeForceInsOuts() && subcat.isForceInOrOut()) {
				continue;
			}
			subcat.toSPSSML_v17_flatCategoriesR(sb, categoryPath, context, buildContext, spssmlVersion, config);
		}
	}
	
	static public Category_MR fromSPSSML( SPSSMLCategoryBean catBean ) throws DescriptorParseException {
    	Category_MR cat = new Category_MR();
    	cat.setName( catBean.getName() );   	
    	cat.setId( catBean.getId() );   	 
    	cat.setDocId( catBean.getDocId() );
    	cat.setSort( catBean.getSort() );
    	// An empty time string becomes -1. A non-empty one must parse as a long, or Long.parseLong
    	// throws NumberFormatException.
    	cat.setModificationTime( catBean.getModificationTime().isEmpty()? -1L:Long.parseLong(catBean.getModificationTime()) );
    	cat.setCreationTime( catBean.getCreationTime().isEmpty()? -1L: Long.parseLong(catBean.getCreationTime()) );
    	String label = catBean.getLabel();
    	if( label != null ) cat.setLabel(label);
    	String annotation = catBean.getAnnotation();
    	if( annotation != null ) cat.setAnnotation(annotation);
    	String code = catBean.getCode();
    	if( code != null ) cat.setCode(code);
    	List< SPSSMLDescriptorsBean > descriptorss = catBean.getDescriptorss();
    	if( descriptorss != null && descriptorss.size() >0 ){
        	SPSSMLDescriptorsBean topLevelOR = descriptorss.get(0);
	    	// Under a top-level OR, each operand becomes its own descriptor. Any other operator is
	    	// read through the list form.
	    	if( topLevelOR.getOp().equals("OR") ){
	    		for(SPSSMLDescriptorsBean.FormTypePair descriptorFormType : topLevelOR.toUserForms() ){
	    			String descriptorForm = descriptorFormType.form;
	    			if( descriptorFormType.type == DescriptorType.SD ){
	        			cat.addDescriptor_catchErrors( descriptorForm, true);
	    			} else {
	        			cat.addDescriptor_catchErrors( descriptorForm, true );   						
	    			}
	    		}
	    	} else {
	    		boolean wantDescriptorsAsList = true;
	    		if (wantDescriptorsAsList) {
	    			for (String descriptor : topLevelOR.toUserFormList()) {
	    				cat.addDescriptor_catchErrors(descriptor, true);
	    			}
	    		} else {
	    			String ruleForm = topLevelOR.toUserForm();
	    			cat.addDescriptor_catchErrors( ruleForm, true );
	    		}
	    	}
    	}
    	for (SPSSMLCategoryBean subCatBean : catBean.getCategorys()) {
    		cat.addSubcat(Category_MR.fromSPSSML(subCatBean));
		}
    	return cat;
	}

	static int catIdCnt = 0;

	public CategoryInfo wrapForStorage() {
		CategoryInfo storageCategory = new CategoryInfo();
		return storageCategory;
	}

	/**
	 * Aggressively replace all the term descriptors in the tree wherever
	 * they are by more general ones, using the generalized terms of the context
	 * @param context
	 * @return the number of substitutions
	 * @throws CategoryBuilderException 
	 */
	public int generalizeAgressively(CategoryBuildContext context) throws CategoryBuilderException {
	
		Map< DescriptorExpr, Set< DescriptorExpr >> term2generalizations = new HashMap<>();
		int nbDescriptorsInTree = 0, nbSubstitutions = 0;
			try {
				nbDescriptorsInTree = generalizeAgressively_buildMap(context, term2generalizations);
				Map< DescriptorExpr, Integer > generalization2cnt = new HashMap<>();
				Set< DescriptorExpr > uniqueGeneralizations = new HashSet<>();
				for( Set< DescriptorExpr> generalizations : term2generalizations.values() ){
					int i=0;
					for( DescriptorExpr generalization : generalizations ){
						// A generalization is "unique" when it is the only candidate for at least
						// one term. Its count is the number of terms that list it. For example,
						// with a -> {x}, b -> {x, y} and c -> {y}, both x and y are unique and
						// each has count 2.
						if( i++ == 0 && generalizations.size() == 1) uniqueGeneralizations.add(generalization);
						Integer cnt = generalization2cnt.get( generalization );
						if( cnt == null ) cnt = 0;
						generalization2cnt.put( generalization, cnt + 1);
					}
				}
				Map< DescriptorExpr, DescriptorExpr > term2generalization = new HashMap<>();
				for( DescriptorExpr term : term2generalizations.keySet() ){
					DescriptorExpr bestGeneralization = selectMostFrequentGeneralization(term2generalizations.get(term),  generalization2cnt, uniqueGeneralizations);
					if( bestGeneralization != null ) term2generalization.put(term, bestGeneralization);
				}
				nbSubstitutions = generalizeAgressively_Substitute(context.getParams(), term2generalization, new HashSet<>() );
				
			} catch( StorageException e ){
				throw new CategoryBuilderException( e );
			}
			return nbSubstitutions;
		}

	/**
	 * @param generalizations
	 * @param generalization2cnt
	 * @param uniqueGeneralizations -- generalizations which are the only generalization of some term; they are preferred when present
	 * @return
	 */
	private DescriptorExpr selectMostFrequentGeneralization(Set< DescriptorExpr> generalizations, Map<DescriptorExpr, Integer> generalization2cnt, Set<DescriptorExpr> uniqueGeneralizations) {
		DescriptorExpr mostFrequentGeneralization = null;
		int maxCnt = 0;
		Set<DescriptorExpr> uniques = new HashSet<>();
		for (DescriptorExpr generalization:generalizations) {
			if (uniqueGeneralizations.contains(generalization)) {
				uniques.add(generalization);
			}
		}
		// Unique generalizations take priority, and the full set is used only when none of this
		// term's candidates is unique. The comparison is strictly greater, so on a tie the first
		// candidate the hash set yields wins, and that order is not fixed.
		Set<DescriptorExpr> candidates = uniques.isEmpty()? generalizations: uniques;
		for (DescriptorExpr generalization:candidates) {
			// Every candidate was counted while building generalization2cnt from the same sets, so
			// this unboxing never sees null.
			int cnt = generalization2cnt.get( generalization );
			if (cnt > maxCnt) {
				mostFrequentGeneralization = generalization;
				maxCnt = cnt;
				
			}
		}
		return mostFrequentGeneralization;
	}

	private int generalizeAgressively_buildMap(CategoryBuildContext context,
		Map<  DescriptorExpr ,Set<DescriptorExpr>> term2generalizations) throws StorageException {
		Language lang = context.getLanguage();
		CategoryParams params = context.getParams();
		// Only plain, non-wildcard term leaves are generalized. With patterns on, a term is
		// generalized only when its lead term's type is "Unknown".
		List< DescriptorExpr > initialDescs = getDescription().getTermsR( false );
		int nbDescriptorsR = initialDescs.size();
		for( DescriptorExpr descriptor : initialDescs ){
	          if( !descriptor. isTerm() ) continue;
	          if( descriptor.isWildCard() ) continue;
	          String term = descriptor.getValue();
	          if( params.usePatterns() ){ // Test if term to generalize is of Unknown type.
		          String topicType = "Unknown";
		          String termType = context.getLeadTermType( term );
		          if( termType == null || !termType.equals(topicType) ) continue;
	          }
	          Set<String> generalizedTerms = context.getGeneralizedTerms(params, term);
	          if( generalizedTerms != null && generalizedTerms.size() >0 ){
	                 // Only the most general forms are kept, so a term never maps to two
	                 // generalizations where one subsumes the other.
	                 Set<String> minimalForms = WildcardTermDescriptor.findMostGeneralDescriptorStrings(generalizedTerms, lang);
	                 if(minimalForms.size() < generalizedTerms.size()) {
	                	 int i = 1;
	                 }
	                 Set<DescriptorExpr> minimalTermExprs =  new HashSet<>();
	                 for (String minimalForm:minimalForms) {
	                	 DescriptorExpr minimalTErmExpr = CategoryDescription_MR.createTerm( minimalForm );
	                	 assert( minimalTErmExpr != null );
	                	 minimalTermExprs.add(minimalTErmExpr);
	                 }
	                 term2generalizations.put(descriptor, minimalTermExprs);
	          }
		}
		// Precedence makes this alsoGeneralizeSubcats() || (alsoExtendSubcats() &&
		// isGeneralizeWStar()). The same condition guards the substitution pass and
		// generalizeTerm2Type, and all three must stay identical. Otherwise the map built here
		// would cover categories that are never substituted, or the reverse.
		if( params.alsoGeneralizeSubcats() || params.alsoExtendSubcats() && params.isGeneralizeWStar()){
			for( Category_MR subCat : getSubcats() ){
				nbDescriptorsR += subCat.generalizeAgressively_buildMap( context, term2generalizations );
			}
		}
		return nbDescriptorsR;
	}

	private int generalizeAgressively_Substitute(CategoryParams params, Map< DescriptorExpr, DescriptorExpr > term2generalization, 
			Set<DescriptorExpr> used) throws StorageException {
		int nbSubstitutions = 0;
		// TODO needs to utilize used
		nbSubstitutions += getDescription().replaceLeafByLeafR( term2generalization );
		// Only categories where some leaf was replaced are marked modified and extended.
		if( nbSubstitutions > 0 ){
			setModified();
			setExtended( true );
		}
		if( params.alsoGeneralizeSubcats() || params.alsoExtendSubcats() && params.isGeneralizeWStar()){
            for( Category_MR subCat : getSubcats() ){
                nbSubstitutions += subCat.generalizeAgressively_Substitute( params, term2generalization, used );
            }
		}
		return nbSubstitutions;
	}

	public boolean isForceInOut() {
		// A force-in/out category is one whose docId is present but empty; a null docId does not
		// count.
		return docId != null && docId.isEmpty();
	}

	/**
     * @param descriptorsAlreadySeenInTree  -- descriptors already used in the tree
	 *  Adds subcats built from the specifics of the seeds of this category, then extends
	 *  either all subcats or only the added ones.
	 *  Answers TRUE iff some subcat has been added */
	boolean extendByAddingSubCats(CategoryBuildContext context, Set<String> descriptorsAlreadySeenInTree) throws CategoryBuilderException {
		boolean haveAddedSubcats = false;
		context.getParams().startFromUnused();
		Set<DescriptorExpr> seeds = getExtendSeeds(context.getParams());
			
		Set< Category_MR > addedSubcats = new HashSet<>();
		for (DescriptorExpr seed:seeds) {
			// canAddDescriptor also records an accepted seed in the seen-set. A rejected seed is
			// removed from this newly created category, but it is still used below to look up
			// specifics.
			if (this.isNewlyCreated() ) {
				if (!canAddDescriptor(seed, context, descriptorsAlreadySeenInTree)){
				  getDescription().removeDescriptor(seed);
				} 
			}
			List< DescriptorExpr > subcatSeeds = selectSubcategorySeedsForExtend(this.getName().toLowerCase(), seed,  context, descriptorsAlreadySeenInTree);
			
			for (DescriptorExpr subcatSeed:subcatSeeds) {
				if (subcatSeed.toString().equals("cheddar")) {
					int i =1;
				}
			    
				Category_MR existingSubcat = getChildNamed(subcatSeed.getValue());
			    if (existingSubcat == null) {
			    	Category_MR addedSubcat = makeSubCategory( subcatSeed);
				    try {
						if (subcatSeed.isTL()) {
							// Seed is a TL, expression or term
							String leadTL = subcatSeed.toString_NoBrackets();
							Set<String> leadTLs = context.getEquOfTerms(leadTL);
							if (!leadTLs.isEmpty()) {
								// take first term
								leadTL = leadTLs.iterator().next();
							}
							List<String> ORExpr = context.getEquivalenceClassAsORExpr( DescriptorExpr.wrapWithSquareBrackets(leadTL));
							// Only an equivalence class with two or more members replaces the new
							// subcat's description with an OR. An empty or single-member class
							// leaves the seed as the descriptor.
							if (!ORExpr.isEmpty() && ORExpr.size() != 1){ //We donot use equivalence  unary classes
								String ORstring = DescriptorParser.makeORString(ORExpr);
								addedSubcat.getDescription().clear();
								addedSubcat.addDescriptor(ORstring);
							}
						}								
					} catch (StorageException e) {
						throw new CategoryBuilderException(e);
					} catch (DescriptorParseException e) {
						throw new CategoryBuilderException(e);
					}
			    	addedSubcats.add(addedSubcat);
					haveAddedSubcats = true;
					continue;
			    }
			    // A seed whose name matches an existing child is attached to it only when merging
			    // is enabled; otherwise it is ignored.
			    if( context.getParams().isMergeCategories() ){
			    	existingSubcat.getDescription().addDescriptorExpr( subcatSeed );
					addedSubcats.add( existingSubcat );
			    }
			}
		}
		// With alsoExtendSubcats, every child is extended recursively, the new ones included.
		// Otherwise only the subcats added or merged in this call are extended.
		if( context.getParams().alsoExtendSubcats() ){
			for( Category_MR subcat : getSubcats() ){
				if( !subcat.extendByAddingSubCats(context, descriptorsAlreadySeenInTree) ) continue;
				haveAddedSubcats = true;
			}
		} else {
			for( Category_MR subcat : addedSubcats){
				if (subcat.getName().equals("[juice choices+need more]")) {
					 int i =1;	
				}
				if( !subcat.extendByAddingSubCats(context, descriptorsAlreadySeenInTree) ) continue;
				haveAddedSubcats = true;
			}
		}
		return haveAddedSubcats;
	}


	
	/**
     * Answers the set of seeds Expression to be added as subcategories of this node
     * 
	*/
	Set< DescriptorExpr > getExtendSeeds(CategoryParams params) {
		Set< DescriptorExpr > seeds = new HashSet<>();
		CategoryDescription_MR description = getDescription();
		if( description == null ||description.isEmpty() ) return seeds; 
		else {
		    Set< DescriptorExpr > terms = new HashSet<>();
		  	Set< DescriptorExpr> seqs = new HashSet<>();
			Set< String > seqTerms = new HashSet<>();
		  	// A term that also occurs inside any TL is not a seed by itself, because the TL
		  	// already covers it. TLs containing a wildcard are never seeds, but their terms still
		  	// suppress the standalone term. For example, with descriptors pear, apple and
		  	// [apple+juice], the seeds are pear and [apple+juice].
		  	for( DescriptorExpr tl : description.getTLsR() ){
		  		boolean tlContainsWildCard = false;
		  		for( DescriptorExpr term : tl.getTermsR( true )){
		  			 if( term.isWildCard() ) tlContainsWildCard = true;
	  				 seqTerms.add( term.getValue() );
		  		}
		  		if( !tlContainsWildCard ){
		  			seqs.add( tl );
		  		}
		  	}
		  	for( DescriptorExpr expr : description.getTermsR( false )){
		  		assert !expr.isWildCard();
		  		terms.add( expr );
		  	}
		  	
		  	for( DescriptorExpr term : terms ){
		  		
		  		if( !seqTerms.contains( term.getValue() ) ) seeds.add( term );
		  	}
		  	seeds.addAll(seqs);

			return seeds;
		}
	}

	
	/**
	 * Answers the extend seeds of this category, if selected and its description is free of AND NOT,
	 * together with those of its non-deleted descendants
	 */
	Set< DescriptorExpr > getExtendSeedsR( TermGraph ontology, CategoryParams params ) {
		Set< DescriptorExpr > seeds = new HashSet<>();
		// Only selected categories whose description contains no AND NOT contribute seeds; their
		// descendants are still visited.
		if( isSelected() && getDescription().isAndNotFreeR() ){
			seeds.addAll(getExtendSeeds( params));
		}
	    for( Category_MR subCat : getSubcats() ){
	      	if( subCat.isDeleted() ) continue; 
	    	seeds.addAll(subCat.getExtendSeedsR( ontology, params));
	    }
	    return seeds;
	}
	
	

	void extendFromNameR(CategoryBuildContext context) {
		if( isDust() ) return;
		else {
			if( !isRoot() ){
				extendFromName(context);
			}
			for( Category_MR subCat : getSubcats() ){
				if( subCat.isDeleted() ) continue; 
				subCat.extendFromNameR(context);
			}
		}
	}

	void extendFromName(CategoryBuildContext context) {
		if( !isSelected() ) return;
		CategoryParams params = context.getParams();
		if (!params.wantToExtendNameOrAnnotation()) return; 
		// An unchanged category is extended only if its description is empty or extending from the
		// import is requested.
		if (!(isModified() || isNewlyCreated())) {
			if (!(hasEmptyDescription() || params.wantToExtendFromImport())) return;
		}
		String text = "";
		if (params.wantToExtendFromAnnotation()) {
			text = getAnnotation();
		}
		// Annotation text and name are concatenated with no separator between them.
		if (params.wantToExtendFromName()) text += this.getName();
		boolean descriptorsAssigned = false;
		if (params.usePatterns()) {
			List<DescriptorExpr> descriptors = new ArrayList<>();
		}
		if (descriptorsAssigned) {
			assert isModified();
	      	setModified();
		}
	}


	// ---------------------------------------------------------------------
	/**
	 *  Generalizes and simplifies this category descriptors, if this category
	 *  is selected, modified or newly created.
	 */
	void generalizeAndSimplify( CategoryBuildContext context) throws CategoryBuilderException {
		assert !isDeleted();
		assert !isRoot();
		assert !isDust();
		assert( isSelected() || isModified() || isNewlyCreated());
		
		CategoryParams params = context.getParams();		
	   if( isDeleted() ) return;
		if( isRoot() ) return;
		if( isDust() ) return;
		
		if( !(isSelected() || isModified() || isNewlyCreated())) return;
		
		boolean bMustBeConsistant = true; // One do not want to over-generalize
		params.startFromUnused();
		
        	boolean ignoreDiacritics= true;
				int nbGeneralized = generalize(context);
				if( nbGeneralized > 0 ){
					setModified();
				}
				
				// We have reinserted lost terms into ORs from the previous 
				// Calls and we need to reduce them before factorizing OR
				if (isModified() || nbGeneralized >0) {
					getDescription().reduceOrSomethingOr();
				}
				
			if (isModified() 
	    				|| isNewlyCreated()) {
					
				cleanupAndSimplify(params);
			}
	}
	
	
	/**
	 *  Recursively generalizes and simplifies the descriptors of this category and its descendants
	 */
	void generalizeAndSimplifyR( CategoryBuildContext context) throws CategoryBuilderException {
		if( isDust() || isDeleted() ) return;

		if( ( isSelected() || isModified() || isNewlyCreated())
				&& 	!isRoot() ) {
			generalizeAndSimplify( context);
		}
		
	   for( Category_MR subCat : getSubcats() ){
		   subCat.generalizeAndSimplifyR( context);
	   }
	}
	
    /** Generalizes the descriptors aggressively, then terms to types when patterns are used
     *  @return the number of generalized terms
     * @throws CategoryBuilderException */
	public int generalize(CategoryBuildContext context) throws CategoryBuilderException {
		assert !isDust();
		CategoryParams params = context.getParams();
		int nbTermsGeneralized = generalizeAgressively(context);    
		if ((params.isGeneralizeTerm2Type() && (params.usePatterns()))) {
            Map< DescriptorExpr, String > term2typeName = new HashMap<>();
            generalizeTerm2Type( context,
                                   term2typeName);

	    } 
		return nbTermsGeneralized;

	}

	
	
	/**
	 *  Returns TRUE iff descriptor has been generalized
	 * @param context
	 * @param term2typeName
	 * @throws CategoryBuilderException 
	 */
	boolean generalizeTerm2Type( 
			CategoryBuildContext context,
			Map< DescriptorExpr, String > term2typeName) throws CategoryBuilderException{
		assert !isDust();
		CategoryParams params = context.getParams();
		int minTypeFreqInDescription = 1; // Minimun number of terms with the same type to trigger the replacement 
		boolean bGeneralized = false;
		
		getDescription().getTermsGeneralizableToType( context, term2typeName );
		
		if( params.alsoGeneralizeSubcats() || params.alsoExtendSubcats() && params.isGeneralizeWStar()){
			for( Category_MR subCat : getSubcats() ){
	            if( subCat.generalizeTerm2Type( context, term2typeName )) bGeneralized = true; 
			}
		}
		
		Map< String, Integer > typeCount = new HashMap<>();
        Map< String, DescriptorExpr > typeName2type = new HashMap<>();
		// term2typeName is shared across the recursion, so type counts span every category
		// visited.
		for( DescriptorExpr term : term2typeName.keySet() ){
			String typeName = term2typeName.get( term );
			Integer cnt = typeCount.get( typeName );
			if( cnt == null ) cnt = 0;
	        typeCount.put( typeName, ++cnt );
            DescriptorExpr type = null;
           
			try {
				type = new DescriptorExpr(DescriptorExpr.ExprType.TYPE, typeName);
	            typeName2type.put( typeName, type );
			} catch (DescriptorParseException e) {
				e.printStackTrace();
			}
		}
		Map< DescriptorExpr, String > generalizableTermsWithTypes = new HashMap<>();
		for( DescriptorExpr term : term2typeName.keySet() ){
			String typeName = term2typeName.get( term );
			// With the threshold at 1, every term that has a type qualifies for replacement.
			if (typeCount.get( typeName) >= minTypeFreqInDescription ) {
				generalizableTermsWithTypes.put( term, typeName);	
			}
		}
        for( DescriptorExpr term : generalizableTermsWithTypes.keySet() ){
			String typeName = generalizableTermsWithTypes.get(term);
	        assert ( typeName != null );
	        DescriptorExpr type = typeName2type.get( typeName );
			boolean bTLContext = false;
			if( getDescription().replaceLeafByLeafForGeneralizeR( term, type, bTLContext ) > 0 ){
        		bGeneralized = true;
			}
		}
		
		
		return bGeneralized;
	}

	/**
	 *  Returns TRUE iff descriptor has been generalized; never generalizes for now
	 * @throws GrouperException 
	 */
	boolean generalizeWStar(CategoryParams params, boolean ignoreDiacritics) throws GrouperException{
		assert !isDust();
		params.startFromUnused();
		boolean bGeneralized = false;
		
		return bGeneralized;
	}

	

	/** Recursively factorize the descriptions of this category and its descendants */
	void factorizeDescriptionsR(){
		assert !isDust();
		if( isDust() ) return;
		
		// Children are factorized before this category.
		for( Category_MR subCat : getSubcats() ){
			subCat.factorizeDescriptionsR();
		}
        getDescription().factorizeR();
	}

	void noTLsubTLsR(){
	    getDescription().noTLsubTLsR();
		for( Category_MR subCat : getSubcats() ){
			subCat.noTLsubTLsR();
		}
	}

	void promoteSeqToAndR(){
	    getDescription().promoteSeqToAndR();
		for( Category_MR subCat : getSubcats() ){
			subCat.promoteSeqToAndR();
		}
	}

	@Override
	public String toString() {
		return "Category_MR [name=" + name + ", id=" + id + ", path=" + path + ", extended=" + extended
				+ ", description=" + description + ", children=" + getSubcats() + ", parent="
				+ (parent==null? null:parent.getId()) + ", initialNbSubCats=" + initialNbSubCats + ", status=" + status
				+ ", dust=" + dust + ", isSelected=" + isSelected + "]";
	}

	
	
	@Override
	public List<Category_MR> getSubcats(){
		 // The empty list is immutable, so children must be added through addSubcat.
		 return ( subcats == null )? Collections.emptyList() : subcats;
	}

	public int getNbSubcats(){
		return ( subcats == null )? 0 : subcats.size();
	}

	
	@Override
	public int calculateNbSubcatsR() {
		List< Category_MR > subcats = getSubcats();
		if( subcats == null || subcats.isEmpty() ) return 0;
		int nbSubcatsR = subcats.size();
		for( Category_MR subcat : subcats ){
			nbSubcatsR += subcat.calculateNbSubcatsR();
		}
		return nbSubcatsR;
	}
	
	@Override
	public boolean addSubcat( AbstractCategory absSubCat ){
		clearSubcatCounts();
		if( subcats == null ) subcats = new ArrayList< Category_MR>();
		// Only Category_MR instances are accepted; anything else throws ClassCastException. The
		// subcat is not removed from a previous parent's list.
		Category_MR subCat = ( Category_MR )absSubCat;
		subCat.setParent(this);
		subCat.setParentId(getId());
		return subcats.add(subCat);
	}

	public boolean removeSubcat( Category_MR subCat ){
		clearSubcatCounts();
		if( subcats == null ) return false;
		// The parent link is cleared even when the subcat is not in this list.
		subCat.setParent(null);
		return subcats.remove(subCat);
	}

	@Override
	public List< String > getMatches() {
		return Collections.emptyList();
	}

	@Override
	public boolean addDescriptor( String descriptor ) throws DescriptorParseException {
		return addDescriptor( descriptor, true );
	}

	public boolean addDescriptor( String descriptor, boolean duplicatesAllowed ) throws DescriptorParseException {
		clearDescriptorCounts();
		return getDescription().addForm( descriptor, duplicatesAllowed );
	}
	
	
	/** Basically a non throwable version of addDescriptor */
	public boolean addDescriptor_catchErrors( String descriptor, boolean duplicatesAllowed ){
		try {
			return getDescription().addForm( descriptor, duplicatesAllowed );
		} catch( DescriptorParseException e ){
        	logger.error( "Unable to parse descriptor " + descriptor + " :" + e );
		}
		return false;
	}
	
	public boolean addDescriptorAsTerm(String term, boolean duplicatesAllowed)
			throws DescriptorParseException {
		// We call addDescriptor to maintain does side stuff like clearDescriptorCounts
		String termWithBackslashes = DescriptorExpr.backslashOperatorChars(term);
		// Operator characters are backslashed, so the term parses as one literal term.
		return addDescriptor( termWithBackslashes, duplicatesAllowed );
	}

	/**
	 * Parse and handle escapes
	 */
	public boolean addDescriptorAsTL(String tl)
			throws DescriptorParseException {
		return addDescriptorAsTL(tl, true); 
	}
	
	public boolean addDescriptorAsTL(String tl, boolean duplicatesAllowed)
			throws DescriptorParseException {
		// We call addDescriptor to maintain does side stuff like clearDescriptorCounts
		String termWithBackslashes = StringUtil.escapeIfNotEscaped(tl, "!+&|()");
		return addDescriptor( termWithBackslashes, duplicatesAllowed );
	}
	
	@Override
	public List< String> getDescriptors(){
		CategoryDescription_MR description = getDescription();
		return description.getDescriptorsAsStrings(); 
	}

	@Override
	public List< DescriptorExpr> getDescriptorExprs(){
		CategoryDescription_MR description = getDescription();
		return description.getDescriptorExprs(); 
	}
	
	
	@Override
	public void setDescriptors( List< String > descriptors ) throws DescriptorParseException{
		clearDescriptorCounts();
		boolean duplicatesAllowed = true; // TODO what about importing from categories that are already multiresolution...
		// The description is replaced entirely. A descriptor that fails to parse is logged and
		// skipped, and the rest are kept.
		description = new CategoryDescription_MR();
		for( String descriptor : descriptors ){
			try {
				description.addForm(descriptor, duplicatesAllowed);
			} catch( DescriptorParseException e ){
	        	logger.error( "Unable to parse descriptor " + descriptor + " :" + e );
			}
		}
	}

	@Override
	public int getNbDescriptors(){
		// Unlike getDescription, this does not create a description when none exists.
		return ( description==null )? 0: description.getNbDescriptors();
	}

	@Override
	public int calculateNbDescriptorsR() {
		nbDescriptorsR = getNbDescriptors();
		for( Category_MR subcat : getSubcats() ){
			nbDescriptorsR += subcat.calculateNbDescriptorsR();
		}
		return nbDescriptorsR;
	}

	public int testCalc() {
		int nbDescsR = getNbDescriptors();
		for( Category_MR subcat : getSubcats() ){
			nbDescsR += subcat.getNbDescriptors();
		}
		return nbDescsR;
	}

	@Override
	public boolean addDescriptorFlag(DescriptorFlag descriptorFlag) throws DescriptorParseException {
		return false;
	}

	@Override
	public boolean addDescriptorType(String conceptDescriptorType) throws DescriptorParseException {
		return false;
	}


}

package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.StorageException;

import java.util.Iterator;
import java.util.List;

/**
 * Interface used to read category information from a datastore
 * 
 *
 */
public interface CategoryReader {

	/** Cancel the categories reading transaction.
	 * 
	 * @throws StorageException
	 */
	void close() throws StorageException;

	/**
	 *  Open the categories reading transaction.
	 * @throws StorageException
	 */
	void open() throws StorageException;


	/**
	 *
	 * @return an Iterator over the Categories in the datastore ( with the category tree structure, descriptors) 
	 *  with some key elements (name, path, id, subcatnames)
	 * @throws StorageException
	 */
	Iterator<CategoryInfo> getCategories() throws StorageException;

	/**
	 * 
	 * @return an Iterator<String> over all category names
	 * @throws StorageException
	 */
	Iterator<String> getCategoryNames() throws StorageException;
	
	/**
	 * Get the category tree for the category specified by name.
	 * 
	 * @param name
	 * @return category represented by name (should not be null) or null of not found.
	 * @throws StorageException
	 */
	CategoryInfo getCategory(String name) throws StorageException;
	
	/**
	 * Get the category tree for the category specified by name and the arguments in config.
	 * 
	 * @param name
	 * @param config mandatory
	 * @return a full category tree for the main category represented by name and its subtree 
	 * (with some key elements (name, path, id, subcatnames)  - independently of config...)
	 * @throws StorageException
	 */
	CategoryInfo getCategoryTree(String name, CategoryConfig config)
			throws StorageException;
	
	/**
	 * Returns the subcategory of categoryName matching subcatName
	 * 
	 * @param categoryName
	 * @param subcatName
	 * @return Subcategory of categoryName with name of subcatName
	 * @throws StorageException
	 */
	CategoryInfo getSubcatNamed(String categoryName, String subcatName)
			throws StorageException;

	/**
	 * @param name name of an existing Category
	 * @return Subcategory names of Category with name name // or Collections.emptyList() if no subcategories or if name if not a Category
	 * @throws StorageException
	 */
	List<String> getSubcategoryNames(String name) 
			throws StorageException;

	/**
	 * Check whether descriptor is in the category.
	 * 
	 * <p>Invokes <code>inCategory</code> except if the category is not present
	 * in the category reader, in which case <code>inRule</code> is invoked.
	 * 
	 * @param anchor
	 * @param category name (path) in which to check
	 * @return  true if descriptor matches a descriptor of the category or of a
	 * subcategory. If there is no corresponding category, check whether the descriptor
	 * is a rule in the rulebase defined by anchor.
	 * @throws  StorageException 
	 */
	@Deprecated
	boolean isDescriptor(Anchor anchor, String category) throws StorageException ;

	/**
	 * Check whether descriptor is in the category.
	 * 
	 * @param descriptor
	 * @return  true if descriptor matches a descriptor of the category.
	 * @throws  StorageException 
	 */
	boolean isInCategory(String descriptor) throws StorageException ;

	/**
	 * Check whether descriptor is in the rulebase.
	 * 
	 * @param descriptor must be <b>fully normalized</b>
	 * @return true if descriptor matches a rule in the rulebase.
	 * @throws  StorageException 
	 */
	boolean isInRule(String descriptor) throws StorageException ;

	/**
	 * @param category
	 * @return The category path of category, or null if category does not exist.
	 * @throws StorageException
	 */
	String getCategoryPath(String category)
			throws StorageException;

	/**
	 * @param category
	 * @return The storage generic info (ID, path, parent...) about the input category 
	 * @throws StorageException
	 */
	CategoryInfo getCategoryIdentity(String category)
			throws StorageException;

	/** 
	 * Options for displaying and constraining the category tree.
	 * 
	 *
	 */
	class CategoryConfig {

		public enum SortField{name, code, nbDescriptorsR, nbDescriptorsGenR , nbDocs, nbDocsR, NONE};
		public enum SortOrder{ascending, descending};

		/**The repository containing the category at the same path (which is relative) can differ*/
		public String repository = "";
		/** show the scores. */
		public boolean showScores = false;

		/** sort the tree. */
		public SortField sortField = SortField.name;
		/** define sort order, ascending when absent. */
		public SortOrder sortOrder = SortOrder.ascending;
		/** only generate tree of maxSubcategoryDepth size  */
		public int maxSubcategoryDepth = Integer.MAX_VALUE;

		public boolean showDescriptors = true;
		public boolean showDescriptorFlags = true;
		
		public boolean showId = true;
		public boolean showParentId = true;
		public boolean showNbDescriptors = true;
		public boolean showNbDescriptorsR = true;
		public boolean showSubcatIds = true;
		public boolean showSubcats = true;
		public boolean showNbSubcats = true;
		public boolean showNbSubcatsR = true;
		public boolean showNbAnnotationsR = true;
		public boolean showNbCodesR = true;    ;
		public boolean showConceptTypes = true;    ;
	}
}

package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;

/**
 * Interface to the datastore.  Provides write/update/delete methods for the nodes
 * (category and subcategory) entities.
 * 
 *
 */
public interface CategoryWriter {

	/**
	 * Open the category store for writing.  Subclasses should generally
	 * define explicit transaction boundaries in the open/close methods.  
	 * 
	 * <p>This can be used as a prelude to write/update/delete operations  
	 * @throws StorageException
	 */
	void open() throws StorageException;
	
	/**
	 * Close the category store for writing.   
	 * 
	 * <p>This ends write/update/delete operations  
	 * @throws StorageException
	 */
	 void close() throws StorageException;

	/**
	 * Write category object to datastore.  Client must throw exception if 
	 * write collides with an existing category. To modify an existing category,
	 * caller must issue an update call. 
	 * 
	 * @param categoryInfo
	 * @throws StorageException
	 */
	 void write(AbstractCategory categoryInfo) throws StorageException;
	
	/**
	 *  May require the category not exist in datastore before writing operation.  
	 *  The client determines the overwrite policy.
	 *  
	 * @param category
	 * @return persisted category instance with key attributes set
	 * @throws StorageException
	 */
	AbstractCategory update(AbstractCategory category) throws StorageException;

	/**
	 * Delete the category instance and all of its subcategories (recursively).
	 * @param categoryName
	 * @throws StorageException
	 */
	 void delete(String categoryName) throws StorageException;
	 
	 /**
	  * Delete all category instances known by writer.
	  * @throws StorageException
	  */
	 void deleteAll() throws StorageException;

	/**
	 * Store defines what is stored, e.g., Subcategory objects are stored and a Category
	 * with subcategories is stored as multiple Subcategory objects. 
	  
	 * @param category
	 * @param parentId can be null for root category 
	 * @return the category or subcategory
	 * @throws StorageException
	 */
	public  AbstractCategory writeOrUpdateCategoryTree(AbstractCategory category, String parentId) throws StorageException ;

	public  void writeOrUpdateCategoryTree(AbstractCategory category, AbstractCategory parent) 
		throws StorageException;

}

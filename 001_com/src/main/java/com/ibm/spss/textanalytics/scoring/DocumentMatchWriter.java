package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;

import java.util.Set;

import org.apache.lucene.index.IndexWriterConfig;

/**
 * Writes information related to document matches in a store  
 *
 */
public interface DocumentMatchWriter {

	/**
	 * Opens the store, if not already opened, creating it if necessary
	 * 
	 * @throws StorageException
	 */
	void open() throws StorageException;

	/**
	 * Opens the store, if not already opened, creating it if necessary, and using
	 * the mode specified
	 *  
	 * @param mode
	 * @throws StorageException
	 */
	void open(IndexWriterConfig.OpenMode mode) throws StorageException;

	/**
	 * Opens the store for append, must exist already
	 * 
	 * @throws StorageException
	 */
	void openForAppend() throws StorageException;

	/**
	 * Closes the store
	 * 
	 * @throws StorageException
	 */
	void close() throws StorageException;

	/**
	 * Commits the store
	 * 
	 * @throws StorageException
	 */
	void commit() throws StorageException;
	
	/**
	 * Writes a category entry
	 * 
	 * @param catId category ID 
	 * @param catPath category path
	 * @param docId document ID
	 * @param termMatches matching terms
	 * @param tlMatches text link matches
	 * @throws StorageException
	 */
	void writeCat (String catId, String catPath, String docId, Set<String> termMatches, Set<String> tlMatches) throws StorageException;

	/**
	 * Writes a descriptor entry
	 * 
	 * @param desc descriptor
	 * @param docId document ID
	 * @param termMatches matching terms
	 * @param tlMatches text link matches
	 * @throws StorageException
	 */
	void writeDesc(String desc, String docId, Set<String> termMatches, Set<String> tlMatches) throws StorageException;

}

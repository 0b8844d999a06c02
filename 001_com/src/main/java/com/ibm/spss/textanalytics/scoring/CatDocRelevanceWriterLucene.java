package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Class used to write Categories / Documents Relevance Score.
 *
 */
public class CatDocRelevanceWriterLucene extends StorageManagerLucene {

	/**
	 * Separator between the category identifier and the document identifier in the concatenated key "catId"__"docId".
	 */
	public static final String CAT_ID_DOC_ID_KEY_SEPARATOR = "__";

	private IndexWriter writer = null;
	private Analyzer analyzer;
	private String dirname = "catDocRelevance";

	/**
	 * Constructor.
	 * @param storagePath Directory containing the data.
	 * @throws StorageException Exception while accessing the directory.
	 */
	public CatDocRelevanceWriterLucene(String storagePath) throws StorageException
	{
		setStoragePath(storagePath); // This might throw a StorageException
	}
	
	/**
	 * Constructor.
	 * @param storagePath Directory containing the data.
	 * @param dirname Repository name.
	 * @throws StorageException Exception while accessing the directory.
	 */
	public CatDocRelevanceWriterLucene(String storagePath, String dirname) throws StorageException
	{
		setStoragePath(storagePath); // This might throw a StorageException
		this.dirname = dirname;
	}
	
	/**
	 * Opens the store with the specified mode.
	 * @param openMode OpenMode
	 * @throws StorageException Exception while opening the store.
	 */
	public void open(OpenMode openMode) throws StorageException {
		
		Path dirPath;
		Directory dir = null;
		
		try {
			dirPath = Paths.get(getStoragePath(), dirname);	
			dir = FSDirectory.open(dirPath);
			analyzer = new StandardAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);	
			iwc.setOpenMode(openMode);

			iwc.setMergePolicy(new LogByteSizeMergePolicy());

			writer = new IndexWriter(dir, iwc);		
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}	   

	}

	/**
	 * Opens the store, creating a new index.
	 * @throws StorageException Exception while opening the store.
	 */
	public void open() throws StorageException {
		open(OpenMode.CREATE);
	}

	/**
	 * Commits the modification into the store.
	 * @throws StorageException Exception while writing into the store.
	 */
	public void commit() throws StorageException {
		try {
			writer.commit();
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		} 
	}

	/**
	 * Opens the store for appending data.
	 * @throws StorageException Exception while opening the store.
	 */
	public void openForAppend() throws StorageException {	   		
		open(OpenMode.APPEND);
	}

	/**
	 * Closes the store.
	 * @throws StorageException Exception while closing the store.
	 */
	public void close() throws StorageException {

		if (writer != null)
		{
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}	
		}
	}


	/**
	 * Deletes all data from the store and commits the change.
	 * @throws StorageException Exception while accessing the store.
	 */
	public void deleteAll() throws StorageException {

		try {
			writer.deleteAll();
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);	
		}

	}

	/**
	 * Adds id data to the store.
	 * @param catId Category identifier.
	 * @param tadocId Identifier of the text analytics document.
	 * @param relevance Relevance score
	 * @throws StorageException Exception while writing into the store.
	 */
	public void write(String catId, String tadocId, String relevance) throws StorageException {

		String catIdDocIdKey = catId + CAT_ID_DOC_ID_KEY_SEPARATOR + tadocId;
		Document doc = new Document();
		// We set catIdDocId key as a Lucene Key to be able to seek on them
		doc.add(new StringField("catIdDocId",catIdDocIdKey, Field.Store.YES));
		doc.add(new StringField("relevance", relevance, Field.Store.YES));

		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);	
		}

	}
}

package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Class to read Categories / Documents Relevance Score.
 *
 */
public class CatDocRelevanceReaderLucene  extends StorageManagerLucene {
	
	private IndexReader indexReader = null;
	private String dirname = "catDocRelevance";
	private static final Logger logger = LogManager.getLogger(CatDocRelevanceReaderLucene.class.getName());
	
	/**
	 * Constructor.
	 * @param storagePath Directory containing the data.
	 * @throws StorageException Exception while accessing the directory.
	 */
	public CatDocRelevanceReaderLucene(String storagePath) throws StorageException{

		setStoragePath(storagePath);
	}

	// Check if the corresponding store exists in the specified folder
	
	/**
	 * Check if the corresponding store exists in the specified folder
	 * @param repository Repository where the store should be located.
	 * @return <code>true</code> if the store exists in the specified folder, <code>false</code> otherwise.
	 * @throws StorageException Exception while accessing the folder.
	 */
	public static boolean storeExists(String repository) throws StorageException  {
		Path dirPath = Paths.get(repository, "catDocRelevance");
		
		if (!dirPath.toFile().exists())
			return false;
		
		try {
			Directory directory = FSDirectory.open(dirPath);
			return DirectoryReader.indexExists(directory);	
		} catch (IOException e) {
			throw new StorageException("error while looking for index at " + dirPath + " : "+e);
		}
	}
	
	/**
	 * Closes the reader.
	 * @throws StorageException Exception while closing the reader.
	 */
	public void close() throws StorageException{
		try {
			if (indexReader != null)
				indexReader.close();
		} catch (IOException e) {
			throw new StorageException("error while closing " + dirname);
		}

	}
	
	/**
	 * Opens the reader
	 * @throws StorageException Exception while opening the reader.
	 */
	public void open() throws StorageException {
		Path dirPath = Paths.get(getStoragePath(), dirname);
		
		try {	
			Directory directory = FSDirectory.open(dirPath);			
			 indexReader = DirectoryReader.open(directory);
			 
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath);
		}
	}

	/**
	 * Returns the relevance score for the specified category and text analytics document.
	 * @param catId category identifier.
	 * @param taDocId Identifier of the text analytics document.
	 * @return the relevance score for the specified category and text analytics document.
	 * @throws StorageException Exception while accessing the data.
	 */
	public String getRelevance(String catId, String taDocId) throws StorageException {

		String catIdDocIdKey = catId + CatDocRelevanceWriterLucene.CAT_ID_DOC_ID_KEY_SEPARATOR + taDocId;
		try {			
			Terms terms = MultiTerms.getTerms(indexReader, "catIdDocId");
			if (terms == null)
				return null;
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact(new BytesRef(catIdDocIdKey)))   			
				return null;
		
			MultiBits.getLiveDocs(indexReader);
			PostingsEnum prevDocsEnum = null;
			PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);

			int docNum = Integer.MAX_VALUE;

			if ((docNum = docsEnum.nextDoc()) == PostingsEnum.NO_MORE_DOCS) 
				// We did not find the document
				return null;

			Document d = indexReader.document(docNum);
			return d.get("relevance");
		} catch (Exception e) {
			logger.info("getRelevance: " + e.getMessage());
			throw new StorageException(e);
		}

	}
}

package com.ibm.spss.textanalytics.docflag;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class DocFlagWriterLucene extends StorageManagerLucene{
	private Analyzer analyzer;
	private IndexWriter writer = null;
	private String dirname = "documentFlag";

	public DocFlagWriterLucene(String storagePath)throws StorageException{
		setStoragePath(storagePath);
	}
	
	public void deleteAll() throws StorageException
	{
	    try {
		writer.deleteAll();
		writer.commit();
	    }
	    catch(IOException ioe) {
	    	throw new StorageException(ioe);
	    }
	}

	/**
	 * PUBLIC : Open the Document Flag store
	 * @param append true to append to an existing store, false to create a new one
	 * @throws StorageException
	 */

	public void open(boolean append)throws StorageException{
		try{
			Path dirPath = Paths.get(getStoragePath(), dirname);   
		        // Handle the file store path...
			Directory dir = FSDirectory.open(dirPath);
			
			analyzer = new StandardAnalyzer();   
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE);
		
			iwc.setMergePolicy(new LogByteSizeMergePolicy());			
			
			writer = new IndexWriter(dir, iwc);
			
		}catch(IOException e){
			throw new StorageException("Storage exception: " + e);
		}
	}
	
	public void open() throws StorageException{
		open(true);
	}
	
	public void commit() throws StorageException{
		try{
		writer.commit();
		}catch(IOException e){
			throw new StorageException("Storage exception: " + e);
		}
	}
	
	public void openForAppend() throws StorageException{
		open(true);
	}
	
	public void close() throws StorageException{
		if (writer != null){
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		}
	}

	/**
	 * Write one row in the Document Flag index for a specific documentId and flag
	 * 
	 * @param docId  (Document ID)
	 * @param docFlag (flag to set for the document, Complete, Important, ...)
	 * @throws StorageException
	 */
	public void write(String docId, String docFlag) throws StorageException {

		Document doc = new Document();
		doc.add(new StringField("docId", docId, Field.Store.YES));
		doc.add(new StringField("docFlag", docFlag, Field.Store.YES));
		
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}
	
	/**
	 * Write flag changes to Index
	 * @param completeFlagDocIds 
	 * @param importantFlagDocIds
	 * @throws StorageException
	 */
	public void writeFlags(Set<String> completeFlagDocIds, Set<String> importantFlagDocIds) throws StorageException {
	    deleteAll();
	    for (String docId : completeFlagDocIds)
		write(docId, DocFlagAPI.DocFlags.COMPLETE.toString());
	    for (String docId : importantFlagDocIds)
		write(docId, DocFlagAPI.DocFlags.IMPORTANT.toString());
	}

	/**
	 * Update a flag for a specific TA Doc Id.
	 * 
	 * @param taDocId
	 * @param newFlag
	 * @throws StorageException
	 */
	public void updateFlag(String taDocId, String newFlag) throws StorageException
	{
	    Document replacementDoc = new Document();
	    replacementDoc.add(new StringField("docId", taDocId, Field.Store.YES));
	    replacementDoc.add(new StringField("docFlag", newFlag, Field.Store.YES));	    

	    try {
			writer.updateDocument(new Term("docId", taDocId), replacementDoc);
		} catch (IOException e) {
			throw new StorageException("Unable to update:" + e);
		}
	    
	}
}

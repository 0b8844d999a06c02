package com.ibm.spss.textanalytics.docflag;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Reads document flags from the Lucene index in the "documentFlag" folder under the storage path.
 * open() or ensureOpen() must run before getFlag or getFlaggedDocIds, since both use indexReader
 * directly.
 */
public class DocFlagReaderLucene extends StorageManagerLucene {
    private IndexReader indexReader = null;
    private String dirname = "documentFlag";
    
    public DocFlagReaderLucene(String storagePath)throws StorageException{
		setStoragePath(storagePath);
	}
    
	/**
	 * PUBLIC  : Open the Document Flag store
	 * @throws StorageException
	 */
	public void open()throws StorageException{
		// The folder name must match the one storeExists checks, which is written out separately
		// there.
		Path dirPath = Paths.get(getStoragePath(), dirname);   
	        // Handle the file store path...
    		try {
			Directory directory = FSDirectory.open(dirPath);	      
    			indexReader = DirectoryReader.open(directory); 
    		} catch (IOException e) {
			// The path is appended so the message shows which location could not be opened.
			throw new StorageException(e.getMessage() + " " + dirPath);
		}
	}
	
	/**
	 * Get Lucene Index reader
	 * @return
	 */
	public IndexReader getIndexReader()
	{
	    return this.indexReader;
	}
	
	/**
	 * PUBLIC static: When creating an index from a directory this is the process to check if the index exists
	 * @param repository
	 * @return
	 * @throws StorageException
	 */
	public static boolean storeExists(String repository) throws StorageException
	{
	  boolean bStoreExists = false;
	  
	  Path dirPath = Paths.get(repository, "documentFlag");   
	  // A missing folder returns false before any Directory is opened.
	  if (!dirPath.toFile().exists()){
		  return false;
	  }
	  
	  try {
		Directory directory = FSDirectory.open(dirPath);
		bStoreExists = DirectoryReader.indexExists(directory);
	  } catch (IOException e) {
		  throw new StorageException("error while looking for index at " + dirPath + " : " + e);
	  }	  
	  
		
	  return bStoreExists;
	}
	
	public boolean isOpen(){
		return indexReader != null;
	}
	
	public void ensureOpen()throws StorageException{
		if (indexReader == null){
			open();
		}
	}
	/**
	 * PUBLIC : Get the flag for a specified document
	 * @param taDocId
	 * @return
	 * @throws StorageException
	 */
	public String getFlag(String taDocId) throws StorageException
	{
	    try {
		    // Terms is null when no document has a docId field, for example an empty index, and
		    // the result is then null.
		    Terms terms = MultiTerms.getTerms(indexReader, "docId");
		    if (terms == null)
		    	return null;
		    
			TermsEnum termsEnum = terms.iterator();
			if (!termsEnum.seekExact(new BytesRef(taDocId)))
				return null;
			PostingsEnum docsEnum = null;
			PostingsEnum followDocs = termsEnum.postings(docsEnum);
			int docId;
			// Postings can include deleted rows, so only live documents count. Only the first live
			// match is read. If every match is deleted, the result is null, the same as an unknown
			// id.
			if ((docId = LuceneUtils.nextLiveDoc(followDocs, MultiBits.getLiveDocs(indexReader))) == DocIdSetIterator.NO_MORE_DOCS)
			    return null;
			else {
			    Document d = indexReader.document(docId);
			    String flag = d.get("docFlag");
			    return flag;
			}
	    }
	    catch(IOException ioe) {
	    	throw new StorageException(ioe);
	    }
	}
	
	/**
	 * Get the TA document IDs for the "complete"- and "important"-flagged documents
	 * 
	 * @param completeFlagDocIds
	 * @param importantFlagDocIds
	 * @throws StorageException
	 */
	public void getFlaggedDocIds(Set<String> completeFlagDocIds, Set<String> importantFlagDocIds) throws StorageException {
	    try {
		// With no docFlag terms, both sets are left exactly as the caller passed them.
		Terms terms = MultiTerms.getTerms(indexReader, "docFlag");
		if (terms == null)
			return;
		TermsEnum termsEnum = terms.iterator();
		if (termsEnum != null) {
			//get each flag type and populate the sets
			getDocIdsForFlag(termsEnum, DocFlagAPI.DocFlags.COMPLETE.toString(), completeFlagDocIds);
			getDocIdsForFlag(termsEnum, DocFlagAPI.DocFlags.IMPORTANT.toString(), importantFlagDocIds);			
		}
	    }
	    catch(IOException ioe) {
	    	throw new StorageException(ioe);
	    }		
	}

	/**
	 * Get the flagged doc store as a SPSS ML string
	 * 
	 * @return
	 * @throws StorageException
	 */
	public String toSPSSML() throws StorageException {
	    StringBuilder sb = new StringBuilder();
	    toSPSSML(sb);
	    return sb.toString();
	}
	
	/**
	 * Get the flagged doc store as a SPSS ML string in specified SB
	 * 
	 * @param sb
	 * @throws StorageException
	 */
	public void toSPSSML(StringBuilder sb) throws StorageException {
	    // A flag with no documents produces no lexGroup. Complete always comes before important.
	    // Document order inside a group follows HashSet iteration and is not stable between runs.
	    Set<String> completeFlagDocIds = new HashSet<String>();
	    Set<String> importantFlagDocIds = new HashSet<String>();
	    getFlaggedDocIds(completeFlagDocIds, importantFlagDocIds);
	    
	    if (!completeFlagDocIds.isEmpty()) {
	    	XMLUtils.startTagXML(sb, "lexGroup", "role", DocFlagAPI.SPSSML_LEXGROUP_ROLE_COMPLETE);
			sb.append("\n");
	    	
		    for (String docId : completeFlagDocIds) {
		    	XMLUtils.emptyTagXML(sb, "doc", "id", docId);
		    	sb.append("\n");
		    }
		    
		    XMLUtils.endTagXML(sb, "lexGroup");
		    sb.append("\n");
	    }
	    
	    if (!importantFlagDocIds.isEmpty()) {
	    	XMLUtils.startTagXML(sb, "lexGroup", "role", DocFlagAPI.SPSSML_LEXGROUP_ROLE_IMPORTANT);
			sb.append("\n");
	    	
	    	for (String docId : importantFlagDocIds) {
		    	XMLUtils.emptyTagXML(sb, "doc", "id", docId);
		    	sb.append("\n");
		    }
	    	
	    	XMLUtils.endTagXML(sb, "lexGroup");
	    	sb.append("\n");
	    }
	}

	/**
	 * Get doc ids for a specified flag
	 * 
	 * @param termsEnum
	 * @param flag
	 * @param docIds
	 * @throws IOException
	 */
	private void getDocIdsForFlag(TermsEnum termsEnum, String flag, Set<String> docIds) throws IOException {
	    // If the flag term is absent, the set is unchanged. Ids are added to whatever the set
	    // already holds.
	    if (termsEnum.seekExact(new BytesRef(flag))) {
			PostingsEnum docsEnum = null;
			PostingsEnum followDocs = termsEnum.postings(docsEnum);
			int docId = DocIdSetIterator.NO_MORE_DOCS;
			Bits liveDocs = MultiBits.getLiveDocs(indexReader); // the postings still hold the rows that updateFlag replaced
			while ((docId = LuceneUtils.nextLiveDoc(followDocs, liveDocs)) != DocIdSetIterator.NO_MORE_DOCS) {
			    Document d = indexReader.document(docId);
			    String taDocId = d.get("docId");
			    docIds.add(taDocId);
			}
	    }
	}
 	
	/**
	 * PUBLIC : Close store after read
	 * @throws StorageException
	 */
	public void close() throws StorageException{
    		try {
    			// Does nothing when the store was never opened.
    			if (indexReader != null){
    				indexReader.close();
    			}
		} catch (IOException e) {
			throw new StorageException("error while closing category");
		}

	}
}

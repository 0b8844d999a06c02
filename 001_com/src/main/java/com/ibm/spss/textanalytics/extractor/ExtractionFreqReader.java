/*
 * Reads a Lucene index stored in a subdirectory of the parent's storage path and yields one
 * TermInfo per live document. open builds the directory unless one was set earlier and opens a
 * reader; getSize and getTermInfosByFreq need that reader, and close releases it.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

public class ExtractionFreqReader {

	protected static Logger log = null;

	protected StorageManagerLucene parent = null; //parent store manager for storage path
    
	protected Directory directory = null; //Lucene directory
    protected DirectoryReader indexReader = null; //Lucene index for docs
    protected String dirName = null;  //directory name under parent store path
	
    public ExtractionFreqReader(StorageManagerLucene parent, String dirName) {
        this.parent = parent;
        this.dirName = dirName;
    }
   
    /**
     * Only takes effect if called before open, which otherwise opens a file-system directory at
     * the storage path.
     */
    public void setDirectory(Directory dir) throws StorageException {
    	this.directory=dir;
    }
    public void open() throws StorageException
    { 
    	//check or get directory
    	Path path = Paths.get(parent.getStoragePath(), dirName);	
		try{
			// A directory supplied through setDirectory is reused here instead of the path.
			if( directory == null)
				this.directory = FSDirectory.open(path);
			setIndexReader(DirectoryReader.open(directory)); 
     	 }catch (IOException e) {
     		 throw new StorageException("error while opening " + path );
     	 }
    }

    public void close() throws StorageException
    { 
    	try{
    		if( indexReader != null )
    			indexReader.close(); 
		}catch (IOException e) {
			throw new StorageException("error while closing " + File.separatorChar + dirName );
		} 
    }

    public boolean isOpen() {
        return indexReader != null;
    }
    
    public void setIndexReader(DirectoryReader indexReader) {
  		this.indexReader=indexReader;
  	}
  	public DirectoryReader getIndexReader() {
  		return indexReader;
  	}

    public int getSize() {
		 return indexReader.numDocs();
	 }
   /**
    * Shared read cursor; each call to getTermInfosByFreq resets it, so iterators from one reader
    * move through the same position.
    */
   private int docId=0;
   public Iterator<TermInfo> getTermInfosByFreq() {
	   	docId=0;
	    // Null when the index has no deletions, in which case every id below maxDoc is live.
	    final Bits liveDocs = MultiBits.getLiveDocs(indexReader);   	
	    Iterator<TermInfo> termIter=new Iterator<TermInfo>() {
			public boolean hasNext() {   		    		
	    		// Moves docId past deleted ids, for example with maxDoc 3 and doc 1 deleted,
	    		// hasNext at 1 advances to 2.
	    		while (docId < indexReader.maxDoc()){
	    			if (liveDocs == null || liveDocs.get(docId)) 
	    				return true;
		        	docId++;
		        }
	    		return false;
	    	}
			public TermInfo next() {
				Document d=null;
				try {
					// Reads the current id and then advances, so hasNext must run first to skip
					// deleted documents.
					d=indexReader.document(docId++);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The stored term fills the first two arguments; nbDoc and nbOcc are parsed from
				// their stored strings.
				return new TermInfo(d.get("term"), d.get("term"), Integer.parseInt(d.get("nbDoc")), Long.parseLong(d.get("nbOcc")), null);
			}
			public void remove() {
				throw new java.lang.UnsupportedOperationException("Not implemented");
			}
		};
		return termIter;
	}

 }

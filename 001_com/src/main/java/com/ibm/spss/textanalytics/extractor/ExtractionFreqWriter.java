/*
 * Stores term frequency records in a Lucene index, one document per term holding its form, type,
 * document count and occurrence count. The index lives either in memory or on disk under the
 * parent store's path plus a subdirectory name, chosen on the first open and kept for later opens.
 * Callers open the writer, call write for each term, then commit and close; write and commit use
 * the writer that open creates.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class ExtractionFreqWriter {
	private Analyzer analyzer;
	private IndexWriter writer = null;

	private String dirname = "link"; //directory name under parent store path
	private StorageManagerLucene parent = null; //parent store manager for storage path   
	private Directory directory = null; //lucene directory for disk or in memory storage

	public ExtractionFreqWriter(StorageManagerLucene parent, String dirname) {
		this.parent = parent;
		this.dirname = dirname;
	}

	public void open(boolean append) throws StorageException {
		try{
			//check or get directory
			if( directory == null ) {		
				// The directory is created only once, so reopening after close writes into the
				// same in-memory or on-disk index.
				if( parent.isStorageInMemoryMode() )
					directory = new RAMDirectorySerializable();
				else 
					directory = FSDirectory.open( Paths.get(parent.getStoragePath(), dirname) );
			} 
			analyzer = new StandardAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);	     
			// CREATE discards any existing index content, so open() starts empty while
			// openForAppend() keeps earlier terms.
			iwc.setOpenMode( ((append) ?  IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE));
			iwc.setMergePolicy(new LogByteSizeMergePolicy());
			writer = new IndexWriter(directory, iwc); 
	    } catch (IOException e) {
	        throw new StorageException("Storage exception: " + e);
		}
	}
	public void open() throws StorageException {
		open(false);
	}
	public void commit() throws StorageException {
		try {
			writer.commit();
		} catch (IOException e) {
	        throw new StorageException("Storage exception: " + e);
		}
	}
	public void openForAppend() throws StorageException {
		open(true);
	}
	/**
	 * Only the writer is closed; the directory stays set so a later open can reuse it.
	 */
	public void close() throws StorageException {
	   	if( writer!=null ) {
	    		try {
					writer.close();
				} catch (IOException e) {
        			throw new StorageException("Unable to close store:"+e);
				}
	    }
	}
	public void write(TermInfo termInfo) throws StorageException {
	   	write(termInfo.getForm(), termInfo.getType(), termInfo.getDocFreq(), termInfo.getTermFreq());
	}
	public void write(String term, String type, int nbDoc, long nbOcc) throws StorageException {
		Document doc=new Document();
 		// StringField indexes each value as one untokenized token, so a term like "new york"
 		// matches only as a whole; counts are stored as decimal text, e.g. 42 becomes "42".
 		doc.add( new StringField("term", term, Field.Store.YES) );
 		doc.add( new StringField("type", type, Field.Store.YES) ); 
 		doc.add( new StringField("nbDoc", Integer.toString(nbDoc), Field.Store.YES) );
 		doc.add( new StringField("nbOcc", Long.toString(nbOcc), Field.Store.YES) );
 		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:"+e);
		}
	}

}

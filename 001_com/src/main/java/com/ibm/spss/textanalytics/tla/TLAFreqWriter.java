/*
 * Stores term frequency records in a Lucene index, one document per term and type pattern holding
 * its document count and occurrence count. The parent storage manager decides whether the index
 * lives in memory or in a folder under its storage path. Callers open with open (which replaces
 * existing content) or openForAppend, call write for each record, then commit and close. Both
 * write and commit need an open writer.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;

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

public class TLAFreqWriter {
    
	/**
	 *  analyser to be used
	 */
	private Analyzer analyzer;
	/**
	 *   LUcene writer
	 */
	private IndexWriter writer = null;

	/**
	 *   name of the directory where the index files are created
	 */
     private String dirname = "link";

     private StorageManagerLucene parent = null;

     private Directory directory = null;

     /**
	 * Constructor
	 *
	 * @param parent
	 *            : storage manager giving the storage location and mode
	 * @param dirname
	 *            : name of the index directory
	 *
	 */

     public TLAFreqWriter(StorageManagerLucene parent, String dirname) {
         this.parent = parent;
         this.dirname = dirname;
     }
	/**
	 * Open the storages
	 *
	 * @param append
	 *            boolean indicating to open in append mode
	 * @throws StorageException
	 *             a storage exception
	 */
	public void open(boolean append) throws StorageException {
		try {

			// The directory is created only once, so reopening the writer on the same object
			// reuses the same in-memory or on-disk index.
			if (null == directory) {
				if (parent.isStorageInMemoryMode()) {
					this.directory= new RAMDirectorySerializable();
				} else {
					// The index folder is resolved as the storage path joined with dirname.
					directory = FSDirectory.open(Paths.get( parent.getStoragePath(), dirname));
				}
			}
			this.analyzer = new StandardAnalyzer();
			IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
			// CREATE discards any existing index, while CREATE_OR_APPEND keeps existing documents
			// and creates the index if none exists.
			iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE);
			writer = new IndexWriter(directory, iwc);
			iwc.setMergePolicy(new LogByteSizeMergePolicy()) ;

		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	
	/** open the repository, replacing any existing content
	 * @throws  StorageException thrown by open
	 */
	public void open() throws StorageException {
		open(false);
	}

        public void commit() throws StorageException {
            try{
               // Added documents only become durable and visible to readers after a commit.
               writer.commit();
           } catch(IOException e) {
                throw new StorageException("Storage exception: " + e);
            }
        }

	public void openForAppend() throws StorageException {
		open(true);
	}

	/* close the writer */
	 public void  close() throws  StorageException {
		 // Closing before open does nothing; the field is not cleared afterwards.
		 if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
		 }
	 }

	public void write(TLAInfo tlaInfo) throws StorageException {
		// Maps TLAInfo's document frequency to nbDoc and its global frequency to nbOcc.
		write(tlaInfo.getTermPattern(), tlaInfo.getTypePattern(), tlaInfo.getDocFreq(), tlaInfo.getGlobalFreq());
    }

    public void write(String termPattern,
                      String typePattern,
                      int nbDoc,
                      long nbOcc) throws StorageException {
		Document doc = new Document();
		// StringField indexes the whole value as one token, bypassing the analyzer, so lookups
		// must match the full pattern exactly.
		doc.add(new StringField("term", termPattern, Field.Store.YES));
		doc.add(new StringField("type", typePattern, Field.Store.YES));
		// Counts are stored as decimal text, for example 12 becomes "12", so they compare as
		// strings, not numbers.
		doc.add(new StringField("nbDoc", Integer.toString(nbDoc), Field.Store.YES));
		doc.add(new StringField("nbOcc", Long.toString(nbOcc), Field.Store.YES));
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}

     }



}

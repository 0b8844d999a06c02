/*
 * Builds the "descriptorMatch" Lucene index that DescriptorMatchReaderLucene reads: one index
 * document per descriptor, with the descriptor as an exact-match "desc" term and its matched
 * document ids as the term-vector field "docIds". open or openForAppend must run first to create
 * the IndexWriter. writeDesc adds a descriptor, updateDesc replaces the entry with the same
 * descriptor, and commit or close makes the writes durable. The id list reaches the index through
 * the shared ListAnalyzer rather than the field text, so documents must be built and indexed one
 * descriptor at a time.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.lucene.ListAnalyzer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Store for the descriptors 
 * and the matching document ids for each descriptor.
 * 
 * A store can be read with {@link DescriptorMatchReaderLucene}.
 */
public class DescriptorMatchWriterLucene extends StorageManagerLucene {
	  public static final char LIST_SEPARATOR_CHAR = ',';
	  private ListAnalyzer docIdsAnalyser;

	private IndexWriter writer = null;
	private String dirname = "descriptorMatch";
    /**
     * Shared by every "docIds" field; storing term vectors is what lets the reader list a
     * document's ids with getTermVector.
     */
    private static FieldType termVectorFieldType = new FieldType();
    
    static {
        termVectorFieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
        termVectorFieldType.setStored(true);
        termVectorFieldType.setTokenized(true);
        termVectorFieldType.setStoreTermVectors(true);             
    }


	/**
	 * Instantiates a DescriptorMatchWriterLucene
	 */
	public DescriptorMatchWriterLucene(String storagePath) throws StorageException {
		setStoragePath(storagePath);
	}
	
	/**
	 * CREATE replaces any index already in the folder.
	 */
	public void open() throws StorageException {
		open(IndexWriterConfig.OpenMode.CREATE);
	}
		
	public void open(IndexWriterConfig.OpenMode openMode) throws StorageException {
		try {
			Path dirPath = Paths.get(getStoragePath(), dirname);
			Directory dir = FSDirectory.open(dirPath);
			
			docIdsAnalyser = new ListAnalyzer();
	    	Map<String, Analyzer> analyzerPerField = new HashMap<String,Analyzer>();
		    // KeywordAnalyzer keeps each whole value as a single token, and it is also the
		    // fallback for any field not named here.
		    analyzerPerField.put("desc", new KeywordAnalyzer());
		    analyzerPerField.put("docIds", docIdsAnalyser);
		    PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);			
			IndexWriterConfig iwc = new IndexWriterConfig(aWrapper);			
			
			// With APPEND, Lucene fails when the folder holds no index yet, and that failure
			// surfaces as a StorageException.
			iwc.setOpenMode(openMode);
			// Picks segments to merge by their size in bytes.
			iwc.setMergePolicy(new LogByteSizeMergePolicy());
			writer = new IndexWriter(dir, iwc);
			
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

	public void commit() throws StorageException {
			try {
				// Only committed changes become visible to readers opened afterwards.
				writer.commit();
			} catch (IOException e) {
				throw new StorageException("Storage exception: " + e);
			}
	}

	public void openForAppend() throws StorageException {
		open(IndexWriterConfig.OpenMode.APPEND);
	}

	public void close() throws StorageException {
    	if (writer != null) {
			try {
				writer.close();
	        } catch (IOException e) {
	            throw new StorageException("Unable to close store:" + e);
	        }		
    	}
	}
	
	public void writeDesc(String descriptor, Collection<String> matchedDocIds) throws StorageException {
		Document doc = makeDocument(descriptor, matchedDocIds);
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}


	private Document makeDocument(String descriptor, Collection<String> matchedDocIds) {
		Document doc = new Document();		
		doc.add(new StringField("desc", descriptor, Field.Store.YES));
		String matchedDocIdsList = ""; // document ids are passed to the analyser of the field "docIds"
		
		// The ids sit in the one analyser instance, so each call replaces the previous list, and
		// this document must be added or updated before the next makeDocument call.
		docIdsAnalyser.setValues(matchedDocIds);
		doc.add(new Field("docIds", matchedDocIdsList, termVectorFieldType));
		return doc;
	}

	public void updateDesc(String descriptor,  Set<String> matchedDocIds) throws StorageException {
		Document doc = makeDocument(descriptor, matchedDocIds); 
		try {
			// Lucene deletes every document whose "desc" term equals descriptor and adds the new
			// one in one step; with no match this is just an add.
			writer.updateDocument(new Term("desc", descriptor), doc);
		} catch (IOException e) {
			throw new StorageException("Unable to update:" + e);
		}
		
	}
	
}

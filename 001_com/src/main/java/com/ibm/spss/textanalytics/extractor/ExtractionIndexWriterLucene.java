/*
 * Builds a Lucene index of documents with their extraction results, one index per indexName, kept
 * in memory or under the parent storage path. A single Document with docid, userdocid and content
 * fields is refilled for each input. XtrAnalyzerForIndexer, fed that document's extraction
 * records, tokenizes the content and reports how many elements it indexed, which is summed into a
 * running total. Callers open before indexing or merging, then close; serialize and the merge
 * methods copy whole indexes between writers and stores.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer.XtrAnalyzerForIndexer;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class ExtractionIndexWriterLucene implements ExtractionWriter {
	
	private static final Logger log=LogManager.getLogger(ExtractionIndexWriterLucene.class.getName());

	private StorageManagerLucene parent=null; 
	private String indexName=null;
	
	private Directory directory=null;
	private IndexWriter writer=null;
	private XtrAnalyzerForIndexer analyzer=null;
	private FieldType fieldTypeContent=null;
	
	private long totalElemIndexed=0;

	private Document doc=null;
	private StringField fieldDocId=null;	
	private StringField fieldUserDocId=null;
	private Field fieldContent=null;
	
	public ExtractionIndexWriterLucene(StorageManagerLucene parent, String indexName) {
		this.parent=parent;		
		this.indexName=indexName;
		// Content is indexed with frequencies, positions and offsets and keeps term vectors with
		// positions, offsets and payloads; the raw text is stored only for the extractedterm and
		// leadterm indexes, matched case-insensitively.
		fieldTypeContent = new FieldType();	
		fieldTypeContent.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
		if( indexName.equalsIgnoreCase("extractedterm") || indexName.equalsIgnoreCase("leadterm") ) 
			fieldTypeContent.setStored(true);					   
		else 
			fieldTypeContent.setStored(false);
		fieldTypeContent.setTokenized(true);
		fieldTypeContent.setStoreTermVectorPayloads(true);
		fieldTypeContent.setStoreTermVectors(true);
		fieldTypeContent.setStoreTermVectorPositions(true);					   
		fieldTypeContent.setStoreTermVectorOffsets(true);	
		
		// The Document and its three fields are built once and only their values change per call,
		// so each indexOneDoc overwrites the previous document's values before adding.
		doc=new Document();
		fieldDocId=new StringField("docid", "0", Field.Store.YES);
		fieldUserDocId=new StringField("userdocid", "", Field.Store.YES);
		fieldContent=new Field ("content","", fieldTypeContent);
		
		doc.add(fieldDocId);
		doc.add(fieldUserDocId);
		doc.add(fieldContent);
	}

	public void setDirectory(Directory directory) {
		this.directory=directory;
	}
	
	/**
	 * Open for write
	 */
	@Override
	public void open() throws IOException {	
		// A directory supplied through setDirectory takes precedence; otherwise memory mode or the
		// indexName subdirectory of the storage path is used.
		if( directory == null)
			if( parent.isStorageInMemoryMode())
				directory = new RAMDirectorySerializable();
			else
				directory = FSDirectory.open(Paths.get(parent.getStoragePath(), indexName));
		analyzer= new XtrAnalyzerForIndexer(indexName);
		IndexWriterConfig iwc = new IndexWriterConfig(analyzer);		
		// The mode is always CREATE, so opening over an existing on-disk index discards its
		// contents.
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		iwc.setMergePolicy(new LogByteSizeMergePolicy());
		writer=new IndexWriter(directory, iwc);		 
	}
	
	/**
	 * Close for write
	 */
	@Override
	public void close() throws IOException {
		if (writer!=null)
			writer.close();
	}
	@Override
	public void delete() throws IOException {
		// The on-disk folder is deleted only while no directory has been set or opened and storage
		// is on disk; once open has run, directory is non-null and nothing is removed.
		if (directory==null && !parent.isStorageInMemoryMode())
	       FileUtils.deletePath(parent.getStoragePath() + File.separatorChar + indexName, true);
      }
	
	/**
	 * Index one document
	 * @param xtrResult
	 * @param docId
	 * @param docContent
	 */
	@Override
	public void indexOneDoc(XtrResult xtrResult, String docId, String docContent) throws IOException {
		throw new RuntimeException();
	}
	@Override
	public void indexOneDoc(XtrResult xtrResult, Long docId, String userDocId, String docContent) throws IOException {
		log.debug("TLAIndexWriterLucene indexOneDoc indexName=" + indexName + " docContent=" + docContent + " - " + docId);
		// The records are handed to the analyzer before addDocument because the analyzer tokenizes
		// the content during that call; its element count is read afterwards and added to the
		// total.
		Iterator<XtrRecordApi> xtrRecords = xtrResult.getXtrRecords();
		analyzer.setXtrRecords(xtrRecords);	
		fieldDocId.setStringValue(Long.toString(docId));
		fieldUserDocId.setStringValue(userDocId);
		fieldContent.setStringValue(docContent);		
		writer.addDocument(doc);
		totalElemIndexed+=analyzer.getTotalElemIndexed();
	}
	
	@Override
	public long getTotalElemIndexed() {
		return totalElemIndexed;
	}

    /**
     * Returns null unless the directory is an in-memory RAMDirectorySerializable.
     */
    public byte[] serialize() throws StorageException {
   	 byte[] bytes = null;
   	 if (directory instanceof RAMDirectorySerializable) {
   		 try {
 			bytes=((RAMDirectorySerializable) directory).toBytes();
 		} catch (IOException e) {
 			throw new StorageException("error when merging Term Index\n caused by " + e);
 		}
   	 }
   	 return bytes;
    }
    public void merge(byte[] bytes) throws StorageException {
   	 // Rebuilds an in-memory directory from bytes as produced by serialize and copies its segments
   	 // into this writer's index.
   	 RAMDirectorySerializable ramdir = new RAMDirectorySerializable(bytes);
   	 try {
			writer.addIndexes(new Directory[]{ramdir});
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by " + e);
		}
    }
    public void merge(String repositoryPath) throws StorageException {
		try {
			// Reads the index of the same indexName under another repository path; the source is
			// closed only when addIndexes succeeds.
			Directory dirToMerge=FSDirectory.open( Paths.get( repositoryPath, indexName ) );
			writer.addIndexes(new Directory[] {dirToMerge});
			dirToMerge.close();
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by " + e);			
		} 
    }

    public void merge(Directory directory) throws StorageException {
		try {
			//Merge to current index writer 
			writer.addIndexes(new Directory[] {directory});
			// The supplied directory is closed after a successful merge, so the caller must not
			// reuse it.
			directory.close();
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by " + e);			
		} 
    }
	
    public Directory getDirectory() {
    	return directory;
    }
    
	
}

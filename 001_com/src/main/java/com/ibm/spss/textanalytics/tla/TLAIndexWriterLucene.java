/*
 * Builds a Lucene index of documents together with their TLA records, in memory or on disk. Call
 * open first: it picks the directory, creates the writer in CREATE mode and creates the analyzer.
 * indexOneDoc then fills one reused Document, hands the result's records to the analyzer before
 * adding it, and adds the analyzer's count to a running total. merge copies other indexes into the
 * open writer, serialize exports an in-memory index as bytes, and close releases the writer.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.tla.lucene.AnalyzerForIndexer.TlaAnalyzerForIndexer;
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

public class TLAIndexWriterLucene implements TLAWriter {

	private static final Logger log = LogManager
			.getLogger(TLAIndexReaderLucene.class.getName());

	private StorageManagerLucene parent = null;

	private String indexName = null;

	private Directory directory = null;

	private IndexWriter writer = null;

	private TlaAnalyzerForIndexer analyzer = null;

	/**
	 * Settings for the content field: stored and tokenized, with postings and term vectors that
	 * keep positions, offsets and payloads.
	 */
	private FieldType type = null;

	private int totalElemIndexed = 0;

	/**
	 * One Document and its three fields are built once and reused: each indexOneDoc overwrites
	 * their values before addDocument, so calls must not overlap.
	 */
	Document doc = null;
	Field fieldDocId = null;
	Field fieldUserDocId = null;
	Field fieldContent = null;

	public TLAIndexWriterLucene(StorageManagerLucene parent, String indexName) {
		this.parent = parent;
		this.indexName = indexName;

		type = new FieldType();
		type.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);

		type.setStored(true);
		type.setTokenized(true);
		type.setStoreTermVectorPayloads(true);
		type.setStoreTermVectors(true);
		type.setStoreTermVectorPositions(true);
		type.setStoreTermVectorOffsets(true); //extremely verbose!

		doc = new Document();
		// StringField indexes the id as a single untokenized term and stores it, so it can be
		// matched exactly and read back.
		fieldDocId = new StringField("docid", "0", Field.Store.YES); 
		fieldUserDocId = new StringField("userdocid", "", Field.Store.YES);
		fieldContent = new Field("content", "", type); 
		doc.add(fieldDocId);
		doc.add(fieldUserDocId);
		doc.add(fieldContent);
	}

	public Directory getDirectory() {
		return directory;
	}

	public void setDirectory(Directory directory) {
		this.directory = directory;
	}

	@Override
	public void open() throws IOException {

		// A directory given through setDirectory is kept; otherwise memory mode gets a
		// serializable RAM directory and disk mode gets storagePath/indexName.
		if (directory == null) {
			if (parent.isStorageInMemoryMode()) {
				directory = new RAMDirectorySerializable();
			} else {
				directory = FSDirectory.open(Paths.get(parent.getStoragePath(), indexName));
			}
		}

		analyzer = new TlaAnalyzerForIndexer(indexName);
		IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
		// CREATE mode replaces any index already in the directory rather than appending to it.
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		writer = new IndexWriter(directory, iwc);
		iwc.setMergePolicy(new LogByteSizeMergePolicy());

		log.debug("TLAIndexWriterLucene open indexName=" + indexName);
	}

	@Override
	public void close() throws IOException {
		if (writer != null) {
			log.debug("TLAIndexWriterLucene close indexName="
					+ indexName + " totalElemIndexed=" + totalElemIndexed);
			writer.close();
		}
	}

	@Override
	public void delete() throws IOException {
		// Files are removed only in disk mode and only while no directory has been set or opened;
		// otherwise nothing is deleted.
		if (directory == null && !parent.isStorageInMemoryMode()) {
			FileUtils.deletePath(parent.getStoragePath() + File.separatorChar
					+ indexName, true);
		}
	}

	@Override
	public void indexOneDoc(XtrResult result, String userdocId, String docContent) throws IOException {
		// Documents indexed through this overload all get docid "0".
		indexOneDoc(result, (long) 0, userdocId, docContent);
	}

	@Override
	public void indexOneDoc(XtrResult result,Long docId, String userdocId, String docContent) throws IOException {
		log.debug("TLAIndexWriterLucene indexOneDoc indexName=" + indexName + " docContent=" 
						+ docContent + " - " + docId);

		Iterator<TLARecord> tlaRecords = result.getTLARecords();
		analyzer.setTlaRecords(tlaRecords);
		fieldDocId.setStringValue(Long.toString(docId));
		fieldUserDocId.setStringValue(userdocId);
		fieldContent.setStringValue(docContent);
		writer.addDocument(doc); 
		
		// Read after addDocument, because the analyzer's count covers the content just indexed.
		totalElemIndexed += analyzer.getTotalElemIndexed();    

	}

	public byte[] serialize() throws StorageException {
		// An on-disk directory cannot be exported this way, so the method returns null for it.
		if (directory instanceof RAMDirectorySerializable) {
			try {
				return ((RAMDirectorySerializable) directory).toBytes();
			} catch (IOException e) {
				throw new StorageException(
						"error when merging Term Index\n caused by " + e);
			}
		}
		return null;
	}

	public void merge(byte[] bytes) throws StorageException {
		// The bytes are rebuilt into a RAM directory whose segments addIndexes copies into this
		// writer, so open must have run first.
		RAMDirectorySerializable ramdir = new RAMDirectorySerializable(bytes);

		try {
			
			writer.addIndexes(new Directory[] { ramdir });
														
		} catch (IOException e) {
			throw new StorageException(
					"error when merging Pattern Index\n caused by " + e);
		} 
		
	}
	
	public void merge(String repositoryPath) throws StorageException {
		try {
			// Merges the index stored under repositoryPath/indexName and closes that directory
			// once the copy succeeds.
			Directory dirToMerge = FSDirectory.open(Paths.get(repositoryPath, indexName));
			writer.addIndexes(new Directory[] { dirToMerge });
			dirToMerge.close();
		} catch (IOException e) {
			throw new StorageException(
					"error when merging Term Index\n caused by " + e);
		} 
	}
	
	public void merge(Directory directory) throws StorageException{
		try {

			// The caller's directory is closed after the merge, so it must not be used afterwards.
			writer.addIndexes(new Directory[] { directory });
			directory.close();
		} catch (IOException e) {
			throw new StorageException(
					"error when merging Term Index\n caused by " + e);
		}   
	}

	@Override
	public long getTotalElemIndexed() {
		return totalElemIndexed;
	}
}

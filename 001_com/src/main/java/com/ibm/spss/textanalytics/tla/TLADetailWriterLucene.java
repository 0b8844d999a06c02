/*
 * Indexes the TLA records of extracted documents into a Lucene index, either in memory or in a
 * folder under the storage path. open chooses or reuses the directory and creates a writer that
 * starts from an empty index. indexOneDoc with a numeric id then adds one Lucene document per
 * record. serialize exports an in-memory index as bytes, and the merge methods copy other indexes
 * into this writer. open must run before indexOneDoc or any merge, since they all use the writer,
 * and close releases it.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * This class writes the TLA records of each document into the TLA Detail sub-index
 */
public class TLADetailWriterLucene implements TLAWriter {
	
	/**
	 * Supplies the storage mode and storage path that open and delete read.
	 */
	private StorageManagerLucene parent = null;
	
	/**
	 * Stays null until open or setDirectory runs; a directory given through setDirectory before
	 * open is the one the writer uses.
	 */
	private Directory directory = null;
	
	/**
	 * Name of the subfolder under the storage path, and also the folder that merge(String) reads
	 * in another repository.
	 */
	private String dirName = "tla";
	
	private IndexWriter writer = null;
	
	public TLADetailWriterLucene(StorageManagerLucene parent) {
		this.parent = parent;
	}
	
	public TLADetailWriterLucene(StorageManagerLucene parent, String dirName) {
		this.parent = parent;
		this.dirName = dirName;
	}
	
	public Directory getDirectory() {
		return directory;
	}
	
	public void setDirectory(Directory directory) {
		this.directory = directory;
	}
	
	@Override
	public void open() throws IOException {
		// A directory is created only when none is held, so a directory set earlier, or kept from
		// a previous open, is reused.
		if (null == directory) {
			if (parent.isStorageInMemoryMode()) {
				directory = new RAMDirectorySerializable();
			} else {
				directory = FSDirectory.open(Paths.get(parent.getStoragePath(),
						dirName));
			}
		}
		
		// KeywordAnalyzer turns each field value into a single token, so the tlaid, pattern and
		// slot values are indexed whole rather than split into words.
		IndexWriterConfig iwc = new IndexWriterConfig(new KeywordAnalyzer());
		// CREATE discards any index already in the directory each time open runs.
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		iwc.setMergePolicy(new LogByteSizeMergePolicy());
		writer = new IndexWriter(directory, iwc);
	}
	
	@Override
	public void close() throws IOException {
		if (null != this.writer) {
			this.writer.close();
		}
	}
	
	@Override
	public void delete() throws IOException {
        // Removes the on-disk folder only in filesystem mode and only while no directory is held;
        // in memory mode nothing is deleted.
        if (null == directory && ! parent.isStorageInMemoryMode()) {
        	FileUtils.deletePath(parent.getStoragePath() + File.separatorChar + dirName, true);
        }
	}
	
	@Override
	public void indexOneDoc(XtrResult result, String userdocId, String docContent)
			throws IOException {
		throw new RuntimeException();
	}
	
	@Override
	public void indexOneDoc(XtrResult result, Long docId, String userdocId, String docContent)
			throws IOException {
		Iterator<TLARecord> tlaRecordIt = result.getTLARecords();
		
		while (tlaRecordIt.hasNext()) {
			TLARecord tlarecord = tlaRecordIt.next();
            Document doc = new Document();
			
			// StringField indexes the ids as exact, untokenized values, so a lookup needs the
			// whole id string.
			doc.add(new StringField("docid", Long.toString(docId), Field.Store.YES));
            doc.add(new StringField("userdocid", userdocId, Field.Store.YES));
			doc.add(new Field("tlaid", tlarecord.getName(), TextField.TYPE_STORED));
			doc.add(new Field("typePattern", tlarecord.getTypePattern(), TextField.TYPE_STORED));

			doc.add(new Field("termPattern", tlarecord.getTermPattern(), TextField.TYPE_STORED));
			
			// Slot fields are numbered from 1, so a record with two slots gets term1/type1 and
			// term2/type2.
			int i = 1;
			for (TLASlot slot : tlarecord.getSlots()) {
				 doc.add(new Field("term" + i, slot.getTerm(), TextField.TYPE_STORED));
				 doc.add(new Field("type" + i, slot.getType(), TextField.TYPE_STORED));
				 i ++;
			}
			
			// Adds one Lucene document per record; a result with no records adds nothing.
			writer.addDocument(doc);
		}
		
	}
	
	public byte[] serialize() throws StorageException {
		// Only an in-memory directory can be turned into bytes; a filesystem directory yields
		// null.
		if (directory instanceof RAMDirectorySerializable) {
			try {
				return ((RAMDirectorySerializable)directory).toBytes();
			} catch (IOException e) {
				throw new StorageException("error when merging Tla Detail Index\n caused by " + e);
			}
		} else {
			return null;
		}
	}
	
	public void merge(byte[] bytes) throws StorageException {
		// Rebuilds an in-memory directory from bytes produced by serialize, then copies its
		// segments into this writer's index.
		RAMDirectorySerializable ramdir = new RAMDirectorySerializable(bytes);
		
		try {
			writer.addIndexes(new Directory[]{ramdir});
		} catch (IOException e) {
			throw new StorageException("error when merging Tla Details Index\n caused by " + e);
		} 
	}
	
	public void merge(String repositoryPath) throws StorageException {
		try {
			// Uses the same folder layout that open uses, the repository path plus dirName, and
			// closes that directory after copying.
			Directory dirToMerge = FSDirectory.open(Paths.get(repositoryPath, dirName));
            writer.addIndexes(new Directory[]{dirToMerge});
            dirToMerge.close();
		} catch (IOException e) {
    		throw new StorageException("error when merging " + "Term Index\n caused by " + e);
		}
	}
	
	public void merge(Directory directory) throws StorageException {
		try {
            writer.addIndexes(new Directory[]{directory});
            // When the copy succeeds the passed directory is closed here, so the caller must not
            // use it afterwards.
            directory.close();
		} catch (IOException e) {
    		throw new StorageException("error when merging " + "Term Index\n caused by " + e);
		}
	}

	@Override
	public long getTotalElemIndexed() {
		return 0;
	}


}

/*
 * Reads a Lucene index kept in the subdirectory dirName under the parent's storage path and turns
 * its live documents into TLAInfo records. open() must run before getSize or getTLAInfosByFreq,
 * since both use the reader it sets. Iteration follows document id order, skipping deleted
 * documents, and uses a cursor field that each getTLAInfosByFreq call resets.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;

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

public class TLAFreqReader {
	protected static Logger log=null;
	protected StorageManagerLucene parent = null;
	
	protected Directory directory = null;
	
	protected DirectoryReader indexReader = null;
	
	protected String dirName = null;
	
	public TLAFreqReader() {}
	
	public TLAFreqReader(StorageManagerLucene parent, String dirName) {
		this.parent = parent;
		this.dirName = dirName;
	}
	
	public void setDirectory(Directory dir) throws StorageException {
		directory = dir;
	}
	
	/**
	 * A directory given through setDirectory is kept; otherwise the filesystem directory at the
	 * joined path is opened. An IOException is rethrown as StorageException naming that path.
	 */
	public void open() throws StorageException {
		Path path = Paths.get(parent.getStoragePath(), dirName);
		try {
			if (null == directory) {
				directory = FSDirectory.open(path);
			}
			setIndexReader(DirectoryReader.open(directory));
		}catch (IOException e) {
			throw new StorageException("error while opening " + path);
		}
	}
	
	public void close() throws StorageException {
		try {
			if (indexReader != null){
                indexReader.close();
            }

		}catch (IOException e) {
			throw new StorageException("error while closing " + File.separatorChar + dirName);
		}
	}
	
	/**
	 * True once a reader was set by open or setIndexReader.
	 */
	public boolean isOpen() {
		if (indexReader != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setIndexReader(DirectoryReader indexReader) {
		this.indexReader = indexReader;
	}
	
	public DirectoryReader getIndexReader() {
		return indexReader;
	}		

	/**
	 * numDocs counts only live documents, so it equals the number of records the iterator yields.
	 */
	public int getSize() {
		return indexReader.numDocs();
	}
	
	/**
	 * Cursor shared by every iterator this instance returns.
	 */
	private int docId = 0;
	public  Iterator<TLAInfo> getTLAInfosByFreq () {
		this.docId = 0;
		// null when the index has no deleted documents
		final Bits liveDocs = MultiBits.getLiveDocs(indexReader);
		Iterator<TLAInfo> termIter = new Iterator<TLAInfo> () {
			@Override
			public boolean  hasNext () {
				// hasNext moves docId past deleted ids, so next relies on hasNext having run
				// first; with maxDoc 3 and doc 1 deleted, docs 0 and 2 are returned.
				while (docId < indexReader.maxDoc()) {
					if (liveDocs == null || liveDocs.get(docId)) {
                        return true;
                    }
					docId++;
				}
				return false;
			}
			@Override
			public TLAInfo next() {
				Document d = null;
				try {
					d = indexReader.document(docId);
				} catch (IOException e) {
					e.printStackTrace();
				}
				docId++;
				// The stored fields are strings; nbDoc is parsed as int and nbOcc as long.
				return new TLAInfo(d.get("term"),
                                                  d.get("type"),
                                                  Integer.parseInt(d.get("nbDoc")),
                                                  Long.parseLong(d.get("nbOcc")));
			}
			@Override
			public void remove() {
				throw new UnsupportedOperationException("Not implemented");
			}
		};
	    return termIter;
	}
}

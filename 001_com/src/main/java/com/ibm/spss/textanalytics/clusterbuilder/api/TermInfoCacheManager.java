/*
 * Keeps per-term occurrence counts in an LRU cache in front of a Lucene extraction reader opened
 * at construction. Counts are read from the reader on a cache miss and then cached, and release
 * closes the reader.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.utils.LRUCache;

public class TermInfoCacheManager {
	
	private LRUCache<String, TermInfoForClustering> cache;
	
	public static class TermInfoForClustering {
		int nbOcc;
		
		TermInfoForClustering(int nbOcc) {
			this.nbOcc = nbOcc;
		}
	}

	ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();

	TermInfoCacheManager(String repository, int cacheSize) throws StorageException {
		cache = new LRUCache<>(cacheSize);
		// The storage path is set before open so the reader opens on this repository.
		extractionReader.setStoragePath(repository);
		extractionReader.open();
	}

	int getNbOcc(String term) throws StorageException {

		TermInfoForClustering termInfo = cache.get(term);

		// A hit skips the reader, so cached counts stay until evicted.
		if (termInfo != null)
			return termInfo.nbOcc;

		int nbOcc = (int) extractionReader.getTermNbOcc(term);
		termInfo = new TermInfoForClustering(nbOcc);
		cache.put(term, termInfo);
		return nbOcc;
	}

	/**
	 * The given count replaces any cached one and is later returned by getNbOcc without reading
	 * storage.
	 */
	void setNbOcc(String term, int nbOcc) {
		TermInfoForClustering termInfo = new TermInfoForClustering(nbOcc);
		cache.put(term, termInfo);
	}

	public ExtractionReaderLucene getExtractionReader() {
		return extractionReader;
	}

	public void setExtractionReader(ExtractionReaderLucene extractionReader) {
		this.extractionReader = extractionReader;
	}

	/**
	 * Only the current reader is closed; one replaced through setExtractionReader is left as it
	 * is.
	 */
	public void release() throws StorageException {
		extractionReader.close();
	}
}

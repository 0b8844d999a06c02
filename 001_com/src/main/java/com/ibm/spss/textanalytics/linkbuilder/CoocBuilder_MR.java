/*
 * Finds pairs of lead terms that occur together in the same document of a Lucene term-vector index
 * and stores each pair as a HAS_COOC link with a co-word similarity score. map walks every
 * document's "content" term vector and builds one tab-separated record per pair, keeping running
 * counts in a bounded LRU cache that emits records as entries are evicted and when the walk ends.
 * reduce merges these records by pair, scores them and writes them in sorted order. The remaining
 * map_ methods walk the same index in other ways and produce no links.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.utils.LRUCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public class CoocBuilder_MR {
	/**
	 * Counts for one term pair: the documents holding both terms, and each term's index-wide
	 * document frequency.
	 */
	private static class CoocInfo {
		CoocInfo(int nbDocCooc, int nbDocTerm1, int nbDocTerm2) {
			this.nbDocCooc = nbDocCooc;
			this.nbDocTerm1 = nbDocTerm1;
			this.nbDocTerm2 =nbDocTerm2;
		}
		int nbDocCooc;
		int nbDocTerm1;
		int nbDocTerm2;
	}
	public static final float MIN_DOC_SUPPORT = 0.01f;
	
	private ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
	private boolean useCache;
	static int MAX_CACHE_SIZE = 10000;
	private LRUCache<String, CoocInfo> lruCache;
	/**
	 * Truncates toward zero: 250 documents give 2.5 and so 2, and any index under 100 documents
	 * gives 0, which lets every term through.
	 */
	private int calculateMinNbDoc(int nbTotalDoc) {
		return (int)(nbTotalDoc*MIN_DOC_SUPPORT);
	}
	
	public CoocBuilder_MR(String repository) {
		// MAX_CACHE_SIZE is static and can be changed, but useCache is fixed here, while map sizes
		// the cache from the value current at its own call.
		useCache = MAX_CACHE_SIZE > 0 ? true : false;
		try {
			extractionReader.setStoragePath(repository);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts the documents of each pair of lead terms and writes the pairs, through reduce(), as HAS_COOC links to
	 * the sorted_cooc_link store that the cluster builder reads.
	 */
	public void map() throws IOException, StorageException {
		extractionReader.open();
		IndexReader rdr  = extractionReader.getLeadTermReader().getIndexReader();
		TermsEnum termsEnum;
		int nbTotalDoc = rdr.maxDoc();
		int minNbDoc = calculateMinNbDoc(nbTotalDoc);
		lruCache = new LRUCache<>(MAX_CACHE_SIZE);
		List<String> records = new ArrayList<>();
		for (int i = 0; i < rdr.maxDoc(); i++) {
			Terms terms = rdr.getTermVector(i, "content");
			if (terms == null) continue;
			termsEnum = terms.iterator();
			BytesRef leadTermBytAtt;
			while( (leadTermBytAtt = termsEnum.next()) != null ) {
				String leadTerm = termsEnum.term().utf8ToString();
				int nbDoc = rdr.docFreq(new Term("content", leadTermBytAtt));
				if (nbDoc < minNbDoc) continue;
				TermsEnum termsEnum2 = terms.iterator();
				// next() then steps past the lead term itself, so each document yields every pair
				// once, with the first term before the second in the vector's term order.
				termsEnum2.seekExact(leadTermBytAtt);
				BytesRef leadTermBytAtt2;
				while( (leadTermBytAtt2 = termsEnum2.next()) != null ) {
					String leadTerm2 = termsEnum2.term().utf8ToString();
					int nbDoc2 = rdr.docFreq(new Term("content", leadTermBytAtt2));
					if (nbDoc2 < minNbDoc) continue;
					// The tab separator matters because reduce splits records on tabs, so terms
					// must not contain one.
					String cooc = leadTerm + "\t" + leadTerm2;
					if (cooc.equals("music_store")) {
						int marker = 1;
					}
					String mapOutputRecord = "";
					if (useCache) {
						CoocInfo coocInfo = lruCache.get(cooc);
						if (coocInfo == null) {
							// A pair evicted earlier starts again at 1 here, so one pair can
							// produce several partial records, and reduce adds them together.
							coocInfo = new CoocInfo(1, nbDoc, nbDoc2);
							lruCache.put(cooc, coocInfo);
							// an entry pushed out of the cache is written out with its accumulated count
							Map.Entry<String, CoocInfo> removedEntry = lruCache.getRemovedEldestEntry();
							if (removedEntry != null) {
								CoocInfo removedCoocInfo = removedEntry.getValue();
								mapOutputRecord = mapWriteOutput(removedCoocInfo.nbDocCooc, removedEntry.getKey(), removedCoocInfo.nbDocTerm1, removedCoocInfo.nbDocTerm2);
							}
						} else {
							coocInfo.nbDocCooc++;
							lruCache.put(cooc, coocInfo);
							// Updating a key that is already cached cannot push another entry out.
							assert lruCache.getRemovedEldestEntry() == null;
						}
					} else {
						// Without the cache, every pair in every document becomes a separate
						// record with count 1.
						mapOutputRecord = mapWriteOutput(1, cooc, nbDoc, nbDoc2);
					}
					if (!mapOutputRecord.isEmpty()) {
						records.add(mapOutputRecord);
					}
				}
			}
		}
		if (useCache) {
			// Pairs still cached after the walk would otherwise never be written.
			for (Map.Entry<String, CoocInfo> entry : lruCache.entrySet()) {
				CoocInfo coocInfo = entry.getValue();
				String mapOutputRecord = mapWriteOutput(coocInfo.nbDocCooc, entry.getKey(),coocInfo.nbDocTerm1,coocInfo.nbDocTerm2);
				records.add(mapOutputRecord);
			}
		}
		// reduce still asks extractionReader for term types and the storage path, so it runs
		// before the reader is closed.
		reduce(records);
		extractionReader.close();
	}

	/**
	 * Sums the counts of each pair over the map output records and writes the pairs as HAS_COOC links, by descending
	 * link value (the order in which the cluster builder takes them), to sorted_cooc_link.
	 */
	private void reduce(List<String> records) throws StorageException {
		Map<String, int[]> pair2counts = new TreeMap<>();
		for (String record : records) {
			String[] fields = record.split("\t");
			// Document frequencies are taken from the first record seen for a pair. They are the
			// same in every record because docFreq covers the whole index. The SIM field is
			// ignored and recomputed from the summed count.
			int[] counts = pair2counts.computeIfAbsent(fields[1] + "\t" + fields[2],
					pair -> new int[] { 0, Integer.parseInt(fields[3]), Integer.parseInt(fields[4]) });
			// For example, records "3\ta\tb\t10\t20..." and "2\ta\tb\t10\t20..." leave counts {5,
			// 10, 20}.
			counts[0] += Integer.parseInt(fields[0]);
		}
		List<LinkInfo> links = new ArrayList<>();
		for (Map.Entry<String, int[]> entry : pair2counts.entrySet()) {
			String[] terms = entry.getKey().split("\t");
			int[] counts = entry.getValue();
			links.add(new LinkInfo(terms[0], extractionReader.getLeadTermType(terms[0]), LinkType.HAS_COOC,
					computeCoWordSimilarity(counts[1], counts[2], counts[0]), counts[0], terms[1],
					extractionReader.getLeadTermType(terms[1])));
		}
		// List.sort is stable, so links with equal values keep the TreeMap's alphabetical pair
		// order.
		links.sort(Comparator.comparingInt(LinkInfo::getiValue).reversed());
		LinkWriterLucene writer = new LinkWriterLucene(extractionReader.getStoragePath(),
				StorageManagerLucene.SORTED_COOC_LINK_INDEX.DIR_NAME);
		writer.open();
		for (LinkInfo link : links) {
			writer.write(link);
		}
		writer.close();
	}
	/**
	 * Walks the same pairs as map but filters only the first term by minNbDoc, builds keys with
	 * "_" and keeps nothing. It opens and closes the lead-term reader directly.
	 */
	public void map_withLuceneIterator() throws IOException, StorageException {
		ExtractionIndexReaderLucene ltr = extractionReader.getLeadTermReader();
		ltr.open();
		IndexReader rdr  = ltr.getIndexReader();
		TermsEnum termsEnum;
		int nbTotalDoc = rdr.maxDoc();
		int minNbDoc = calculateMinNbDoc(nbTotalDoc);
		lruCache = new LRUCache<>(MAX_CACHE_SIZE);
		for (int i = 0; i < rdr.maxDoc(); i++) {
			Terms terms = rdr.getTermVector(i, "content");
			if (terms == null) continue;
			termsEnum = terms.iterator();
			BytesRef leadTermBytAtt;
			while( (leadTermBytAtt = termsEnum.next()) != null ) {
				String leadTerm = termsEnum.term().utf8ToString();
				int nbDoc = rdr.docFreq(new Term("content", leadTermBytAtt));
				if (nbDoc < minNbDoc) continue;
				TermsEnum termsEnum2 = terms.iterator();
				termsEnum2.seekExact(leadTermBytAtt);
				BytesRef leadTermBytAtt2;
				while( (leadTermBytAtt2 = termsEnum2.next()) != null ) {
					String leadTerm2 = termsEnum2.term().utf8ToString();
					int nbDoc2 = rdr.docFreq(new Term("content", leadTermBytAtt2));
					String cooc = leadTerm + "_" + leadTerm2;
				}
			}
		}
		ltr.close();
	}

	/**
	 * Prints, one document after another, the lead-term infos that extractionReader returns for
	 * minNbDoc, with a blank line after each document.
	 */
	public void map_withLuceneIterator_anotherTest() throws IOException, StorageException {
		extractionReader.open();
		ExtractionIndexReaderLucene ltr = extractionReader.getLeadTermReader();
		IndexReader rdr  = ltr.getIndexReader();
		int nbTotalDoc = rdr.maxDoc();
		int minNbDoc = calculateMinNbDoc(nbTotalDoc);
		lruCache = new LRUCache<>(MAX_CACHE_SIZE);
		for (int i = 0; i < rdr.maxDoc(); i++) {
			Set<TermInfo> termInfos = extractionReader.getLeadTermInfoSetByDoc(i,minNbDoc);
			for (TermInfo termInfo : termInfos) {
				System.out.println(termInfo);
			}
			System.out.println();
		}
		ltr.close();
	}

	/**
	 * Copies each document's terms into a list and pairs index j with every later k. This gives
	 * the same ordered pairs as the seekExact walk, but with no minNbDoc filter.
	 */
	public void map_inMemoryIteration() throws IOException, StorageException {
		ExtractionIndexReaderLucene ltr = extractionReader.getLeadTermReader();
		ltr.open();
		IndexReader rdr  = ltr.getIndexReader();
		TermsEnum termsEnum;
		int nbTotalDoc = rdr.maxDoc();
		int minNbDoc = calculateMinNbDoc(nbTotalDoc);
		lruCache = new LRUCache<>(MAX_CACHE_SIZE);
		for (int i = 0; i < rdr.maxDoc(); i++) {
			Terms terms = rdr.getTermVector(i, "content");
			if (terms == null) continue;
			termsEnum = terms.iterator();
			BytesRef leadTermBytAtt;
			List<String> leadTerms = new ArrayList<>();
			while( (leadTermBytAtt = termsEnum.next()) != null ) {
				String leadTerm = termsEnum.term().utf8ToString();
				leadTerms.add(leadTerm);
			}
			for (int j = 0; j < leadTerms.size(); j++) {
				String leadTerm = leadTerms.get(j);
				int nbDoc = rdr.docFreq(new Term("content", leadTerm));
				for (int k = j+1; k < leadTerms.size(); k++) {
					String leadTerm2 = leadTerms.get(k);
					int nbDoc2 = rdr.docFreq(new Term("content", leadTerm2));
					String cooc = leadTerm + "_" + leadTerm2;
				}
			}
		}
		ltr.close();
	}
	static int computeCoWordSimilarity(int docFreqTerm1, int docFreqTerm2, int docFreqTerm1and2){
		// Squared joint count over the product of the two frequencies. With 5, 10 and 20 this
		// gives 25/200 = 0.125, and Math.round(12.5) gives 13. When the joint count is no larger
		// than either frequency, the result falls between 0 and 100.
		float fSim = ((float)docFreqTerm1and2*(float)docFreqTerm1and2)/((float)docFreqTerm1*(float)docFreqTerm2);
		return (Math.round(100*fSim));
	}

	private String mapWriteOutput(int nbDocCooc, String termPair, int nbDocTerm1, int nbDocTerm2) {
		// This similarity uses only the partial count carried by this record. The final score
		// comes from reduce.
		int similarity = computeCoWordSimilarity(nbDocTerm1,nbDocTerm2,nbDocCooc);
		// Record layout is count, term1, term2, df1, df2, SIM. reduce relies on these tab
		// positions.
		return (""+nbDocCooc+"\t"+termPair+"\t"+nbDocTerm1+"\t"+nbDocTerm2+"\tSIM="+similarity);
	}

}

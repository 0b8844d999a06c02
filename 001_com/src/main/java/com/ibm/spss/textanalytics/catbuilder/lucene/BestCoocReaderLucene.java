package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class BestCoocReaderLucene extends StorageManagerLucene {

	// for reading
	private Directory directory = null;
	private IndexReader indexReader = null;
	private IndexSearcher indexSearcher;
	
	
	
	/**
	 * Constructor
	 * @param storagePath Main storage path
	 */
	public BestCoocReaderLucene(String storagePath) throws StorageException {
		// Only stores the path; open() must be called before any read, or the reader and searcher
		// are still null.
		setStoragePath(storagePath);
	}
	
	/**
	 * Open reader
	 * @throws StorageException
	 */
	public void open() throws StorageException {
		Path path = Paths.get(getStoragePath(), "bestcooc");
		try {
			// The directory is opened once and reused; each open() call still opens a fresh reader
			// on it.
			if (directory == null)
				directory = FSDirectory.open(path);
			
	        setIndexReader(DirectoryReader.open(directory));
			
	        // The searcher is rebuilt only when it wraps a different reader than the current one.
	        if (indexSearcher == null || indexSearcher.getIndexReader() != indexReader)
	        	indexSearcher = new IndexSearcher(indexReader);
	        
		} catch (IOException e) {
			throw new StorageException("error while opening " + path.toString() + " : " + e);
		}
	}

	
	  /** get list of terms stored in index
	   * @return list of terms, empty if the index has none
	   * @throws IOException
	   */
	public List<String> getTerms() throws IOException {
		List<String> result = new ArrayList<String>();

		Terms terms = MultiTerms.getTerms(indexReader, "term");

		// no term in index
		if (terms == null)
			return result;

		// iterator over all terms
		TermsEnum iterator = terms.iterator();
		// Terms come back in sorted byte order, each distinct value once.
		while (iterator.next() != null) {
			String term = iterator.term().utf8ToString();
			result.add(term);
		}

		return result;
	}

	/**
	 * Close reader
	 * @throws StorageException
	 */
	public void close() throws StorageException {
		try {
			indexReader.close();
		} catch (IOException e) {
			throw new StorageException("error while closing category");
		}
	}
	
	public void setIndexReader( DirectoryReader ir) {
		this.indexReader = ir;
	}
	

	/** Class to hold a term and its associated score
	 */
	public static class ScoreTerm {
		String term;
		float score;

		ScoreTerm(String term, float score) {
			this.term = term;
			this.score = score;
		}

		public float getScore() {
			return score;
		}

		public String getTerm() {
			return term;
		}

		/** Comparator to sort list of { ScoreTerm }
		 */
		public static final Comparator<ScoreTerm> BY_DESCENDING_SCORE = new Comparator<ScoreTerm>() {
			@Override
			public int compare (ScoreTerm term1, ScoreTerm term2) {
				float score1 = term1.getScore();
				float score2 = term2.getScore();
				
				// Orders by descending score; equal scores fall back to descending term order, so
				// ties are sorted in reverse lexical order rather than by insertion.
				if (score2 < score1)
					return -1;
				
				else if (score2 > score1)
					return 1;
				
				else
					return term2.getTerm().compareTo(term1.getTerm());
			}
		};
	}
	
	/** Search in BestCooc
	 * @param coocs List of strings to search for
	 * @param nBest Number of best results to get
	 * @return List of search results
	 * @throws IOException
	 */
	public List<ScoreTerm> search(List<String> coocs, int nBest) throws IOException {
		// Each cooc becomes an optional SHOULD clause, so a document matching any one of them is a
		// hit, and documents matching more of them tend to score higher. An empty list gives a
		// query with no clauses, which matches nothing, so the result is empty.
		List<ScoreTerm> matches = new ArrayList<ScoreTerm>();
		
		// query final
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		
		// create a query containing all the queries (1 query per term of the list of coocs)
		for (String cooc : coocs) {
			// TermQuery# => search in coocs field for all terms of the list of coocs
			query.add(new TermQuery(new Term("coocs", cooc)),
					BooleanClause.Occur.SHOULD);
		}
		
		// perform search
		TopDocs topDocs = indexSearcher.search(query.build(), nBest);
		// The search returns at most nBest hits, highest score first. nBest must be positive, or
		// Lucene rejects the search.
		ScoreDoc[] scoreDocs = topDocs.scoreDocs;
        for (int i=0;i<scoreDocs.length;++i) {
            ScoreDoc sd = scoreDocs[i];
            int docID = sd.doc;
            Document d = indexSearcher.doc(docID);
            String similarTerm = d.get("term");
            matches.add(new ScoreTerm(similarTerm, sd.score));            
        }
		
		return matches;
	}


	/**
	 * Returns the terms in the "coocs" term vector of the first document whose "term" field equals
	 * the given term exactly. The list is empty when the term or the field is absent.
	 */
	public List<String> getCoocs(String term) throws IOException, StorageException {

		try {
			String fieldName = "term";
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			
			if (terms == null) {
				return Collections.emptyList();
			}
	
			TermsEnum termsEnum = terms.iterator();
			// This encodes the term as UTF-8 so it compares byte for byte with indexed terms read
			// back through utf8ToString.
			BytesRef term2 = new BytesRef(term);
			if (termsEnum.seekExact(term2)) {
				List<String> coocs = new ArrayList<String>();
	
				// use TermsEnum directly to get the doc
				PostingsEnum prevDocsEnum = null;
				PostingsEnum docsEnum = termsEnum.postings(prevDocsEnum);
				int docId = 0;
				// only the first matching doc is used
				if ((docId = docsEnum.nextDoc()) != PostingsEnum.NO_MORE_DOCS) {
	
					// for the doc from TermsEnum, we retrieve the TermVector
					Terms vTerms = indexReader.getTermVector(docId, "coocs");
					
					// from TermVectors we get TermsEnum
					TermsEnum vTermsEnum = vTerms.iterator();
					BytesRef br = null;
					while ((br = vTermsEnum.next()) != null) {
						coocs.add(br.utf8ToString());
					}
	
				}
	
				return coocs;
	
			} else { // not found
				return Collections.emptyList();
			}
			
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	
}

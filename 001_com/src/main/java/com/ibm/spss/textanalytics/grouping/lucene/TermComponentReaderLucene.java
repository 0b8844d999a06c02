/*
 * Reads the "term2components" Lucene index, which holds one document per term form. Each document
 * has a stored "termform" field and a "components" field with term vectors. open() must run before
 * any query, since it sets indexReader and indexSearcher. Lookups go both ways: from a term form
 * to its components through the document's term vector, and from components to term forms through
 * postings or boolean queries. TermFormIterator turns those document ids back into stored
 * "termform" values.
 */
package com.ibm.spss.textanalytics.grouping.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.grouping.TermComponentReader;
import com.ibm.spss.textanalytics.lucene.TermsEnumWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class TermComponentReaderLucene extends StorageManagerLucene implements TermComponentReader {

	private IndexReader indexReader = null;
	private IndexSearcher indexSearcher;
	
	public TermComponentReaderLucene(String storagePath) throws StorageException {
		setStoragePath(storagePath);
	}
	
	@Override
	public void open() throws StorageException {
		Path dirPath = Paths.get(getStoragePath(), "term2components");
		try {
			Directory directory = FSDirectory.open(dirPath);
			indexReader = DirectoryReader.open(directory);
			if (indexReader != null)
				indexSearcher = new IndexSearcher(indexReader);
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath);
		}
	}

	@Override
	public void close() throws StorageException {
		try {
			indexReader.close();
		} catch (IOException e) {
			throw new StorageException("error while closing term2components");
		}
	}
	
	
	/**
	 * Enumerates the distinct indexed values of the "termform" field across all segments. It
	 * returns an empty iterator when the field is absent.
	 */
	public Iterator<String> getTerms() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "termform");
			if (terms == null)
				return Collections.emptyIterator();
				
			TermsEnum termsEnum = terms.iterator();
			return new TermsEnumWrapper(termsEnum);
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}
		
	@Override
	public Iterator<String> getComponents() throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, "components");
			if (terms == null)
				return Collections.emptyIterator();
			
			TermsEnum termsEnum = terms.iterator();
			return new TermsEnumWrapper(termsEnum);
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public List<String> getComponents(String termForm) throws StorageException {	
		List<String> comps = null;
		
		try {
			PostingsEnum postings = MultiTerms.getTermPostingsEnum(indexReader, "termform", new BytesRef(termForm));
			// unknown term form
			if (postings == null)
				return null;
			int docId = -1;
			
			if ((docId = postings.nextDoc()) == PostingsEnum.NO_MORE_DOCS)
				return null;

			Terms components = indexReader.getTermVector(docId, "components");
			
			if (components == null)
				return null;
			
			TermsEnum componentsIter = components.iterator();
            comps = new ArrayList<String>();
            BytesRef comp;
        
            while ((comp = componentsIter.next()) != null) { 
            	comps.add(comp.utf8ToString());
            }
            
            return comps;
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	@Override
	public Iterator<String> getTermForms(String component) throws StorageException {
		try {
			PostingsEnum postings = MultiTerms.getTermPostingsEnum(indexReader, "components", new BytesRef(component));
			// unknown component
			if (postings == null)
				return Collections.emptyIterator();
			
			return new TermFormIterator(postings);
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	@Override
	public Iterator<String> getTermFormsIncluding(Set<String> components) throws StorageException {
		try {
			BooleanQuery.Builder query = new BooleanQuery.Builder();
			
			for (String component : components) {
				Query q = new TermQuery(new Term("components", new BytesRef(component)));
				query.add(q, BooleanClause.Occur.MUST);
			}
				
			TopDocs topDocs = indexSearcher.search(query.build(), 100000);
			ScoreDoc[] scoreDocs = topDocs.scoreDocs;
			
			return new TermFormIterator(scoreDocs);
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	@Override
	public Iterator<String> getTermFormsHaving(Set<String> components) throws StorageException {
		try {
			List<String> terms = null;
			BooleanQuery.Builder query = new BooleanQuery.Builder();
			
			for (String component : components) {
				Query q = new TermQuery(new Term("components", new BytesRef(component)));
				query.add(q, BooleanClause.Occur.MUST);
			}
				
			TopDocs topDocs = indexSearcher.search(query.build(), 100000);
			ScoreDoc[] scoreDocs = topDocs.scoreDocs;
			for (int i = 0; i < scoreDocs.length; i++) {
				ScoreDoc sd = scoreDocs[i];
				int docId = sd.doc;
				
				Terms comps = indexReader.getTermVector(docId, "components");
				
				if (comps.size() == components.size()) {
					if (terms == null)
						terms = new ArrayList<String>();
					
					Document document = indexReader.document(docId);
					String termForm = document.get("termform");
					terms.add(termForm);
				}
			}
			
			// Gives an empty iterator when no hit has exactly the requested components.
			return (terms == null) ? Collections.<String>emptyList().iterator() : terms.iterator();
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Iterates term forms either from a postings enum or from a ScoreDoc array; a non-null
	 * docsEnum takes priority. It looks one document ahead: advance() loads the next docId and
	 * sets hasNext before the caller asks for it.
	 */
	public class TermFormIterator implements Iterator<String> {
		protected PostingsEnum docsEnum = null;
		protected ScoreDoc scoreDocs[] = null;
		protected int scoreDocIndex = 0;
		protected boolean hasNext = false;
		protected int docId = -1;
		protected Document document = null;
		
		void advance() throws StorageException {
			try {
				// Cleared first, so running out of documents in either mode leaves hasNext false.
				hasNext = false;
				if (docsEnum != null) {
					if ((docId = docsEnum.nextDoc()) != PostingsEnum.NO_MORE_DOCS) {					
						document = indexReader.document(docId);
						hasNext = true;
					}	
				} else if (scoreDocIndex < scoreDocs.length) {
					docId = scoreDocs[scoreDocIndex++].doc;
					document = indexReader.document(docId);
					hasNext = true;
				}
			}
			catch (IOException e) { 
				throw new StorageException(e);
			}
		}
		
		TermFormIterator(PostingsEnum docsEnum) throws StorageException {
			this.docsEnum = docsEnum;
			advance();
		}
		
		TermFormIterator(ScoreDoc[] scoreDocs) throws StorageException {
			this.scoreDocs = scoreDocs;
			advance();
		}
		
		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public String next() {
			String termForm = null;
			try {
				// The current docId must be read before advance() overwrites it with the next one.
				// I/O errors are printed and yield null instead of throwing.
				Document d = indexReader.document(docId);
				termForm = d.get("termform");
				advance();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (StorageException e) {
				e.printStackTrace();
			}
	
			return termForm;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
			
		}
		
	}
	
}

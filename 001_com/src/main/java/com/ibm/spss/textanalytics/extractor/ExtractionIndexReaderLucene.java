/*
 * Reads a Lucene index whose "content" field holds terms with a type string in each position's
 * payload, and whose stored fields hold each document's text, "docid" and "userdocid". open()
 * binds an IndexReader (and an IndexSearcher if none is set), and every query method then uses
 * those until close() releases them. getTopMostFreq walks every content term, filters and ranks
 * the terms into one page of TermInfo, adds category flags, and keeps pages in an on-disk cache
 * guarded by a static lock. Other methods map between Lucene ids, docid and userdocid values, and
 * build highlighted text or snippets. The getCandidate methods scan every live document's text and
 * term vectors and print or write candidate acronyms, generic-specific links and verb-noun pairs.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.InfoCacheManager;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.utils.LRUCache;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class ExtractionIndexReaderLucene {
	
	/**
	 * Logs debug traces of paging totals and highlighting errors, and logs an error when a concept
	 * has no type.
	 */
	private static final Logger log = LogManager.getLogger(ExtractionIndexReaderLucene.class.getName());

	 /**
	  * Name of the index folder under the parent's storage path. isTermIndex and related checks
	  * compare it against "leadterm" to choose the concept-index behaviour.
	  */
	 private String indexName = null ;
	 /**
	  * Supplies the storage path used by open() and by the cache and category-flag managers. It is
	  * null with the no-argument constructor, so a directory must then be set before open().
	  */
	 private StorageManagerLucene parent = null;
	 private Directory directory = null;
	 /**
	  * Null until open() or setIndexReader() runs and again after close(); isOpen() reports
	  * exactly this.
	  */
	 private IndexReader indexReader = null;
	 /**
	  * Created lazily by open() or injected by setIndexSearcher(). The getDocText paths read
	  * through it, while getLuceneDocId and getDocs build their own searcher on indexReader.
	  */
	 private IndexSearcher indexSearcher;
	 /**
	  * Caches lead-term form to payload type for up to 30000 entries. Only found types are stored,
	  * so misses are looked up again on every call.
	  */
	 LRUCache<String, String> leadform2type = new LRUCache<String, String>(30000);
	 /**
	  * Cache name passed to InfoCacheManager, so all instances that share a storage path also
	  * share the cached top-term pages.
	  */
	 public static final String getTopMostFreqCacheName = "getTopMostFreq";


	 /**
	  * Leaves parent and indexName null, so callers must use setDirectory() before open() and get
	  * no index-name checks.
	  */
	 public ExtractionIndexReaderLucene(){
		 
	 }
	 public ExtractionIndexReaderLucene(StorageManagerLucene parent , String indexName){
		 this.parent = parent ;
		 this.indexName = indexName ;
	 }
	 
	 public void setDirectory(Directory dir) throws StorageException {
		 directory = dir;
	 }
	 
	 /**
	  * When no directory was injected, opens storagePath/indexName. Each call opens a fresh
	  * DirectoryReader. An existing searcher is kept, so a searcher set earlier, or one left from
	  * a previous open without close, keeps its own reader.
	  */
	 public void open() throws StorageException {
		 try {
			 if(directory == null){
				 // Paths.get joins the two parts, for example "/data/store" and "leadterm" give
				 // "/data/store/leadterm".
				 Path path = Paths.get(parent.getStoragePath(), indexName) ;
				 directory = FSDirectory.open(path);
			 }
			 setIndexReader(DirectoryReader.open(directory));
			 if(indexSearcher==null) {
				 indexSearcher = new IndexSearcher(indexReader);
			 }
				
		 } catch (IOException e) {
			 throw new StorageException("error while opening " + indexName + " : "+ e);
		 }
	 }
	 
	 public boolean isOpen(){
		 return (indexReader!=null ) ;
	 }
	 
	 /**
	  * Calling this twice is harmless because the reader is nulled after the first close. The
	  * searcher is dropped only when it wraps this very reader, so a searcher injected on another
	  * reader survives.
	  */
	 public void close() throws StorageException {
		 try {
			 if(indexReader!=null) {
				 indexReader.close();
				 // Clearing the searcher lets the next open() build a new one on the new reader
				 // instead of keeping one bound to a closed reader.
				 if(indexSearcher!=null && indexSearcher.getIndexReader()==indexReader) {
					 indexSearcher = null;
				 }
				 indexReader = null;
			 }
		 } catch (IOException e) {
			 throw new StorageException("error while closing " + indexName);
		 }
	 }
	 
	 /**
	  * Replaces the reader without closing the old one or rebuilding the searcher, so the caller
	  * owns the old reader's lifetime.
	  */
	 public void setIndexReader(DirectoryReader indexReader) {
		 this.indexReader = indexReader ;
	 }
	 
	 public IndexReader getIndexReader() {
		 return this.indexReader ;
	 }
	 
	 /**
	  * Counts distinct terms in the field across all segments, and returns 0 when the field is
	  * absent. Lucene's Terms.size() may return -1 when the count is not stored.
	  */
	 public long getNbElems(String fieldName) throws StorageException{
		 try {
			 Terms terms = MultiTerms.getTerms(indexReader, fieldName);
			 if(terms== null) {
				 return 0;
			 }else {
				 return terms.size();
			 }
		 } catch (IOException e) {
			 throw new StorageException("error while computing nbelems for "+indexName);
		 }
	 }
	 
	 /**
	  * Returns how many documents contain the exact term. Lucene's docFreq still counts deleted
	  * documents until their segments merge.
	  */
	 public int getNbDocs(String fieldName, String form) throws StorageException{
		 try {
			 return indexReader.docFreq(new Term(fieldName,form));
		 } catch (IOException e) {
			 throw new StorageException("error while computing getNbDoc for "+indexName);
		 }
	 }
	 
	 /**
	  * Total occurrences of the exact term over all documents. For a field indexed without
	  * frequencies Lucene returns the docFreq value instead.
	  */
	 public long getNbOccs(String fieldName, String typeName) throws StorageException{
		 try {
			 return indexReader.totalTermFreq(new Term(fieldName,typeName));
		 } catch (IOException e) {
			 throw new StorageException("error while computing getNbOcc for "+indexName);
		 }
	 }
	 
	 public TermsEnum getTermEnums(String fieldName) throws StorageException {
		return getTermsEnum(fieldName);
	}
	/**
	 * Returns null both when the field has no terms and when reading fails; the IOException is
	 * only printed, so callers must null-check.
	 */
	private TermsEnum getTermsEnum(String fieldName) throws StorageException {
		try {
			Terms terms = MultiTerms.getTerms(indexReader, fieldName);
		    return terms == null? null:terms.iterator();				
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}	 
	 
	 /**
	  * Gives the type of a lead term as the payload of its first position in its first document. A
	  * term missing from the index yields "TypeNotFound", and a missing "content" field yields
	  * null.
	  */
	 public String getLeadTermType(String leadTermForm) throws StorageException {
			 try {
				 String cachedResult =  leadform2type.get(leadTermForm);
				 if(cachedResult!=null) {
					 return cachedResult;
				 }
				 Terms terms = MultiTerms.getTerms(indexReader, "content");
				 if(terms == null) {
					 return null;
				 }
				 TermsEnum currentTermEnum = null; 
				 currentTermEnum = terms.iterator();
				 // seekExact needs the exact indexed bytes, so any case or escape difference makes
				 // the lookup miss.
				 if(currentTermEnum.seekExact(new BytesRef(leadTermForm))) {
					 // The payload sits on the first posting. nextDoc and nextPosition must both
					 // run before getPayload is valid.
					 PostingsEnum currDocsAndPositions = currentTermEnum.postings(null,PostingsEnum.ALL);			
					 currDocsAndPositions.nextDoc();
					 currDocsAndPositions.nextPosition();
					 String type = currDocsAndPositions.getPayload().utf8ToString();
					 leadform2type.put(leadTermForm, type);
					 return type;
				 }else {
					 // Retries once with backslashes removed, for example "C\+\+" is looked up
					 // again as "C++". That retry's result, including "TypeNotFound", is returned
					 // as is.
					 if (leadTermForm.contains("\\")) {
						 return getLeadTermType(leadTermForm.replace("\\", ""));
					 }
					 return "TypeNotFound";
				 }
			 } catch (IOException e) {
				 throw new StorageException("error ... ");
			 }		 		 	
	 }	 
	 	 
	 /**
	  * Same as the five-argument form with no descriptor filter, so results may come from and go
	  * to the page cache.
	  */
	 public PagedResult<TermInfo> getTopMostFreq(ExtractionReaderLucene extractionReader, XtrTopMostFreqConfig config
			, int maxPerPage , int pageNum) throws StorageException{
		return getTopMostFreq(extractionReader,config,maxPerPage,pageNum,null); 
	 }
	 /**
	  * Static, so one monitor serializes cache reads and writes across every instance in the JVM.
	  */
	 public static final Object lock = new Object();
	 /**
	  * Length of the plain-text fallback snippet when highlighting yields no fragment.
	  */
	 public static final int MAX_BESTHIGHLIGHT_LENGTH = 40 ;
	 
	 /**
	  * Builds one page of terms. A search string is handled by a recursive unfiltered call.
	  * Otherwise the cache is tried first when there is no filter, then every content term is
	  * checked against the config and filter, ranked, paged, decorated with category flags, and
	  * the page is cached. The total counts every term that passed the filters, not just the page.
	  */
	 public PagedResult<TermInfo> getTopMostFreq(ExtractionReaderLucene extractionReader, XtrTopMostFreqConfig config
			 , int maxPerPage , int pageNum, DescriptorFilter filter) throws StorageException{
		 	// Search mode runs one oversized unfiltered pass, then keeps the terms whose TermInfo
		 	// matches the pattern.
		 	boolean doSearch = (config.getSearchString().length()!=0) ;
		 	if(doSearch) {
		 		Pattern searchPattern = config.getSearchPattern();
		 		maxPerPage=100000;
		 		// Clearing the search string stops the recursive call from looping. This changes
		 		// the caller's config object.
		 		config.setSearchString("");
		 		// Fetches up to 100000 terms as page 1, so the search only sees that many
		 		// top-ranked terms.
		 		PagedResult<TermInfo> pagedResult = getTopMostFreq(extractionReader, config, maxPerPage, 1, filter);
		 		List<Integer> searchResult = new ArrayList<Integer>() ;
		 		List<TermInfo> searchList = new ArrayList<TermInfo>() ;
		 		int currentIndex = 0 ;
		 		for(Iterator<TermInfo> itTermInfo =pagedResult.getList().iterator(); itTermInfo.hasNext();) {
		 			TermInfo termInfo = itTermInfo.next();	
		 			if(termInfo.matchesSearchPattern(searchPattern)) {
		 				searchList.add(termInfo) ;
		 				// Records each match's index in the unfiltered ranking, letting callers
		 				// locate matches within the full list.
		 				searchResult.add(currentIndex) ;
		 			}
		 			currentIndex++ ;
		 		}	
		 		// The page count is based on the scanned count, not the match count. For example
		 		// 250 scanned terms with maxPerPage 100000 give 1 page.
		 		pagedResult = new PagedResult<TermInfo>(searchList.size(), maxPerPage, pageNum
					,(currentIndex==0?0:(currentIndex / maxPerPage+1)));
		 		log.debug("Nb total searched elems: " + searchList.size());
				pagedResult.setList(searchList) ;
				pagedResult.setSearchResults(searchResult);
				return pagedResult ;
		 	}		 	
	    	boolean GET_TYPE_FROM_LEADTERM_MAPPING_INDEX = false ;
	    	boolean USE_CACHE = true ;
	    	PagedResult<TermInfo> pagedResult = null ;
	    	// Selects concept-index handling: each term is a concept whose type comes from its
	    	// payload, follow terms are added, and a LeadTermMappingReaderLucene is opened.
	    	// Otherwise each term is itself a type name.
	    	boolean isTermIndex = indexName=="leadterm" ;						
			// The second argument tells the manager whether it is handling types rather than
			// concepts. It must be closed on every return path that follows.
			InCategoryFlagManager inCategoryFlagManager = new InCategoryFlagManager(parent.getStoragePath(), !isTermIndex);
			inCategoryFlagManager.open() ;	    	
			InfoCacheManager<TermInfo> termInfoCacheManager = USE_CACHE?
					new InfoCacheManager<TermInfo>(parent.getStoragePath(),getTopMostFreqCacheName):null ;	    	
	    	
	    	// Only unfiltered requests use the cache, because a filtered result would otherwise be
	    	// stored under the same config key.
	    	if(USE_CACHE && filter==null){
		    	synchronized(lock){
		    		pagedResult =termInfoCacheManager.getCachedPage(config, maxPerPage, pageNum) ;
		    		if(pagedResult!=null){
		    			// Category flags are reapplied to cached terms because they are not taken
		    			// from the cache as current.
		    			for(TermInfo termInfo:pagedResult.getList()){
		    				inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
		    			}
				    	inCategoryFlagManager.close();
		    			return pagedResult;
		    		}
		    	} 		
	    	}
			// A comparator is chosen from the sort kind and optionally reversed. An unknown kind
			// or order NONE turns sorting off, and terms then keep index order.
			boolean doSort = true;
			log.debug("Prepare comparator to be used") ;
			Comparator<TermInfo> comparator = null ;
			{
				switch(config.getSortKind()) {
				case BY_GLOBAL_FREQ:
					comparator = TermInfo.TermFreqComparator;
					break;
				case BY_DOC_FREQ:
					comparator = TermInfo.DocFreqComparator;
					break;
				case BY_CONCEPT:
					comparator = TermInfo.ConceptComparator;
					break;
				case BY_TYPE:
					comparator = TermInfo.TypeComparator;
					break;
				case BY_IN_CATEGORY_OR_RULE:
					comparator = TermInfo.InCategoryComparator;
					break;		
				default:
					doSort = false;
					break ;				
				}
				switch(config.getSortOrder()) {
				case DESCENDING:
					// reverseOrder turns ascending comparators into descending ones, so
					// topTerms.last() is always the worst-ranked candidate kept.
					comparator = Collections.reverseOrder(comparator);
					break ;
				case NONE:
					doSort = false;
					break ;
				default:
					break;	
				}			
			}
			
			// Holds at most maxPerPage * pageNum ranked candidates while terms stream in, so
			// memory is bounded by the requested page depth rather than the vocabulary.
			ConcurrentSkipListSet<TermInfo> topTerms = null ;
			if(doSort) {
				topTerms = new ConcurrentSkipListSet<TermInfo>(comparator);
			}
	
			// A null set means no type restriction. Otherwise only terms whose type, or whose own
			// form in the type index, is listed are kept.
			Set<String> validTypes= null ;
			if(!config.getTypes().isEmpty() ) {
				validTypes = new HashSet<String>(config.getTypes()) ;
			}
			LeadTermMappingReaderLucene leadTermMappingReader = null ;
			if(isTermIndex) {
				leadTermMappingReader = new LeadTermMappingReaderLucene(parent);
				leadTermMappingReader.open();
			}
			List<TermInfo> result = new ArrayList<TermInfo>() ;
			List<TermInfo> unsorted = new ArrayList<TermInfo>() ;	
			int count = 0;
			int total = 0;
			try {
			Terms terms = MultiTerms.getTerms(indexReader, "content");
			 // A missing "content" field yields an empty page with total 0 and 0 pages.
			 if(terms== null) {							
					 pagedResult = new PagedResult<TermInfo>(total, maxPerPage, pageNum
								, (total==0?0:(total / maxPerPage+1)));
					 pagedResult.setList(result);
				return pagedResult;
			 }				
				TermsEnum currentTermEnum = null; 
				currentTermEnum = terms.iterator();
				while(currentTermEnum.next() != null ) {
					// Frequency and search-form limits are checked before decoding the term or
					// reading its payload, which are the costlier steps.
					if(!isValidTerm(currentTermEnum, config)) {
						continue;
					}				
					String form = currentTermEnum.term().utf8ToString();	
					if(filter!=null && !filter.isValid(form)) {
						continue ;
					}
	
					TermInfo termInfo ;
					if(isTermIndex ) {
						String type = null ;
						// The flag is false, so the type always comes from the first posting's
						// payload.
						if(GET_TYPE_FROM_LEADTERM_MAPPING_INDEX) {
							type = leadTermMappingReader.getLeadTermType(form) ;
						}
						if(type ==null) {
							PostingsEnum currDocsAndPositions = currentTermEnum.postings(null,PostingsEnum.ALL) ;						
							currDocsAndPositions.nextDoc();
							currDocsAndPositions.nextPosition();
							type = currDocsAndPositions.getPayload().utf8ToString();
						}
						if(type==null) {
							log.error("Could not find type for concept: " + form) ;
							type = "Unknown" ;
						}
						// Concepts typed "Excluded" are never reported.
						if(type.equals("Excluded") 
								|| (validTypes!=null && !validTypes.contains(type))) {
							continue ;
						}	
						 termInfo =new TermInfo(form, type, currentTermEnum.docFreq(), currentTermEnum.totalTermFreq()); 
					}else {
						if(form.equals("Excluded")
								|| (validTypes!=null && !validTypes.contains(form))) {
							continue ;
						}
						 // In the type index the form is the type, so the concept slot is left
						 // empty.
						 termInfo =new TermInfo("", form, currentTermEnum.docFreq(), currentTermEnum.totalTermFreq());
					}
					// With this sort kind, flags must exist before the comparator sees the term.
					// Other kinds get flags later, and only for the returned page.
					if(config.getSortKind()==TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
						inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
					}
					// Once the buffer is full, a new term replaces the worst kept one only if it
					// ranks ahead of it. For example with maxPerPage 10 and pageNum 2, at most 20
					// terms are kept. Without sorting, terms past this point are only counted in
					// total.
					if(count>= maxPerPage * pageNum) {
						if( doSort ) {
							//the last is not anymore a good candidate... just take the current one
							TermInfo lowestConcept = topTerms.last(); 
							if(comparator.compare(lowestConcept, termInfo )>0) {
								topTerms.remove(lowestConcept);
								topTerms.add(termInfo);
								count++;
							}
						}
					}else{
						if(doSort) {
							topTerms.add(termInfo);
						}else {
							// Without sorting, only terms in the requested slice are kept. For
							// example maxPerPage 10 and pageNum 2 keeps valid terms 21 to 30 in
							// index order.
							if(count>= maxPerPage * (pageNum-1)) {
								unsorted.add(termInfo);
							}
						}							
						count++;
					}
					total++ ;
				}
			} catch (IOException e) {
				throw new StorageException("error while computing top most frequent concepts");
			}					
			if(indexName == "leadterm") {
				leadTermMappingReader.close();
			}
			// The sorted set holds pages 1 to pageNum, so the first maxPerPage * (pageNum - 1)
			// entries are skipped. With 10 per page and page 3, entries 1 to 20 are skipped.
			int i = 0 ;
			for(TermInfo termInfo: (doSort?topTerms:unsorted) )	{
				i++;
				if(doSort && i<= maxPerPage * (pageNum-1)) {
					continue ;
				}				 
				if(isTermIndex) {
					// Follow terms are fetched only for the page's terms because each lookup goes
					// back to the extraction reader.
					termInfo.setFollowTerms(extractionReader.getFollowTerms(termInfo.getForm()));
				}				
				if(config.getSortKind()!=TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE){
					inCategoryFlagManager.addCategoryFlagsToTermInfo(termInfo);
				}
				
				result.add(termInfo);
			
			}				
	    	inCategoryFlagManager.close();
			// Page count is total / maxPerPage + 1. For example 25 terms at 10 per page give 3
			// pages, and 0 terms give 0.
			pagedResult = new PagedResult<TermInfo>(total, maxPerPage, pageNum, (total==0?0:(total / maxPerPage)+1));
			pagedResult.setList(result);
	    	if(USE_CACHE && filter==null){
		    	synchronized(lock){
		    		termInfoCacheManager.updateCache(pagedResult);    		
		    	}
	    	}
			log.debug("Nb total elems: " + pagedResult.getTotalElem());
			return pagedResult ;			
		}
		 
	 /**
	  * Reads the current term's form and counts from the enum and applies the same rules as the
	  * string overload.
	  */
	 public static boolean isValidTerm(TermsEnum currentTermEnum , XtrTopMostFreqConfig config) throws IOException, StorageException {
			String form = currentTermEnum.term().utf8ToString();
			int nbDoc = currentTermEnum.docFreq();			
			long nbOcc = currentTermEnum.totalTermFreq();
			return isValidTerm(form, nbDoc, nbOcc, config) ;		 
	 }
	 /**
	  * A term passes when minNbD <= nbDoc <= maxNbD and nbOcc >= minNbOcc, and then, if a search
	  * form is set, when the whole form matches the anchored pattern. An empty or null search form
	  * accepts every term that passed the counts.
	  */
	 public static boolean isValidTerm(String form, int nbDoc, long nbOcc, XtrTopMostFreqConfig config ) throws IOException, StorageException {
 			if(config.getMinNbD()>nbDoc) {
				return false ;
			}
			if(nbDoc > config.getMaxNbD()) {
				return false;
			}
			if(config.getMinNbOcc()>nbOcc) {
				return false ;
			}
			
			//search form
			{
				if(config.getSearchForm() == null || config.getSearchForm().isEmpty()) {
					return true ;
				}
				String match ;
				// The search form is put into the regex unescaped, so its metacharacters act as
				// regex syntax. For example STARTWITH "car" builds "^car.*", which matches
				// "carbon".
				switch(config.getSearchFormAnchor()) {
				case EXACT:
					match ="^" + config.getSearchForm() + "$";
					break ;
				case CONTAINS:
					match =".*" + config.getSearchForm() + ".*";
					break;
				case STARTWITH:
					match ="^" + config.getSearchForm() + ".*";
					break;
				case ENDWITH:
					match =".*" + config.getSearchForm() + "$";
					break;
				default:
					throw new StorageException("unexpacted Anchor: " + config.getSearchFormAnchor());				
				} 
				// String.matches requires the whole form to match, so CONTAINS needs the leading
				// and trailing ".*".
				if(form.matches(match)) {
					return true ;
				}
				return false ;
			}			
		}
		
		/**
		 * Only the lead-term index is checked. Its first posting's payload type must be in
		 * validTypes, and a null set accepts every type.
		 */
		private boolean isValidType(String indexName, TermsEnum currentTermEnum, Set<String> validTypes) throws IOException {
			if(indexName !="leadterm") {
				return true;
			}
			if(validTypes==null ) {
				return true ;
			}
			PostingsEnum currDocsAndPositions = currentTermEnum.postings(null,PostingsEnum.ALL) ;			
			currDocsAndPositions.nextDoc();
			currDocsAndPositions.nextPosition();
			String type = currDocsAndPositions.getPayload().utf8ToString();
			if(!validTypes.contains(type)) {
				return false ;
			}
			return true ;
		}		
		//return lucene doc id from nth doc
		public int getLuceneDocId(int nthdoc,Query luceneQuery) throws StorageException {
			// nthdoc is 1-based. Asking for the top nthdoc hits and taking the last one gives the
			// nth best, for example nthdoc 3 reads scoreDocs[2]. It returns -1 when fewer hits
			// exist, and values below 1 are not guarded.
			IndexSearcher searcher = new IndexSearcher(indexReader);
			TopDocs hits = null ;
			try {
				hits =searcher.search(luceneQuery, nthdoc);
			} catch (IOException e) {
				throw new StorageException(e);
			}
			long nbhits = hits.totalHits.value ;
			if(nbhits < nthdoc) {
				return -1 ;
			}
			int id =hits.scoreDocs[nthdoc-1].doc;
			System.out.println("getDocId nthid="+nthdoc+" Lucene query=" + luceneQuery + "docid="+ id);
			return id ;
		}
		
		/**
		 * Loads the stored document through indexSearcher, which must be open, then builds its
		 * text or highlight the same way as the TA-id variant.
		 */
		public String getDocTextByLuceneDocId(ExtractionReaderLucene extractionReader, String fieldName, int luceneDocId, Query luceneQuery, boolean besthighlight, boolean bJsonMode) throws StorageException{		
			try {
				Document doc = indexSearcher.doc(luceneDocId);
				return getDocText(extractionReader, doc, fieldName, luceneDocId, luceneQuery, besthighlight, bJsonMode);
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		/**
		 * Resolves the docid value to a Lucene document first and returns an empty string when no
		 * document carries that id.
		 */
		public String getDocTextByTAdocId(ExtractionReaderLucene extractionReader, String fieldName, long taDocId, Query luceneQuery, boolean besthighlight, boolean bJsonMode) throws StorageException {
			Doc_DocId doc_docId = getLuceneDocFromTAdocId(taDocId);
			if (doc_docId == null) // no document with this id, as TLAIndexReaderLucene answers it
				return "";
			Document doc =doc_docId.doc ;
			int luceneDocId = doc_docId.docId ;
			return getDocText(extractionReader, doc, fieldName, luceneDocId, luceneQuery, besthighlight, bJsonMode);					
		}	
		/**
		 * Maps each token's start offset to its term for the first document in the enum. Used on a
		 * term vector, that is the one document it belongs to. Terms sharing a start offset
		 * overwrite each other, and the last one iterated wins.
		 */
		private Map<Integer,String> getTokensIndex( Terms terms) throws StorageException{
			HashMap<Integer,String> index=new HashMap<Integer,String>();
		    try{		    		    
		      TermsEnum termsEnum=terms.iterator();
		      while(termsEnum.next()!=null){
		
		        PostingsEnum positionsEnum=termsEnum.postings(null, PostingsEnum.ALL);
		        if (positionsEnum.nextDoc()!=PostingsEnum.NO_MORE_DOCS){
		          // Visits each position of the term. A -1 position ends the term early.
		          for(int i=0;i<positionsEnum.freq();i++){
		            if (positionsEnum.nextPosition()==-1){
		              break;
		            }
		            String term=termsEnum.term().utf8ToString();
		            int offset=positionsEnum.startOffset();
		            index.put(offset, term);
		          }
		        }
		      }
		    }catch(Exception e){
		    	log.debug(e);
		    	throw new StorageException("getDocForTerm: error while accessing a documents from the index",e);
		    }		
				return index;	}
		
		/**
		 * Returns the document's text, highlighted for luceneQuery when a "content" term vector
		 * exists. besthighlight asks for short "..."-delimited snippets instead of the full
		 * marked-up text. In JSON mode it returns {"text": ..., "matches": ...}, and "matches" is
		 * present only when highlighting ran.
		 */
		private String getDocText(ExtractionReaderLucene extractionReader, Document doc, String fieldName, int luceneDocId, Query luceneQuery, boolean besthighlight, boolean bJsonMode) throws StorageException {
			StringBuffer result = new StringBuffer() ;
			
		    String doctext = null;
		    try {
			   doctext = doc.get(fieldName);
				 // Documents without the stored field get their text from the extraction reader by
				 // the same Lucene id.
				 if(doctext==null) {		    	
					 doctext = extractionReader.getDocTextByLuceneDocId(luceneDocId);
				 }

		    	Terms terms = indexSearcher.getIndexReader().getTermVector(luceneDocId, "content");
		    	ExtractionHighlightFormatter tahlformatter = null ;
		    	// Without a term vector there are no offsets to highlight, so the raw text is
		    	// returned as is.
		    	if(terms==null) {
		    		result.append(doctext);
		    	}else {
		    		QueryScorer queryScorer = new QueryScorer(luceneQuery);
				    // The token stream is rebuilt from the stored term vector offsets, so
				    // highlighting needs no analyzer.
				    TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(indexSearcher.getIndexReader(), luceneDocId, "content") ;	    		   			    
				    tahlformatter = new ExtractionHighlightFormatter(indexName, extractionReader, getTokensIndex(terms),bJsonMode);

				    Highlighter highlighter = new Highlighter(tahlformatter, queryScorer);
				    // Full mode uses one fragment spanning the whole text and analyzes every
				    // character. Snippet mode scores only the first 1000 characters with the
				    // default fragmenter.
				    if(!besthighlight) {
				    	highlighter.setTextFragmenter(new SimpleSpanFragmenter(queryScorer, Integer.MAX_VALUE)) ;
				    	highlighter.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);
					}else {
						highlighter.setMaxDocCharsToAnalyze(1000);
					}
				    
					TextFragment[] frag= new TextFragment[0] ;
					try {
						// Asks for up to 5 fragments, not merged. When offsets don't fit the text
						// the array stays empty and the fallback below applies.
						frag = highlighter.getBestTextFragments(tokenStream, doctext, false, 5);
					} catch (InvalidTokenOffsetsException e) {
						log.debug(e);
					}
					for (int j = 0; j < frag.length; j++) {
						// Zero-score fragments are dropped unless there is just one, so a
						// full-text call with no query hit still returns the text.
						if ((frag[j] != null) && (frag[j].getScore() > 0 || frag.length==1)) {
							if(besthighlight) {
								result.append("...");
							}
							result.append((frag[j].toString()));
							if(besthighlight) {
								result.append("END_FRAGMENT");
							}
					    }					    
					 }   		
					// In snippet mode something is always returned: the first fragment, or else
					// the first 40 characters of the text.
					if(result.length()==0 && besthighlight) {
						result.append("...");		
						if(frag.length>0) {
							result.append(frag[0].toString());		
						}else {
							int maxLen =doctext.length()<MAX_BESTHIGHLIGHT_LENGTH?doctext.length() : MAX_BESTHIGHLIGHT_LENGTH;
							result.append(doctext.substring(0,maxLen));		
						}
						result.append("END_FRAGMENT");
					}
		    	}
		    	
		    	if(!bJsonMode) {
		    		if(besthighlight) {
				    	// Newlines inside snippets are removed and each END_FRAGMENT marker
				    	// becomes "...\n", so every snippet takes one output line such as "...a
				    	// matched phrase...".
				    	return result.toString().replace("\r\n", "").replace("\n", "").replace("END_FRAGMENT", "...\n");
		    		}else {
		    			return result.toString() ;
		    		}
		    	}else {
		    		JSONObject json = new JSONObject();
		    		json.put("text", result.toString());
		    		if(tahlformatter!=null) {
		    			json.put("matches", tahlformatter.getMatches().toJSONObject());
		    		}
		    		try {
						return  json.serialize(false);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Reached only when JSON serialization fails; the error is printed and null is
					// returned.
					return null ;
		    	}
		    	
		    } catch (IOException e) {
		    	log.debug(e);
		    	throw new StorageException("getDocForTerm: error while accessing a documents from the index",e);
			} catch (Exception e) {
		    	log.debug(e);
		    	throw new StorageException("getDocForTerm: error while accessing a documents from the index",e);
			}
		}
		    	
		public PagedResult<DocInfo> getDocs(ExtractionReaderLucene extractionReaderLucene, String commonContentField,  int maxPerPage, int pageNum, Query luceneQuery) throws StorageException{
			return getDocs(extractionReaderLucene, commonContentField, maxPerPage, pageNum, luceneQuery, null);
		}
		/**
		 * Pages all hits of luceneQuery into DocInfo entries with a rank, docid, userdocid and a
		 * highlighted snippet. With a sort, snippets are built and sorted for every hit before
		 * paging. Without one, only the requested page's hits are loaded in score order.
		 */
		public PagedResult<DocInfo> getDocs(ExtractionReaderLucene extractionReaderLucene, String commonContentField,  int maxPerPage, int pageNum, Query luceneQuery, DocTextSort sort) throws StorageException{
			IndexSearcher searcher = new IndexSearcher(indexReader);
			TopDocs hits = null ;
			try {
				// Collects every hit, because the sorted path needs all of them and totalHits must
				// be exact for the page count.
				hits = searcher.search(luceneQuery, Integer.MAX_VALUE);
				List<DocInfo> docs = new ArrayList<DocInfo>() ;
				if(sort!=null && sort!=DocTextSort.NONE) {
					List<DocFragment> documents = new ArrayList<DocFragment>((int)hits.totalHits.value);
					for(int i = 0; i < hits.totalHits.value; i++) {
						int luceneDocId =hits.scoreDocs[i].doc;
						Document doc = searcher.doc(luceneDocId);
						String taDocId = doc.get("docid");
						String highlightedTextSnippet = getDocText(extractionReaderLucene, doc,"content", luceneDocId, luceneQuery, true, false);
						String userDocid = doc.get("userdocid");
						if(userDocid==null || userDocid.isEmpty()) {
							// Documents without a userdocid get their Lucene id plus one, so
							// document 0 is shown as "1".
							userDocid = Integer.toString((luceneDocId+1));
						}
						DocFragment docFragment = new DocFragment(highlightedTextSnippet,luceneDocId,taDocId,userDocid);
						documents.add(docFragment);
					}
					// The comparator is created for English whatever the documents' language.
					Comparator<DocFragment> comparator = DocFragmentComparatorFactory.getComparator(sort, Language.en);
					Collections.sort(documents, comparator) ;
					// Ranks are 1-based positions in the sorted list. For page 2 with 10 per page,
					// ranks 11 to 20 are read, stopping early at the hit count.
					for(int nthdoc = (pageNum-1)*maxPerPage + 1; nthdoc <= (maxPerPage * pageNum) && nthdoc <= hits.totalHits.value; ++nthdoc ) {
						DocFragment frag =documents.get(nthdoc-1);
						DocInfo docInfo = new DocInfo() ;
						docInfo.setBesthl(frag.getTextWithTags());
						docInfo.setDocid(frag.getTaDocId());
						docInfo.setRank(nthdoc);
						docInfo.setUserDocid(frag.getUserDocId());
						docs.add(docInfo);
					}
				}else {
					// Same page window as the sorted path, but over score order, and snippets are
					// built only for the visible hits.
					for(int nthdoc = (pageNum-1)*maxPerPage + 1  ;  nthdoc <= (maxPerPage * pageNum) && nthdoc <= hits.totalHits.value  ; ++nthdoc ) {
						int docid =hits.scoreDocs[nthdoc-1].doc;
						Document doc = searcher.doc(docid);
						String taDocId = doc.get("docid");
						String userDocid = doc.get("userdocid");
						if(userDocid==null || userDocid.isEmpty()) {
							userDocid = Integer.toString((docid+1));
						}
						String highlightedTextSnippet = getDocText(extractionReaderLucene, doc,"content", docid, luceneQuery, true, false);
						DocInfo docInfo = new DocInfo() ;
						docInfo.setBesthl(highlightedTextSnippet);
						docInfo.setDocid(taDocId);
						docInfo.setRank(nthdoc);
						docInfo.setUserDocid(userDocid);
						docs.add(docInfo);
					}
				}
				// Ceiling division: for example 25 hits at 10 per page give (25 + 9) / 10 = 3
				// pages.
				int totalPage  = (int) ((hits.totalHits.value+maxPerPage-1)/maxPerPage);
				PagedResult<DocInfo> pagedresult = new PagedResult<DocInfo>((int)hits.totalHits.value, maxPerPage, pageNum,totalPage) ;
				pagedresult.setList(docs);
				return pagedresult ;				
			} catch (IOException e) {
				throw new StorageException(e);
			}

		}	
		/**
		 * Lets a caller share a searcher. open() then keeps it and close() keeps it unless it
		 * wraps this reader.
		 */
		public void setIndexSearcher(IndexSearcher indexSearcher) {
			this.indexSearcher = indexSearcher;		
		}
		public IndexSearcher getIndexSearcher() {				
			return indexSearcher ;
		}
		
		/**
		 * Total occurrences of all terms in "content" across the index, or 0 when the field is
		 * absent.
		 */
		public long getSumTotalTermFreq() throws StorageException {
			 try {
				 Terms terms = MultiTerms.getTerms(indexReader, "content");
				 if(terms== null) {
					 return 0;
				 }else {
					 return terms.getSumTotalTermFreq() ;
				 }
			 } catch (IOException e) {
				 throw new StorageException("error while computing nbelems for "+indexName);
			 }
		}
		
		/**
		 * Reads the stored "content" text by Lucene id. It reads the document even if it is
		 * deleted, and takes no fallback source.
		 */
		public String getDocTextByLuceneDocId(int luceneDocId) throws StorageException {
			Document doc;
			try {
				doc = getIndexReader().document(luceneDocId);
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text for doc id =" + luceneDocId);
			}
			return doc.getField("content").stringValue() ;
		}
	
		/**
		 * Returns the stored text of the document whose docid term equals the number in decimal,
		 * or an empty string when none has it.
		 */
		public String getDocTextByTAdocId(long taDocId) throws StorageException {
			Doc_DocId doc_docId = getLuceneDocFromTAdocId(taDocId);
			if (doc_docId == null) // no document with this id
				return "";
			Document doc = doc_docId.doc;
			return doc.getField("content").stringValue() ;
		}
		
		/**
		 * Looks up the "docid" term built from the decimal id, for example 42 becomes "42", and
		 * returns the first posting's document with its Lucene id. It returns null when the term
		 * or document is missing.
		 */
		public Doc_DocId getLuceneDocFromTAdocId(long taDocId) throws StorageException {		
			Document doc ;	
			try {
				 PostingsEnum de = MultiTerms.getTermPostingsEnum(indexReader,"docid",new BytesRef(Long.toString(taDocId)));
				 int luceneDocNum;
				 if(de!=null && (luceneDocNum = de.nextDoc())!=DocIdSetIterator.NO_MORE_DOCS) {
					doc= indexReader.document(luceneDocNum);
					if(doc==null) {
						return null ;
					}
				 }else {
					 return null ;
				 }
				 return new Doc_DocId(doc,luceneDocNum);
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		
		/**
		 * Follows the first document carrying the given docid and returns its stored userdocid. It
		 * returns null when no document has that docid.
		 */
		public String getUserDocIdFromTADocId(String taDocId) throws StorageException {
			Document doc ;
			try {
				BytesRef bytesRef = new BytesRef(taDocId);
				PostingsEnum de = MultiTerms.getTermPostingsEnum(indexReader,"docid", bytesRef);
				int luceneDocNum;
				if(de!=null && (luceneDocNum = de.nextDoc())!=DocIdSetIterator.NO_MORE_DOCS) {
					doc= indexReader.document(luceneDocNum);
					if(doc==null) {
						return null ;
					}
				 }else {
					 return null ;
				 }
				return doc.getField("userdocid").stringValue() ;
			} catch (IOException e) {
				throw new StorageException(e);
			}			
		}
	
		/**
		 * Reverse of the method above: the first document with the given userdocid yields its
		 * stored docid, or null when none matches.
		 */
		public String getTADocIdFromUserDocId(String userDocId) throws StorageException {
			Document doc ;
			try {
				BytesRef bytesRef = new BytesRef(userDocId);			
				PostingsEnum de = MultiTerms.getTermPostingsEnum(indexReader,"userdocid", bytesRef);
				int luceneDocNum;
				if(de!=null && (luceneDocNum = de.nextDoc())!=DocIdSetIterator.NO_MORE_DOCS) {
					doc= indexReader.document(luceneDocNum);
					if(doc==null) {
						return null ;
					}
				 }else {
					 return null ;
				 }
				return doc.getField("docid").stringValue() ;
			} catch (IOException e) {
				throw new StorageException(e);
			}			
		}

		//compute DocNbOcc from term which is directly taken from document record
		public  int getSumNbOccForDoc(int luceneDocId) throws StorageException {
			// Sums, over every term in the document's "content" term vector, its frequency in that
			// single document. Returns 0 when the document has no term vector.
			try {
				int sumNbOcc = 0 ;
			    Terms terms = indexReader.getTermVector(luceneDocId, "content");
			    if (terms == null || terms.size() == 0){
			    	return sumNbOcc ;
			    }    
			    TermsEnum termsEnum = terms.iterator();
			    if (termsEnum == null){
			    	return sumNbOcc ;
			    }
			    PostingsEnum docsEnum = null;
			    BytesRef term =null ;
			    while ((term = termsEnum.next()) != null){
			        docsEnum = termsEnum.postings(null);
			        if (docsEnum == null) {    
			            continue;
			        }
			        int docIdEnum;
			        while ((docIdEnum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
			        	sumNbOcc = sumNbOcc + docsEnum.freq() ;
			        }    
			    }
				return sumNbOcc ;				
			} catch (IOException e) {
				throw new StorageException("error while requesting term freq for doc id =" + luceneDocId);
			}
		}
		
		/**
		 * One token occurrence in a document: its term, payload type, character offsets and token
		 * position. pos is set to -1 for regex matches that have no token position.
		 */
		public static class TermWithOffsets {
			public String term ;
			public String type ;
			public int startOffset ;
			public int endOffset ;
			public int pos ;
			/**
			 * Orders by token position ascending, equal positions compare as 0.
			 */
			public static final Comparator<TermWithOffsets> BY_POS = new Comparator<TermWithOffsets>() {
				@Override
				public int compare(TermWithOffsets t1, TermWithOffsets t2) {
					return t1.pos<t2.pos?-1 : (t1.pos==t2.pos? 0:1);
				}

			};
		}
		/**
		 * Returns each start index of substring in string, overlapping ones included, because the
		 * search resumes one character after each hit. For example "aa" in "aaa" gives [0, 1].
		 */
		private List<Integer> findAllInstancesOf(String substring, String string) {
			int lastIndex = 0 ;
			List<Integer> result = new ArrayList<Integer>();
			while (lastIndex != -1) {
			    lastIndex = string.indexOf(substring, lastIndex);
			    if(lastIndex != -1) {
			        result.add(lastIndex);
			        lastIndex++;
			    }
			}
			return result ;
		}
		/**
		 * Expands the document's "content" term vector into one entry per occurrence, with offsets
		 * and the payload type, sorted by token position. It returns an empty list when no term
		 * vector exists.
		 */
		public List<TermWithOffsets> buildTermPositionList(int docId) throws StorageException {
			List<TermWithOffsets> positions = new ArrayList<TermWithOffsets>();
			try {
			    Terms terms = indexReader.getTermVector(docId, "content");
			    if (terms == null){
			    	return positions ;
			    }
			   TermsEnum termsEnum = terms.iterator();
			   if(termsEnum == null){
			    	return positions ;
			    }
			    BytesRef term =null ;
			    while ((term = termsEnum.next()) != null){
			    	String termString = term.utf8ToString() ;
			    	// OFFSETS also enables positions, so nextPosition, startOffset and endOffset
			    	// are valid. A term vector has one document, so the outer loop runs once.
			    	PostingsEnum docsAndPositionsEnum = termsEnum.postings(null,PostingsEnum.OFFSETS);
		   			while(docsAndPositionsEnum.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
		   				int freq = docsAndPositionsEnum.freq() ;
		   				int len = freq ;
		   				for(int i = 0 ;i<len; i++) {
		   					int pos = docsAndPositionsEnum.nextPosition();
		   					int startOffset = docsAndPositionsEnum.startOffset();
							int endOffset = docsAndPositionsEnum.endOffset();
							TermWithOffsets termWithOffsest = new TermWithOffsets() ;
							termWithOffsest.startOffset = startOffset ;
							termWithOffsest.endOffset = endOffset ;
							termWithOffsest.term = termString ;		   					
							termWithOffsest.pos = pos ;		   					
							termWithOffsest.type = docsAndPositionsEnum.getPayload().utf8ToString() ;		   					
							positions.add(termWithOffsest);
		   				}
		   			}

			    }
			} catch (IOException e) {
				throw new StorageException(e);
			}
			
			Collections.sort(positions,TermWithOffsets.BY_POS);
			return positions;
		}
			/**
			 * Prints pairs "fullForm<TAB>acronym" sorted by full form, then a total. An acronym is
			 * a parenthesized run of 2 to 6 capitals, and its full form is the indexed term just
			 * before it whose word initials spell it.
			 */
			public void getCandidateAcronymSynonyms() throws StorageException {
			boolean DEBUG  = false ;
			// Matches text like "( WHO )". Group 1 is just the capitals, so its offsets can be
			// compared with the token's offsets.
			Pattern ACRONYM_PATTERN = Pattern.compile("\\(\\s*([A-Z]{2,6})\\s*\\)");
			Map<String,String> fullForm2acronym = new HashMap<String,String>();
			try {
				Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			    for (int i = 0; i < indexReader.maxDoc(); i++) {
			    	 if (liveDocs == null || liveDocs.get(i)){
			    		Document doc = indexReader.document(i);
					    String docText =doc.getField("content").stringValue() ;
					    Map<String,TermWithOffsets> acronyms = new HashMap<String,TermWithOffsets>();
					    Matcher m = ACRONYM_PATTERN.matcher(docText);
				   		while(m.find()) {
				   			String s = docText.substring(m.start(), m.end());
				   			if(DEBUG) {System.out.println(docText.substring(m.start(), m.end()));}
				   			String acronym = m.group(1);
				   			TermWithOffsets twa = new TermWithOffsets() ;
				   			twa.term = acronym ;
				   			twa.startOffset = m.start(1) ;
				   			twa.endOffset = m.end(1) ;
				   			twa.pos =-1 ;
				   			// Keys are lowercased to meet the index terms, which are looked up as
				   			// is. A repeated acronym in one document keeps only its last
				   			// occurrence's offsets.
				   			acronyms.put(acronym.toLowerCase(),twa) ;
				   		}
				   		if(acronyms.size()>0) {
					   		List<TermWithOffsets> positions = this.buildTermPositionList(i);
					   		for(TermWithOffsets position :positions) {
					   			String maybeAcronym = position.term ;
								TermWithOffsets acronym= acronyms.get(maybeAcronym) ;
								// Requiring equal start offsets ties the indexed token to the
								// parenthesized occurrence rather than another use of the same
								// word.
								if(acronym!=null && acronym.startOffset == position.startOffset ){
									// positions.get(pos - 1) takes the entry at list index pos -
									// 1. When positions run 0, 1, 2 without gaps, that is the term
									// just before the acronym.
									int fullFormPosition = position.pos - 1 ;
									TermWithOffsets candidateFullForm = positions.get(fullFormPosition);
									if(couldBeFullForm(candidateFullForm.term, maybeAcronym)){
										 // A full form seen again with another acronym keeps the
										 // later acronym.
										 fullForm2acronym.put(candidateFullForm.term , maybeAcronym);
									}
								}
							}
						}
			    	 }
			    }
			    //sort
			    List<String> fullForms = new ArrayList<String>(fullForm2acronym.keySet());
			    Collections.sort(fullForms);
			    for(String fullForm : fullForms) {
			    	System.out.println(fullForm +"\t" + fullForm2acronym.get(fullForm));
			    }
			    System.out.println("TOTAL:" + fullForm2acronym.keySet().size()) ;
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text");
			}
		}	
		
		//looking for generic - specifics relationships, based on term vectors
		 public void  getCandidateSpecifics( int maxTotalLinks) throws StorageException {
		 	// Prints each generic term followed by its tab-indented specifics, then a total. A
		 	// generic is a term directly followed by "(", and its specifics are up to 4 following
		 	// terms of the same type separated only by whitespace, commas, " or " or " and ". For
		 	// "fruits (apples, pears)" both "apples" and "pears" are linked to "fruits".
		 	int nbLinksFound = 0 ;
		 	int maxSpecifics = 4 ;
			boolean DEBUG  = false ;
			Map<String,Set<String>> generic2specifics = new HashMap<String,Set<String>>();
			// Matches "(" with any whitespace before it. Markers are keyed by start offset, so a
			// term whose end offset equals that key is followed directly by the marker.
			Pattern HAS_SPE_MARKER = Pattern.compile("(\\s*\\()");
			Pattern ALLOWED_SPECIFICS_SEPARATORS = Pattern.compile("(\\s|,| or | and )+");
			try {
				Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			    for (int i = 0; i < indexReader.maxDoc(); i++) {
			    	 if (liveDocs == null || liveDocs.get(i)){
			    		Document doc = indexReader.document(i);
					    String docText =doc.getField("content").stringValue() ;
					    if(docText.isEmpty()) {
					    	continue;
					    }
					    Map<Integer,TermWithOffsets> markers = new HashMap<Integer,TermWithOffsets>();
					    Matcher m = HAS_SPE_MARKER.matcher(docText);
				   		while(m.find()) {
				   			if(DEBUG) {System.out.println(docText.substring(m.start(), m.end()));}
				   			String marker = m.group(1);
				   			TermWithOffsets twa = new TermWithOffsets() ;
				   			twa.term = marker ;
				   			twa.startOffset = m.start() ;
				   			twa.endOffset = m.end() ;
				   			twa.pos =-1 ;
				   			markers.put(twa.startOffset,twa) ;
				   		}
				   		if(markers.size()>0) {
					   		List<TermWithOffsets> positions = this.buildTermPositionList(i);
	
					   		for(int j = 0; j< positions.size();j++) {
					   			TermWithOffsets position = positions.get(j) ;
					   			String genericTerm= position.term;
					   			// Numeric terms are never taken as generics.
					   			if(StringUtil.isNumber(genericTerm)) {
					   				continue;
					   			}
					   			String genericTermType = position.type;
					   			TermWithOffsets marker = markers.get(position.endOffset);
					  			if(marker!=null ) {											
					   				if(DEBUG) {System.out.println(genericTerm +" " + marker.term);}
									int lastTermEndOffSet = marker.endOffset;
									int nbSpecifics = 0 ;
									// Each of the next 4 terms counts toward the limit, even when
									// skipped for its type or for repeating the generic.
									for(int k = j+1 ; nbSpecifics < maxSpecifics  && k <positions.size(); k++) {
										nbSpecifics++ ;
										TermWithOffsets specificTerm = positions.get(k) ;
										//check if same type
										if(!(specificTerm.type.equals(genericTermType))||specificTerm.term.equals(genericTerm)) {
											continue ;
										}													
										int startOffsetOfSpecificTerm = specificTerm.startOffset ;
										// A term overlapping the last accepted span is skipped
										// rather than ending the list.
										if(lastTermEndOffSet>startOffsetOfSpecificTerm) {
											continue ;
										}										
										String separatorText = docText.substring(lastTermEndOffSet, startOffsetOfSpecificTerm);
										Matcher msep = ALLOWED_SPECIFICS_SEPARATORS.matcher(separatorText);
										// Any other text between terms ends the list. An empty gap
										// is accepted, for example "(apples" right after the
										// marker.
										if(separatorText.length()>0 && !msep.matches()) {
											break ;
										}
										nbLinksFound++ ;
										Set<String> specifics = generic2specifics.get(genericTerm);
										if(specifics==null) {
											specifics = new HashSet<String>() ;
											generic2specifics.put(genericTerm, specifics);
										}
										specifics.add(specificTerm.term) ;
										if(DEBUG) {System.out.println("\t\t:"+separatorText+":");}
										// The next gap is measured from the term's start plus its
										// form length. This equals its end offset only when the
										// text at that offset has the same length as the term.
										lastTermEndOffSet=startOffsetOfSpecificTerm + specificTerm.term.length();										
									}									
								}
							}
						}
			    	 }
			    }
			    //sort
			    List<String> generics = new ArrayList<String>(generic2specifics.keySet());
			    Collections.sort(generics);
			    int nbLinks = 0 ;
			    for(String generic : generics) {
			    	System.out.println(generic);
			    	Set<String> specifics = generic2specifics.get(generic);
			    	for(String specific : specifics) {
				    	System.out.println("\t"+  specific);
				    	nbLinks++ ;
			    	}
			    	// Checked after a whole generic is printed, so the count can exceed
			    	// maxTotalLinks by up to that generic's specifics.
			    	if(nbLinks>maxTotalLinks) {
			    		break ;
			    	}
			    }
			    System.out.println("TOTAL:" + nbLinks + " specifics for " + generics.size() + " generics");
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text");
			}
		}		 
	
	/**
	 * Only '.', ';' and ':' end a sentence for the left-context scan; '!' and '?' do not.
	 */
	private boolean isEndOfSentence(char c) {
		return c=='.' || c ==';' || c==':' ;
	}
	/**
	 * Pairs each indexed term with verbs found in the words to its left, back to the previous term
	 * or the start of the sentence. Verbs are found by looking each left word up in verbs, which
	 * maps lowercase forms to lemmas. It counts pair co-occurrences and per-document frequencies,
	 * then prints each verb with its terms, pair counts and similarity scores.
	 */
	public void  getCandidateVerbNounPairs(int maxLeftContextWords, Map<String,String> verbs, Set<String> stopWords) throws StorageException {
		List<String> determiners = new ArrayList<String>() ;
		determiners.add("a");
		determiners.add("an");
		determiners.add("the");
		determiners.add("this");
		determiners.add("those");
		int MAX_DOC = 100000;
		int minNbCooc = 1 ;
		boolean DEBUG  = false ;
		int SELECTED_DOC_ID = 6 ;
		Map<String,Integer> pair2nbCooc = new HashMap<String,Integer>();
		Map<String,Integer> word2nbDoc = new HashMap<String,Integer>();
		Map<String,Integer> verb2nbDoc = new HashMap<String,Integer>();

		try {
			Bits liveDocs = MultiBits.getLiveDocs(indexReader);
		    // Documents with ids above 100000 are not read. With DEBUG false every live document
		    // is scanned.
		    for (int i = 0; i < indexReader.maxDoc(); i++) {
		    	 if (liveDocs == null || liveDocs.get(i)){
		    		if(DEBUG && i!=SELECTED_DOC_ID) {
		    			continue ;
		    		}
		    		
		    		if(i>MAX_DOC) {
		    			break;
		    		}
		    		Document doc = indexReader.document(i);
				    String docText =doc.getField("content").stringValue() ;
				    if(docText.isEmpty()) {
				    	continue;
				    }
				    List<TermWithOffsets> positions = this.buildTermPositionList(i);
				   Set<String> verbSeenInDoc = new HashSet<String>() ;
				   Set<String> termSeenInDoc = new HashSet<String>() ;
				   int lastPositionEndOffset = -1 ;
				   for(int j = 0; j< positions.size();j++) {
					   TermWithOffsets position = positions.get(j) ;
					   String term = position.term ;
					   String conceptType = position.type ;
					   // Numbers, percents, dates, hashtags, URLs and currencies are neither
					   // counted nor paired.
					   if(conceptType.equals("Digit") || conceptType.equals("Percent")
							   || conceptType.equals("Date") || conceptType.equals("Hashtag")
							   ||conceptType.equals("url")
							   || conceptType.equals("Currency")
							   ) {
						   continue ;							   
					   }
					   //count nb docs the candidate appears in, in a dedicated HashSet
					   if(termSeenInDoc.add(term)) {
						    Integer nbDoc = word2nbDoc.get(term);
							   if(nbDoc==null) {
								   word2nbDoc.put(term, 1);
							   }else {
								   word2nbDoc.put(term, nbDoc+1);
							   }							   
					   }
					   //look for object					
					   int startOffset= position.startOffset ;
					   int endOffset = position.endOffset ;
					   int nbWords = 0 ;
					   List<String> leftContextWords = new ArrayList<String>() ;
					   if(startOffset>0) {
						   //extract left words
						   StringBuilder currWordSb = new StringBuilder() ;
						   boolean inWord = false ;
						   // Scans backward from just before the term and stops at the previous
						   // term's end, so the left context never reaches into earlier terms.
						   for(int k= startOffset-1; k>=0 && k> lastPositionEndOffset; k--) {
							   char c = docText.charAt(k) ;						   
							   boolean isSeparatorChar = Character.isAlphabetic(c)==false;
							   if(isSeparatorChar) {
								   if(currWordSb.length()>0) {
										   leftContextWords.add(currWordSb.reverse().toString()) ;
										   currWordSb = new StringBuilder() ;
								   }								   
								   if(isEndOfSentence(c)) {
									   break ;
								   }
								   // The limit counts separator characters, so consecutive spaces
								   // or punctuation each count. For "to buy the car" with a limit
								   // of 3, scanning left of "car" collects "the" and "buy" and
								   // stops at the third space.
								   nbWords++ ;
								   if(nbWords>=maxLeftContextWords) {
									   break ;
								   }
							   }else {
								   currWordSb.append(c) ;
							   }
						   }
						   if(currWordSb.length()>0) {
							   leftContextWords.add(currWordSb.reverse().toString()) ;
						   }
						   // Words were gathered right to left, so they are reversed to text
						   // order, for example [buy, the]. The determiner check then looks at the
						   // word on the left.
						   Collections.reverse(leftContextWords);		
						   for(int iWord = 0; iWord< leftContextWords.size(); iWord++) {
							   String word = leftContextWords.get(iWord) ;
							   String lcword = word.toLowerCase();
							   if(stopWords.contains(lcword)) {
								   continue ;
							   }
							   String previousWord = iWord==0? "" : leftContextWords.get(iWord-1) ;
							   previousWord = previousWord.toLowerCase() ;
							   // A word preceded by a determiner, as in "the report", is treated
							   // as a noun and not a verb.
							   if(determiners.contains(previousWord)) {
								   continue ;
							   }
							   String verbLemma =verbs.get(lcword) ;
							   // Words of 2 characters or fewer, and words missing from the verb
							   // map, are not paired.
							   if(lcword.length()<=2 || verbLemma==null) {
								   continue ;
							   }
							   // The key joins lemma and term with a tab, which is split again
							   // below. A term with a tab in it would split wrongly.
							   String pair = verbLemma + "\t" + term ;
							   Integer cnt = pair2nbCooc.get(pair);
							   if(cnt==null) {
								   cnt = 1 ;
								   pair2nbCooc.put(pair, cnt);									   
							   }else {
								   pair2nbCooc.put(pair, cnt+1);
							   }	
							   // Each verb lemma is counted once per document, in the same way as
							   // the terms.
							   if(verbSeenInDoc.add(verbLemma)) {
								   cnt = verb2nbDoc.get(verbLemma);
								   if(cnt==null) {
									   cnt = 1 ;
									   verb2nbDoc.put(verbLemma,  cnt);
								   }else {									   
									   verb2nbDoc.put(verbLemma, cnt+1);
								   }
							   }
						   }
					   }
					   lastPositionEndOffset = endOffset;					   				   					   	   
   					 }
					}
		    	 }
		    

		    List<LinkInfo> links = new ArrayList<LinkInfo>() ;				
			for(String verb_word : pair2nbCooc.keySet()) {
				if(verb_word.isEmpty()) {
					continue ;
				}
				int i = verb_word.indexOf('\t');
				String verb = verb_word.substring(0, i) ;
				String word = verb_word.substring(i+1) ;
				
				// Both lookups succeed, because each pair was recorded with its verb and term
				// counted first.
				int nbDocVerb = verb2nbDoc.get(verb) ;
				int nbDocWord = word2nbDoc.get(word);
				int nbCooc = pair2nbCooc.get(verb_word);
				if(nbCooc>=minNbCooc) {
					// Every pair passes, because minNbCooc is 1 and each recorded pair has a count
					// of at least 1.
					int sim = computeCoWordSimilarity(nbDocVerb,nbDocWord,nbCooc) ;
					LinkInfo linkInfo = new LinkInfo(verb, LinkType.HAS_COOC, sim ,nbCooc,word);
					linkInfo.setiValue(sim);
					links.add(linkInfo);						
				}
			}			
		    int maxLinksToDisplay = 100000 ;
			displayLinksBySourceTerm(links,maxLinksToDisplay);						
		} catch (IOException e) {
			throw new StorageException("error while requesting doc text");
		}
	}
	
	/**
	 * Scores co-occurrence as round(1000 * c * c / (a * b)). For example a = 4 documents with the
	 * verb, b = 5 with the term and c = 2 together give 4 / 20 = 0.2, so 200. The asserts run only
	 * with assertions enabled.
	 */
	static int computeCoWordSimilarity(int docFreqTerm1, int docFreqTerm2, int docFreqTerm1and2) {
		assert(docFreqTerm1and2<=docFreqTerm1);
		assert(docFreqTerm1and2<=docFreqTerm2);
		float fSim = (float)docFreqTerm1and2*docFreqTerm1and2/((float) docFreqTerm1*docFreqTerm2) ;
		return  Math.round(1000 * fSim); 
	}
	
	/**
	 * Prints links by descending pair count. The counter is checked after increment, so up to
	 * maxLinksToDisplay + 1 links are printed.
	 */
	private void displayLinksByDescendingNbDoc(List<LinkInfo> links,
			int maxLinksToDisplay) {
		Collections.sort(links,BY_DESCENDING_NBDOC);
		int nbLinksDisplayed = 0;
		for(LinkInfo link : links) {
			System.out.println(link.getSourceTerm() + "\t" + link.getTargetTerm() + "\t"+ link.getNbLinks());
			if(nbLinksDisplayed++>=maxLinksToDisplay) {
				break;
			}
		}
	}
	/**
	 * Sorts by source ascending and prints each source once as a header, followed by its targets
	 * with count and score. Links with score 0 are counted but not printed.
	 */
	private void displayLinksBySourceTerm(List<LinkInfo> links,
			int maxLinksToDisplay) {
		Collections.sort(links,BY_DESCENDING_SRC);
		int nbLinksDisplayed = 0;
		String lastVerb= "";
		for(LinkInfo link : links) {
			if(!link.getSourceTerm().equals(lastVerb)) {
				lastVerb = link.getSourceTerm();
				System.out.println(lastVerb);			
			}
			if(link.getiValue()>0) {
				System.out.println("\t" + link.getTargetTerm() + "\t"+ link.getNbLinks() + "\t"+ link.getiValue());
			}
			if(nbLinksDisplayed++>=maxLinksToDisplay) {
				break;
			}
		}
		
	}	
	/**
	 * Orders by nbLinks descending, then iValue descending, then source and target ascending. The
	 * first two keys are compared directly, so large values do not overflow.
	 */
	public static final Comparator<LinkInfo> BY_DESCENDING_NBDOC = new Comparator<LinkInfo>() {
		@Override
		public int compare(LinkInfo t1, LinkInfo t2) {
			if(t1.getNbLinks() < t2.getNbLinks()) {
				return 1;
			}else if (t1.getNbLinks() > t2.getNbLinks()) {
				return -1 ;
			}else {
				//if same number of links, list first the links that have a best iValue
				int i = t1.getiValue()-t2.getiValue();
				if(i>0) {
					return -1 ;
				}else if(i<0) {
					return 1;
				}
				i = t1.getSourceTerm().compareTo(t2.getSourceTerm());
				if(i==0) {
					i = t1.getTargetTerm().compareTo(t2.getTargetTerm());
				}
				return i;
			}
		}
	};
	/**
	 * Orders by iValue descending, then falls back to the count ordering for ties.
	 */
	public static final Comparator<LinkInfo> BY_DESCENDING_IVALUE = new Comparator<LinkInfo>() {
		@Override
		public int compare(LinkInfo t1, LinkInfo t2) {
			if(t1.getiValue() < t2.getiValue()) {
				return 1;
			}else if (t1.getiValue() > t2.getiValue()) {
				return -1 ;
			}else {
				return  BY_DESCENDING_NBDOC.compare(t1, t2);
			}
		}
	};	
	
	/**
	 * Groups links by source term ascending, and within a source puts the highest iValue first.
	 */
	public static final Comparator<LinkInfo> BY_DESCENDING_SRC = new Comparator<LinkInfo>() {
		@Override
		public int compare(LinkInfo t1, LinkInfo t2) {
			int i = t1.getSourceTerm().compareTo(t2.getSourceTerm());
			if(i==0) {
				return BY_DESCENDING_IVALUE.compare(t1, t2);
			}else {
				return i;
			}
		}
	};	
	
	public static final String startTag = "_" ;
	public static final String endTag = "_" ;
	/**
	 * A target noun together with the compound it came from. equals and hashCode cover both fields
	 * and accept nulls, so sets hold one entry per distinct pair.
	 */
	public static class NounAndOriginalCompound {
		String noun;
		String originalCompound;
		public NounAndOriginalCompound(String targetNoun, String compound) {
			this.noun = targetNoun;
			this.originalCompound = compound;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((noun == null) ? 0 : noun.hashCode());
			result = prime
					* result
					+ ((originalCompound == null) ? 0 : originalCompound
							.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			NounAndOriginalCompound other = (NounAndOriginalCompound) obj;
			if (noun == null) {
				if (other.noun != null)
					return false;
			} else if (!noun.equals(other.noun))
				return false;
			if (originalCompound == null) {
				if (other.originalCompound != null)
					return false;
			} else if (!originalCompound.equals(other.originalCompound))
				return false;
			return true;
		}
		@Override
		public String toString() {
			return "NounAndOriginalCompound [noun=" + noun
					+ ", originalCompound=" + originalCompound + "]";
		}

	}

	//look for collocation VERB_CONCEPT2TYPE(compound) and keep 
	//compound that are not in tricky paterns
	public void getCandidateVerbNounPairs(Map<String,Set<NounAndOriginalCompound>> verb2targetNouns, String outputFileName ) throws StorageException, IOException {
		// Writes to outputFileName, for each original compound, the text fragments where a listed
		// verb and a target noun lie within 35 characters with no sentence boundary or "not"
		// between them. Each compound is on its own line and its fragments follow, tab-indented
		// and wrapped in "...". Then it prints a count.
		int nbLinksFound = 0 ;
		boolean DEBUG  = true;
		int maxWindowSizeInChars = 35;
		BufferedWriter writer = new BufferedWriter(new FileWriter(outputFileName));
		int MAX_DOCS = 10000;
		StringBuilder sb = new StringBuilder();
		int nb = 0 ;
		Map<String,Set<String>> compound2textFragments = new HashMap<String, Set<String>>();
		Set<String> allTargetNouns = new HashSet<String>(); 
		for(String verb : verb2targetNouns.keySet()) {
			// Verbs are quoted so their characters match literally inside the alternation.
			String verbForm = Pattern.quote(verb);
			Set<NounAndOriginalCompound> nouns = verb2targetNouns.get(verb);
			for(NounAndOriginalCompound noun : nouns) {
				String nounForm= noun.noun;
				allTargetNouns.add(nounForm);			
			}
			if(nb++ > 0) {
				sb.append("|");
			}
			sb.append(verbForm) ;							
		}
		// Case-insensitive whole-word match on any verb. Surrounding whitespace is included in the
		// match offsets, so the gap text is measured after that whitespace.
		Pattern VERB = Pattern.compile("\\s*\\b(" + sb.toString() + ")\\b\\s*", Pattern.CASE_INSENSITIVE);
		Pattern SENTENCE_BOUNDARY = Pattern.compile(".*(\ufffdCOLON|[\\.\\!\\!:]|\\s{3,}).*");
		Pattern NEGATIVES = Pattern.compile(".*\\b(not)\\b.*",Pattern.CASE_INSENSITIVE);
		int nbDocs = 0 ;
		try {
			Bits liveDocs = MultiBits.getLiveDocs(indexReader);
		    for (int i = 0; i < indexReader.maxDoc(); i++) {
		    	 if (liveDocs == null || liveDocs.get(i)){
		    		Document doc = indexReader.document(i);
		    		// Stops after reading 10001 live documents, since the counter is tested before
		    		// incrementing.
		    		if(nbDocs++>MAX_DOCS) {
		    			break ;
		    		}
				    String docText =doc.getField("content").stringValue() ;
				    if(docText.isEmpty()) {
				    	continue;
				    }
				    List<TermWithOffsets> verbList= new ArrayList<TermWithOffsets>() ;
				    Matcher m = VERB.matcher(docText);
			   		while(m.find()) {
			   			String verb = m.group(1); 
			   			TermWithOffsets twa = new TermWithOffsets() ;
			   			twa.term = verb ;
			   			twa.startOffset = m.start() ;
			   			twa.endOffset = m.end() ;
			   			twa.pos =-1 ;
			   			verbList.add(twa) ;
			   		}
			   		if(verbList.size( )>0 ) {
				   		List<TermWithOffsets> positions = this.buildTermPositionList(i);
				   		for(int j = 0; j< positions.size();j++) {
				   			TermWithOffsets position = positions.get(j) ;
				   			String concept = position.term;
				   			String conceptType = position.type ;
				   			// Concepts starting with a digit, or of a numeric, date, hashtag, URL
				   			// or currency type, are skipped.
				   			if(Character.isDigit(concept.charAt(0)) 
				   			   || conceptType.equals("Digit") 
				   			   || conceptType.equals("Percent")
							   || conceptType.equals("Date") || conceptType.equals("Hashtag")
							   || conceptType.equals("url")
							   || conceptType.equals("Currency")
							   ) {
				   			   continue;
				   			}
				   			//this is.a-candidate only if concept belong to targetnouns:
				   			if(!allTargetNouns.contains(concept)) {
				   				continue ;
				   			}
				   			//search if a trendy verb exists near the concept					   			
				   			for(TermWithOffsets verb: verbList) {
				   				// Matched text is lowercased before the map lookup, so only
				   				// lowercase keys in verb2targetNouns are ever found.
				   				String verbForm=verb.term.toLowerCase();
				   				if(verbForm.equals(concept) ) {
				   					continue ;
				   				}
				   				Set<NounAndOriginalCompound> nounsForVerb = verb2targetNouns.get(verbForm);
				   				if(nounsForVerb==null) {
				   					continue;
				   				}
				   				for(NounAndOriginalCompound nounForVerb : nounsForVerb ) {
				   					// Substring test: a concept such as "battery life" qualifies
				   					// for the noun "battery".
				   					if(!concept.contains(nounForVerb.noun)) {
				   						continue;
				   					}
					   				//check if the verbs follows with maxWindowSizeInChars the concept
				   					int verbStart = verb.startOffset ;
				   					// Positive diff means the verb starts before the concept,
				   					// within 35 characters start to start. The else branch handles
				   					// a concept before the verb.
				   					int diff = position.startOffset - verbStart;
				   					if(diff>0 && diff <= maxWindowSizeInChars) {
						   				if(verb.endOffset>=0  
								   				 && position.startOffset<=docText.length()
								   				  && verb.endOffset<position.startOffset) {
						   					String intermediateText = docText.substring(verb.endOffset, position.startOffset) ;
						   					Matcher boundaryMatcher = SENTENCE_BOUNDARY.matcher(intermediateText) ;
						   					Matcher negativeMatcher = NEGATIVES.matcher(intermediateText) ;

						   					// The gap between verb and concept must have no
						   					// sentence boundary and no standalone "not", so "does
						   					// not improve battery" is dropped.
						   					if(!boundaryMatcher.matches() && !negativeMatcher.matches()) {
						   						//this is a candidate:
						   						String text = verb.term.toUpperCase() + " " + intermediateText + " " + position.term.toUpperCase();
						   						Set<String> texts = compound2textFragments.get(nounForVerb.originalCompound);
						   						if(texts==null) {
						   							texts = new HashSet<String>();
						   							compound2textFragments.put(nounForVerb.originalCompound, texts);
						   						}
						   						texts.add(text);
						   						nbLinksFound++;
						   					}
						   				}					   				
				   					}else {				   						
				   						// Mirror case, where the concept comes first: the verb
				   						// must start within 35 characters after the concept's
				   						// start and after its end.
				   						if(diff<0 && verb.startOffset-position.startOffset<=maxWindowSizeInChars 
				   								&& verb.endOffset>=0 && position.startOffset>=0
				   								&& position.endOffset>=0
				   								&& verb.startOffset <= docText.length()
				   								&& position.endOffset<verb.startOffset) {
				   							String intermediateText = docText.substring(position.endOffset, verb.startOffset) ;
						   					Matcher boundaryMatcher = SENTENCE_BOUNDARY.matcher(intermediateText) ;
						   					Matcher negativeMatcher = NEGATIVES.matcher(intermediateText) ;
						   					
						   					if(!boundaryMatcher.matches() && !negativeMatcher.matches()) {
						   						//this is a candidate:
						   						String text = position.term.toUpperCase() + " "+intermediateText + " " + verb.term.toUpperCase();
						   						Set<String> texts = compound2textFragments.get(nounForVerb.originalCompound);
						   						if(texts==null) {
						   							texts = new HashSet<String>();
						   							compound2textFragments.put(nounForVerb.originalCompound, texts);
						   						}
						   						texts.add(text);
						   						nbLinksFound++;						   						
						   					}				   							
				   						}
				   					}
				   				}
				   			}
				   		}
			   		}
		    	 }
		    }
			
			    for(String compound : compound2textFragments.keySet()) {
			    	writer.write(compound);
			    	writer.newLine();
			    	for(String text : compound2textFragments.get(compound)) {
			    		// Line breaks inside a fragment become spaces, so every fragment stays on
			    		// one output line.
			    		text = text.replaceAll( "[\\n\\r]+", " ");
			    		String fragment= "\t..." + text + "...";
				    	writer.write(fragment);
				    	writer.newLine();
			    	}
			    }
			    writer.close();
			    System.out.println("Found " + nbLinksFound + " for " + compound2textFragments.keySet().size() + " concepts") ;
			} catch (IOException e) {
				throw new StorageException("error while requesting doc text");
			}
	}
	
	//each word of the full form (ignoring "of") must start with the next letter of the acronym
	private boolean couldBeFullForm(String candidateFullForm, String candidateAcronym) {
		// Splits the acronym into single characters. Each full-form word other than "of" must
		// start with the next character, and every character must be used. For example "world
		// health organization" fits "who", but "world health" does not. The test is
		// case-sensitive.
		String[] letters = candidateAcronym.split("(?!^)");
		int i = 0 ;
		for(String word : MorphoUtils.tokenize(candidateFullForm)) {
			if(word.equals("of")) {
				continue ;
			}
			if(i>=letters.length) {
				return false ;
			}
			String letter = letters[i];
			if(!word.startsWith(letter)) {
				return false ;
			}
			i++ ;
		}
		return i==candidateAcronym.length() ;
	}
	
	/**
	 * Builds the record for Lucene id `id` from its stored text and userdocid. For the lead-term
	 * index it also collects the document's distinct terms and their payload types. isEmpty is
	 * true when the document has no "content" term vector.
	 */
	public DocumentRecord getDocumentRecord(int id) throws StorageException {
		boolean isEmpty = false ;
		boolean isLeadtermIndex = indexName=="leadterm" ;
		Set<String> termSet = new HashSet<String>() ;
		Set<String> typeSet = new HashSet<String>() ;
		Document doc;
		try {
			doc = getIndexReader().document(id);
			Terms terms = indexReader.getTermVector(id, "content");
			if(terms==null) {
				isEmpty = true ;
			}else {
				TermsEnum currentTermEnum = null; 
				currentTermEnum = terms.iterator();
				while(currentTermEnum.next() != null ) {
					String form = currentTermEnum.term().utf8ToString();
					// For other indexes the term and type sets stay empty.
					if(isLeadtermIndex) {
						termSet.add(form);
						PostingsEnum currDocsAndPositions = currentTermEnum.postings(null,PostingsEnum.ALL) ;
						currDocsAndPositions.nextDoc();
						currDocsAndPositions.nextPosition();
						String type = currDocsAndPositions.getPayload().utf8ToString();
						typeSet.add(type);
					}
				}
			}
		} catch (IOException e) {
			throw new StorageException("error while requesting doc text for doc id =" + id);
		}
		String userDocid = doc.get("userdocid");
		// Only a missing userdocid falls back to id + 1; an empty string is kept as is.
		if(userDocid==null) {
			userDocid = Integer.toString((id+1));
		}
		DocumentRecord docRecord = new DocumentRecord(id, doc.getField("content").stringValue()
				, userDocid, isEmpty);
		docRecord.setTerms(termSet);
		docRecord.setTypes(typeSet);
		return docRecord ;
	}
	
	/**
	 * Walks Lucene ids from 0 up, skipping deleted documents. Callers must call hasNext() before
	 * each next(), since only hasNext() skips deletions.
	 */
	private class DocumentTextIterator implements Iterator<DocumentRecord> {
		protected int docId = 0 ;
		Bits liveDocs = null ;
		
		DocumentTextIterator() throws StorageException {
			liveDocs = MultiBits.getLiveDocs(ExtractionIndexReaderLucene.this.indexReader);
		}
		
		@Override
		public boolean hasNext() {
			//skip deleted documents
			while(docId < ExtractionIndexReaderLucene.this.indexReader.maxDoc()
					&& liveDocs != null && !liveDocs.get(docId)) {
				docId++ ;
			}
			return docId < ExtractionIndexReaderLucene.this.indexReader.maxDoc() ;
		}
		
		@Override
		public DocumentRecord next() {
			DocumentRecord record = null ;
			try {
				// A read failure is printed and yields a null record, and iteration moves on.
				record = ExtractionIndexReaderLucene.this.getDocumentRecord(docId);
			} catch (StorageException e) {
				e.printStackTrace();
			}
			docId++ ;
			return record ;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	public Iterator<DocumentRecord> getDocumentRecords() throws StorageException {
		return new DocumentTextIterator();
	}
	
	/**
	 * numDocs excludes deleted documents, unlike maxDoc which the scans iterate up to.
	 */
	public int getNbLiveDocs() {
		return indexReader.numDocs() ;
	}
	
	/**
	 * Collects the stored docid of every live document. A document without one adds a single null
	 * to the set.
	 */
	public Set<String> getTADocIds_V2() throws StorageException {
		Set<String> results = new HashSet<String>() ;
		try {
			Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			for (int i = 0; i < indexReader.maxDoc(); i++) {
				if (liveDocs == null || liveDocs.get(i)){
					Document doc = getIndexReader().document(i);
					String taDocIdStr = doc.get("docid");
					results.add(taDocIdStr);
				}
			}
			return results ;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Counts live documents, those with no extracted concepts, and those counted as non-empty. A
	 * document without concepts still counts as non-empty when its stored text is not all
	 * whitespace.
	 */
	public NbDocStats getNbDocStats() throws StorageException {
		NbDocStats nbDocStats = new NbDocStats();
		try {
			Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			for (int i = 0; i < indexReader.maxDoc(); i++) {
				if (liveDocs == null || liveDocs.get(i)){
					nbDocStats.nbDocs++ ;
					Terms terms = indexReader.getTermVector(i, "content");
					if(terms!=null && terms.size()!=0) {
						nbDocStats.nbNonEmptyDocs++ ;
					}else {
						nbDocStats.nbNoConceptsExtractedDocs++ ;
						String text = getDocTextByLuceneDocId(i);
						if(!StringUtil.isWhitepace(text)) {
							nbDocStats.nbNonEmptyDocs++ ;
						}
					}
				}
			}
			return nbDocStats ;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Returns the number of live documents whose "content" term vector is missing or empty.
	 */
	public int getNbDocsNonEmpty() throws StorageException {
		int nbDocsNoConceptExtracted = 0 ;
		try {
			Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			for (int i = 0; i < indexReader.maxDoc(); i++) {
				if (liveDocs == null || liveDocs.get(i)){
					Terms terms = indexReader.getTermVector(i, "content");
					if(terms==null || terms.size()==0) {
						nbDocsNoConceptExtracted++ ;
					}
				}
			}
			return nbDocsNoConceptExtracted ;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Collects the stored docid of each live document whose "content" term vector is missing or
	 * empty.
	 */
	public Set<String> getNoConceptExtractedDocIds() throws StorageException {
		Set<String> result = new HashSet<String>() ;
		try {
			Bits liveDocs = MultiBits.getLiveDocs(indexReader);
			for (int i = 0; i < indexReader.maxDoc(); i++) {
				if (liveDocs == null || liveDocs.get(i)){
					Terms terms = indexReader.getTermVector(i, "content");
					if(terms==null || terms.size()==0) {
						try {
							Document doc = getIndexReader().document(i);
							String taDocIdStr = doc.get("docid");
							result.add(taDocIdStr);
						} catch (IOException e) {
							throw new StorageException("error while requesting doc text for doc with luceneDocid =" + i);
						}
					}
				}
			}
			return result ;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}

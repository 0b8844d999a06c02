/*
 * Answers data-display queries over one repository's stores. For selected categories, descriptors,
 * terms, types, TL terms or TL types it finds the matching documents and returns a page of
 * DocInfoWithCats, which carries highlighted snippets, matched category ids and paths,
 * force-in/out flags, relevance and document flags. It also returns one document's highlighted
 * text, its concepts or TLs, and writes or clears document flags. The paged public methods go
 * through fromPosition to a per-page search; most of those build a map from TA doc id to
 * DocMatchInfo sets and hand it to getCatDocInfos_V3, which picks a page builder by sort field and
 * then attaches category info. Reader fields are shared between calls: the create methods build a
 * reader once and reopen it on each call, while close(), which most public operations call when
 * they finish, closes the match, extraction and TLA readers and drops them.
 */
package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.RulesParser;
import com.ibm.spss.textanalytics.docflag.DocFlagAPI;
import com.ibm.spss.textanalytics.docflag.DocFlagReaderLucene;
import com.ibm.spss.textanalytics.docflag.DocFlagWriterLucene;
import com.ibm.spss.textanalytics.extractor.DocFragment;
import com.ibm.spss.textanalytics.extractor.DocFragmentComparatorFactory;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocMatchInfo;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReader;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;

/**
 * Class that provides API for data display components. Accepts params as defined by DataDisplayConfig,
 * and will return doc text and doc infos.
 * 
 * Also provides API to return "matching localization information" for terms, types, category and descriptor matches
 *
 */

public class DataDisplayAPI_Lucene implements DataDisplayAPI	{
   
	private static final Logger logger = LogManager.getLogger(DataDisplayAPI_Lucene.class.getName() );

	public static final char PATH_PAIR_KEY_SEPARATOR ='\t';
	
	/**@exclude*/
	public static boolean SHOW_CATEGORY_PATHS = true;
		
	/**@exclude*/
	private DocumentMatchReader documentMatchReader;				  
	/**@exclude*/
	private ExtractionReaderLucene extractionReader;		  
	/**@exclude*/
	private TLAReaderLucene tlaReader;
	/**@exclude*/
	private String repository;
		
	/**
	 * Built lazily by the category, uncategorized and category-info paths and opened again before
	 * each use. close() leaves it alone; only the category search's finally block closes it, and
	 * the instance is kept for the next open().
	 */
	private CategoryReaderLucene categoryReader = null;
	
 	/**
 	 * Constructor specifying repository name.
 	 * @param repository path to Category builder repository
 	 */	
 	
 	public DataDisplayAPI_Lucene( String repository)	{
 		// Only the repository path is stored here; every reader is built on first use. The field
 		// is overwritten later by createDocumentMatchReader and by the category search, and the
 		// helpers that create readers lazily (text highlighting, id mapping) open them from
 		// whatever path it holds at that moment.
 		this.repository = repository;
	}			
 	
 	/**
 	 * Returns list of subcategory ids in form of List<String>
 	 * @param catUID Category UID
 	 */	
 	
 	private List<String> getSubcategories(String catUID) {
 		// Needs categoryReader already set and open. An unknown category or a storage error yields
 		// an empty list, with the error only logged, so the recursion over subcategories simply
 		// stops at that point.
 		List<String> subcatIds = new ArrayList<String>();
 		try {
 			
 			
 			Doc_DocId doc_docId = categoryReader.getCategoryDoc(catUID);
 			if (doc_docId == null)
 				return subcatIds;
 			
 			subcatIds = categoryReader.getSubcatIds(doc_docId.doc);
 		}
 		catch (StorageException e) 	{
 			logger.error("Unable to get subcats for category : " + e);
 		}
 		return subcatIds;
 	} 
 	
 	/**
 	 * Returns list of DocInfoWithCats for passed paged list of cats. 
 	 * @param repository path to Category builder repository
 	 * @param config DataDisplayAPI.DataDisplayConfig, specifies configuration information to return
 	 * @param userSelectedCatUIDs List<String> list of Category UIDs to use to get DocInfoWithCats
 	 * @param start position of the first result to return, from 1
	 * @param count number of results to return
	 * @return PagedResult<DocInfoWithCats> of DocInfoWithCats objects
 	 */	
 	
 	@Override
 	public PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String repository, DataDisplayAPI.DataDisplayConfig config, 
 			List<String> userSelectedCatUIDs, int start, int count, ExtractionIndexReaderLucene leadtermIndexReader) 
 					throws DataDisplayAPIException  {
 		// fromPosition turns the 1-based start and the count into either one page search or a cut
 		// from an enlarged first page; the arithmetic is traced there.
 		return fromPosition(start, count, (pageNum, perPage) -> 
 			getMatchingDocInfoForCategoriesByPage(repository, config, userSelectedCatUIDs, pageNum, perPage, leadtermIndexReader));
 	}
 	
 	private PagedResult<DocInfoWithCats> getMatchingDocInfoForCategoriesByPage(String repository, DataDisplayAPI.DataDisplayConfig config, 
 			List<String> userSelectedCatUIDs, int _pageNum, int _perPage, ExtractionIndexReaderLucene leadtermIndexReader) 
 					throws DataDisplayAPIException  {	
 
 		// The default result, returned unchanged when no category id is given.
 		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1);
 		
 		// Stored so that readers created lazily further down (text highlighting, user-to-TA id
 		// mapping) open this repository and not the one given to the constructor.
 		this.repository = repository;
 		
 		if (userSelectedCatUIDs == null || userSelectedCatUIDs.size() == 0)
 			return result;
 		
 		try	{
 			try	{
 				// A lone "__ROOT__" selection lists every document from the lead-term reader, so
 				// the document match store is opened only for other selections.
 				if (userSelectedCatUIDs.size() > 1 || !userSelectedCatUIDs.get(0).equals("__ROOT__"))	
 					createDocumentMatchReader(repository);	
 			}				
 			catch	(StorageException e) {
 				// A failure to open the match store is tolerated when the first id is "__UNCAT__"
 				// or "__NOCON__". For any other first id, error() logs, closes the match reader
 				// and throws DataDisplayAPIException.
 				if (!userSelectedCatUIDs.get(0).equals("__UNCAT__") 
 						&& !userSelectedCatUIDs.get(0).equals("__NOCON__"))
 					error("Unable to get DocInfoWithCats for categories : " +e.getMessage());
 			}	
 			
 			createExtractionReader(repository);
 			if (leadtermIndexReader == null) // the interface lets callers pass null outside full Lucene index mode
 				leadtermIndexReader = extractionReader.getLeadTermReader();
 			
 			// A single special id short-circuits to its own listing. Each of those helpers runs
 			// close() itself, and the finally block below runs it again; close() allows this
 			// because it nulls the fields it closed.
 			if (userSelectedCatUIDs.size() == 1) {
 				// the special category ids are handled separately
 				String catId = userSelectedCatUIDs.get(0);
 	 			if	(catId.equals("__ROOT__"))
 	 				return getMatchingDocInfoForAllCategories(repository, config, _pageNum,
 	 						 _perPage, leadtermIndexReader);
 					else if (catId.equals("__UNCAT__"))
 						return getMatchingDocInfoForUncategorizedDocs (repository, config, _pageNum,
	 						 _perPage, leadtermIndexReader);
 					else if (catId.equals("__NOCON__"))
 						return getMatchingDocInfoForNoConceptsExtractedDocs (repository, config, _pageNum,
 	 						 _perPage, leadtermIndexReader);
 			}
 			
 			// Keyed by TA doc id as a decimal string; each value holds the matches that put the
 			// document into the result. The key set becomes the result's document universe and
 			// total, and the values feed the highlighting.
 			Map<String,Set<DocMatchInfo>> docId2matches = new HashMap<String,Set<DocMatchInfo> >();
 			
 			// The instance survives across calls, so open() runs on every call; the finally block
 			// below closes it again.
 			if (categoryReader == null)	
				categoryReader = new CategoryReaderLucene(repository);
			
 			categoryReader.open();
 			CatDocRelevanceReaderLucene relevanceReader = null;
 			// Relevance is read only when exactly one category is selected, the flag is on and the
 			// relevance store exists; otherwise relevanceReader stays null and no match gets a
 			// relevance here.
 			boolean doRelevance =  
   				 config.isShowRelevance() && userSelectedCatUIDs.size() == 1 &&CatDocRelevanceReaderLucene.storeExists(repository);
    		
 			if (doRelevance){
   				 relevanceReader = new CatDocRelevanceReaderLucene(repository);
   				 relevanceReader.open();
   			}
  
 			// first build all the document matches (runs across all selected categories)
 			for (String catId: userSelectedCatUIDs) {
 				List<String> catAndSubCatIds = new ArrayList< String> ();
 			 
 				catAndSubCatIds.add(catId);
 				
 				// An id unknown to the category store ends the whole search through error(), which
 				// throws.
 				CategoryInfo cat = categoryReader.getCategory(catId);
 				if (cat == null)
 					error("Unknown category id: " + catId);
 				// Walks the category and its subcategories depth first, merging into
 				// docId2matches. A document that matches several selected categories or
 				// subcategories therefore ends up as one key holding all of their matches.
 				getDocumentMatchesForCategoryR_V2(cat, relevanceReader,docId2matches);
 			}
 			
 			// The relevance values already live on the DocMatchInfo objects, so the store can be
 			// closed before the page is built.
 			if (doRelevance){
 				relevanceReader.close();
 			}
 			
 			// now get the DocInfos for the docMatches
 			
 			logger.info("docId2matches size: " + docId2matches.size());
 			
 	 		// Sorting, paging, highlighting, flags and category info all happen inside
 	 		// getCatDocInfos_V3.
 	 		result = getCatDocInfos_V3(repository, config, _pageNum, _perPage, docId2matches, leadtermIndexReader);
 	 		
 	 		// Every document on the page is a key of docId2matches, because the page is built from
 	 		// those keys. Each document gets the relevance of whichever match its set's iterator
 	 		// yields first; the one-match check that getCatDocInfos_V3 applies is not made here.
 	 		if (doRelevance) {
 	 			// copy relevance from matches
 	 			
 	 			for (DocInfoWithCats docInfoWithCats: result.getList()) {
 	 				
 	 				String docId = docInfoWithCats.getDocId();
 	 				Set<DocMatchInfo> docMatchInfos= docId2matches.get(docId);
 	 				
 	 				DocMatchInfo docMatchInfo = docMatchInfos.iterator().next();
 	 				
 	 				docInfoWithCats.setRelevance(docMatchInfo.getRelevance());		
 	 			}
 	 			
 	 		}
	
 		}
 		catch (StorageException e)	{
 			// error() logs, closes the match reader and rethrows as DataDisplayAPIException.
 			error("Unable to get DocInfoWithCats for categories : " +e.getMessage());
 		}
 		finally	{
 			// close() drops the three shared readers; the category reader is closed but kept. An
 			// exception thrown from this finally block replaces any exception already leaving the
 			// try block.
 			close();
 			
 			try	{
				if	(categoryReader != null)
					categoryReader.close();
			}
			catch(StorageException e)	{
				error("Unable to close category reader in  getMatchingDocInfo "  + " for categories : " +e.getMessage() );
			}	
 		}
  
	 return result;
        }   
 	
 	
 	/**
 	 * Treats every TA doc id known to the lead-term reader as a hit with no term or TL matches,
 	 * and pages them through getMatchingDocInfoForDocs. Storage errors become
 	 * DataDisplayAPIException.
 	 */
 	private PagedResult<DocInfoWithCats> getMatchingDocInfoForAllCategories(String repository, 
 			DataDisplayAPI.DataDisplayConfig config, int _pageNum, int _perPage, ExtractionIndexReaderLucene leadtermIndexReader) throws DataDisplayAPIException {
                
 		try {
 		Set<String> taDocIds = leadtermIndexReader.getTADocIds_V2();
 		
 		return getMatchingDocInfoForDocs(repository, config, taDocIds, _pageNum, _perPage, leadtermIndexReader);
 		}
 	 		 catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
 		 finally {
 			close();
 		}
 	}
 		
 	// all docs except matched and forced-in ones
 	private PagedResult<DocInfoWithCats> getMatchingDocInfoForUncategorizedDocs(String repository, 
 			DataDisplayAPI.DataDisplayConfig config, int _pageNum, int _perPage, ExtractionIndexReaderLucene leadtermIndexReader) throws DataDisplayAPIException { 		               
 		try {
 		
 		// Starts from all documents and subtracts the matched and forced-in ones; the steps are
 		// described at calculateUncategorizedDocs.
 		Set<String> taDocIds = calculateUncategorizedDocs(leadtermIndexReader);
 		
 		
 		return getMatchingDocInfoForDocs(repository, config, taDocIds, _pageNum, _perPage, leadtermIndexReader);
 		
 	}
 	 		 catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);		
		}
		finally {
			close();
		}
 	}
 	
 	/**
 	 * Returns all TA doc ids minus those with any stored category match and minus those forced
 	 * into a category. The set from getTADocIds_V2 is modified in place. A failure opening the
 	 * match store skips both removals, and a failure in the forced-in step keeps only the first
 	 * removal, because each step swallows its own StorageException.
 	 */
 	private Set<String> calculateUncategorizedDocs(ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
            
            Set<String> taDocIds = leadtermIndexReader.getTADocIds_V2();
            
            try	{
                    // first make sure we have a document match reader
                    createDocumentMatchReader(repository);
                    
                    // remove all docs with matches
                    if (documentMatchReader != null) {
                    
	            // All TA doc ids that have at least one stored category match.
	            Set<String> matchedDocIds  = documentMatchReader.getDocIds();
	            
	            	taDocIds.removeAll(matchedDocIds);
                    
                    }
                    
                    // remove all forcedIn docs
                    try	{
                    	
                    	// first get all forcedinDocIds
                    	if (categoryReader == null)	{
                    		categoryReader = new CategoryReaderLucene(repository);
                    	}
                    	categoryReader.open();
                    	
                    	// The forced-in ids are user doc ids, so each one is mapped to a TA doc id
                    	// before it is removed.
                    	Set<String> forcedInDocIds= categoryReader.getForcedInDocIds();	
                    	
                    	if (!forcedInDocIds.isEmpty()) {
                    		
                    		// Created here only if no earlier step built it.
                    		if (extractionReader == null)	
                    			createExtractionReader(repository);	
                    		
                    		for (String forcedInDocId: forcedInDocIds) {
                    			
                    			String taDocId = extractionReader.getLeadTermReader().getTADocIdFromUserDocId(forcedInDocId);
                    			
                    			taDocIds.remove(taDocId); // remove forcedIn doc
                    			
                    		}
                    	}
                    }
                    catch	(StorageException e)	{
                    }
            }
            catch	(StorageException e)	{
            }
            
           return taDocIds; 
            
 	}
	
 	/**
 	 * Lists the TA doc ids for which the lead-term reader reports no extracted concept, each one
 	 * as a document without matches.
 	 */
 	private PagedResult<DocInfoWithCats> getMatchingDocInfoForNoConceptsExtractedDocs(String repository, 
 			DataDisplayAPI.DataDisplayConfig config, int _pageNum, int _perPage,ExtractionIndexReaderLucene leadtermIndexReader) throws DataDisplayAPIException {
 		
 		
 		try {	
	         	Set<String> noConceptTAdocIds = leadtermIndexReader.getNoConceptExtractedDocIds();
 		
	 		return getMatchingDocInfoForDocs(repository, config, noConceptTAdocIds, _pageNum, _perPage, leadtermIndexReader);
 		}
		 		 catch	(StorageException e)	{
				throw new DataDisplayAPIException(e);
		}
		 finally {
                        close();
		 }		 
 	}
 	
 	
	/**
	 * Wraps plain doc ids into the docId2matches shape: each id gets a set holding one
	 * DocMatchInfo that carries only the id. The page builders can then sort and page these
	 * documents, while highlighting receives no term or TL matches. Duplicate ids in taDocIds
	 * collapse onto one key.
	 */
	private PagedResult<DocInfoWithCats> getMatchingDocInfoForDocs(String repository, 
			DataDisplayAPI.DataDisplayConfig config, Collection<String> taDocIds, 
			int _pageNum, int _perPage, ExtractionIndexReaderLucene leadtermIndexReader) throws DataDisplayAPIException {
				
		// need to return pagedresult of DocInfowithCats
		Map<String,Set<DocMatchInfo>> docId2matches = new HashMap<String,Set<DocMatchInfo>>();
		for (String taDocId: taDocIds) {
			// one match without terms per doc
			Set<DocMatchInfo> allDocMatch = new HashSet<DocMatchInfo>();
			DocMatchInfo docMatchInfo = new 	DocMatchInfo();
			docMatchInfo.setDocId(taDocId);
			
			allDocMatch.add(docMatchInfo);
			
			docId2matches.put(taDocId, allDocMatch);
		}
		
		try {
 		// StorageException from the page builders is rethrown as DataDisplayAPIException.
 		return getCatDocInfos_V3(repository, config, _pageNum, _perPage,docId2matches, leadtermIndexReader);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
 	}
 	
 	
 	/**
 	 * Collects the matches for a category id and then, through getSubcategories, for its
 	 * subcategories recursively, merging them per document into docId2matches. Unlike the V2 walk,
 	 * it gives forced-in and forced-out categories no special treatment.
 	 */
 	private void getDocumentMatchesForCategoryR(String catId,  CatDocRelevanceReaderLucene relevanceReader, 
 			Map<String,Set<DocMatchInfo>> docId2matches)  	throws StorageException {
 		
 		String relevance = null;
 		for (DocMatchInfo match: this.documentMatchReader.getDocMatchesForCategory(catId))
 		{
 			// docId2matches: map from docId to set<DocMatchInfo>
 			
 			String docId = match.getDocId();
 			
 			if (relevanceReader != null){
 				// Relevance is looked up per category and document; a missing value leaves the
 				// match's own relevance untouched.
 				relevance = relevanceReader.getRelevance(catId, docId);
 	             if (relevance != null)
 	            	 match.setRelevance(relevance);
 			}
 			
 			// The per-document set is created on first sight, so later categories add to the same
 			// set.
 			Set<DocMatchInfo>  matchesForDoc = docId2matches.get(docId);
 			if (matchesForDoc == null) {
 				matchesForDoc = new HashSet<DocMatchInfo> ();
 				docId2matches.put(docId, matchesForDoc);
 			}
 			matchesForDoc.add(match);
 		}
 	
 		List<String>  subCatIds = this.getSubcategories(catId);
 		
 		for (String subCatId: subCatIds){
 			getDocumentMatchesForCategoryR(subCatId, relevanceReader, docId2matches);	
 		}
 		
 	}
 	
 	
 	/**
 	 * Adds the documents of one category subtree to docId2matches and handles three kinds of
 	 * category differently. A force-in/out leaf contributes its one document, mapped from user to
 	 * TA doc id, as a bare match. A force-in or force-out container contributes only its first
 	 * leaf. A content category adds its stored matches, then adds forced-in documents not already
 	 * present, removes its own matches from forced-out documents, and finally recurses into
 	 * subcategories that are not force categories.
 	 */
 	private void getDocumentMatchesForCategoryR_V2(CategoryInfo cat,  CatDocRelevanceReaderLucene relevanceReader, 
 			Map<String,Set<DocMatchInfo>> docId2matches)  	throws StorageException {
 		
 		// check if the cat is a Force In/Out container, leaf or content cat 
 		
 		String relevance = null;
 			
 		// A leaf holds a user doc id; getTADocIdFromUserDocId converts it to the TA id that serves
 		// as the map key.
 		if (cat.isForceInOrOutLeaf()) {
 			
 			
 			String userDocId = cat.getDocId();		 			
	        String taDocId = this.extractionReader.getLeadTermReader().getTADocIdFromUserDocId(userDocId);
	        
	        updateDocId2Matches (taDocId,docId2matches);
	        
	        return;
 			
 		}
 		
 		// The loop returns after its first leaf, so a container adds at most one document, and a
 		// container with no leaves adds nothing.
 		if (cat.isForceInContainer() || cat.isForceOutContainer()) {
 			
 			// there should be only one leaf 
 			
 			for (String leafId: cat.getSubcatIds()) { 				
 				CategoryInfo leaf = categoryReader.getCategory(leafId);
 				
 				String userDocId = leaf.getDocId();	
		    	
 				String taDocId = this.extractionReader.getLeadTermReader().getTADocIdFromUserDocId(userDocId);
 					        
 				updateDocId2Matches (taDocId,docId2matches);
				        
				return;
 			}
 			
 			return;
 		}
 		
 		
 		// cat is a content cat
 		
 		List<DocMatchInfo> ownMatches = new ArrayList<DocMatchInfo>();
 		// ownMatches keeps these exact instances so that the forced-out step below can remove them
 		// again.
 		for (DocMatchInfo match: this.documentMatchReader.getDocMatchesForCategory(cat.getId()))
 		{
 			ownMatches.add(match);
 			// docId2matches: map from docId to set<DocMatchInfo>
 			
 			String docId = match.getDocId();
 			
 			// Relevance is fetched per match only when a relevance reader was passed, which
 			// happens only for a single-category search.
 			if (relevanceReader != null){  				
 				
 				relevance = relevanceReader.getRelevance(cat.getId(), docId);
 	             if (relevance != null)
 	            	 match.setRelevance(relevance);
 			}
 			
 			Set<DocMatchInfo>  matchesForDoc = docId2matches.get(docId);
 			if (matchesForDoc == null) {
 				matchesForDoc = new HashSet<DocMatchInfo> ();
 				docId2matches.put(docId, matchesForDoc);
 			}
 			
 			matchesForDoc.add(match);
 		}
 		
 		Set<String> forcedInDocIds = new HashSet<String>();
        Set<String> forcedOutDocIds = new HashSet<String>();
			     
        // Fills both sets with the user doc ids forced into or out of this category.
        categoryReader.getForcedDocIds(cat,forcedInDocIds, forcedOutDocIds);			
  				
        for (String forcedInDocId: forcedInDocIds) {
        	
        	String taDocId = this.extractionReader.getLeadTermReader().getTADocIdFromUserDocId(forcedInDocId);
        	
        	// A forced-in document that already matched keeps its real matches for highlighting;
        	// only an unmatched one gets a bare match with no terms.
        	Set<DocMatchInfo>  matchesForDoc = docId2matches.get(taDocId);
			if (matchesForDoc == null) {
				matchesForDoc = new HashSet<DocMatchInfo> ();
				
				DocMatchInfo docMatchInfo = new 	DocMatchInfo();
				docMatchInfo.setDocId(taDocId);
				
				matchesForDoc.add(docMatchInfo);
				
				docId2matches.put(taDocId, matchesForDoc);
	            	 
			}
        }
        
        // Runs after the forced-in step for the same category and before any subcategory is
        // walked.
        for (String forcedOutDocId: forcedOutDocIds) {
        	
        	String taDocId = this.extractionReader.getLeadTermReader().getTADocIdFromUserDocId(forcedOutDocId);
        	
        	Set<DocMatchInfo>  matchesForDoc = docId2matches.get(taDocId);
			if (matchesForDoc != null) {		
				
				// Only this category's own matches are removed, so matches from categories walked
				// earlier stay. Example: doc 7 matched sibling B, then this category A, and is
				// forced out of A; its set {mB, mA} becomes {mB} and doc 7 stays. Had it matched
				// only A, the set would empty and doc 7 would be dropped. Subcategories walked
				// afterwards can still add it back.
				matchesForDoc.removeAll(ownMatches);
				if (matchesForDoc.isEmpty())
					docId2matches.remove(taDocId);
				
			
			}
        }

			
 		for (String subcatId: cat.getSubcatIds()){
 		
 				
 				CategoryInfo subcat = categoryReader.getCategory(subcatId);
 				// Force categories are skipped because their documents were handled through
 				// getForcedDocIds above. A force leaf reached here would add its document as a
 				// bare match whether it was forced in or out.
 				if (subcat.isForceInOrOut())
 					continue;  // already been handled at  the leaf level
 				
 				getDocumentMatchesForCategoryR_V2(subcat,relevanceReader, docId2matches);
 			
 			
 		}
 		
 		
 	}

	/**
	 * Adds a bare match that carries only docId, creating the set on first sight. This lets force
	 * leaves put a document into the result without term or TL matches.
	 */
	private void updateDocId2Matches(String docId,
			Map<String, Set<DocMatchInfo>> docId2matches) {
		Set<DocMatchInfo>  matchesForDoc = docId2matches.get(docId);
		if (matchesForDoc == null) {
			matchesForDoc = new HashSet<DocMatchInfo> ();
			docId2matches.put(docId, matchesForDoc);
		}
		
		DocMatchInfo docMatchInfo = new 	DocMatchInfo();
		docMatchInfo.setDocId(docId);
		
		matchesForDoc.add(docMatchInfo);
		 		
	}
 	
 	/**
 	 * Returns list of DocInfoWithCats for passed paged list of descriptors
 	 * @param repository path to Category builder repository
 	 * @param descriptor String descriptor to search for
 	 * @param userSelectedCatUIDs List<String> category ids, not used
 	 * @param start position of the first result to return, from 1
	 * @param count number of results to return
	 * @return PagedResult<DocInfoWithCats> of DocInfoWithCats objects
 	 */	
 			
 		@Override
 		public PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String repository, 
 			DataDisplayAPI.DataDisplayConfig config, String descriptor, List<String> userSelectedCatUIDs, 
 			int start, int count, ExtractionIndexReaderLucene leadtermIndexReader) throws DataDisplayAPIException 	{
 		// The single descriptor is wrapped in a one-element list; userSelectedCatUIDs is not
 		// passed on.
 		return fromPosition(start, count, (pageNum, perPage) -> getMatchingDocInfoForDescriptorsByPage(repository, config,
 				Collections.singletonList(descriptor), pageNum, perPage, leadtermIndexReader));
 	}
 	
 		private PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptorsByPage(String repository, 
 			DataDisplayAPI.DataDisplayConfig config, List<String> userSelectedDescriptors, 
 			int _pageNum, int _perPage , ExtractionIndexReaderLucene leadtermIndexReader) throws DataDisplayAPIException 	{
 		
 		// Returned as is when storage fails below, since that failure is only logged.
 		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1);
 		
 		// Syntax-check mode opens no store. It returns a single empty DocInfoWithCats that holds,
 		// for each descriptor in order, a status code, an error offset and an English message,
 		// kept in three parallel lists.
 		if (config.isCheckDescriptorSyntax()) {
 			// we just want to do syntax checking 
 			List<DocInfoWithCats> catDocInfos = new ArrayList<DocInfoWithCats>();
 			DocInfoWithCats emptyDocInfo = new DocInfoWithCats();
 			catDocInfos.add(emptyDocInfo);
 			result.setList(catDocInfos);
 			
 			for (String descriptor: userSelectedDescriptors) {
 				
 				// empty descriptors keep error code 8
 				int errorCode = 8;
 				// A null or empty descriptor is reported with offset -1 and an empty message next
 				// to the code above.
 				int errorOffset = -1;
 				String errorMessage = "";
 				
 				if (descriptor != null && !descriptor.isEmpty())
 		 		 {
 		 			
 		 			RulesParser rulesParser = new RulesParser();
	 					
 		 			
	 				errorCode = rulesParser.onePassSyntaxCheck(descriptor);
	 				errorOffset = rulesParser.getParseErrorOffset();
	 				errorMessage = RulesParser.getErrorMessage_en(errorCode);
	 					
 		 		}
 				
 				// Entry i of each of the three lists belongs to descriptor i.
 				emptyDocInfo.addDescriptorSyntaxStatusCode(errorCode);
 				emptyDocInfo.addDescriptorSyntaxErrorOffset(errorOffset);
 				emptyDocInfo.addDescriptorSyntaxErrorMessage(errorMessage);
 			}
 			
 			return result;
 		}
 			
 			
 		try	{
 			// The match reader answers the descriptor queries below; the extraction reader
 			// supplies the lead-term reader when none is passed in.
 			createDocumentMatchReader(repository);
 			createExtractionReader(repository);
 			if (leadtermIndexReader == null) // the interface lets callers pass null outside full Lucene index mode
 				leadtermIndexReader = extractionReader.getLeadTermReader();
 			
 			List<DocInfoWithCats> catDocInfos = new ArrayList<DocInfoWithCats>();
 			result.setList(catDocInfos);
 			
 			Map<String,Set<DocMatchInfo>> docId2matches = new HashMap<String,Set<DocMatchInfo> >();
 			
 			for (String descriptor: userSelectedDescriptors) {	
 				
 				// Matches of all descriptors are merged per document, as for categories, so a
 				// document found by two descriptors appears once and holds both matches.
 				for (DocMatchInfo match: this.documentMatchReader.getDocMatchesForDescriptor(descriptor) ) {		
 					
 					String docId = match.getDocId();
 			 			
 					Set<DocMatchInfo>  matchesForDoc = docId2matches.get(docId);
 					if (matchesForDoc == null) {
 					matchesForDoc = new HashSet<DocMatchInfo> ();
 					docId2matches.put(docId, matchesForDoc);
 				}
 				matchesForDoc.add(match);
 				
 				}		
 				
 			}
 			
 			logger.info("docId2matches size: " + docId2matches.size());
 			
 	 		result = getCatDocInfos_V3(repository, config, _pageNum, _perPage, docId2matches, leadtermIndexReader);
	
 		}
 		catch (StorageException e)	{
 			// Storage errors are logged at debug level and not rethrown, so the caller gets the
 			// default or a partly filled result.
 			logger.debug("Unable to get DocInfoWithCats for descriptors : " +e.getMessage());
 		}
 		finally	{
 			close();
 		}
 		
			
		return result;
        }   
 	
        /**
 	 * Returns list of DocInfoWithCats for passed paged list of terms
 	 * @param repository path to Category builder repository
 	 * @param config DataDisplayAPI.DataDisplayConfig, specifies configuration information to return
 	 * @param termList Collection<String> collection of terms to use to get DocInfoWithCats
 	 * @param start position of the first result to return, from 1
	 * @param count number of results to return
	 * @return PagedResult<DocInfoWithCats> of DocInfoWithCats objects
 	 */	
         
         @Override
         public PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String repository, 
 		DataDisplayAPI.DataDisplayConfig config, Collection<String> termList,  int start, int count) throws DataDisplayAPIException 	{
 		// Term search: the true flag makes the shared helper query getDocsForTerm on the
 		// extraction store.
 		return fromPosition(start, count, (pageNum, perPage) -> getMatchingDocInfoForTermsOrTypes(repository, true, config, termList, pageNum, perPage));
 	}
 	
 	
        /**
 	 * Returns list of DocInfoWithCats for passed paged list of types
 	 * @param repository path to Category builder repository
 	 * @param config DataDisplayAPI.DataDisplayConfig, specifies configuration information to return
 	 * @param typeList Collection<String> collection of types to use to get DocInfoWithCats
 	 * @param start position of the first result to return, from 1
	 * @param count number of results to return
	 * @return PagedResult<DocInfoWithCats> of DocInfoWithCats objects
 	 */	
         
 	@Override
        public PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String repository, 
 		DataDisplayAPI.DataDisplayConfig config, Collection<String> typeList,  int start, int count) throws DataDisplayAPIException 	{
 		// Type search: the same helper with false, so getDocsForType is queried.
 		return fromPosition(start, count, (pageNum, perPage) -> getMatchingDocInfoForTermsOrTypes(repository, false, config, typeList, pageNum, perPage));
 	}
 	
 	
 	/**
 	 * Returns list of DocInfoWithCats for passed paged list of TLterms
 	 * @param repository path to Category builder repository
 	 * @param config DataDisplayAPI.DataDisplayConfig, specifies configuration information to return
 	 * @param termList Collection<String> collection of terms to use to get DocInfoWithCats
 	 * @param start position of the first result to return, from 1
	 * @param count number of results to return
	 * @return PagedResult<DocInfoWithCats> of DocInfoWithCats objects
 	 */	
 	
 	@Override
        public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String repository, 
 		DataDisplayAPI.DataDisplayConfig config, Collection<String> termList, 
 		int start, int count)  throws DataDisplayAPIException {
 		// TL terms are searched in the TLA store instead of the extraction store.
 		return fromPosition(start, count, (pageNum, perPage) -> getMatchingDocInfoForTLTermsOrTLTypes(repository, true, config, termList, pageNum, perPage));
 	}
 	
 	
 	/**
 	 * Returns list of DocInfoWithCats for passed paged list of TLtypes
 	 * @param repository path to Category builder repository
 	 * @param config DataDisplayAPI.DataDisplayConfig, specifies configuration information to return
 	 * @param typeList Collection<String> collection of types to use to get DocInfoWithCats
 	 * @param start position of the first result to return, from 1
	 * @param count number of results to return
	 * @return PagedResult<DocInfoWithCats> of DocInfoWithCats objects
 	 */	
 	
 	@Override
        public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTypes(String repository, DataDisplayAPI.DataDisplayConfig config, Collection<String> typeList, 
 			int start, int count)  throws DataDisplayAPIException {
 		// TL types: the same TLA helper with false, so getDocsForType of the TLA reader is
 		// queried.
 		return fromPosition(start, count, (pageNum, perPage) -> getMatchingDocInfoForTLTermsOrTLTypes(repository, false, config, typeList, pageNum, perPage));
 	}
 	
 	
 	/** a search by page number (from 1) and page size */
 	private interface PageSearch {
 		PagedResult<DocInfoWithCats> search(int pageNum, int perPage) throws DataDisplayAPIException;
 	}
 	
 	/**
 	 * The interface pages by the position of the first result (from 1) and a count, the searches by page: a start on a
 	 * page boundary asks for that page, any other start is cut out of a first page that runs up to its last result.
 	 */
 	private PagedResult<DocInfoWithCats> fromPosition(int start, int count, PageSearch pageSearch) throws DataDisplayAPIException {
 		// When start-1 is a multiple of count, the start lies on a page boundary. Example: start
 		// 21 with count 10 gives 20 % 10 == 0, so the method asks for page 20/10+1 = 3 of 10
 		// results, which holds results 21 to 30.
 		if ((start - 1) % count == 0)
 			return pageSearch.search((start - 1) / count + 1, count);
 		// Otherwise page 1 is requested with start-1+count results, which ends at the last wanted
 		// result. Example: start 15 with count 10 asks for page 1 of 24 results.
 		PagedResult<DocInfoWithCats> result = pageSearch.search(1, start - 1 + count);
 		List<DocInfoWithCats> list = result.getList();
 		// The results before start are dropped: of the 24 above, indices 14 to 23 remain, which
 		// are results 15 to 24. Math.min turns a start past the end into an empty list. The total
 		// and page fields keep the values of the enlarged search.
 		result.setList(new ArrayList<DocInfoWithCats>(list.subList(Math.min(start - 1, list.size()), list.size())));
 		return result;
 	}
 	
 	/**
 	 * Maps the configured sort onto the store-side DocTextSort: document text, user id or Lucene
 	 * doc number, each ascending or descending. Every other sort field, including relevance,
 	 * category and the document flag, leaves NONE.
 	 */
 	private DocTextSort setUpSort(DataDisplayAPI.DataDisplayConfig config) {
 		
 		
            DocTextSort documentSort = DocTextSort.NONE;
 		if (config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.document) 
			documentSort = (config.sortOrder==DataDisplayAPI.DataDisplaySortConfig.Order.ascending) ? DocTextSort.AtoZ : DocTextSort.ZtoA;	
		else if (config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.documentUserId) 
			documentSort = (config.sortOrder==DataDisplayAPI.DataDisplaySortConfig.Order.ascending) ? DocTextSort.userID_AtoZ : DocTextSort.userID_ZtoA;
		else if (config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.documentId) 
			documentSort = (config.sortOrder==DataDisplayAPI.DataDisplaySortConfig.Order.ascending) ? DocTextSort.luceneDocNum_ascending : DocTextSort.luceneDocNum_descending;
		else if (config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.documentFlag)
			documentSort = DocTextSort.NONE; // we do not sort TA API results; we need to do that once we have the doc flag
		
		return documentSort;
	}
 	
 	/**
 	 * Marks each DocInfo whose document is flagged. The flag store holds user doc ids, so both
 	 * flagged sets are mapped to TA doc ids first and then compared with getDocid(); COMPLETE wins
 	 * over IMPORTANT. extractionReader must already be open, while the flag reader is opened and
 	 * closed here. A StorageException is logged at info level and leaves the list with whatever
 	 * flags were already set.
 	 */
 	private void addDocFlagsToDocInfo(String repository, List<DocInfo> docInfos,DataDisplayAPI.DataDisplayConfig config) throws DataDisplayAPIException {
 		
 		if (!config.isShowDocumentFlags() || docInfos.isEmpty())
			return;
		
		try	{
			
			DocFlagReaderLucene  docFlagReader = new DocFlagReaderLucene(repository);
			docFlagReader.open();
			Set<String> completeUserDocIds = new HashSet<String> ();
			Set<String> importantUserDocIds= new HashSet<String> ();
			
			docFlagReader.getFlaggedDocIds ( completeUserDocIds,  importantUserDocIds);
			
			docFlagReader.close();
			// No flagged document at all, so the id mapping is skipped.
			if (completeUserDocIds.isEmpty() && importantUserDocIds.isEmpty())
				return; // nothing to do
			
			Set<String> completeTaDocIds = new HashSet<String> ();
			
			for (String userDocId: completeUserDocIds) {
				String taDocId = extractionReader.getLeadTermReader().getTADocIdFromUserDocId(userDocId);
				completeTaDocIds.add(taDocId);
			}
			
			Set<String> importantTaDocIds = new HashSet<String> ();
			
			for (String userDocId: importantUserDocIds) {
				String taDocId = extractionReader.getLeadTermReader().getTADocIdFromUserDocId(userDocId);
				importantTaDocIds.add(taDocId);
			}
			
			
			for (DocInfo docInfo: docInfos) {
				
				String taDocId = docInfo.getDocid();
				
				
				boolean isComplete = completeTaDocIds.contains(taDocId);
				// A document with neither flag keeps its existing flag value.
				if (isComplete) {
					docInfo.setDocumentFlag(DocFlagAPI.DocFlags.COMPLETE.toString());
				} else if (importantTaDocIds.contains(taDocId)) {
						docInfo.setDocumentFlag(DocFlagAPI.DocFlags.IMPORTANT.toString());
				}
			}
		
		}
		catch (StorageException e) {
			logger.info("Issue adding doc flags info: " + e.getMessage());
		}
 		
 		
 	}
 	
 	/**
 	 * Searches the extraction store for documents with the terms or types, then adds flags and
 	 * category info. For category or document-flag sorts, the store is asked for every document
 	 * unsorted and the requested page is cut in memory after sorting; otherwise the store returns
 	 * just the page, already sorted. The total always comes from the store's count.
 	 */
 	private PagedResult<DocInfoWithCats> getMatchingDocInfoForTermsOrTypes(String repository,boolean isTerms, DataDisplayAPI.DataDisplayConfig config, 
 			Collection<String> items,  int _pageNum, int _perPage) throws DataDisplayAPIException {
 		
 		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1);
 		
 		// Joins the items into one query string; config.isOR() chooses how they are combined.
 		String ORexpression = LuceneUtils.makeStringExpression(items, config.isOR());
				
 		logger.info("Expression:" + ORexpression);
 		
 		try {
 			
 			
 			createExtractionReader(repository);
 			PagedResult<DocInfo> docInfos = null;
 			int perPagForDocs = _perPage;
 			int pageNumForDocs = _pageNum;
 			
 			// if we are sorting by category, we need to do that AFTER having got all the cats
 			
 			DocTextSort documentSort = setUpSort(config);
 				
 			boolean sortByCategory = 
 					config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.nbCategory 
				|| config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.category;
 			
 			
 			boolean sortByDocumentFlag= config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.documentFlag;
 			
 			if (sortByCategory || sortByDocumentFlag)	{
 				documentSort = DocTextSort.NONE; 
 				// All documents on one page, so the in-memory sort sees the full result before the
 				// page is cut below.
 				perPagForDocs = Integer.MAX_VALUE;
 				pageNumForDocs = 1;
 			}
 		
 			if (isTerms) 
 				docInfos = extractionReader.getDocsForTerm( perPagForDocs, pageNumForDocs, 
 						ORexpression, documentSort);
 			else
 				docInfos = extractionReader.getDocsForType(perPagForDocs,  pageNumForDocs, 
 						ORexpression, documentSort);
 				
 			logger.info("Total Elem: " + docInfos.getTotalElem());
 			// The total comes from the store, not from the list, so it stays right even when the
 			// list holds every document.
 			result.setTotalElem(docInfos.getTotalElem());
 			result.setLastPage(PagedResult.lastPageNum(_perPage, result.getTotalElem()));	
 		   
 			List<DocInfo> docInfoList = docInfos.getList();
 			
 			
 			if (config.showDocumentFlags) {
 				addDocFlagsToDocInfo(repository,docInfoList, config);
 				
 				// Sorting by flag happens only inside this branch, so when flags are hidden a flag
 				// sort keeps the store's order.
 				if (sortByDocumentFlag) {
 					Collections.sort(docInfos.getList(), 
 				     config.sortOrder == DataDisplayAPI.DataDisplaySortConfig.Order.ascending ? DocInfo.BY_DOCUMENT_FLAG : Collections.reverseOrder(DocInfo.BY_DOCUMENT_FLAG));
 			}
 			
 		}
 			List<DocInfoWithCats> docInfoWithCatsList = addCategoryInfoToDocInfos(repository, config, docInfoList);
 			if (sortByCategory) {
 				
 				// A descending config order uses BY_NB_CATS_DESCENDING; any other order uses the
 				// ascending comparator.
 				Collections.sort(docInfoWithCatsList, 
 						config.sortOrder == DataDisplayAPI.DataDisplaySortConfig.Order.descending ? DocInfoWithCats.BY_NB_CATS_DESCENDING: DocInfoWithCats.BY_NB_CATS_ASCENDING );		
 			}
 			
 			if (sortByCategory || sortByDocumentFlag) {
 				
 				int maxDocs =   docInfoWithCatsList.size();		
 				
 				List<DocInfoWithCats> page = new ArrayList<DocInfoWithCats>(_perPage);
 		
 				// The loop walks 1-based positions of the page. Example: page 3 of 10 covers
 				// positions 21 to 30, which are list indices 20 to 29, and stops early at the list
 				// size.
 				for (int nthdoc =  (_pageNum-1)*_perPage +1; nthdoc <= _perPage * _pageNum && nthdoc <= maxDocs ; nthdoc ++) {
 			         	DocInfoWithCats docInfoWithCats = docInfoWithCatsList.get(nthdoc-1);
 			         	
 			         		page.add(docInfoWithCats);
 				}
 				
 				docInfoWithCatsList= page;
 				
 			 } 
 			
 			result.setList(docInfoWithCatsList);
 			close(); // closes and drops the readers: a reader reopened later keeps its first, closed, searcher
 		}
 		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
 		
 		
 		return result;
         }   
 	
 	/**
 	 * TLA-store counterpart of getMatchingDocInfoForTermsOrTypes. There is no category sort: only
 	 * a document-flag sort is done in memory, after which the page is cut from the full list.
 	 */
 	private PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTermsOrTLTypes(String repository, boolean isTerms, 
 			DataDisplayAPI.DataDisplayConfig config, Collection<String> items, 
 			int _pageNum, int _perPage)	throws DataDisplayAPIException {
 		
 		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1);
 				
 		String ORexpression = LuceneUtils.makeStringExpression(items,config.isOR());
				
 		logger.info("Expression:" + ORexpression);
 		try {
 			createTLAReader(repository);
 			
 			DocTextSort documentSort = setUpSort(config);
 			int perPagForDocs = _perPage;
 			int pageNumForDocs = _pageNum;
 			
 			boolean sortByDocumentFlag = config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.documentFlag;
 			
 			// A flag sort needs every document, so the store is asked for a single page holding
 			// all of them, unsorted.
 			if (sortByDocumentFlag) 
			{
 				documentSort = DocTextSort.NONE;
 				perPagForDocs = Integer.MAX_VALUE;
 				pageNumForDocs = 1;
			}
 				
 		
 			PagedResult<DocInfo> docInfos = null;
 			
 			if (isTerms)
 				docInfos = tlaReader.getDocsForTerm(perPagForDocs, pageNumForDocs, ORexpression, documentSort);
 			else
 				docInfos = tlaReader.getDocsForType(perPagForDocs, pageNumForDocs, ORexpression, documentSort);
 			
 		  
 		  List<DocInfo> docInfoList = docInfos.getList();
 		 
 		  // A null list skips flags and the cut below and is passed on as is.
 		  if (config.showDocumentFlags && docInfoList != null) {
 			  createExtractionReader(repository); // needed by addDocFlagsToDocInfo
 			  addDocFlagsToDocInfo(repository,docInfoList, config);
 			  
 			  if	 (sortByDocumentFlag) {
	 					Collections.sort(docInfoList, 
	 						     config.sortOrder == DataDisplayAPI.DataDisplaySortConfig.Order.ascending ? DocInfo.BY_DOCUMENT_FLAG : Collections.reverseOrder(DocInfo.BY_DOCUMENT_FLAG));
 			  }
 		  }
 		  if (sortByDocumentFlag && docInfoList != null) // all documents were read to be sorted: keep the page asked for
 			  docInfoList = docInfoList.subList(Math.min((_pageNum-1)*_perPage, docInfoList.size()), Math.min(_pageNum*_perPage, docInfoList.size()));
 		  
 		   // we now need to add the category info
 		  List<DocInfoWithCats> docInfoWithCatsList = addCategoryInfoToDocInfos(repository, config, docInfoList );
 		  result.setList(docInfoWithCatsList);
 	   
 		  // The total is the store's count of matches, even when the list was cut to one page.
 		  result.setTotalElem(docInfos.getTotalElem() );
 		  result.setLastPage(PagedResult.lastPageNum(_perPage, result.getTotalElem()));
 		  close(); // closes and drops the readers: a reader reopened later keeps its first, closed, searcher
 		}
 		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
 		
 		
 		return result;
         
 	}
 	
 	/**
 	 * Create DocumentMatchReaderLucene class for passed path to Category Index store
 	 * @param storageDir path to Category Index store
 	 */	
 	
        public void createDocumentMatchReader(String storageDir) throws StorageException
	{
          
          // Overwrites the repository field used by lazy reader creation. The reader is built only
          // when the field is null, so a later call with another directory reopens the first
          // reader until close() drops it; open() runs on every call.
          this.repository = storageDir;
		
		if (documentMatchReader== null )
			documentMatchReader = new DocumentMatchReaderLucene(storageDir);	
		
		documentMatchReader.open();
	}
 	
 	
 	
 	/**
 	 * Create ExtractionReaderLucene class for passed path to Extraction Index store
 	 * @param repository path to Extraction Index store
 	 */	
 	
        public void createExtractionReader(String repository) throws StorageException
	{
		// The storage path is set only when the reader is built, so later calls reopen it with its
		// first path.
		if	(getExtractionReader() == null)	{
			setExtractionReader(new ExtractionReaderLucene());
			getExtractionReader().setStoragePath(repository);
		}
		getExtractionReader().open();	
	}
        
        /**
 	 * Create  TLAReaderLucene  object for passed path to Concept linking Index store
 	 * @param repository path to Extraction Index store
 	 */	
 	
        public void createTLAReader(String repository) throws StorageException
	{
		// Follows the same rule as the extraction reader: built once, opened on every call.
		if	(getTlaReader() == null)	{
			setTlaReader( new TLAReaderLucene());
			getTlaReader().setStoragePath(repository);
		}
		getTlaReader().open();	
	}
        
        /**
 	 * Close underlying document match, extraction and TLA readers/writers
 	 * @return boolean, True if close was without issues
 	 */	
 	
        public boolean close() 		{
        
		// The readers are closed in the order match, extraction, TLA, and dropped only after all
		// three have closed. If one close throws, the method returns false and keeps all three
		// fields, so the next create call reuses those instances. The category reader and the doc
		// flag reader and writer are not touched.
		try
		{
			if ( documentMatchReader != null)
				this.documentMatchReader.close();
			
			if (this.getExtractionReader() != null)
				this.getExtractionReader().close();
			
			if	(this.getTlaReader() != null)
				this.getTlaReader().close();
					
			documentMatchReader = null;
			this.setExtractionReader(null);
			this.setTlaReader(null);
		}
		catch (StorageException e)
		{
			logger.error("Unable to close readers/writers: " + e);
			return false;
		}
		return true;
	} 	
        
        /**
         * Always throws DataDisplayAPIException with msg. The match reader is closed quietly
         * first, but the field keeps the instance, so a later createDocumentMatchReader reopens
         * it.
         */
        protected void error(String msg) throws DataDisplayAPIException 	{
           	logger.error(msg);
           	try
           	{
           		if ( this.documentMatchReader != null)
           			this.documentMatchReader.close();
           	}
           	catch (StorageException e)
           	{
           		// ignore
           	}
           	
           	throw new DataDisplayAPIException( msg);
           }
        
        
        /**
         * Dispatches on the configured sort field to a page builder; each builder builds the page
         * from the keys of docId2matches, highlights it and adds flags and category info.
         * Afterwards, relevance is copied onto the page's documents when requested and the store
         * exists. The last page is then recomputed from the total, which the builder may have
         * lowered for documents missing from the index. DataDisplayAPIException from the builders
         * is rewrapped as StorageException.
         */
        private PagedResult<DocInfoWithCats> getCatDocInfos_V3(String repository, DataDisplayAPI.DataDisplayConfig config, int _pageNum, int _perPage, 
    			Map<String,Set<DocMatchInfo>> docId2matches,ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {

    	try {
			PagedResult<DocInfoWithCats> result ;
			 switch (config.getSortField()) {
				
		       // documentId sorting is not handled here and falls back to no sorting
		       
		        case relevance:
		        	result =getCatDocInfos_sortedByRelevance(repository, config,_pageNum, _perPage, docId2matches, leadtermIndexReader);
					break;
		        case documentFlag:
		        	result = getCatDocInfos_sortedByDocFlag(repository, config,_pageNum, _perPage, docId2matches, leadtermIndexReader);
					break;
		        
		        case document:
				case documentUserId:
					
					result =  getCatDocInfos_sortedByDocument(repository, config,_pageNum, _perPage, docId2matches, leadtermIndexReader);
					break;
		
				case nbCategory:
				case category:
					 result = getCatDocInfos_sortedByCategory(repository, config, _pageNum, _perPage, docId2matches, leadtermIndexReader);
					break;
				
				default:
					 result = getCatDocInfos_noSort(repository, config, _pageNum, _perPage, docId2matches, leadtermIndexReader);
					break;
				}
			 
			 // Relevance is taken from each document's single match. At the first page document
			 // whose set does not hold exactly one match, the loop stops, so that document and all
			 // after it get no relevance here.
			 if (config.isShowRelevance() && CatDocRelevanceReaderLucene.storeExists(repository)) {
		      	   
		      	 for (DocInfoWithCats docInfoWithCats: result.getList()) {
		      		 String taDocIdStr= docInfoWithCats.getDocId();
		      		
		      		 Set<DocMatchInfo> docMatchInfos= docId2matches.get(taDocIdStr);
		      		 if (docMatchInfos.size() != 1)
		      			 break; // we only support relevance for a single category
		      		 
		      		 DocMatchInfo docMatchInfo = docMatchInfos.iterator().next();
		      		
		      		 docInfoWithCats.setRelevance(docMatchInfo.getRelevance());
		      	 }
		      }
			 
			result.setLastPage(PagedResult.lastPageNum(_perPage,result.getTotalElem()));
			return result;
    	}
    	catch (DataDisplayAPIException e) {
    		throw new StorageException(e);
    	}
    	
    }
	/**
	 * Sets up an empty list with the total set to the number of distinct documents and the last
	 * page found by ceiling division: 23 documents at 10 per page give (23+9)/10 = 3.
	 */
	private PagedResult<DocInfoWithCats> setupPagedResult(int _pageNum,
			int _perPage,
			Map<String, Set<DocMatchInfo>> docId2matches) {
		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1);
		 
		 List<DocInfoWithCats> catDocInfos = new ArrayList<DocInfoWithCats>();
		 result.setList(catDocInfos);
		 int nbDocIds = docId2matches.keySet().size();
		 result.setTotalElem(nbDocIds);
		 int totalPage = (nbDocIds + _perPage -1 ) / _perPage;
		result.setLastPage(totalPage);
		return result;
	}
	
	
	/**
	 * Pages over the keys in HashMap iteration order, which is not a defined order; the rank is
	 * the 1-based position. A TA doc id not found in the lead-term index is skipped and taken off
	 * the total.
	 */
	private PagedResult<DocInfoWithCats> getCatDocInfos_noSort(String repository, DataDisplayAPI.DataDisplayConfig config, int _pageNum, int _perPage, Map<String,Set<DocMatchInfo>> docId2matches,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException, DataDisplayAPIException {
		
		assert config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.NONE;
		
		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
	     List<DocInfoWithCats> catDocInfos = result.getList();
		 List<String> docIds = new ArrayList<String> (docId2matches.keySet());
		 int nbDocIdsWithNonEmptyMatches = docIds.size();
		 List<DocInfo> docInfos = new ArrayList<DocInfo>();
		 // Example: page 2 of 10 visits positions 11 to 20, which are keys at indices 10 to 19.
		 for (int nthdoc=(_pageNum-1)*_perPage +1; nthdoc<=_perPage*_pageNum &&  nthdoc <= docIds.size(); nthdoc++) {

	          	String taDocIdStr = docIds.get(nthdoc-1);
	          	// Keys must be decimal long strings; anything else throws NumberFormatException.
	          	long taDocId = Long.parseLong(taDocIdStr);
	          	
	          	Doc_DocId doc_docId = leadtermIndexReader.getLuceneDocFromTAdocId(taDocId);
	          	if (doc_docId != null) {
	          		
		        	Document doc=  doc_docId.doc;
		        	if (doc != null) {
		         	int luceneDocId=doc_docId.docId;
				
		         	String userDocid = doc.get("userdocid");
				if (userDocid == null || userDocid.isEmpty()) {
					// Without a stored userdocid, the 1-based Lucene doc number is used instead,
					// so Lucene doc 41 is shown as "42".
					userDocid = Integer.toString(luceneDocId+1);
					
				}
	
				boolean useBestHighlight = true;
	
				// Highlights the union of the term and TL matches from all of the document's
				// matches.
				String highlightedTextSnippet = getTextforMatches(taDocId, useBestHighlight, false, docId2matches,leadtermIndexReader);
	
				docInfos.add(new DocInfo(nthdoc,Long.toString(taDocId),  userDocid, highlightedTextSnippet));
		        	}
	          		
	          	} else {
	          		nbDocIdsWithNonEmptyMatches--;
					logger.warn("Missing doc for with taDocId: " + taDocId);
				}
					
			}		
		
		// Only the documents on this page that are missing from the index lower the total.
		result.setTotalElem(nbDocIdsWithNonEmptyMatches);
		
		if (config.showDocumentFlags) {
			addDocFlagsToDocInfo(repository ,docInfos, config);
			
			if (config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.documentFlag) {
				Collections.sort(docInfos, 
						config.sortOrder == DataDisplayAPI.DataDisplaySortConfig.Order.ascending ? DocInfo.BY_DOCUMENT_FLAG : Collections.reverseOrder(DocInfo.BY_DOCUMENT_FLAG));
			}
		}
		
		// Category info is attached after the flags, to the page as already ordered.
		catDocInfos.addAll(addCategoryInfoToDocInfos(repository, config, docInfos));
		return result;
	}
    	
    
	/**
	 * Orders all documents by relevance before paging. Each document is represented by the match
	 * that BY_DECREASING_RELEVANCE puts first, and the list of those matches is sorted with that
	 * comparator for descending order, or with its reverse otherwise. Only the page slice is then
	 * highlighted; a document missing from the index is skipped without lowering the total.
	 */
	private PagedResult<DocInfoWithCats> getCatDocInfos_sortedByRelevance(String repository, DataDisplayAPI.DataDisplayConfig config, int _pageNum, 
			int _perPage, Map<String,Set<DocMatchInfo>> docId2matches, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException, DataDisplayAPIException {
		
		assert config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.relevance;
		
		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
	     List<DocInfoWithCats> catDocInfos = result.getList();
		 List<String> docIds = new ArrayList<String> (docId2matches.keySet());
		 List<DocInfo> docInfos = new ArrayList<DocInfo>();
		   
    		    if (config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.relevance)	{
    			
    				List<DocMatchInfo> docMatchInfosForCat = new ArrayList<DocMatchInfo> ();
        			
        			for (String docId: docIds)
        			{
        				Set<DocMatchInfo> matches = docId2matches.get(docId);
        				
        				docMatchInfosForCat.add(Collections.min(matches, DocMatchInfo.BY_DECREASING_RELEVANCE));
        			}
        			Collections.sort(docMatchInfosForCat,config.getSortOrder() == DataDisplayAPI.DataDisplaySortConfig.Order.descending ? 
        					DocMatchInfo.BY_DECREASING_RELEVANCE:  Collections.reverseOrder(DocMatchInfo.BY_DECREASING_RELEVANCE));
        			
        			// A 0-based slice whose rank is i+1, so page 2 of 10 gets ranks 11 to 20, with
        			// gaps where documents are skipped.
        			for (int i=(_pageNum-1)*_perPage; i< _perPage*_pageNum && i < docMatchInfosForCat.size(); i++) {
        				
        				DocMatchInfo matchInfo = docMatchInfosForCat.get(i);
        				
        				int nthdoc = i+1;
        				
                        String taDocIdStr= matchInfo.getDocId();
        				
        				long taDocId = Long.parseLong(taDocIdStr);
        				
        				Doc_DocId doc_docId = leadtermIndexReader.getLuceneDocFromTAdocId(taDocId);
        				if (doc_docId == null)
        					continue;
                     	Document doc=  doc_docId.doc;
                     	int luceneDocId=doc_docId.docId;
        			
                     	String userDocid = doc.get("userdocid");
        			if (userDocid == null || userDocid.isEmpty()) {
        				userDocid = Integer.toString(luceneDocId+1);
        				
        			}

        			boolean useBestHighlight = true;

        			String highlightedTextSnippet = getTextforMatches(taDocId, useBestHighlight, false, docId2matches,leadtermIndexReader);

        			DocInfo docInfo = new DocInfo();
        			
        			docInfo.setBesthl(highlightedTextSnippet);
        			docInfo.setDocid(taDocIdStr);
        			docInfo.setRank(nthdoc);
        			docInfo.setUserDocid(userDocid);
        			
        			docInfos.add(docInfo);	
             }		
        			
        			if (config.showDocumentFlags) {
        				addDocFlagsToDocInfo(repository,docInfos, config);	
        			}	
        			
        			catDocInfos.addAll(addCategoryInfoToDocInfos(repository, config, docInfos));
    		 }
	    	
		 return result;
		 
    	}
	
   
	
	/**
	 * Reads the flag store once, builds a DocInfo for every document, flags it, sorts by flag, and
	 * then highlights only the requested slice. The flag store holds user doc ids, so they are
	 * compared directly with the userdocid field, without mapping to TA ids.
	 */
	private PagedResult<DocInfoWithCats> getCatDocInfos_sortedByDocFlag(String repository, DataDisplayAPI.DataDisplayConfig config, int _pageNum,
			int _perPage, Map<String,Set<DocMatchInfo>> docId2matches, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException, DataDisplayAPIException {
		
		assert config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.documentFlag;
		
		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
	     List<DocInfoWithCats> catDocInfos = result.getList();
		 List<String> docIds = new ArrayList<String> (docId2matches.keySet());
		 
		 List<DocInfo> docInfos = new ArrayList<DocInfo>();
		 
		    if (config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.documentFlag)	{
				
				DocFlagReaderLucene  docFlagReader = new DocFlagReaderLucene(repository);
				docFlagReader.open();
				Set<String> completeUserDocIds = new HashSet<String> ();
				Set<String> importantUserDocIds= new HashSet<String> ();
				docFlagReader.getFlaggedDocIds ( completeUserDocIds,  importantUserDocIds);
				
				docFlagReader.close();
				
				for (String docId: docIds) {
					String taDocIdStr= docId;
       				
       				long taDocId = Long.parseLong(taDocIdStr);
       				
       				Doc_DocId doc_docId = leadtermIndexReader.getLuceneDocFromTAdocId(taDocId);
       				if (doc_docId == null)
       					continue;
       				Document doc=  doc_docId.doc;
       				int luceneDocId=doc_docId.docId;
            	 	 
         			
                    String userDocid = doc.get("userdocid");
           			if (userDocid == null || userDocid.isEmpty()) {
           				userDocid = Integer.toString(luceneDocId+1);
           				
           			}
					
       			DocInfo docInfo = new DocInfo();
       			docInfo.setDocid(taDocIdStr);
       			docInfo.setUserDocid(userDocid);
       			docInfos.add(docInfo);
					
					// COMPLETE wins over IMPORTANT; a document with neither flag keeps no flag.
					boolean isComplete = completeUserDocIds.contains(userDocid);
					if (isComplete) {
						docInfo.setDocumentFlag(DocFlagAPI.DocFlags.COMPLETE.toString());
					} else if (importantUserDocIds.contains(userDocid)) {
							docInfo.setDocumentFlag(DocFlagAPI.DocFlags.IMPORTANT.toString());
					}
					
				}
				
				Collections.sort(docInfos, config.getSortOrder() == DataDisplayAPI.DataDisplaySortConfig.Order.ascending ? 
	        					DocInfo.BY_DOCUMENT_FLAG:  Collections.reverseOrder(DocInfo.BY_DOCUMENT_FLAG));						
				
		
				List<DocInfo> page = new ArrayList<DocInfo>();
				
				for (int i=(_pageNum-1)*_perPage; i< _perPage*_pageNum && i < docInfos.size(); i++) {
    				
    				DocInfo docInfo = docInfos.get(i);
    				
    				int nthdoc = i+1;
    				// Ranks are assigned after sorting, from the 1-based position in the sorted
    				// list.
    				docInfo.setRank(nthdoc);
    				
    				long taDocId = Long.parseLong(docInfo.getDocid());
	
    				boolean useBestHighlight = true;
	
					// Highlighting runs only for the documents in the page slice.
					String highlightedTextSnippet = getTextforMatches(taDocId, useBestHighlight, false, docId2matches,leadtermIndexReader);
	
					docInfo.setBesthl(highlightedTextSnippet);
	
					page.add(docInfo);	
					
    			}
						
				catDocInfos.addAll(addCategoryInfoToDocInfos(repository, config, page));	
				
				
			 }
    	    return result;
		 
	}

	/**
	 * Sorting by text or user id needs every document's highlighted snippet. So all documents are
	 * highlighted into DocFragments, sorted with an English-language comparator, and then cut to
	 * the page. Documents missing from the index lower the total.
	 */
	private PagedResult<DocInfoWithCats>  getCatDocInfos_sortedByDocument(String repository, 
			DataDisplayAPI.DataDisplayConfig config, int _pageNum, 
			int _perPage,
			Map<String,Set<DocMatchInfo>> docId2matches, 
			ExtractionIndexReaderLucene leadtermIndexReader) 
					throws StorageException, DataDisplayAPIException {

		assert config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.document || config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.documentUserId;

		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
		List<DocInfoWithCats> catDocInfos = result.getList();
		List<String> docIds = new ArrayList<String>(docId2matches.keySet());
		int nbDocIdsWithNonEmptyMatches = docIds.size();
		
		logger.debug("getCatDocInfos_sortedByDocument : _pageNum=" + _pageNum + " _perPage=" + _perPage + " config=" + config.toJSON());

		// need to return a pagedresult of DocInfowithCats
		List<DocInfo> docInfos = new ArrayList<DocInfo>();

		leadtermIndexReader.getIndexReader();
		

		
		if (config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.document || config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.documentUserId) {

			List <DocFragment> documents = new ArrayList <DocFragment>();

			for (String taDocIdStr : docIds) {

				long taDocId = Long.parseLong(taDocIdStr);
				
				
				Doc_DocId doc_docId = leadtermIndexReader.getLuceneDocFromTAdocId(taDocId);
				
				if (doc_docId != null) {
					Document doc=  doc_docId.doc;
					int luceneDocId=doc_docId.docId;		

					boolean useBestHighlight = true;

					String highlightedTextSnippet = getTextforMatches(taDocId, useBestHighlight, false, docId2matches,leadtermIndexReader);

					String userDocid = doc.get("userdocid");
					if (userDocid == null || userDocid.isEmpty()) {
						userDocid = Integer.toString(luceneDocId+1);
					}

					DocFragment docFragment = new DocFragment(highlightedTextSnippet,luceneDocId,taDocIdStr, userDocid);
					documents.add(docFragment);
				} else
					nbDocIdsWithNonEmptyMatches--;
				
			}
			
			result.setTotalElem(nbDocIdsWithNonEmptyMatches);


			// Defaults to AtoZ. Only a document sort with descending order switches to ZtoA, while
			// a user-id sort takes its direction from the ascending test.
			DocTextSort docTextSort =  DocTextSort.AtoZ;

			if (config.getSortField()== DataDisplayAPI.DataDisplaySortConfig.Field.document) {
				if (config.getSortOrder()== DataDisplayAPI.DataDisplaySortConfig.Order.descending) {
					docTextSort =  DocTextSort.ZtoA;
				} 
			}  else if (config.getSortField()== DataDisplayAPI.DataDisplaySortConfig.Field.documentUserId) {
				docTextSort = config.getSortOrder()== DataDisplayAPI.DataDisplaySortConfig.Order.ascending ? 
						DocTextSort.userID_AtoZ : DocTextSort.userID_ZtoA;
			}  else if (config.getSortField()== DataDisplayAPI.DataDisplaySortConfig.Field.documentId) {
				docTextSort = config.getSortOrder()== DataDisplayAPI.DataDisplaySortConfig.Order.ascending ? 
						DocTextSort.luceneDocNum_ascending : DocTextSort.luceneDocNum_descending;
			}

			// Language.en is passed regardless of the documents' language.
			Comparator<DocFragment> fragmentComparator = DocFragmentComparatorFactory.getComparator(docTextSort, Language.en);
			Collections.sort(documents, fragmentComparator);

			// Positions are 1-based; documents.size() is the tighter bound when some documents
			// were missing.
			for (int nthdoc =  (_pageNum-1)*_perPage +1; nthdoc <= _perPage * _pageNum && nthdoc <= docIds.size()
					&& nthdoc <= documents.size() ; nthdoc ++) {
				
				DocFragment frag = documents.get(nthdoc-1);
				
				DocInfo docInfo = new DocInfo();
				docInfo.setBesthl(frag.getTextWithTags());
				docInfo.setDocid(frag.getTaDocId());
				docInfo.setRank(nthdoc);
				docInfo.setUserDocid(frag.getUserDocId());

				docInfos.add(docInfo);
		
			}

			if (config.showDocumentFlags) {
				addDocFlagsToDocInfo(repository,docInfos, config);	
			}
		

			catDocInfos.addAll(addCategoryInfoToDocInfos(repository, config, docInfos));


		}
		return result;
	}


	/**
	 * Sorting by number of categories needs category info for every document. So every document
	 * gets a DocInfo with an empty snippet, then flags and category info, is sorted by category
	 * count, and only the page slice is highlighted into the snippet. The rank holds the Lucene
	 * doc number, not the position. Missing documents are skipped without lowering the total.
	 */
	private PagedResult<DocInfoWithCats> getCatDocInfos_sortedByCategory(String repository, DataDisplayAPI.DataDisplayConfig config,
			int _pageNum, int _perPage, Map<String,Set<DocMatchInfo>> docId2matches, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException, DataDisplayAPIException {

		assert config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.nbCategory || config.getSortField() == DataDisplayAPI.DataDisplaySortConfig.Field.category;
		

		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
	     List<DocInfoWithCats> catDocInfos = result.getList();
		
		 List<String> docIds = new ArrayList<String> (docId2matches.keySet());
		 
		 List<DocInfo> docInfos = new ArrayList<DocInfo>();
		 
		 for (String taDocIdStr: docIds) {
	                 
	              	
	              	long taDocId = Long.parseLong(taDocIdStr);
	              	Doc_DocId doc_docId = leadtermIndexReader.getLuceneDocFromTAdocId(taDocId);
						
		        	if (doc_docId ==  null)
		        		continue;
		        	
		         	Document doc=  doc_docId.doc;
				 
		         	int luceneDocId=doc_docId.docId;
					
		         	String userDocid = doc.get("userdocid");
					if (userDocid == null || userDocid.isEmpty()) {
						userDocid = Integer.toString(luceneDocId+1);
						
					}
	
					String highlightedTextSnippet = "";
		
					DocInfo docInfo = new DocInfo();
					
					docInfo.setBesthl(highlightedTextSnippet);
					docInfo.setDocid(taDocIdStr);
					docInfo.setRank(luceneDocId);
					docInfo.setUserDocid(userDocid);
		
					docInfos.add(docInfo);	
			
			 }		
		
		if (config.showDocumentFlags) {
			addDocFlagsToDocInfo(repository ,docInfos, config);
			
			if (config.sortField == DataDisplayAPI.DataDisplaySortConfig.Field.documentFlag) {
				Collections.sort(docInfos, 
						config.sortOrder == DataDisplayAPI.DataDisplaySortConfig.Order.ascending ? DocInfo.BY_DOCUMENT_FLAG : Collections.reverseOrder(DocInfo.BY_DOCUMENT_FLAG));
			}
		}
		
		List<DocInfoWithCats> docInfoWithCats = addCategoryInfoToDocInfos(repository, config, docInfos);
		// An ascending config order uses BY_NB_CATS_ASCENDING; any other order uses the descending
		// comparator.
		Collections.sort(docInfoWithCats, 
					 config.sortOrder == DataDisplayAPI.DataDisplaySortConfig.Order.ascending ?  
					 DocInfoWithCats.BY_NB_CATS_ASCENDING : DocInfoWithCats.BY_NB_CATS_DESCENDING );
		
		// A 0-based slice of the sorted list: page 2 of 10 takes indices 10 to 19.
		for (int nthdoc=  (_pageNum-1)*_perPage; nthdoc< _perPage * _pageNum && nthdoc < docInfoWithCats.size() ; nthdoc ++) {
         	DocInfoWithCats  doc = docInfoWithCats.get(nthdoc);
         	
         	   String taDocIdStr= doc.getDocId();
        		long taDocId = Long.parseLong(taDocIdStr);	
        		boolean useBestHighlight = true;
			String hightlightedSnippet = getTextforMatches(taDocId, useBestHighlight, false, docId2matches, leadtermIndexReader);
			
			doc.setSnippet(hightlightedSnippet);	
         		
			catDocInfos.add(doc);
		}
	
		return result;

	}

	

    
    
	/**
	 * Merges the term and TL matches of every match recorded for the document into two lists. A
	 * document absent from the map is logged and highlighted with two empty lists.
	 */
	private String getTextforMatches(long taDocId, boolean useBestHighlight, boolean bJsonMode, Map<String,Set<DocMatchInfo>> docId2matches, ExtractionIndexReaderLucene leadtermIndexReader) 	throws StorageException {
		 
    	String docId = Long.toString(taDocId);
    	Set<DocMatchInfo> matchesForDoc = docId2matches.get(docId);
    		
    	List<String>TLmatches = new ArrayList<String> ();
    	List<String> termMatches = new ArrayList<String> ();
    	
    	if (matchesForDoc == null) {
    		logger.error("getTextForMatches with taDocId=" + taDocId + "  - matchesForDoc is null");
    	} else {
    		for (DocMatchInfo matchForDoc: matchesForDoc) {
	    		
    			TLmatches.addAll(matchForDoc.getTLMatches());
    			termMatches.addAll(matchForDoc.getTermMatches());
	    		
	       	 }
	    }
    	
    	logger.debug("getTextForMatches with taDocId=" +taDocId +" termMatches size" + termMatches.size() + " TLmatches size" + TLmatches.size());
    	
    	return getTextForMatchesByTAdocId( taDocId, useBestHighlight, bJsonMode, termMatches, TLmatches, leadtermIndexReader);
    	
	}
    
    
	/**
	 * Highlights the given terms or types, always combined with OR, in one document addressed by
	 * Lucene doc number. The extraction reader is opened from the repository field when absent. A
	 * null snippet is returned as null; otherwise it is trimmed.
	 */
	private String getTextForTermsOrTypesByLuceneDocId(int luceneDocId,
			boolean useBestHighlight, boolean bJsonMode, boolean isTerms,
			List<String> termsOrTypes) throws StorageException {
		
		String orExpression = LuceneUtils.makeStringExpression(termsOrTypes, true);
		
		String snippet = null;
		if (this.getExtractionReader() == null) 
			createExtractionReader(repository);
		
		if(isTerms)
			snippet = this.getExtractionReader().getDocForTermByLuceneDocId(luceneDocId, orExpression, useBestHighlight, bJsonMode);
		else
			snippet = this.getExtractionReader().getDocForTypeByLuceneDocId(luceneDocId, orExpression, useBestHighlight, bJsonMode);

		if (snippet != null)
			snippet = snippet.trim();
		
		return snippet;
		 
	}
	
/**
 * Same as the Lucene-number variant, but the document is addressed by TA doc id.
 */
private String getTextForTermsOrTypesByTAdocId(long taDocId,
			boolean useBestHighlight, boolean bJsonMode, boolean isTerms,
			List<String> termsOrTypes) throws StorageException {
		
		String orExpression = LuceneUtils.makeStringExpression(termsOrTypes, true);
		
		String snippet = null;
		if (this.getExtractionReader() == null) 
			createExtractionReader(repository);
		
		if(isTerms)
			snippet = this.getExtractionReader().getDocForTermByTAdocId(taDocId, orExpression, useBestHighlight, bJsonMode);
		else
			snippet = this.getExtractionReader().getDocForTypeByTAdocId(taDocId, orExpression, useBestHighlight, bJsonMode);

		if (snippet != null)
			snippet = snippet.trim();
		
		return snippet;
		 
	}
    
	/**
	 * Highlights TL terms or types through the TLA reader, with concept tagging on and the
	 * extraction reader's lead-term reader supplied. Both readers are opened from the repository
	 * field when absent.
	 */
	private String getTextForTLTermsOrTypesByLuceneDocId(int luceneDocId,
			boolean useBestHighlight, boolean bJsonMode, boolean isTerms,
			List<String> termsOrTypes) throws StorageException {
		
		String orExpression = LuceneUtils.makeStringExpression(termsOrTypes, true);	
		
		String snippet = null;
		if (this.getExtractionReader() == null) 
			createExtractionReader(repository);
		
		if (this.getTlaReader() == null) 
			createTLAReader(repository);
		
		boolean tagConcepts = true;
			
		if(isTerms)
			snippet = this.getTlaReader().getDocTextForTermByLuceneDocId(luceneDocId, orExpression,
					useBestHighlight, bJsonMode, tagConcepts,
					this.getExtractionReader().getLeadTermReader() );
		else
			snippet = this.getTlaReader().getDocTextForTypeByLuceneDocId(luceneDocId, orExpression,
					useBestHighlight, bJsonMode, tagConcepts,
					this.getExtractionReader().getLeadTermReader());
		
		if (snippet != null)
			snippet = snippet.trim();
		
		return snippet;
	
	}
	
	/**
	 * TA doc id counterpart of the method above.
	 */
	private String getTextForTLTermsOrTypesByTAdocId(long taDocId,
			boolean useBestHighlight, boolean bJsonMode, boolean isTerms,
			List<String> termsOrTypes) throws StorageException {
		
		String orExpression = LuceneUtils.makeStringExpression(termsOrTypes, true);	
		
		String snippet = null;
		if (this.getExtractionReader() == null) 
			createExtractionReader(repository);
		
		if (this.getTlaReader() == null) 
			createTLAReader(repository);
		
		boolean tagConcepts = true;
			
		if(isTerms)
			snippet = this.getTlaReader().getDocTextForTermByTAdocId(taDocId, orExpression,
					useBestHighlight, bJsonMode, tagConcepts,
					this.getExtractionReader().getLeadTermReader() );
		else
			snippet = this.getTlaReader().getDocTextForTypeByTAdocId(taDocId, orExpression,
					useBestHighlight, bJsonMode, tagConcepts,
					this.getExtractionReader().getLeadTermReader());
		
		if (snippet != null)
			snippet = snippet.trim();
		
		return snippet;
	
	}

	/**
	 * With no TL matches, only the term matches are highlighted, by the extraction reader.
	 * Otherwise only the TL matches are used: each loses one pair of enclosing square brackets,
	 * they are joined with "<OR>", and the TLA reader highlights them, while the term matches are
	 * ignored. Any exception, including one from an empty TL match string, becomes
	 * StorageException.
	 */
	private String getTextForMatchesByLuceneDocId(int luceneDocId, boolean useBestHighlight, boolean bJsonMode, List<String> termMatches, 
	                   List<String> TLmatches,	ExtractionIndexReaderLucene leadtermIndexReader)  throws StorageException {
		
		String snippet ="";
		
		String userDocId="";
		
		 try {
			 
			 
	        	if	(TLmatches ==null || TLmatches.isEmpty())
	        	{
	        		return getTextForTermsOrTypesByLuceneDocId(luceneDocId, useBestHighlight, bJsonMode, true, termMatches);
	        		
	        		
	        	} 
	        	
	        	if	(this.getTlaReader() == null) 
	        	{
	        		createTLAReader(repository);	
	        	}
	        	
	        	int cnt = 0;
	        	StringBuilder sb = new StringBuilder();
	        	
	        	for (String TLmatch: TLmatches)
	        	{
	        		if (cnt++ > 0)
	        		{
	        			sb.append("<OR>");
	        		}
	        		// Example: "[price]" and "fare" give "price<OR>fare".
	        		if (TLmatch.charAt(0) == '[' && TLmatch.charAt(TLmatch.length()-1) == ']')
	        			TLmatch = TLmatch.substring(1, TLmatch.length()-1);
	        		sb.append(TLmatch);	
	        	}	      
	        	
	        	snippet = this.getTlaReader().getDocTextForTermByLuceneDocId( luceneDocId, sb.toString(), useBestHighlight, bJsonMode, true, leadtermIndexReader);
	        	snippet = snippet.trim();
	        	
		} catch	(Exception e) {
			logger.debug(e.toString());
			throw new StorageException(e);
		}
		
		return snippet;
	}
	
	/**
	 * TA doc id counterpart of getTextForMatchesByLuceneDocId, with the same term-only fallback
	 * and "<OR>" joining.
	 */
	private String getTextForMatchesByTAdocId(long taDocId, boolean useBestHighlight, boolean bJsonMode, List<String> termMatches, 
            List<String> TLmatches,	ExtractionIndexReaderLucene leadtermIndexReader)  throws StorageException {

		String snippet ="";

		String userDocId="";

		try {


			if	(TLmatches ==null || TLmatches.isEmpty())
			{
				return getTextForTermsOrTypesByTAdocId( taDocId, useBestHighlight, bJsonMode, true, termMatches);


			} 

			if	(this.getTlaReader() == null) 
			{
				createTLAReader(repository);	
			}

			int cnt = 0;
			StringBuilder sb = new StringBuilder();

			for (String TLmatch: TLmatches)
			{
				if (cnt++ > 0)
				{
					sb.append("<OR>");
				}
				if (TLmatch.charAt(0) == '[' && TLmatch.charAt(TLmatch.length()-1) == ']')
					TLmatch = TLmatch.substring(1, TLmatch.length()-1);
				sb.append(TLmatch);	
			}	      

			snippet = this.getTlaReader().getDocTextForTermByTAdocId( taDocId, sb.toString(), useBestHighlight, bJsonMode, true, leadtermIndexReader);
			snippet = snippet.trim();

		} catch	(Exception e) {
			logger.debug(e.toString());
			throw new StorageException(e);
		}

		return snippet;
	}
	/**
	 * @return the extractionReader
	 */
	private ExtractionReaderLucene getExtractionReader()
	{
		return extractionReader;
	}

	/**
	 * @param extractionReader the extractionReader to set
	 */
	public void setExtractionReader(ExtractionReaderLucene extractionReader)
	{
		// These public setters let a caller install its own reader; close() still closes and
		// clears it.
		this.extractionReader = extractionReader;
	}

	/**
	 * @return the tlaReader
	 */
	private TLAReaderLucene getTlaReader()
	{
		return tlaReader;
	}

	/**
	 * @param tlaReader the tlaReader to set
	 */
	public void setTlaReader(TLAReaderLucene tlaReader)
	{
		this.tlaReader = tlaReader;
	}
	
	/**
	 * Wraps each DocInfo in a DocInfoWithCats. When categories are shown, the match reader is
	 * opened; if that fails, every document is returned without category info. The forced-in and
	 * forced-out maps, from user doc id to category entries, are read once, and a storage error
	 * there leaves them empty. Documents get matched categories and force entries only when
	 * categories are shown or some force entry exists.
	 */
	private List<DocInfoWithCats> addCategoryInfoToDocInfos(String repository, DataDisplayAPI.DataDisplayConfig config, List<DocInfo> docInfos) throws StorageException {
		
		// might need to add category info to docInfos
		try	{
			if (config.showCategories)	{
				createDocumentMatchReader(repository);
			}
		}
		catch	(StorageException e)	{
			// ignore and return docInfos without category info 
			
			List<DocInfoWithCats> docInfoWithCatsList = new ArrayList<DocInfoWithCats>();
			
			for (DocInfo docInfo: docInfos) {
				DocInfoWithCats docInfoWithCats = new DocInfoWithCats(docInfo);
				docInfoWithCatsList.add(docInfoWithCats);
			}
		
			return docInfoWithCatsList;
		}
		
		// the forced in/out maps are read once, outside the loop
		
		Map<String,Set<String>> forcedInDocId2Cats = null;
		Map<String,Set<String>> forcedOutDocId2Cats = null;
		
		forcedInDocId2Cats = new HashMap<String,Set<String>>();
		forcedOutDocId2Cats = new HashMap<String,Set<String>>();
		
		// get forced in/out docs so we should show them in the catMatch list
		
		try	
		{
			if	(categoryReader == null)	
				categoryReader = new CategoryReaderLucene(repository);
			
			categoryReader.open();
		
	       	categoryReader.getForcedDocIdMaps(forcedInDocId2Cats,forcedOutDocId2Cats);
		}
		catch (StorageException e) {}
		
		
		List<DocInfoWithCats> docInfoWithCatsList = new ArrayList<DocInfoWithCats>();
		
		for (DocInfo docInfo: docInfos) {
			DocInfoWithCats docInfoWithCats = null;
			
			// Nothing to add: categories are not displayed and no document is forced anywhere.
			if ( !config.showCategories && forcedInDocId2Cats.isEmpty() && forcedOutDocId2Cats.isEmpty())
				docInfoWithCats = new DocInfoWithCats(docInfo);
			else {
				// we need to get taDocId matches
	        	Map<String,Set<String>> forcedInTaDocId2Cats = mapUserDocId2taDocId(forcedInDocId2Cats);
	        	// The maps are re-keyed from user doc ids to TA doc ids, since DocInfo ids are TA
	        	// ids; this runs once per document.
	        	Map<String,Set<String>> forcedOutTaDocId2Cats = mapUserDocId2taDocId(forcedOutDocId2Cats);
	        	
	        	docInfoWithCats = addCategoryInfoToDocInfo(config, docInfo, forcedInTaDocId2Cats ,forcedOutTaDocId2Cats);
			}
		
        	
			docInfoWithCatsList.add(docInfoWithCats);
		}
        	
        	// Closes the match reader opened above but leaves the field set.
        	if	(config.showCategories)	
			documentMatchReader.close();    
		
        	return docInfoWithCatsList;
        
	}
	
	/**
	 * Re-keys a user-id map to TA doc ids, sharing the value sets rather than copying them. When
	 * two user ids map to the same TA id, the set of the later one is kept.
	 */
	private Map<String,Set<String>> mapUserDocId2taDocId(Map<String,Set<String>> userDocId2Cats) throws StorageException {
		
		Map<String,Set<String>>  taDocId2Cats = new HashMap<String,Set<String>>();  
		
		if (extractionReader == null)
			createExtractionReader(repository);
		 for (String userDocId: userDocId2Cats.keySet()) {
         	String taDocId = extractionReader.getLeadTermReader().getTADocIdFromUserDocId(userDocId);
         	taDocId2Cats.put(taDocId, userDocId2Cats.get(userDocId));
         }
		 
		 return taDocId2Cats;
	}
	
	/**
	 * Fills three parallel lists on the wrapper (category id, path and force flag) with one entry
	 * each per category, so index i of all three describes the same category. Stored matches come
	 * first with an empty flag, skipping the three special ids; forced-in and then forced-out
	 * entries follow with FORCEIN or FORCEOUT.
	 */
	private DocInfoWithCats addCategoryInfoToDocInfo(DataDisplayAPI.DataDisplayConfig config,
			DocInfo docInfo, 
			Map<String,Set<String>> forcedInDocId2Cats,
			Map<String,Set<String>> forcedOutDocId2Cats) 	throws StorageException
	{
		DocInfoWithCats docInfoWithCats = new DocInfoWithCats(docInfo);
		
		String taDocIdStr = docInfo.getDocid();
		
		if (config.showCategories) { 
			for	(DocumentMatchReader.CatIdWithPath catIdWithPath :  this.documentMatchReader.getCatIdWithPathsForDoc(taDocIdStr))	{
				
				String catId =  catIdWithPath.getCatId();
				
				if	(catId.equals("__ROOT__"))
					continue;
				
				if	(catId.equals("__UNCAT__"))
					continue;
				
				if	(catId.equals("__NOCON__"))
					continue;
			
				docInfoWithCats.addMatchedCategoryId(catId);
				docInfoWithCats.addMatchedCategoryPath(catIdWithPath.getPath());	
				docInfoWithCats.addMatchedCategoryForceFlag("");
			}
		}
											
			// Force entries are added even when categories are hidden.
			Set<String> forceInCats = forcedInDocId2Cats.get(taDocIdStr);
		
			if (forceInCats != null)	{
				
				addForceInfo( docInfoWithCats, forceInCats, AbstractCategory.CategorySort.FORCEIN.toString());
			}
		
			Set<String> forceOutCats = forcedOutDocId2Cats.get(taDocIdStr);
		
			if (forceOutCats != null)	{
				addForceInfo(docInfoWithCats,forceOutCats, AbstractCategory.CategorySort.FORCEOUT.toString() );
			}
			
			return docInfoWithCats;
	}
	
	/**
	 * Each entry has the form "catId____path": for example, "c12____Price/Cheap" yields id c12 and
	 * path Price/Cheap.
	 */
	private void addForceInfo(DocInfoWithCats docInfoWithCats,
			Set<String> forceInOutCats, String flag) {
		for	(String  forceCat : forceInOutCats)
		{
			String[] catId_path = forceCat.split("____");
			docInfoWithCats.addMatchedCategoryForceFlag(flag);
			docInfoWithCats.addMatchedCategoryId(catId_path[0]);
			docInfoWithCats.addMatchedCategoryPath(catId_path[1]);
		}
		
	}

	/**
	 * Set-based variant. For every stored category of the document, the force flag depends only on
	 * whether the document is in forceInDocIds, which takes precedence, or in forceOutDocIds, and
	 * a forced path is cut before its force segment.
	 */
	private DocInfoWithCats addCategoryInfoToDocInfo(DocInfo docInfo, 
			Set<String> forceInDocIds,Set<String> forceOutDocIds) 	throws StorageException
	{
		
		DocInfoWithCats docInfoWithCats = new DocInfoWithCats(docInfo);
		
		String taDocIdStr = docInfo.getDocid();
		
		
		for	(DocumentMatchReader.CatIdWithPath catIdWithPath :  this.documentMatchReader.getCatIdWithPathsForDoc(taDocIdStr))
		{
			
			String catId =  catIdWithPath.getCatId();
			
			if	(catId.equals("__ROOT__"))
				continue;
			
			if	(catId.equals("__UNCAT__"))
				continue;
			
			if	(catId.equals("__NOCON__"))
				continue;
		
			docInfoWithCats.addMatchedCategoryId(catId);
			
			boolean isForceInDoc = forceInDocIds.contains(taDocIdStr);
			boolean isForceOutDoc = false;
			
			if (!isForceInDoc) 
				isForceOutDoc = forceOutDocIds.contains(taDocIdStr);
			
			if (isForceInDoc)
				docInfoWithCats.addMatchedCategoryForceFlag(AbstractCategory.CategorySort.FORCEIN.toString());
			
			if (isForceOutDoc)
				docInfoWithCats.addMatchedCategoryForceFlag(AbstractCategory.CategorySort.FORCEOUT.toString());
			
			if (!isForceInDoc && !isForceOutDoc)
				docInfoWithCats.addMatchedCategoryForceFlag("");
			
			String catPath = catIdWithPath.getPath();
			
			
			if (isForceInDoc) 
				catPath = trimForceInCategoryPath(catPath);
			
			if (isForceOutDoc) 
				catPath = trimForceOutCategoryPath(catPath);
		
			docInfoWithCats.addMatchedCategoryPath(catPath);
		}
		
		return docInfoWithCats;
	}
	private String trimForceInCategoryPath(String path)
	{
		// Example: "Price/Force In/doc" becomes "Price"; a path without the segment is returned
		// unchanged.
		int i = path.indexOf("/Force In");
		
		if	(i > -1)
			return path.substring(0, i);
		
		return path;
		
	}
	
	private String  trimForceOutCategoryPath(String path)
	{
		// Applies the same cut for "/Force Out".
		int i = path.indexOf("/Force Out");
		
		if	(i > -1)
			return path.substring(0, i);
		
		return path;
	}
	
	private int getNbLiveDocs_SEQUENTIAL()
	{
		// Requires extractionReader to be open.
		return 	extractionReader.getLeadTermReader().getNbLiveDocs();
	}
	
	/**
	 * (Deprecated) Returns text snippet for passed Category Ids & Lucene document id. 
	 * @param repository path to both some  TA API data store
	 * @param userSelectedCatUIDs List<String> list of Category Ids 
	 * @param docId int document Id
	 * @param bJsonMode, if true returns the json representation of match data - otherwise, string representation
	 * @return text snippet String
	 */	
	
	 @Deprecated
	 @Override
	public String getDocumentTextForCategories(String repository, List<String> userSelectedCatUIDs, int docId, boolean bJsonMode) throws DataDisplayAPIException 	{
		
		// The int docId serves both as the match-store key, in its decimal string form, and as the
		// Lucene doc number for highlighting.
		try {
			
			createDocumentMatchReader(repository);
			createExtractionReader(repository);
			ExtractionIndexReaderLucene leadtermIndexReader = extractionReader.getLeadTermReader();
			
			String docIdStr = Integer.toString(docId);
						
			DocMatchInfo docMatchInfo = this.documentMatchReader.getDocMatchInfoForCategories(docIdStr, new HashSet<String>(userSelectedCatUIDs));
			
			return getTextForMatchesByLuceneDocId(docId, false, bJsonMode,  docMatchInfo.getTermMatches(), docMatchInfo.getTLMatches(), leadtermIndexReader);
		
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);	
		}
		finally {
			close();
		}
		
	} 
	
	 /**
	 * Returns text snippet for passed Category Ids & document id. Will collect and combine the descriptions 
	 * for all documents that have the passed document id.
	 * @param repository path to both some  TA API data store
	 * @param userSelectedCatUIDs List<String> list of Category Ids 
	 * @param taDocId long document Id
	 * @param bJsonMode, if true returns the json representation of match data - otherwise, string representation
	 * @return text snippet String
	 */	
	 @Override
	public String getDocumentTextForCategories(String repository, List<String> userSelectedCatUIDs, long taDocId, boolean bJsonMode) throws DataDisplayAPIException 	{	
		
		try	{			
			// Without a match store, the fresh DocMatchInfo below supplies the match lists, so the
			// text is highlighted without category matches.
			if( DocumentMatchReaderLucene.storeExists(repository) ) {		
				createDocumentMatchReader(repository);
			}
			createExtractionReader(repository);
			
			ExtractionIndexReaderLucene leadtermIndexReader = extractionReader.getLeadTermReader();
			
			String docIdStr = Long.toString(taDocId);
			
			DocMatchInfo docMatchInfo = new DocMatchInfo();
			
			if (documentMatchReader != null) {
			
				docMatchInfo = this.documentMatchReader.getDocMatchInfoForCategories(docIdStr, new HashSet<String>(userSelectedCatUIDs));
				
				// A document with no match info for the selected categories gives an empty string.
				if (docMatchInfo == null) {
					return "";
				}
			}
			
			return getTextForMatchesByTAdocId(taDocId, false, bJsonMode, 
					docMatchInfo.getTermMatches(),docMatchInfo.getTLMatches(),leadtermIndexReader);
		}
		catch	(StorageException e)	{	
			throw new DataDisplayAPIException(e);	
		}
		finally {
			close();
		}
		
	} 
	
	/**
	 * (Deprecated) Returns text snippet for passed Descriptors & document id. 
	 * @param repository path to both Category Index and some  TA API data store
	 * @param userSelectedDescriptors List<String> list of Descriptors
	 * @param luceneDocId int document Id
	 * @param bJsonMode if  true, returns json representation of Descriptor/Term matches
	 * @return text snippet String
	 */	
	 
	 @Deprecated
	 @Override 
	public String getDocumentTextForDescriptors(String repository, List<String> userSelectedDescriptors, int luceneDocId, boolean bJsonMode) throws DataDisplayAPIException{
		try	{
			
			createDocumentMatchReader(repository);
			createExtractionReader(repository);
			ExtractionIndexReaderLucene leadtermIndexReader = extractionReader.getLeadTermReader();
			
			String docIdStr = Integer.toString(luceneDocId);
			DocMatchInfo docMatchInfo = this.documentMatchReader.getDocMatchInfoForDescriptors(docIdStr, new HashSet<String>(userSelectedDescriptors));
			return getTextForMatchesByLuceneDocId(luceneDocId,false,  bJsonMode,docMatchInfo.getTermMatches(), docMatchInfo.getTLMatches(),leadtermIndexReader);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);	
		}
		finally {
			close();
		}
	}
	 
	/**
	 * Returns text snippet for passed Descriptors & document id. 
	 * @param repository path to both Category Index and some  TA API data store
	 * @param userSelectedDescriptors List<String> list of Descriptors
	 * @param taDocId long document id
	 * @param bJsonMode if  true, returns json representation of Descriptor/Term matches
	 * @return text snippet String
	 */	
	 
	 @Override 
	public String getDocumentTextForDescriptors(String repository, List<String> userSelectedDescriptors, long taDocId, boolean bJsonMode) throws DataDisplayAPIException{		
		try	{
			

			List<String>TLmatches = new ArrayList<String> ();
	    	List<String> termMatches = new ArrayList<String> ();
	    	
	    	
	    		// Without a match store, the descriptors are classified locally instead: either
	    		// all plain terms or all TL patterns; otherwise both lists stay empty.
	    		if (DocumentMatchReaderLucene.storeExists(repository)) {
	    			
	    			createDocumentMatchReader(repository);
	    			
	    			String docIdStr = Long.toString(taDocId);
	    			DocMatchInfo docMatchInfo = this.documentMatchReader.getDocMatchInfoForDescriptors(docIdStr, new HashSet<String>(userSelectedDescriptors));
	    		
	    			TLmatches = docMatchInfo.getTLMatches();
	    			termMatches = docMatchInfo.getTermMatches();
	    		
	    		}
	    		else {
	    			areDescriptorsAllTermsOrAllTLs(userSelectedDescriptors, termMatches, TLmatches);

	    		}
			
			createExtractionReader(repository);
			ExtractionIndexReaderLucene leadtermIndexReader = extractionReader.getLeadTermReader();
			
			return getTextForMatchesByTAdocId(taDocId,false,  bJsonMode,
					termMatches, TLmatches,leadtermIndexReader);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);	
		}
		finally {
			close();
		}
	}

	/**
	 * Fills termMatches with the descriptors when none of them is a TL, a type or a wildcard, or
	 * fills TLmatches with their Lucene pattern forms when all are TLs; a mix leaves both lists
	 * empty. Example: ["price", "cost"] goes to termMatches, ["[price]", "[cost]"] goes to
	 * TLmatches, and ["price", "<Person>"] goes nowhere. An empty list counts as all terms and
	 * adds nothing.
	 */
	private void areDescriptorsAllTermsOrAllTLs(
			List<String> descriptors,
			List<String> termMatches, List<String> TLmatches) {
		// check if this descriptors list is only composed of terms (no wildcards or types or TLs)
		boolean selectedDescriptorsAreAllTerms = true;
		boolean selectedDescriptorsAreAllTermPatterns = true;
		
		for (String descriptor : descriptors) {
			 if (isTL(descriptor) || isType(descriptor) || isWildCard((descriptor))) {
				 selectedDescriptorsAreAllTerms = false;
				 
			 }
			 if (!isTL(descriptor))
				 selectedDescriptorsAreAllTermPatterns = false;
		}
		
		if (selectedDescriptorsAreAllTerms) {
			termMatches.addAll(descriptors);
		} else if (selectedDescriptorsAreAllTermPatterns) {
				for (String descriptor: descriptors) {
				String luceneTermPattern = DescriptorExpr.normalFormTermPatternToLuceneForm(descriptor);		
				TLmatches.add(luceneTermPattern);					
			}
		}
	}

	/**
	 * True when bracketed at both ends; "[" alone is false because its last character is not ']'.
	 */
	public boolean isTL(String descriptor) {
		if (descriptor.isEmpty())
			 return false;
		 return (descriptor.charAt(0) == '[' && descriptor.charAt(descriptor.length() - 1) == ']');	
	}
	
	public boolean isType(String descriptor) {
		if (descriptor.isEmpty())
			 return false;
		 return (descriptor.charAt(0) == '<' && descriptor.charAt(descriptor.length() - 1) == '>');	
	}
	
	public boolean isWildCard(String descriptor) {
		if (descriptor.isEmpty())
			 return false;
		 // A star at either end counts, so "*" alone is a wildcard.
		 return (descriptor.charAt(0) == '*' || descriptor.charAt(descriptor.length() - 1) == '*');	
	}

	/**
	 * (Deprecated) Returns text snippet for passed terms. 
	 * @param repository path to both some  TA API data store
	 * @param userSelectedTerms List<String> list of terms to search for
	 * @param luceneDocId int Lucene document id
	 * @return text snippet String
	 */	
	
	@Deprecated
	 @Override
	public String getDocumentTextForTerms(String repository, List<String> userSelectedTerms, int luceneDocId, boolean bJsonMode) throws DataDisplayAPIException{
		// Each single-document text method from here on opens the extraction reader, delegates to
		// a highlighting helper, and closes all readers in finally; StorageException becomes
		// DataDisplayAPIException.
		try{

			createExtractionReader(repository);
			return this.getTextForTermsOrTypesByLuceneDocId(luceneDocId, false, bJsonMode, true, userSelectedTerms);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally {
			close();
		}
	}
	 
	  /**
	   * Returns text snippet for passed terms. 
	   * @param repository path to both some  TA API data store
	   * @param userSelectedTerms List<String> list of terms to search for
	   * @param taDocId long  document id
	   * @param bJsonMode if  true, returns json representation of Term match(s)	 
	   * @return text snippet String
	   */	
	 @Override
	public String getDocumentTextForTerms(String repository, List<String> userSelectedTerms, long taDocId, boolean bJsonMode) throws DataDisplayAPIException{
		try{
			
			createExtractionReader(repository);
			return this.getTextForTermsOrTypesByTAdocId(taDocId, false, bJsonMode, true, userSelectedTerms);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally {
			close();
		}
	}

	  
	/**
	 * (Deprecated) Returns text snippet for passed TLterms. 
	 * @param repository path to both some  TA API data store
	 * @param userSelectedTerms List<String> list of terms to search for
	 * @param luceneDocId int Lucene document id
	 * @return text snippet String
	 */	  
	  @Deprecated
	  @Override
	public String getDocumentTextForTLTerms(String repository, List<String> userSelectedTerms, int luceneDocId, boolean bJsonMode) throws DataDisplayAPIException{
		try{
			
			createExtractionReader(repository);
			return this.getTextForTLTermsOrTypesByLuceneDocId(luceneDocId, false, bJsonMode, true, userSelectedTerms);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally {
			close();
		}
	}
	
	/**
	 * Returns text snippet for passed TLterms/patterns (format,e.g. [lead] ). 
	 * @param repository path to both some  TA API data store
	 * @param userSelectedTerms List<String> list of terms to search for
	 * @param taDocId long document id
	 * @param bJsonMode if  true, returns json representation of TLTerm match(s)	  
	 * @return text snippet String
	 */	  
	  @Override
	public String getDocumentTextForTLTerms(String repository, List<String> userSelectedTerms, long taDocId, boolean bJsonMode) throws DataDisplayAPIException{
		try{
			
			createExtractionReader(repository);
			return this.getTextForTLTermsOrTypesByTAdocId(taDocId, false, bJsonMode, true, userSelectedTerms);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally	{
			close();
		}
	}
	 

	/**
	 * (Deprecated) Returns text snippet for passed TLtypes. 
	 * @param repository path to both some  TA API data store
	 * @param userSelectedTypes List<String> list of types  to match
	 * @param luceneDocId int Lucene document id
	 * @return text snippet String
	 */	  
	  @Deprecated
	  @Override
	public String getDocumentTextForTLTypes(String repository, List<String> userSelectedTypes, int luceneDocId, boolean bJsonMode) throws DataDisplayAPIException{
		try{
			
			createExtractionReader(repository);
			return this.getTextForTLTermsOrTypesByLuceneDocId(luceneDocId, false, bJsonMode, false, userSelectedTypes);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally	{
			close();
		}
	}
	
	  /**
	   * Returns text snippet for passed TLterms/patterns (format,e.g. <type> ). 
	   * @param repository path to both some  TA API data store
	   * @param userSelectedTypes List<String> list of types  to match
	   * @param taDocId long document id
	   * @param bJsonMode if  true, returns json representation of TLTerm match(s)	
	   * @return text snippet String
	   */	  
	  @Override
	public String getDocumentTextForTLTypes(String repository, List<String> userSelectedTypes, long taDocId, boolean bJsonMode) throws DataDisplayAPIException{
		try{
			
			createExtractionReader(repository);
			return this.getTextForTLTermsOrTypesByTAdocId(taDocId, false, bJsonMode, false, userSelectedTypes);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally	{
			close();
		}
		
	}

	/**
	 * (Deprecated) Returns text snippet for passed types. 
	 * @param repository path to both some  TA API data store
	 * @param userSelectedTypes List<String> list of types  to match
	 * @param luceneDocId int Lucene document id
	 * @param bJsonMode if  true, returns json representation of Type match(s)	 
	 * @return text snippet String
	 */	
	@Deprecated
	@Override
	public String getDocumentTextForTypes(String repository, List<String> userSelectedTypes, int luceneDocId, boolean bJsonMode) throws DataDisplayAPIException {
		try {
			
			createExtractionReader(repository);
			return this.getTextForTermsOrTypesByLuceneDocId(luceneDocId, false, bJsonMode, false, userSelectedTypes);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} finally{
			close();
		}
		
	}
	
	/**
	 * Returns text snippet for passed types. 
	 * @param repository path to both some  TA API data store
	 * @param userSelectedTypes List<String> list of types  to match
	 * @param taDocId long document id
	 * @param bJsonMode if  true, returns json representation of Type match(s)	 
	 * @return text snippet String
	 */	
	@Override
	public String getDocumentTextForTypes(String repository, List<String> userSelectedTypes, long taDocId, boolean bJsonMode) throws DataDisplayAPIException {
		try {
			
			createExtractionReader(repository);
			return this.getTextForTermsOrTypesByTAdocId(taDocId, false, bJsonMode, false, userSelectedTypes);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} finally{
			close();
		}
		
	}
	
		/**
	 * (Deprecated) Returns list of TermInfo objects for passed document id
	 * @param repository path to both some  TA API data store
	 * @param luceneDocId int Lucene document id
	 * @return List<TermInfo> 
	 */	
       
	@Deprecated
 	@Override
        public List<TermInfo> getConceptsInDoc(String repository, int luceneDocId) throws DataDisplayAPIException {
		
		List<TermInfo> termInfos = new ArrayList<TermInfo>();
		try {
			
			
			createExtractionReader(repository);
			Iterator<TermInfo> tiIter = extractionReader.getLeadTermInfosByDoc(luceneDocId, true);	
                
			// Follow terms are attached to each concept before it is added.
			getTermInfos(termInfos, tiIter);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally {
			close();
		}
		return termInfos;
        }
        
        /**
	 * Returns list of TermInfo objects for passed document id
	 * @param repository path to both some  TA API data store
	 * @param taDocId long  document id
	 * @return List<TermInfo> 
	 */	

	@Override
	public List<TermInfo> getConceptsInDoc(String repository, long taDocId) throws DataDisplayAPIException {
		List<TermInfo> termInfos = new ArrayList<TermInfo>();
		try{
			createExtractionReader(repository);
			Iterator<TermInfo> tiIter = extractionReader.getLeadTermInfosByDoc(taDocId, true);
			getTermInfos(termInfos, tiIter);
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally {
			close();
		}

		return termInfos;

	}

	/**
	 * Adds each lead-term info together with its follow terms, looked up by form, when the
	 * extraction store has any. extractionReader must be open.
	 */
	private void getTermInfos(List<TermInfo> termInfos,
			Iterator<TermInfo> tiIter) throws StorageException {
		while (tiIter.hasNext()){
			TermInfo termInfo = tiIter.next();
			
			List<String> followTerms = extractionReader.getFollowTerms(termInfo.getForm());
			if (followTerms != null)
				termInfo.setFollowTerms(followTerms);
			
			termInfos.add(termInfo);
		}
	}
		
	/**
	 * (Deprecated) Returns list of TLAInfo objects for passed document id
	 * @param repository path to both some  TA API data store
	 * @param luceneDocId int Lucene document id
	 * @return List<TLAInfo> 
	 */		
	@Deprecated
 	@Override
        public List<TLAInfo> getTLsInDoc(String repository, int luceneDocId) throws DataDisplayAPIException {
		List<TLAInfo> tlas = new ArrayList<TLAInfo>();
		try{
			createTLAReader(repository);
			Iterator<TLAInfo> tlIter = tlaReader.getTLAInfosByDoc(luceneDocId, true);
			// A null iterator from the TLA store yields an empty list.
			if (tlIter==null){
				return tlas;
			}
			while (tlIter.hasNext()){
				TLAInfo tla = tlIter.next();
				tlas.add(tla);
			}
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally {
			close();
		}
    
        return tlas;
	}
	
	
	/**
	 * Returns list of TLAInfo objects for passed document id
	 * @param repository path to both some  TA API data store
	 * @param taDocId long  document  id
	 * @return List<TLAInfo> 
	 */		

	@Override
        public List<TLAInfo> getTLsInDoc(String repository, long taDocId) throws DataDisplayAPIException {
		List<TLAInfo> tlas = new ArrayList<TLAInfo>();
		try{
			createTLAReader(repository);
			Iterator<TLAInfo> tlIter = tlaReader.getTLAInfosByDocByTAdocId(taDocId, true);
			if (tlIter==null){
				return tlas;
			}
			while (tlIter.hasNext()){
				TLAInfo tla = tlIter.next();
				tlas.add(tla);
			}
		}
		catch	(StorageException e)	{
			throw new DataDisplayAPIException(e);
		}
		finally {
			close();
		}

		return tlas;
	}
	
	
	

        
	/**
	 * Built by createDocFlagWriter, cleared by closeDocFlagReaderWriter, and shared by all the
	 * flag-writing methods.
	 */
	DocFlagWriterLucene docFlagWriter = null;
	DocFlagReaderLucene docFlagReader = null;
	
	/**
	 * Sets document flag for passed document id
	 * @param repository path to both some  TA API data store
	 * @param taDocId String  document  id
	 * @param taDocFlag DocFlags flag
	 */
	
	public void setDocumentFlag(String repository, String taDocId, String taDocFlag) throws DataDisplayAPIException 	{
		// The TA doc id is converted to a user doc id before writing, because the flag store holds
		// user ids. An unknown id throws StorageException and ends in errorDocFlag, which throws
		// DataDisplayAPIException. This method uses write(), where markDocument uses updateFlag().
		try
		{
			createDocFlagWriter(repository, true); // append 
			docFlagWriter.write(toUserDocId(repository, taDocId), taDocFlag);
		}
		catch	(StorageException e)	{
			errorDocFlag("Unable to create docFlag:" + e.getMessage());
		}
		finally {
			closeDocFlagReaderWriter();
			close();
		}
	}
	
	/**
	 * Sets document flag for passed document id
	 * @param repository path to both some  TA API data store
	 * @param taDocId String  document  id
	 * @param taDocFlag DocFlags flag
	 */
	
	@Override
	public void markDocument(String repository, String taDocId, String taDocFlag) throws DataDisplayAPIException {
        try {
            createDocFlagWriter(repository, true); // append 
            docFlagWriter.updateFlag(toUserDocId(repository, taDocId), taDocFlag);
        } catch (StorageException e) {
            errorDocFlag("Unable to update docFlag:" + e.getMessage()); 
        } finally {
            closeDocFlagReaderWriter();
            close();
        }

    }

	/**
	 * Sets document flag for passed set of document ids
	 * @param repository path to both some  TA API data store
	 * @param taDocIds List<String>  set of document  ids
	 * @param taDocFlag DocFlags flag
	 */
    
    @Override
    public void markDocuments(String repository, List<String> taDocIds, String taDocFlag) throws DataDisplayAPIException {
        try {
            createDocFlagWriter(repository, true); // append 
            // A null list writes nothing. Ids are converted one at a time, so an unknown id stops
            // the loop after the earlier ids were already passed to the writer.
            if (taDocIds != null) {
                for (String taDocId : taDocIds) {
                    docFlagWriter.updateFlag(toUserDocId(repository, taDocId), taDocFlag);
                }
            }

        } catch (StorageException e) {
            // Unlike markDocument, this reports through error(), which closes the match reader
            // rather than the flag reader.
            error("Unable to update docFlag:" + e.getMessage());
        } finally {
            closeDocFlagReaderWriter();
            close();
        }
    }
	

    // the flag store holds user document ids: the display reads them so, and the SPSSML import and export carry them
    private String toUserDocId(String repository, String taDocId) throws StorageException {
        if (extractionReader == null)
            createExtractionReader(repository);
        String userDocId = extractionReader.getLeadTermReader().getUserDocIdFromTADocId(taDocId);
        // A TA id unknown to the lead-term reader is reported as an error, not skipped.
        if (userDocId == null)
            throw new StorageException("unknown document id " + taDocId);
        return userDocId;
    }

    public void createDocFlagWriter(String storageDir, boolean append) throws StorageException {
        // Built once; open(append) runs on each call, with append false only from clearFlags.
        if (docFlagWriter == null) {
            docFlagWriter = new DocFlagWriterLucene(storageDir);
        }
        docFlagWriter.open(append);

    }

	/**
	 * Always throws: normally with msg, or with the close failure when the flag reader cannot be
	 * closed.
	 */
	protected void errorDocFlag(String msg) throws DataDisplayAPIException 	{
   
        try 		{
            if (docFlagReader != null) {
                docFlagReader.close();
            }
        } catch (StorageException e) 		{
           throw new DataDisplayAPIException(e);
        }   
        	
        throw new DataDisplayAPIException(msg);
    }
        
   /**
    * Closes the reader, then the writer. Each field is cleared only after its own close succeeded,
    * and any failure returns false.
    */
   public boolean closeDocFlagReaderWriter() 		{
        try {
            if (docFlagReader != null) {
                docFlagReader.close();
            }
            docFlagReader = null;
            if (docFlagWriter != null) {
                docFlagWriter.close();
            }
            docFlagWriter = null;
        } catch (StorageException e) {
            return false;
        }
        return true;
    }   
    
    /**
	 * Clears all document flags
	 * @param repository path to both some  TA API data store
	 */
    
   @Override 
   public void clearFlags(String repository) throws DataDisplayAPIException {
        // Opens the writer without append and deletes every flag; only the flag reader and writer
        // are closed afterwards.
        try {
            createDocFlagWriter(repository, false);
            docFlagWriter.deleteAll();
        } catch (StorageException e) {
            error("Unable to update docFlag:" + e.getMessage());
        } finally {
            closeDocFlagReaderWriter();
        }
    }

	/**
	 * The three-argument overloads from here on forward to the four-argument forms with bJsonMode
	 * false, which selects the string representation.
	 */
	@Override
	public String getDocumentTextForCategories(String repository,
			List<String> userSelectedCatUIDs, int lucenedDocId)
			throws DataDisplayAPIException { 
		return getDocumentTextForCategories(repository, userSelectedCatUIDs, lucenedDocId, false);
	}
	
	@Override
	public String getDocumentTextForCategories(String repository,
			List<String> userSelectedCatUIDs, long taDocId)
			throws DataDisplayAPIException { 
		return getDocumentTextForCategories(repository, userSelectedCatUIDs, taDocId, false);
	}
	
	@Override
	public String getDocumentTextForDescriptors(String repository,
			List<String> userSelectedDescriptors, int luceneDocId)
			throws DataDisplayAPIException {
		return getDocumentTextForDescriptors(repository, userSelectedDescriptors, luceneDocId, false);
	}
	@Override	 
	public String getDocumentTextForDescriptors(String repository, List<String> userSelectedDescriptors, long taDocId) throws DataDisplayAPIException{
		return getDocumentTextForDescriptors(repository, userSelectedDescriptors, taDocId, false);
	}
	
	@Override
	public String getDocumentTextForTerms(String repository,
			List<String> userSelectedTerms, int luceneDocId)
			throws DataDisplayAPIException {
		return getDocumentTextForTerms(repository, userSelectedTerms, luceneDocId, false);
	}	
	
	
	@Override	
	public String getDocumentTextForTerms(String repository, List<String> userSelectedTerms, long taDocId) throws DataDisplayAPIException{
		return getDocumentTextForTerms(repository, userSelectedTerms, taDocId, false);
	}
	
	/**
	 * The Lucene-number and TA-id overloads differ only in the doc id type, which selects the
	 * matching four-argument method.
	 */
	@Override
	public String getDocumentTextForTLTerms(String repository,
			List<String> userSelectedTerms, int lucendDocId)
			throws DataDisplayAPIException {
		return getDocumentTextForTLTerms(repository, userSelectedTerms, lucendDocId, false);
	}

	@Override
	public String getDocumentTextForTLTerms(String repository, List<String> userSelectedTerms, long taDocId) throws DataDisplayAPIException{
		return getDocumentTextForTLTerms(repository, userSelectedTerms, taDocId, false);
	}	
	
	@Override
	public String getDocumentTextForTypes(String repository,
			List<String> userSelectedTypes, int luceneDocId)
			throws DataDisplayAPIException {
		return getDocumentTextForTypes(repository, userSelectedTypes, luceneDocId, false);
	}
	
	@Override	
	public String getDocumentTextForTypes(String repository, List<String> userSelectedTypes, long taDocId) throws DataDisplayAPIException{
		return getDocumentTextForTypes(repository, userSelectedTypes, taDocId, false);
	}

	@Override	 
	public String getDocumentTextForTLTypes(String repository, List<String> userSelectedTypes, int luceneDocId) throws DataDisplayAPIException{
		return getDocumentTextForTLTypes(repository, userSelectedTypes, luceneDocId, false);
	}
	
	@Override
	public String getDocumentTextForTLTypes(String repository,
			List<String> userSelectedTypes, long taDocId)
			throws DataDisplayAPIException {
		return getDocumentTextForTLTypes(repository, userSelectedTypes, taDocId, false);
	}
}

/*
 * Reads TLA pattern results from Lucene indexes kept under the storage path. A term-pattern index
 * reader and a type-pattern index reader do most of the work. A separate "tlalead" index holds
 * documents that are each read back as one match, with its doc id, both pattern strings and
 * numbered term/type slots. getTopMostFreq is the main entry point: it filters a full listing by a
 * search pattern, recounts frequencies from the match index when a filter query is set, or groups
 * one reader's term patterns under the other reader's type patterns, nested or flattened into one
 * paged list, and then flags descriptors. open must run before any query, because it opens both
 * pattern readers plus the match index reader and searcher that several methods use without null
 * checks.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TAQueryParser;
import com.ibm.spss.textanalytics.TAQueryParserException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class TLAReaderLucene extends StorageManagerLucene implements TLAReader {

    private static final Logger logger = LogManager.getLogger(TLAReaderLucene.class.getName());

    /**
     * Both pattern readers keep their own copy of this flag, so it is pushed to them by open and
     * by the setter; assigning the field alone would not reach them.
     */
    private boolean showTLARuleNameInDocumentMarkup = false;

    /**
     * Reader over the "tlalead" match index, set by openTlaDetails; it stays null until open runs,
     * and the match-listing methods dereference it without a check.
     */
    private IndexReader indexReader = null;
    /**
     * Searcher over indexReader, used by getTlaMatches(String); getTlaMatchesWithFilterQuery
     * builds its own searcher on the same reader instead.
     */
    private IndexSearcher indexSearcher;

    /**
     * Each pattern reader is built with this object and a subdirectory name and needs open before
     * use; most delegating methods below go to the term-pattern one.
     */
    TLAIndexReaderLucene termPatternIndexReader = new TLAIndexReaderLucene(this, "leadtermpattern");
    TLAIndexReaderLucene typePatternIndexReader = new TLAIndexReaderLucene(this, "typepattern");

    /**
     * Four frequency readers, one for each mix of lead-term or type pattern with document or
     * occurrence counts; getTopMostFreq_V2 picks one, and openFreqReaders and closeFreqReaders
     * handle all four together.
     */
    private TLAFreqReader leadTermPatternNbDocReader = new TLAFreqReader(this, StorageManagerLucene.LEADTERMPATTERN_NBDOC_INDEX.DIR_NAME);
    private TLAFreqReader typePatternNbDocReader = new TLAFreqReader(this, StorageManagerLucene.TYPEPATTERN_NBDOC_INDEX.DIR_NAME);

    private TLAFreqReader leadTermPatternNbOccReader = new TLAFreqReader(this, StorageManagerLucene.LEADTERMPATTERN_NBOCC_INDEX.DIR_NAME);
    private TLAFreqReader typePatternNbOccReader = new TLAFreqReader(this, StorageManagerLucene.TYPEPATTERN_NBOCC_INDEX.DIR_NAME);

    @Override
    public void open() throws StorageException {
        termPatternIndexReader.open();
        typePatternIndexReader.open();
        openTlaDetails();

        termPatternIndexReader.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
        typePatternIndexReader.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
    }

    @Override
    public void close() throws StorageException {
        termPatternIndexReader.close();
        typePatternIndexReader.close();
        closeTlaDetails();
    }

    /**
     * Directory accessors only delegate, since the pattern readers hold the Directory objects.
     */
    public Directory getTermPatternDirectory(){
        return this.termPatternIndexReader.getDirectory();
    }

    public Directory getTypePatternDirectory(){
        return this.typePatternIndexReader.getDirectory();
    }

    public void setTermPatternDirectory(Directory directory){
        this.termPatternIndexReader.setDirectory(directory);
    }

    public void setTypePatternDirectory(Directory directory){
        this.typePatternIndexReader.setDirectory(directory);
    }

    /**
     * Takes a DirectoryReader but stores it as a plain IndexReader; indexSearcher is not rebuilt
     * here and keeps the reader set up by openTlaDetails.
     */
    public void setIndexReader(DirectoryReader indexReader) {
        this.indexReader = indexReader;
    }

    public IndexReader getIndexReader(){
        return indexReader;
    }

    public TLAIndexReaderLucene getTermPatternIndexReader() throws IOException {
        return termPatternIndexReader;
    }

    public boolean isShowTLARuleNameInDocumentMarkup() {
        return showTLARuleNameInDocumentMarkup;
    }

    /**
     * The setter pushes the value to both readers immediately, so it works whether it is called
     * before or after open.
     */
    public void setShowTLARuleNameInDocumentMarkup(boolean showTLARuleNameInDocumentMarkup) {
        this.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
        termPatternIndexReader.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
        typePatternIndexReader.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
    }

    /**
     * Chooses one of several listing strategies from the config and returns type or term patterns
     * with frequencies; every branch except the plain term-pattern listing also gets descriptor
     * flags from addTypePatternBaskets.
     */
    public PagedResult<TLAInfo> getTopMostFreq(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
        // An empty search string means a normal listing; getSearchString must not return null
        // here.
        boolean doSearch = (config.getSearchString().length() != 0);

        if(doSearch){
            Pattern searchPattern = config.getSearchPattern();
            final int totalNbSearchElem = 100000;
            PagedResult<TLAInfo> pagedResult;
            // The search branch ignores the caller's page size and page: it asks for up to 100000
            // patterns on page 1 and returns every match at once.
            maxPerPage = totalNbSearchElem;
            // Clearing the search string keeps the recursive call below from taking this branch
            // again; the caller's config still holds the empty string after the call returns.
            config.setSearchString("");
            pagedResult = getTopMostFreq(config, maxPerPage, 1);
            List<Integer> searchResult = new ArrayList<>();
            List<TLAInfo> searchPatterns = new ArrayList<TLAInfo>();

            int currentIndex=0;

            Iterator<TLAInfo> itPatterns = pagedResult.getList().iterator();
            while (itPatterns.hasNext()){
                TLAInfo patternInfo = itPatterns.next();
                if(patternInfo.matchesSearchPattern(searchPattern)){
                    searchPatterns.add(patternInfo);
                    // searchResult keeps each match's position in the unfiltered list; for
                    // example, matches at the 3rd and 7th patterns give [2, 6].
                    searchResult.add(currentIndex);
                }
                currentIndex++;
            }

            // The total is the match count, but the page count comes from all patterns scanned:
            // 250 patterns with a page size of 100000 give 250/100000 + 1 = 1 page.
            pagedResult = new PagedResult<>(searchPatterns.size(), maxPerPage, pageNum, currentIndex==0?0 : currentIndex/maxPerPage + 1);

            logger.debug("Nb total searched elems: " + searchResult.size());
            pagedResult.setList(searchPatterns);
            pagedResult.setSearchResults(searchResult);

            return pagedResult;
        }

        PagedResult<TLAInfo> pagedResult = null;

        // The order of checks matters: a filter query wins over the include flags, and nested term
        // patterns win over flattened ones.
        if(config.getFilterQuery()!=null && !config.getFilterQuery().isEmpty()){
            pagedResult =  getTlaMatchesWithFilterQuery(config, maxPerPage, pageNum);
        }else if (config.isIncludeTermPatterns()){
            pagedResult =  getTypeAndTermPatternMatches(config, maxPerPage, pageNum);
        }else if (config.isIncludeFlattenTermPatterns()){
            pagedResult =  getFlattenedTypeAndTermPatternMatches(config, maxPerPage, pageNum);
        }
        else if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE ) {
            pagedResult =  typePatternIndexReader.getTopMostFreq(config, maxPerPage, pageNum);
        }else{
            // The plain term-pattern listing returns at once, so it skips the descriptor flagging
            // below.
            return termPatternIndexReader.getTopMostFreq(config, maxPerPage, pageNum);
        }
        // A fresh manager is stored in the field on each call, and it must be set before
        // addTypePatternBaskets, which reads it.
        inCategoryFlagManager = new TLAInCategoryFlagManager(getStoragePath(), true);
        inCategoryFlagManager.prepareCategoryRuleMatcher();

        // Only entries of the top-level list are checked; in flattened mode that includes term
        // patterns, but term patterns nested inside type patterns are not visited.
        addTypePatternBaskets(pagedResult.getList());

        return pagedResult;
    }


    /**
     * All type patterns are fetched as one page of up to 100000, so the caller's paging can later
     * apply to the flattened type-plus-term rows instead of to type patterns alone.
     */
    private PagedResult<TLAInfo> getFlattenedTypeAndTermPatternMatches(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
        final int typePatternsMaxPerPage = 100000;
        final int typePatternsPageNum = 1;
        TypeAndTermPatternFetchResult fetchResult = fetchTypeAndTermPatterns(config, typePatternsMaxPerPage, typePatternsPageNum);
        return createFlattenedTypeAndTermPatternPagedResult(config, fetchResult.typePatternsPagedResult, fetchResult.mapTypePatternToTermPatterns, maxPerPage, pageNum);
    }

    /**
     * Here the caller's page applies to type patterns, and each type pattern on it gets its term
     * patterns attached, so one page can carry many more items than maxPerPage.
     */
    private PagedResult<TLAInfo> getTypeAndTermPatternMatches(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException{
        TypeAndTermPatternFetchResult fetchResult = fetchTypeAndTermPatterns(config, maxPerPage, pageNum);
        includeTermPatternsInPagedResult(config, fetchResult.typePatternsPagedResult, fetchResult.mapTypePatternToTermPatterns);
        return fetchResult.typePatternsPagedResult;
    }

    /**
     * Pairs a page of type patterns with all term patterns grouped by type pattern string; only
     * fetchTypeAndTermPatterns fills it.
     */
    public class TypeAndTermPatternFetchResult {
        PagedResult<TLAInfo> typePatternsPagedResult = null;
        Map<String, List<TLAInfo>> mapTypePatternToTermPatterns = new HashMap<>();
    }

    /**
     * Reads the requested page of type patterns, then reads up to 100000 term patterns in one
     * page, whichever type patterns they belong to, and buckets them by their type pattern string.
     */
    private TypeAndTermPatternFetchResult fetchTypeAndTermPatterns(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
        TypeAndTermPatternFetchResult fetchResult = new TypeAndTermPatternFetchResult();

        fetchResult.typePatternsPagedResult =  typePatternIndexReader.getTopMostFreq(config, maxPerPage, pageNum);

        // Only the sort kind and sort order are copied from the caller's config; every other
        // setting keeps its default, and thresholds are applied later by
        // applyThresholdsOnTermPatterns.
        TLATopMostFreqConfig termPatternsConfig = new TLATopMostFreqConfig();
        termPatternsConfig.setSortKind(convertTypePatternSortToConceptPatternSort(config.getSortKind()));
        termPatternsConfig.setSortOrder(config.getSortOrder());
        PagedResult<TLAInfo> termPatternsPage =  termPatternIndexReader.getTopMostFreq(termPatternsConfig, 100000, 1);

        Iterator<TLAInfo> itTermPatterns = termPatternsPage.getList().iterator();
        while (itTermPatterns.hasNext()){
            TLAInfo termPatternInfo = itTermPatterns.next();
            String typePattern = termPatternInfo.getTypePattern();
            // Each bucket keeps the order in which the term-pattern reader returned its entries,
            // so the sort chosen above carries over into every group.
            List<TLAInfo> termPatternInfos = fetchResult.mapTypePatternToTermPatterns.get(typePattern);
            if(termPatternInfos == null){
                termPatternInfos = new ArrayList<>();
                fetchResult.mapTypePatternToTermPatterns.put(typePattern, termPatternInfos);
            }
            termPatternInfos.add(termPatternInfo);
        }

        return fetchResult;
    }

    /**
     * Three sort kinds carry over unchanged; every other kind becomes BY_TL_CONCEPT1.
     */
    private TopMostFreqConfig.SortKind convertTypePatternSortToConceptPatternSort(TopMostFreqConfig.SortKind sortKind) {
        switch (sortKind){
            case BY_GLOBAL_FREQ: return TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ;
            case BY_DOC_FREQ: return TopMostFreqConfig.SortKind.BY_DOC_FREQ;
            case BY_IN_CATEGORY_OR_RULE: return TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE;
            default:
                return TopMostFreqConfig.SortKind.BY_TL_CONCEPT1;
        }
    }

    /**
     * Filters the term patterns by thresholds, then appends each surviving list to the type
     * pattern with the same pattern string. Type patterns with no bucket are left as they are, and
     * the paged result is changed in place.
     */
    private void includeTermPatternsInPagedResult(TLATopMostFreqConfig config,PagedResult<TLAInfo> typePatternsPagedResult, Map<String, List<TLAInfo>> mapTypePatternToTermPatterns) throws StorageException {

        Map<String, List<TLAInfo>> typePatternToFilteredTermPatterns = applyThresholdsOnTermPatterns(config, mapTypePatternToTermPatterns);

        Iterator<TLAInfo> itTypePatterns = typePatternsPagedResult.getList().iterator();
        while (itTypePatterns.hasNext()) {
            TLAInfo typePatternInfo = itTypePatterns.next();
            List<TLAInfo> termPatterns = typePatternToFilteredTermPatterns.get(typePatternInfo.getTypePattern());
            if(termPatterns != null){
                for (TLAInfo termPatternInfo : termPatterns) {
                    typePatternInfo.addTermPattern(termPatternInfo);
                }
            }
        }
    }

    /**
     * Builds one list in which each type pattern is followed by its threshold-filtered term
     * patterns, counts every row toward the total, and keeps only the rows whose flattened
     * position falls inside the requested page.
     */
    private PagedResult<TLAInfo> createFlattenedTypeAndTermPatternPagedResult(TLATopMostFreqConfig config, PagedResult<TLAInfo> typePatternsPagedResult, Map<String, List<TLAInfo>> mapTypePatternToTermPatterns, int maxPerPage, int pageNum) {

        Map<String, List<TLAInfo>> typePatternToFilteredTermPatterns = applyThresholdsOnTermPatterns(config, mapTypePatternToTermPatterns);

        int minNbTypePatterns = 0;

        // On page 1 at least 20 type patterns are kept even past the page end, so a first page is
        // not filled by the term patterns of one or two type patterns.
        if( pageNum == 1 ){
            minNbTypePatterns = 20;
        }

        // Bounds are positions in the flattened row sequence: maxPerPage 10 and pageNum 2 keep
        // rows 10 through 19.
        int startIndex = maxPerPage * (pageNum - 1);
        int stopIndex = maxPerPage * pageNum;
        int currentIndex = 0;
        int total = 0;
        int nbTypePatterns=0;
        List<TLAInfo> flattenedPatterns = new ArrayList<>();
        Iterator<TLAInfo> itTypePatterns = typePatternsPagedResult.getList().iterator();
        while (itTypePatterns.hasNext()){
            TLAInfo typePatternInfo = itTypePatterns.next();
            List<TLAInfo> termPatterns = typePatternToFilteredTermPatterns.get(typePatternInfo.getTypePattern());

            // Page 1 example with maxPerPage 10: rows stay in past position 10 while fewer than 20
            // type patterns have been added, so the term patterns of the first 19 type patterns
            // all appear, but those of the 20th appear only if they fall before position 10.
            if(currentIndex >= startIndex && (currentIndex < stopIndex || nbTypePatterns < minNbTypePatterns)){
                if(termPatterns!= null){
                    // The term-pattern count is set only on type patterns that land on the page,
                    // and it counts the filtered list rather than the unfiltered one.
                    typePatternInfo.setNbConceptPatterns(termPatterns.size());
                }
                flattenedPatterns.add(typePatternInfo);
                nbTypePatterns++;
            }
            currentIndex++;
            // total counts every row, paged or not, so it is the size of the whole flattened list.
            total++;
            if(termPatterns != null){
                for (TLAInfo termPatternInfo : termPatterns) {
                    if(currentIndex >= startIndex && (currentIndex < stopIndex || nbTypePatterns < minNbTypePatterns)){
                        flattenedPatterns.add(termPatternInfo);
                    }
                    currentIndex++;
                    total++;
                }
            }
        }

        // The page count uses integer division plus one: 25 rows at 10 per page give 25/10 + 1 = 3
        // pages.
        PagedResult<TLAInfo> pagedResult = new PagedResult<>(total, maxPerPage, pageNum, total==0?0 : total/maxPerPage + 1);
        pagedResult.setList(flattenedPatterns);
        // The root count is the number of type patterns received, before any paging.
        pagedResult.setTotalRootElem(typePatternsPagedResult.getList().size());

        return pagedResult;
    }

    /**
     * Set by getTopMostFreq just before addTypePatternBaskets runs; it stays null until the first
     * getTopMostFreq call that flags descriptors.
     */
    private TLAInCategoryFlagManager inCategoryFlagManager = null;

    /**
     * Marks an entry as a descriptor when its type pattern has known term patterns and the
     * category manager reports that all of them match the entry's types.
     */
    private void addTypePatternBaskets(List<TLAInfo> result) throws StorageException {
        Map<String, Set<String>> typePatterns2termPatterns = getTypePattern2TermPatterns(); // build map with data from lucene index

        if(typePatterns2termPatterns != null) {
            for (TLAInfo tlaInfo : result) {
                // Entries already flagged are skipped, so this only ever turns the flag on.
                if(tlaInfo.isDescriptor()){
                    continue;
                }

                String typePattern = tlaInfo.getTypePattern();
                Set<String> termPatterns = typePatterns2termPatterns.get(typePattern);
                // A missing or empty term-pattern set leaves the entry unchanged.
                if (termPatterns != null && !termPatterns.isEmpty()) {
                    List<String> types = tlaInfo.getTypes();
                    if (inCategoryFlagManager.matchesAllTermPatterns(termPatterns, types)) {
                        tlaInfo.setDescriptor(true);
                    }
                }
            }
        }
    }

    /**
     * Cache of type pattern to term-pattern set, built once on the first
     * getTypePattern2TermPatterns call and reused afterwards.
     */
    private Map<String, Set<String>> typePattern2NbTermPattern = null;

    public static final String getTlaMatchesCacheName = "getTlaMatches";

    /**
     * The first call needs the term-pattern reader open, since that reader builds the map.
     */
    public Map<String, Set<String>> getTypePattern2TermPatterns() throws StorageException {
        if(typePattern2NbTermPattern == null){
            typePattern2NbTermPattern = termPatternIndexReader.buildTypePattern2TermPatternMap();
        }
        return typePattern2NbTermPattern;
    }

    /**
     * Lists patterns from a precomputed frequency index instead of the pattern readers, applying
     * the config's thresholds and type-pattern filter.
     */
    public List<TLAInfo> getTopMostFreq_V2(TLATopMostFreqConfig config) throws StorageException {
        TLAFreqReader tlaFreqReader = null;

        boolean searchKindIsTerm = (config.getSearchKind() == TopMostFreqConfig.SearchKind.TERM);
        boolean sortByDocFreq = (config.getSortKind() == TopMostFreqConfig.SortKind.BY_DOC_FREQ);

        // Document-frequency sorting reads the nbdoc readers and every other sort reads the nbocc
        // readers; the search kind picks lead-term versus type pattern.
        if (sortByDocFreq) {
            tlaFreqReader = searchKindIsTerm ? leadTermPatternNbDocReader : typePatternNbDocReader;
        } else {
            tlaFreqReader = searchKindIsTerm ? leadTermPatternNbOccReader : typePatternNbOccReader;
        }

        List<TLAInfo> result = new ArrayList<TLAInfo>();
        Iterator<TLAInfo> tops = tlaFreqReader.getTLAInfosByFreq();
        while (tops.hasNext()) {
            TLAInfo top = tops.next();

            // Returning at the first value below the minimum relies on the reader yielding entries
            // from the highest frequency down; anything after it is never examined.
            if (sortByDocFreq) {
                if (top.getDocFreq() < config.getMinNbD()) {
                    return result;
                }
                // The maximum document count is only checked when sorting by document frequency;
                // entries above it are skipped, not ended on.
                if (top.getDocFreq() > config.getMaxNbD()) {
                    continue;
                }
            } else {
                if (top.getGlobalFreq() < config.getMinNbOcc()) {
                    return result;
                }
            }

            if (!config.isValidTypePattern(top.getTypePattern())) {
                continue;
            }

            result.add(top);
        }
        return result;
    }

    /**
     * Builds a Lucene boolean query on "content" from the expression and asks the term-pattern
     * reader for one page of matching documents.
     */
    public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return termPatternIndexReader.getDocs("content", maxPerPage, pageNum, luceneQuery);
    }

    /**
     * Same as above, with the documents ordered by the given sort.
     */
    public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp, DocTextSort sort) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return termPatternIndexReader.getDocs("content", maxPerPage, pageNum, luceneQuery, sort);
    }

    /**
     * Type-pattern counterpart of getDocsForTerm, run on the type-pattern reader.
     */
    public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return typePatternIndexReader.getDocs("content", maxPerPage, pageNum, luceneQuery);
    }

    /**
     * Snippet lookups go to the term-pattern reader by Lucene doc id, with no query built here.
     */
    public String getTermPatternSnippetByLuceneDocId(int docId, String documentText, String termPattern) throws StorageException {
        return termPatternIndexReader.getPatternSnippetByLuceneDocId(docId, documentText, termPattern);
    }

    public int getSumNbOccTermPatternForDoc(int luceneDocId, boolean includeOneSlots) throws StorageException {
        return termPatternIndexReader.getSumNbOccForDoc(luceneDocId, includeOneSlots);
    }

    /**
     * Static helper shared with the reader; it only needs the text and the two offsets.
     */
    public String getPatternSnippet(String documentText, int startOffSet, int endOffSet) {
        return TLAIndexReaderLucene.getPatternSnippet(documentText, startOffSet, endOffSet);
    }

    /**
     * Takes a TermsEnum from makeTermPatternIterator, which lets a caller reuse one iterator per
     * document across several snippet calls.
     */
    public String getTermPatternSnippetByLuceneDocId(int docId, String documentText, TermsEnum iterator,String termPattern) throws StorageException {
        return termPatternIndexReader.getPatternSnippetByLuceneDocId(docId, documentText, iterator, termPattern);
    }

    public String getTypePatternSnippetByLuceneDocId(int docId, String documentText, TermsEnum iterator, String termPattern) throws StorageException {
        return typePatternIndexReader.getPatternSnippetByLuceneDocId(docId, documentText, iterator, termPattern);
    }

    /**
     * Iterators are tied to one Lucene doc id and to the reader that made them, so term and type
     * iterators must not be mixed.
     */
    public TermsEnum makeTermPatternIterator(int luceneDocId) throws StorageException {
        return termPatternIndexReader.makeIterator(luceneDocId);
    }

    public TermsEnum makeTypePatternIterator(int luceneDocId) throws StorageException {
        return typePatternIndexReader.makeIterator(luceneDocId);
    }

    public String getTypePatternSnippetByLuceneDocId(int docId, String documentText, String termPattern) throws StorageException {
        return typePatternIndexReader.getPatternSnippetByLuceneDocId(docId, documentText, termPattern);
    }

    public String getDocTextByLuceneDocId(int docId, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        return termPatternIndexReader.getDocTextByLuceneDocId("content", docId, leadtermIndexReader);
    }

    /**
     * Sorted variant of getDocsForType.
     */
    public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp, DocTextSort sort) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return typePatternIndexReader.getDocs("content", maxPerPage, pageNum, luceneQuery, sort);
    }

    /**
     * Resolves the nth matching document of the query to a Lucene doc id with the same reader,
     * then renders it with that query so the matches can be highlighted.
     */
    public String getNthDocTextForTerm(int nthdoc, String sexp, boolean besthighlight, boolean bJsonMode, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return termPatternIndexReader.getDocTextByLuceneDocId("content", termPatternIndexReader.getLuceneDocId(nthdoc, luceneQuery), luceneQuery, besthighlight, bJsonMode, tagConcepts, leadtermIndexReader);
    }

    public String getNthDocTextForType(int nthdoc, String sexp, boolean besthighlight, boolean bJsonMode, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        // The query is built a second time from the same string for rendering, which gives the
        // same query as the one used for lookup.
        return typePatternIndexReader.getDocTextByLuceneDocId("content", typePatternIndexReader.getLuceneDocId(nthdoc, luceneQuery), LuceneUtils.convertToBoolQuery("content", sexp), besthighlight, bJsonMode, tagConcepts, leadtermIndexReader);
    }

    public String getDocTextForTermByLuceneDocId(int docid, String sexp, boolean besthighlight, boolean bJsonMode, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return termPatternIndexReader.getDocTextByLuceneDocId("content", docid, luceneQuery, besthighlight, bJsonMode, tagConcepts, leadtermIndexReader);
    }

    /**
     * Looks the document up by its long TA doc id rather than by Lucene doc id.
     */
    public String getDocTextForTermByTAdocId(long taDocId, String sexp, boolean besthighlight, boolean bJsonMode, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return termPatternIndexReader.getDocTextByTAdocId("content", taDocId, luceneQuery, besthighlight, bJsonMode, tagConcepts, leadtermIndexReader);
    }

    /**
     * This fast variant passes the raw term pattern and builds no query.
     */
    public String getDocTextForTermFastByLuceneDocId(int docid, String termPattern, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        return termPatternIndexReader.getDocTextFastByLuceneDocId("content", docid, termPattern, leadtermIndexReader);
    }

    public String getDocTextForTypeByLuceneDocId(int docid, String sexp, boolean besthighlight, boolean bJsonMode, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return typePatternIndexReader.getDocTextByLuceneDocId("content", docid, luceneQuery, besthighlight, bJsonMode, tagConcepts, leadtermIndexReader);
    }

    public String getDocTextForTypeByTAdocId(long taDocId, String sexp, boolean besthighlight, boolean bJsonMode, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
        return typePatternIndexReader.getDocTextByTAdocId("content", taDocId, luceneQuery, besthighlight, bJsonMode, tagConcepts, leadtermIndexReader);
    }

    /**
     * The TLA listing methods below all come from the term-pattern reader.
     */
    public Iterator<TLAInfo> getTlas() throws StorageException {
        return termPatternIndexReader.getTlas();
    }

    public Iterator<TLAInfo> getTLAInfosByDoc(boolean bOriginalOrder) throws StorageException {
        return termPatternIndexReader.getTLAInfosByDoc(bOriginalOrder);
    }

    public Iterator<TLAInfo> getTLAInfosByDoc(int docid, boolean bOriginalOrder) throws StorageException {
        return termPatternIndexReader.getTLAInfosByDoc(docid, bOriginalOrder);
    }

    public Iterator<TLAInfo> getTLAInfosByDocByTAdocId(long taDocId, boolean bOriginalOrder) throws StorageException {
        return termPatternIndexReader.getTLAInfosByDocByTAdocId(taDocId, bOriginalOrder);
    }

    /**
     * Walks every document slot of the match index from 0 to maxDoc - 1, turning each into a
     * TLAInfo with counts of 1.
     */
    public Iterator<TLAInfo> getTlaMatches() throws StorageException {
        return new Iterator<TLAInfo>() {
            int i = 0;
            Document doc;

            @Override
            public boolean hasNext() {
                // hasNext loads the document as a side effect, so next depends on hasNext having
                // been called first; calling hasNext twice reloads the same document because only
                // next advances i.
                if (i < indexReader.maxDoc()) {
                    try {
                        doc = indexReader.document(i);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public TLAInfo next() {
                // Six slots are always read, whatever the pattern's length.
                int maxSlots = 6;
                String docid = doc.get("docid");
                String tlaid = doc.get("tlaid");
                String termPattern = doc.get("termPattern");
                String typePattern = doc.get("typePattern");
                TLAInfo tlaInfo = new TLAInfo(termPattern, typePattern, 1, 1);
                tlaInfo.setUserDocId(docid);
                tlaInfo.setName(tlaid);
                for (int j = 1; j <= maxSlots; j++) {
                    String term = doc.get("term" + j);
                    String type = doc.get("type" + j);
                    tlaInfo.addSlot(term, type);
                }
                i++;
                return tlaInfo;
            }

            // remove does nothing, so entries cannot be dropped through this iterator.
            @Override
            public void remove() {
            }
        };
    }

    /**
     * For each distinct "typePattern" value in the match index, counts the index documents holding
     * that value and maps the pattern string to that count.
     */
    public Map<String, Integer> getTypePattern2nbTermPatterns() throws StorageException {
        Map<String, Integer> typePattern2nbTermPattern = new HashMap<String, Integer>();
        try {
            Terms terms = MultiTerms.getTerms(indexReader, "typePattern");
            // With no "typePattern" field in the index, the result is an empty map.
            if (terms == null){
                return typePattern2nbTermPattern;
            }
            TermsEnum termsEnum = terms.iterator();
            if(termsEnum != null){
                BytesRef term = null;
                while ((term = termsEnum.next()) != null) {
                    int nbTermPatternsForTypePattern = 0;
                    // Postings are walked only to count documents; their positions and frequencies
                    // are not used.
                    PostingsEnum docsEnum = termsEnum.postings(null);
                    if (docsEnum == null) {
                        continue;
                    }
                    int docIdEnum;
                    while ((docIdEnum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
                        nbTermPatternsForTypePattern++;
                    }
                    typePattern2nbTermPattern.put(term.utf8ToString(), nbTermPatternsForTypePattern);
                }
                return typePattern2nbTermPattern;
            }
            else {
                return typePattern2nbTermPattern;
            }
        }
        catch (IOException e) {
            throw new StorageException(e);
        }
    }

    @Override
    public List<TLAInfo> getTlaMatches(String luceneQuery) throws StorageException {
        try {
            List<TLAInfo> result = new ArrayList<TLAInfo>();
            Analyzer analyzer = new KeywordAnalyzer();
            // Unqualified terms search "type_1", and the keyword analyzer keeps each term whole
            // without splitting.
            QueryParser parser = new QueryParser("type_1", analyzer);
            parser.setAllowLeadingWildcard(true);
            Query query = parser.parse(luceneQuery);
            // Hits beyond 100000 are dropped, and nbhits below guards against totalHits exceeding
            // the returned array.
            TopDocs hits = indexSearcher.search(query, 100000);
            int nbhits = Math.min((int) hits.totalHits.value, hits.scoreDocs.length);
            int maxSlots = 6;
            for (int i = 0; i < nbhits; i++) {
                int id = hits.scoreDocs[i].doc;
                Document doc = indexSearcher.doc(id);
                String docid = doc.get("docid");
                String tlaid = doc.get("tlaid");
                String typePattern = doc.get("typePattern");
                String termPattern = doc.get("termPattern");
                TLAInfo tlaInfo = new TLAInfo(termPattern, typePattern, 1, 1);
                // The user doc id is not copied into these entries.
                tlaInfo.setName(tlaid);
                for (int j = 1; j <= maxSlots; j++) {
                    String term = doc.get("term" + j);
                    String type = doc.get("type" + j);
                    tlaInfo.addSlot(term, type);
                }
                result.add(tlaInfo);
            }
            return result;
        } catch (IOException e) {
            throw new StorageException("getDocForTerm: error while accessing a documents from the index");
        } catch (ParseException e) {
            throw new StorageException("getTlaMatches(): " + e);
        }
    }

    public static final Object lock = new Object();

    /**
     * Recounts type and term pattern frequencies over the match documents that the filter query
     * selects, applies thresholds, adds category flags and sorts. The result is returned in one
     * piece, not paged, except in flattened mode.
     */
    public PagedResult<TLAInfo> getTlaMatchesWithFilterQuery(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
        try {
            // Type patterns use a manager built with false and term patterns one built with true;
            // the same flag is passed in getTopMostFreq.
            TLAInCategoryFlagManager inCategoryFlagTypePatternManager = new TLAInCategoryFlagManager(getStoragePath(), false);
            inCategoryFlagTypePatternManager.prepareCategoryRuleMatcher();
            TLAInCategoryFlagManager inCategoryFlagTermPatternManager = new TLAInCategoryFlagManager(getStoragePath(), true);
            inCategoryFlagTermPatternManager.prepareCategoryRuleMatcher();

            IndexSearcher searcher = new IndexSearcher(indexReader);
            TAQueryParser taQueryParser = new TAQueryParser();
            Query query = taQueryParser.parse(config.getFilterQuery());

            // Only the first 100000 matching documents are counted.
            TopDocs hits = searcher.search(query, 100000);
            // The per-document key sets exist so that document frequency counts each document
            // once, while global frequency counts each hit.
            Map<String, Set<String>> termPatternKeysByDoc = new HashMap<>();
            Map<String, Set<String>> typePatternKeysByDoc = new HashMap<>();
            Map<String, List<TLAInfo>> typePattern2TermPatternInfos = new HashMap<>();
            Map<String, TLAInfo> typePattern2typePatternInfo = new HashMap<>();
            Map<String, TLAInfo> termPattern2termPatternInfo = new HashMap<>();

            int maxSlots = 6;

            int nbhits = Math.min((int) hits.totalHits.value, hits.scoreDocs.length);
            for (int i = 0; i < nbhits; i++) {
                int id = hits.scoreDocs[i].doc;
                Document doc = searcher.doc(id);
                final String docId = doc.get("docid");
                final String tlaid = doc.get("tlaid");
                final String typePattern = doc.get("typePattern");
                final String termPattern = doc.get("termPattern");

                // Hits whose type pattern the config rejects are skipped entirely and count toward
                // nothing.
                if(!config.isValidTypePattern(typePattern)){
                    continue;
                }

                // The slot count follows the type pattern's length: a pattern that splits into 3
                // parts reads term1..term3 and type1..type3.
                maxSlots = typePattern.split(TLAInfo.TYPE_SEPARATOR_RE).length;

                // The first hit for a type pattern supplies its name and slots; later hits only
                // add to its count.
                TLAInfo typePatternInfo = typePattern2typePatternInfo.get(typePattern);
                if(typePatternInfo == null){
                    typePatternInfo = new TLAInfo(null, typePattern, 0, 0);
                    typePatternInfo.setName(tlaid);

                    for (int j = 1; j <= maxSlots; j++) {
                        String term = doc.get("term" + j);
                        String type = doc.get("type" + j);
                        typePatternInfo.addSlot(term, type);
                    }
                    typePattern2typePatternInfo.put(typePattern, typePatternInfo);
                }

                // Each hit adds one occurrence; for example, a term pattern seen twice in one
                // document ends with global frequency 2 and document frequency 1.
                typePatternInfo.setGlobalFreq(typePatternInfo.getGlobalFreq() + 1);

                TLAInfo termPatternInfo = termPattern2termPatternInfo.get(termPattern);
                // Term patterns are keyed by term pattern string alone, so one that shows up under
                // several type patterns is listed only under the type pattern of its first hit.
                boolean newTermPattern = false;
                if(termPatternInfo == null){
                    newTermPattern = true;
                    termPatternInfo = new TLAInfo(termPattern, typePattern, 0, 0);
                    termPatternInfo.setName(tlaid);
                    for (int j = 1; j <= maxSlots; j++) {
                        String term = doc.get("term" + j);
                        String type = doc.get("type" + j);
                        termPatternInfo.addSlot(term, type);
                    }
                    termPattern2termPatternInfo.put(termPattern, termPatternInfo);
                }

                termPatternInfo.setGlobalFreq(termPatternInfo.getGlobalFreq() +1);

                // Keys are grouped by the document's docid field, so hits sharing a docid count as
                // one document.
                termPatternKeysByDoc.computeIfAbsent(docId, k -> new HashSet<>()).add(termPattern);
                typePatternKeysByDoc.computeIfAbsent(docId, k -> new HashSet<>()).add(typePattern);

                List<TLAInfo> termPatterns = typePattern2TermPatternInfos.get(typePattern);
                if(termPatterns == null){
                    termPatterns = new ArrayList<>();
                    typePattern2TermPatternInfos.put(typePattern, termPatterns);
                }
                // Adding only on first sight keeps each term pattern once in its type pattern's
                // list.
                if(newTermPattern){
                    termPatterns.add(termPatternInfo);
                }

            }

            // Document frequencies are filled in after all hits are read, adding one per distinct
            // document holding each key.
            for (Set<String> keysInDoc : termPatternKeysByDoc.values()) {
                updateTermPatternsForDocument(keysInDoc, termPattern2termPatternInfo);
            }
            for (Set<String> keysInDoc : typePatternKeysByDoc.values()) {
                updateTypePatternsForDocument(keysInDoc, typePattern2typePatternInfo);
            }

            List<TLAInfo> aboveThresholdTypePatterns = new ArrayList<>();
            int totalTypePatterns = 0;
            for (TLAInfo tlaInfo : typePattern2typePatternInfo.values()) {
                // A type pattern must meet both minimums, the document count and the occurrence
                // count.
                if (tlaInfo.getDocFreq() >= config.getMinNbD() && tlaInfo.getGlobalFreq() >= config.getMinNbOcc()){

                    aboveThresholdTypePatterns.add(tlaInfo);

                    // For category sorting, flags must exist before the sort below, so they are
                    // added here; for other sorts they are added after sorting.
                    if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
                        inCategoryFlagTypePatternManager.addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
                    }
                    totalTypePatterns++;
                }
            }

            // Term patterns get category flags only when sorting by category, since only then does
            // their order depend on those flags.
            if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
                for (TLAInfo tlaInfo : termPattern2termPatternInfo.values()) {
                    inCategoryFlagTermPatternManager.addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
                }
            }

            List<TLAInfo> finalTypePatternsList = new ArrayList<>();

            Comparator<TLAInfo> TypePatternComparator = TLAReaderTools.comparatorSelector(config);
            Collections.sort(aboveThresholdTypePatterns, TypePatternComparator);


            final int total = aboveThresholdTypePatterns.size();
            for (TLAInfo typePatternInfo : aboveThresholdTypePatterns) {
                // For non-category sorts, flags are still added so every returned type pattern
                // carries them.
                if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
                    inCategoryFlagTypePatternManager.addCategoryFlagsToTLAInfo_usingRuleMatcher(typePatternInfo);
                }
                finalTypePatternsList.add(typePatternInfo);
            }

            // The result claims page 1 of 1 whatever pageNum is, and total is the number of type
            // patterns above threshold.
            PagedResult<TLAInfo> pagedResult = new PagedResult<>(total, maxPerPage, 1, 1);

            if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE) {
                pagedResult.setList(finalTypePatternsList);

                // Each term-pattern group is sorted by the converted sort kind before being
                // attached or flattened, as the grouped lists arrive in hit order.
                if(config.isIncludeTermPatterns()||config.isIncludeFlattenTermPatterns()){
                    TLATopMostFreqConfig termPatternsConfig = new TLATopMostFreqConfig();
                    termPatternsConfig.setSortKind(convertTypePatternSortToConceptPatternSort(config.getSortKind()));
                    termPatternsConfig.setSortOrder(config.getSortOrder());
                    Comparator<TLAInfo> termPatternComparator = TLAReaderTools.comparatorSelector(termPatternsConfig);
                    for(List<TLAInfo> termPatternInfos: typePattern2TermPatternInfos.values()){
                        Collections.sort(termPatternInfos, termPatternComparator);
                    }
                }

                if (config.isIncludeTermPatterns()) {
                    includeTermPatternsInPagedResult(config, pagedResult, typePattern2TermPatternInfos);
                } else if (config.isIncludeFlattenTermPatterns()) {
                    // Flattened mode replaces the result with a paged one, so only this path
                    // honours maxPerPage and pageNum.
                    pagedResult = createFlattenedTypeAndTermPatternPagedResult(config, pagedResult, typePattern2TermPatternInfos, maxPerPage, pageNum);
                }
            }else{
                // For term searches the surviving term patterns are concatenated group by group in
                // HashMap order and are not sorted.
                Map<String, List<TLAInfo>> typePatternToFilteredTermPatterns = applyThresholdsOnTermPatterns(config, typePattern2TermPatternInfos);
                List<TLAInfo> termPatternsList = new ArrayList<>();
                for(List<TLAInfo> termPatternInfos: typePatternToFilteredTermPatterns.values()){
                    for(TLAInfo termPattern: termPatternInfos){
                        termPatternsList.add(termPattern);
                    }
                }
                pagedResult.setList(termPatternsList);
            }
            return pagedResult;
        } catch (IOException e) {
            throw new StorageException("getDocForTerm: error while accessing a documents from the index");
        } catch (TAQueryParserException e) {
            throw new StorageException("getTlaMatches(): " + e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new StorageException("getTlaMatches(): " + e);
        }
    }

    /**
     * Returns a new map with the same keys, each holding only the term patterns that meet both
     * minimum document count and minimum occurrence count, in their original order.
     */
    private Map<String, List<TLAInfo>> applyThresholdsOnTermPatterns(TLATopMostFreqConfig config, Map<String, List<TLAInfo>> typePattern2TermPatternInfos) {
        Map<String, List<TLAInfo>> result = new HashMap<>();

        for(String key: typePattern2TermPatternInfos.keySet()){
            List<TLAInfo> aboveThresholdTermPatternInfos = new ArrayList<>();
            for (TLAInfo tlaInfo : typePattern2TermPatternInfos.get(key)) {
                if (tlaInfo.getDocFreq() >= config.getMinNbD() && tlaInfo.getGlobalFreq() >= config.getMinNbOcc()){
                    aboveThresholdTermPatternInfos.add(tlaInfo);
                }
            }

            // Keys are kept even when their list ends up empty.
            result.put(key,aboveThresholdTermPatternInfos);
        }
        return result;
    }

    /**
     * Adds one to the document frequency of every type pattern seen in one document, then empties
     * the set.
     */
    private void updateTypePatternsForDocument(Set<String> typePatternKeysInDoc, Map<String, TLAInfo> typePattern2typePatternInfo) {
        if (typePatternKeysInDoc != null) {
            for (String tlKey : typePatternKeysInDoc) {
                // Every key was put into the map in the same loop iteration that added it to the
                // set, so this lookup does not come back null.
                TLAInfo tl = typePattern2typePatternInfo.get(tlKey);
                tl.setDocFreq(tl.getDocFreq() + 1);
            }
        }
        typePatternKeysInDoc.clear();
    }

    /**
     * Same as the type-pattern version, applied to term patterns.
     */
    private void updateTermPatternsForDocument(Set<String> termPatternKeysInDoc, Map<String, TLAInfo> termPattern2termPatternInfo) {
        if (termPatternKeysInDoc != null) {
            for (String tlKey : termPatternKeysInDoc) {
                TLAInfo tl = termPattern2termPatternInfo.get(tlKey);
                tl.setDocFreq(tl.getDocFreq() + 1);
            }
        }
        termPatternKeysInDoc.clear();
    }

    /**
     * Turns a simple expression into a Lucene query: null or empty matches all documents,
     * wildcards go through the classic parser, and anything else becomes a flat list of term
     * clauses.
     */
    private Query convertToBoolQuery(String fieldname, String boolquery) throws StorageException {
        if (boolquery == null || boolquery.isEmpty())
            return new MatchAllDocsQuery();
        // The wildcard path always searches the "content" field, whatever fieldname is passed, and
        // a parse error prints the stack trace and returns null.
        if (boolquery.contains("*")) {
            Analyzer analyzer = new KeywordAnalyzer();
            QueryParser parser = new QueryParser("content", analyzer);
            parser.setAllowLeadingWildcard(true);
            Query query = null;
            try {
                query = parser.parse(boolquery);
            } catch (org.apache.lucene.queryparser.classic.ParseException e) {
                e.printStackTrace();
            }
            return query;
        }
        // Tokens are parentheses, the operators, and runs of lowercase letters, digits, "+", "_",
        // "-" and spaces, each run optionally starting with "/" or one uppercase letter; a run is
        // trimmed before it becomes a term.
        Pattern pattern = Pattern.compile("\\(|\\)|AND|OR|NOT|([/\\p{Lu}]?[\\p{Ll}0-9+_\\- ]+)+");
        Matcher m = pattern.matcher(boolquery);
        BooleanQuery.Builder mainquery = new BooleanQuery.Builder();
        BooleanQuery.Builder currentQuery = mainquery;
        TermQuery currentTerm = null;
        BooleanClause.Occur currentOper = BooleanClause.Occur.SHOULD;
        boolean first = true;
        while (m.find()) {
            String match = m.group();
            // Parentheses are dropped, so nesting has no effect on the query.
            if (match.equals("(") || match.equals(")"))
                continue; // for the moment ignore groups
            if (match.equals("AND")) {
                currentOper = BooleanClause.Occur.MUST;
                continue;
            } else if (match.equals("OR")) {
                currentOper = BooleanClause.Occur.SHOULD;
                continue;
            } else if (match.equals("NOT")) {
                currentOper = BooleanClause.Occur.MUST_NOT;
                continue;
            } else if (match.equals(" ")) continue;
            // A term is added only when the next term arrives, using the operator last seen; for
            // example "a AND b" gives must a and must b, while "a AND b OR c" gives must a, should
            // b and should c.
            if (currentTerm != null) {
                BooleanClause.Occur oper = null;
                // A leading NOT is not applied to the first term: "a NOT b" gives should a and
                // must-not b.
                if (first && currentOper == BooleanClause.Occur.MUST_NOT)
                    oper = BooleanClause.Occur.SHOULD;
                else oper = currentOper;
                currentQuery.add(currentTerm, oper);
                first = false;
            }
            currentTerm = new TermQuery(new Term(fieldname, match.trim()));
        }
        // The last term takes whatever operator was seen last.
        if (currentTerm != null) currentQuery.add(currentTerm, currentOper);
        return mainquery.build();
    }


    /**
     * Opens and closes all four frequency readers together; getTopMostFreq_V2 needs them open.
     */
    private void openFreqReaders() throws StorageException {
        leadTermPatternNbDocReader.open();
        typePatternNbDocReader.open();
        leadTermPatternNbOccReader.open();
        typePatternNbOccReader.open();
    }

    private void closeFreqReaders() throws StorageException {
        leadTermPatternNbDocReader.close();
        typePatternNbDocReader.close();
        leadTermPatternNbOccReader.close();
        typePatternNbOccReader.close();
    }

    private void openTlaDetails() throws StorageException {
        // The match index lives in the "tlalead" subdirectory of the storage path.
        Path path = Paths.get(getStoragePath(), "tlalead");
        try {
            Directory directory = FSDirectory.open(path);
            setIndexReader(DirectoryReader.open(directory));
            // The searcher is built on the same reader, so both stay valid only until
            // closeTlaDetails closes that reader.
            indexSearcher = new IndexSearcher(indexReader);
        } catch (IOException e) {
            throw new StorageException("error while opening " + path);
        }
    }

    /**
     * A null reader is skipped, so closing before open does nothing here.
     */
    private void closeTlaDetails() throws StorageException {
        try {
            if (indexReader != null)
                indexReader.close();
        } catch (IOException e) {
            throw new StorageException("error while closing tla");
        }
    }
}

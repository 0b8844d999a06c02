/*
 * Reads a Lucene index of top-level analysis results, in which each "content" term is a pattern
 * and each position's payload holds " : "-separated metadata, and turns it into TLAInfo,
 * DocumentRecord and DocInfo objects. open() must run first: it builds the DirectoryReader and
 * IndexSearcher that every other method reads. Index-wide methods walk all "content" terms, and
 * getTopMostFreq also keeps pages in a cache shared under a static lock. Document-level methods
 * read per-document term vectors and stored fields, plus the term vectors of a second leadterm
 * extraction index for concept tags. For text markup, query hits from Lucene's highlighter or
 * QueryScorer and concept occurrences become MatchInfo begin/end pairs, which addMarkupToText
 * turns into HTML spans over encoded text, or which are output as JSON DocMatch entries.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.InfoCacheManager;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.DocFragment;
import com.ibm.spss.textanalytics.extractor.DocFragmentComparatorFactory;
import com.ibm.spss.textanalytics.extractor.DocMatch;
import com.ibm.spss.textanalytics.extractor.DocMatches;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.utils.XMLUtils;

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
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * TLAIndexReaderLucene
 * <p>
 * Class used to access to the (lucene) index of the top level analysis
 * It is used by the StorageManagerLucene
 */
public class TLAIndexReaderLucene {
    private static final Logger log = LogManager.getLogger(TLAIndexReaderLucene.class.getName());

    /**
     * fragmenter for lucene highlighter
     *
     */
    public class TLAFragmenter implements Fragmenter {
        /**
         * Fragment width in characters used by the no-argument constructor.
         */
        private static final int DEFAULT_FRAGMENT_SIZE = 100;
        /**
         * 1-based number of the fragment now open; start() resets it to 1 and each break adds one,
         * so the next break is due at fragmentSize times this value.
         */
        private int currentNumFrags;
        private int fragmentSize;
        /**
         * Offset attribute of the stream given to start(); isNewFragment reads it, so start() must
         * run first on each stream.
         */
        private OffsetAttribute offsetAtt;

        public TLAFragmenter(int fragmentSize) {
            this.fragmentSize = fragmentSize;
        }

        public TLAFragmenter() {
            this(DEFAULT_FRAGMENT_SIZE);
        }

        public boolean isNewFragment() {
            // Breaks when the current token's end offset reaches the next multiple of
            // fragmentSize: with size 100 the first break comes at the token ending at or past 100
            // and the next at 200. A long token that crosses several multiples advances the count
            // by only one.
            boolean isNewFrag = offsetAtt.endOffset() >= (fragmentSize * currentNumFrags);
            if (isNewFrag) {
                currentNumFrags++;
            }
            return isNewFrag;
        }

        public void start(String originalText, TokenStream stream) {
            // addAttribute returns the stream's existing instance when there is one, so the
            // offsets read later are the ones the stream fills as it advances.
            offsetAtt = stream.addAttribute(OffsetAttribute.class);
            currentNumFrags = 1;
        }
    }

    boolean showTLARuleNameInDocumentMarkup = false;

    /**
     * Resolved under the parent's storage path by open(); several methods also compare it with
     * "leadtermpattern" or "termpattern" to decide how terms and payloads are read.
     */
    private String indexName = null;

    /**
     * Owner that supplies the storage path for the index, the top-most-frequent cache and the
     * category flag manager.
     */
    private StorageManagerLucene parent = null;

    /**
     * When it is set through setDirectory before open(), open() uses it as it is and does not
     * resolve a path.
     */
    private Directory directory = null; //index directory

    private DirectoryReader indexReader = null;

    /**
     * Searcher over indexReader used for stored-field lookups; close() sets it to null so the next
     * open() builds a new one.
     */
    private IndexSearcher indexSearcher;

    /**
     * Last enum built by makeIterator.
     */
    private TermsEnum termsEnum = null;

    /**
     * Postings enum handed back to Lucene for reuse by getTermPatterns_v0 and
     * getPatternSnippetByLuceneDocId; as an instance field it is shared by all calls on one
     * instance.
     */
    private PostingsEnum docsAndPositionsEnum = null;

    /**
     * Category/rule match reader; set only by openDocumentMatchReader and cleared by
     * closeDocumentMatchReader.
     */
    private DocumentMatchReaderLucene documentMatchReader;

    //cache of inCategory and inRule flags of tl concepts
    private DocumentMatchReaderLucene.InCategoryFlagsCache inCategoryFlagsCache;

    /**
     * Number of characters getLeftContext scans left of a hit before it settles on a word boundary
     * or a raw cut.
     */
    static int MAX_LEFT_CONTEXT_LENGTH = 40;

    /**
     * Number of characters getRightContext scans right of a hit before it settles on a word
     * boundary or a raw cut.
     */
    static int MAX_RIGHT_CONTEXT_LENGTH = 40;

    /**
     * Only this character counts as a word boundary when contexts are cut; tabs and line breaks do
     * not.
     */
    static char WORD_SEPARATOR_CHAR = ' ';

    /**
     * Cache name given to InfoCacheManager for pages built by getTopMostFreq.
     */
    public static final String getTopMostFreqCacheName = "getTopMostFreqTLA";

    /**
     * Leaves parent and indexName null; open(), getTopMostFreq and getDocs all dereference them.
     */
    public TLAIndexReaderLucene() {

    }

    /**
     * Only stores the owner and the index name; nothing is opened until open().
     */
    public TLAIndexReaderLucene(StorageManagerLucene parent, String indexName) {
        this.parent = parent;
        this.indexName = indexName;
    }

    /**
     * Open index reader associated with named lucene index
     *
     * @throws StorageException
     */
    public void open() throws StorageException {
        // At first the path holds only the bare name, so the error message has a value even when a
        // preset directory fails to open; it is replaced by the full path when the directory is
        // resolved here.
        Path path = Paths.get(indexName);
        try {
            if (directory == null) {
                // The directory is resolved and opened only once; open() calls after close() reuse
                // the same Directory.
                path = Paths.get(parent.getStoragePath(), indexName);
                directory = FSDirectory.open(path);
            }
            // A new DirectoryReader is opened on every call, so reopening after close() sees the
            // index's latest commit.
            setIndexReader(DirectoryReader.open(directory));
            // An existing searcher is kept; close() sets it to null so the next open() binds a new
            // searcher to the new reader.
            if (indexSearcher == null) {
                indexSearcher = new IndexSearcher(indexReader);
            }
        } catch (IOException e) {
            // Only the path reaches the caller; the IOException cause is not attached.
            throw new StorageException("error while opening " + path);
        }
    }

    /**
     * Closes the index reader and the document match reader.
     *
     * @throws StorageException
     */
    public void close() throws StorageException {
        try {
            // Only the reader is closed: the Directory stays open, and indexReader keeps pointing
            // at the closed reader until the next open() replaces it.
            if (indexReader != null) {
                indexReader.close();
                indexSearcher = null;
            }
            // Runs even when no index reader was open, so a match reader opened earlier is still
            // released.
            this.closeDocumentMatchReader();
        } catch (IOException e) {
            throw new StorageException("error while closing tla");
        }
    }

    public Directory getDirectory() {
        return directory;
    }

    public void setDirectory(Directory directory) {
        this.directory = directory;
    }

    public void setIndexReader(DirectoryReader indexReader) {
        this.indexReader = indexReader;
    }

    public DirectoryReader getIndexReader() {
        return indexReader;
    }

    public Map<String, Set<String>> buildTypePattern2TermPatternMap() throws StorageException {
        // For any index other than the two term-pattern ones an empty map is returned without
        // reading the index.
        boolean isTermPatternIndex = indexName == "leadtermpattern" ||
                indexName == "termpattern";
        if (!isTermPatternIndex) {
            return new HashMap<String, Set<String>>();
        }

        Map<String, Set<String>> typePattern2termPatternSet = new HashMap<String, Set<String>>();
        Terms terms = null;
        try {
            terms = MultiTerms.getTerms(getIndexReader(), "content");
        } catch (IOException e) {
            throw new StorageException("error while computing type pattern to term pattern map");
        }

        // A null return, unlike the empty map above, means no segment has terms in the "content"
        // field.
        if (terms == null) {
            return null;
        }

        TermsEnum currentTermEnum = null;
        try {
            currentTermEnum = terms.iterator();

            PostingsEnum docs;
            // Each distinct "content" term is one term pattern; its type is read from the payload
            // of the first position in the first document that holds it, so later occurrences with
            // other payloads are not looked at.
            while (currentTermEnum.next() != null) {
                docs = currentTermEnum.postings(null);
                docs.nextDoc();
                PostingsEnum currDocsAndPositions = currentTermEnum.postings(null, PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);
                currDocsAndPositions.nextDoc();
                // The loop body runs once, so continue just moves on to the next term.
                for (int i = 0; i < 1; i++) {
                    currDocsAndPositions.nextPosition();
                    PayloadContent payloadContent = new PayloadContent();
                    if (currDocsAndPositions.getPayload() != null) {
                        String payload = currDocsAndPositions.getPayload().utf8ToString();
                        payloadContent.readPayloadString(payload);
                    }

                    String typePattern = payloadContent.typePattern;
                    // Payloads with fewer than four fields leave typePattern null, and such terms
                    // are left out of the map.
                    if (typePattern == null) {
                        continue;
                    }
                    // Groups term patterns by type pattern: terms "a" and "b" whose payloads both
                    // give type pattern T end up as T -> {a, b}.
                    Set<String> termPatternSet = typePattern2termPatternSet.get(typePattern);
                    if (termPatternSet == null) {
                        termPatternSet = new HashSet<String>();
                        typePattern2termPatternSet.put(typePattern, termPatternSet);
                    }
                    String termPattern = currentTermEnum.term().utf8ToString();
                    termPatternSet.add(termPattern);
                }
            }
        } catch (IOException e) {
            throw new StorageException("error while computing type pattern to term pattern map");
        }

        return typePattern2termPatternSet;
    }

    //guards access to the top most frequent cache
    public static final Object lock = new Object();

    /**
     * Counts concepts whose match status is not NONE in addCategoryFlagsToTLAInfo; reset at the
     * start of each getTopMostFreq call.
     */
    int debugNbMatches = 0;

    /**
     * Returns a page of the top most frequent tls, from the cache when available.
     *
     * @param config
     * @param maxPerPage
     * @param pageNum
     * @return
     * @throws StorageException
     */
    public PagedResult<TLAInfo> getTopMostFreq(TLATopMostFreqConfig config, int maxPerPage, int pageNum)
            throws StorageException {
        // Local switch: when false no cache manager is built, and every call scans the index.
        boolean USE_CACHE = true;
        // Chooses how each term is read below: in a term-pattern index the term text is the term
        // pattern and the type pattern comes from the payload; otherwise the term text is itself
        // the type pattern.
        boolean isTermPatternIndex = indexName == "leadtermpattern" ||
                indexName == "termpattern";
        debugNbMatches = 0;

        TLATopMostFreqConfigWithPageInfo configWithPageInfo =
                new TLATopMostFreqConfigWithPageInfo(config);
        configWithPageInfo.setMaxPerPage(maxPerPage);
        configWithPageInfo.setPageNum(pageNum);

        //cache retrieval
        InfoCacheManager<TLAInfo> tlaInfoCacheManager = USE_CACHE
                ? new InfoCacheManager<TLAInfo>(parent.getStoragePath(), getTopMostFreqCacheName)
                : null;
        // Prepared before the cache lookup because a cached page also has its category flags added
        // before it is returned.
        TLAInCategoryFlagManager inCategoryFlagManager =
                new TLAInCategoryFlagManager(parent.getStoragePath(), isTermPatternIndex);
        inCategoryFlagManager.prepareCategoryRuleMatcher ();

        PagedResult<TLAInfo> pagedResult = null;
        if (USE_CACHE) {
            // The lock is static, so cache reads and updates are serialised across all instances,
            // not only this one; the index scan below runs outside it.
            synchronized (lock) {
                if ((pagedResult = tlaInfoCacheManager.
                        getCachedPage(config, maxPerPage, pageNum)) != null) {
                    inCategoryFlagManager.addCategoryFlagsToTLAINfo(pagedResult.getList());
                    return pagedResult;
                }
            }
        }

        //cache miss
        Comparator<TLAInfo> comparator = TLAReaderTools.comparatorSelector(config);
        // A null comparator means no ordering is asked for: terms are then paged in the terms
        // enum's order, which is the byte order of the term text.
        boolean doSort = comparator != null;
        List<TLAInfo> result = new ArrayList<TLAInfo>();

        // Bounded top-N holder ordered by the comparator; as a set it does not add a TLAInfo that
        // the comparator rates equal to one it already holds.
        ConcurrentSkipListSet<TLAInfo> topTlas = doSort ? new ConcurrentSkipListSet<TLAInfo>(comparator) : null;
        // count is the number of accepted terms placed so far (once a sorted holder is full, it
        // also counts replacements); total counts every accepted term and drives the page count.
        int count = 0;
        int total = 0;
        Terms terms = null;
        try {
            terms = MultiTerms.getTerms(getIndexReader(), "content");

            if (terms == null) {
                // With no "content" terms, an empty page with total 0 and 0 pages is returned, and
                // nothing is cached.
                pagedResult = new PagedResult<>(total, maxPerPage, pageNum, total == 0 ? 0 : total / maxPerPage + 1);
                pagedResult.setList(result);
                return pagedResult;
            }

            TermsEnum currentTermEnum = null;
            currentTermEnum = terms.iterator();

            while (currentTermEnum.next() != null) {
                // Statistics filters run before any postings are read: a term is kept only when
                // minNbD <= docFreq <= maxNbD and totalTermFreq >= minNbOcc. With minNbD 2, maxNbD
                // 100 and minNbOcc 3, a term found in one document and one found in 200 documents
                // are both rejected.
                if (config.getMinNbD() > currentTermEnum.docFreq() ||
                        currentTermEnum.docFreq() > config.getMaxNbD() ||
                        config.getMinNbOcc() > currentTermEnum.totalTermFreq()) {
                    continue;
                }

                PostingsEnum docs;
                docs = currentTermEnum.postings(null);
                docs.nextDoc();
                // Metadata is read from the first position of the first document that holds the
                // term.
                PostingsEnum currDocsAndPositions = currentTermEnum.postings(null, PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);
                currDocsAndPositions.nextDoc();
                // Runs once per term; continue inside it skips to the next term.
                for (int i = 0; i < 1; i++) {
                    currDocsAndPositions.nextPosition();
                    PayloadContent payloadContent = new PayloadContent();
                    if (currDocsAndPositions.getPayload() != null) {
                        String payload = currDocsAndPositions.getPayload().utf8ToString();
                        payloadContent.readPayloadString(payload);
                    }
                    String typePattern = payloadContent.typePattern;

                    TLAInfo tlaInfo = null;
                    // In a term-pattern index the term text is kept as the term pattern, and terms
                    // and types are expanded from both patterns; otherwise the term text is the
                    // type pattern and no term pattern is set.
                    if (isTermPatternIndex) {
                        String termPattern = currentTermEnum.term().utf8ToString();
                        tlaInfo = new TLAInfo(termPattern,
                                payloadContent.typePattern,
                                currentTermEnum.docFreq(),
                                currentTermEnum.totalTermFreq());
                        tlaInfo.setPatternSetName(payloadContent.patternSetName);
                        tlaInfo.setName(payloadContent.namePattern);

                        tlaInfo.addTermsFromTermPattern(termPattern);
                        tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);
                    } else {
                        typePattern = currentTermEnum.term().utf8ToString();
                        tlaInfo = new TLAInfo(
                                null,
                                typePattern,
                                currentTermEnum.docFreq(),
                                currentTermEnum.totalTermFreq());
                        tlaInfo.setPatternSetName(payloadContent.patternSetName);
                        tlaInfo.setName(payloadContent.namePattern);
                        tlaInfo.addTypesFromTypePattern(typePattern);
                    }

                    // The type filter runs only after the TLAInfo is built because, in a
                    // term-pattern index, the type pattern is known only from the payload.
                    if (!isValidType(typePattern, config)) {
                        continue;
                    }

                    // For this sort kind, flags are computed for each term before ranking, so they
                    // are already set when the item is ranked; a failure only logs, and the item
                    // goes on without flags.
                    if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
                        try {
                            inCategoryFlagManager.addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
                        } catch (Exception e) {
                            log.info("Problem adding in category flag: " +
                                    currentTermEnum.term().utf8ToString());
                        }
                    }
                    // Counts every term that passed all filters, whether or not it lands on the
                    // requested page.
                    total++;
                    // Paging threshold: with maxPerPage 10 and pageNum 3, the first 30 accepted
                    // terms fill the holder (or, when unsorted, terms 21 to 30 go to the result);
                    // later terms matter only when sorting.
                    if (count >= maxPerPage * pageNum) {
                        if (doSort) {
                            // Once the holder has maxPerPage*pageNum items, a new item replaces
                            // the current last (worst) one only if the comparator ranks it
                            // strictly ahead, so the size stays fixed. maxPerPage and pageNum must
                            // be positive, or last() is called on an empty set.
                            TLAInfo lowestConcept = topTlas.last();
                            if (comparator.compare(lowestConcept, tlaInfo) > 0) {
                                topTlas.remove(lowestConcept);
                                topTlas.add(tlaInfo);
                                count++;
                            }
                        }
                    } else {
                        if (doSort) {
                            topTlas.add(tlaInfo);
                        } else {
                            // Unsorted paging keeps only items whose 0-based arrival index lies in
                            // [maxPerPage*(pageNum-1), maxPerPage*pageNum).
                            if (count >= maxPerPage * (pageNum - 1)) {
                                result.add(tlaInfo);
                            }
                        }
                        count++;
                    }
                }
            }
        } catch (IOException e) {
            throw new StorageException("error while computing top most frequent concepts");
        }

        // The holder has the best items in order; skipping the first maxPerPage*(pageNum-1) leaves
        // the requested page, e.g. items 21 to 30 for pageNum 3 and maxPerPage 10.
        if (doSort) {
            int i = 0;
            for (TLAInfo tlaInfo : topTlas) {
                i++;
                if (i <= maxPerPage * (pageNum - 1)) {
                    continue;
                }
                result.add(tlaInfo);
            }
        }
        // Other sort kinds get flags only for the returned page, so the rule matcher is not run
        // over the rest of the index.
        if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
            inCategoryFlagManager.addCategoryFlagsToTLAINfo(result);
        }
        // Page count is total / maxPerPage + 1 in integer division, e.g. 25 terms at 10 per page
        // give 3; maxPerPage must not be zero when total is nonzero.
        pagedResult = new PagedResult<TLAInfo>(total, maxPerPage, pageNum,
                total == 0 ? 0 : total / maxPerPage + 1);
        pagedResult.setList(result);

        //caching result
        if (USE_CACHE) {
            // The finished page is stored under the same static lock as the lookup.
            synchronized (lock) {
                tlaInfoCacheManager.updateCache(pagedResult);
            }
        }
        return pagedResult;
    }

    /**
     * Counts occurrences and documents per term pattern for the given type pattern
     * (the counts are not returned; the result is always 0)
     *
     * @param typePattern
     * @return
     * @throws StorageException
     */
    public int getTermPatterns_v0(String typePattern)
            throws StorageException {
        int nbDocs = 0;
        try {
            Terms terms = MultiTerms.getTerms(getIndexReader(), "content");

            // Unlike the other index-wide methods, a missing "content" field is an error here
            // rather than an empty result.
            if (terms == null) {
                throw new StorageException("error while computing top most frequent concepts (terms is null)");
            }

            TermsEnum currentTermEnum = null;
            currentTermEnum = terms.iterator();
            // The type pattern is looked up as an exact term; if it is absent, nothing is counted.
            boolean found = currentTermEnum.seekExact(new BytesRef(typePattern));

            if (found) {
                Map<String, Integer> termPattern2nbOcc = new HashMap<String, Integer>();
                Map<String, Integer> termPattern2nbDoc = new HashMap<String, Integer>();

                // Passing the previous enum lets Lucene reuse it, and the new one is stored back
                // so the next call can reuse it as well.
                PostingsEnum positionsEnum = currentTermEnum.postings(docsAndPositionsEnum, PostingsEnum.OFFSETS);
                docsAndPositionsEnum = positionsEnum;
                // Integer.MAX_VALUE is Lucene's NO_MORE_DOCS marker, which ends the walk over
                // documents.
                while (positionsEnum.nextDoc() != Integer.MAX_VALUE) {
                    // Collects the distinct keys of the current document, so each one counts at
                    // most once per document in the document tally.
                    Set<String> termPatternsInDoc = new HashSet<String>();

                    int freq = positionsEnum.freq();

                    for (int i = 0; i < freq; i++) {
                        positionsEnum.nextPosition();
                        BytesRef payload = positionsEnum.getPayload();
                        PayloadContent payloadContent = new PayloadContent();
                        if (payload != null) {
                            String payloadStr = payload.utf8ToString();
                            payloadContent.readPayloadString(payloadStr);
                            // The counting key is the payload's type-pattern field.
                            String termPattern = payloadContent.typePattern;

                            //TEST START
                            System.out.println(payloadStr);
                            //TEST END

                            termPatternsInDoc.add(termPattern);

                            // Occurrence tally: each position with a payload adds one; positions
                            // without a payload are not counted.
                            Integer nb = termPattern2nbOcc.get(termPattern);
                            if (nb == null) {
                                termPattern2nbOcc.put(termPattern, 1);
                            } else {
                                termPattern2nbOcc.put(termPattern, nb + 1);
                            }
                        }
                    }
                    // Document tally: a key seen three times in one document adds 3 to the
                    // occurrence map but 1 to the document map.
                    for (String termPattern : termPatternsInDoc) {
                        Integer nbDoc = termPattern2nbDoc.get(termPattern);
                        termPattern2nbDoc.put(termPattern, nbDoc == null ? 1 : nbDoc + 1);
                    }
                }
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }
        return nbDocs;
    }

    //payload fields separated by " : " (pattern set name, name pattern, output rank, type pattern)
    private static class PayloadContent {
        String patternSetName = null;
        String namePattern = null;
        String typePattern = null;
        String outputRank = null;

        PayloadContent() {
        }

        /**
         * @param payload String payload is not null
         */
        void readPayloadString(String payload) {
            // Fields are positional and missing trailing fields stay null: "A : B" sets only
            // patternSetName to A and namePattern to B. The separator must be exactly
            // space-colon-space, so "A:B" is read as one pattern set name; fields after the fourth
            // are ignored.
            String[] s = payload.split(" : ");
            // split always returns at least one element, so the pattern set name is always set,
            // possibly to the whole payload.
            if (s.length > 0) {
                patternSetName = s[0];
            }
            if (s.length > 1) {
                namePattern = s[1];
            }
            if (s.length > 2) {
                outputRank = s[2];
            }

            if (s.length > 3) {
                typePattern = s[3];
            }
        }
    }

    private void addCategoryFlagsToTLAInfo(TLAInfo tlaInfo) throws StorageException {
        String pattern = null;
        // Only the leadtermpattern index keys the match status by term pattern; every other index,
        // termpattern included, uses the type pattern.
        if (indexName == "leadtermpattern") {
            pattern = tlaInfo.getTermPattern();
        } else {
            pattern = tlaInfo.getTypePattern();
        }

        // Without a key the flags are left as they are.
        if (pattern == null || pattern.isEmpty()) {
            return;
        }
        // Prefers the in-memory flag cache, then the match reader; if neither is open the TLAInfo
        // stays unflagged.
        DocumentMatchReaderLucene.MatchStatus matchStatus =
                inCategoryFlagsCache != null
                        ? inCategoryFlagsCache.getTLMatchStatus(pattern)
                        : documentMatchReader != null ? documentMatchReader.getTLMatchStatus(pattern) : null;

        if (matchStatus == null) {
            return;
        }
        // IN_RULE sets only the rule flag, IN_CATEGORY only the descriptor flag, and BOTH sets
        // both; any other status clears both.
        switch (matchStatus) {
            case IN_RULE:
                tlaInfo.setInCategoryRule(true);
                break;
            case IN_CATEGORY:
                tlaInfo.setDescriptor(true);
                break;
            case BOTH:
                tlaInfo.setInCategoryRule(true);
                tlaInfo.setDescriptor(true);
                break;
            default:
                tlaInfo.setInCategoryRule(false);
                tlaInfo.setDescriptor(false);
                break;
        }
        if (matchStatus != DocumentMatchReaderLucene.MatchStatus.NONE) {
            debugNbMatches++;
        }
    }

    /**
     * True only for leadtermpattern, not for termpattern, unlike the checks in getTopMostFreq.
     */
    public boolean isTermePatternIndex() {
        return indexName == "leadtermpattern";
    }

    private void openDocumentMatchReader(String repository) throws StorageException {
        this.documentMatchReader = new DocumentMatchReaderLucene(repository);
        // When open() fails the reader is dropped, but inCategoryFlagsCache keeps whatever it held
        // before.
        try {
            this.documentMatchReader.open();
            //create in category flag cache for document markup
            inCategoryFlagsCache = documentMatchReader.new InCategoryFlagsCache();
        } catch (StorageException e) {
            //failure to open is ignored
            this.documentMatchReader = null;
        }
    }

    private void closeDocumentMatchReader() throws StorageException {
        // Clearing both fields sends addCategoryFlagsToTLAInfo back to its no-flags path.
        if (documentMatchReader != null) {
            documentMatchReader.close();
            documentMatchReader = null;
            inCategoryFlagsCache = null;
        }
    }

    //DOCUMENT LEVEL FUNCTIONS (extraction)
    //Extracts TLAInfo from tl index using TA document id as input
    public Iterator<TLAInfo> getTLAInfosByDocByTAdocId(long taDocId, boolean bOriginalOrder) throws StorageException {
        // The TA id is matched against the indexed "docid" term; an unknown id gives an empty
        // iterator rather than an error.
        Doc_DocId doc_docId = getLuceneDocFromTAdocId(taDocId);
        if (doc_docId == null) {
            return new ArrayList<TLAInfo>().iterator();
        }

        return getTLAInfosByDoc(doc_docId.docId, bOriginalOrder);
    }

    public Iterator<TLAInfo> getTLAInfosByDoc(int idoc, boolean bOriginalOrder) throws StorageException {
        try {
            // Reads the document's own term vector, so "content" must be indexed with term vectors
            // that keep positions, offsets and payloads; a document without a term vector yields
            // nothing.
            Terms terms = indexReader.getTermVector(idoc, "content");

            if (terms == null) {
                // next() on this empty iterator returns null instead of throwing.
                return new Iterator<TLAInfo>() {
                    @Override
                    public boolean hasNext() {
                        return false;
                    }

                    @Override
                    public TLAInfo next() {
                        return null;
                    }

                    @Override
                    public void remove() {

                    }
                };
            }

            // Stored fields supply the text for the substring below and the id shown to users.
            Document doc = indexSearcher.doc(idoc);
            String docText = doc.get("content");
            String userDocid = doc.get("userdocid");
            // A missing or empty user id falls back to the 1-based Lucene id, e.g. doc 0 becomes
            // "1".
            if (userDocid == null || userDocid.isEmpty()) userDocid = Integer.toString(idoc+1);

            TermsEnum termsEnum = terms.iterator();

            List<TLAInfo> ltlainfos = new ArrayList<TLAInfo>();
            while (termsEnum.next() != null) {
                PostingsEnum positionsEnum = termsEnum.postings(null, PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);

                // A term-vector postings enum covers just this document, so a single nextDoc()
                // reaches it.
                if (positionsEnum.nextDoc() == Integer.MAX_VALUE) {
                    continue;
                }
                // freq() is the term's occurrence count in this document; each position yields one
                // TLAInfo.
                for (int i = 0; i < positionsEnum.freq(); i++) {
                    if (positionsEnum.nextPosition() == -1) {
                        break;
                    }

                    int startOffset = positionsEnum.startOffset();
                    int endOffset = positionsEnum.endOffset();
                    PayloadContent payloadContent = new PayloadContent();
                    // A missing payload leaves every payload field null; it is logged, but the
                    // occurrence is still listed.
                    if (positionsEnum.getPayload() != null) {
                        String payload = positionsEnum.getPayload().utf8ToString();
                        payloadContent.readPayloadString(payload);
                    } else {
                        log.warn("getTLAInfosByDocInOriginalOrder: no payload for term=" + termsEnum.term().utf8ToString());
                    }

                    // Document and total frequencies come from the term vector's enum, not from
                    // the index-wide terms.
                    TLAInfo tlaInfo = new TLAInfo(termsEnum.term().utf8ToString(),
                            payloadContent.typePattern,
                            termsEnum.docFreq(),
                            termsEnum.totalTermFreq());
                    tlaInfo.setPatternSetName(payloadContent.patternSetName);
                    tlaInfo.setDocId(idoc);
                    tlaInfo.setUserDocId(userDocid);
                    tlaInfo.setName(payloadContent.namePattern);

                    tlaInfo.setStartOffset(startOffset);
                    tlaInfo.setEndOffset(endOffset);
                    // The third payload field must be a decimal integer: if it is missing,
                    // parseInt throws NumberFormatException, which is not turned into a
                    // StorageException.
                    tlaInfo.setOutputRank(Integer.parseInt(payloadContent.outputRank));

                    // Offsets index the stored content directly, so they must lie within its
                    // length.
                    String matchingText = docText.substring(startOffset, endOffset);
                    tlaInfo.setText(matchingText);

                    tlaInfo.addTermsFromTermPattern(termsEnum.term().utf8ToString());
                    tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);
                    ltlainfos.add(tlaInfo);
                }
            }
            // Without original order the list stays in term-vector order, grouped by term text
            // and, within a term, by position; with it, occurrences are sorted by start offset.
            if (bOriginalOrder == true) {
                Collections.sort(ltlainfos, TLAInfo.StartOffsetComparator);
            }
            return ltlainfos.iterator();
        } catch (IOException e) {
            throw new StorageException("error ... ");
        }
    }

    public Iterator<TLAInfo> getTLAInfosByDoc(boolean bOriginalOrder) throws StorageException {
        return new Iterator<TLAInfo>() {
            // Walks Lucene ids 0 to maxDoc-1 lazily without checking live docs, and flattens each
            // document's occurrences into one stream.
            int docid = 0;
            Iterator<TLAInfo> itTLAinfoCurrentDoc = null;

            @Override
            public boolean hasNext() {
                // The current document's iterator is drained before the next document is loaded.
                if (itTLAinfoCurrentDoc != null) {
                    if (itTLAinfoCurrentDoc.hasNext()) {
                        return true;
                    }
                }
                // Documents with no occurrences are passed over in this loop: if docs 3 and 4 have
                // no term vector, one hasNext() call loads docs 3, 4 and 5 and leaves docid at 6.
                while (docid < indexReader.maxDoc() && (itTLAinfoCurrentDoc == null || itTLAinfoCurrentDoc.hasNext() == false)) {
                    try {
                        itTLAinfoCurrentDoc = getTLAInfosByDoc(docid, bOriginalOrder);
                    } catch (StorageException e) {
                        e.printStackTrace();
                    }
                    docid++;
                }
                if (itTLAinfoCurrentDoc != null) {
                    if (itTLAinfoCurrentDoc.hasNext()) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public TLAInfo next() {
                // Must follow a hasNext() that returned true; if called first, itTLAinfoCurrentDoc
                // is still null.
                return itTLAinfoCurrentDoc.next();
            }

            @Override
            public void remove() {
            }

        };
    }

    public Iterator<TLAInfo> getTlas() throws StorageException {
        try {
            return new Iterator<TLAInfo>() {
                // These fields are set up when the iterator is built, so an IOException from
                // getTerms reaches the outer catch and becomes a StorageException.
                Terms terms = MultiTerms.getTerms(getIndexReader(), "content");
                TermsEnum currentTermEnum = terms == null ? null : terms.iterator();

                @Override
                public boolean hasNext() {
                    // An index without "content" terms gives an empty iterator.
                    if (currentTermEnum == null) return false;
                    try {
                        // hasNext() itself advances the term enum, so it must be called exactly
                        // once before each next(): a second hasNext() skips a term, and next()
                        // without hasNext() reads the term last moved to again.
                        return currentTermEnum.next() != null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override
                public TLAInfo next() {
                    try {
                        PostingsEnum docs;
                        docs = currentTermEnum.postings(null);
                        docs.nextDoc();

                        // Metadata, document id and user id come from the first position of the
                        // first document that holds the term; other documents holding it show only
                        // in the frequencies.
                        PostingsEnum currDocsAndPositions = currentTermEnum.postings(null, PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);
                        currDocsAndPositions.nextDoc();
                        currDocsAndPositions.nextPosition();

                        PayloadContent payloadContent = new PayloadContent();
                        if (currDocsAndPositions.getPayload() != null) {
                            String payload = currDocsAndPositions.getPayload().utf8ToString();
                            payloadContent.readPayloadString(payload);
                        }

                        TLAInfo tlaInfo = new TLAInfo(currentTermEnum.term().utf8ToString(),
                                payloadContent.typePattern,
                                currentTermEnum.docFreq(),
                                currentTermEnum.totalTermFreq());
                        tlaInfo.setPatternSetName(payloadContent.patternSetName);
                        tlaInfo.setDocId(currDocsAndPositions.docID());
                        tlaInfo.setName(payloadContent.namePattern);

                        Document doc = indexSearcher.doc(currDocsAndPositions.docID());
                        String userDocid = doc.get("userdocid");
                        // Same 1-based fallback user id as in getTLAInfosByDoc.
                        if (userDocid == null || userDocid.isEmpty()) userDocid = Integer.toString(currDocsAndPositions.docID()+1);
                        tlaInfo.setUserDocId(userDocid);

                        tlaInfo.addTermsFromTermPattern(currentTermEnum.term().utf8ToString());
                        tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);
                        return tlaInfo;
                    } catch (IOException e) {
                        // An IOException here yields a null element instead of ending the
                        // iteration.
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void remove() {
                }
            };
        } catch (IOException e) {
            throw new StorageException("error while computing top most frequent tls (no results)");
        }
    }

    /**
     * Verifies if tls with type pattern meets the constraints imposed by config
     *
     * @param typePattern
     * @param config
     * @return
     * @throws IOException
     */
    private boolean isValidType(
            String typePattern,
            TLATopMostFreqConfig config)
            throws IOException {
        // Only the type pattern is checked here; frequency limits are applied by the caller.
        if (!config.isValidTypePattern(typePattern)) {
            return false;
        }
        return true;
    }

    /**
     * Returns a page of the documents matching the lucene query, each with its best highlight.
     *
     * @param commonContentField
     * @param maxPerPage
     * @param pageNum
     * @param luceneQuery
     * @return
     * @throws StorageException
     */
    public PagedResult<DocInfo> getDocs(String commonContentField, int maxPerPage, int pageNum,
                                        Query luceneQuery) throws StorageException {
        // Delegates with no text sort, so pages follow Lucene's relevance order.
        return getDocs(commonContentField, maxPerPage, pageNum, luceneQuery, DocTextSort.NONE);
    }

    public PagedResult<DocInfo> getDocs(String commonContentField, int maxPerPage, int pageNum,
                                        Query luceneQuery, DocTextSort sort) throws StorageException {
        // A new searcher over the current reader is built for each call, separate from the shared
        // indexSearcher.
        IndexSearcher searcher = new IndexSearcher(indexReader);
        // The leadterm extraction index is opened on each call to tag concepts in highlights; it
        // is closed at the end of the successful path.
        ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(parent, "leadterm");
        extractedtermIndexReader.open();
        try {
            // All hits are collected, with n set to Integer.MAX_VALUE, because the sorted path
            // ranks every match.
            TopDocs hits = searcher.search(luceneQuery, Integer.MAX_VALUE);
            List<DocInfo> docs = new ArrayList<DocInfo>();

            // Without a text sort only the requested page is highlighted; nthdoc is the 1-based
            // rank, so maxPerPage 10 and pageNum 2 cover ranks 11 to 20, i.e. scoreDocs[10..19],
            // stopping early at the last hit.
            if(sort == null || sort == DocTextSort.NONE) {
                for (int nthdoc = (pageNum - 1) * maxPerPage + 1; nthdoc <= maxPerPage * pageNum && nthdoc <= hits.totalHits.value; nthdoc++) {
                    int docid = hits.scoreDocs[nthdoc - 1].doc;
                    Document doc = searcher.doc(docid);
                    String taDocId = doc.get("docid");

                    String userDocid = doc.get("userdocid");
                    if (userDocid == null || userDocid.isEmpty()) userDocid = Integer.toString(docid + 1);

                    String besthl = null;
                    // Best-highlight HTML with concept tagging, not JSON.
                    besthl = getDocTextByLuceneDocId("content", docid, luceneQuery,
                            true, false, true, extractedtermIndexReader);

                    DocInfo docInfo = new DocInfo();
                    docInfo.setBesthl(besthl);
                    docInfo.setDocid(taDocId);
                    docInfo.setRank(nthdoc);
                    docInfo.setUserDocid(userDocid);
                    docs.add(docInfo);
                }
            } else {
                // Sorting by text means every hit is highlighted first, so the cost grows with the
                // number of hits, not with the page size.
                List<DocFragment> documents = new ArrayList<DocFragment>();
                for(int i = 0; i < hits.totalHits.value; i ++) {
                    int luceneDocId = hits.scoreDocs[i].doc;
                    Document doc = searcher.doc(luceneDocId);
                    String hightlightedTextSnippet = getDocTextByLuceneDocId("content", luceneDocId, luceneQuery,
                            true, false, true, extractedtermIndexReader);
                    String taDocId = doc.get("docid");
                    String userDocid = doc.get("userdocid");
                    if (userDocid == null || userDocid.isEmpty()) userDocid = Integer.toString(luceneDocId + 1);
                    DocFragment docFragment = new DocFragment(hightlightedTextSnippet,
                            luceneDocId, taDocId, userDocid);
                    documents.add(docFragment);
                }
                // Fragments are compared with the English comparator whatever the document
                // language.
                Comparator<DocFragment> comparator = DocFragmentComparatorFactory.getComparator(sort, Language.en);
                Collections.sort(documents, comparator);
                // Same 1-based rank window as above, now over the sorted list; the rank reflects
                // the sorted position, not relevance.
                for(int nthdoc = (pageNum - 1) * maxPerPage + 1; nthdoc <= maxPerPage * pageNum && nthdoc <= hits.totalHits.value; nthdoc++) {
                    DocFragment frag = documents.get(nthdoc-1);
                    DocInfo docInfo = new DocInfo();
                    docInfo.setBesthl(frag.getTextWithTags());
                    docInfo.setDocid(frag.getTaDocId());
                    docInfo.setRank(nthdoc);
                    docInfo.setUserDocid(frag.getUserDocId());
                    docs.add(docInfo);
                }
            }

            // Ceiling division: 25 hits at 10 per page give (25+9)/10 = 3 pages and 20 hits give
            // 2; maxPerPage must be positive.
            int totalPage = (int) ((hits.totalHits.value + maxPerPage - 1) / maxPerPage);
            PagedResult<DocInfo> pagedresult = new PagedResult<DocInfo>((int)hits.totalHits.value, maxPerPage, pageNum, totalPage);
            pagedresult.setList(docs);

            extractedtermIndexReader.close();

            return pagedresult;
        } catch (IOException e) {
            throw new StorageException(e);
        }

    }

    /**
     * Returns the lucene doc id of the nth document matching the lucene query, or -1 if there are fewer hits.
     *
     * @param nthdoc
     * @param luceneQuery
     * @return
     * @throws StorageException
     */
    public int getLuceneDocId(int nthdoc, Query luceneQuery) throws StorageException {
        IndexSearcher searcher = new IndexSearcher(indexReader);
        TopDocs hits = null;

        try {
            // Only the first nthdoc hits are collected, which is enough to reach the requested
            // rank; nthdoc is 1-based.
            hits = searcher.search(luceneQuery, nthdoc);
        } catch (IOException e) {
            throw new StorageException(e);
        }

        // -1 marks a rank past the number of hits.
        int nbhits = (int) hits.totalHits.value;
        if (nbhits < nthdoc) {
            return -1;
        }
        int id = hits.scoreDocs[nthdoc - 1].doc;

        return id;
    }

    public String getDocTextFastByLuceneDocId(String fieldName, int docId,
                                              String termPattern, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        // Reads the text (falling back to the leadterm index) and snippets the first occurrence of
        // termPattern found in this index's term vector for the document.
        String doctext = getDocTextByLuceneDocId(fieldName, docId, leadtermIndexReader);
        return getPatternSnippetByLuceneDocId(docId, doctext, termPattern);
    }

    public String getDocTextByTAdocId(String fieldName, long taDocId, Query luceneQuery,
                                      boolean besthighlight, boolean bJsonMode, boolean tagConcepts,
                                      ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {

        // An unknown TA id gives an empty string.
        Doc_DocId doc_docId = getLuceneDocFromTAdocId(taDocId);
        if (doc_docId == null) {
            return "";
        }

        return getDocTextByLuceneDocId(fieldName, doc_docId.docId, luceneQuery,
                besthighlight,
                bJsonMode, tagConcepts, leadtermIndexReader);
    }

    /**
     * Returns the text of the given lucene document with the query hits (and optionally concepts)
     * marked up, either as HTML markup or as JSON.
     *
     * @param fieldName
     * @param docId
     * @param luceneQuery
     * @param besthighlight
     * @param bJsonMode
     * @param tagConcepts
     * @param leadtermIndexReader
     * @return String content field
     * @throws StorageException
     */
    public String getDocTextByLuceneDocId(String fieldName, int docId,
                                          Query luceneQuery, boolean besthighlight,
                                          boolean bJsonMode,
                                          boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
        String result = "";

        // -1, which getLuceneDocId returns for a missing rank, yields an empty string.
        if (docId == -1) {
            return "";
        }

        DocMatches matchesForJson = null;
        // JSON mode collects DocMatch entries instead of MatchInfo markup pairs; below, the two
        // modes exclude each other.
        if (bJsonMode) {
            matchesForJson = new DocMatches();
        }
        String doctext;
        try {
            doctext = getDocTextByLuceneDocId(fieldName, docId, leadtermIndexReader);

            // With no text, or an empty index, the text is returned without markup: HTML-encoded,
            // or wrapped as {"text": ...} in JSON mode.
            if (doctext == null || indexReader.maxDoc() == 0) {
                if (matchesForJson != null) {
                    JSONObject json = new JSONObject();
                    json.put("text", doctext == null ? "" : doctext);
                    try {
                        return json.serialize(false);
                    } catch (IOException e) {
                        throw new StorageException("getDocTextByLuceneDocId error", e);
                    }
                } else {
                    return doctext == null ? "" : XMLUtils.encodeHTMLCharacters(doctext);
                }
            }

            //original highlighting stuff
            if (besthighlight) {
                // Best-highlight mode first tries Lucene's fragment highlighter; only when that
                // yields nothing does it fall through to whole-text markup, which is later cut to
                // the sentences around the hits.
                String besthl = getDocTextBestHighlightByLucenedDocId(indexSearcher.getIndexReader(),
                        docId, doctext, luceneQuery, leadtermIndexReader, tagConcepts);
                if (!besthl.isEmpty()) {
                    return besthl + "\n";
                }
            }

            List<MatchInfo> matchInfos = new ArrayList<MatchInfo>();

            // Replays the "content" term vector as a token stream with offsets; with no such
            // vector the result is the empty string.
            TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(indexSearcher.getIndexReader(), docId, "content");
            if (tokenStream == null) {
                return result;
            }

            OffsetAttribute offsetAttribute = tokenStream.addAttribute(OffsetAttribute.class);
            CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
            tokenStream.addAttribute(PositionIncrementAttribute.class);

            // reset() is required before a Lucene token stream is consumed.
            tokenStream.reset();

            // QueryScorer.init may return a wrapping stream, and then that stream is the one to
            // consume.
            QueryScorer scorer = new QueryScorer(luceneQuery);
            TokenStream newStream = scorer.init(tokenStream);
            if (newStream != null) {
                tokenStream = newStream;
            }

            // The scorer is given one fragment covering the whole text, so getTokenScore can be
            // read token by token.
            TextFragment currentFrag = new TextFragment(doctext, doctext.length(), doctext.length());
            scorer.startFragment(currentFrag);

            int firstHitStartOffset = -1;
            int firstHitEndOffset = -1;
            while (tokenStream.incrementToken()) {

                int startOffset = offsetAttribute.startOffset();
                int endOffset = offsetAttribute.endOffset();
                String hitText = charTermAttribute.toString();
                // A token is a hit when the scorer gives it a positive score, that is, when it
                // matches the query.
                boolean isHit = scorer.getTokenScore() > 0;
                if (isHit) {
                    // Only the first hit's span is kept; best-highlight mode later limits concept
                    // tags to it.
                    if (firstHitStartOffset == -1) {
                        firstHitStartOffset = startOffset;
                        firstHitEndOffset = endOffset;
                    }
                    // In JSON mode each hit becomes one DocMatch labelled "TLA", at absolute
                    // offsets.
                    if (matchesForJson != null) {
                        matchesForJson.add(new DocMatch(hitText, "TLA", "", startOffset, endOffset, isHit));
                    } else {
                        // Each hit becomes a begin/end pair at raw text offsets, which
                        // addMarkupToText turns into a hit span.
                        MatchInfo matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME,
                                MatchInfo.KindOfOffset.OFFSET_BEGIN, hitText, startOffset, null, true);
                        matchInfos.add(matchInfoBegin);
                        MatchInfo matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME,
                                MatchInfo.KindOfOffset.OFFSET_END, hitText, endOffset, null, true);
                        matchInfos.add(matchInfoEnd);
                    }
                }
            }
            // In best-highlight mode concepts are looked up only inside the first hit's span, with
            // offsets made relative to its start; otherwise they are looked up across the whole
            // document at absolute offsets. Neither does anything unless tagConcepts is true.
            if (besthighlight) {
                if (firstHitStartOffset > -1) {
                    prepareConceptsForHl(docId, firstHitStartOffset,
                            firstHitEndOffset, matchInfos, matchesForJson, leadtermIndexReader, tagConcepts);
                }
            } else {
                prepareConceptsForHl(docId, matchInfos, matchesForJson, leadtermIndexReader, tagConcepts);
            }
            if (matchesForJson == null) {
                // Markup covers the whole text; best-highlight mode then trims it to the sentences
                // around the hits and frames it with ellipses.
                result = addMarkupToText(doctext, matchInfos);

                if (besthighlight) {
                    return "..." + refineFragmentText(result) + "...\n";
                }
                return result;
            } else {
                // JSON output is {"text": raw text, "matches": hits and concepts}; the text is not
                // HTML-encoded here.
                JSONObject json = new JSONObject();
                json.put("text", doctext);
                json.put("matches", matchesForJson.toJSONObject());
                try {
                    return json.serialize(false);
                } catch (IOException e) {
                    throw new StorageException("getDocTextByLuceneDocId error", e);
                }
            }

        } catch (IOException e) {
            throw new StorageException(e);
        } catch (InvalidTokenOffsetsException e) {
            throw new StorageException(e);
        } catch (Exception e) {
            log.debug(e);
            throw new StorageException(e);
        }

    }

    /**
     * Returns the stored text of the given field, falling back to the leadterm index text.
     *
     * @param fieldName
     * @param docId
     * @return
     * @throws StorageException
     */
    public String getDocTextByLuceneDocId(String fieldName, int docId, ExtractionIndexReaderLucene leadtermIndexReader)
            throws StorageException {
        try {
            String doctext = null;

            int maxDoc = indexReader.maxDoc();

            // Stored text is read only for ids inside this index; ids out of range, or documents
            // without the field, fall back to the leadterm index.
            if (maxDoc > 0 && docId < maxDoc) {
                Document doc = indexSearcher.doc(docId);
                doctext = doc.get(fieldName);
            }

            if (doctext == null) {
                // This fallback path needs leadtermIndexReader; a failure there is wrapped as a
                // StorageException.
                doctext = leadtermIndexReader.getDocTextByLuceneDocId(docId);
            }

            return doctext;
        } catch (IOException e) {
            throw new StorageException(e);
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    /**
     ** Compute sum of occurrences of concepts from term freq vector
     ** @param docId
     ** @param includeOneSlots
     ** @return
     ** @throws StorageException
     */
    public int getSumNbOccForDoc(int docId, boolean includeOneSlots) throws StorageException {
        try {
            int sumNbOcc = 0;

            int maxDoc = indexReader.maxDoc();

            // An empty index or an id out of range gives 0 instead of an error.
            if (maxDoc == 0 || docId >= maxDoc) {
                 return sumNbOcc;
            }
            Terms terms = indexReader.getTermVector(docId, "content");
            if (terms == null || terms.size() == 0) {
                return sumNbOcc;
            }
            TermsEnum termsEnum = terms.iterator();
            if (termsEnum == null) {
                return sumNbOcc;
            }
            BytesRef term = null;
            while ((term = termsEnum.next()) != null) {
                // When includeOneSlots is false, only terms containing "_+_" are counted.
                if (!includeOneSlots && !(term.utf8ToString().contains("_+_"))) {
                    continue;
                }
                PostingsEnum docsEnum = termsEnum.postings(null);
                if (docsEnum == null) {
                    continue;
                }
                int docIdEnum;
                // Term-vector postings hold just this document, so this adds the term's frequency
                // in it once. Terms a (2 occurrences) and b_+_c (3) sum to 5, or to 3 when
                // includeOneSlots is false.
                while ((docIdEnum = docsEnum.nextDoc()) != Integer.MAX_VALUE) {
                    sumNbOcc += docsEnum.freq();
                }
            }
            return sumNbOcc;
        } catch (IOException e) {
            throw new StorageException("error while requesting term freq for doc id ="+docId);
        }

    }

    /**
     * Returns a snippet around the first occurrence of the term pattern in the document.
     *
     * @param documentText where concept should occur
     * @param iterator     iterator over terms of the document
     * @param termPattern  concept to snippet-ize
     * @return Text snippet with concept surrounded by span tags
     * @throws StorageException
     */
    public String getPatternSnippetByLuceneDocId(int luceneDocId, String documentText,
                                                 TermsEnum iterator, String termPattern)
            throws StorageException {
        try {
            BytesRef patternRef = new BytesRef(termPattern);

            // The iterator must range over the terms of the same document as documentText, like
            // one from makeIterator; an absent pattern gives "".
            if (!iterator.seekExact(patternRef)) {
                return "";
            }

            // Reuses the shared postings enum and stores the result back.
            PostingsEnum positionsEnum = iterator.postings(docsAndPositionsEnum, PostingsEnum.OFFSETS);
            docsAndPositionsEnum = positionsEnum;

            if (positionsEnum.nextDoc() == Integer.MAX_VALUE) {
                return "";
            }

            // Returns on the first position, so only the first occurrence in position order is
            // snippeted.
            for (int i = 0; i < positionsEnum.freq(); i++) {
                if (positionsEnum.nextPosition() == -1) {
                    break;
                }
                int startOffSet = positionsEnum.startOffset();
                int endOffSet = positionsEnum.endOffset();
                return getPatternSnippet(documentText, startOffSet, endOffSet);
            }
            return "";

        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    public String getPatternSnippetByLuceneDocId(int luceneDocId, String documentText, String termPattern)
            throws StorageException {
        // Builds the term-vector enum for the document and snippets the pattern's first
        // occurrence; makeIterator also leaves the enum in the termsEnum field.
        TermsEnum iterator = makeIterator(luceneDocId);
        return getPatternSnippetByLuceneDocId(luceneDocId, documentText, iterator, termPattern);
    }

    /**
     * Builds a snippet with the pattern text marked as hit, surrounded by its left and right contexts.
     *
     * @param documentText
     * @param startOffSet
     * @param endOffSet
     * @return
     */
    public static final String getPatternSnippet(String documentText, int startOffSet, int endOffSet) {
        // Offsets must satisfy 0 <= startOffSet <= endOffSet <= text length; each context is cut
        // at a sentence break, else at a word separator, else at a raw 40-character limit.
        String leftContext = getLeftContext(documentText, startOffSet);
        String rightContext = getRightContext(documentText, endOffSet);
        String patternText = documentText.substring(startOffSet, endOffSet);

        // Each part is encoded on its own, so the span tags are the only raw markup; trim removes
        // the whitespace that sentence cuts leave at the ends, such as the space after a full
        // stop.
        String snippet = XMLUtils.encodeHTMLCharacters(leftContext)
                + "<span class=\"hit\">"
                + XMLUtils.encodeHTMLCharacters(patternText)
                + "</span>"
                + XMLUtils.encodeHTMLCharacters(rightContext);
        return snippet.trim();
    }

    public TermsEnum makeIterator(int luceneDocId) throws StorageException {
        try {
            Terms termVector = indexReader.getTermVector(luceneDocId, "content");
            // A document without a term vector gets Lucene's empty enum, so a later seekExact just
            // fails instead of throwing.
            TermsEnum iterator = termVector == null ? TermsEnum.EMPTY : termVector.iterator();
            TLAIndexReaderLucene.this.termsEnum = iterator;
            return iterator;
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Utility to retrieve the left context for a hit within a document text.
     * <p>
     * The context is defined by the following rules:
     * <ul>
     * <li>if the hit is at the beginning of the sentence, i.e. whitespace word separators
     * before are less thn MAX_LEFT_CONTEXT_LENGTH, it begins at the beginning of the sentence.</li>
     * <li>else if a sub part of whitespace separated words of the context
     * (separated by <tt>WORD_SEPARATOR_CHAR</tt>) is less or equal to
     * <tt>MAX_LEFT_CONTEXT_LENGTH</tt>, it is returned (most matching strategy)</li>.
     * <li>else the raw context (size=<tt>MAX_LEFT_CONTEXT_LENGTH</tt>) is returned</li>
     * </ul>
     *
     * @param text               document text (starting with a sentence)
     * @param patternStartOffset pattern starting index in text
     * @return the left context up to (but not including) the hit pattern.
     */
    static String getLeftContext(String text, int patternStartOffset) {
        // First choice is the start of the sentence, found by looking back at most 300 characters
        // for the last sentence break.
        int beginOffSentence = getBeginOfSentence(text, patternStartOffset);
        if (beginOffSentence != -1) {
            return text.substring(beginOffSentence, patternStartOffset);
        }
        int leftContextStart = 0;
        int leftContextLength = 0;
        // Walks left from the hit start, and leftContextStart ends at the leftmost separator seen,
        // since each new one overwrites the last. Hit at 100 with no sentence break: indexes 100
        // down to 60 are checked; if the leftmost space among them is at 63 the context is
        // text[63,100), starting with that space, otherwise the raw text[60,100). A hit less than
        // 40 characters from the text start gets the whole prefix.
        for (int currOffset = patternStartOffset; currOffset > 0; currOffset--) {
            char c = text.charAt(currOffset);
            if (c == WORD_SEPARATOR_CHAR) {
                leftContextStart = currOffset;
            }
            if (leftContextLength >= MAX_LEFT_CONTEXT_LENGTH) {
                int startIndex = leftContextStart > 0 ? leftContextStart : patternStartOffset - leftContextLength;
                return text.substring(startIndex, patternStartOffset);
            }
            leftContextLength++;
        }
        //else
        return text.substring(0, patternStartOffset);
    }

    /**
     * Utility to retrieve the right context for a hit within a document text.
     * <p>
     * The context is defined by the following rules:
     * <ul>
     * <li>if the hit is at the ending of the sentence, i.e. whitespace word separators
     * before are less thn MAX_LEFT_CONTEXT_LENGTH, it ends at the end of the sentence.</li>
     * <li>else if a sub part of whitespace separated words of the context
     * (separated by <tt>WORD_SEPARATOR_CHAR</tt>) is less or equal to
     * <tt>MAX_RIGHT_CONTEXT_LENGTH</tt>, it is returned (most matching strategy).</li>
     * <li>else the raw context (size=<tt>MAX_RIGHT_CONTEXT_LENGTH</tt>) is returned</li>
     * </ul>
     *
     * @param text             document text (starting with a sentence)
     * @param patternEndOffset pattern ending index in text
     * @return the right context starting from (but not including) the hit pattern.
     */
    static String getRightContext(String text, int patternEndOffset) {
        // A sentence end anywhere after the hit takes precedence, with no length limit, so this
        // context can be far longer than 40 characters.
        int endOfSentence = getEndOfSentence(text, patternEndOffset);
        if (endOfSentence != -1) {
            return text.substring(patternEndOffset, endOfSentence);
        }
        int rightContextLength = 0;
        // text.length()-1 stands for "no separator seen", so a separator in the last character
        // counts as none.
        int rightContextEnd = text.length() - 1;
        // Starts one past the hit end, and rightContextEnd becomes the rightmost separator seen.
        // Hit ending at 50 with no sentence end after it: indexes 51 to 91 are checked; with the
        // last space there at 88 the context is text[50,88), otherwise text[50,90). When fewer
        // than 41 characters follow the hit, the whole rest is returned.
        for (int currOffset = patternEndOffset + 1; currOffset < text.length(); currOffset++) {
            char c = text.charAt(currOffset);
            if (c == WORD_SEPARATOR_CHAR) {
                rightContextEnd = currOffset;
            }
            if (rightContextLength >= MAX_RIGHT_CONTEXT_LENGTH) {
                int endIndex = rightContextEnd < text.length() - 1 ? rightContextEnd
                        : patternEndOffset + rightContextLength;
                return text.substring(patternEndOffset, endIndex);
            }
            rightContextLength++;
        }
        // else
        return text.substring(patternEndOffset);
    }

    private String getDocTextBestHighlightByLucenedDocId(IndexReader indexReader, int docId,
                                                         String doctext, Query luceneQuery,
                                                         ExtractionIndexReaderLucene leadtermIndexReader,
                                                         boolean tagConcepts)
            throws IOException, InvalidTokenOffsetsException, StorageException {

        StringBuilder result = new StringBuilder();
        QueryScorer queryScorer = new QueryScorer(luceneQuery);

        // The formatter marks hits in the fragments; its TAG_PATTERN later strips those marks so
        // that hits can be tagged again together with concepts.
        TLAHighlightFormatter hlformatter = new TLAHighlightFormatter();
        Highlighter highlighter = new Highlighter(
                hlformatter, queryScorer);
        // Without a term vector only "..." is returned, and the problem is logged.
        TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(indexReader, docId, "content");
        if (tokenStream == null) {
            result.append("...");
            log.error("No token stream for doc " + docId + ". Missing term vector?");
            return result.toString();
        }
        // Asks for up to 100 best fragments without merging neighbours; fragment bounds come from
        // the highlighter's default fragmenter, not from TLAFragmenter.
        TextFragment[] frag = highlighter.getBestTextFragments(tokenStream, doctext, false, 100);

        highlighter.setMaxDocCharsToAnalyze(doctext.length());

        Terms concepts = null;
        // Concepts come from the leadterm index's term vector under the same Lucene id, so both
        // indexes must number their documents alike.
        if(tagConcepts) {
            IndexSearcher xtrSearcher = leadtermIndexReader.getIndexSearcher();
            concepts = xtrSearcher.getIndexReader().getTermVector(docId, "content");
        }
        int minFragmentScore = 0;
        // Only fragments with a positive score, i.e. with at least one hit, are output; each gets
        // a leading "..." and an END_FRAGMENT marker.
        for (int j = 0; j < frag.length; j++) {
            if ((frag[j] != null)
                    && (frag[j].getScore() > minFragmentScore)) {
                result.append("...");
                String fragText = frag[j].toString();
                if(concepts == null) {
                    List<MatchInfo> hitInfos = new ArrayList<MatchInfo>();
                    // Without concepts the hit tags are stripped and rebuilt by addMarkupToText,
                    // so the fragment text is HTML-encoded the same way as other markup.
                    String fragTextPlain = prepareHitPatternForHlAndConceptTagging(fragText, hitInfos);
                    result.append(addMarkupToText(fragTextPlain, hitInfos));
                    result.append("END_FRAGMENT");
                } else {
                    // With concepts the fragment is first trimmed to whole sentences and then
                    // located in the full text: indexOf gives the first place its plain text
                    // occurs, and concepts inside that range are added at fragment-relative
                    // offsets.
                    fragText = refineFragmentText(fragText);
                    List<MatchInfo> matchInfos = new ArrayList<MatchInfo>();
                    String fragTextStripped = prepareHitPatternForHlAndConceptTagging(fragText, matchInfos);
                    int fragStartOffset = doctext.indexOf(fragTextStripped);
                    int fragEndOffset = fragStartOffset + fragTextStripped.length();
                    prepareConceptsForHl(concepts, fragStartOffset, fragEndOffset, matchInfos, null);
                    result.append(addMarkupToText(fragTextStripped, matchInfos));
                    result.append("END_FRAGMENT");
                }
            }
        }
        // Line breaks are removed before END_FRAGMENT becomes "...\n", so each fragment ends up on
        // one line as "...text...". An empty result tells the caller that no fragment scored.
        return result.toString().replace("\r\n", "").replace("\n", "").replace("END_FRAGMENT", "...\n");

    }

    /**
     * The sentence-start search looks back at most this many characters.
     */
    static int MAX_FRAGMENT_LENGTH_BACkWARD_SEARCH = 300;
    /**
     * A sentence break is a run of . ? or ! followed by whitespace, or a blank line (newline,
     * optional whitespace, newline).
     */
    static Pattern patternEndOfSentence = Pattern.compile("([\\.\\?!]+\\s)|(\\n\\s*\\n)");

    static final String END_SPAN = "</span>";
    static final String BEG_SPAN1 = "<span class=\"";
    static final String BEG_SPAN2 = "\">";

    static final String BEG_TOOLTIP1 = "<span class=\"tooltip\" title=\"";

    static final String BEG_TOOLTIP2 = "\">";

    /**
     * Trims the fragment to the sentence containing the first hit tag
     * and to the end of the sentence containing the last hit tag.
     *
     * @param doctext
     * @return
     */
    String refineFragmentText(String doctext) {
        // Moves the start to the sentence holding the first hit tag; a result of 0 or -1 (no break
        // found) leaves the start unchanged.
        int startSpanOffset = doctext.indexOf("<span class=\"hit\">");
        if (startSpanOffset != -1) { //present
            int startSentenceOffset = getBeginOfSentence(doctext, startSpanOffset);
            if (startSentenceOffset > 0) {
                doctext = doctext.substring(startSentenceOffset);
            }
        }
        // The end is cut at the first sentence break after the last closing span of any kind, not
        // just hit spans.
        int endSpanOffset = doctext.lastIndexOf("</span>");
        if (endSpanOffset != -1) { //present
            int endSentenceOffset = getEndOfSentence(doctext, endSpanOffset);
            if (endSentenceOffset > 0) {
                doctext = doctext.substring(0, endSentenceOffset);
            }
        }
        return doctext.trim();
    }

    /**
     * Get first position for last sentence before offset in text fragment
     *
     * @param doctext
     * @param offset
     * @return
     */
    private static int getBeginOfSentence(String doctext, int offset) {
        // Searches only the window [offset-300, offset), clipped at 0.
        int begin = 0;
        if (offset - MAX_FRAGMENT_LENGTH_BACkWARD_SEARCH > 0) {
            begin = offset - MAX_FRAGMENT_LENGTH_BACkWARD_SEARCH;
        }
        doctext = doctext.substring(begin, offset);

        Matcher matcher = patternEndOfSentence.matcher(doctext);
        int lastIndex = 0;
        // Keeps the last break in the window, the one nearest the offset.
        while (matcher.find()) {
            lastIndex = matcher.start();
        }
        // A break at window index 0 cannot be told apart from none and gives -1.
        if (lastIndex == 0) {
            return -1;
        }
        // Returns one past the break's first character: for "Hi. Cat" with offset 7 the break ". "
        // starts at 2, giving 3, so the sentence begins with the space, which the later trims
        // remove.
        return begin + lastIndex + 1;
    }

    /**
     * Get last position for first sentence break in text fragment, not exceeding end offset
     *
     * @param doctext
     * @param offset
     * @return
     */
    private static int getEndOfSentence(String doctext, int offset) {
        // At or past the end of the text, the offset itself is the end.
        if (offset >= doctext.length()) {
            return offset;
        }

        Matcher matcher = patternEndOfSentence.matcher(doctext.substring(offset));

        // Returns the position of the break's first character, so the punctuation is left out: in
        // "cat is big. Dog" from offset 3 the break is at 10, giving the context " is big".
        if (matcher.find()) {
            return offset + matcher.start();
        }

        return -1;
    }

    private String addMarkupToText(String text, List<MatchInfo> matchInfos) {
        int length = text.length();
        // encodedOffsets maps each raw offset 0..length to its place in the HTML-encoded text, so
        // tags land correctly even where characters grow when encoded; if the character at 1
        // encodes to 4 characters, offsets 0, 1 and 2 map to 0, 1 and 5.
        int[] encodedOffsets = new int[length + 1];
        StringBuilder str = new StringBuilder();
        int pos = 0;
        while (pos < length) {
            // Encodes whole code points, so both halves of a surrogate pair map to the start of
            // the encoded pair.
            int end = Math.min(pos + Character.charCount(text.codePointAt(pos)), length);
            for (int k = pos; k < end; k++) {
                encodedOffsets[k] = str.length();
            }
            str.append(XMLUtils.encodeHTMLCharacters(text.substring(pos, end)));
            pos = end;
        }
        encodedOffsets[length] = str.length();

        // Inserts do not update encodedOffsets, and each insert shifts everything after it, so
        // tags land correctly only when MatchInfo's natural order puts later offsets first. Every
        // offset must lie in 0..length.
        Collections.sort(matchInfos);

        for (MatchInfo matchInfo : matchInfos) {
            int offset = encodedOffsets[matchInfo.getOffset()];
            // Several inserts at one offset stack in reverse: each goes in front of the one
            // before, so the last one processed comes first in the output.
            if (matchInfo.getKindOfOffset() == MatchInfo.KindOfOffset.OFFSET_END) {
                if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME) {
                    assert matchInfo.isHit();
                    str.insert(offset, "</span>");
                } else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_CONCEPT) {
                    str.insert(offset, "</span>");
                } else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN) {
                    // A named pattern closes both its tooltip span and its outer pattern span,
                    // with a space between them.
                    str.insert(offset, "</span> </span>");
                }
                // A hit that is not a plain hit pattern gets an extra closing span inserted at the
                // same offset.
                if (matchInfo.isHit() && matchInfo.getKindOfMatch() != MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME)
                    str.insert(offset, END_SPAN);
            } else if (matchInfo.getKindOfOffset() == MatchInfo.KindOfOffset.OFFSET_BEGIN) {
                // Plain hits open with the hit class; named patterns open an outer pattern span
                // plus a tooltip whose title is "value - payload"; concepts open a span whose
                // class is the payload.
                if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME) {
                    assert matchInfo.isHit();
                    str.insert(offset, "<span class=\"hit\">");
                } else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN) {
                    str.insert(offset, "<span class=\"pattern\"><span class=\"tooltip\" title=\""
                            + XMLUtils.encodeHTMLCharacters(matchInfo.getValue()) + " - "
                            + XMLUtils.encodeHTMLCharacters(matchInfo.getPayload()) + "\">");
                } else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_CONCEPT) {
                    str.insert(offset, "<span class=\""
                            + XMLUtils.encodeHTMLCharacters(matchInfo.getPayload()) + "\">");
                }
                // Inserted after the element's opening tag at the same offset, so it lands in
                // front of it and the hit span encloses the pattern or concept span.
                if (matchInfo.isHit() && matchInfo.getKindOfMatch() != MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME)
                    str.insert(offset, "<span class=\"hit\">");

            }
        }

        return str.toString();
    }

    /**
     * Prepares and strip hit pattern fragment
     *
     * @param fragment
     * @param matchInfos
     */
    private String prepareHitPatternForHlAndConceptTagging(String fragment, List<MatchInfo> matchInfos) {
        // Strips the formatter's hit tags and records a begin/end pair for each hit at offsets in
        // the stripped text: with "x" followed by a tagged "cd", the stripped text starts "xcd"
        // and the pair sits at 1 and 3.
        Matcher m = TLAHighlightFormatter.TAG_PATTERN.matcher(fragment);

        StringBuilder strippedFragment = new StringBuilder();
        int startOffset = 0;

        while (m.find()) {
            int startOfTag = m.start();

            strippedFragment.append(fragment.substring(startOffset, startOfTag));

            String taggedText = m.group(1);
            // add before hit tag is added
            matchInfos.add(new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME,
                    MatchInfo.KindOfOffset.OFFSET_BEGIN, taggedText, strippedFragment.length(), "", true));

            strippedFragment.append(taggedText);

            matchInfos.add(new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME,
                    MatchInfo.KindOfOffset.OFFSET_END, taggedText, strippedFragment.length(), "", true));

            startOffset = m.end();
        }
        strippedFragment.append(fragment.substring(startOffset));
        return strippedFragment.toString();
    }

    private void prepareHitPatternForHl(String fragment, List<MatchInfo> matchInfos) {
        // Computes the same hit offsets as prepareHitPatternForHlAndConceptTagging without
        // building the stripped text; length tracks the position in the stripped text.
        Matcher m = TLAHighlightFormatter.TAG_PATTERN.matcher(fragment);

        int startOffset = 0;
        int length = 0;

        while (m.find()) {
            int startOfTag = m.start();

            length += startOfTag - startOffset;

            String taggedText = m.group(1);
            // add before hit tag is added
            matchInfos.add(new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME,
                    MatchInfo.KindOfOffset.OFFSET_BEGIN, taggedText, length, "", true));

            length += taggedText.length();

            matchInfos.add(new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME,
                    MatchInfo.KindOfOffset.OFFSET_END, taggedText, length, "", true));

            startOffset = m.end();
        }
    }

    private void prepareConceptsForHl(int id,
                                      List<MatchInfo> matchInfos, DocMatches matchesForJson,
                                      ExtractionIndexReaderLucene leadtermIndexReader, boolean tagConcepts)
            throws StorageException {
        // Full range: every concept occurrence, at absolute offsets since the range starts at 0.
        prepareConceptsForHl(id, 0, Integer.MAX_VALUE, matchInfos, matchesForJson, leadtermIndexReader, tagConcepts);
    }

    /**
     * Add concepts to all matches for text highlighting
     * <p>
     * (only those matches with occurrence offsets within [startLookingFromOffset,lastOffset] are handled.
     *
     * @param id                     lucene doc id
     * @param startLookingFromOffset
     * @param lastOffset
     * @param matchInfos             list of matches for output
     * @param matchesForJson         list of matches for output
     */
    private void prepareConceptsForHl(int id,
                                      int startLookingFromOffset, int lastOffset,
                                      List<MatchInfo> matchInfos,
                                      DocMatches matchesForJson,
                                      ExtractionIndexReaderLucene leadtermIndexReader,
                                      boolean tagConcepts)
            throws StorageException {
        // Concept tagging is opt-in; when it is off, the leadterm reader is not touched and may be
        // null.
        if (!tagConcepts) return;
        try {
            IndexSearcher xtrSearcher = leadtermIndexReader.getIndexSearcher();
            // Uses the leadterm index's term vector under the same Lucene id as this index's
            // document.
            Terms terms = xtrSearcher.getIndexReader().getTermVector(id, "content");

            // Documents without a term vector get no concept tags.
            if (terms == null) {
                return;
            }

            prepareConceptsForHl(terms, startLookingFromOffset, lastOffset, matchInfos, matchesForJson);
        } catch (IOException e) {
            throw new StorageException("prepareConceptsForHl: error while computing concepts for hl");
        }
    }

    /**
     * Adds concept matches within the offset range, with offsets relative to its start
     *
     * @param terms
     * @param startLookingFromOffset
     * @param lastOffset
     * @param matchInfos
     * @param matchesForJson
     * @throws IOException
     */
    private void prepareConceptsForHl(Terms terms, int startLookingFromOffset, int lastOffset,
                                      List<MatchInfo> matchInfos,
                                      DocMatches matchesForJson) throws IOException {
        if (terms == null) {
            return;
        }
        TermsEnum termsEnum = terms.iterator();
        BytesRef term = null;

        // Every term of the vector is a concept, and each of its positions is checked on its own.
        while ((term = termsEnum.next()) != null) {
            String value = term.utf8ToString();

            PostingsEnum positionsEnum = termsEnum.postings(null, PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);

            if (positionsEnum.nextDoc() == Integer.MAX_VALUE) {
                continue;
            }

            for (int i = 0; i < positionsEnum.freq(); i++) {
                if (positionsEnum.nextPosition() == -1) {
                    break;
                }
                PayloadContent payloadContent = new PayloadContent();
                if (positionsEnum.getPayload() != null) {
                    payloadContent.readPayloadString(positionsEnum.getPayload().utf8ToString());
                }
                int startOffset = positionsEnum.startOffset();
                int endOffset = positionsEnum.endOffset();

                // Only occurrences lying wholly inside [startLookingFromOffset, lastOffset] are
                // kept.
                if (startOffset >= startLookingFromOffset
                        && endOffset <= lastOffset) {

                    // The class label is the type pattern when the payload has four fields, else
                    // the pattern set name.
                    String typePattern = payloadContent.typePattern != null
                            ? payloadContent.typePattern : payloadContent.patternSetName;

                    // Offsets are made relative to the range start: a range starting at 100 and a
                    // concept at 120..125 give 20..25.
                    int startOffsetInFragment = startOffset - startLookingFromOffset;
                    int endOffSetInFragment = endOffset - startLookingFromOffset;

                    // Concepts are not hits; only query matches set the hit flag.
                    MatchInfo matchInfoBegin = new MatchInfo(
                            MatchInfo.KindOfMatch.MATCH_CONCEPT,
                            MatchInfo.KindOfOffset.OFFSET_BEGIN,
                            value, startOffsetInFragment, typePattern, false);
                    matchInfos.add(matchInfoBegin);
                    MatchInfo matchInfoEnd = new MatchInfo(
                            MatchInfo.KindOfMatch.MATCH_CONCEPT,
                            MatchInfo.KindOfOffset.OFFSET_END,
                            value, endOffSetInFragment, typePattern, false);
                    matchInfos.add(matchInfoEnd);
                    if (matchesForJson != null) {
                        matchesForJson.add(new DocMatch(value, value, typePattern, startOffsetInFragment, endOffSetInFragment, false));
                    }
                }
            }
        }
    }

    private void preparePatternNamesForHL(IndexSearcher searcher, Query boolQuery, int docid,
                                          List<MatchInfo> matchInfos, String doctext) throws IOException {
        // Builds named-pattern begin/end pairs for every occurrence in the document, labelled with
        // the payload's name pattern, then flags as hits those whose start or end offset matches a
        // query-matching token.
        Terms terms = searcher.getIndexReader().getTermVector(docid, "content");

        if (terms == null) {
            return;
        }

        // Keyed by raw offset; a later occurrence at the same offset replaces the earlier one in
        // the map, so only the later one can be flagged.
        Map<Integer, MatchInfo> endOffsetToMatchInfo = new HashMap<Integer, MatchInfo>();

        Map<Integer, MatchInfo> startOffsetToMatchInfo = new HashMap<Integer, MatchInfo>();

        TermsEnum termsEnum = terms.iterator();
        BytesRef term = null;

        while ((term = termsEnum.next()) != null) {
            String value = term.utf8ToString();

            PostingsEnum positionsEnum = termsEnum.postings(null, PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);

            if (positionsEnum.nextDoc() == Integer.MAX_VALUE) {
                continue;
            }

            for (int i = 0; i < positionsEnum.freq(); i++) {
                if (positionsEnum.nextPosition() == -1) {
                    break;
                }
                PayloadContent payloadContent = new PayloadContent();
                if (positionsEnum.getPayload() != null) {
                    String payload = positionsEnum.getPayload().utf8ToString();
                    payloadContent.readPayloadString(payload);
                }

                int startOffset = positionsEnum.startOffset();
                int endOffset = positionsEnum.endOffset();

                MatchInfo matchInfoBegin = new MatchInfo(
                        MatchInfo.KindOfMatch.MATCH_PATTERN,
                        MatchInfo.KindOfOffset.OFFSET_BEGIN,
                        value, startOffset, payloadContent.namePattern, false);
                matchInfos.add(matchInfoBegin);
                MatchInfo matchInfoEnd = new MatchInfo(
                        MatchInfo.KindOfMatch.MATCH_PATTERN,
                        MatchInfo.KindOfOffset.OFFSET_END,
                        value, endOffset, payloadContent.namePattern, false);
                matchInfos.add(matchInfoEnd);

                endOffsetToMatchInfo.put(endOffset, matchInfoEnd);
                startOffsetToMatchInfo.put(startOffset, matchInfoBegin);
            }
        }

        // The token stream is built from the same term vector, then reset and passed through
        // QueryScorer as in getDocTextByLuceneDocId.
        TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(searcher.getIndexReader(),
                docid, "content");

        OffsetAttribute offsetAttribute = tokenStream.addAttribute(OffsetAttribute.class);
        tokenStream.addAttribute(PositionIncrementAttribute.class);

        tokenStream.reset();

        QueryScorer scorer = new QueryScorer(boolQuery);
        TokenStream newStream = scorer.init(tokenStream);
        if (newStream != null) {
            tokenStream = newStream;
        }
        TextFragment currentFrag = new TextFragment(doctext, doctext.length(), doctext.length());
        scorer.startFragment(currentFrag);

        while (tokenStream.incrementToken()) {
            int startOffset = offsetAttribute.startOffset();
            int endOffset = offsetAttribute.endOffset();
            boolean isHit = scorer.getTokenScore() > 0;

            // Begin and end are flagged separately: a hit token that matches only a pattern's
            // start flags just its begin info.
            if (isHit) {
                MatchInfo startInfo = startOffsetToMatchInfo.get(startOffset);
                if (startInfo != null) {
                    startInfo.setHit(true);
                }
                MatchInfo endInfo = endOffsetToMatchInfo.get(endOffset);
                if (endInfo != null) {
                    endInfo.setHit(true);
                }
            }
        }
    }

    /**
     * Returns document record (tla) with its text and, for the leadtermpattern index, its terms and types
     *
     * @param id
     * @return
     * @throws StorageException
     */
    public DocumentRecord getDocumentRecord(int id) throws StorageException {
        boolean isEmpty = false;
        // Only the leadtermpattern index collects terms and types; other indexes return empty
        // sets.
        boolean isTermIndex = indexName == "leadtermpattern";
        Set<String> termSet = new HashSet<String>();
        Set<String> typeSet = new HashSet<String>();

        Document doc;
        try {
            doc = getIndexReader().document(id);

            // A document without a term vector is marked empty but is still returned with its
            // stored fields.
            Terms terms = indexReader.getTermVector(id, "content");
            if (terms == null) {
                isEmpty = true;
            } else {
                TermsEnum currentTermEnum = null;
                currentTermEnum = terms.iterator();

                while (currentTermEnum.next() != null) {
                    String form = currentTermEnum.term().utf8ToString();
                    if (isTermIndex) {
                        termSet.add(form);
                        // The type comes from the payload of the first position of each term in
                        // this document.
                        PostingsEnum currDocsAndPositions = currentTermEnum.postings(null, PostingsEnum.PAYLOADS | PostingsEnum.OFFSETS);
                        currDocsAndPositions.nextDoc();
                        currDocsAndPositions.nextPosition();

                        BytesRef payload = currDocsAndPositions.getPayload();
                        if (payload != null) {
                            PayloadContent payloadContent = new PayloadContent();
                            payloadContent.readPayloadString(payload.utf8ToString());
                            if (payloadContent.typePattern != null) {
                                typeSet.add(payloadContent.typePattern);
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            throw new StorageException("error while requesting doc text for doc id =" + id);
        }
        // Both the stored "content" and "docid" fields are required here.
        DocumentRecord docRecord = new DocumentRecord(id, doc.getField("content").stringValue(), doc.getField("docid").stringValue(), isEmpty);
        docRecord.setTerms(termSet);
        docRecord.setTypes(typeSet);
        return docRecord;
    }

    //Iterator over the document records of the live documents
    private class DocumentTextIterator implements Iterator<DocumentRecord> {
        /**
         * Next Lucene id to look at; hasNext moves it past deleted documents.
         */
        protected int docId = 0;
        Bits liveDocs = null;

        DocumentTextIterator() throws StorageException {
            // Null when the index has no deletions, in which case every id below maxDoc is live.
            liveDocs = MultiBits.getLiveDocs(indexReader);
        }

        @Override
        public boolean hasNext() {
            // hasNext only moves past deleted ids, so calling it again does no harm; next() must
            // follow it, or it may read a deleted id.
            while (liveDocs != null && docId < indexReader.maxDoc() && !liveDocs.get(docId)) {
                docId++;
            }
            return docId < indexReader.maxDoc();
        }

        @Override
        public DocumentRecord next() {
            DocumentRecord record = null;
            try {
                // A failing document yields a null element, with the error printed to stderr, and
                // iteration goes on.
                record = getDocumentRecord(docId);
            } catch (StorageException e) {
                e.printStackTrace();
            }
            docId++;
            return record;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    public Iterator<DocumentRecord> getDocumentRecords() throws StorageException {
        return new DocumentTextIterator();
    }

    public int getNbLiveDocs() {
        // numDocs leaves out deleted documents, unlike the maxDoc used by the iterators.
        return indexReader.numDocs();
    }

    //get Lucene Doc from TAdocid
    private Doc_DocId getLuceneDocFromTAdocId(long taDocId) throws StorageException {
        try {
            // The TA id is looked up as its decimal string in the indexed "docid" field, so 42
            // matches the term "42".
            PostingsEnum postings = MultiTerms.getTermPostingsEnum(indexReader,
                    "docid",
                    new BytesRef(Long.toString(taDocId)));
            int luceneDocNum;
            // The first matching document is used; null means no document has that id.
            if (postings == null || (luceneDocNum = postings.nextDoc()) == Integer.MAX_VALUE) {
                return null; //bad taDocId
            }
            Document doc = indexReader.document(luceneDocNum);
            if (doc == null) {
                return null; //bad docId
            }
            return new Doc_DocId(doc, luceneDocNum);
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }
}

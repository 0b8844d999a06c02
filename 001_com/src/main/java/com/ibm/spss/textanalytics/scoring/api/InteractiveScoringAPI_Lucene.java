/*
 * Scores the documents stored in a Lucene repository against a category model, then answers
 * queries about the stored matches. scoreCategories derives working directories from the
 * repository path and builds an SPSSML model. It scores each record and writes category and
 * descriptor hits through a document-match writer, and can also rank documents per category by
 * confidence. Query methods count matching documents over category trees, using two LRU caches, or
 * build paged tables of category pairs that share documents. Readers and writers are lazily
 * created fields shared by all methods; close() releases them, and a later call reopens them.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.NbDocStats;
import com.ibm.spss.textanalytics.extractor.RecordLucene;
import com.ibm.spss.textanalytics.extractor.RecordReaderLucene;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceWriterLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.scoring.DocMatchInfo;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReader;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriter;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriterLucene;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.ibm.spss.textanalytics.scoring.SPSSTextScorer;
import com.ibm.spss.textanalytics.scoring.ScoreDoc;
import com.ibm.spss.textanalytics.scoring.ScoreRecord;
import com.ibm.spss.textanalytics.scoring.ScoreResult;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.utils.MapUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.apache.lucene.index.IndexWriterConfig;

public class  InteractiveScoringAPI_Lucene implements InteractiveScoringAPI {
    private static final Logger logger = LogManager.getLogger(InteractiveScoringAPI_Lucene.class.getName());


    public InteractiveScoringAPI_Lucene(){}
    /**
     * Stores the storage directory that the lazily created readers use. Several public methods
     * overwrite it, so the most recent call decides which repository a newly created reader opens.
     */
    public InteractiveScoringAPI_Lucene(String repository){
        this.repository = repository;
    }

    // Member variables.
    private DocumentMatchReader documentMatchReader;
    private DocumentMatchWriter documentMatchWriter;
    /**
     * Optional secondary index from descriptor to matching docIds. It is only created while
     * USE_DESCRIPTOR_MATCH_INDEX holds, and it buffers docIds during one scoring run until
     * closeDescriptorMatchManager flushes them.
     */
    private DescriptorMatchManager descriptorMatchManager;
    private ExtractionReaderLucene extractionReader;
    private TLAReaderLucene tlaReader;
    private CategoryReaderLucene categoryReader;
    /**
     * Storage directory handed to every reader created on demand. A reader that already exists
     * keeps the path it was built with until close() sets it back to null.
     */
    private String repository;

    public static final String INTERACTIVESCORING_WORKDIR_NAME = "interactiveScoring";
    public static final String EXTRACTION_WORKINGDIR_NAME = "tadirector-tads";
    private String interactiveScoringWorkingDirectory;
    private String extractionWorkingDirectory;

    private String documentEncoding = "UTF-8";

    /**
     * Static, so it is shared by every instance of this class; scoreDocuments clears it before
     * each run.
     */
    private static Set<String> descriptorsSeen = new HashSet<String>();

    CategoryBuilderAPI_Lucene categoryStore = new CategoryBuilderAPI_Lucene();

    /**
     * Opens the reader before the writer. Both calls also set repository to storageDir.
     */
    public void createReaderWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException
    {
        createDocumentMatchReader(storageDir);
        createDocumentMatchWriter(storageDir, openMode);
    }
    /**
     * The writer object is built once and reused, but open is called on every invocation with the
     * given mode. The scoring paths pass CREATE, so a new scoring run starts the match index
     * afresh.
     */
    public void createDocumentMatchWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException
    {
    	this.repository = storageDir;
    	if (documentMatchWriter == null) documentMatchWriter = new DocumentMatchWriterLucene(storageDir);
    	documentMatchWriter.open(openMode);
    }
    public void createDocumentMatchReader(String storageDir) throws StorageException
    {
    	this.repository = storageDir;
    	if (documentMatchReader == null)
    		documentMatchReader = new DocumentMatchReaderLucene(storageDir);
    	documentMatchReader.open();
    }
    
    /**
     * The storage path is set only when the reader is first built. A repository change therefore
     * reaches this reader only after close() has set the field to null.
     */
    public void createExtractionReader()  throws StorageException
    {
    	if (getExtractionReader() == null)
    	{
    		setExtractionReader(new ExtractionReaderLucene());
    		getExtractionReader().setStoragePath(repository);
    	}
    	getExtractionReader().open();
    }
    /**
     * Returns false and builds no reader when the "leadtermpattern" index is absent.
     * calculateRelevance uses this flag to skip pattern occurrence counts.
     */
    public boolean createTLAReader()  throws StorageException
    {
    	if (!StorageManagerLucene.indexExists(repository, "leadtermpattern")) return false;
    	
    	if (getTlaReader() == null)
    	{
    		setTlaReader(new TLAReaderLucene());
    		getTlaReader().setStoragePath(repository);
    	}
		getTlaReader().open();	
		return true;
    }
    
    public void createCategoryReader() throws StorageException
    {
        if (categoryReader == null)
        {
            categoryReader = new CategoryReaderLucene(repository);
        }
        categoryReader.open();
    }
    
    /**
     * Closes every open component and sets the fields to null so that later create calls build
     * fresh ones. A StorageException from any close ends the sequence at that point: the exception
     * is logged and the method returns false instead of throwing.
     */
    public boolean close()
    {
        boolean result = true;
        try
        {
        
        	if (documentMatchReader != null) documentMatchReader.close();
        	if (documentMatchWriter != null) documentMatchWriter.close();
        	if (getExtractionReader() != null) getExtractionReader().close();
        	if (getTlaReader() != null) getTlaReader().close();
        	if (categoryReader != null) categoryReader.close();
        	documentMatchReader = null;
            documentMatchWriter = null;
            setExtractionReader(null);
            setTlaReader(null);
            categoryReader = null;
            
            if (descriptorMatchManager != null)
            	descriptorMatchManager.close();
            descriptorMatchManager = null; // it buffers the docIds of one scoring
        }
        catch(StorageException e)
        {
        	logger.error("Unable to close readers/writers: " + e);
        	result = false;
        }
        return result;
    }

    @Override
    public ScoreCategoriesResult scoreCategories(String repository, ScoreConfig scoreConfig, String linguisticResourcesSPSSML) throws InteractiveScoringAPIException
    {
        // Records the repository first, so every reader created during this call opens the same
        // storage directory.
        ScoreCategoriesResult result = new ScoreCategoriesResult(); 
    	this.repository = repository;

        // Working directories are derived from the repository path.
        File repositoryFile = new File(repository);
        Path repositoryAbsolutePath = repositoryFile.toPath();
        // Example: repository "/data/s/abc" gives rootdir "/data" and sessionId "abc". That yields
        // "/data/tmp/interactiveScoring-abc" and
        // "/data/tmp/tadirector-tads-abc/tads/xtr/textAnalytics/bin". The path needs at least two
        // parent levels, or getParent returns null.
        Path rootdir = repositoryAbsolutePath.getParent().getParent();
        Path sessionId = repositoryAbsolutePath.getFileName();
        interactiveScoringWorkingDirectory = rootdir.toString() +
                File.separator + "tmp" + File.separator + INTERACTIVESCORING_WORKDIR_NAME + "-" + sessionId;
        extractionWorkingDirectory = rootdir.toString() +
                File.separator+"tmp" + File.separator + EXTRACTION_WORKINGDIR_NAME + "-" + sessionId +
                File.separator + "tads" +  File.separator + "xtr" +  File.separator + "textAnalytics" +
                File.separator + "bin";
        logger.debug("InteractiveScoringWorkingDirectory: " + interactiveScoringWorkingDirectory);
        logger.debug("extractionWorkingDirectory: " + extractionWorkingDirectory);

        try
        {
        	// Statistics-only mode does no scoring and reads the counts from the extraction index.
        	// Empty documents are the total minus the non-empty ones, so 120 documents with 100
        	// non-empty give 20 empty.
        	if (scoreConfig.isDocumentStatisticsOnly())
        	{
        		createExtractionReader();
        		NbDocStats nbDocStats = extractionReader.getNbDocStats();
        		result.nbDocuments = nbDocStats.getNbDocs();
        		result.nbEmptyDocuments = nbDocStats.getNbDocs()-nbDocStats.getNbNonEmptyDocs();
        		result.nbDocumentsWithoutExtractedConcepts = nbDocStats.getNbNoConceptsExtractedDocs();
        		try {
        			// The uncategorized count comes from the matches stored by an earlier scoring
        			// run, minus documents that are in a category only through force-in.
        			int nbUncategorized = calculateNbUncategorizedDocs(nbDocStats.getNbNonEmptyDocs());
        			result.nbDocumentsUncategorized = nbUncategorized;
        		}
        		catch(StorageException e)
        		{
        			result.nbDocumentsUncategorized = nbDocStats.getNbNonEmptyDocs(); // this happens if categories have not yet been loaded
        		}
        		// This path returns early, so it closes its readers here.
        		close();
        		return result;
        	}
        	

        	ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();

        	// These two settings overwrite whatever the caller put in scoreConfig, so the exported
        	// model always uses this SPSSML version and the maximal term model.
        	scoreConfig.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
        	scoreConfig.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MAXIMAL);
        	logger.info("Building SPSSML ...");
        	long start = System.currentTimeMillis();

        	// Build SPSSML.
        	boolean debug = logger.isDebugEnabled();
        	// Debug dumps go to the parent of the interactive working directory, so that directory
        	// must exist for the write to succeed.
        	if(debug){ writeSpssmlToFile(linguisticResourcesSPSSML,"spssml_lingresources.xml"); }
        	String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, scoreConfig,
        			linguisticResourcesSPSSML, 1, Integer.MAX_VALUE);
        	if(debug){ writeSpssmlToFile(spssml,"spssml_debug.xml"); }
        	logger.info( (System.currentTimeMillis()-start) + " msec");

        	// Score.
        	scoreDocuments(scoreConfig, result, spssml, null, documentEncoding);
        	// Relevance reads the matches that scoreDocuments has just written, so it must run
        	// after scoring finishes.
        	if(scoreConfig.isCalculateRelevance())
        	{
        		calculateRelevance();
        	}
        }
        catch(CategoryAPIException e)
        { throw new InteractiveScoringAPIException(e); }
        catch(StorageException e)
        { throw new InteractiveScoringAPIException(e); }


        return result;
    }
    /**
     * Public mutable flag. initializeDescriptorMatchManager can only set it to false, so once a
     * large repository turns it off it stays off for this instance.
     */
    public boolean USE_DESCRIPTOR_MATCH_INDEX = true;
    public final static int MAX_NB_DOCS_FOR_DESCRIPTOR_MATCH_INDEX = 1000000;
    /**
     * Opens the extraction reader only to count documents and closes it right away; the field
     * keeps the closed reader, so a later createExtractionReader reopens it. The manager is built
     * once per instance and keeps the document count it was given at creation.
     */
    private void initializeDescriptorMatchManager() throws StorageException
    {
    	createExtractionReader();
    	int nbDocs = extractionReader.getNbDocs();
    	extractionReader.close();
    	if (nbDocs > MAX_NB_DOCS_FOR_DESCRIPTOR_MATCH_INDEX)
    	{
    		USE_DESCRIPTOR_MATCH_INDEX = false;
    	}
    	
    	if (USE_DESCRIPTOR_MATCH_INDEX)
    	{
    		if (descriptorMatchManager == null)
    		{
    			descriptorMatchManager = new DescriptorMatchManager(repository);
    			descriptorMatchManager.setNbDocs(nbDocs);
    		}
    	}
    }
    /**
     * Flushes the buffered descriptor-to-docId entries to Lucene before closing, because they are
     * not written during scoring. Without the flush the descriptor match index would miss this
     * run's data.
     */
    private void closeDescriptorMatchManager() throws StorageException
    {
    	if (USE_DESCRIPTOR_MATCH_INDEX)
    		if (descriptorMatchManager != null)
    		{
    			descriptorMatchManager.writeBufferToLucene();
    			descriptorMatchManager.close();
    		}
    }
    /**
     * Saves precomputed scores instead of running the scorer. Every ScoreDoc counts as a non-empty
     * document, and one without score records only raises the uncategorized count. Unlike
     * scoreDocuments, no __ROOT__, __UNCAT__ or __NOCON__ entries are written. The writer opens in
     * CREATE mode, and close() runs whether or not saving succeeds.
     */
    public void saveScoreDoc(Iterator<ScoreDoc> scoreDocIt, ScoreCategoriesResult result) throws InteractiveScoringAPIException
    {
        try
        {
            createDocumentMatchWriter(repository, IndexWriterConfig.OpenMode.CREATE);
            initializeDescriptorMatchManager();
            int nbNonEmptyDocuments = 0;

            while (scoreDocIt.hasNext())
            {
                ScoreDoc scoreDoc = scoreDocIt.next();
                nbNonEmptyDocuments++;
                Iterator<ScoreRecord> scoreRecordIt = scoreDoc.getScoreRecordsIterator();
                if (!scoreRecordIt.hasNext())
                {
                    result.nbDocumentsUncategorized++;
                    continue;
                }
                // no documents without extracted concepts: this is all taken care of during scoring
                writeScoreResult(documentMatchWriter, descriptorMatchManager, Long.toString(scoreDoc.getDocId()), scoreRecordIt);
            }
            result.nbDocuments = nbNonEmptyDocuments;
            closeDescriptorMatchManager();
        } catch (StorageException e) {
            throw new InteractiveScoringAPIException(e);
        } catch (Exception e2) {
            throw new InteractiveScoringAPIException(e2);
        } finally {
            close();
        }
    }

    /**
     * Writes a string as UTF-8 for debugging. An IOException is printed to standard error and not
     * thrown, so a failed dump never stops scoring.
     */
    private void writeSpssmlToFile(String spssml, String filename){
        Charset charset = Charset.forName("UTF-8");
        String fileName = interactiveScoringWorkingDirectory + File.separator + ".." + File.separator + filename;
        try {
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(fileName),
                            charset.newEncoder()));
            writer.write(spssml, 0, spssml.length());
            writer.close();
        } catch (IOException x) {
            System.err.format("IOException: %s%n", x);
        }
    }

    /**
     * Configures a scorer for interactive, record-by-record category scoring in the first module
     * language. It compiles the scorer once from the SPSSML, then streams every record from the
     * repository's record index through it. The matches of each non-empty document go into a
     * freshly created match index, and all readers and writers are closed afterwards.
     */
    private void scoreDocuments(ScoreConfig scoreConfig, ScoreCategoriesResult result, String spssml, String documentInputPath, String documentEncoding) throws InteractiveScoringAPIException
    {
        // Build SPSS Text Scorer.
        SPSSTextScorer scorer = new SPSSTextScorer();
        SPSSScoringParameter scoringParameter = new SPSSScoringParameter();
        scoringParameter.setInteractiveScoring(true);
        scoringParameter.setLanguage(scoreConfig.getModuleLanguages()[0]);
        scoringParameter.setModelType("Categories");
        scoringParameter.setScoringMode("Records");
        scoringParameter.setExcludedSubcategoriesDescriptors("Ignore");
        scoringParameter.setCategoryPath("Abbreviated");
        scorer.setRootDir(interactiveScoringWorkingDirectory);
        scorer.setExtractionWorkingDir(extractionWorkingDirectory);
        scorer.setScoringParameter(scoringParameter);
        scorer.setModuleLangs(scoreConfig.getModuleLanguages());

        RecordReaderLucene myRecordReader = null;
        try
        {
            // Create input stream out of SPSSML.
            InputStream is = new ByteArrayInputStream(spssml.getBytes("UTF-8"));
            scorer.setInputStream(is);

            scorer.setMode("interactive");

            System.out.print("Compiling ...");
            long start = System.currentTimeMillis();
            scorer.init("");
            System.out.println( (System.currentTimeMillis()-start) + " msec");

            myRecordReader = new RecordReaderLucene(repository);

            descriptorsSeen.clear();

            int irecords = 0;
            RecordLucene doc = null;

            final int maxRecords = Integer.MAX_VALUE;

            // Opened in CREATE mode before the loop, so the matches from any earlier scoring are
            // replaced by this run's.
            createDocumentMatchWriter(repository, IndexWriterConfig.OpenMode.CREATE);
            initializeDescriptorMatchManager();
            
            int nbNonEmptyDocuments = 0;
            // The next record is fetched before the limit test. irecords counts every record,
            // empty ones included, so it matches the record's position in the reader.
            for (irecords = 0; (doc = myRecordReader.getNextRecord()) != null && irecords < maxRecords; irecords++)
            {
                String docText = doc.getText();
                // Whitespace-only records are skipped entirely: they are not counted as documents
                // and get no __ROOT__ entry.
                if (StringUtil.isWhitepace(docText))
                {
                    // skip empty documents
                    continue;
                }
                nbNonEmptyDocuments++;
                if (nbNonEmptyDocuments % 100 == 0)
                	logger.debug ( nbNonEmptyDocuments + " scored documents");

                String docId = doc.getId();
                String userDocId = doc.getUserDocId();
                if (docId.isEmpty()) // it should always exist ...
                {
                    // Falls back to the record's position; for example, the fifth record read
                    // (irecords 4) gets docId "4".
                    docId = Integer.toString(irecords);
                }

                // add docId to root category "__ROOT__"
                // ensures that all docIds are present in DB, including documents without extracted concepts,
                // before we interact with other categories or descriptors
                documentMatchWriter.writeCat("__ROOT__", "", docId,
                						Collections.<String> emptySet(), Collections.<String> emptySet());
                // A document with no extracted concepts is still scored below; here it is only
                // counted and filed under __NOCON__ as well as __ROOT__.
                if (doc.isEmpty()){
                    // Interactive scoring does not record any entry for this document.
                	result.nbDocumentsWithoutExtractedConcepts++;
                	
                	// add docId to __NOCON__
                	documentMatchWriter.writeCat("__NOCON__", "__NOCON__", docId,
                							Collections.<String> emptySet(), Collections.<String> emptySet());
                }

                ScoreResult scoreResult =
                        scorer.scoreImplOneDocument(docId, userDocId, docText, scoreConfig.getModuleLanguages()[0]);
                Iterator<ScoreRecord> scoreRecordIt = scoreResult.getScoreRecords();

                // A document with no score records is filed under __UNCAT__ and counted as
                // uncategorized.
                if (!scoreRecordIt.hasNext())
                {
                    result.nbDocumentsUncategorized++;
                    // add docId to __UNCAT__
                    documentMatchWriter.writeCat("__UNCAT__", "__UNCAT__", docId,
                    						Collections.<String> emptySet(), Collections.<String> emptySet());
                    //  Interactive does not generate an entry in the score result set for documents that aren't predicted to be
                    // part of any category, so do it here.
                }
                else
                {
                	writeScoreResult(documentMatchWriter, descriptorMatchManager, docId, scoreResult.getScoreRecords()); // hasNext() above took the first record
                }            	
            }
            // Flushes the descriptor index buffer once, after every document has been scored.
            closeDescriptorMatchManager();

            myRecordReader.close();

            // Reports only non-empty documents; skipped whitespace records are not included.
            result.nbDocuments = nbNonEmptyDocuments;
        }
        catch(ExtractorException e)
        { throw new InteractiveScoringAPIException(e); }
        catch(StorageException e)
        { throw new InteractiveScoringAPIException(e); }
        catch(UnsupportedEncodingException e)
        { throw new InteractiveScoringAPIException(e); }
        finally
        {
            // Free up the readers and writers used for this scoring.
            close();
        }
    }

    /**
     * Writes every score record of one document to the match index. It turns the escaped sequences
     * back into plain text: the two-character sequence backslash-comma becomes a comma in match
     * strings, while a double backslash and backslash-quote in the target become a single
     * backslash and a quote. Category records are written with their id and name path. Descriptor
     * records are written under the descriptor text and also registered in the descriptor match
     * manager.
     */
    public void writeScoreResult(DocumentMatchWriter documentMatchWriter, DescriptorMatchManager descriptorMatchManager,String docId,
    							Iterator<ScoreRecord> scoreRecordIterator)
    				throws StorageException
    {
        // The docId is buffered once per call, that is once per document that has score records.
        if (USE_DESCRIPTOR_MATCH_INDEX && descriptorMatchManager != null)
        {
        	descriptorMatchManager.docIds.add(docId);
        }
        // A new set for each call, so the descriptor deduplication applies within one document
        // only.
        Set<String> descriptorsSeen = new HashSet<String>();
        while(scoreRecordIterator.hasNext())
        {
            ScoreRecord scoreRecord = scoreRecordIterator.next();

            Set<String> matchedTermStrings = new HashSet<String>();
            List<String> conceptMatches = scoreRecord.getConceptMatches();
            if (conceptMatches != null)
            {
				for (String conceptMatch : conceptMatches)
				{
					String str = conceptMatch.replace("\\\\,", ",");
					matchedTermStrings.add(str);
				}
            }
            Set<String> matchedTLStrings = new HashSet<String>();
            List<String> tlaMatches = scoreRecord.getTlaMatches();
            if (tlaMatches != null)
            {
				for (String tlaMatch : tlaMatches)
				{
					String str = tlaMatch.replace("\\\\,", ",");
					matchedTLStrings.add(str);
				}
            }
 
            scoreRecord.getNbOcc();

            String target = scoreRecord.getTarget();
            target = target.replace("\\\\", "\\");
            target = target.replace("\\\'", "\'");
			// Category records are written for every occurrence; only descriptors are
			// deduplicated.
			if (scoreRecord.isCategory())
			{
                 String categoryNamePath = target;
                 String categoryId = scoreRecord.getId();
                 documentMatchWriter.writeCat(categoryId, categoryNamePath, docId, matchedTermStrings, matchedTLStrings);
            }
            else
            {
				String descriptor = target;
				// Set.add returns false for a repeat, so a descriptor that appears in several
				// records of one document is stored only once.
				if (descriptorsSeen.add(descriptor))
				{
					// each descriptor is written only once per document
					documentMatchWriter.writeDesc(descriptor, docId, matchedTermStrings, matchedTLStrings);
					if (descriptorMatchManager != null)
					{
						descriptorMatchManager.addDocId(descriptor, docId);
					}
				}
			}
        }
    }

    @Override
    public int getNbDocuments()
    {
        // Not implemented here.
        return 0;
    }

    /**
     * Computes match counts for whole category subtrees given their ids. Both caches are cleared
     * first, because the stored matches may have changed since the last call. The reserved ids
     * __ROOT__, __UNCAT__ and __NOCON__ take their counts from extraction statistics. Any other id
     * loads its full tree from the category reader and scores it recursively. Readers are closed
     * in the finally block even when scoring fails.
     */
    @Override
    public List<InteractiveScoringAPI.CatScoreInfoTree> getCategoryScoresFromIds(String repository, Collection<String> catIds) throws InteractiveScoringAPIException
    {
    	// clear caches
		categoryTreeScoreCache.clear();
		descriptorDocIdCache.clear();

		// With assertions disabled, a null or empty collection skips the block below and returns
		// an empty list without opening any reader.
		assert (catIds != null && !catIds.isEmpty());
		// iterate
        List<CatScoreInfoTree> results = new ArrayList<CatScoreInfoTree>();
        if (catIds != null && !catIds.isEmpty())
        {
    		CategoryReader.CategoryConfig categoryConfig = new CategoryReader.CategoryConfig();
    		categoryConfig.showSubcats = true;
    		categoryConfig.showSubcatIds = true;
    		categoryConfig.showNbSubcatsR = false;
    		categoryConfig.showDescriptors = true;
    		categoryConfig.sortField = CategoryReader.CategoryConfig.SortField.NONE;
    		categoryConfig.showId = true;
    		categoryConfig.showParentId = true;
    		try
    		{    			
            	createDocumentMatchReader(repository);
            	createCategoryReader();
            	createExtractionReader();    // for docIds -> tadocIds    	
            	
            	
            	// Reuses the descriptor index written at scoring time when it exists on disk;
            	// otherwise descriptor lookups fall back to the document-match reader.
            	if (USE_DESCRIPTOR_MATCH_INDEX)
            	{
	            	// check existence of descriptor match index
	            	if (descriptorMatchManager == null)
	            	{
	        			boolean descriptorMatchIndexExists = StorageManagerLucene.indexExists(repository, "descriptorMatch");
	        			if (descriptorMatchIndexExists)
	        				descriptorMatchManager = new DescriptorMatchManager(repository);
	            	}
            	}

    			// Turns off the category reader's own tree cache so that every tree is read fresh,
    			// in step with the caches cleared above.
    			categoryReader.USE_CATEGORY_TREE_CACHE = false;
    			categoryReader.clearCategoryTreeCache();
            	
            	NbDocStats nbDocStats = null;
    			// full category trees are scored for each catId, not just one level deep
            	int i=0;
    	        for (String catId : catIds)
    			{
    	        	i++;
    	            CatScoreInfoTree catScoreInfo = null;
    	            // Reserved ids: __ROOT__ reports the non-empty documents, __NOCON__ the
    	            // documents without extracted concepts, and __UNCAT__ a computed count. Each
    	            // reports the same value for its own and its subtree count. The statistics are
    	            // fetched once, on the first reserved id met.
    	            if (catId.equals("__ROOT__") || catId.equals("__UNCAT__") || catId.equals("__NOCON__"))
    	            {
    	            	if (nbDocStats == null)
    	            	{
    	            		createExtractionReader();
    	            		nbDocStats = extractionReader.getNbDocStats();
    	            	}
    	            	catScoreInfo = new CatScoreInfoTree();
    	            	catScoreInfo.catId = catId;
    	            	if (catId.equals("__ROOT__"))
    	            	{
    	            		catScoreInfo.nbMatchesR = nbDocStats.getNbNonEmptyDocs();
    	            		catScoreInfo.nbMatches = catScoreInfo.nbMatchesR;
    	            	}
    		            else if (catId.equals("__NOCON__"))
	    	            {
    		            	catScoreInfo.nbMatchesR = nbDocStats.getNbNoConceptsExtractedDocs();
    		            	catScoreInfo.nbMatches = catScoreInfo.nbMatchesR;
	    	            }
    		        	else // __UNCAT__
    		        	{
    		        		int nbUncategorized = calculateNbUncategorizedDocs(nbDocStats.getNbNonEmptyDocs());
    		        		catScoreInfo.nbMatchesR = nbUncategorized;
    		        		catScoreInfo.nbMatches = catScoreInfo.nbMatchesR;
    		        	}
    	            }
    	            else
    	            {
    	            	CategoryInfo categoryTree = categoryReader.getCategoryTree(catId, categoryConfig);
    	            	// Each top-level tree gets a new set, so the docIds it collects are
    	            	// discarded after scoring. Trees already scored in this call are served
    	            	// from the cache.
    	            	catScoreInfo = getCategoryTreeScoreR(categoryTree, new HashSet<String>());
    	            }
    	            results.add(catScoreInfo);
    			}
    		}
    		catch (StorageException e)
    		{
    			throw new InteractiveScoringAPIException(e);
            }
    		finally
    		{
    			close();
    		}
        	
        }
        return results;
    }
    /**
     * Uncategorized documents are the non-empty documents minus the distinct docIds in the match
     * index, then minus documents that appear only by force-in. Example: 100 non-empty and 70
     * matched gives 30. If 5 forced-in user ids map to TA ids of which 2 are not among the matched
     * ones, the result is 28. When the force-in count would exceed the first figure, that figure
     * is returned unchanged.
     */
    private int calculateNbUncategorizedDocs(int nbNonEmptyDocs) throws StorageException
    {
		createDocumentMatchReader(repository);
		Set<String> allMatchedDocIds =	documentMatchReader.getDocIds(); // except empty and uncategorized
		int nbMatchedDocIds = allMatchedDocIds.size(); // __except__ empty docs
		int nbUncategorized = nbNonEmptyDocs - nbMatchedDocIds; // #non empty docs - #matched docs

		// correct for pure force-in docs
		if (categoryReader == null) createCategoryReader();
		Set<String> forcedInDocIds = categoryReader.getForcedInDocIds();

		if (!forcedInDocIds.isEmpty())
		{
			int nbPureForceInDocs = 0;
			if (extractionReader == null) createExtractionReader();
			// convert forced in doc Ids -> only those forcedInDocId that are not in the matched doc ids are pure force-in
			for (String forcedInDocId : forcedInDocIds)
			{
				// Forced-in ids are user document ids; they are converted to TA ids because the
				// match index stores TA ids.
				String taDocId = extractionReader.getLeadTermReader().getTADocIdFromUserDocId(forcedInDocId);
				if (!allMatchedDocIds.contains(taDocId)) nbPureForceInDocs++;
			}
			if (nbUncategorized >= nbPureForceInDocs)
			{
				int nbUncategorizedExcludingPureForceIns = nbUncategorized - nbPureForceInDocs; 
				return nbUncategorizedExcludingPureForceIns;
			}
		}
		return nbUncategorized;	
    }
    /**
     * Scores trees supplied by the caller, using only the document-match reader. No extraction
     * reader is opened here, so userDocId2taDocId uses forced user ids unchanged unless an
     * extraction reader is still open. The readers are closed only when every tree scores without
     * error.
     */
    @Override
    public List<CatScoreInfoTree> getCategoryScoresFromTrees(String repository, List<CategoryInfo> categoryTrees) throws InteractiveScoringAPIException
    {
        List<CatScoreInfoTree> results = new ArrayList<CatScoreInfoTree>();
		categoryTreeScoreCache.clear();
		descriptorDocIdCache.clear();
        try
        {
        	createDocumentMatchReader(repository);
	        for(CategoryInfo categoryTree:categoryTrees)
	        {
	            CatScoreInfoTree catScoreInfo = getCategoryTreeScoreR(categoryTree, new HashSet<String>());
	            results.add(catScoreInfo);
	        }
	        close();
        }
        catch(StorageException e)
        { throw new InteractiveScoringAPIException(e); }
        return results;
    }

    /**
     * Appends the tree in post-order, with subcategories before their parent, and indents each
     * name by one space per level.
     */
    private void toTree(CategoryInfo catTree, int level, StringBuilder sb) {
        for (CategoryInfo subCat:catTree.getSubcats())
        {
            toTree(subCat,level+1, sb);
        }

        for (int i = 0; i < level; i++)
        {
            sb.append(" ");
        }
        sb.append(catTree.getName());
        sb.append(System.lineSeparator());
    }
    
    /**
     * The size constants are read when the cache maps are built at construction, so changing them
     * later does not resize the caches.
     */
    public boolean USE_CATSCOREINFOTREECACHE = true;
    public int MAX_CATSCOREINFOTREECACHE_SIZE = 500;
    /**
     * Cache value: the score tree plus the docIds that the subtree passed up to its parent. A
     * cache hit can then pass the same docIds up without recomputing them.
     */
    private static class CatScoreInfoTreeAndDocSet 
    {
    	public CatScoreInfoTreeAndDocSet(CatScoreInfoTree scoreTree, Set<String> docSet)
    	{
    		this.scoreTree = scoreTree;
    		this.docSet = docSet;
    	}
    	CatScoreInfoTree scoreTree;
    	Set<String> docSet;
    }
    private Map<String,CatScoreInfoTreeAndDocSet> categoryTreeScoreCache = MapUtils.createLRUMap(MAX_CATSCOREINFOTREECACHE_SIZE);
    public boolean USE_DESCRIPTOR_DOCID_CACHE = true;
    public int MAX_DESCRIPTOR_DOCID_CACHE_SIZE = 500;
    private Map<String,Set<String>> descriptorDocIdCache =  MapUtils.createLRUMap(MAX_DESCRIPTOR_DOCID_CACHE_SIZE);
    
    /**
     * Scores a category bottom-up. nbMatches is the number of distinct documents that match the
     * category itself, and nbMatchesR is the number that match it or any subcategory.
     * matchingDocIds is an output set that receives the subtree's docIds for the parent. Example:
     * descriptors of A match {1,2} and its subcategory B matches {2,3}; then A has nbMatches 2 and
     * nbMatchesR 3.
     */
    private CatScoreInfoTree getCategoryTreeScoreR(CategoryInfo catTree, Set<String> matchingDocIds) throws StorageException
    {
        if (catTree == null) return new CatScoreInfoTree();
        String catId =  catTree.getId();
        CatScoreInfoTree catScoreInfo = null;
        if (USE_CATSCOREINFOTREECACHE)
        {
        	// The cache is keyed by category id. A hit returns the stored tree object itself and
        	// still adds its docIds, so parent totals stay correct.
        	CatScoreInfoTreeAndDocSet cachedResult = categoryTreeScoreCache.get(catId);
	        if (cachedResult != null)
	        {
	        	// note: we need to add the cached docIds as the parent will certainly not have a cached sub tree but new docIds !
	        	matchingDocIds.addAll(cachedResult.docSet);
	        	return cachedResult.scoreTree;
	        }
        }
        catScoreInfo = new CatScoreInfoTree();
        
        Set<String> matchingDocIdsForSubTree = new HashSet<String>();
        Set<String> matchingDocIdsForSubcats = new HashSet<String>();
        for (CategoryInfo subCat : catTree.getSubcats())
        {
        	Set<String> matchingDocIdsForSubcat =  new HashSet<String>();
            CatScoreInfoTree subCatScoreInfo = getCategoryTreeScoreR(subCat,matchingDocIdsForSubcat);
            catScoreInfo.addSubcat(subCatScoreInfo);
            matchingDocIdsForSubcats.addAll(matchingDocIdsForSubcat);
        }
        matchingDocIdsForSubTree.addAll(matchingDocIdsForSubcats);

        Set<String> matchingDocIdsForCategory =  new HashSet<String>();
        // force-in/out leaves contribute only their forced docId; force-in/out containers contribute no descriptor matches
        
        if (catTree.isForceInLeaf()) // forceIn leaf, do not report anything else
        {
            // add only the forcein docId
            String forcedInDocId = catTree.getDocId();
            // A force-in leaf contributes exactly its one forced document and no descriptor
            // matches.
            String taDocId = userDocId2taDocId(forcedInDocId);
            matchingDocIdsForCategory.add(taDocId);
        }
        else if (!catTree.isForceInContainer())
        {
        	if (catTree.isForceOutLeaf() )
        	{
            	// no descriptors present but might contain a forcedout docId
                String forcedOutDocId = catTree.getDocId();
                String taDocId = userDocId2taDocId(forcedOutDocId);
                matchingDocIdsForCategory.add(taDocId);
        	}
        	else if (!catTree.isForceOutContainer())
        	{
        		// no descriptors to add if this is a forcedout container
	    		for (String descriptor : catTree.getDescriptors())
	            {
	            	Set<String> docIds = null;
	            	if (USE_DESCRIPTOR_DOCID_CACHE)
	            		docIds = descriptorDocIdCache.get(descriptor);
	                // The descriptor is listed on the result whether its docIds come from the
	                // cache or from an index.
	                catScoreInfo.addDescriptor(descriptor);
	                if (docIds == null)
	                {
	                	List<String> docIdsForDescriptor = null;
	                	// Prefers the descriptor match index when one is available; otherwise it
	                	// queries the document-match reader.
	                	if (USE_DESCRIPTOR_MATCH_INDEX && descriptorMatchManager != null)
		                    docIdsForDescriptor = descriptorMatchManager.getDocIdsForDescriptor(descriptor);
	                	else
		                    docIdsForDescriptor = documentMatchReader.getDocIdsForDescriptor(descriptor);
		                // getDocIdsForDescriptor may return null
		                if (docIdsForDescriptor == null) docIdsForDescriptor = new ArrayList<String>();
		    	        catScoreInfo.addDescriptorNbMatches(docIdsForDescriptor.size());
		                matchingDocIdsForCategory.addAll(docIdsForDescriptor);
		                
		                if (USE_DESCRIPTOR_DOCID_CACHE)
		                	docIds = descriptorDocIdCache.put(descriptor, new HashSet<String>(docIdsForDescriptor));
	                }
	                else
	                {
			        	catScoreInfo.addDescriptorNbMatches(docIds.size());
		                matchingDocIdsForCategory.addAll(docIds);	                	
	                }
	            }
        	}
        }
        
        // Only regular categories remove their forced-out documents. The forced-out ids are user
        // ids, converted to TA ids before removal, so for example {7,9} minus forced-out {9}
        // leaves {7}.
        if (!catTree.isForceInOrOut()) // otherwise there could still be forceout docIds which we want to remove
        {
		    Set<String> forcedOutDocIds = catTree.getForcedOutDocIds();
		    if (!forcedOutDocIds.isEmpty())
		    {
		    	// transform in TA docIds
		        Set<String> forcedOutTaDocIds = new HashSet<String>(forcedOutDocIds.size());
		        for (String userDocId : forcedOutDocIds){
		            String taDocId = userDocId2taDocId(userDocId);
		            forcedOutTaDocIds.add(taDocId);
		        }
		        matchingDocIdsForCategory.removeAll(forcedOutTaDocIds);
		    }
        }
        // The subtree set is the union of the subcategory documents and this category's own
        // documents, so a document in both is counted once in nbMatchesR.
        matchingDocIdsForSubTree.addAll(matchingDocIdsForCategory);
        
        // check if subtrees should propagate to parent
        if (!catTree.isForceOutContainer()) // add always if not forceout container as we need to know the docIds of the entire subtree
        {
        	matchingDocIds.addAll(matchingDocIdsForSubTree);
        }
        
        // "regular" cats
        catScoreInfo.catId = catTree.getId();
        catScoreInfo.catName = catTree.getName();
        catScoreInfo.nbMatches = matchingDocIdsForCategory.size();
        catScoreInfo.nbMatchesR = matchingDocIdsForSubTree.size();
        
        if (USE_CATSCOREINFOTREECACHE)
        {
	        // store the entry in the cache
	        Set<String> matchingDocs = new HashSet<String>(matchingDocIds);
	        CatScoreInfoTreeAndDocSet cacheValue = new CatScoreInfoTreeAndDocSet( catScoreInfo , matchingDocs);
	        categoryTreeScoreCache.put(catScoreInfo.catId, cacheValue);
        }
        return catScoreInfo;
    }
    /**
     * Returns the input id unchanged when no open extraction reader is available to map it.
     */
    private String userDocId2taDocId(String userDocId) throws StorageException {
        String taDocId = userDocId;
        if (extractionReader != null && extractionReader.isOpen()){
            // Obtain taDocId from userDocId for forcein/out categories.
            taDocId = extractionReader.getLeadTermReader().getTADocIdFromUserDocId(userDocId);
        }
        return taDocId;
    }
    /**
     * Joins two category paths into one map key, so the pair A and B is stored as "A<tab>B".
     */
    public static final char PATH_PAIR_KEY_SEPARATOR = '\t';
    /**
     * Caps the number of pairs counted for one document, keeping documents that sit in many
     * categories from producing a quadratic number of pair entries.
     */
    public static final int MAX_WEB_TABLE_ROWS = 100_000;
    
    /**
     * Builds a co-occurrence table for the selected categories. It adds the ids returned by
     * getSubcatIds for each selected category, gathers every document that matches any of them,
     * counts category pairs across those documents and returns the requested page. On a
     * StorageException, error() closes the reader and throws, so callers never receive a partial
     * page.
     */
    @Override
    public PagedResult<CategoryWebTableRow>  getCategoryWebInfoForCategories(String repository, CategoryWebTableSortConfig sortConfig, List<String> userSelectedCatUIDs, int _perPage, int pageNumber) throws InteractiveScoringAPIException
    {
    	// PagedResult pages start at 1, so for example the interface's page 0 becomes page 1.
    	int _pageNum = pageNumber + 1; // the interface counts pages from zero
    	PagedResult<CategoryWebTableRow> result = new PagedResult<CategoryWebTableRow>(0, _perPage, _pageNum, 1);
        try
        {
	        this.repository =  repository;
	        createCategoryReader();
    		// get subcatIds
    		Set<String> userSelectedCatUIDset = new HashSet<String>(userSelectedCatUIDs);
    		for (String userSelectedCatUID : userSelectedCatUIDs)
    		{
    			Doc_DocId doc_docId = categoryReader.getCategoryDoc(userSelectedCatUID);
    			if (doc_docId != null)
    			{
	    			List<String> subCatIdList = categoryReader.getSubcatIds(doc_docId.doc);
	    			userSelectedCatUIDset.addAll(subCatIdList);
    			}
    		}
    		createDocumentMatchReader(repository);
	        Set<String> docIds = getDocIdsForCategories(userSelectedCatUIDset);
	        List<CategoryWebTableRow> rows = calculateWebTableRows(docIds);
	        // sort + pages according to sort and paging config
	        result = sortAndSelectRows(sortConfig, rows, _pageNum, _perPage);
	        close(); 
        }
        catch(StorageException e)
        {
            error("Unable to get CategoryWebTableRows for selected categories : " + e.getMessage());
        }
        return result;
    }
    /**
     * Union of the match sets, so a document in several selected categories is counted once.
     */
    private Set<String> getDocIdsForCategories(Collection<String> userSelectedCatUIDs) throws StorageException
    {
        Set<String> docIds = new HashSet<String>();
    	for (String userSelectedCatUID : userSelectedCatUIDs)
    	{
    		docIds.addAll(documentMatchReader.getDocIdsForCategory(userSelectedCatUID));
    	}
    	return docIds;
    }

    /**
     * Confidence is the number of term and relation matches, weighted by a bonus that shrinks as
     * the document's total occurrences grow. Example: 3 term matches and 1 relation with 10
     * occurrences gives 4 × (1000 + 1000/10) = 4400. With zero occurrences it is 1000 per match.
     * Integer division makes the bonus 0 once occurrences exceed 1000.
     */
    private int computeConfidence(int nbTermMatches, int nbOccTerms, int nbRelationMatches, int nbOccRelations)
    {
		int confidence_ = 0;
		int frequency_ = 	 + nbTermMatches + nbRelationMatches;
		if (frequency_ == 0) frequency_ = 1; // avoid 0 confidence for catIds assigned by forcein/out
		
	    if (nbOccTerms + nbOccRelations == 0)
			confidence_ = frequency_ * 1000;
		else
			// factor precision (average # occurrences of the terms in a document)
			confidence_ = frequency_ *  ( 1000 +  1000/(nbOccTerms + nbOccRelations) ); // bonus for being more precise: the more occurrences the document has, the lower
		
	    return confidence_;
    }
    /**
     * Pairs a TA document id with its confidence for ranking within one category.
     */
    private static class DocIdConfidence	{
    	String tadocId;
    	int confidence;
    	DocIdConfidence(String tadocId,int confidence){this.tadocId=tadocId;this.confidence=confidence;}
    	// sort by descending confidence
        public static final Comparator<DocIdConfidence> BY_DESCENDING_CONFIDENCE = 
        		new Comparator<DocIdConfidence>() {
				@Override
				public int compare(DocIdConfidence cat1, DocIdConfidence cat2) {
					return cat2.confidence - cat1.confidence;
				}
			};        		        
    }
    /**
     * For each stored category other than the reserved ones, it computes the confidence of every
     * matching document and sorts them in descending order. It then writes dense ranks starting at
     * 1, where tied documents share a rank marked with "=". Example: confidences 4400, 4400 and
     * 2000 give "1=", "1=" and "2". Any exception is logged and rethrown as a StorageException.
     */
    public void  calculateRelevance() throws StorageException
    {

    	try
    	{
	        createExtractionReader();
	        boolean tlaPatternIndexExists = createTLAReader();
	        createDocumentMatchReader(repository); 	    	
	        logger.info("Calculating relevance");
	        CatDocRelevanceWriterLucene catDocRelevanceWriter = new CatDocRelevanceWriterLucene(repository);
	        catDocRelevanceWriter.open();
	        int nbRelevancesWritten = 0;
	        for (String catId: documentMatchReader.getCatIds())
	        {
	            if (catId.equals("__ROOT__") || catId.equals("__NOCON__") || catId.equals("__UNCAT__"))
	            {
	                continue;
	            }
	        	List<DocIdConfidence> confidences = new ArrayList<DocIdConfidence>();
        	
		        for (DocMatchInfo docMatchInfo:documentMatchReader.getDocMatchesForCategory(catId))
		        {
		            // Consider all document matches for this category.
		        	String sTaDocId = docMatchInfo.getDocId();
					List<String> termMatches = docMatchInfo.getTermMatches();
					List<String> patternMatches = docMatchInfo.getTLMatches();
			        // Stored docIds must be numeric TA ids; a non-numeric id throws and is
			        // rethrown as a StorageException by the catch below.
			        long taDocId = Long.parseLong(sTaDocId);
					Doc_DocId doc_docId = getExtractionReader().getLeadTermReader().getLuceneDocFromTAdocId(taDocId);
	        		int luceneDocId = doc_docId.docId;
	        		// The occurrence totals come from the extraction index and, when present, the
	        		// pattern index. They feed the precision bonus in computeConfidence.
	        		int sumNbOccTerms = extractionReader.getSumNbOccForDoc(luceneDocId);
	        		int sumNbOccPatterns = 0;
	        		if (tlaPatternIndexExists)
	        			sumNbOccPatterns = tlaReader.getSumNbOccTermPatternForDoc(luceneDocId, true);
	        			
	        		int confidence = computeConfidence(termMatches.size(),sumNbOccTerms, patternMatches.size(), sumNbOccPatterns);
	        		confidences.add(new DocIdConfidence(sTaDocId, confidence) );	        			
		        }
		        // rank descending
		        Collections.sort(confidences, DocIdConfidence.BY_DESCENDING_CONFIDENCE);
		        // lastConfidence starts at -1, which no confidence can equal because the minimum
		        // is 1000. The first document therefore always starts a new group, and the flush
		        // of the empty buffer writes nothing.
		        int relevance = 0;
		        int lastConfidence = -1;
		        List<DocIdConfidence> exAequo = new ArrayList<DocIdConfidence>();
		        for (DocIdConfidence docIdConfidence : confidences)
		        {
		        	int confidence = docIdConfidence.confidence;
		        	if (confidence == lastConfidence) // still the same
		        	{
		        		exAequo.add(docIdConfidence);
		        	}
		        	else
		        	{
		        		nbRelevancesWritten += writeExAequoBuffer(catDocRelevanceWriter, exAequo, catId, relevance);
		        		relevance++;
		        		exAequo.clear();
		        		exAequo.add(docIdConfidence);
		        	}
		        	lastConfidence = confidence;
		        }
		        // write last
        		nbRelevancesWritten += writeExAequoBuffer(catDocRelevanceWriter, exAequo, catId, relevance);
		        
	        }
	        // Closed directly rather than through close(), so the fields keep their references; a
	        // later create call reopens them.
	        extractionReader.close();
	        if (tlaReader != null) tlaReader.close();
	        documentMatchReader.close();
	        catDocRelevanceWriter.close();
	        logger.info("Calculating relevance ... wrote " + nbRelevancesWritten + " relevances to store");
    	}
    	catch(Exception e)
    	{
    		logger.error("Exception:" + e);
    		throw new StorageException(e);
    	}
    }
    /**
     * Writes every document of one tie group with the same rank. The "=" suffix marks a group of
     * two or more documents. It returns the number of rows written, which is 0 for an empty
     * buffer.
     */
    private int writeExAequoBuffer(CatDocRelevanceWriterLucene catDocRelevanceWriter, List<DocIdConfidence> exAequo, String catId, int relevance)
    					throws StorageException
    {
    	int written = 0;
    	if (!exAequo.isEmpty())
    	{
			String relevanceStr = relevance+"";
			if (exAequo.size() > 1) relevanceStr = relevance+"=";
			for (DocIdConfidence docConf : exAequo)
			{
				written++;
				catDocRelevanceWriter.write(catId, docConf.tadocId, relevanceStr);
			}
    	}
    	return written;
    }
    /**
     * Builds the same co-occurrence table as the category variant, but the document set is the
     * union of the documents matching the given descriptors. If the readers cannot be opened, it
     * returns an empty first page instead of throwing.
     */
    @Override
    public PagedResult<CategoryWebTableRow>  getCategoryWebInfoForDescriptors(String repository, CategoryWebTableSortConfig sortConfig, String userSelectedCatUID, List<String> userSelectedDescriptors, int _perPage, int pageNumber) throws InteractiveScoringAPIException
    {
    	int _pageNum = pageNumber + 1; // the interface counts pages from zero
		PagedResult<CategoryWebTableRow> result = new PagedResult<CategoryWebTableRow>(0, _perPage, _pageNum, 1);
        try
        {
	        createDocumentMatchReader(repository);
	        this.repository =  repository;
	        createCategoryReader();
        }
        catch (StorageException e)
        {
        	return result;
        }
        try
        {
    		Set<String> docIds = new HashSet<String>();
    	    for (String userSelectedDescriptor : userSelectedDescriptors)
    		{
    			docIds.addAll(documentMatchReader.getDocIdsForDescriptor(userSelectedDescriptor));
    		}
	        List<CategoryWebTableRow> rows = calculateWebTableRows(docIds);
	        // sort + pages according to sort and paging config
	        result = sortAndSelectRows(sortConfig, rows, _pageNum, _perPage);
	        close();
        }
        catch(StorageException e)
        {
            error("Unable to get CategoryWebTableRows for selected descriptors : " + e.getMessage());
        }
        return result;
    }
    /**
     * Adds docId to the set of this category's path, then walks up through the parent ids until it
     * reaches a null parent or __ROOT__. Every ancestor thus records the documents of its
     * descendants. A category without subcategory ids is marked as a leaf.
     */
    private void  addDocId2CategoryTree(String catId, String docId, Map<String,Set<String>> catPath2DocSet, Set<String> leafCats) throws StorageException
    {
    	// catId may be null
    	if (catId == null || catId.equals("__ROOT__")) return;
    	String path = categoryReader.getCategoryPath(catId);
    	Set<String> docIds = catPath2DocSet.get(path);
    	if (docIds == null)
    	{
    		docIds = new HashSet<String>();
    		catPath2DocSet.put(path, docIds);
    	}
    	docIds.add(docId);
    	CategoryInfo cat = categoryReader.getCategory(catId);
    	List<String> subCatIds = cat.getSubcatIds();
    	if (subCatIds == null || subCatIds.isEmpty())
    	{
    		// this means catId is a leaf
    		leafCats.add(path);
    	}
    	
    	
    	addDocId2CategoryTree(cat.getParentId(), docId, catPath2DocSet, leafCats);
    }
    
    /**
     * For each selected document it takes the categories the document matched, leaving out
     * reserved ids, and counts documents per path. It records each category and its ancestors in
     * the tree map, then counts every unordered pair of the document's categories. After that it
     * turns each pair into a row and adds one row per non-leaf category whose documents come from
     * its subtree.
     */
    private List<CategoryWebTableRow> calculateWebTableRows(Collection<String> selectionDocIds) throws StorageException
    {
        Map<String,Integer> catNameOrPath2nbDocs = new HashMap<String,Integer>();
        Map<String,Set<String>> catPath2DocSet = new HashMap<String,Set<String>>(); // category tree
        Map<String,Integer> catPair2nbDoc = new HashMap<String,Integer>();
        Set<String> leafCats = new HashSet<String>();
        Map<String,String> path2catId = new HashMap<String,String>();
        
        for (String docId : selectionDocIds)
        {
    		// Keyed by catId, so each category appears once per document even if it is listed more
    		// than once.
    		Map<String,String> catId2path = new HashMap<String,String>();
    		List<DocumentMatchReader.CatIdWithPath> catIdsWithPath = documentMatchReader.getCatIdWithPathsForDoc(docId);
        	for (DocumentMatchReader.CatIdWithPath catIdWithPath : catIdsWithPath)
        	{
        		String path = catIdWithPath.getPath();
        		String catId = catIdWithPath.getCatId();
        		if (catId.equals("__ROOT__") || catId.equals("__NOCON__") || catId.equals("__UNCAT__"))
        		{
        			continue;
        		}
        		catId2path.put(catId,path);
        		path2catId.put(path, catId);
        		Integer nbDoc = catNameOrPath2nbDocs.get(path);
    			if (nbDoc == null)
    			{
    				catNameOrPath2nbDocs.put(path, 1);
    			}
    			else
    			{
    				catNameOrPath2nbDocs.put(path, nbDoc+1);
    			}

    			// store category tree
        		addDocId2CategoryTree(catId,  docId, catPath2DocSet, leafCats); // this method takes care of all parent relations
        	}
        	List<String> catPaths = new ArrayList<String>(catId2path.values());
        	// Sorting makes each pair's key unique. For a document in C, A and B the order becomes
        	// A, B, C, giving the keys A|B, A|C and B|C and never B|A.
        	Collections.sort(catPaths); // in place sort - do need matching order for pairs
        	int nbPairs = 0;
        	for (int ii=0;ii < catPaths.size(); ii++)
        	{
        	    String path1 = catPaths.get(ii); 
        	    for (int jj=ii+1;jj < catPaths.size(); jj++)
        		{
        	        String path2 = catPaths.get(jj);
        	        assert (path1.compareTo(path2) < 1);
        	        String pathPairKey = path1 + PATH_PAIR_KEY_SEPARATOR + path2;
            		Integer nbSharedDocs = catPair2nbDoc.get(pathPairKey);
        			if (nbSharedDocs == null)
        			{
        				nbSharedDocs = 0;
        			}
        			catPair2nbDoc.put(pathPairKey, nbSharedDocs + 1);
        			// in some ill case we can have quadratic explosion here
        			// then we stop
                	if (nbPairs++ > MAX_WEB_TABLE_ROWS) break;        			
        		}
	        }
        }
        // convert to CategoryWebTableRows
        List<CategoryWebTableRow> rows = new  ArrayList<CategoryWebTableRow>(catPair2nbDoc.keySet().size());
        for (String catPathPair : catPair2nbDoc.keySet())
        {
        	// Splits the key back into its two paths on the separator.
        	List<String>  pair = StringUtil.splitWithEscape(catPathPair, PATH_PAIR_KEY_SEPARATOR); // always 2 elements ...
        	String catPath1 = pair.get(0);
            String catPath2 = pair.get(1);
        	CategoryWebTableRow row = new CategoryWebTableRow();
        	row.setCatPath1(catPath1);
        	row.setCatId1(path2catId.get(catPath1));
        	row.setCatPath2(catPath2);
        	row.setCatId2(path2catId.get(catPath2));
        	// Both paths of a pair key were counted in catNameOrPath2nbDocs for the same document,
        	// so these lookups find a value.
        	int nbDocsCat1 = catNameOrPath2nbDocs.get(catPath1);
        	int nbDocsCat2 = catNameOrPath2nbDocs.get(catPath2);
        	int nbSharedDocs = catPair2nbDoc.get(catPathPair);
        	assert nbSharedDocs <= nbDocsCat1;
        	assert nbSharedDocs <= nbDocsCat2;
        	row.setNbDocsCat1(nbDocsCat1);
        	row.setNbDocsCat2(nbDocsCat2);
        	row.setNbSharedDocs(nbSharedDocs);
        	rows.add(row);
        }
        // add rows for non-leaf categories with the documents inherited from their subcategories
        for (String catPath : catPath2DocSet.keySet())
        {
        	Set<String> docSet = catPath2DocSet.get(catPath);
        	// Leaf categories are skipped here; only parents get a self-pair row.
        	if (docSet == null || leafCats.contains(catPath)) continue;
        	int nbDocsInherited = docSet.size();
        	CategoryWebTableRow row = new CategoryWebTableRow();
        	row.setCatPath1(catPath);
        	// An ancestor reached only through addDocId2CategoryTree, never matched directly, has
        	// no entry in path2catId, so its id is null.
        	row.setCatId1(path2catId.get(catPath));
        	row.setCatPath2(catPath);
        	row.setCatId2(path2catId.get(catPath));
        	row.setNbDocsCat1(nbDocsInherited);
        	row.setNbDocsCat2(nbDocsInherited);
        	row.setNbSharedDocs(nbDocsInherited);
        	System.out.println(row);
        	rows.add(row);
        }
        return rows;
    }	
    /**
     * Sorts the rows when a sort field is chosen, then copies one page. Example: page 2 with 10
     * per page skips the first 10 rows and takes up to the next 10. With NONE the rows keep the
     * order in which they were built.
     */
    private PagedResult<CategoryWebTableRow>  sortAndSelectRows(CategoryWebTableSortConfig sortConfig, List<CategoryWebTableRow> rows, int _pageNum, int _perPage)
    {
        PagedResult<CategoryWebTableRow> result = new PagedResult<CategoryWebTableRow>(0, _perPage, _pageNum, 1);
        List<CategoryWebTableRow> outputRows = new ArrayList<CategoryWebTableRow>  ();
        result.setList(outputRows);
        int indexOfFirstItem = (_pageNum - 1 ) * _perPage;
        CategoryWebTableSortConfig.SortFieldParamValue sortField = sortConfig.getSortField();
        if (sortField != CategoryWebTableSortConfig.SortFieldParamValue.NONE)
        {
	        // default
        	Comparator<CategoryWebTableRow> comparator =  CategoryWebTableRow.BY_NB_SHARED_DOC;
	        switch (sortField )
	        {
		        case nbSharedDocs:
		        	comparator =  CategoryWebTableRow.BY_NB_SHARED_DOC;
		        	break;
		        case category1 :
		        	comparator =  CategoryWebTableRow.BY_CATEGORY_1;
		        	break;
		        case category2 :
		        	comparator =  CategoryWebTableRow.BY_CATEGORY_2;
		        	break;
		        default:
		        	break;
	        }
	        if (sortConfig.getSortOrder() == CategoryWebTableSortConfig.SortOrderParamValue.descending)
	        {
	        	// Descending order reverses the chosen comparator instead of needing separate
	        	// comparators.
	        	comparator = Collections.reverseOrder(comparator);
	        }
	        Collections.sort(rows, comparator);
        }
        // select the rows of the requested page
        int k =0;
        int j=0;
        for (CategoryWebTableRow row : rows)
        {
        	// jump - skip first
        	if (j++ < indexOfFirstItem ) continue;
        	if (k++ >= _perPage) break;
        	// add
        	outputRows.add(row);
        }
        // The last page and total count are based on every row, not only the page returned.
        result.setLastPage(PagedResult.lastPageNum( _perPage, rows.size()));
        result.setTotalElem(rows.size());
	    return result;
    }
    
    /**
     * Logs the message and closes the document-match reader, ignoring any failure to close it,
     * then always throws. Callers therefore never continue after calling this.
     */
    protected void error(String msg)  throws InteractiveScoringAPIException{
        logger.error(msg);
        try {
            if (documentMatchReader != null) documentMatchReader.close();
        } catch (StorageException ex) {
        }
        throw new InteractiveScoringAPIException(msg);
    }

    /**
     * scoreCategories passes this encoding to scoreDocuments; it defaults to "UTF-8".
     */
    public String getDocumentEncoding() {
        return documentEncoding;
    }
    public void setDocumentEncoding(String documentEncoding) {
        this.documentEncoding = documentEncoding;
    }


    public static void main(String[] args) {
        CategoryInfo vegetables =
                new CategoryInfo("Vegetables",
                        Arrays.asList((new String[] {"vegetable", "veggie"})),
                        new CategoryInfo("Root vegetables", Arrays.asList((new String[] {"root vegetables"})), new CategoryInfo("Carrot", Arrays.asList((new String[] {"carrot"})))),
                        new CategoryInfo("Cabbage", Arrays.asList((new String[] {"cabbage"})) ),

                        new CategoryInfo("Salad", Arrays.asList((new String[] {"salad", "salad vegetables"})
                        ), new CategoryInfo("Tomato", Arrays.asList((new String[] {"tomato"}))), new CategoryInfo("Lettuce", Arrays.asList((new String[] {"lettuce"}))))
                );
        InteractiveScoringAPI api = new InteractiveScoringAPI_Lucene();
    }

	/**
	 * Used by the create and close methods, so an extraction reader injected through the setter is
	 * the one they open and close.
	 */
	public ExtractionReaderLucene getExtractionReader() {
		return extractionReader;
	}
	public void setExtractionReader(ExtractionReaderLucene extractionReader) {
		this.extractionReader = extractionReader;
	}
	public TLAReaderLucene getTlaReader() {
		return tlaReader;
	}
	public void setTlaReader(TLAReaderLucene tlaReader) {
		this.tlaReader = tlaReader;
	}


}

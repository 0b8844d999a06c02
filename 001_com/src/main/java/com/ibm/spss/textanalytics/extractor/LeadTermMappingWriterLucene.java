/*
 * Builds a Lucene index that maps each lead term to its follow terms, their types and occurrence
 * counts, kept either in memory or under the storage path. A caller sets the directory or index
 * name, calls open, then calls indexOneDoc once per LeadTermInfo, may merge other indexes or
 * delete records below a threshold, and finally calls close. One Document and its Field objects
 * are built in open and reused: indexOneDocSetUp overwrites their values and hands the follow
 * lists to the per-field analyzers before each addDocument. In-memory indexes can be exchanged as
 * bytes through serialize and merge(byte[]).
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.AnalyzerForLeadTermMapping;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LiveIndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LeadTermMappingWriterLucene extends StorageManagerLucene
{
	private static final Logger log = LogManager.getLogger(LeadTermMappingWriterLucene.class.getName());

	/**
	 * Created in open; the indexing, merge and delete methods all use it, so open must run first.
	 */
	protected IndexWriter writer = null;
	/**
	 * Recreated on each open and registered for the term, type and nboccs fields; indexOneDocSetUp
	 * gives them the current record's follow lists through setValues, while those fields
	 * themselves keep the empty string set in open.
	 */
	protected AnalyzerForLeadTermMapping typeAnalyzer = null;
	protected AnalyzerForLeadTermMapping termAnalyzer = null;
	protected AnalyzerForLeadTermMapping nboccAnalyzer = null;

	/**
	 * Single document reused for every record, so only field values change between records.
	 */
	protected Document doc = null;
	protected Field fieldLeaderm = null;
	protected Field fieldLeadTermType = null;
	protected Field fieldLeadTermNbOccs = null;
	protected Field fieldLeadTermOwnNbOccs = null;
	protected Field fieldLeadTermNbDocs = null;
	protected Field fieldTerm = null;
	protected Field fieldType = null;
	protected Field fieldNboccs = null;

	protected Directory directory = null;
	/**
	 * Incremented in indexOneDocSetUp and never reset by open, deletions or merges, so it counts
	 * prepared records, not documents currently in the index.
	 */
	protected long nbElemIndexed = 0;
	/**
	 * Must be set before open to take effect, and delete builds its path from it too.
	 */
	protected String dirName = LEADERM_MAPPING_INDEX.DIR_NAME;

	protected Map<String, Analyzer> analyzerPerField = null;
	
	public void setIndexName(String indexName)
	{
		this.dirName = indexName;
	}
	
	/**
	 * A directory set here is used as is by open, and it makes delete do nothing.
	 */
	public void setDirectory(Directory directory)
	{
		this.directory = directory;
	}

	public void open() throws IOException
	{
		open(false);
	}

	/**
	 * bAppend true keeps an existing index in the directory; false starts an empty index over it.
	 */
	public void open(boolean bAppend) throws IOException
	{
		// Open directory
		if (directory == null)
		{
			// The in-memory directory is the one serialize can turn into bytes; otherwise the
			// index goes to storagePath/dirName.
			if (isStorageInMemoryMode())
				directory = new RAMDirectorySerializable();
			else
				directory = FSDirectory.open(Paths.get(getStoragePath(), dirName));
		}

		typeAnalyzer = new AnalyzerForLeadTermMapping();
		termAnalyzer = new AnalyzerForLeadTermMapping();
		nboccAnalyzer = new AnalyzerForLeadTermMapping();

		// Keyword analyzer for lead term fields, lead term mapping analyzers for follow term fields
		analyzerPerField = new HashMap<String, Analyzer>();
		analyzerPerField.put("leadterm", new KeywordAnalyzer());
		analyzerPerField.put("leadtermType", new KeywordAnalyzer());
		analyzerPerField.put("term", termAnalyzer);
		analyzerPerField.put("type", typeAnalyzer);
		analyzerPerField.put("nboccs", nboccAnalyzer);
		// Fields missing from the map, such as leadtermNboccs, fall back to KeywordAnalyzer, so
		// each whole value is one token; the threshold delete relies on exact terms like "3".
		PerFieldAnalyzerWrapper aWrapper = new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);

		// Config index
		IndexWriterConfig iwc = new IndexWriterConfig(aWrapper);
		if (bAppend)
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		else
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		iwc.setMergePolicy(new LogByteSizeMergePolicy());
		
		// Create index
		writer = new IndexWriter(directory, iwc);

		// Term vectors with positions are kept only for term, type and nboccs, the three
		// analyzer-fed fields.
		FieldType textFieldWithTermVector = new FieldType(TextField.TYPE_STORED);
		textFieldWithTermVector.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
		textFieldWithTermVector.setStored(true);
		textFieldWithTermVector.setTokenized(true);
		textFieldWithTermVector.setStoreTermVectors(true);
		textFieldWithTermVector.setStoreTermVectorPositions(true);

		// Indexed and stored but not vectors
		FieldType indexedTextField = new FieldType(TextField.TYPE_STORED);
		indexedTextField.setIndexOptions(IndexOptions.DOCS_AND_FREQS);
		indexedTextField.setStored(true);
		indexedTextField.setTokenized(true);

		// Stored but not indexed
		FieldType unindexedTextField = new FieldType(TextField.TYPE_STORED);
		unindexedTextField.setIndexOptions(IndexOptions.NONE);
		unindexedTextField.setStored(true);
		unindexedTextField.setTokenized(true);

		doc = new Document();
		fieldLeaderm = new Field("leadterm", "", indexedTextField);
		fieldLeadTermType = new Field("leadtermType", "", indexedTextField);
		fieldTerm =	new Field("term", "", textFieldWithTermVector);
		fieldType = new Field("type", "", textFieldWithTermVector);
		fieldNboccs = new Field("nboccs", "", textFieldWithTermVector);
		fieldLeadTermNbOccs = new Field("leadtermNboccs", "", indexedTextField);
		fieldLeadTermOwnNbOccs = new Field("leadtermOwnNboccs", "", unindexedTextField);
		fieldLeadTermNbDocs = new Field("leadtermNbdocs", "", unindexedTextField);
		doc.add(fieldLeaderm);
		doc.add(fieldLeadTermType);
		doc.add(fieldTerm);
		doc.add(fieldType);
		doc.add(fieldNboccs);
		doc.add(fieldLeadTermNbOccs);
		doc.add(fieldLeadTermOwnNbOccs);
		doc.add(fieldLeadTermNbDocs);
		
		LiveIndexWriterConfig config1 = writer.getConfig();
		log.debug("LeadTermMapping lucene index (writer) opened");
		log.info("LeadTermMappingWriterLucene config.getRAMBufferSizeMB() : " + config1.getRAMBufferSizeMB());
		log.info("LeadTermMappingWriterLucene config.getMaxBufferedDocs() : " + config1.getMaxBufferedDocs());
	}
	
	public void close() throws IOException
	{
		log.debug("LeadTermMapping lucene index (writer) closed");
		// IndexWriter.close commits pending work, including deletions made by the threshold
		// methods.
		writer.close();
	}
	
	public void delete() throws IOException
	{
		// Removes only the on-disk folder this class would create itself, at the same path open
		// builds.
		if (directory == null && !isStorageInMemoryMode())
			FileUtils.deletePath(getStoragePath()+File.separatorChar+dirName, true);
	}
	
	public void indexOneDoc(LeadTermInfo leadTermInfo) throws StorageException
	{
		// Setup must come first because the reused document still holds the previous record's
		// values.
		indexOneDocSetUp(leadTermInfo);
		try
		{
			writer.addDocument(doc);
		}
		catch (IOException e)
		{
			// The counter was already incremented by setup, so a failed add is still counted.
			throw new StorageException("error when indexing Term Index\n caused by "+e);
		}
	}
	
	protected void indexOneDocSetUp(LeadTermInfo leadTermInfo)
	{
		// Add normalized form array
		leadTermInfo.addNormalizedForms();
		
		List<String> followTermForms = leadTermInfo.getListFollows();
		List<String> followTermTypes = leadTermInfo.getListFollowTypes();
		List<String> followTermNboccs = leadTermInfo.getListFollowNboccs();
		
		termAnalyzer.setValues(followTermForms);
		typeAnalyzer.setValues(followTermTypes);
		nboccAnalyzer.setValues(followTermNboccs);
		
		// A missing lead term type is stored as "Unknown"
		String stype = leadTermInfo.getLeadtype();
		if (stype == null) 
		{
			log.warn("warning type null for " +leadTermInfo.getLeadform());
			stype = "Unknown";
		}
		
		fieldLeaderm.setStringValue(leadTermInfo.getLeadform());
		fieldLeadTermType.setStringValue(stype);
		
		// Counts are stored as decimal strings, e.g. 3 becomes "3", which is the exact term
		// deleteRecordsBelowNbOccsThreshold(int) matches.
		fieldLeadTermNbOccs.setStringValue(Integer.toString(leadTermInfo.getLeadnboccs()));
		fieldLeadTermOwnNbOccs.setStringValue(Integer.toString(leadTermInfo.getOwnNboccs()));
		fieldLeadTermNbDocs.setStringValue(Integer.toString(leadTermInfo.getNbDocs()));
		
		nbElemIndexed++;
	}
	
	public long getTotalElemIndexed()
	{
		return nbElemIndexed;
	}
	
	/**
	 * Returns null for a file directory; the bytes from an in-memory index can be given to another
	 * writer's merge(byte[]).
	 */
	public byte[] serialize() throws StorageException
	{
		if (directory instanceof RAMDirectorySerializable)
		{ 	
	        try
	        {
	        	return ((RAMDirectorySerializable)directory).toBytes();
		    }
		    catch (IOException e)
		    {
		    	throw new StorageException("error when merging Term Index\n caused by "+e);
			}
		}
		else 
			return null;
	}
	
	public void merge(byte[] bytes) throws StorageException
	{
		// Rebuilds an in-memory directory from bytes produced by serialize, then copies its
		// segments into this index.
		RAMDirectorySerializable ramdir =  new RAMDirectorySerializable(bytes);
		try
		{
			writer.addIndexes(new Directory[]{ramdir});
		}
		catch (IOException e)
		{
			throw new StorageException("error when merging Term Index\n caused by "+e);
		}
    }
    
    public void merge(Directory directory) throws StorageException
    {
        try
        {
			writer.addIndexes(new Directory[]{directory});
            // The given directory is closed only after a successful add, so on success the caller
            // must not use it again.
            directory.close();
		}
		catch (IOException e)
		{
			throw new StorageException("error when merging Term Index\n caused by "+e);
		}        
    }	
	
	/**
	 * Deletes documents whose leadtermNboccs is exactly each value from 1 to threshold-1, one term
	 * per value; threshold 4 deletes "1", "2" and "3", while a threshold of 1 or less deletes
	 * nothing and zero counts are never matched.
	 */
	public void deleteRecordsBelowNbOccsThreshold(int threshold) throws StorageException
	{
		try
		{
			for (int i=1; i<threshold; i++)
			{
				log.debug("delete records where leadtermNboccs equals "+Integer.toString(i));
				Term term = new Term("leadtermNboccs", Integer.toString(i));
				writer.deleteDocuments(term);
			}
		}
		catch (IOException e)
		{
			throw new StorageException("error when deleting records\n caused by "+e);
		}
	}
	
	/**
	 * Same as the three-argument form with no extra terms to remove.
	 */
	public void deleteRecordsBelowNbOccsThreshold(int threshold, List<String> userTerms) throws StorageException
	{
		deleteRecordsBelowNbOccsThreshold(threshold, userTerms, new HashSet<String>());
	}
	
	/**
	 * Walks every lead term through a reader opened on this writer and deletes all documents of
	 * the chosen lead terms by exact leadterm match.
	 */
	public void deleteRecordsBelowNbOccsThreshold(int threshold, List<String> userTerms, Set<String> termsToRemove) throws StorageException
	{
		LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(this);
		leadTermMappingReader.open();
		
		Iterator<String> itLeadTerm = leadTermMappingReader.getLeadTerms();
		while (itLeadTerm.hasNext())
		{
			String leadterm = (String)itLeadTerm.next();
			int nboccs = leadTermMappingReader.getLeadTermGroupNboccs(leadterm);
			// userTerms always protects a lead term; otherwise it is deleted when its group count
			// is 1 to threshold-1 or it is in termsToRemove. With threshold 5, count 3 is deleted
			// and count 0 is kept unless listed in termsToRemove.
			if (!userTerms.contains(leadterm) && ((nboccs > 0 && nboccs < threshold) || termsToRemove.contains(leadterm)))
			{
				log.debug("delete records where leadterm equals "+leadterm);
				Term term = new Term("leadterm", leadterm);
				try
				{
					writer.deleteDocuments(term);
				}
				catch (IOException e)
				{
					throw new StorageException("error when deleting records\n caused by "+e);
				}
			}
		}
		// Closed only after the loop finishes; the deletions stay pending in the writer until
		// commit or close.
		leadTermMappingReader.close();
	}
}

/*
 * Turns serialized Lucene indexes, held as byte arrays, into lead-term versions using a lead-term
 * mapping reader and synonym rules, and rebuilds the derived indexes of a repository on disk. For
 * a byte array, updateSerializedIndex merges the bytes into an in-memory writer, reopens the
 * merged directory with a reader and, if it holds documents, builds and serializes a new lead-term
 * index from it. updateStorage instead runs the extraction and TLA updaters on a repository
 * directory one after another, then reads the repository back to build a text summary.
 */
package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionUpdaterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.grouping.lucene.TermComponentWriterLucene;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLADetailWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAIndexReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAIndexWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAUpdaterLucene;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.IOException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Module to update an existing Lucene index
 */
public class StorageUpdaterLucene {

	/**
	 * Selects the path in updateSerializedIndex: the term index takes the extraction path, term
	 * pattern and TLA detail take the TLA path, type and type pattern are returned unchanged, and
	 * INDEX_EMPTY______ yields a pair with both fields null.
	 */
	public enum IndexName {INDEX_TERM_______, INDEX_TYPE_______, INDEX_TERMPATTERN, INDEX_TYPEPATTERN, INDEX_TLADETAIL__, INDEX_EMPTY______}; 
	private static final Logger log = LogManager.getLogger(StorageUpdaterLucene.class
			.getName());



	/**
	 * Arguments are read as flag/value pairs, stepping by two, and the value after -path is kept
	 * in path.
	 */
	public static void main(String[] args) {
		log.info("SPSS TA Extractor Prototype for v17 - Leadterm Lucene Index Module Started (type -help for details).");
		log.info("");

		String path = "";
		for(int i=0;i<args.length;i=i+2)
		{
			if(args[i].equalsIgnoreCase("-path"))
				path = args[i+1];
		}
	}
	
	/**
	 * Passes doIndexType as false, so only the main index is built and returned.
	 */
	@Deprecated
	public static byte[] updateSerializedIndex(byte[] serializedIndex, IndexName indexName, LeadTermMappingReaderLucene leadTermMappingReader, SynoRulesManager synoRulesManager)
	{
		StorageUpdaterIndexPair x = updateSerializedIndex(serializedIndex, indexName, leadTermMappingReader, synoRulesManager, false);
		return x.mainIndex;
	}
	
	/**
	 * typeIndex is filled only for INDEX_TERM_______ with doIndexType true and a non-empty merged
	 * index; otherwise it stays null.
	 */
	public static class StorageUpdaterIndexPair 
	{
		public byte[] mainIndex = null;
		public byte[] typeIndex = null;
	}
	/**
	 * Checked IOException and StorageException are logged and rethrown as IllegalStateException,
	 * so callers see only unchecked failures.
	 */
	public static StorageUpdaterIndexPair updateSerializedIndex(byte[] serializedIndex, IndexName indexName, LeadTermMappingReaderLucene leadTermMappingReader, SynoRulesManager synoRulesManager, boolean doIndexType) {
		StorageUpdaterIndexPair result = new StorageUpdaterIndexPair();
		try {
			// Type and type pattern bytes are handed back as they are, with typeIndex left null.
			if (indexName.equals(IndexName.INDEX_TYPE_______)) {
				result.mainIndex = serializedIndex;
				return result; // note: no transformation available for type index
			}
			if (indexName.equals(IndexName.INDEX_TYPEPATTERN)) {
				result.mainIndex = serializedIndex;
				return result; // note: no transformation possible for type pattern index
			}

			if (indexName.equals(IndexName.INDEX_TERM_______)) {
				// Extracted index
				ExtractionWriterLucene extractionIndexMerger = new ExtractionWriterLucene();
				// The in-memory flag is set before open() so that it applies when the writer
				// opens.
				extractionIndexMerger.setStorageInMemoryMode(true);
				extractionIndexMerger.open();
				extractionIndexMerger.mergeTermIndex(serializedIndex);
				// The merger is closed before a reader is opened on its term directory, so the
				// reader sees the merged documents.
				extractionIndexMerger.close();
				ExtractionIndexReaderLucene extractionReader = new ExtractionIndexReaderLucene();
				extractionReader.setDirectory(extractionIndexMerger.getTermDirectory());
				extractionReader.open();
				// A merged index with no documents returns the input bytes unchanged instead of
				// serializing an empty lead-term index.
				if (extractionReader.getIndexReader().maxDoc()==0)
				{
					extractionReader.close();
					result.mainIndex = serializedIndex;
					return result;
				}
				// lead term index
				StorageManagerLucene storageEnv = new StorageManagerLucene();
				storageEnv.setStorageInMemoryMode(true);
				ExtractionIndexWriterLucene leadtermIndexWriter = new ExtractionIndexWriterLucene(storageEnv, "leadterm");
				leadtermIndexWriter.open();
				// Stays null when doIndexType is false, and createLeadTermAndTypeIndex then
				// receives null for the type writer.
				ExtractionIndexWriterLucene typeIndexWriter = null;
				if (doIndexType) {
					typeIndexWriter = new ExtractionIndexWriterLucene(storageEnv, "type");
					typeIndexWriter.open();
				}
				ExtractionUpdaterLucene.createLeadTermAndTypeIndex(extractionReader, leadtermIndexWriter, typeIndexWriter, leadTermMappingReader);
				extractionReader.close();
				// Both writers are closed before serialize() is called on them, so the serialized
				// bytes hold the finished indexes.
				leadtermIndexWriter.close();
				if (doIndexType) {
					typeIndexWriter.close();
				}
				result.mainIndex = leadtermIndexWriter.serialize();
				if (doIndexType) {
					result.typeIndex = typeIndexWriter.serialize();
				}
				return result;
				
			} else {
				// TLA index
				TLAWriterLucene tlaIndexMerger = new TLAWriterLucene();
				// One merger serves both TLA branches; each branch merges into and reads from its
				// own directory.
				tlaIndexMerger.setStorageInMemoryMode(true);
				tlaIndexMerger.open();
				
				if (indexName.equals(IndexName.INDEX_TERMPATTERN)) {
					tlaIndexMerger.mergeTermPatternIndex(serializedIndex);
					tlaIndexMerger.close();
					TLAIndexReaderLucene tlaReader = new TLAIndexReaderLucene();
					tlaReader.setDirectory(tlaIndexMerger.getTermPatternIndexDirectory());
					tlaReader.open();
					// Same empty-index shortcut as the term path: zero documents returns the
					// original bytes.
					if (tlaReader.getIndexReader().maxDoc()==0)
					{
						tlaReader.close();
						result.mainIndex = serializedIndex;
						return result;
					}
					StorageManagerLucene storageEnv = new StorageManagerLucene();
					storageEnv.setStorageInMemoryMode(true);
					TLAIndexWriterLucene leadtermPatternIndexWriter = new TLAIndexWriterLucene(storageEnv, "leadtermpattern");
					leadtermPatternIndexWriter.open();
					TLAUpdaterLucene.createLeadTermPatternIndex(tlaReader, leadtermPatternIndexWriter, leadTermMappingReader, synoRulesManager);
					tlaReader.close();
					leadtermPatternIndexWriter.close();
					result.mainIndex = leadtermPatternIndexWriter.serialize();
					return result;

				}
				if (indexName.equals(IndexName.INDEX_TLADETAIL__)) {
					tlaIndexMerger.mergeTlaDetailIndex(serializedIndex);
					tlaIndexMerger.close();
					TLAIndexReaderLucene tlaReader = new TLAIndexReaderLucene();
					// TLA detail is read from the TLA index directory, not from the term pattern
					// directory used above.
					tlaReader.setDirectory(tlaIndexMerger.getTlaIndexDirectory());
					tlaReader.open();
					if (tlaReader.getIndexReader().maxDoc()==0)
					{
						tlaReader.close();
						result.mainIndex = serializedIndex;
						return result;
					}
					StorageManagerLucene storageEnv = new StorageManagerLucene();
					storageEnv.setStorageInMemoryMode(true);
					TLADetailWriterLucene tlaDetailsIndexWriter = new TLADetailWriterLucene(storageEnv, "tla");
					tlaDetailsIndexWriter.open();
					// The raw Lucene IndexReader is passed here, where the term pattern branch
					// passes the wrapper.
					TLAUpdaterLucene.createLeadTermTLAIndex(tlaReader.getIndexReader(), tlaDetailsIndexWriter, leadTermMappingReader, synoRulesManager);
					tlaReader.close();
					tlaDetailsIndexWriter.close();
					result.mainIndex = tlaDetailsIndexWriter.serialize();
					return result;
				}
				
				// Reached only by INDEX_EMPTY______, since every other value returns earlier; the
				// merger is closed and both fields of result stay null.
				tlaIndexMerger.close();
				return result;
			}
			
		} catch (IOException e) {
			log.error("Unable to update serialized index " + indexName, e);
			throw new IllegalStateException("Unable to update serialized index " + indexName, e);
		} catch (StorageException e) {
			log.error("Unable to update serialized index " + indexName, e);
			throw new IllegalStateException("Unable to update serialized index " + indexName, e);
		}
		

	}
	
	/**
	 * Runs, in this order, the lead-term index build, the lead-term pattern build, the lead-term
	 * TLA build and the term component writer, all on repositoryRoodDir, then reports counts. A
	 * StorageException stops the sequence and the summary built so far, possibly empty, is
	 * returned.
	 */
	public String updateStorage(String repositoryRoodDir, SynoRulesManager synoRulesManager)
	{
		String summary = "";
		try {
			// start times the whole run; date is reset after each step so each log line shows only
			// that step's elapsed time.
			Date start = new Date();
			Date date = new Date();
	
	
			date = new Date();
			// Leadterm indexes
			log.info("create lead term index from extracted term index...");
			ExtractionUpdaterLucene xtrUpdater = new ExtractionUpdaterLucene();
			xtrUpdater.createLeadTermIndex(repositoryRoodDir);
			log.info("create lead term index from extracted term index completed in " + TimeUtil.getElapsedTime(date));
			date = new Date();
	
			// TLA indexes
			log.info("create TLA lead term pattern index from term pattern index...");
			TLAUpdaterLucene tlaUpdater = new TLAUpdaterLucene();
			tlaUpdater.createLeadTermPatternIndex(repositoryRoodDir, synoRulesManager);
			log.info("create TLA lead term pattern index from term pattern index completed in " + TimeUtil.getElapsedTime(date));
			date = new Date();
			
			// TLA indexes
			log.info("create TLA lead term pattern index from term pattern index...");
			tlaUpdater.createLeadTermTLAIndex(repositoryRoodDir, synoRulesManager);
			log.info("create TLA lead term pattern index from term pattern index completed in " + TimeUtil.getElapsedTime(date));
			date = new Date();
	
			// Term Component to speed up term and type grid creation
			log.info("create Term Component table");
			TermComponentWriterLucene termComponentWriter = new TermComponentWriterLucene(repositoryRoodDir);
			// Nothing is called between open() and close(); whatever the writer builds happens
			// inside those two calls.
			termComponentWriter.open();
			termComponentWriter.close();
			
			log.info("Overall time to update lucene storage : " + TimeUtil.getElapsedTime(start));
			log.info("");
	
			@SuppressWarnings("resource")
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repositoryRoodDir);
			extractionReader.open();
			summary += "Repository status:\n";
			summary += extractionReader.getLeadTermNbDoc() + " docs having " + extractionReader.getNbLeadTerms() + " matched lead terms\n";
			summary += "Total of lead + forced terms is " + extractionReader.getNbLeadAndForcedTerms() + "\n";
			summary += "Total of matches is " + extractionReader.getSumTotalTermFreq() + "\n";
			// Total matches divided by the lead-term count, for example 1000 matches over 200 lead
			// terms gives 5.
			summary += "Average matches per lead terms is " + (extractionReader.getSumTotalTermFreq() / extractionReader.getNbLeadTerms()) + "\n";
			summary += "Lead/Follow mapping table created (" + extractionReader.getNbFollowTerms() + " follow terms. Ratio Lead/Total is " + ((float)extractionReader.getLeadTermNbDoc()/(float)extractionReader.getLeadTermNbDoc()) + extractionReader.getNbFollowTerms() + ")\n";
			log.info(summary);
			extractionReader.close();
		} catch (StorageException e) {
			// The exception is printed and not rethrown, so the caller receives whatever summary
			// text was built before the failure.
			e.printStackTrace();
		}
		return summary;
	}

}

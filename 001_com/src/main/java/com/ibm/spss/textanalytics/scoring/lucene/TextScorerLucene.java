/*
 * Scores documents already indexed in a Lucene repository against an SPSSML scoring model. load
 * writes the model stream to a file under the root directory, opens the extraction and TLA readers
 * on the repository, then has initScorer build an SPSSScoring converter from that saved file.
 * scoreOneDocument depends on all three being ready: it reads the document's concepts, and TLA
 * patterns when the model enables them, wraps them in an XtrResultLucene and lets the converter
 * match them into a ScoreResult. unload closes the readers again.
 */
package com.ibm.spss.textanalytics.scoring.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.lucene.XtrResultLucene;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.ibm.spss.textanalytics.scoring.ScoreResult;
import com.ibm.spss.textanalytics.scoring.TextScorerImpl;
import com.ibm.spss.textanalytics.scoring.spssconverter.SPSSScoring;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextScorerLucene extends TextScorerImpl 
{
	private static final Logger log = LogManager.getLogger(TextScorerLucene.class.getName());
	/**
	 * Static, so reads through the readers are serialized across every TextScorerLucene instance
	 * in the JVM, not just within one.
	 */
	private static final Object mySpssTextScorerLock = new Object();

	/**
	 * Stays null until initScorer runs with a stream present; scoreOneDocument dereferences it
	 * without a check.
	 */
	private SPSSScoring converter = null;

	/**
	 * Target count returned by the converter; reset to 0 at the start of each load, so a load
	 * without a model stream reports 0.
	 */
	private int nbTargets = 0;
	
	private ExtractionReaderLucene extractionReader;
	private TLAReaderLucene tlaReader;
	
	/**
	 * Storage path that both readers open; it is applied only when a reader is first created.
	 */
	String repository;
	
	public TextScorerLucene(String repository)
	{
		super();
		this.repository = repository;
	}

 	@Override
	public int load() throws ExtractorException
	{
		nbTargets = 0;
		try 
		{
			log.info("Save model under: " + getModelFileName());
			File inputSpssml;
			// With no stream nothing is written, and initScorer also skips building the converter.
			if (inputStream != null) {
				inputSpssml = new File(getModelFileName());
				FileUtils.copyInputStreamToFile(inputStream, inputSpssml);
			}
		} 
		catch (IOException e) 
		{
			log.error("Can't save model under: " + getModelFileName() + " " + e.getMessage());
			throw new ExtractorException(e);
		}
		
		try 
		{
			// Readers are created once and reopened on each later load; the extraction reader is
			// opened before the TLA reader.
			createExtractionReader(repository);
			createTLAReader(repository);
		} 
		catch (Exception e) 
		{
			throw new ExtractorException(e);
		}
		// Build the scoring model from the saved model file
		nbTargets = initScorer();

		return nbTargets; 
	}
 	
	@Override
	public int unload() throws ExtractorException 
	{
		try 
		{
			// A StorageException returns 1 at once, so if closing the extraction reader fails,
			// closing the TLA reader is not attempted.
			if(this.getExtractionReader() != null)
				this.getExtractionReader().close();
			if(this.getTlaReader() != null)
				this.getTlaReader().close();
		} 
		catch (StorageException e) 
		{
			return 1;
		}
		return 0;
	}

	/**
	 * The stream and root directory must be set before load, because load copies the stream and
	 * getModelFileName builds its path from the root directory.
	 */
	public int init(InputStream inputStream, String rootdir) throws ExtractorException
	{
		setInputStream(inputStream);
		setRootDir(rootdir);
		int r = load();
		return r;
	}

	private String getModelFileName()
	{
		// For example, a root directory of "/tmp/m" gives "/tmp/m/scoringIndexingSpssml.xml".
		return getRootDir() + "/scoringIndexingSpssml.xml";
	}

	/**
	 * Reads the model back from the saved file, because load has already consumed the original
	 * stream while copying it. An IOException is printed and not rethrown, so the method returns 0
	 * in that case, as it does with no stream.
	 */
	public int initScorer()
	{
		int nbTargets = 0;
		if (inputStream != null) {
			log.info("Init scorer");
			converter = new SPSSScoring(this.scoringParameter);
			try {
				// For languages ["en", "fr"] this logs "en; fr; ".
				String languages = "";
				for (String lang : getModuleLangs()) {
					languages += lang;
					languages += "; ";
				}
				log.info("Languages: " + languages);
				File inputSpssml = new File(getModelFileName());
				InputStream inputStream = FileUtils.openInputStream(inputSpssml);
				nbTargets = converter.convertSPSSML(getModuleLangs(), inputStream, getRootDir());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return nbTargets;
	}

	@Override
	public ScoreResult scoreOneDocument(String docId, String userDocId, String docText, String docLang) {

		try 
		{
			log.info("scoreOneDocument:"+docId);
			List<TermInfo>	concepts = null;
			List<TLAInfo>	termPatterns = null;

			// Both lookups run inside the same lock, so a document's concepts and patterns are
			// read together. A non-numeric docId throws NumberFormatException here, which the
			// catch below rethrows wrapped in a RuntimeException.
			synchronized(mySpssTextScorerLock) {
				concepts = getConceptsInDoc(Long.parseLong(docId));
				// When TLA scoring is off, termPatterns stays null and is passed to
				// XtrResultLucene as null.
				if (converter.isTlaScoring()) {
					termPatterns = getTLsInDoc(Long.parseLong(docId));
				}
			}

			XtrResult xtrResult = new XtrResultLucene(concepts, termPatterns);
			List<MatchedElement> lMatchedElems = new ArrayList<MatchedElement>();
			// Fills lMatchedElems in place; the converter's taxonomy manager is then handed to the
			// result along with the matches.
			converter.getMatchedElems(xtrResult, lMatchedElems);
			return new ScoreResult(userDocId, lMatchedElems,converter.getTaxonomyManager());
		}
		catch(Exception e1)
		{
			log.info("TextScorerLucene: scoreOneDocument:" + e1);
			throw new RuntimeException(e1);
		}
	}
	
	private List<TermInfo> getConceptsInDoc(long luceneDocId) throws StorageException 
	{
		List<TermInfo> termInfos = new ArrayList<TermInfo>();
		Iterator<TermInfo> tiIter = this.extractionReader.getLeadTermInfosByDoc(luceneDocId, false);
		this.getTermInfos(termInfos, tiIter);
		return termInfos;
	}
	
	/**
	 * Drains the iterator into the caller's list, appending after any entries already there.
	 */
	private void getTermInfos(List<TermInfo> termInfos, Iterator<TermInfo> tiIter) throws StorageException 
	{
		while (tiIter.hasNext()) 
		{
			TermInfo termInfo = (TermInfo) tiIter.next();
			termInfos.add(termInfo);
		} 		
	}
	
	public List<TLAInfo> getTLsInDoc(long taDocId) throws StorageException {

		List<TLAInfo> tlas = new ArrayList<>();
		Iterator<TLAInfo> tlIter = this.tlaReader.getTLAInfosByDocByTAdocId(taDocId, false);
		// A null iterator from the TLA reader yields an empty list; the concept lookup has no such
		// check.
		if (tlIter == null) return tlas;
		while (tlIter.hasNext()) {
			TLAInfo tla = (TLAInfo) tlIter.next();
			tlas.add(tla);
		}
		return tlas;
	}

	private ExtractionReaderLucene getExtractionReader() {
		return extractionReader;
	}

	private void setExtractionReader(ExtractionReaderLucene extractionReader) {
		this.extractionReader = extractionReader;
	}
	private TLAReaderLucene getTlaReader() {
		return tlaReader;
	}

	public void setTlaReader(TLAReaderLucene tlaReader) {
		this.tlaReader = tlaReader;
	}

	/**
	 * The reader is created and given its path only the first time. Later calls with a different
	 * repository still reopen the existing reader on its original path.
	 */
	private void createExtractionReader(String repository)	throws StorageException 
	{
		if (this.getExtractionReader()==null) {
			this.setExtractionReader(new ExtractionReaderLucene());
			this.getExtractionReader().setStoragePath(repository);
		}
		this.getExtractionReader().open();
	}
	
	public void createTLAReader(String repository) throws StorageException	{
		if (this.getTlaReader()==null){
			this.setTlaReader(new TLAReaderLucene());
			this.getTlaReader().setStoragePath(repository);
		}
		this.getTlaReader().open();
	}	

}

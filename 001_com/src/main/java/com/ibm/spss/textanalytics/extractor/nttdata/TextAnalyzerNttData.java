/*
 * Builds and initialises the NTT Data analysis engine for an extractor context, using settings
 * read from spssml.xml in the parent of the extractor's root directory. The constructor chooses
 * the sense mode and which engines to add. It then fills two tables, one linking follow names to
 * lead names and one linking lead names to type codes: from spssml.xml when scoring, from two CSV
 * files under the Lucene path in indexing mode, and otherwise it leaves them null. Next it
 * collects user-forced types, loads type definitions and finally initialises the engine, passing
 * itself. Document analyzers created here reach the engine, types, sense mode and maps through the
 * getters, and release uninitialises the engine.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.textanalytics.extractor.DocAnalyzer;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.TextAnalyzer;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextAnalyzerNttData extends TextAnalyzer {
	
	private final static Logger log = LogManager.getLogger(TextAnalyzerNttData.class.getName());
	private NttDataEngine nttDataEngine;
	private NttDataTypes nttDataTypes;
	/**
	 * Stays 3 unless the sense-mode setting names one of the two other modes.
	 */
	private int iSenseMode = 3;
	private Map<String, Integer> mapUserForcedTypes;
	
	/**
	 * True when the context's score setting is anything other than "none"; it decides where the
	 * lead and follow maps come from.
	 */
	private boolean bScoring = false;
	
	//leadTypeMap: lead name => type code
	private HashMap<String,String> leadTypeMap = null;
	
	//followLeadMap: follow name => lead name
	private HashMap<String,String> followLeadMap = null;
	
	
	
	public TextAnalyzerNttData(SPSSTextExtractor xtrContext) throws ExtractorException {
		super(xtrContext);
		log.info("TextAnalyzerNttData initialisation with java.library.path=" + System.getProperty("java.library.path"));
		String tlaJapaneseAlgorithms = null;
		String tlaJapaneseSenseMode = null;
		
		InputStream inputSpssmlStream = null;
		try {
			// This stream feeds only loadFromSpssml; the scoring and forced-type readers each open
			// the same file again.
			inputSpssmlStream = new FileInputStream(xtrContext.getRootDir() + "/../spssml.xml");
			ExtractionSettingsHelper xtrSettingsHelper = new ExtractionSettingsHelper();
			xtrSettingsHelper.loadFromSpssml(inputSpssmlStream);
			
			tlaJapaneseAlgorithms = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.TLAJapaneseAlgorithms);
			tlaJapaneseSenseMode =  xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.TLAJapaneseSenseMode);
			
			bScoring = !xtrContext.getScore().equals("none");
			if(bScoring){
				loadSpssmlForScoring(xtrContext.getRootDir() + "/../spssml.xml");
			}

			log.info("TextAnalyzerNttData initialisation with TLAJapaneseAlgorithms=" + tlaJapaneseAlgorithms);
			log.info("TextAnalyzerNttData initialisation with tlaJapaneseSenseMode=" + tlaJapaneseSenseMode);
			// The reset makes a null or unrecognised setting fall back to 3.
			iSenseMode = 3;
			if (tlaJapaneseSenseMode != null) {
				if(tlaJapaneseSenseMode.equals("SENSE_MODE_HATSUGEN")) {
					iSenseMode = 1;
				}
				else if(tlaJapaneseSenseMode.equals("SENSE_MODE_TANBUN")) {
					iSenseMode = 2;
				}
				else if(tlaJapaneseSenseMode.equals("SENSE_MODE_ALL")) {
					iSenseMode = 3;
				}
			}
			nttDataEngine = new NttDataEngine();
			
			// add keyword engine
			nttDataEngine.addEngine(NttDataEngine.NTTDataEngine.ENGINE_KEYWORD);
			
			// check mode for concept extraction
			if(tlaJapaneseAlgorithms != null && 
					(xtrContext.getExtractMode().equals("concept") || xtrContext.getExtractMode().equals("tla") || xtrContext.getExtractMode().equals("all"))) {
				// The keyword engine is always added. A second engine is added only when the
				// algorithm setting exists and the extract mode is concept, tla or all, and any
				// value other than "sense" (ignoring case) selects the dependency engine.
				if (tlaJapaneseAlgorithms.equalsIgnoreCase("sense")) {
					nttDataEngine.addEngine(NttDataEngine.NTTDataEngine.ENGINE_SENSE);
				}
				else {
					nttDataEngine.addEngine(NttDataEngine.NTTDataEngine.ENGINE_DEPEND);
				}			
			}

			//load csv tables for indexing mode
			if(xtrContext.isIndexingMode() && !bScoring){
				// Skipped when scoring because the maps were already filled from spssml.xml; when
				// neither indexing nor scoring applies, both maps stay null.
				loadTablesForIndexing(xtrContext.getLucenePath());
			}
			
	
			String baseDir = xtrContext.getNttDataBaseDir();
			String iniDir = xtrContext.getNttDataIniDir();
			String logDir = xtrContext.getNttDataIniDir();

			// Debugging is off and no debug file name is passed to initialize.
			boolean bdebug = false;
			String sdebugfilename = null;
			//load NTTData type definitions
			NttDataTypesXmlReader reader = new NttDataTypesXmlReader();
			nttDataTypes = reader.getTypes();
			
			log.info("TextAnalyzerNttData initialisation with NTTData types:" + nttDataTypes.toString());
			
			mapUserForcedTypes = createUserForceTypes(xtrContext.getRootDir() + "/../spssml.xml");
			log.info("TextAnalyzerNttData User's forced NTTData types:" + mapUserForcedTypes.toString());
			
			log.info("TextAnalyzerNttData initialisation with NTTData baseDir:" + baseDir);
			log.info("TextAnalyzerNttData initialisation with NTTData iniDir:" + iniDir);
			// Runs after every field above is set, passing this analyzer together with the
			// directories, the disabled debug options and the sense mode.
			nttDataEngine.initialize(this, baseDir, iniDir, logDir, bdebug,sdebugfilename, iSenseMode);
				

		} catch (FileNotFoundException e) {
			throw new ExtractorException(e);
		} catch (SPSSMLHelperException e) {
			throw new ExtractorException(e);
		} catch (IOException e) {
			throw new ExtractorException(e);
		}
		finally{
			// A failure to close is only logged, so it does not replace an exception already being
			// thrown.
			if(inputSpssmlStream != null) {
				try {
					inputSpssmlStream.close();
				} catch (IOException e) {
					log.warn("impossible to close" + xtrContext.getRootDir() + "/../spssml.xml");
				}
			}
		}
	}
	
	public boolean isScoring() {
		return bScoring;
	}

	public void setScoring(boolean bScoring) {
		this.bScoring = bScoring;
	}

	/**
	 * Each "keyword_source_dic_forcing" entry is split on tabs; "term\t5" maps "term" to 5, and
	 * entries without exactly two fields are skipped. A non-numeric second field throws
	 * NumberFormatException, which is not caught here. IO and SPSSML errors are printed and the
	 * entries gathered so far are returned, so the result is never null.
	 */
	private Map<String, Integer> createUserForceTypes(String spssmlPath) {
		Map<String, Integer> result = new HashMap<String, Integer>(); 
		try {

			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(spssmlPath), "UTF-8"));

			SPSSMLRawBean spssmlBean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();

			xercesReader.readSPSSML(stream, spssmlBean);

			List<String> entries = NttDataDicsGenerator.getInputFromSPSSML(spssmlBean, "keyword_source_dic_forcing");
			for(String entry : entries){
				String elems[] 	= entry.split("\t");
				log.info("xxx: Split" + entry + " size=" + elems.length);
				if(elems.length == 2)
					result.put(elems[0], Integer.parseInt(elems[1]) );	
			}
			stream.close();


		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Null unless the constructor filled it for scoring or indexing.
	 */
	public HashMap<String,String> getLeadTypeMap() {
		return leadTypeMap;
	}


	public HashMap<String,String> getFollowLeadMap() {
		return followLeadMap;
	}
	
	/**
	 * Both maps are derived by SPSSMLUtils from a single UTF-8 parse of the file.
	 */
	private void loadSpssmlForScoring(String spssmlPath) throws SPSSMLHelperException, IOException{
		BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(spssmlPath), "UTF-8"));

		SPSSMLRawBean spssmlBean = new SPSSMLRawBean();
		SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();

		xercesReader.readSPSSML(stream, spssmlBean);
		
		leadTypeMap = SPSSMLUtils.getLeadTypeMap(spssmlBean);
		followLeadMap = SPSSMLUtils.getFollowLeadMap(spssmlBean);
		stream.close();
	}

	/**
	 * Reads <csvPath>/externalDicts/core_jp/leadtype_mapping_table_jp.csv and
	 * followlead_mapping_table_jp.csv, joined with the platform separator.
	 */
	private void loadTablesForIndexing(String csvPath) throws IOException{

		String externalDicsPath = csvPath + File.separator + "externalDicts";
		String leadtypePath = externalDicsPath + File.separator + "core_jp" + File.separator + "leadtype_mapping_table_jp.csv";
		leadTypeMap= loadCsv(leadtypePath);
		String leadfollowPath = externalDicsPath + File.separator + "core_jp" + File.separator + "followlead_mapping_table_jp.csv";
		followLeadMap = loadCsv(leadfollowPath);
	}

	/**
	 * The first record is discarded as a header. Each later record maps its first column to its
	 * second, a repeated key keeps the last value, and a record with fewer than two fields makes
	 * get throw IndexOutOfBoundsException.
	 */
	private HashMap<String,String> loadCsv(String csvPath) throws IOException{
		log.debug("loadCsv: " + csvPath);
		HashMap<String,String> result = new HashMap<String,String>();

		CSVParser csvParser = new CSVParser();
		csvParser.open(csvPath);
		//skip header
		csvParser.next();
		List<String> rec;
		while((rec =csvParser.next()) != null)
				result.put(rec.get(0), rec.get(1));
		csvParser.close();

		return result;
	}

	@Override
	public void release() throws ExtractorException {
		log.debug("release extractor");
		nttDataEngine.uninitialize();
	}

	@Override
	public DocAnalyzer createDocAnalyzer() {
		return new DocAnalyzerNttData(this);
	}

	public NttDataEngine getNttDataEngine() {
		return nttDataEngine;
	}	
	
	public NttDataTypes getNttDataTypes() {
		return nttDataTypes;
	}
	
	public int getSenseMode() {
		return iSenseMode;
	}
	
	public Map<String, Integer> getUserForcedTypes() {
		return mapUserForcedTypes;
	}


}

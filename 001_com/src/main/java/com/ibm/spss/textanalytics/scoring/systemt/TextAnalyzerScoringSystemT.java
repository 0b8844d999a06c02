/*
 * Builds the SystemT operator graph used for scoring. It chooses which compiled modules to load
 * from the extractor context's score setting and registers per-language external dictionaries and
 * tables before creating the graph. Construction is inherited unchanged; only the graph-loading
 * step is replaced, and its result is stored in the inherited opGraph field. When the score
 * setting matches none of "all", "concept" or "tla", no graph is built and opGraph stays null.
 */
package com.ibm.spss.textanalytics.scoring.systemt;

import com.ibm.avatar.api.ExternalTypeInfo;
import com.ibm.avatar.api.ExternalTypeInfoFactory;
import com.ibm.avatar.api.OperatorGraph;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.systemt.TextAnalyzerSystemT;
import com.ibm.spss.textanalytics.utils.SystemTUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.File;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper around the SystemT libraries used for scoring
 * 
 */
public class TextAnalyzerScoringSystemT extends TextAnalyzerSystemT {

	private static final Logger log = LogManager.getLogger(TextAnalyzerScoringSystemT.class.getName());
	
	public TextAnalyzerScoringSystemT(SPSSTextExtractor xtrContext) throws ExtractorException 
	{
		super(xtrContext);
	}

	/**
	 * Overriding the loadOperatorGraph because we need to set different modules to load than the text API
	 * 
	 * @throws ExtractorException
	 */
	@Override
	protected void loadOperatorGraph() throws ExtractorException {

		// Cleared first so that a skipped or failed load never leaves a graph from an earlier call
		// in place.
		opGraph = null;

		log.info("Load graph for System-T execution");
		
		String[] SCORE_TEXTANALYTICS_MODULES  = null;
		// Score matching ignores case. "all" and "tla" load the same three modules and differ only
		// in the debug message.
		if (getXtrContext().getScore().equalsIgnoreCase("all")) 
		{
			SCORE_TEXTANALYTICS_MODULES = new String[] { "concepts", "tla", "pseudoterms"};
			log.debug("scoring settings: Concepts + Text Links");
		}
		else if (getXtrContext().getScore().equalsIgnoreCase("concept")) 
		{
			SCORE_TEXTANALYTICS_MODULES = new String[] { "concepts" };
			log.debug ("scoring settings: Concepts only");
		}
		else if (getXtrContext().getScore().equalsIgnoreCase("tla")) 
		{
			SCORE_TEXTANALYTICS_MODULES = new String[] { "concepts", "tla", "pseudoterms"};
			log.debug("scoring settings: Text Links only");
		}
		
		// Null here means the score value was not recognised, so the method returns without a
		// graph and without raising an error.
		if (SCORE_TEXTANALYTICS_MODULES != null) 
		{
			Date loadingstart = new Date();
			
			ExternalTypeInfo externalTypeInfo = ExternalTypeInfoFactory.createInstance();
			
			// Each language adds one abbreviations dictionary named after its core module. For
			// example, lang "en" maps "core_en.abbreviations_en" to the file URI of
			// rootDir/textAnalytics/externalDicts/core_en/abbreviations_en.dict.
			for (String lang : getXtrContext().getModuleLangs()) 
			{
				String EXTERNAL_DICT_NAME = "core_" + lang + "." + "abbreviations_" + lang;
				String EXTERNAL_DICT_URI = new File(getXtrContext().getRootDir() + "/textAnalytics/externalDicts/core_" + lang, "abbreviations_" + lang + ".dict").toURI().toString();
				log.info("Add SystemT external dictionary: " + EXTERNAL_DICT_NAME + "->" + EXTERNAL_DICT_URI);
				externalTypeInfo.addDictionary(EXTERNAL_DICT_NAME, EXTERNAL_DICT_URI);
			}

			for (String lang : getXtrContext().getModuleLangs()) 
			{
				String EXTERNAL_DICT_NAME = "core_" + lang + "." + "excludes_" + lang;
				String EXTERNAL_DICT_URI = new File(getXtrContext().getRootDir() + "/textAnalytics/externalDicts/core_" + lang, "excludes_" + lang + ".dict").toURI().toString();
				log.info("Add SystemT external dictionary: " + EXTERNAL_DICT_NAME + "->" + EXTERNAL_DICT_URI);
				externalTypeInfo.addDictionary(EXTERNAL_DICT_NAME, EXTERNAL_DICT_URI);
			}

			for (String lang : getXtrContext().getModuleLangs()) 
			{

				String EXTERNAL_TABLE_NAME = "core_" + lang + "." + "followlead_mapping_table_" + lang;
				String EXTERNAL_TABLE_URI = new File(getXtrContext().getRootDir() + "/textAnalytics/externalTables/core_" + lang, "followlead_mapping_table_" + lang + ".csv").toURI().toString();
				log.info("Add SystemT external table: " + EXTERNAL_TABLE_NAME + "->" + EXTERNAL_TABLE_URI);
				externalTypeInfo.addTable(EXTERNAL_TABLE_NAME, EXTERNAL_TABLE_URI);
			}
			
			// Leadtype mapping tables are registered only for "all" or "tla", the settings that
			// load the tla module. "concept" gets just the two dictionaries and the followlead
			// table per language.
			if (getXtrContext().getScore().equalsIgnoreCase("all") || getXtrContext().getScore().equalsIgnoreCase("tla")) 
			{
				for (String lang : getXtrContext().getModuleLangs()) 
				{
					
					String EXTERNAL_TABLE_NAME = "core_" + lang + "." + "leadtype_mapping_table_" + lang;
					String EXTERNAL_TABLE_URI = new File(getXtrContext().getRootDir() + "/textAnalytics/externalTables/core_" + lang, "leadtype_mapping_table_" + lang + ".csv").toURI().toString();
					log.info("Add SystemT external table: " + EXTERNAL_TABLE_NAME + "->" + EXTERNAL_TABLE_URI);
					externalTypeInfo.addTable(EXTERNAL_TABLE_NAME, EXTERNAL_TABLE_URI);
				}
			}
			
			
			log.info("AQL loading (create SystemT's operator graph from compiled modules)... ");
			// The comma-joined list is used only for logging. For example, {"concepts", "tla",
			// "pseudoterms"} becomes "concepts, tla, pseudoterms".
			String modules = "";
			for (String module : SCORE_TEXTANALYTICS_MODULES) 
			{
				if (!modules.isEmpty()) 
				{
					modules += ", ";
				}
				modules += module;
			}
			log.info("Modules loaded:  [" + modules + "]");
			log.info("Path to modules: " + getXtrContext().getCompiledModulesPath().toURI().toString());
			
			try 
			{
				// The tokenizer configuration is taken from the first language alone, so
				// getModuleLangs must be non-empty, and its first entry decides tokenization for
				// every loaded module.
				opGraph = OperatorGraph.createOG(SCORE_TEXTANALYTICS_MODULES,
						getXtrContext().getCompiledModulesPath().toURI().toString(), externalTypeInfo,
						SystemTUtils.getTokenizerConfig(getXtrContext().getModuleLangs()[0]));
			} 
			catch (Exception e) 
			{
				log.info("Exception loading: " + e.getMessage());
				// Any failure from graph creation is rethrown as ExtractorException, and opGraph
				// remains null because it was cleared at the start.
				throw new ExtractorException(e);
			}
			// Elapsed time counts from loadingstart, so it covers external dictionary and table
			// registration as well as graph creation.
			log.info("AQL loading completed in: " + TimeUtil.getElapsedTime(loadingstart));
		}

	}
}

/*
 * Turns an SPSS scoring model read from the input stream into SystemT AQL modules, compiles them
 * into the root directory's textAnalytics/bin folder, loads an operator graph from the compiled
 * "scoring" module and runs documents through it. load() drives setup in a fixed order:
 * generateAqlModules, initTokenizer, compileAqlModules (retrying TLA compilation with TLA
 * unplugged), loadOperatorGraph, prepareDocumentSchemaForScoring, then initStructuredMode. The
 * converter, tokenizer configuration, compiled-module URI, graph, document schema and setters are
 * instance state filled in during load and read by scoreOneDocument. scoreOneDocument strips HTML
 * with Tika, optionally splits the text into paragraphs and runs the graph once per paragraph,
 * merging the outputs by output name.
 */
package com.ibm.spss.textanalytics.scoring.systemt;

import com.ibm.avatar.algebra.datamodel.TextSetter;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.datamodel.TupleSchema;
import com.ibm.avatar.algebra.util.lang.LangCode;
import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig;
import com.ibm.avatar.api.CompileAQL;
import com.ibm.avatar.api.CompileAQLParams;
import com.ibm.avatar.api.ExternalTypeInfo;
import com.ibm.avatar.api.ExternalTypeInfoFactory;
import com.ibm.avatar.api.OperatorGraph;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;
import com.ibm.spss.textanalytic.ResourceProviderTams;
import com.ibm.spss.textanalytics.ExtendedBreakIterator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor.CompilationMode;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;
import com.ibm.spss.textanalytics.scoring.ScoreResult;
import com.ibm.spss.textanalytics.scoring.TextScorerImpl;
import com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.SPSSScoringToAQLConverter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.utils.SystemTUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

public class TextScorerSystemT extends TextScorerImpl {
	private static final Logger log = LogManager.getLogger(TextScorerSystemT.class.getName());
	
	static String[] MODULE_LANGS = { "nl", "en", "fr", "de", "it", "es", "pt" };
	/**
	 * Names ending in "_" are templates: compileAqlModulesAttempt appends each module language, so
	 * "concept_" with languages en and fr yields concept_en and concept_fr.
	 */
	static String[] TEXTANALYTICS_MODULES_SPSSML_CONCEPT = { "concept_", "concepts", "scoring" };
	static String[] TEXTANALYTICS_MODULES_SPSSML_TLA = { "concept_", "concepts", "tla_", "tla", "pseudoterms", "scoring" };
	/**
	 * Leaves out "tla_" and "tla" because in this case the TLA modules are copied already compiled
	 * from the extraction working directory rather than built from source.
	 */
	static String[] TEXTANALYTICS_MODULES_SPSSML_TLA_PRECOMPILED = { "concept_", "concepts", "pseudoterms", "scoring"  };
	static String[] TEXTANALYTICS_MODULES_ALL = {"concept_", "concepts", "tla_", "tla", "pseudoterms", "scoring"};
	
	private String tokenizer = "standard";
	
	private SPSSScoringToAQLConverter aqlConverter = null;
	/**
	 * Count returned by the converter; zero makes load skip tokenizer setup, compilation and graph
	 * loading.
	 */
	private int nbTargets = 0;
	
	TupleSchema documentSchema = null;
	/**
	 * labelSetter writes schema field 0 (the document id) and textSetter writes field 1 (the
	 * text); both are bound in prepareDocumentSchemaForScoring.
	 */
	TextSetter labelSetter = null;
	TextSetter textSetter = null;
	
	/**
	 * Stays null until loadOperatorGraph succeeds; while null, scoreOneDocument returns an empty
	 * result.
	 */
	private OperatorGraph opGraph;
	private TokenizerConfig tokenizerConf = null;
	private File compiledModulesPath  = null;
	/**
	 * URI form of compiledModulesPath, used as module path, compilation output and graph load
	 * path, so all three point at the same folder.
	 */
	private String COMPILED_MODULES_PATH;

	
	@Override
	public int load() throws ExtractorException {
		nbTargets = 0;
		if (scoringParameter.isDebugEnabled())
			scoringParameter.save(getRootDir());
		
		nbTargets = generateAqlModules();
		
		if (nbTargets != 0) {
			// Must precede compilation and graph loading because it sets tokenizerConf and
			// COMPILED_MODULES_PATH, which both steps read.
			initTokenizer();
			
			compileAqlModules();
			
			Date date = new Date();
			loadOperatorGraph();
			log.info("Scoring initialisation (loadOperatorGraph) completed in "
					+ TimeUtil.getElapsedTime(date));
			
			try {
				// Runs after loadOperatorGraph because the schema is read from the loaded graph.
				prepareDocumentSchemaForScoring();
			} catch (Exception e) {
				throw new ExtractorException(e);
			}
			
		}
		// aqlConverter is created only when generateAqlModules finds an input stream; the false
		// argument selects scoring rather than extraction mode.
		if (aqlConverter != null)
			initStructuredMode(false);

		return nbTargets;
	}
	
	
	@Override
	public int unload() throws ExtractorException {
		// nothing
		return 0;
	}
	
	
	/**
	 * Joins the converter's structured field names with a trailing newline each, e.g.
	 * ["title","body"] gives "title\nbody\n"; with no fields the string stays empty and the
	 * manager is not initialized.
	 */
	private void initStructuredMode(boolean bisExtractionMode) {

		// In Structured mode, we need to know which text fields will be used
		List<String> lstructuredTextFields = aqlConverter.getStructuredTextFields();
		String textFields="";
		
		for (String textfield : lstructuredTextFields) 
		{
			textFields += textfield + "\n";
		}
		
		if (!textFields.isEmpty()) {
			structuredTextManager.init(bisExtractionMode,  textFields);
		}

	}

	
	private void prepareDocumentSchemaForScoring() throws TextAnalyticsException {
		/*
		 * Prepare the AQL document schema used for executing document through the operator graph
		 */
		documentSchema = opGraph.getDocumentSchema();
		// Depends on the graph's document schema having the label at index 0 and the text at index
		// 1.
		labelSetter = documentSchema.textSetter(documentSchema.getFieldNameByIx(0));
		textSetter = documentSchema.textSetter(documentSchema.getFieldNameByIx(1));
	}
	
	private void initTokenizer() throws ExtractorException {
		// Makes the method idempotent: once a tokenizer config exists, later load calls keep the
		// existing config and compiled-module path.
		if (tokenizerConf != null)
			return;
		
		// Only the first module language decides the tokenizer configuration, even when several
		// languages are compiled.
		tokenizerConf = SystemTUtils.getTokenizerConfig(getModuleLangs()[0]);
		
		compiledModulesPath = new File(getRootDir()+ "/textAnalytics/bin");
		compiledModulesPath.mkdirs();
		COMPILED_MODULES_PATH = compiledModulesPath.toURI().toString();
	}


	
	/**
	 * Generate the AQL modules from the input stream.
	 * @return the number of targets
	 */
	public int generateAqlModules() {
		// Stays 0 when there is no input stream or when conversion fails; such errors are logged,
		// not rethrown.
		int nbTargets = 0;
		
		if (inputStream != null) {
			log.info("Generate AQL modules");

			aqlConverter = new SPSSScoringToAQLConverter(scoringParameter);
			try {
				String languages = ""; 
				for(String lang : getModuleLangs()) {
					languages += lang;
					languages +="; ";
				}
				log.info("Languages: " + languages);
				nbTargets = aqlConverter.convertSPSSML(getModuleLangs(), getInputStream(), getRootDir());
				// Both the compilation mode and the score type come from the same isTlaScoring
				// flag, so module selection and graph setup stay consistent.
				setCompil(aqlConverter.isTlaScoring() ? SPSSTextExtractor.CompilationMode.tla : 
						SPSSTextExtractor.CompilationMode.concept);
				
				setScore(aqlConverter.isTlaScoring() ? "tla" : "concept");
			} catch (IOException | ConverterException e) {
				log.error("AQL modules generation error: " + e.getMessage(), e);
			}
		}
		return nbTargets;
	}

	private List<String> getPatternsModules(String path) {
		File dir = new File(path);
		FilenameFilter filter = new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
		        // Selects generated pattern modules but not the base ones, e.g. "tla_pattern_x" is
		        // kept and "tla_pattern_base_en" is skipped.
		        return name.startsWith("tla_pattern_") && !name.startsWith("tla_pattern_base_");
		    }
		};
		String[] patterns = dir.list(filter);
	    
		return Arrays.asList(patterns);
	}


	
	/**
	 * Create the compiled modules (TAMs).
	 * If a compilation error occurs then if compilation contains TLA, compile again a modules without TLA.
	 * @throws ExtractorException 
	 */
	@Override
	public void compileAqlModules() throws ExtractorException {
		try {
			compileAqlModulesAttempt();
		} catch (Exception e) {
			log.error("AQL Compilation error: " + e.getMessage());
			
			// if we have a Compilation error with TLA -> retry without TLA
			if (getCompil()==CompilationMode.tla) {
				compileEmptyTLA();
			} else {
				throw new ExtractorException(e);
			}
		}
	}

	
	/**
	 * Compile a modules without TLA.
	 * @throws ExtractorException 
	 */
	private void compileEmptyTLA() throws ExtractorException {
		// Calls SPSSToAQLConverter.unplugTLA on the root directory for the first module language,
		// then runs the same attempt again; a second failure propagates as ExtractorException.
		SPSSToAQLConverter.unplugTLA(getRootDir(), getModuleLangs()[0], true);
		compileAqlModulesAttempt();
 		return ;
	}

	
	@Override
	public void compileAqlModulesAttempt() throws ExtractorException {
		try {
			// Mode none skips compilation entirely and leaves whatever is already in the output
			// folder.
			if (getCompil()!=CompilationMode.none)
			{
				log.info("Compile AQL modules");
				
				int nblg = 0;
				String llangs = "";
				
				if (getModuleLangs() == null) {
					// Falls back to the comma-separated language parameter, e.g. "en,fr" becomes
					// ["en","fr"]; no trimming is done, so "en, fr" yields " fr".
					setModuleLangs(scoringParameter.getLanguage().split(","));
				}
				
				for (String lg:getModuleLangs())	{
					if (nblg > 0) llangs += ", ";
					llangs += lg;
					nblg += 1;
				}
				log.info("Language(s) taken into account for " + getCompil().toString() +" compilation: " + llangs);
				
				// Language.valueOf throws IllegalArgumentException for a code that is not an enum
				// constant name; the outer catch turns that into ExtractorException.
				ResourceProviderTams.copyResourcesForScoring(Language.valueOf(getModuleLangs()[0]), getRootDir()+"/textAnalytics/bin");
				
				final String MODULES_SRC_PATH = new File(getRootDir() + "/textAnalytics/src").getAbsolutePath();

				log.info("Module source path: " + MODULES_SRC_PATH);

				String[] TEXTANALYTICS_MODULES_TEMPLATE = null;
				if (getCompil()==CompilationMode.concept) {
					TEXTANALYTICS_MODULES_TEMPLATE = TEXTANALYTICS_MODULES_SPSSML_CONCEPT;
				}
				else if (getCompil()==CompilationMode.tla) {
					List<String> allModules = new ArrayList<>();

					boolean bExtractionTlaTams =  false;
					
					// copyTlaTams returns true as soon as at least one file starting with "tla"
					// was found and copied; compiledModulesPath must already be set by
					// initTokenizer.
					if ( getExtractionWorkingDir()!=null && copyTlaTams(getExtractionWorkingDir(), compiledModulesPath.getAbsolutePath()) )
					{
						// Copy TLA tams from folder used in extraction mode
						// => no need to compile them
						bExtractionTlaTams = true;
						allModules.addAll(Arrays.asList(TEXTANALYTICS_MODULES_SPSSML_TLA_PRECOMPILED) );
					}
					if (!bExtractionTlaTams)
					{
						// Without precompiled TLA modules, the full TLA list plus every non-base
						// pattern module found in the source folder is compiled.
						allModules.addAll(Arrays.asList(TEXTANALYTICS_MODULES_SPSSML_TLA) );
						List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
						allModules.addAll(patternsModules);
					}
					
					TEXTANALYTICS_MODULES_TEMPLATE = allModules.toArray(new String[0]);
				} else {
					// Any mode other than concept or tla compiles the full module list.
					TEXTANALYTICS_MODULES_TEMPLATE = TEXTANALYTICS_MODULES_ALL;
				}
				
				List<String> lInputModuleSource = new ArrayList<String>();
				List<String> lInputModule = new ArrayList<String>();
				// Expands templates into module names and source URIs, e.g. ["concept_","scoring"]
				// with languages en and fr gives concept_en, concept_fr, scoring, in that order.
				for (int moduleScore=0; moduleScore< TEXTANALYTICS_MODULES_TEMPLATE.length; moduleScore++)
				{
					String moduleName = TEXTANALYTICS_MODULES_TEMPLATE[moduleScore];
	
					// append a language to the name of the module
					if (moduleName.endsWith("_")) {
						for(String llang : getModuleLangs()) {
							String ModuleNameLang = moduleName + llang;
							lInputModuleSource.add(new File(MODULES_SRC_PATH, ModuleNameLang).toURI().toString());
							lInputModule.add(ModuleNameLang);
						}
					} else {
						lInputModuleSource.add(new File(MODULES_SRC_PATH, moduleName).toURI().toString());
						lInputModule.add(moduleName);
					}
				}
				
				String[] INPUT_MODULE_SOURCE = lInputModuleSource.toArray(new String[lInputModuleSource.size()]);
				
				// Compile AQL (generate and save in the compiledModulesPath folder the jar files of AQL modules)
				CompileAQLParams moduleCompilationParams = new CompileAQLParams();
				moduleCompilationParams.setInputModules(INPUT_MODULE_SOURCE);
				// Module path and output URI share one folder, so modules already there, such as
				// the resources and TLA modules copied above, are available to the compiler and
				// new modules are written beside them.
				moduleCompilationParams.setModulePath(COMPILED_MODULES_PATH);
				moduleCompilationParams.setOutputURI(COMPILED_MODULES_PATH);
				moduleCompilationParams.setTokenizerConfig(tokenizerConf);
				
				log.info("Modules to compile: " + lInputModule);
				log.info("Input module source: ");
				for (String source : INPUT_MODULE_SOURCE) {
					log.info("      " + source);
				}
				
				log.info("Compiled modules path: " + COMPILED_MODULES_PATH);
				
				log.info("Starting AQL Compilation...");
				Date start = new Date();
				CompileAQL.compile(moduleCompilationParams);
				log.info("AQL Compilation completed in: " + TimeUtil.getElapsedTime(start));
			}
		} catch (Exception e) {
			// Any failure, including resource copying and language lookup, is wrapped into
			// ExtractorException.
			log.info("Exception compiling: " + e.getMessage());
	 		throw new ExtractorException(e);
	 	}
	}


	private boolean copyTlaTams(String inputDir, String outputDir) throws IOException {
		File dir = new File(inputDir);
		FilenameFilter filter = new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
		        // The prefix "tla" also matches "tla_" language modules and "tla_pattern_"
		        // modules, so all of them are copied.
		        return name.startsWith("tla");
		    }
		};
		String[] filenames = dir.list(filter);

		// list returns null when the input directory does not exist or cannot be read; both that
		// and an empty match mean "compile TLA from source".
		if (filenames == null || filenames.length == 0)
			return false;
		
		for (String filename : filenames)
		{
			File inputFile = new File(inputDir + File.separator + filename);
			File outputDirFile = new File(outputDir);
			log.info("Copy " + inputFile.getAbsolutePath() + " to " + outputDirFile.getAbsolutePath());
			FileUtils.copyFileToDirectory(inputFile, outputDirFile);
		}
	
		return true;
	}
	

	private void loadOperatorGraph() throws ExtractorException {
		
		// Reset first so that a failed load leaves no earlier graph behind for scoreOneDocument.
		opGraph = null;
		log.info("Load graph for System-T execution");
		
		String[] SCORE_TEXTANALYTICS_MODULES = null;
		// All three recognised score types load only the "scoring" module; any other value leaves
		// the array null, so no graph is created and documents score empty.
		if (getScore().equalsIgnoreCase("all")) {
			SCORE_TEXTANALYTICS_MODULES = new String[] { "scoring" };
			log.debug("scoring settings: Concepts + Text Links");
		} else if (getScore().equalsIgnoreCase("concept")) {
			SCORE_TEXTANALYTICS_MODULES = new String[] { "scoring" };
			log.debug("scoring settings: Concepts only");
		} else if (getScore().equalsIgnoreCase("tla")) {
			SCORE_TEXTANALYTICS_MODULES = new String[] { "scoring" };
			log.debug("scoring settings: Text Links only");
		}		

		if (SCORE_TEXTANALYTICS_MODULES!=null) {
			Date loadingstart = new Date();
			
			// Registers per-language abbreviation and exclude dictionaries and follow-lead tables,
			// e.g. for "en" the name "core_en.abbreviations_en" maps to
			// textAnalytics/externalDicts/core_en/abbreviations_en.dict under the root directory.
			ExternalTypeInfo externalTypeInfo = ExternalTypeInfoFactory.createInstance();
			
			for(String lang:getModuleLangs()) {	
				String EXTERNAL_DICT_NAME = "core_" + lang + ".abbreviations_" + lang;
				String EXTERNAL_DICT_URI = new File(getRootDir()+ "/textAnalytics/externalDicts/core_" + lang, "abbreviations_" + lang + ".dict").toURI().toString();
				log.info("Add SystemT external dictionary: " + EXTERNAL_DICT_NAME + "->" + EXTERNAL_DICT_URI);
				externalTypeInfo.addDictionary(EXTERNAL_DICT_NAME, EXTERNAL_DICT_URI);
			}
			
			for(String lang:getModuleLangs()) {	
				String EXTERNAL_DICT_NAME = "core_" + lang + ".excludes_" + lang;
				String EXTERNAL_DICT_URI = new File(getRootDir()+ "/textAnalytics/externalDicts/core_" + lang, "excludes_" + lang + ".dict").toURI().toString();
				log.info("Add SystemT external dictionary: " + EXTERNAL_DICT_NAME + "->" + EXTERNAL_DICT_URI);
				externalTypeInfo.addDictionary(EXTERNAL_DICT_NAME, EXTERNAL_DICT_URI);
			}
			
			for(String lang:getModuleLangs()) {
				String EXTERNAL_TABLE_NAME = "core_" + lang + ".followlead_mapping_table_" + lang;
				String EXTERNAL_TABLE_URI = new File(getRootDir()+ "/textAnalytics/externalTables/core_" + lang, "followlead_mapping_table_" + lang + ".csv").toURI().toString();
				log.info("Add SystemT external table: " + EXTERNAL_TABLE_NAME + "->" + EXTERNAL_TABLE_URI);
				externalTypeInfo.addTable(EXTERNAL_TABLE_NAME, EXTERNAL_TABLE_URI);
			}
	
			// Lead-type mapping tables are registered only when text links are scored.
			if (getScore().equalsIgnoreCase("all") || getScore().equalsIgnoreCase("tla")) {
				for (String lang:getModuleLangs()) {
					String EXTERNAL_TABLE_NAME = "core_" + lang + ".leadtype_mapping_table_" + lang;
					String EXTERNAL_TABLE_URI = new File(getRootDir()+ "/textAnalytics/externalTables/core_" + lang, "leadtype_mapping_table_" + lang + ".csv").toURI().toString();
					log.info("Add SystemT external table: "  + EXTERNAL_TABLE_NAME + "->" + EXTERNAL_TABLE_URI);
					externalTypeInfo.addTable(EXTERNAL_TABLE_NAME, EXTERNAL_TABLE_URI);
				}
			}
			
			
			// Load System-T execution Graph
			
			log.info("AQL loading (create SystemT's operator graph from compiled modules)... ");
			String modules = "";
			for (String module: SCORE_TEXTANALYTICS_MODULES) {
				if (!modules.isEmpty()) 
					modules += ", ";
				
				modules += module;
			}
			log.info("Modules loaded:  [" + modules + "]");
			log.info("Path to modules: " + COMPILED_MODULES_PATH);

			// create Operator Graph for System-T execution
				try {
					// Uses the same tokenizer config as compilation so the graph tokenizes as the
					// modules were compiled.
					opGraph = OperatorGraph.createOG(SCORE_TEXTANALYTICS_MODULES,
							COMPILED_MODULES_PATH, externalTypeInfo, tokenizerConf); 
					
				} catch (Exception e) {
					log.info("Exception loading: " + e.getMessage());
		 			throw new ExtractorException(e);
		 		}
			

			log.info("AQL loading completed in: " + TimeUtil.getElapsedTime(loadingstart));
		}
	}

	
	/**
	 * Apply the concept and TLA scoring on the input document
	 * 
	 * @param docId the document identifier set on the document tuple
	 * @param userDocId the document identifier stored in the result
	 * @param docTextTagged the HTML text of the document
	 * @param docLang the document language
	 * @return the scoring result, empty if the document could not be scored
	 */
	@Override
	public ScoreResult scoreOneDocument(String docId, String userDocId, String docTextTagged, String docLang) {
		
		String docText = null;
		// A null input yields an empty result instead of an exception.
		if (docTextTagged == null) {
			log.debug("Text null !?");
			return new ScoreResult( );
		}
		
		try {
			InputStream htmlInputStream = new ByteArrayInputStream(docTextTagged.getBytes(StandardCharsets.UTF_8));
		    HtmlParser htmlParser = new HtmlParser();
		    // A limit of -1 turns off BodyContentHandler's character limit, so long documents are
		    // not cut off.
		    BodyContentHandler contentHandler = new BodyContentHandler(-1);
		    ParseContext pcontext = new ParseContext();
		    htmlParser.parse(htmlInputStream, contentHandler, new Metadata(), pcontext);
		    docText = contentHandler.toString().trim();
		}
		catch (IOException e) {
			log.info("Error parsing: " + e.getMessage());
			return new ScoreResult( );
		} catch (TikaException e) {
			log.info("Error parsing: " + e.getMessage());
			return new ScoreResult( );
		} catch (SAXException e) {
			log.info("Error parsing: " + e.getMessage());
			return new ScoreResult( );
		}
		
		try {
			if (opGraph!=null) {
				
				// Normalising CRLF to LF lets the paragraph splitter and the line-break regex
				// below see single "\n" characters.
				docText = docText.replace("\r\n", "\n");
				
				// One tuple is reused for every paragraph; both fields are overwritten before each
				// execution.
				Tuple docTuple = documentSchema.createTup();
				
				StructuredTextApplier structuredTextApplier = new StructuredTextApplier(structuredTextManager, docText);
			    String text = structuredTextApplier.getTextToProcess();
				
				List<String> lParagraphs = getParagraphs(text, scoringParameter.isParagraphMode(), scoringParameter.getMinCharInParagraph(),scoringParameter.getMaxCharInParagraph() );
				
				Map<String, List<TupleList>> multimap = new HashMap<>();
				
				for( String paragraph: lParagraphs) {
					// Replace single line breaks with spaces, keep empty lines
					String cleansedtext =paragraph.replaceAll("\n(?!\n)", " ");
					
					textSetter.setVal(docTuple, cleansedtext, LangCode.strToLangCode(docLang));
					labelSetter.setVal(docTuple, docId);

					// Run the operation graph
					Map<String,TupleList> systemTResult = opGraph.execute(docTuple, null, null);
					addSystemTResult(multimap, systemTResult);
				}	
			
				// Each output name maps to one TupleList per paragraph, in paragraph order.
				return new ScoreResult(userDocId, multimap, aqlConverter.getTaxonomyManager());
			}
			return new ScoreResult( );
		} catch (Exception e1) {
			// Execution errors are rethrown unchecked, unlike parse errors, which yield an empty
			// result.
			throw new RuntimeException(e1);
		}
	}


	/**
	 * Merges one execution's outputs into the accumulator, e.g. two paragraphs both producing
	 * output "X" leave a list of two TupleLists under "X"; a null result adds nothing.
	 */
	private void addSystemTResult(Map<String, List<TupleList>> multimap, Map<String, TupleList> systemTResult) {
		if (systemTResult==null)
			return;
		
		for (String key: systemTResult.keySet()) {
			if (multimap.containsKey(key)) {
				List<TupleList> x = multimap.get(key);
				x.add(systemTResult.get(key));

			} else {
				List<TupleList> x = new ArrayList<>();
				x.add(systemTResult.get(key));
				multimap.put(key, x);
			}
		}
	}


	/**
	 * In paragraph mode, consecutive boundaries from ExtendedBreakIterator, bounded by the minimum
	 * and maximum paragraph sizes, cut the text into contiguous substrings; otherwise the whole
	 * text is returned as a single element.
	 */
	private List<String> getParagraphs(String docText, boolean paragraphMode, int iMinCharInParagraph, int iMaxCharInParagraph){
		List<String> result = new ArrayList<String>();
		
		if ( paragraphMode){
			BreakIterator paraBreakIterator = ExtendedBreakIterator.getParagraphInstance(iMinCharInParagraph,iMaxCharInParagraph);
		
			paraBreakIterator.setText(docText);
			int start=paraBreakIterator.first();
			int end = paraBreakIterator.next();
			while (end != BreakIterator.DONE)
			{
				result.add(docText.substring(start, end));
				start=end;
				end=paraBreakIterator.next();
			}
		}
		else
		{
			result.add(docText);
		}
		
		return result;
	}
	
}

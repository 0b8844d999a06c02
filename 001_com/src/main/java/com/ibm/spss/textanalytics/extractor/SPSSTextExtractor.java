/*
 * Compiles AQL text-analytics modules with SystemT and runs extraction over a text-file corpus,
 * either from the command line through main or from a caller that uses the setters. Settings are
 * set first. init then compiles the module group chosen by the compilation mode and, only when
 * that mode is none, loads the structured-text settings from the spssml file and builds the
 * analyzer, which is handed this object. extractAllDocuments reads records one by one and cleans
 * each through extractOneDocument, which strips HTML, normalises newlines and may split the text
 * into paragraphs. It sends the results to a CSV file, a tab-separated pattern file and Lucene
 * indexes, whichever are configured. Compiled modules are written to textAnalytics/bin under the
 * root directory, and sources are read from textAnalytics/src.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.avatar.algebra.datamodel.TextSetter;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.datamodel.TupleSchema;
import com.ibm.avatar.api.CompileAQL;
import com.ibm.avatar.api.CompileAQLParams;
import com.ibm.avatar.api.OperatorGraph;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;
import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.textanalytic.ResourceProviderTams;
import com.ibm.spss.textanalytics.ExtendedBreakIterator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextManager;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.extractor.systemt.TextAnalyzerSystemT;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.synorules.SynoRulesManagerDefault;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLASlot;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.JapaneseCharConversion;
import com.ibm.spss.textanalytics.utils.SystemTUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

/**
 * SPSSTextExtractor Main class
 * 
 * Features : 
 * 1. Compile the TAMs corresponding to the Spss Modeler compare to spssml file and extract documents stored into a text file
 */
public class SPSSTextExtractor {
	private static final Logger log = LogManager.getLogger(SPSSTextExtractor.class.getName());
	
	/**
	 * Selects which module list compileAqlModulesAttempt compiles; none skips compilation and is
	 * the only value for which init builds the analyzer, delta compiles exactly the names in
	 * modulesToCompile, and all (or any value without its own branch) compiles XTR_MODULES_ALL.
	 */
	public enum CompilationMode {
		none, 
		base,			// udf
		core,
		concept,      // modules depending of spssml
	  tla,
	  tla_only,
	  delta, 
	  all
	};
	/**
	 * Full language list that main uses when the -lang value is "all".
	 */
	static String[] MODULE_LANGS = {"nl","en","fr","de","it","es","pt","ja"};
	
	///////////////////////////// MODULES configuration //////////////////////////////////////
	
	private static String[] XTR_MODULES_BASE = {"udf"};
	/**
	 * A module name ending in "_" is expanded into one module per entry of moduleLangs, so "core_"
	 * with languages en and fr gives core_en and core_fr; names without the trailing underscore
	 * are compiled once.
	 */
	private static String[] XTR_MODULES_CORE = {"core", "core_"};
  private static String[] XTR_MODULES_SPSSML_CONCEPT = {"pos_", "concept_", "concepts"}; 
  private static String[] XTR_MODULES_SPSSML_TLA = {"pos_", "concept_", "concepts", "tla_","tla"}; 
  /**
   * Used for mode all and for any mode that has no branch of its own outside indexing mode.
   */
  private static String[] XTR_MODULES_ALL = {"udf", "core", "core_", "pos_", "concept_", "concepts","tla_","tla"}; 
  private static String[] XTR_MODULES_SPSSML_TLA_ONLY = {"concepts","tla_"}; 
  /**
   * The IDX_ lists replace the XTR_ lists when indexingMode is true; there only concept gets its
   * own list and every other mode takes a TLA list.
   */
  private static String[] IDX_MODULES_SPSSML_CONCEPT = {"concept_", "concepts"};
  private static String[] IDX_MODULES_SPSSML_TLA = {"concept_", "concepts", "tla_","tla","pseudoterms"};
  /**
   * Omits the tla modules and pattern modules because these are copied as compiled files from the
   * extraction working directory.
   */
  private static String[] IDX_MODULES_SPSSML_TLA_PRECOMPILED = {"concept_", "concepts", "pseudoterms"};
  
	
	/**
	 * Lower-cased and passed unchanged as the language of every document; the Japanese width
	 * conversion runs only when it is exactly "ja".
	 */
	String corpusLang ="auto";	 // corpus language
	/**
	 * When null, getInputSpssml falls back to spssml.xml in the parent of rootDir.
	 */
	String inputSpssml=null;		 // input spssml
	String rootDir = ".";				 // root directory containing language dependent resources dirs
	String dictRootDir = "dictionaries";	 // path of dictionaries/ther resources required for initialisation
	/**
	 * The first entry alone picks the tokenizer configuration, the scoring resources, the
	 * unplugged TLA language and the pos_ external dictionary directory copied in indexing mode.
	 */
	private String[] moduleLangs = {"en"}; // module languages
	private String inputPath = null;	// input path of the corpus (textFile or DataCache)
	private String inputEncoding = "UTF-8"; // for datacache: default is UTF-8, for file is UTF-8
	private String extractMode = "concept";      // to mode of extraction: can be "concept" or "tla" or "none" extraction
	private String outputDicoFreqPath = null;   // to tell where to store dicofreq CSV file
	private String outputTlaPath = null;   // to tell where to store termpatterns  file
	/**
	 * extractAllDocuments rejects "datacache" with an exception, so callers must set another
	 * value, which is then read with the text-file reader.
	 */
	private String corpusMode = "datacache"; // corpus mode: can be "datacache" (default) or "text"
	/**
	 * Checked by init, so it must be set before init runs; main resets it to none and calls init
	 * again before extracting.
	 */
	private CompilationMode compilMode = CompilationMode.none;;	// extractor compilation mode
	/**
	 * Read only in delta mode; when empty, delta compiles nothing.
	 */
	private List<String> modulesToCompile = new ArrayList<String>();
	/**
	 * Counts every record read, including those before startDocs and those skipped, not only the
	 * ones extracted.
	 */
	private int nbMaxRecords = 99999999; // nb records to extract if corpus mode is "textfile"
	private int startDocs = 0; // first doc id to extract
	/**
	 * Holds zero-based read indexes as decimal strings, for example "3", matched against the loop
	 * counter rather than against record ids.
	 */
	private Set<String> DocsToSkip = new HashSet<String>();; // list of doc ids to skip
	
	/**
	 * The value "inmemory" keeps both Lucene writers in memory; any other non-null value is a
	 * storage path, and only then is the lead term mapping written.
	 */
	private String lucenePath = null; // If any, extracted records are stored into lucene index rather that into a file
	/**
	 * Number of records between two progress lines; the counter is shared by the records before
	 * startDocs and the extracted ones.
	 */
	private int refreshRate = 10; // progress status display rate (number of records)
	
	private boolean debug = false; // to activate debugging mode
	
	private String score= "none";
	
	/**
	 * Switches compilation to the IDX_ module lists and to scoring resources, and makes
	 * initStructuredMode pass false as its extraction flag.
	 */
	private boolean indexingMode = false;
	
	/**
	 *  To specify a specif working directory during extraction with external TAMs.
	 *  Set by node extraction to specify which XTR_TAMs and which TLA_TAMs are used.
	 */
	private String extractionWorkingDirectory;
	
	/**
	 * Reset to rootDir/textAnalytics/bin by init and again by each compilation attempt, so setting
	 * it directly has effect only until the next call.
	 */
	private File compiledModulesPath = null;
	private File externalDictsPath = null;
	
	private String nttDataBaseDir = null; // NTT Data engine base directory (set before init)
	private String nttDataIniDir = null; // NTT Data ini/model directory (set before init)
	
	/**
	 * Created only by init when compilMode is none; release and extractOneDocument need it to
	 * exist.
	 */
	protected TextAnalyzer textAnalyzer = null;
	/**
	 * Shared by every document; configured once in initStructuredMode and wrapped per document by
	 * a StructuredTextApplier.
	 */
	protected StructuredTextManager structuredTextManager = new StructuredTextManager();

	
	/**
	 * Sends the usage text to the logger at debug level, so it appears only when debug logging is
	 * enabled for this class.
	 */
	private void showHelp() {
		String usage = "";
		usage += "Usage: SPSSTextExtractor [compil_options] -compil [base|concept|all|[none]]"+"\n";
		usage += "\t               (to compile a predefined set of AQL modules)"+"\n";
		usage += "\t     or  SPSSTextExtractor [extract_options] -corpus <path>"+"\n";
		usage += "\t               (to perform extraction of the corpus)"+"\n";
		usage += "\t     or  SPSSTextExtractor [compil_options] [extract_options] -compil [base|[concept]|all] -corpus <path>"+"\n";
		usage += "\t               (to perform compilation followed by extraction of the corpus)"+"\n";
		usage += "\n";
		usage += "where compil_options includes:"+"\n";
		usage += "       -compil [base|core|concept|tla|all|[none]]"+"\n";
		usage += "             set the group of AQL modules to compil"+"\n";
		usage += "             base   = base module (udf)"+"\n";
		usage += "             core   = language + type dictionaries"+"\n";
		usage += "             concept= all modules for concept extraction depending of the spssml input"+"\n";		
		usage += "             tla    = all modules for concept+tla extraction depending of the spssml input"+"\n";		
		usage += "             all    = all modules (base + spssml)"+"\n";
		usage += "       -lang <list of language ids separated by ,> [en]"+"\n";
		usage += "             set list of languages to compil AQL modules with"+"\n";
		usage += "       -rootdir <rootdir having systemT/LanguageWare envir required for initialisation> [.]"+"\n";
		usage += "\n";
		usage += "where extract_options includes:"+"\n";
		usage += "       -corpus <path> [null]"+"\n";
		usage += "             set the path (text file or datacache) of input corpus the be processed"+"\n";
		usage += "       -encoding <normalized name of encoding used by the input corpus> [UTF-8]"+"\n";
		usage += "       -corpusmode [text|[datacache]]"+"\n";
		usage += "             set kind of input corpus to be processed"+"\n";
		usage += "             text      = simple text file where each line will be treated as a record"+"\n";
		usage += "             datacache = Text Analytics DataCache file"+"\n";
		usage += "       -corpuslang <language id> or auto [auto]"+"\n";
		usage += "             set the language of the input corpus"+"\n";
		usage += "             if 'auto' then a language identifier is used to identify the correct language"+"\n";
		usage += "       -extract [[concept]|tla|all|none]"+"\n";
		usage += "             set the kind of extraction to perform"+"\n";
		usage += "             'none' could be use to test language identifier without performing extraction"+"\n";
		usage += "       -spssml <path of the spssml file> [null]"+"\n";
		usage += "             set the full path of the spssml file containing synonym rules"+"\n";
		usage += "             (during extraction, synonyms rules are computed on the fly for each extracted concept)"+"\n";
		usage += "             (as requested by the map/reduce grouping design)"+"\n";
		usage += "       -dictrootdir <path of the dictionaries/resources files> [dictionaries]"+"\n";
		usage += "             set the path of directory having resources files (morpho_en.xml, ... "+"\n";	
		usage += "             (synonyms rules needs lemmatisation feature and relies on the grouping module for that)"+"\n"; 
		usage += "       -ptnmatcher <path of the file to contains TL results>"+"\n";
		usage += "       -dicofreq <path of the file to contains extraction results>"+"\n";
		usage += "       -startdocs <record num to start extraction with> [0]"+"\n";
		usage += "       -maxdocs <maximum number to extract> [MAX_INT]"+"\n";
		usage += "       -skipdocs <list of record num separated by ,> [null]"+"\n";
		usage += "             set the list of record num to not extract even if beteen startdocs and maxdocs"+"\n";
		usage += "\n";
		log.debug(usage);
	}
	/**
	 * Main method
	 * @param args arguments 
	 */
	public static void main(String[] args) {
		// Options are read as name/value pairs; after all are applied, init runs once with the
		// requested compilation mode and, if a corpus was given, a second time with mode none so
		// the analyzer exists before extraction.
		SPSSTextExtractor myExtractor = new SPSSTextExtractor();
		System.out.println("SPSS TA Extractor - Compilation/Extraction Module Started (type -help for details).");
		System.out.println("");
		// The step of 2 skips each option's value; names are matched ignoring case.
		for (int i=0;i<args.length;i+=2){
			if(args[i].equalsIgnoreCase("-help")){
				myExtractor.showHelp();
				return;
			}else if(args[i].equalsIgnoreCase("-lang")){
				// "all" selects MODULE_LANGS; any other value is split on commas, so "en,fr" gives
				// two languages.
				if(!args[i+1].equalsIgnoreCase("all")) {
					myExtractor.setModuleLangs(args[i+1].split(","));
				}else{
					myExtractor.setModuleLangs(MODULE_LANGS);
				}
			}else if(args[i].equalsIgnoreCase("-compil")){
				// valueOf needs the exact lower-case constant name; "Concept" or an unknown word
				// throws IllegalArgumentException before anything runs.
				myExtractor.setCompil(CompilationMode.valueOf(args[i+1]));
			}else if(args[i].equalsIgnoreCase("-rootdir")){
					myExtractor.setRootDir(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-spssml")){
				myExtractor.setInputSpssml(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-corpus")){
				myExtractor.setInputPath(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-corpuslang")){
				myExtractor.setCorpusLang(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-extract")){
				myExtractor.setExtractMode(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-dicofreq")){
				myExtractor.setOutputDicoFreqPath(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-ptnmatcher")){
				myExtractor.setOutputTlaPath(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-corpusmode")){
				myExtractor.setCorpusMode(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-encoding")){
				myExtractor.setInputEncoding(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-startdocs")){
				myExtractor.setStartDocs(Integer.parseInt(args[i+1]));
			}else if(args[i].equalsIgnoreCase("-maxdocs")){
				myExtractor.setNbMaxDocs(Integer.parseInt(args[i+1]));
			}else if(args[i].equalsIgnoreCase("-skipdocs")){
				Set<String> docsToSkip = new HashSet<String>();
				String[] ldocids = args[i+1].split(",");
				for(String id:ldocids){ docsToSkip.add(id); }
				myExtractor.setDocsToSkip(docsToSkip);
			}else if(args[i].equalsIgnoreCase("-lucene")){
				myExtractor.setLucenePath(args[i+1]);
			}else if(args[i].equalsIgnoreCase("-refreshrate")){
				myExtractor.setRefreshRate(Integer.parseInt(args[i+1]));
			}else if(args[i].equalsIgnoreCase("-indexingMode")){
				myExtractor.setIndexingMode(Boolean.parseBoolean(args[i+1]));
			}
			else if(args[i].equalsIgnoreCase("-extractionWorkingDir")){
				myExtractor.setExtractionWorkingDir(args[i+1]);
			}
			else{
				// Any unrecognised option name stops the program after printing help, without
				// compiling or extracting.
				myExtractor.showHelp();
				return;
			}
		}
		
		try {
			// With a compilation mode set this only compiles; with none it builds the analyzer
			// directly.
			myExtractor.init();
			// A compile-only run ends here, after the modules have been compiled.
			if(myExtractor.getInputPath() == null){
				System.out.println("No input corpus provided");
				return;
			}
			if(myExtractor.getCompil() != CompilationMode.none){ // modules compiled above: set the analyzer up for the extraction
				myExtractor.setCompil(CompilationMode.none);
				myExtractor.init();
			}
			// Failures are wrapped in ExtractorException and end the process with exit code 1.
			myExtractor.extractAllDocuments();
		} catch (ExtractorException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
	}

	
	public boolean isIndexingMode() {
		return indexingMode;
	}
	public void setIndexingMode(boolean indexingMode) {
		this.indexingMode = indexingMode;
	}

	/**
	 * Same as init(true): a failed TLA compilation gets one more attempt with TLA unplugged.
	 */
	public void init() throws ExtractorException {
		init(true);
	}
	/**
	 * Order matters: paths are set first because compilation reads them, and the spssml settings
	 * and analyzer come last because they use the compiled modules.
	 */
	public void init(boolean bReattempt) throws ExtractorException {
		
		setCompiledModulesPath(new File(getRootDir() + "/textAnalytics/bin"));
		externalDictsPath = new File(getRootDir() + "/textAnalytics/externalDicts");
		// Returns without compiling when the mode is none, or delta with an empty module list.
		compileAqlModules(bReattempt);

		if(getCompil() == CompilationMode.none ){ // structured text and analyzer are only set up when no compilation is requested
			// Indexing mode passes false as the extraction flag; initStructuredMode still forces
			// it to true for Japanese.
			initStructuredMode(!isIndexingMode());
			// The analyzer gets this extractor, so its settings must be final before this call.
			textAnalyzer = new TextAnalyzerSystemT(this);
		}
			
		
	}
	
	/**
	 * Requires an earlier init with compilMode none; otherwise textAnalyzer is still null.
	 */
	public void release() throws ExtractorException {
		textAnalyzer.release();
	}
	
	 
	/**
	 * Reads the textFields parameter from the spssml file; when the file has none, the structured
	 * text manager stays uninitialised and documents are processed without field settings.
	 */
	private void initStructuredMode(boolean bisExtractionMode) throws ExtractorException {
		try {			
			log.debug("load spssml from: "+getInputSpssml());
			InputStream inputSpssmlStream = new FileInputStream(getInputSpssml());			
			ExtractionSettingsHelper xtrSettingsHelper = new ExtractionSettingsHelper();		        
			xtrSettingsHelper.loadFromSpssml(inputSpssmlStream);
			String textFields = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.textFields);   
			if(textFields != null) {
				// The first argument is true in extraction mode and also whenever the first module
				// language is "ja", even in indexing mode.
				structuredTextManager.init(bisExtractionMode || getModuleLangs()[0].equals("ja"),textFields);
			}
		} catch (SPSSMLHelperException e) {
			throw new ExtractorException(e);
		} catch (FileNotFoundException e) {
			throw new ExtractorException(e);
		}
	}



	/**
	 * Builds the current thread's stack trace, one frame per line, starting with the frames of
	 * this call itself.
	 */
	public static String getStackTraceToString(){
		StringBuilder sb = new StringBuilder();
		for(StackTraceElement element : Thread.currentThread().getStackTrace()){
			sb.append(element.toString()).append("\n");
		}
		return sb.toString();
	}
	
	public void compileAqlModules() throws ExtractorException {
		compileAqlModules(true);
	}

	/**
	 * Any failure is logged; only in tla mode with bReattempt set does it fall back to
	 * compileEmptyTLA, and every other failure is rethrown wrapped.
	 */
	public void compileAqlModules(boolean bReattempt) throws ExtractorException {
		try {
			compileAqlModulesAttempt();
		} catch (Exception e) {
			log.error("AQL Compilation error: "+e.getMessage());
			// A failure of the fallback compilation itself is not caught here and reaches the
			// caller.
			if (getCompil() == CompilationMode.tla && bReattempt){
				compileEmptyTLA();
			}else 
				throw new ExtractorException(e);
		}
	}
	/**
	 * Unplugs TLA for the first module language through SPSSToAQLConverter, then compiles the same
	 * module list once more with no further retry.
	 */
	private void compileEmptyTLA() throws ExtractorException {
		SPSSToAQLConverter.unplugTLA(getRootDir(),getModuleLangs()[0], isIndexingMode());
		compileAqlModulesAttempt();
	}
	
	/**
	 * Picks the module list from compilMode and indexingMode, expands language-dependent names,
	 * then compiles everything from textAnalytics/src into textAnalytics/bin in one CompileAQL
	 * call.
	 */
	public void compileAqlModulesAttempt() throws ExtractorException {	
		try {
			
			
			// No work for none, or for delta with nothing queued; callers can call this freely.
			if(compilMode == CompilationMode.none || (compilMode == CompilationMode.delta && getModulesToCompile().size() == 0)) {
				log.info("No AQL compilation is required: " + compilMode);
				return;
			}
			
			String []TEXTANALYTICS_MODULES_TEMPLATE;
			
			// Joins the languages with ", " only for the log line, e.g. {"en","fr"} gives "en,
			// fr".
			int nblg = 0;
			String llangs = "";
			for(String lg : getModuleLangs()) {
				if(nblg >0) 
					llangs +=  ", ";
				llangs += lg;
				nblg++;
			}
			log.info("Language(s) taken into account for "+ compilMode + " compilation: "+ llangs);

			
			String MODULES_SRC_PATH = new File(getRootDir()+"/textAnalytics/src").getAbsolutePath();
			if(isIndexingMode()) {
				// Scoring resources are copied for the first language before any module list is
				// chosen.
				ResourceProviderTams.copyResourcesForScoring(Language.valueOf(getModuleLangs()[0]),getRootDir()+"/textAnalytics/bin");
				if(compilMode ==  CompilationMode.concept) {
					TEXTANALYTICS_MODULES_TEMPLATE = IDX_MODULES_SPSSML_CONCEPT; 
				}else {
					 List<String> allModules = new java.util.ArrayList<String>();
					 boolean bExtractionTlaTams = false;
					 // Without an extraction working directory nothing is copied, and the full TLA
					 // list is compiled from source.
					 if (extractionWorkingDirectory != null) {
						// A directory name containing "TLASimulation" also copies the pos modules
						// and the pos_<first language> external dictionaries, so the idx build
						// does not depend on its own pos compilation.
						if (extractionWorkingDirectory.contains("TLASimulation")) {
							// If test environment, use xtr tams from extraction directory
							log.info("TLASimulation Detected: copy Xtr modules in idx directory");
							copyXtrTams(extractionWorkingDirectory+"/textAnalytics/bin",getCompiledModulesPath().getAbsolutePath());
							FileUtils.copyDirectory(new File(extractionWorkingDirectory+"/textAnalytics/externalDicts/pos_"+getModuleLangs()[0]), new File(externalDictsPath.getAbsolutePath() + File.separator+"pos_"+getModuleLangs()[0]));
						}
						// True only if at least one file starting with "tla" was copied; false
						// when the directory is missing or has no such file.
						bExtractionTlaTams = copyTlaTams(extractionWorkingDirectory+"/textAnalytics/bin",getCompiledModulesPath().getAbsolutePath());
					 }
					 // With copied TLA modules, only concept, concepts and pseudoterms are
					 // compiled and the copies are used as compiled.
					 if (bExtractionTlaTams){
						allModules.addAll(Arrays.asList(IDX_MODULES_SPSSML_TLA_PRECOMPILED));
					 }
					 else {
						allModules.addAll(Arrays.asList(IDX_MODULES_SPSSML_TLA));
						List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
						allModules.addAll(patternsModules);
					 }
					 TEXTANALYTICS_MODULES_TEMPLATE = allModules.toArray(new String[allModules.size()]);
				}
			}else {
				// Outside indexing mode each compilation mode has its own list.
				if(compilMode ==  CompilationMode.base) {
					TEXTANALYTICS_MODULES_TEMPLATE = XTR_MODULES_BASE; 
				}else if(compilMode ==  CompilationMode.core) {
					TEXTANALYTICS_MODULES_TEMPLATE = XTR_MODULES_CORE; 
				}else if(compilMode ==  CompilationMode.concept) {
					TEXTANALYTICS_MODULES_TEMPLATE = XTR_MODULES_SPSSML_CONCEPT; 
				}else if(compilMode ==  CompilationMode.tla) {
					// tla adds every pattern module found in the source directory to the fixed
					// list.
					List<String> allModules = new java.util.ArrayList<String>();
					allModules.addAll(Arrays.asList(XTR_MODULES_SPSSML_TLA));
					List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
					allModules.addAll(patternsModules);
					TEXTANALYTICS_MODULES_TEMPLATE = allModules.toArray(new String[patternsModules.size()]);
				}else if(compilMode ==  CompilationMode.tla_only) {
					List<String> allModules = new java.util.ArrayList<String>();
					allModules.addAll(Arrays.asList(XTR_MODULES_SPSSML_TLA_ONLY));
					List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
					allModules.addAll(patternsModules);
					TEXTANALYTICS_MODULES_TEMPLATE = allModules.toArray(new String[patternsModules.size()]);
				}else if(compilMode ==  CompilationMode.delta) {
					// delta compiles the names exactly as given, with the same trailing "_"
					// expansion as the fixed lists.
					TEXTANALYTICS_MODULES_TEMPLATE = getModulesToCompile().toArray(new String[getModulesToCompile().size()]);
				}else{
					TEXTANALYTICS_MODULES_TEMPLATE = XTR_MODULES_ALL; 
				}
			}
						
			List<String> lInputModuleSource = new ArrayList<String>(); 
			List<String> lInputModule = new ArrayList<String>(); 
			
			String ModuleName;
			// Example: {"pos_", "concepts"} with languages {"en","de"} gives pos_en, pos_de and
			// concepts, each resolved to a URI under the source directory.
			for (int moduleIndex=0; moduleIndex<TEXTANALYTICS_MODULES_TEMPLATE.length; moduleIndex++){
				String moduleName = TEXTANALYTICS_MODULES_TEMPLATE[moduleIndex];
				if(moduleName.endsWith("_")) {
					// language dependent module: one module per language
					for(String llang : getModuleLangs()) {
						ModuleName = moduleName + llang;
						lInputModuleSource.add(new File(MODULES_SRC_PATH, ModuleName).toURI().toString());
						lInputModule.add(ModuleName);
					}
				}else{
					ModuleName = moduleName;
					lInputModuleSource.add(new File(MODULES_SRC_PATH, ModuleName).toURI().toString());
					lInputModule.add(ModuleName);
					
				}
			}
			
			String[] INPUT_MODULE_SOURCE = lInputModuleSource.toArray(new String[lInputModuleSource.size()]);
			// Recomputed here so compilation always writes to rootDir/textAnalytics/bin.
			setCompiledModulesPath(new File(getRootDir() + "/textAnalytics/bin"));
			// A failed mkdirs only logs a warning; the later compile call then reports the
			// problem.
			if(!new File(getCompiledModulesPath().getAbsolutePath()).exists()){
				if(!new File(getCompiledModulesPath().getAbsolutePath()).mkdirs()){
					log.warn("Error while creating directory "+getCompiledModulesPath().getAbsolutePath());					
				}
			}
			// The output location is also the import path, so modules already compiled there can
			// be imported by the modules compiled in this call.
			CompileAQLParams moduleCompilationParams = new CompileAQLParams();
			moduleCompilationParams.setInputModules(INPUT_MODULE_SOURCE);
			// Set location of additional modules to import.
			moduleCompilationParams.setModulePath(getCompiledModulesPath().toURI().toString());
			// Set location where compiled modules will be stored.
			moduleCompilationParams.setOutputURI(getCompiledModulesPath().toURI().toString());
			log.info("AQL Tokenizer config with lang=" + getModuleLangs()[0]);
			// Only the first language sets the tokenizer, even when several languages are
			// compiled.
			moduleCompilationParams.setTokenizerConfig(SystemTUtils.getTokenizerConfig(getModuleLangs()[0]));
			
			log.info("Modules to compile: "+lInputModule);
			log.info("Input module source: ");
			for(String source:INPUT_MODULE_SOURCE) {
				log.info("      "+source);
			}
			log.info("Compiled modules path: "+getCompiledModulesPath().toURI().toString());
			log.info("Starting AQL Compilation...");
			Date start = new Date();
			CompileAQL.compile(moduleCompilationParams);
			log.info("AQL Compilation completed in: "+TimeUtil.getElapsedTime(start));
			
		} catch (Exception e) {
			// The message is printed on the console as well as wrapped, so the
			// compileAqlModules(bReattempt) fallback sees an ExtractorException.
			System.out.println(e.getMessage());
			throw new ExtractorException(e);
		}
	}
	
	/**
	 * Returns the names of entries in the source directory that start with "tla_pattern_" but not
	 * "tla_pattern_base_"; each entry name is used directly as a module name.
	 */
	private List<String> getPatternsModules(String path) {
		File dir = new File(path);

	    FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            return name.startsWith("tla_pattern_") && !name.startsWith("tla_pattern_base_");
	        }
	    };

	    // File.list gives no defined order, so the order of pattern modules in the compile list
	    // can change between runs.
	    String[] patterns = dir.list(filter);
	    
	    return Arrays.asList(patterns);
	}
	
	/**
	 * Main method that will loop on each document on the input corpus and perform extraction using systemT
	 * if outputDicoFreqPath is specified, then extraction result is stored in the specified path
	 * 
	 * @throws ExtractorException
	 */
	public void extractAllDocuments() throws ExtractorException {
			
		// Runs the whole corpus: opens the configured outputs, reads records, extracts those in
		// range, writes results, then closes the outputs and prints timing statistics.
		Date xtrstart = new Date();
		// Starts high so the first extracted record becomes the minimum.
		long minDuration = 9999999;
		long maxDuration = 0;
		int minRecord = 0;
		int maxRecord = 0;
		int minLength = 0;
		int maxLength = 0;
		
		
		try{
			BufferedWriter outputDicoFreq = null;
			// No output is opened when the extract mode is "none", so the xtrResult left null by
			// that mode is never read.
			if(!getExtractMode().equalsIgnoreCase("none") && getOutputDicoFreqPath() != null){
				outputDicoFreq = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputDicoFreqPath), "UTF-8"));
			}
			BufferedWriter outputTla = null;
			if(!getExtractMode().equalsIgnoreCase("none") && getOutputTlaPath() != null){
				outputTla = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputTlaPath), "UTF-8"));
			}
			
			ExtractionWriterLucene termIndexer = null;
			TLAWriterLucene tlaIndexer = null;
			// Both Lucene writers share one path or both stay in memory.
			if(!getExtractMode().equalsIgnoreCase("none") && lucenePath != null){
				termIndexer = new ExtractionWriterLucene();
				tlaIndexer = new TLAWriterLucene();
				if(lucenePath.equalsIgnoreCase("inmemory")){
					termIndexer.setStorageInMemoryMode(true);
					tlaIndexer.setStorageInMemoryMode(true);
				}else{
					termIndexer.setStoragePath(lucenePath);	
					tlaIndexer.setStoragePath(lucenePath);
				}
				termIndexer.open();	
				tlaIndexer.open();
			}
			
			// check corpus mode datacache/text: only text file is supported
			if(corpusMode.equalsIgnoreCase("datacache")){
				log.error("sqlite datacache not more supported");
				throw new ExtractorException("sqlite datacache not more supported");
			}
			// Only the text-file reader is used; the encoding applies to the whole input file.
			RecordReader myRecordReader = new RecordReaderTextFile();
			myRecordReader.init(inputPath, inputEncoding);
			System.out.println("Extraction settings: "+inputPath
					+" (input encoding="+inputEncoding
					+", mode="+corpusMode+")");
			
			System.out.println("Starting Extraction...");
			
			// Example of the loop limits: with startDocs=10 and nbMaxRecords=15, records 0 to 9
			// are only counted and records 10 to 14 are extracted; the loop also stops when the
			// reader returns null.
			int irecords=0;
			Record doc=null;
			
			
			//to display the refresh status in the console
			int refreshCount=0;
			// Start of the current progress interval; reset each time an extraction progress line
			// is printed.
			Date startRefresh = new Date();
			// Counts only extracted records, so Lucene ids stay 0, 1, 2… even when records are
			// skipped, while irecords also counts skipped ones.
			int docid = 0;
			// Filled across all documents and written only after the loop, so the mapping reflects
			// the whole corpus.
			Map<String, LeadTermInfo> leadTermInfos = new HashMap<String, LeadTermInfo>(); // lead term -> its extracted forms
			
			// loop on all records
			for(irecords=0; (doc=myRecordReader.getNextRecord()) != null && irecords < nbMaxRecords; irecords++){ // number of record read from corpus
				
				// if current record not above startdocs then display "skipped" message
				if(irecords< startDocs){
					//display progress status for skipped records
					if(refreshRate == refreshCount){
						// The counter starts at 0, so with refreshRate=10 the first line appears
						// at index 10 and then every 10 records; resetting to 1 rather than 0
						// keeps that spacing.
						refreshCount=1;
						System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords()+" skipped "+"\r");
					}
					else{
						refreshCount++;
					}
					
				  // if current record is in skipped record list then display "skipped" message			
				}else if(DocsToSkip.contains(Integer.toString(irecords))){
					// Records in the skip list print their id and do not advance the progress
					// counter.
					System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords()+" skipped ->"+doc.getId());
					
				}else{
					//perform  extraction on the document
					String docText= doc.getText();
					docText = docText+"\n\n"; // a "carriage return" is required at the end of a doc due to Systemt tokenizer
					Date startOneRecord = new Date();
					// "auto" is passed as it is; no language detection runs here.
					String docLang = corpusLang.toLowerCase();	
					XtrResult xtrResult = null;
					// With extract mode "none" the record is only read and timed, which exercises
					// the reader alone.
					if(!getExtractMode().equalsIgnoreCase("none")){
					 xtrResult = extractOneDocument(doc.getId(), docText, docLang);
					}
		
					// display status progress
					if(refreshRate == refreshCount){
						refreshCount=1;
						long duration = TimeUtil.getElapsedDuration(startRefresh);
						System.out.println("Docs:"+irecords+"/"+myRecordReader.getNbRecords()+" "+TimeUtil.getElapsedTime(duration));
						startRefresh = new Date();
					}
					else{
						refreshCount++;
					}

					// Both indexers receive the same docid for a document, so entries in the two
					// indexes line up.
					if(termIndexer != null){
						termIndexer.indexOneDoc(xtrResult, Long.valueOf(docid), doc.getId(), docText);
						for(Iterator<XtrRecordApi> it = xtrResult.getXtrRecords(); it.hasNext();){
							XtrRecordApi rec = it.next();
							// Occurrences are grouped under the lead term, or under the concept
							// itself when there is no lead; e.g. concepts "car" and "cars" with
							// lead "car" share one LeadTermInfo.
							leadTermInfos.computeIfAbsent(rec.getLead() == null ? rec.getConcept() : rec.getLead(), LeadTermInfo::new)
								.addOccurrence(rec.getConcept(), rec.getTypeName(), doc.getId());
						}
					}
					//dicoFreq storage/indexing
					// dicoFreq extraction result is stored into a CSV file only if csvDicoFreqPath is specified
					if(outputDicoFreq != null){
						// Every record must be an XtrRecord instance, since the cast below is
						// needed to reach toCsv.
						Iterator<XtrRecordApi> xtrRecordIt = xtrResult.getXtrRecords();
						while(xtrRecordIt.hasNext()){
							XtrRecordApi xtrRecord = xtrRecordIt.next();
							outputDicoFreq.write(((XtrRecord)xtrRecord).toCsv());
							outputDicoFreq.newLine();
						}
					}	
					
					if(tlaIndexer != null){
						// Indexed before docid is incremented, so it uses the same id as the term
						// indexer.
						tlaIndexer.indexOneDoc(xtrResult, Long.valueOf(docid), doc.getId(), docText);
					}
					// Advances for every record that reaches extraction, whether or not any output
					// is configured.
					docid ++;	 
					if(outputTla != null){
						Iterator<TLARecord> tlaRecordIt = xtrResult.getTLARecords();
						while(tlaRecordIt.hasNext()){
							TLARecord tlaRecord=tlaRecordIt.next();
							for(TLASlot slot : tlaRecord.getSlots()){
								// Each TLA record becomes one line: term and type of each slot,
								// then name and matched segment, e.g. two slots give
								// "t1\ty1\tt2\ty2\tname\tsegment".
								outputTla.write(slot.getTerm()+"\t"+slot.getType()+"\t");
								log.info(slot.getTerm()+"\t"+slot.getType()+"\t");
							}
							outputTla.write(tlaRecord.getName()+"\t"+tlaRecord.getMatchedSegment()+"\r\n");
							log.info(tlaRecord.getName()+"\t"+tlaRecord.getMatchedSegment()+"\r\n");
						}
					}
					
					// Duration covers extraction and all writing for the record; the lengths
					// recorded include the two appended newlines.
					long duration = TimeUtil.getElapsedDuration(startOneRecord);
					if(minDuration > duration){
						minDuration = duration;
						minRecord = irecords;
						minLength = docText.length();
					}
					if(maxDuration < duration){
						maxDuration = duration;
						maxRecord = irecords;
						maxLength = docText.length();
					}
				}
			} // end of loop on all records
		    // The file outputs and indexers are closed only after the last record, and the lead
		    // term mapping and storage update need the indexes closed first.
		    if(outputDicoFreq != null) {
				outputDicoFreq.close();
			}
		    if(outputTla != null) {
				outputTla.close();
			}
			if(termIndexer != null){
				termIndexer.close();	
			}
			if(tlaIndexer != null){
				tlaIndexer.close();
				if(tlaIndexer.isStorageInMemoryMode()){
					// For the in-memory case only the serialised size is printed; the bytes are
					// not kept.
					byte[] ser = tlaIndexer.serializeTermPatternIndex();
					if(ser != null)
						System.out.println("Tla Serialized Index Length = "+ser.length);
				}
					
			}
			// Skipped for in-memory storage, because the mapping writer and StorageUpdaterLucene
			// both need a real path.
			if(termIndexer != null && !termIndexer.isStorageInMemoryMode()){
				// lead term mapping of the extracted terms, then the lead term indexes (leadterm, type, leadtermpattern, tlalead)
				LeadTermMappingWriterLucene leadTermMappingWriter = new LeadTermMappingWriterLucene();
				leadTermMappingWriter.setStoragePath(lucenePath);
				leadTermMappingWriter.open();
				for(LeadTermInfo leadTermInfo : leadTermInfos.values())
					leadTermMappingWriter.indexOneDoc(leadTermInfo);
				leadTermMappingWriter.close();
				// Runs after the lead term mapping is written, on the same Lucene path, with the
				// default synonym rules manager.
				new StorageUpdaterLucene().updateStorage(lucenePath, new SynoRulesManagerDefault());
			}
			
			
			// irecords here is the number of records read, including skipped ones.
			System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords()+"");
			long duration = TimeUtil.getElapsedDuration(xtrstart);
			System.out.println(irecords +" records extracted in "+TimeUtil.getElapsedTime(duration));
			
			System.out.println("min execution: "+minDuration+" ms (record#="+minRecord+" len="+minLength+")");
			System.out.println("max execution: "+maxDuration+" ms (record#="+maxRecord+" len="+maxLength+")");
			if(irecords >0){
				// The average divides total wall time, setup included, by all records read, in
				// whole milliseconds; the guard avoids division by zero on an empty corpus.
				System.out.println("avg execution: "+(duration/irecords)+" ms");
			}
			
			
		} catch (Exception e) {
			
			// Any failure, including I/O on the outputs, is wrapped in ExtractorException; outputs
			// opened before it are not closed here.
			throw new ExtractorException(e);
		}		
		
	}

	/**
	 * Perform extraction of one document and return the associated XtrResult Object
	 * @return XtrResult object (see class for details) 
	 */
	public XtrResult extractOneDocument(String docId, String docText, String docLang) throws ExtractorException{
		  // Whole-document mode: paragraphMode is false, so the 300-character maximum is not used
		  // and only texts over 50000 characters are split.
		  return extractOneDocument(docId,docText,docLang,false,0,300);
	}
	/**
	 * Treats the input as HTML, keeps its text content, normalises it, applies structured-text
	 * settings and feeds each paragraph to a new DocAnalyzer whose combined result is returned.
	 */
	public XtrResult extractOneDocument(String docId, String docTextTagged, String docLang,boolean paragraphMode,int iMinCharInParagraph,int iMaxCharInParagraph) throws ExtractorException{
		
		// A fresh DocAnalyzer per call keeps results of different documents apart.
		DocAnalyzer docAnalyzer = textAnalyzer.createDocAnalyzer();
		
		String docText = "";
		
		InputStream htmlInputStream;
		try {
			// A null input leaves docText empty, and the empty text is still analysed.
			if(docTextTagged!=null){
			   htmlInputStream = new ByteArrayInputStream(docTextTagged.getBytes(StandardCharsets.UTF_8));
			   //use Tika Html parser to extract text
			   HtmlParser htmlParser = new HtmlParser((input, metadata) -> StandardCharsets.UTF_8); // the bytes below are UTF-8
			   // -1 removes the handler's write limit, so long documents are not cut off.
			   BodyContentHandler contentHandler = new BodyContentHandler(-1); 
			   ParseContext pcontext = new ParseContext();    
			   htmlParser.parse(htmlInputStream, contentHandler,new Metadata(), pcontext);    
				
			   // Only the body text is kept; markup is removed, and plain text without tags passes
			   // through as text.
			   docText = contentHandler.toString().trim();
			}
		} catch (IOException e) {
			throw new ExtractorException(e);
		} catch (TikaException e) {
			throw new ExtractorException(e);
		} catch (SAXException e) {
			throw new ExtractorException(e);
		}
			  		
		try{
			 // Width conversion runs only for the exact language code "ja".
			 if(docLang.equals("ja")) 
	        	docText = JapaneseCharConversion.halfandFullWidthConversion(docText);
			 
			// CRLF is reduced to LF before the newline handling below, so Windows line ends count
			// as single newlines.
			docText = docText.replace("\r\n", "\n");
			if(docText.contains("Content-Disposition: attachment") )
			{
					// remove long runs of non-whitespace characters (e.g. encoded attachments)
					log.info("input text: \"Content-Disposition: attachment\" found");
					int oldlen = docText.length();
					// Example: a 120-character encoded line with no whitespace becomes one space;
					// words under 50 characters stay.
					docText= docText.replaceAll("[^\\s]{50,}", " ");
					if(oldlen > docText.length())
					  log.info("input text cleansed: old length = "+oldlen+" new length="+docText.length());
			}

			// The applier is built from the cleaned text and is handed to every addAnalysis call
			// together with each paragraph.
			StructuredTextApplier structuredTextApplier = new StructuredTextApplier(structuredTextManager, docText); //extractOneDocument
			String text = structuredTextApplier.getTextToProcess();
			//Replace all *unique* newline and newline+nbsp by a simple whitespace,
			//this is required to reset docOffset to only account for nb char of the documents and not for the newline
			//This helps Systemt to set correctly its input text to the external view
			String cleansedtext = text.replaceAll("\n(?!\n)|\u00A0"," ");
			// The replacements above swap one character for one space, so cleansedtext has the
			// same length as text; e.g. "a\nb\n\nc" becomes "a b\n c", which keeps offsets aligned
			// with the structured text.
			List<String> lParagraphs = getParagraphs(cleansedtext,paragraphMode,iMinCharInParagraph,iMaxCharInParagraph);
			for(String paragraph:lParagraphs){
				// Every paragraph is analysed under the same docId, so the result gathers all
				// paragraphs of the document.
				docAnalyzer.addAnalysis(docId, docLang, paragraph, structuredTextApplier);
			}
			return docAnalyzer.getResult();
			
		}catch(Exception e){
			throw new ExtractorException(e);
		}
	}
	
	/**
	 * Builds input for the external view concept_en.ExternalViewUnknown of the given operator
	 * graph: three tuples whose first field is set to fixed strings, keyed by the view name.
	 */
	private Map<String, TupleList> prepareExternalViews(OperatorGraph opGraph) throws TextAnalyticsException{
		 
		String EXTERNAL_VIEW_NAME = "concept_en.ExternalViewUnknown";
	    //	Get schema for external view.
	    TupleSchema externalViewSchema = opGraph.getExternalViewSchema(EXTERNAL_VIEW_NAME);
	    //	Create a setter.
	    TextSetter textSetter = externalViewSchema.textSetter(externalViewSchema.getFieldNameByIx(0));

	    //	Create a tuple list
	    TupleList externalViewTups = new TupleList(externalViewSchema);
	    //	Create a tuple with the repeated text values and add it to the tuple list. (first try)
	    Tuple externalViewTup = externalViewSchema.createTup();
	    // Only field 0 of each tuple is set, through the text setter created for that field.
	    textSetter.setVal(externalViewTup, "test");
	    externalViewTups.add(externalViewTup);
	    // add another tuple matching again
	    externalViewTup = externalViewSchema.createTup();
	    textSetter.setVal(externalViewTup, "blabla");
	    externalViewTups.add(externalViewTup);	    
	    externalViewTup = externalViewSchema.createTup();
	    textSetter.setVal(externalViewTup, "bloblo");
	    externalViewTups.add(externalViewTup);
	    
	    // Create a HashMap to hold the external views.
	    Map <String, TupleList> extViewTupMap = new HashMap<String, TupleList>();
	    // Put the tuple list into the HashMap.
	    extViewTupMap.put(EXTERNAL_VIEW_NAME, externalViewTups);
	    
	    return extViewTupMap;
	}

	/**
	 * Returns the text as consecutive pieces between break positions, so joining them in order
	 * gives back the text from the first to the last boundary.
	 */
	private List<String> getParagraphs(String docText,boolean paragraphMode,int iMinCharInParagraph,int iMaxCharInParagraph) {
		
		List<String> resultParagraph = new ArrayList<String>();
		if(paragraphMode){
			// Get a paragraph breakIterator
			BreakIterator paraBreakIterator = ExtendedBreakIterator.getParagraphInstance(iMinCharInParagraph,iMaxCharInParagraph);
			// Calc paragraphes
			paraBreakIterator.setText(docText);
			// Each piece runs from the previous boundary to the next, so pieces never overlap and
			// none are left out between boundaries.
			int start = paraBreakIterator.first();
			for (int end = paraBreakIterator.next();
		         end != BreakIterator.DONE;
		         end = paraBreakIterator.next()) {
		       resultParagraph.add(docText.substring(start,end));
		       start = end;
		    }
		}else{ 
			// Outside paragraph mode, only texts over 50000 characters are split, with 50000 as
			// the iterator's maximum; shorter texts stay whole.
			if(docText.length() > 50000){
				// Get a paragraph breakIterator to reduce length of input text that is not handled correctly by systemt
				BreakIterator paraBreakIterator = ExtendedBreakIterator.getParagraphInstance(iMinCharInParagraph,50000);
				// Calc paragraphes
				paraBreakIterator.setText(docText);
				int start = paraBreakIterator.first();
				for (int end = paraBreakIterator.next();
			         end != BreakIterator.DONE;
			         end = paraBreakIterator.next()) {
				    resultParagraph.add(docText.substring(start,end));
			        start = end;
			    }

			}else
			  resultParagraph.add(docText);
		}
		return resultParagraph;
	}
	
	// --- Setters/getters ---------------------------------------------------
	
	
	public void setModuleLangs(String[] moduleLangs) {
		// Stores the array as given; the first element has special roles in compilation and
		// initialisation.
		this.moduleLangs = moduleLangs;
	}
	public String[] getModuleLangs() {
		return moduleLangs;
	}
	
	public String getCorpusLang() {
		return corpusLang;
	}
	public void setCorpusLang(String corpusLang) {
		this.corpusLang = corpusLang;
	}
	
	
	public String getInputSpssml() {
		// The default is relative to rootDir, e.g. rootDir "/opt/x" gives "/opt/x/../spssml.xml".
		if(inputSpssml==null)
			return getRootDir()+"/../spssml.xml";
		else
			return this.inputSpssml;
	}
	public void setInputSpssml(String inputSpssml) {
		this.inputSpssml = inputSpssml;
	}
	
	public String getRootDir() {
		return rootDir;
	}
	public void setRootDir(String dir) {
		this.rootDir = dir;
	}
	
	
	public String getInputPath() {
		return inputPath;
	}
	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}
	
	public String getInputEncoding() {
		return inputEncoding;
	}
	public void setInputEncoding(String inputEncoding) {
		this.inputEncoding = inputEncoding;
	}
	
	/**
	 * Both deprecated accessors read or write the same field as getExtractMode and setExtractMode.
	 */
	@Deprecated
	public String  getExtract() {
		return this.extractMode;
	}
	public String getExtractMode(){
		return this.extractMode;
	}
	@Deprecated
	public void  setExtract(String extract) {
		this.extractMode = extract;
	}
	public void setExtractMode(String extract) {
		this.extractMode = extract;
	}
	
	public String getOutputDicoFreqPath() {
		return outputDicoFreqPath;
	}
	public void setOutputDicoFreqPath(String outputDicoFreqPath) {
		this.outputDicoFreqPath = outputDicoFreqPath;
	}
	
	public String getOutputTlaPath() {
		return outputTlaPath;
	}
	public void setOutputTlaPath(String outputTlaPath) {
		this.outputTlaPath = outputTlaPath;
	}

	public String getCorpusMode() {
		return corpusMode;
	}
	public void setCorpusMode(String mode) {
		this.corpusMode = mode;
	}

	public CompilationMode getCompil() {
		return compilMode;
	}
	public void setCompil(CompilationMode compil) {
		this.compilMode = compil;
	}

	public List<String> getModulesToCompile() {
		return modulesToCompile;
	}
	public void setModulesToCompile(List<String> modulesToCompile) {
		this.modulesToCompile = modulesToCompile;
	}
	
	public int getNbMaxRecords() {
		return nbMaxRecords;
	}
	/**
	 * Sets nbMaxRecords, which limits records read, not records extracted.
	 */
	public void setNbMaxDocs(int nbMaxRecords) {
		this.nbMaxRecords = nbMaxRecords;
	}
	
	public int getStartDocs() {
		return startDocs;
	}
	public void setStartDocs(int startDocs) {
		this.startDocs = startDocs;
	}

	public Set<String> getDocsToSkip() {
		return DocsToSkip;
	}
	public void setDocsToSkip(Set<String> docsToSkip) {
		// Replaces the set; its entries must be zero-based read indexes as strings.
		DocsToSkip = docsToSkip;
	}
	
	/**
	 * "inmemory" switches both Lucene writers to memory storage and disables the lead term mapping
	 * step.
	 */
	public void setLucenePath(String lucenePath) {
		this.lucenePath = lucenePath;
	}
	public String getLucenePath() {
		return lucenePath;
	}
	
	public int getRefreshRate() {
		return refreshRate;
	}
	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}
	
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getExtractionWorkingDir(){
		return extractionWorkingDirectory;
	}
	public void setExtractionWorkingDir(String extractionWorkingDir ){
	  this.extractionWorkingDirectory=extractionWorkingDir;
	}
	
	public File getCompiledModulesPath() {
		return compiledModulesPath;
	}
	/**
	 * init and every compilation attempt overwrite this with rootDir/textAnalytics/bin.
	 */
	public void setCompiledModulesPath(File compiledModulesPath) {
		this.compiledModulesPath = compiledModulesPath;
	}
	
	public String getScore() {
		return score;
	}
	public void setScore(String score) {
		this.score = score;
	}
	
	public String getNttDataBaseDir() {
		return nttDataBaseDir;
	}
	public void setNttDataBaseDir(String nttDataBaseDir) {
		this.nttDataBaseDir = nttDataBaseDir;
	}
	public String getNttDataIniDir() {
		return nttDataIniDir;
	}
	public void setNttDataIniDir(String nttDataIniDir) {
		this.nttDataIniDir = nttDataIniDir;
	}
	/**
	 * Copies every file in inputDir whose name starts with "tla" into outputDir, replacing
	 * existing copies, and reports whether any was copied.
	 */
	private boolean copyTlaTams(String inputDir, String outputDir)throws IOException{
		File dir = new File(inputDir);

	    FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            return name.startsWith("tla");
	        }
	    };

	    String[] filenames = dir.list(filter);
	    // A missing or unreadable directory and a directory without matching files both return
	    // false, which makes the caller compile TLA from source.
	    if(filenames==null || filenames.length==0) return false;
	    for(String filename : filenames){
	    	File inputFile = new File(inputDir+File.separator+filename);
	    	File outputDirFile = new File(outputDir);
	    	log.info("Copy "+inputFile.getAbsolutePath()+ " to "+outputDirFile.getAbsolutePath());
	        // An IOException here stops the copy and reaches the caller, and then
	        // compileAqlModulesAttempt fails.
	        FileUtils.copyFileToDirectory(inputFile, outputDirFile);
	    }
	    return true;
	}
	/**
	 * Copies every file in inputDir whose name starts with "pos" into outputDir.
	 */
	private boolean copyXtrTams(String inputDir, String outputDir)throws IOException{
		File dir = new File(inputDir);

	    FilenameFilter filter = new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	            return name.startsWith("pos");
	        }
	    };

	    String[] filenames = dir.list(filter);
	    // Returns false only when the directory cannot be listed; an empty match still returns
	    // true.
	    if(filenames==null) return false;
	    for(String filename : filenames){
	    	File inputFile = new File(inputDir+File.separator+filename);
	    	File outputDirFile = new File(outputDir);
	    	log.info("Copy "+inputFile.getAbsolutePath()+ " to "+outputDirFile.getAbsolutePath());
	        FileUtils.copyFileToDirectory(inputFile, outputDirFile);
	    }
	    return true;
	}
}

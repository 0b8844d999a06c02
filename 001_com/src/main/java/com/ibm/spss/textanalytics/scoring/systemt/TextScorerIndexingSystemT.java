/*
 * Turns a saved SPSS model into indexing AQL modules, compiles them, and scores documents by
 * matching extraction results against the model. load writes the model stream to a file under the
 * root directory. On first use it then converts that file to AQL sources, prepares the tokenizer
 * and output directory, compiles the modules and creates the analyzer. Every load finishes by
 * rebuilding the SPSSScoring converter from the same file, so the save must come first.
 * scoreOneDocument extracts one document and asks that converter for the matched elements.
 */
package com.ibm.spss.textanalytics.scoring.systemt;

import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig;
import com.ibm.avatar.api.CompileAQL;
import com.ibm.avatar.api.CompileAQLParams;
import com.ibm.spss.textanalytic.ResourceProviderTams;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.ibm.spss.textanalytics.scoring.ScoreResult;
import com.ibm.spss.textanalytics.scoring.TextScorerImpl;
import com.ibm.spss.textanalytics.scoring.spssconverter.SPSSScoring;
import com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.SPSSScoringToAQLConverter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.utils.SystemTUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextScorerIndexingSystemT extends TextScorerImpl {

	private static final Logger log = LogManager.getLogger(TextScorerIndexingSystemT.class.getName());
	static String[] MODULE_LANGS = new String[] { "nl", "en", "fr", "de", "it", "es", "pt" };
	/**
	 * Entries ending in "_" are per-language templates: with languages en and fr, "concept_"
	 * becomes concept_en and concept_fr. The PRECOMPILED list leaves out "tla_" and "tla" because
	 * those come already built from the extraction directory.
	 */
	static String[] TEXTANALYTICS_MODULES_SPSSML_CONCEPT = new String[] { "concept_", "concepts"};
	static String[] TEXTANALYTICS_MODULES_SPSSML_TLA = new String[] { "concept_", "concepts", "tla_", "tla", "pseudoterms"};
	static String[] TEXTANALYTICS_MODULES_SPSSML_TLA_PRECOMPILED = new String[] { "concept_", "concepts", "pseudoterms"};
	static String[] TEXTANALYTICS_MODULES_ALL = new String[] { "concept_", "concepts", "tla_", "tla", "pseudoterms"};
    
	private SPSSScoringToAQLConverter aqlConverter = null;
	private SPSSScoring converter = null;
	/**
	 * Target count reported by the last load; it comes from initScorer, not from AQL generation.
	 */
	private int nbTargets = 0;
	private TokenizerConfig tokenizerConf = null;
	private File compiledModulesPath = null;
	
	/**
	 * URI string of compiledModulesPath, used as both the module path and the output URI for
	 * compilation.
	 */
	private String COMPILED_MODULES_PATH;

	@Override
	public int load()  throws ExtractorException
	{
		nbTargets = 0;
		
		try 
		{
			log.info("Save model under: " + getModelFileName());
			// Without a stream, no file is written and both generateAqlModules and initScorer
			// return 0 without converting anything.
			if (inputStream != null)
			{	File inputSpssml = new File(getModelFileName());
				FileUtils.copyInputStreamToFile(inputStream, inputSpssml);
			}
		} 
		catch (IOException e) 
		{
			log.error("Can't save model under: " + getModelFileName() + " " + e.getMessage());
			throw new ExtractorException(e);
		}
		
		// aqlConverter is set only inside generateAqlModules when a stream exists, so generation,
		// compilation and analyzer creation repeat until that happens; later loads only rebuild
		// the scorer.
		if (aqlConverter == null) {
        	if (scoringParameter.isDebugEnabled()) {
        		scoringParameter.save(getRootDir());
        	}

			nbTargets = generateAqlModules();
			// Must run before compileAqlModules, which reads tokenizerConf and
			// COMPILED_MODULES_PATH; generateAqlModules must run earlier still because it sets the
			// compilation mode.
			initTokenizer();
			compileAqlModules();
			textAnalyzer  = new TextAnalyzerScoringSystemT(this);
			
		}
		
		// Overwrites the count from generateAqlModules with the scorer's own count.
		nbTargets = initScorer();
		
		return nbTargets;
    }
	
	@Override
	public int unload()  throws ExtractorException
	{
		// Releases the analyzer created in load; the result is always 0.
		textAnalyzer.release();
		
		return 0;
	}

	public int init(InputStream inputStream, String rootdir) throws ExtractorException 
	{
		setInputStream(inputStream);
		setRootDir(rootdir);
        int r = load();
        // Structured text fields are known only after AQL generation, hence the null check.
        if (aqlConverter != null)
        	initStructuredMode(false);
        return r;
	}
	
	private void initStructuredMode(boolean bisExtractionMode)
	{
		List<String> lstructuredTextFields = aqlConverter.getStructuredTextFields();
        String textFields = "";
        // Fields are newline-terminated, so fields a and b give "a\nb\n"; an empty list leaves the
        // manager uninitialised.
        for (String textfield : lstructuredTextFields)
        	textFields += textfield + "\n";
        if (!textFields.isEmpty()) 
        	structuredTextManager.init(false, textFields);
	}
	
	private void initTokenizer() throws ExtractorException
	{
		// Keeps the first configuration and output directory, so later calls cannot switch the
		// tokenizer language.
		if (tokenizerConf != null)
		{
			return;
		}

		// The tokenizer follows only the first module language, even when several languages are
		// configured.
		tokenizerConf = SystemTUtils.getTokenizerConfig(getModuleLangs()[0]);
		
		// AQL compilation
		compiledModulesPath = new File(getRootDir() + "/textAnalytics/bin");
		compiledModulesPath.mkdirs();
		COMPILED_MODULES_PATH = compiledModulesPath.toURI().toString();
		
		setCompiledModulesPath(compiledModulesPath);

	}
	
	/**
	 * converts the saved spss:ml model into indexing AQL modules
	 */

	public int generateAqlModules() throws ExtractorException
	{
		int nbTargets = 0;
		
		if (inputStream != null)
		{
			log.info("Generate Indexing AQL modules");
			
			aqlConverter = new SPSSScoringToAQLConverter(scoringParameter);
			
			// Restricts the converter to indexing modules, the only kind this scorer compiles.
			aqlConverter.setIndexingModeOnly(true);
			
			try {

				String languages = "";
				for (String lang : getModuleLangs()) {
					languages+= lang;
					languages+= "; ";
				}
				log.info("Languages: " + languages);
				
				File inputSpssml = new File(getModelFileName());
				InputStream inputStream = FileUtils.openInputStream(inputSpssml);

				// Reads the model from the saved file, not from the field stream, which load has
				// already consumed.
				nbTargets = aqlConverter.convertSPSSML(getModuleLangs(), inputStream, getRootDir());

				// The TLA flag picks the module set compileAqlModules builds and the extract and
				// score modes, all set together so they agree.
				setCompil(aqlConverter.isTlaScoring() ? SPSSTextExtractor.CompilationMode.tla : 
															SPSSTextExtractor.CompilationMode.concept);
				
				setExtractMode((aqlConverter.isTlaScoring() ? "tla" : "concept"));
				setScore((aqlConverter.isTlaScoring() ? "tla" : "concept"));

			} catch (IOException | ConverterException e) {
				log.error("Can't generate AQL modules from model: " + getModelFileName() + " " + e.getMessage());
				throw new ExtractorException(e);
			}
		}
		
		return nbTargets;
	}
	
	
	/**
	 * loads the saved spss:ml model into the scorer
	 */

	public int initScorer()
	{
		// Stays 0 when there is no stream or when reading the file fails; that IOException is
		// printed, not rethrown.
		int nbTargets = 0;
		
		if (inputStream != null)
		{
			log.info("Init scorer");

			converter = new SPSSScoring(scoringParameter);
			
			try {

				String languages = "";
				for (String lang : getModuleLangs()) {
					languages+= lang;
					languages+= "; ";
				}
				log.info("Languages: " + languages);
				
				File inputSpssml = new File(getModelFileName());
				InputStream inputStream = FileUtils.openInputStream(inputSpssml);

				// Only this converter, not the AQL one, is used later by scoreOneDocument to match
				// elements.
				nbTargets = converter.convertSPSSML(getModuleLangs(), inputStream, getRootDir());

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return nbTargets;
	}

	/**
	 * get list of tla pattern modules in the given directory,
	 * excluding the base pattern modules
	 */
	private List<String> getPatternsModules(String path) 
	{
		// creates a FileFilter
		File dir = new File(path);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Keeps only language-specific pattern modules: "tla_pattern_x" is accepted,
				// "tla_pattern_base_x" is not.
				return name.startsWith("tla_pattern_") 
						&& !name.startsWith("tla_pattern_base_");
			}
		};
		String[] pathname = dir.list(filter);

		return Arrays.asList(pathname);		
	}
	
	@Override
	public void compileAqlModules() throws ExtractorException
    {		
		
		try {
			// With mode none, nothing is compiled and no resources are copied.
			if (getCompil() != SPSSTextExtractor.CompilationMode.none) 
			{
				log.info("Compile AQL modules");

				// Now do the compilation
				int nblg = 0;
				String llangs = "";

				// Falls back to the comma-separated language parameter, so "en,fr" gives the
				// languages en and fr.
				if (getModuleLangs() == null)
					setModuleLangs(scoringParameter.getLanguage().split(","));
				
				for (String lg : getModuleLangs()) {
					if (nblg>0)
						llangs+= ", ";
					llangs += lg;
					nblg++;
				}
				log.info("Language(s) taken into account for " + getCompil().toString() + " compilation: " + llangs);

				// copy external dictionaries & tables for scoring
				ResourceProviderTams.copyResourcesForScoring(Language.valueOf(getModuleLangs()[0]), getRootDir() + "/textAnalytics/bin");
				
				// Absolute source path; every module source below is resolved against it and
				// turned into a URI.
				String MODULES_SRC_PATH = new File(getRootDir() + "/textAnalytics/src").getAbsolutePath();
				log.info("Module source path: " + MODULES_SRC_PATH);

				String[] TEXTANALYTICS_MODULES_TEMPLATE;
				
				if (getCompil() == SPSSTextExtractor.CompilationMode.concept)
				{
					TEXTANALYTICS_MODULES_TEMPLATE = TEXTANALYTICS_MODULES_SPSSML_CONCEPT;
				}
				else if (getCompil() == SPSSTextExtractor.CompilationMode.tla)
				{
					List<String> allModules = new ArrayList<String>();
					
					boolean bExtractionTlaTams = false;
					// When TLA files can be copied from the extraction working directory into the
					// bin directory, those prebuilt modules are used and the TLA sources and
					// pattern modules are not compiled.
					if (getExtractionWorkingDir() != null && copyTlaTams(getExtractionWorkingDir(), compiledModulesPath.getAbsolutePath()))
					{
						bExtractionTlaTams = true;
						allModules.addAll(Arrays.asList(TEXTANALYTICS_MODULES_SPSSML_TLA_PRECOMPILED));
					}
					
					if (!bExtractionTlaTams)
					{
						allModules.addAll(Arrays.asList(TEXTANALYTICS_MODULES_SPSSML_TLA));
						
						List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
						allModules.addAll(patternsModules);
					}
					
					// Precompiled case gives concept_<lang>..., concepts, pseudoterms; the source
					// case adds tla_<lang>..., tla and every non-base pattern module found.
					TEXTANALYTICS_MODULES_TEMPLATE = allModules.toArray(new String[allModules.size()]);
				}
				else
				{
					// Only reached when the mode is neither none, concept nor tla.
					TEXTANALYTICS_MODULES_TEMPLATE = TEXTANALYTICS_MODULES_ALL;
				}
				
				// module names ending with "_" are expanded once per language
				List<String> lInputModuleSource = new ArrayList<String>();
				List<String> lInputModule = new ArrayList<String>();
				// Template [concept_, concepts] with languages [en, fr] yields sources concept_en,
				// concept_fr, concepts, in that order.
				for (int moduleScore = 0; moduleScore < TEXTANALYTICS_MODULES_TEMPLATE.length; moduleScore++) 
				{
					String moduleName = TEXTANALYTICS_MODULES_TEMPLATE[moduleScore];
					
					if (moduleName.endsWith("_"))
					{
						for (String llang : getModuleLangs()) 
						{
							String ModuleNameLang = moduleName + llang;
							lInputModuleSource.add(new File(MODULES_SRC_PATH, ModuleNameLang).toURI().toString());
							lInputModule.add(ModuleNameLang);
						}
					}
					else
					{
						// Names without the suffix are compiled once, shared by all languages.
						lInputModuleSource.add(new File(MODULES_SRC_PATH, moduleName).toURI().toString());
						lInputModule.add(moduleName);
					}
				}
				String[] INPUT_MODULE_SOURCE = lInputModuleSource.toArray(new String[lInputModuleSource.size()]);

				CompileAQLParams moduleCompilationParams = new CompileAQLParams();

				moduleCompilationParams.setInputModules(INPUT_MODULE_SOURCE);
				// Using the output directory as the module path lets compiled modules, including
				// copied TLA ones, resolve each other's dependencies.
				moduleCompilationParams.setModulePath(COMPILED_MODULES_PATH);
				moduleCompilationParams.setOutputURI(COMPILED_MODULES_PATH);
				moduleCompilationParams.setTokenizerConfig(tokenizerConf);

				log.info("Modules to compile: " + lInputModule);
				
				log.info("Input module source: ");
				for (String source : INPUT_MODULE_SOURCE)
					log.info("      " + source);
	
				log.info("Compiled modules path: " + COMPILED_MODULES_PATH);

				log.info("Starting AQL Compilation...");
				Date start = new Date();

				// Writes the compiled modules into COMPILED_MODULES_PATH, where the copied
				// resources and TLA files already sit.
				CompileAQL.compile(moduleCompilationParams);
				
				log.info("AQL Compilation completed in: " + TimeUtil.getElapsedTime(start));
			}
			
		} catch (Exception e) {
			// Any failure, including a missing source or resource, reaches the caller as an
			// ExtractorException.
			log.info("Exception compiling: " + e.getMessage());
			throw new ExtractorException(e);
		}
		

    }
		 
	private boolean copyTlaTams(String inputDir, String outputDir) throws IOException
	{
		File dir = new File(inputDir);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Any file whose name starts with "tla" is copied, pattern modules included.
				return name.startsWith("tla");
			}
		};
		String[] filenames = dir.list(filter);
		
		// list returns null when inputDir is not a readable directory; false makes
		// compileAqlModules compile TLA from sources instead.
		if (filenames == null || filenames.length == 0)
			return false;
		
		for (String filename : filenames)
		{
			File inputFile = new File(inputDir + File.separator + filename);
			File outputDirFile = new File(outputDir);
			log.info("Copy " + inputFile.getAbsolutePath() + " to " + outputDirFile.getAbsolutePath());
			// Existing files of the same name in the output directory are overwritten.
			FileUtils.copyFileToDirectory(inputFile, outputDirFile);
		}
		
		return true;
	}
	
	/**
	 * @return path of the saved spss:ml model under the root directory
	 */
	private String getModelFileName() {
		// Fixed name, so each root directory holds one saved model that later loads overwrite.
		return getRootDir() + "/scoringIndexingSpssml.xml";
	}

	
	@Override
	public ScoreResult scoreOneDocument(String docId, String userDocId, String docText, String docLang) {
		XtrResult xtrResult;

		try {
			// Needs a prior load: the converter built in initScorer matches the extraction result,
			// and any failure is rethrown unchecked.
			xtrResult = extractOneDocument(docId, docText, docLang);
		
			List<MatchedElement> lMatchedElems = new ArrayList<MatchedElement>();
			
			converter.getMatchedElems(xtrResult, lMatchedElems); 
			
			// The result carries the caller's document id, not the internal docId used for
			// extraction.
			return new ScoreResult(userDocId, lMatchedElems, converter.getTaxonomyManager());
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}

}

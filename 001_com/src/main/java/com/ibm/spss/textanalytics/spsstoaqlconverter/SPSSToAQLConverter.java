package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.spssml.SpssmlStructuredTextElem;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.synorules.SynoRule;
import com.ibm.spss.textanalytics.synorules.SynoRulesManagerDefault;
import com.ibm.spss.textanalytics.utils.FileContentProvider;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a command-line converter that turns TA dictionaries and SPSSML extraction settings into
 * AQL module files under outputDir/textAnalytics.
 */
public class SPSSToAQLConverter
{
	private static final Logger log = LogManager.getLogger(SPSSToAQLConverter.class.getName());
	
	/**
	 * This is a flat list of language id and file name pairs. It must keep an even length, since
	 * main reads it two at a time. It must also cover every id in base_langs.
	 */
	static String[] dict_files = {"nl", "dutch.txt",
								"en", "english.txt",
								"fr", "french.txt",
								"de", "german.txt",
								"it", "italian.txt",
								"pt", "portuguese.txt",
								"es", "spanish.txt",
								"ja", "japanese.txt"
	};
	
	static String[] base_langs = {"nl", "en", "fr", "de", "it", "es", "pt", "ja"};
	/**
	 * Core mode reads base_langs; spssml and final modes read spssml_langs. -lang replaces both
	 * with the same list.
	 */
	static String[] spssml_langs = {"nl", "en", "fr", "de", "it", "es", "pt", "ja"}; //by default convert SPSS MLs for each language that have been converted from input dictionaries 

	/**
	 * This map is filled only by main. A caller of convertDicts that bypasses main must fill it
	 * first, otherwise get() returns null and the file name becomes "null".
	 */
	static 	Map<String, String> mLangToDictFile = new HashMap<String, String>();
	
	private static void showHelp() {
		String usage = "";
		usage += "Usage: SPSSToAQLConverter -mode [core|[spssml]|final] [convert_options]\n";
		usage += "\t               (to convert TA resources into AQL modules)\n";	
		usage += "\n";
		usage += "with -mode [core|[spssml]|final]:\n";
		usage += "             set the step of conversion to perform\n";
		usage += "             core   = first step to generate AQL modules from language + type dictionaries\n";
		usage += "             spssml = second step to generate AQL module from input SPSSML\n";
		usage += "             final  = third step to finalize main modules regarding languages taken into account during previous steps\n"; 
		usage += "where convert_options includes:\n";	
		usage += "       -lang <list of language ids separated by ,> or all\n";
		usage += "             set the list of languge to take into account during conversion\n";	
		usage += "       -input <path of the input TA resources to convert>\n";	
		usage += "             if -mode core, path must point to the directory having TA languages + type dictionaries\n";						
		usage += "             if -mode spssml, path must point to the file having the input SPSSML to convert\n";	
		usage += "       -typing udf|equal\n";	
		usage += "             set the function use to perform typing\n";	
		usage += "             if udf then use the User Defined Function that types using TA needs (based on Anchors)\n";	
		usage += "             but this is a very slow performance (built in function requested to SystemT)\n";
		usage += "             if equal then use a simple compare function to type concepts (not based on Anchors)\n";
		usage += "       -pospatternsep all|hyphen|apos|blank\n";	
		usage += "             set the optional separators accepted between 'Part Of Speeches' in 'Part Of Speech Patterns'\n";
		usage += "             apos = 's and ' (in addition to blank)\n";
		usage += "             hyphen = - (in addition to blank)\n";
		usage += "             all = hyphen + apos (in addition to blank)\n";							
		usage += "       -outputdir <path of the conversion output directory >\n";
	
		System.out.println(usage);
	}
	
	
	
	
	/**
	 * main runs one step per invocation. The spssml step also calls finalize itself, so final mode
	 * only redoes that last part.
	 */
	public static void main(String[] args) 
	{
		for (int i=0; i < dict_files.length; i+=2)
			mLangToDictFile.put(dict_files[i], dict_files[i+1]);
		
		System.out.println("SPSS TA Extractor - Converter Module Started (type -help for details).");
		System.out.println("");
		
		System.out.println("started");
		
		String inputFilePath = "extract_input.xml";
		String xtrSettingsPath = null;
		String outputDir = ".";
		String mode =  "spssml"; //use spssml by default
		String outputmerge = null;
		// Options are read as flag and value pairs. A flag given last without a value throws
		// ArrayIndexOutOfBoundsException, and any unknown flag prints help and returns.
		for (int i=0; i < args.length; i+=2)
		{
			if (args[i].equalsIgnoreCase("-help"))
			{
				showHelp();
				return;
			}
			else if (args[i].equalsIgnoreCase("-input"))
				inputFilePath = args[i+1];
			else if (args[i].equalsIgnoreCase("-xtrsettings"))
				xtrSettingsPath = args[i+1];
			else if (args[i].equalsIgnoreCase("-outputdir"))
				outputDir = args[i+1];
			else if (args[i].equalsIgnoreCase("-mode"))
				mode = args[i+1];
			else if (args[i].equalsIgnoreCase("-lang"))
			{
				if (args[i+1].equalsIgnoreCase("all")) //by default all languages are used
					continue;
				
				// split(",") does not trim, so "en, fr" yields " fr".
				spssml_langs = args[i+1].split(","); 
				base_langs = args[i+1].split(",");
			}
			else if (args[i].equalsIgnoreCase("-outputmerge"))
				outputmerge = args[i+1];
			else
			{
				showHelp();
				return;
			}
		}
		
		SPSSToAQLConverter myConverter = new SPSSToAQLConverter(); //allocate a converter object
		
    	Date start = new Date(); 
		try 
		{
			// "index" is handled like "spssml". Any other unknown mode does nothing but still
			// prints the elapsed time.
			if (mode.equalsIgnoreCase("core"))
			{
				//Convert languages and type dictionaries into AQL modules
				myConverter.convertDicts(inputFilePath, outputDir); //inputFilePath is the directory of the input dictionaries (generated AQL is written in outputDir)
			}
			else if (mode.equalsIgnoreCase("spssml") || mode.equalsIgnoreCase("index"))
			{
				//Convert extraction settings into AQL modules
				
				InputStream spssmlInputStream = null;
				
				// Merging happens only when -xtrsettings is given and non-empty.
				if (xtrSettingsPath != null && !xtrSettingsPath.isEmpty())
				{
					// Merge extraction setting inputs & spssml inputs.
					// The extraction setting inputs must be set on top of the spssml inputs. (Override is required)
					System.out.println("Merging Xtr Settings into SPSSML...");

					//load extraction settings parameters from xml 
					InputStream xtrSettingsSpssmlStream = new FileInputStream(xtrSettingsPath);
					// BOMInputStream drops a leading byte order mark so the parser starts at the
					// XML content.
					SPSSMLRawBean xtrSettingsBean = SPSSMLUtils.loadSPSSML(new BOMInputStream(xtrSettingsSpssmlStream));
					List<SPSSMLParametersBean> xtrParameters = SPSSMLUtils.getExtractorParameters(xtrSettingsBean);
					
					// Load the spssml content from xml
					FileInputStream spssmlStream = new FileInputStream(inputFilePath);
					SPSSMLRawBean spssmlBean = SPSSMLUtils.loadSPSSML(new BOMInputStream(spssmlStream));
					SPSSMLTextServiceBean serviceExtractor = SPSSMLUtils.getServiceExtractor(spssmlBean);
					// The extractor service of the SPSSML receives the parameter list read from
					// the settings file.
					serviceExtractor.setParameterss(xtrParameters);
					
					StringBuffer spssmlStringBuffer = new StringBuffer();
					spssmlBean.write(spssmlStringBuffer);
					// The merged bean is written back out as UTF-8 because
					// convertSPSSML(InputStream, ...) decodes its input as UTF-8. Both ends must
					// change together.
					spssmlInputStream = new ByteArrayInputStream(spssmlStringBuffer.toString().getBytes("UTF-8")); 
					
					xtrSettingsSpssmlStream.close();
					spssmlStream.close();
					
					// Optionally write the merged SPSSML
					if (outputmerge != null)
					{
						File file = new File(outputmerge);
						FileOutputStream foutputStream = new FileOutputStream(file);
						if (!file.exists()){
							file.createNewFile();
						}
						foutputStream.write(spssmlStringBuffer.toString().getBytes("UTF-8"));
						foutputStream.flush();
						foutputStream.close();
					}
				}
				else
				{
					// Without merging, the file is passed on as is, with no byte order mark
					// handling.
					spssmlInputStream = new FileInputStream(inputFilePath);
				}
				
				ConverterSettings settings = new ConverterSettings();
				settings.setLanguages(spssml_langs); //languages have to be set as input because there is no specif text service path in spssml for these languages 
				settings.setTypingEnabled(true);
				//allow to convert NLP parameters for each language of dicts (because there is no way to specify spss ml as TA formats for these languages) 
				myConverter.convertSPSSML(spssmlInputStream, outputDir, settings); //convert the xml format of Extraction stettings into AQL modules
			}
			else if (mode.equalsIgnoreCase("final"))
			{
				//Finalize AQL modules regarding languages that have been converted in previous steps
				finalize(spssml_langs, outputDir);
			}
		}
		catch (IOException e)
		{
			// Errors are only printed. The completion line is still printed and main returns
			// normally.
			e.printStackTrace();
		}
		catch (ConverterException e) 
		{
			e.printStackTrace();
		}
		catch (SPSSMLHelperException e) 
		{
			e.printStackTrace();
		}	
		System.out.println("Conversion completed in: " + TimeUtil.getElapsedTime(start));
		
		
	}
	
	
	
	/**
	 * Parse the input TA resources dictionaries to generate:
	 * 
	 * 1. AQL modules for plain language dictionaries (observations, abbreviations, forced definitions)
	 * 2. Complete Table of Typed dictionaries (basically one for each lang)
	 * 3. AQL modules for complete Table of Typed dictionaries (one for each lang)
	 * 
	 * @param inputFilePath directory of the input dictionaries
	 * @param outputDir directory where the generated files are written
	 * @throws IOException 
	 */
	public void convertDicts(String inputFilePath, String outputDir) throws IOException
	{
		//Tokens module
		List<String> aqltokens = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/lw_tokens.aql");
		// These modules are language independent and are written once, before the per-language
		// loops.
		saveAqlInFile(aqltokens, outputDir + "/textAnalytics/src/core/lw_tokens.aql"); 
		//Udf module (the Java functions called by the generated AQL)
		saveAqlInFile(FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/udf.aql"), outputDir + "/textAnalytics/src/udf/udf.aql");

		//start by converting plain language dictionaries of each language (see dicts provided as input of the conversion)
				
		//for each language to convert, process its plain language dictionary 
		for (String lang : base_langs)
		{
			//create the list of regexp for this lang then it will be persisted in regexp files (one for each POS)
			Map<String, List<String>> posToRegexpEntries = new HashMap<String, List<String>>(); 
			
			//parse the plain language dictionary then generate regexps
			//return the list of poses found in dictionary definitions and record added entries in posToRegexpEntries
			
			Set<String> lLangDictPoses = LangDicsManager.generateDictsBase(inputFilePath + File.separator + mLangToDictFile.get(lang), lang, outputDir, posToRegexpEntries);
			LangDicsManager.savePosesFromLangDicts(lLangDictPoses, lang, outputDir);
					
			//save all regexp files (one for each POS used in the languages of the plain language dictionary)
			//and regexp for base language dictionaries has also a specific pos = all   
			LangDicsManager.generateModuleDicBasePos(lLangDictPoses, lang, outputDir, posToRegexpEntries);
			
			//Persist common regex files
			LangDicsManager.saveBaseRegexFromLangDicts(posToRegexpEntries.get("all"), lang, outputDir);
		}
		
		//then convert all type dictionaries (language independent) into a complete table of typed dictionaries 
		TypeDictsManager myDictsTypesManager = new TypeDictsManager(); //allocate a TypeDicsManager
		// This runs only after every base dictionary has been processed.
		myDictsTypesManager.generateTable(inputFilePath, outputDir, base_langs); //convert all dictionaries found in the input directory for the given languages (last parameter) 
		
		//Create the needed AQL modules that depend on languages:
		for (String lang : base_langs) 
		{
			//Sentence module
			List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/sentence.aql");
			// Each template gets its <lang> placeholders filled in; e.g. for "en" this writes
			// core_en/sentence_en.aql.
			saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/core_" + lang + "/sentence_" + lang + ".aql"); 
		
			//Abbreviation module 
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/abbrev.aql");
			saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/core_" + lang + "/abbrev_" + lang + ".aql"); 

			//Excludes module
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/excludes.aql");
			saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/core_" + lang + "/excludes_" + lang + ".aql"); 

			//Pos_base_u module
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_base_u.aql");
			saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/core_" + lang + "/pos_base_u_" + lang + ".aql");

			//Doc module
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/doc.aql");
			saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/core_" + lang + "/doc_" + lang + ".aql"); 
			
			//Followlead module
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/followlead_mapping.aql");
			saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/core_" + lang + "/followlead_mapping_" + lang + ".aql");

			//Leadtype module
			aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/leadtype_mapping.aql");
			saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/core_" + lang + "/leadtype_mapping_" + lang + ".aql"); 
			}
	}
	
	
	/**
	 * Parse SPSSML to AQL code as modules that can execute extraction tasks specified in SPSSML.
	 * 
	 * @param inputFilePath file location of the input SPSSML to convert
	 * @param outputDir path where to save the output result (folder to specify for extracted module definitions)
	 * @param settings converter settings
	 * @return list of modules to compile
	 * @throws ConverterException
	 */
	public List<String> convertSPSSML(String inputFilePath, String outputDir, ConverterSettings settings) throws ConverterException
	{
		// A missing input file is reported as a ConverterException.
		try {
			return convertSPSSML(new FileInputStream(inputFilePath), outputDir, settings);
		} 
		catch (FileNotFoundException e) {
			throw new ConverterException(e);
		}
	}
	
	/**
	 * This decodes the stream as UTF-8 and parses it into a bean. Encoding and parse errors are
	 * wrapped in ConverterException.
	 */
	public List<String> convertSPSSML(InputStream inputStream, String outputDir, ConverterSettings settings) throws ConverterException
	{
		try 
		{
			// Closing this reader also closes the caller's inputStream, so the stream cannot be
			// reused after a successful call.
			Reader stream = new BufferedReader(
				new InputStreamReader(inputStream,"UTF-8")
			);
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);
			stream.close();
			
			return convertSPSSML(bean, outputDir, settings);			
		} 
		catch (SPSSMLHelperException e) {
			throw new ConverterException(e);
		} catch (UnsupportedEncodingException e) {
			throw new ConverterException(e);
		} catch (IOException e) {
			throw new ConverterException(e);
		} 
	}

	public List<String> convertSPSSML(SPSSMLRawBean bean, String outputDir, ConverterSettings converterSettings) throws ConverterException 
	{
		// A null delta means full generation: every "deltaBean == null ||" test below passes.
		SPSSMLRawBean deltaBean = null; // No delta mode
		return convertSPSSML(bean, outputDir, converterSettings, deltaBean);
	}
	
	/** Version handling delta mode **/
	public List<String> convertSPSSML(SPSSMLRawBean bean, String outputDir, ConverterSettings converterSettings, SPSSMLRawBean deltaBean) throws ConverterException 
	{
		// This is a set, so adding "concept_" or "tla_" more than once is harmless. Once
		// "concept_" is in it, every later language also passes each
		// listModulesToCompil.contains("concept_") test and regenerates those modules.
		Set<String> listModulesToCompil = new HashSet<String>();
		// bPosUChanged is declared outside the language loop. Once one language sets it, pos_u is
		// also regenerated for every later language in the same call.
		boolean bPosUChanged = false;
		
		try 
		{
			//Structured text types require the concept_ module to be compiled
			List<String> structuredModeTypes = SpssmlStructuredTextElem.getStructuredModeTypes(bean);
			// Structured text types alone force concept_ into the compile list, before any
			// language is handled.
			if (structuredModeTypes != null && structuredModeTypes.isEmpty() == false)
				listModulesToCompil.add("concept_");
			

		 	//Convert abbreviations to AQL 
			for (String lang : converterSettings.getLanguages())
			{		    
		        
				AbbreviationsManager myAbbreviationsManager = new AbbreviationsManager();
				// Abbreviations for all languages are generated before the per-language module
				// loop starts.
				if (deltaBean == null || myAbbreviationsManager.isGenerateAqlRequired(deltaBean, lang))
					myAbbreviationsManager.generateDictFromSPSSML(bean, lang, outputDir);
			}
			
			//Create the needed AQL modules that depend on languages:
			List<String> aql = null;
			String aqlPath = null;
			File aqlFile = null;
			for (String lang : converterSettings.getLanguages()) 
			{
				// "jpp" also skips the pos_u and pos_m updates below.
				if (!lang.equals("jpp")) //uppercase modules are not generated for jpp
				{
					//Check if need to build pos_u algo
					if (converterSettings.hasChanged(ExtractionSettingsHelper.ParamName.Normalization))
						bPosUChanged = true; //request for update regardless of the execution mode in Analyze or Index
					
					//Pos_uppercase module 
					aqlPath = outputDir + "/textAnalytics/src/pos_" + lang + "/pos_uppercase_" + lang + ".aql";
					aqlFile = new File(aqlPath); 
					// An existing file is kept unchanged; delete it to pick up a changed template.
					if (aqlFile.exists() == false) 
					{	
						//Only generate aql if the file doesn't exists
						aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_uppercase.aql");
						saveAqlInFile(substituteLang(aql, lang), aqlPath); 
					}
					
					//Uppercase_pospattern_<lang> module
					aqlPath = outputDir + "/textAnalytics/src/pos_" + lang + "/uppercase_pospattern_" + lang + ".aql";
					aqlFile = new File(aqlPath); 
					if (aqlFile.exists() == false) 
					{	
						//Only generate aql if the file doesn't exists
						aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/uppercase_pospattern.aql");
						saveAqlInFile(substituteLang(aql, lang), aqlPath); 
					}	
				}
				
				// Tla module
				aqlPath = outputDir + "/textAnalytics/src/tla_" + lang + "/tla_" + lang + ".aql";
				aqlFile = new File(aqlPath); 
				if (aqlFile.exists() == false)
				{
					aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/tla.aql");
					// This is written only when missing, whatever the mode or delta.
					saveAqlInFile(substituteLang(aql, lang), aqlPath); // Regardless of the mode & delta
				}
				
				
				ExcludeDictsManager myExcludeDictsManager = new ExcludeDictsManager();
				String exludeRegex = "";
	            
				//Dicts exclude generated at the unique module directory: Need to be generated before a potential compilation 
				if (deltaBean == null || myExcludeDictsManager.isGenerateAqlRequired(deltaBean, lang))
				{
					// Regardless for future compilation
					listModulesToCompil.add("concept_");
							
					//Generate Excludes Dictionaries (Dictionary file + CSV file)
					String excludesDir = outputDir + "/textAnalytics/externalDicts/core_" + lang;
					File file = new File(excludesDir);
					file.mkdirs();  //create directory when it does not exist	
					
					myExcludeDictsManager.generateDictFromSPSSML(bean, lang, excludesDir);
					myExcludeDictsManager.generateCsvFromSPSSML(bean, lang, outputDir);
					
					//Get Regex list to integrate in concept module
					exludeRegex = myExcludeDictsManager.getExcludesForMatchRegexFromSPSSML(bean, lang);
				}
				
				// concepts_final.aql
				String aqlFilePath = outputDir + "/textAnalytics/src/concept_" + lang + "/concept_final_" + lang + ".aql";
				// concept_final is rewritten on every call, in delta mode too.
				aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/concepts_final.aql");
				saveAqlInFile(substituteLang(aql, lang), aqlFilePath);
				
	            //Concepts module
	            aqlPath = outputDir + "/textAnalytics/src/pos_" + lang + "/concepts_" + lang + ".aql";
	            aqlFile = new File(aqlPath);
	            // The template is always loaded and typing always applied, but the result is saved
	            // only when the test below passes. Otherwise the existing concepts file stays as
	            // it is.
	            aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/concepts.aql");
				if (converterSettings.isTypingEnabled())
				{
					System.out.println("Enabling typing for lang=" + lang + ".");
					log.info("Enabling typing for lang=" + lang + ".");
					aql = enableTyping(aql);   
				}
				else
				{
					System.out.println("Disabling typing for lang=" + lang + ".");
					log.info("Disabling typing for lang=" + lang + ".");
					aql = disableTyping(aql);
				}

	            //First condition: Nonling or Excludes has toggled or file is missing
	            UserTermsManager myUserTermManager = new UserTermsManager();
				// exludeRegex is non-empty only when excludes were regenerated above and produced
				// a regex.
				if (!aqlFile.exists() || listModulesToCompil.contains("concept_") ||
				 		(converterSettings.hasChanged(ExtractionSettingsHelper.ParamName.ExtractNonLingEntities)) ||
				 		(!exludeRegex.isEmpty())
				 	)
				{
					listModulesToCompil.add("concept_");
		            
					//Update Exclude Dictionaries Regex inside the module
					aql = substituteExcludeRegex(aql, myExcludeDictsManager.getExcludesForMatchRegexFromSPSSML(bean, lang));
	            	
					if(converterSettings.isExtractNonLing())
					{
						//Nonling matching
						System.out.println("Enabling NonLinguisticEntities matching in concept_ for lang=" + lang + ".");
						log.info("Enabling NonLinguisticEntities matching for lang=" + lang + ".");
						aql = enableNonLing(aql);
					}
					else
					{
						//Nonling is off for lang
						System.out.println("Disabling NonLinguisticEntities matching in concept_ for lang=" + lang + ".");
						log.info("Disabling NonLinguisticEntities matching for lang=" + lang + ".");
						aql = disableNonLing(aql);
					}
					saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/pos_" + lang + "/concepts_" + lang + ".aql");
				}
				
				//Typed terms as concept dictionaries and synonyms as follow-to-lead table, loaded by the extraction
				HashMap<String, ArrayList<String>> typeToTerms = new HashMap<String, ArrayList<String>>();
				myUserTermManager.getForcedTermsFromSPSSML(typeToTerms, bean, lang);
				HashMap<String, String> followToLead = new HashMap<String, String>();
				// HashMap keeps only the last rule for a given source. "!" is stripped from
				// targets, e.g. "!Lead" becomes "Lead".
				for (SynoRule synoRule : new SynoRulesManagerDefault().getSynoRulesFromSPSSML(bean))
					followToLead.put(synoRule.getSource(), synoRule.getTarget().replace("!", ""));
				// External dictionaries and the follow-to-lead table are rewritten for each
				// language on every call, whatever the delta.
				SPSSIndexingToAQLConverter indexingConverter = new SPSSIndexingToAQLConverter(false);
				indexingConverter.createExternalDicts(typeToTerms, lang, outputDir + "/textAnalytics/externalDicts", "");
				indexingConverter.createFollowToLeadTable(followToLead, lang, outputDir + "/textAnalytics/externalTables");
				
				TlaPatternManager myTlaPatternManager = new TlaPatternManager();
				// This is true in full mode. In delta mode it is true only if the delta requires
				// TLA pattern AQL for this language.
				boolean isTlaPatternGenerateAqlRequired = true; //in delta mode, only when the tla patterns have changed
				if (deltaBean != null)
					isTlaPatternGenerateAqlRequired = myTlaPatternManager.isGenerateAqlRequired(deltaBean, lang); 
				
				if (deltaBean == null
					|| (myUserTermManager.isGenerateAqlRequired(deltaBean, lang)) // No need to test the feature switch
					|| (converterSettings.isConvertTLA() && isTlaPatternGenerateAqlRequired))
				{
					//Usermacro needs to be compiled at the same time of the concepts
					if (deltaBean == null
						|| (myUserTermManager.isGenerateAqlRequired(deltaBean, lang))) // No need to test the feature switch
						listModulesToCompil.add("concept_");
						
					//Tla module needs to be compiled at the same time of the concepts == if usermacros or patterns have toggled 
					if (deltaBean == null
						|| (converterSettings.isConvertTLA() && isTlaPatternGenerateAqlRequired))
						listModulesToCompil.add("tla_");
				}
			
				NonLingEntitiesManager myNonLingEntitiesManager = new NonLingEntitiesManager();
				PartOfSpeechPatternsManager myPoSPatternManager = new PartOfSpeechPatternsManager();
				
				//retrieve the list of poses that are valid in the pattern of input settings (optimize the parsing of existing dictionaries)
				Set<String> posesUsedByPatterns = new HashSet<String>();
				
				//the list of poses used by the patterns is needed by the pos_forced, pos_<pos> and nonling modules
				if (bPosUChanged || listModulesToCompil.contains("concept_") || deltaBean == null
						|| myNonLingEntitiesManager.isGenerateAqlRequired(deltaBean, lang)
						|| myPoSPatternManager.isGenerateAqlRequired(deltaBean, lang)
						|| myUserTermManager.isGenerateAqlRequired(deltaBean, lang)
						|| isTlaPatternGenerateAqlRequired
						)
				{	
					posesUsedByPatterns = myPoSPatternManager.getPosesUsedByPatterns(bean, lang); 
					//add default poses that are always needed
					posesUsedByPatterns.add("n"); 
					posesUsedByPatterns.add("s");
					posesUsedByPatterns.add("all_compound");
					posesUsedByPatterns.add("s_compound");
					posesUsedByPatterns.add("all");
					posesUsedByPatterns.add("all_hyphen");
				}
				
				//create the list of regexp for this lang (for each new dictionary processed) then it will be persisted in regexp files (one for each POS)
				//when there is no dictionnaries defined in spssml (for a new analysis) posToRegexpEntries stay empty. This is used in for module _u to know 
				//if the case of disabled dictionnaries 
				Map<String, List<String>> posToRegexpEntries = new HashMap<String, List<String>>();
				
				//Forced dictionary generation -------------------
				Set<String> lForcedPoses = new HashSet<String>();
				if (listModulesToCompil.contains("concept_") || deltaBean == null || posToRegexpEntries.isEmpty() == false || posesUsedByPatterns.isEmpty() == false
						|| myUserTermManager.isGenerateAqlRequired(deltaBean, lang) // No need to test the feature switch
						|| isTlaPatternGenerateAqlRequired
						)
				{				
					//delete all files of external forced dicts for this language as it will be regenerated in next steps
					//in order to get a consistent state of all files of this dir (one file per pos created without taking care of potential deletion when no dictionary for a pos).
					String external_forced_dicts = outputDir + "/textAnalytics/externalDicts/pos_forced_" + lang;
					FileUtils.deletePath(external_forced_dicts, true);
					
					//delete all files of external concepts dicts for this language as it will be regenerated in next steps
					//in order to get a consistent state of all files of this dir (one file per pos created without taking care of potential deletion when no dictionary for a pos).
					String external_concepts_dicts = outputDir + "/textAnalytics/externalDicts/pos_" + lang;
					FileUtils.deletePath(external_concepts_dicts, true);
					
					//parse forced definition then generate the forced dictionaries and regex entries in posToRegexpEntries
					//return lForcedPoses as the PoSes used in forced definitions
	            	ArrayList<UserTerm> userTerms = new ArrayList<UserTerm>();
		            userTerms = UserTermsManager.getUserTermsFromSPSSML(bean, lang); 
		            
		            //Translate user terms to TA forced definition for pos_forced generation 
		            myUserTermManager.translateFromSPSSML(bean, userTerms, lang, outputDir);
	
					// This reads the forced_definition file that translateFromSPSSML has just
					// written under outputDir/temp, so that call must come first.
					lForcedPoses = LangDicsManager.generateDictsForced(outputDir + "/temp/forced_definition_" + lang + ".txt", lang, outputDir, posToRegexpEntries, posesUsedByPatterns);
				}

				//Poses found during plain language parsing, restricted to the ones used by patterns
				Set<String> lLangDictPoses = LangDicsManager.getPosesFromLangDicts(outputDir, lang); // Poses already existing in ML from plain dictionaries
				// retainAll changes this set in place; poses not used by any pattern are dropped.
				lLangDictPoses.retainAll(posesUsedByPatterns);
				

				//Forced poses restricted to the ones used by patterns
				lForcedPoses.retainAll(posesUsedByPatterns); // Very likely concepts must be regenerated
				
				// Any forced pose used by a pattern triggers this branch, even when concept_ was
				// not yet scheduled.
				if (listModulesToCompil.contains("concept_") ||  !(lForcedPoses.isEmpty()))
				{
					listModulesToCompil.add("concept_");
					//generate pos_forced module if forced words, pos_<pos> modules if words in dictionary/forced 
					//aql elements from regexp are put in a separated regexp.aql file for each pos (generated from regexpEntries = list of regex accumulated for each pos from different definitions) 
					LangDicsManager.generateAql(lLangDictPoses, lForcedPoses, lang, outputDir, posToRegexpEntries);
					
					//when new forced update file is generated, it does not contain any regex yet, so it must be updated
					// IMPORTANT: set bPosUChanged to true to generate dic_base_regex module which relies on pos_forced_<lang> module
					bPosUChanged = true;
				}
				//Update POS module (for POS algos) and regexp for (forced and dic: dic should not expected to change so unusual to force i) 
				//Computation should be running in Normalization cases
				if (lang.equals("jpp") == false && bPosUChanged) //if jpp then later on nothing will be generated
				{
						
					updatePosU(outputDir, lang, converterSettings, posToRegexpEntries);

					listModulesToCompil.add("concept_");
				}

			
				// Generate m module when the non linguistic entities setting has changed (not for jpp)
				if (lang.equals("jpp") == false)
					if(converterSettings.hasChanged(ExtractionSettingsHelper.ParamName.ExtractNonLingEntities))
						updatePosM(outputDir, lang, converterSettings);
				
					
				//nonling relies on some list of poses to apply generic rules (emails, hashtags...) -> pass the list of valid poses to aql generation
				lLangDictPoses.addAll(lForcedPoses);
				
				if (deltaBean == null
						|| listModulesToCompil.contains("concept_")
						|| myNonLingEntitiesManager.isGenerateAqlRequired(deltaBean, lang) // No need to test the feature switch
						|| myPoSPatternManager.isGenerateAqlRequired(deltaBean, lang) // No need to test the feature switch
						)
				{
					listModulesToCompil.add("concept_");
	
					//Non Ling Entities module generation
					myNonLingEntitiesManager.generateAqlFromSPSSML(bean, lang, outputDir, lLangDictPoses, converterSettings.isExtractNonLing());
				}
				
	            // PosPatterns module
	            lLangDictPoses.addAll(lForcedPoses); // might be redondant here according to above
	            // This must be set before generateAqlFromSPSSML below.
	            myPoSPatternManager.setValidPoses(lLangDictPoses); // required to update filtered list of poses in pospatterns
	            
	            // With the uppercase algorithm or uniterm extraction turned off, pospatterns are
	            // regenerated on every call.
	            if (deltaBean == null 
	            		|| listModulesToCompil.contains("concept_") || myPoSPatternManager.isGenerateAqlRequired(deltaBean, lang) // No need to test the feature switch
	            		|| !converterSettings.isUseUppercaseAlgo() || !converterSettings.isExtractUniterms())
	            {
	            	 listModulesToCompil.add("concept_"); 
		             myPoSPatternManager.generateAqlFromSPSSML(bean, lang, outputDir, converterSettings);
	            }

	           //generation rules for module tla -> if "two-letter acronym" mode is set
	            if (converterSettings.isConvertTLA())
	            {
	            	TlaTypeReassignManager myTlaTypeReassignManager = new TlaTypeReassignManager();
					// Type reassignment is regenerated on every call while TLA conversion is on,
					// independent of the delta.
					myTlaTypeReassignManager.generateAqlFromSPSSML(bean, lang, outputDir);
					TlaMacroManager myTlaMacroManager = new TlaMacroManager(); 
	            	
		            if (deltaBean == null 
		            		 || isTlaPatternGenerateAqlRequired || myTlaMacroManager.isGenerateAqlRequired(deltaBean, lang))
		            {
		            	listModulesToCompil.add("tla_"); // Especially when patterns have changed
		            	
		            	// Macros are generated twice, once with false and once with true.
		            	myTlaMacroManager.generateAqlFromSPSSML(bean, lang, outputDir, false);
		            	myTlaMacroManager.generateAqlFromSPSSML(bean, lang, outputDir, true);
		            }
		            	
		            if (deltaBean == null
		            		|| isTlaPatternGenerateAqlRequired)
		            {
		            	listModulesToCompil.add("tla_"); // Especially when patterns have changed
		            	
		            	myTlaPatternManager.generateAqlFromSPSSML(bean, lang, outputDir);
		            }
	            }
			}
			
			//finalize SPSSMLToAQLConverter  
			finalize(converterSettings.getLanguages(), outputDir);
		} catch (IOException | GrouperException e) {
			throw new ConverterException(e);
		}
		
		// The order comes from a HashSet, so it is not defined.
		return new ArrayList<String>(listModulesToCompil);
	}
	
	
	/**
	 * Update pos_u module depending on regexp dictionnaries
	 * and changes made in Analyze / Index tool
	 */
	private void updatePosU(String outputDir, String lang, ConverterSettings converterSettings, Map<String, List<String>> forcedPosToRegexpEntries)
	{
		//Pos_u module
		List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_u.aql");
		// The base regex is read back from outputDir for this language. The forced regex comes
		// from the "all" key of the map filled during this call.
		List<String> dictBaseRegex = LangDicsManager.getBaseRegexLangDicts(outputDir, lang);
		aql = substituteDictBaseRegex(aql, LangDicsManager.getRegexFromRegexpEntries(dictBaseRegex));
		aql = substituteDictForcedRegex(aql, LangDicsManager.getRegexFromRegexpEntries(forcedPosToRegexpEntries.get("all")));
		if (converterSettings.isAccomodatePunctuationError())
		{
			System.out.println("Enabling AccomodatePunctuationError for lang=" + lang + ".");
			log.info("Enabling AccomodatePunctuationError for lang=" + lang + ".");
			aql = enableAccomodatePunctuationError(aql);
		}
		else
		{
			System.out.println("Disabling AccomodatePunctuationError for lang=" + lang + ".");
			log.info("Disabling AccomodatePunctuationError for lang=" + lang + ".");
			aql = disableAccomodatePunctuationError(aql);
		}
		saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/pos_" + lang + "/pos_u_" + lang + ".aql"); 
	}

	/**
	 * Update pos_m module depending on the non linguistic entities setting
	 */
	private void updatePosM(String outputDir, String lang, ConverterSettings converterSettings)
	{
		// It is called only when the nonling setting has changed, and toggles the same tags as the
		// concepts module.
		List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pos_m.aql");
		if(converterSettings.isExtractNonLing()) 
		{
			log.info("Enabling NonLinguisticEntities matching in pos_m for lang=" + lang + ".");
			aql = enableNonLing(aql);
		}
		else 
		{
			log.info("Disabling NonLinguisticEntities matching pos_m for lang=" + lang + ".");
			aql = disableNonLing(aql);
		}
		saveAqlInFile(substituteLang(aql, lang), outputDir + "/textAnalytics/src/pos_" + lang + "/pos_m_" + lang + ".aql");
	}
	
	/**
	 * Finalize SPSSML to AQL conversion 
	 */
	private static void finalize(String[] langs, String outputDir) throws IOException
	{
		//write all concepts concerned by the mode
		FinalConceptsManager myFinalConceptsManager = new FinalConceptsManager();
		myFinalConceptsManager.generateAql(langs, outputDir);
		
		//write all tlas concerned by the mode (if requested)
		FinalTlasManager myFinalTlasManager = new FinalTlasManager();
		myFinalTlasManager.generateAql(langs, outputDir);
		
		//write all nonlings concerned by the mode
		FinalNonLingsManager myFinalNonLingManager = new FinalNonLingsManager();
		myFinalNonLingManager.generateAql(langs, outputDir);

		// Consolidate doc.aql
		FinalDocsManager myDocsManager = new FinalDocsManager();
		myDocsManager.generateAql(langs, outputDir);
	}
	
	/**
	 * The path must contain a directory part, otherwise getParent() is null and new File(null)
	 * throws NullPointerException. An existing file is overwritten, and lines end with the
	 * platform line separator. I/O errors are printed, not thrown, so callers cannot tell whether
	 * the write succeeded.
	 */
	public static void saveAqlInFile(List<String> aql, String path) {
		File file = new File(path);
		File parent = new File(file.getParent());
		parent.mkdirs();
		
		try {
			BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
			for (String line : aql)
			{ 
				fw.write(line);
				fw.newLine(); 
			}
			fw.close(); 
		} catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Unplug tla module by replacing the tla aql of the given language with an empty module
	 * In indexing mode, remove also the pseudoterms feature
	 *  
	 * @param rootDir the root directory of TAE resources
	 * @param lang the language
	 * @param isIndexingMode remove the pseudoterms feature in indexing
	 */
	public static void unplugTLA (String rootDir, String lang, boolean isIndexingMode)
	{
		//move src/tla path to backup
		File outputPath = new File(rootDir + "/textAnalytics/src/tla_" + lang);
		File outputPathBackup = new File(rootDir + "/textAnalytics/src/tla_backup_" + lang);
		try
		{
			// This moves tla_<lang> inside tla_backup_<lang>, creating the backup directory if
			// needed. Any failure, such as a missing source, is ignored and the empty module is
			// written anyway.
			org.apache.commons.io.FileUtils.moveDirectoryToDirectory(outputPath, outputPathBackup, true);
		}
		catch (Exception e)
		{}
		
		//write an empty tla module
		String aqlPath = rootDir + "/textAnalytics/src/tla_" + lang + "/tla_" + lang + ".aql";
		List<String> aql = null;
		aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/emptytla.aql");
		saveAqlInFile(substituteLang(aql, lang), aqlPath);
		
		//For Indexing mode only
		if (isIndexingMode)
		{
			//Backup pseudo terms directory  
			File outputPseudotermsPath = new File(rootDir + "/textAnalytics/src/pseudoterms");
			File outputPseudotermsPathBackup = new File(rootDir + "/textAnalytics/src/pseudoterms_backup");
			try
			{
				// As above, failures moving pseudoterms are ignored before the disabled module is
				// written.
				org.apache.commons.io.FileUtils.moveDirectoryToDirectory(outputPseudotermsPath, outputPseudotermsPathBackup, true);
			}
			catch (Exception e)
			{}
			//generate upplug version of the module
			List<String> aqlPseudoTerms = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pseudoterms.aql");
			aqlPseudoTerms = SPSSIndexingToAQLConverter.disablePseudoterms(aqlPseudoTerms);
			saveAqlInFile(substituteLang(aqlPseudoTerms, lang), rootDir + "/textAnalytics/src/pseudoterms/pseudoterms.aql");
		}
	}

	/**
	 * This replaces every literal occurrence, and <dic_language> gets the same id; e.g.
	 * "pos_<lang>" with "en" gives "pos_en".
	 */
	public static List<String> substituteLang(List<String> aql, String lang) 
	{
		String dic_language = lang ;
		List<String> result = new ArrayList<String>();
		for (String line : aql)
		{
			line = line.replace("<lang>", lang);
			line = line.replace("<dic_language>", dic_language);
			result.add(line);
		}
		return result;
	}
	
	
	private static List<String> substituteExcludeRegex(List<String> aql, String regex) 
	{
		List<String> result = new ArrayList<String>();
		for (String line : aql)
		{
			line = line.replace("<excludes_regex_list>", regex);
			
			// "--" starts an AQL comment, so a line tagged with this placeholder is turned off
			// when there is no exclude regex.
			if (regex.isEmpty()) //no regex to exclude so disable it in the generated code (put comment symbol)
				line = line.replace("<enable_excludes_regex>", "--");
			else
				line = line.replace("<enable_excludes_regex>", ""); //by default then feature is activated in extraction
			
			result.add(line);
		}
		return result;
	}

	private static List<String> substituteDictBaseRegex(List<String> aql, String regex)
	{
		List<String> result = new ArrayList<String>();
		for (String line : aql)
		{
			line = line.replace("<dict_base_regex_list>", regex);
			result.add(line);
		}
		return result;
	}
	
	private static List<String> substituteDictForcedRegex(List<String> aql, String regex) 
	{
		List<String> result = new ArrayList<String>();
		for (String line : aql)
		{
			line = line.replace("<dict_forced_regex_list>", regex);
			result.add(line);
		}
		return result;
	}
	
	/**
	 * Lines tagged <typing_enabled> stay active and those tagged <typing_disabled> become AQL
	 * comments, e.g. "<typing_disabled>X" gives "--X". replaceAll treats the tag as a regex, which
	 * here matches literally because it has no special characters.
	 */
	private static List<String> enableTyping(List<String> aql) 
	{
		List<String> result = new ArrayList<String>();
		for (String line : aql){
			line = line.replaceAll("<typing_enabled>", "");
			line = line.replaceAll("<typing_disabled>", "--");
			result.add(line);
		}
		return result;
	}
	
	/**
	 * This is the mirror of enableTyping: "<typing_enabled>X" gives "--X" and the disabled lines
	 * stay active.
	 */
	private static List<String> disableTyping(List<String> aql) 
	{
		List<String> result = new ArrayList<String>();
		for (String line : aql){
			line = line.replaceAll("<typing_enabled>", "--");
			line = line.replaceAll("<typing_disabled>", "");
			result.add(line);
		}
		return result;
	}
	
	
	/**
	 * This uses the same tagging scheme as enableTyping, for the nonling tags.
	 */
	private static List<String> enableNonLing(List<String> aql)
	{
		List<String> result = new ArrayList<String>();
		
		for (String line : aql){
			line = line.replaceAll("<enable_nonling>", "");
			line = line.replaceAll("<disable_nonling>", "--");
			result.add(line);
		}
		return result;
	}
	
	/**
	 * This is the mirror of enableNonLing.
	 */
	private static List<String> disableNonLing(List<String> aql)
	{
		List<String> result = new ArrayList<String>();

		for (String line : aql){
			line = line.replaceAll("<enable_nonling>", "--");
			line = line.replaceAll("<disable_nonling>", "");
			result.add(line);
		}
		return result;
	}

	/**
	 * This uses the same tagging scheme as enableTyping, for the punctuation error tags.
	 */
	private static List<String> enableAccomodatePunctuationError(List<String> aql)
	{
		List<String> result = new ArrayList<String>();

		for (String line : aql){
			line = line.replaceAll("<enable_accomodatePunctuationError>", "");
			line = line.replaceAll("<disable_accomodatePunctuationError>", "--");
			result.add(line);
		}
		return result;
	}
	
	/**
	 * This is the mirror of enableAccomodatePunctuationError.
	 */
	private static List<String> disableAccomodatePunctuationError(List<String> aql)
	{
		List<String> result = new ArrayList<String>();

		for (String line : aql){
			line = line.replaceAll("<enable_accomodatePunctuationError>", "--");
			line = line.replaceAll("<disable_accomodatePunctuationError>", "");
			result.add(line);
		}
		return result;
	}
	
    
}

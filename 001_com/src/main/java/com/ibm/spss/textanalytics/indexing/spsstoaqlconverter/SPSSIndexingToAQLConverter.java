/*
 * Converts an SPSSML resource description into AQL modules and dictionary files for indexing, one
 * language at a time. The path-based and stream-based convertSPSSML overloads parse the XML into
 * an SPSSMLRawBean and pass it to the bean overload. That overload builds the abbreviation,
 * exclude and lead/follow dictionaries for each language, adds the TLA modules when TLA applies,
 * and then calls finalize to write the final concepts and TLA AQL. Other public methods hand
 * external dictionaries, the pseudoterms module and the mapping tables to manager classes. The
 * bean checks decide which AQL sections are enabled, and maxSlotsUsed is instance state that holds
 * the result of the last TLA run.
 */
package com.ibm.spss.textanalytics.indexing.spsstoaqlconverter;

import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.spsstoaqlconverter.AbbreviationsManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ExcludeDictsManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.FinalConceptsManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.FinalDocsManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.FinalTlasManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.TlaMacro;
import com.ibm.spss.textanalytics.spsstoaqlconverter.TlaMacroManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.TlaPattern;
import com.ibm.spss.textanalytics.spsstoaqlconverter.TlaPatternManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.TlaTypeReassignManager;
import com.ibm.spss.textanalytics.spsstoaqlconverter.UserTermsManager;
import com.ibm.spss.textanalytics.utils.FileContentProvider;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLParamBean;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SPSSIndexingToAQLConverter {
    /**
     * The SPSSIndexingToAQLConverter logger
     */
    private static final Logger log = LogManager.getLogger(SPSSIndexingToAQLConverter.class.getName());
    /**
     * Default language list used by main. A -lang value other than "all" replaces it with the
     * comma-split ids, so "en,fr" becomes {"en","fr"}. Because the field is static, the
     * replacement stays in effect after main returns.
     */
    static String[] spssml_langs = {"nl", "en", "fr", "de", "it", "es", "pt"};

    /**
     * Passed through to every LeadFollowTermsManager call that generates lead/follow terms or
     * external dictionaries.
     */
    private boolean bFixPunctuation = false;
    /**
     * Starts at 6 and is overwritten in the TLA branch for each language in turn. After a
     * multi-language run it holds the last language's value, and it stays 6 when TLA never
     * applies.
     */
    private int maxSlotsUsed = 6;

    /**
     * Prints the usage text to standard output. main calls it when "-help" appears in a key
     * position.
     */
    private static void showHelp()
    {
        String usage = "";
        usage += "Usage: SPSSIndexingToAQLConverter [convert_options]\n";
        usage += "\t               (to convert TA resources into AQL modules)\n";
        usage += "\n";
        usage += "where convert_options includes:\n";
        usage += "       -input <path of the input SPSSML resources to convert>\n";
        usage += "       -lang <list of language ids separated by ,> or all\n";
        usage += "             set the list of languge to take into account during conversion\n";
        System.out.println(usage);
    }

    /**
     * The main method.
     * 
     * @param args the list of GNU style options and values
     */
    public static void main(String[] args)
    {
        System.out.println("SPSS TA Indexing Prototype for v18 - Indexing Converter Module Started (type -help for details).");
        System.out.println("");
        Date start;
        {
            System.out.println("started");
            String inputFilePath = "inputSpssml.xml";
            // No option changes the output directory, so generated modules go under the current
            // working directory.
            String outputDir = ".";
            boolean bFixPunctuation = false;

            // Options are read as key/value pairs, so i steps by 2 and args[i + 1] is the value.
            // An unrecognised key is skipped together with its value. For example, "-input a.xml
            // -lang fr" sets the path and then the language list.
            for (int i = 0; i < args.length; i += 2) {
                if (args[i].equalsIgnoreCase("-help")) {
                    showHelp();
                    return;
                }

                if (args[i].equalsIgnoreCase("-input"))
                {
                    inputFilePath = args[i + 1];
                }
                else if (args[i].equalsIgnoreCase("-lang"))
                {
                    // "all", in any letter case, keeps the default seven-language list.
                    if (!args[i + 1].equalsIgnoreCase("all"))
                    {
                        spssml_langs = args[i + 1].split(",");
                    }
                }
                else if (args[i].equalsIgnoreCase("-fixpunctuation"))
                {
                    // Any casing of "true" turns punctuation fixing on. Every other value turns it
                    // off.
                    bFixPunctuation = args[i + 1].compareToIgnoreCase("true") == 0;
                }
            }

            SPSSIndexingToAQLConverter myConverter = new SPSSIndexingToAQLConverter(bFixPunctuation);
            // Taken after construction and argument parsing, so the reported elapsed time covers
            // only the conversion.
            start = new Date();
            try {
                // An IOException is printed rather than rethrown, so the completion message below
                // is still printed after a failure.
                myConverter.convertSPSSML(spssml_langs, inputFilePath, outputDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println("Conversion completed in: " + TimeUtil.getElapsedTime(start));

    }

    public SPSSIndexingToAQLConverter(boolean bFixPunctuation)
    {
        this.bFixPunctuation = bFixPunctuation;
    }

    /**
     * Take the SPSSML + output directory and trigers SPSSML parsing
     * 
     * @param langs already analyzed by the caller, to be exported, using ISO 639-1 code (en, fr, de...)
     * @param inputFilePath SPSSML file path
     * @param outputDir root directory to store generated modules
     * @throws IOException
     */
    public void convertSPSSML(String[] langs, String inputFilePath, String outputDir) throws IOException
    {
        // Opens the file and delegates to the stream overload, which does the parsing and
        // conversion.
        convertSPSSML(langs, new FileInputStream(inputFilePath), outputDir);
    }

    /**
     * @param langs
     * @param inputStream
     * @param outputDir
     * @throws IOException
     */
    public void convertSPSSML(String[] langs, InputStream inputStream, String outputDir) throws IOException
    {
        // Decodes the input as UTF-8 whatever the platform default charset is.
        Reader stream = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        SPSSMLRawBean bean = new SPSSMLRawBean();
        try {
            SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
            // Fills the empty bean from the XML stream. The bean overload below reads only this
            // populated bean.
            xercesReader.readSPSSML(stream, bean);
            convertSPSSML(langs, bean, outputDir);
        } catch (SPSSMLHelperException | ConverterException e) {
            // Parser and converter exceptions are wrapped so callers of the stream and path
            // overloads handle a single checked type.
            throw new IOException(e);
        }
    }

    /**
     * Take the SPSSMLRawBean and output directory, then trigers conversion
     * 
     * @param langs already analyzed by the caller, to be exported
     * @param bean SPSSMLRawBean
     * @param outputDir root directory to store generated modules
     */
    public void convertSPSSML(String[] langs, SPSSMLRawBean bean, String outputDir) throws ConverterException,
            IOException
    {
        // Computed once for all languages. For example, ApplyTLA="0" combined with an op="TL"
        // descriptor and a role="TLA" definition gives true. ApplyTLA absent, which reads as true,
        // with no role="TLA" gives false.
        boolean bApplyTLA = (getApplyTLA(bean) || hasTaxonomyTLADescriptors(bean)) && hasTLADefinitions(bean); // TLA is applied only if TLA definitions are present in the SPSSML
        for (String lang : langs)
        {
            AbbreviationsManager myAbbreviationsManager = new AbbreviationsManager();
            myAbbreviationsManager.generateDictFromSPSSML(bean, lang, outputDir);

            ExcludeDictsManager myExcludeDictsManager = new ExcludeDictsManager();
            // Exclude dictionaries go under textAnalytics/externalDicts/core_<lang> instead of
            // directly under outputDir.
            String excludesDir = outputDir + "/textAnalytics/externalDicts/core_" + lang;
            myExcludeDictsManager.generateDictFromSPSSML(bean, lang, excludesDir);

            LeadFollowTermsManager manager = new LeadFollowTermsManager();
            manager.generateLeadFollowTermsFromSPSSML(bean, lang, outputDir, bFixPunctuation);

            if (bApplyTLA)
            {
                // The tla_<lang> directory is created before saveAqlInFile and the typeViews
                // writer put files into it.
                String dir = outputDir + "/textAnalytics/src/tla_" + lang;
                File file = new File(dir);
                file.mkdirs();

                // Loads the tla.aql template from the classpath next to SPSSToAQLConverter and
                // substitutes the language before saving it.
                List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/tla.aql");
                SPSSToAQLConverter.saveAqlInFile(SPSSToAQLConverter.substituteLang(aql, lang),
                        outputDir + "/textAnalytics/src/tla_" + lang + "/tla_" + lang + ".aql");

                String path = dir + "/typeViews_" + lang + ".aql";
                BufferedWriter typeViews =
                        new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
                UserTermsManager userTermsManager = new UserTermsManager();
                // Collects the types for this language, tolerating types the bean does not define.
                // These types drive the type views written to typeViews_<lang>.aql.
                Set<String> types = UserTermsManager.getTypesFromSPSSMLTolerantWithUnknowTypes(bean, lang);
                userTermsManager.generateTypeViews(typeViews, lang, types);

                TlaTypeReassignManager myTlaTypeReassignManager = new TlaTypeReassignManager();
                myTlaTypeReassignManager.generateAqlFromSPSSML(bean, lang, outputDir);

                TlaMacroManager myTlaMacroManager = new TlaMacroManager();
                myTlaMacroManager.generateAqlFromSPSSML(bean, lang, outputDir, false);
                // Called once with the flag false and once with it true, so both variants of the
                // macro AQL are generated for the language.
                myTlaMacroManager.generateAqlFromSPSSML(bean, lang, outputDir, true);

                TlaPatternManager myTlaPatternManager = new TlaPatternManager();
                // The available types come from the whole bean, not just this language. The same
                // set filters the patterns and is passed to generateAql.
                Set<String> availableTypes = UserTermsManager.getTypesFromSPSSML(bean);
                ArrayList<TlaPattern> allpatterns = myTlaPatternManager.getAllPatternsFromSPSSML(bean, availableTypes);

                // Overwrites the field for each TLA language. getMaxSlotsUsed reports the value of
                // the last language processed.
                maxSlotsUsed = myTlaPatternManager.getMaxSlotsUsed(allpatterns, lang);

                ArrayList<TlaMacro> lavailableMacros = TlaMacroManager.getMacrosFromSPSSML(bean, lang);
                // Macro names go into a set, so duplicate names collapse and the pattern generator
                // can check membership by name.
                Set<String> availableMacros = new HashSet<String>();
                for (TlaMacro macro : lavailableMacros) {
                    availableMacros.add(macro.getName());
                }
                myTlaPatternManager.generateAql(allpatterns, availableTypes, availableMacros, lang, outputDir);
            }
        }

        // Runs once after the loop over all languages, writing the final concept AQL and, when
        // bApplyTLA is set, the final TLA AQL.
        finalize(langs, outputDir, bApplyTLA);
    }

    /**
     * Meaningful only after convertSPSSML has run the TLA branch. Otherwise it returns the initial
     * 6.
     */
    public int getMaxSlotsUsed()
    {
        return maxSlotsUsed;
    }

    /**
     * Generate External Dicts
     * 
     * @param langs
     * @param bean
     * @param outputDir
     * @throws IOException
     */
    public void convertSPSSMLAsExternalDicts(String[] langs, SPSSMLRawBean bean, String outputDir) throws IOException
    {
        log.debug("convertSPSSMLAsExternalDicts in " + outputDir + " for langs=" + langs);
        // Only the abbreviation dictionaries are built for every language. The remaining steps use
        // langs[0], so at least one language is required.
        for (String lang : langs)
        {

            AbbreviationsManager myAbbreviationsManager = new AbbreviationsManager();
            myAbbreviationsManager.generateDictFromSPSSML(bean, lang, outputDir);
        }
        // Output paths containing "TLASimulation" get the concepts_final_idx.aql template for
        // langs[0] instead of generated lead/follow terms.
        if (outputDir.contains("TLASimulation")) {
            List<String> aql =
                    FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/concepts_final_idx.aql");
            SPSSToAQLConverter.saveAqlInFile(SPSSToAQLConverter.substituteLang(aql, langs[0]),
                    outputDir + "/textAnalytics/src/concept_" + langs[0] + "/concept_final_" + langs[0] + ".aql");
        } else {
            LeadFollowTermsManager leadFollowManager = new LeadFollowTermsManager();
            leadFollowManager.generateLeadFollowTermsFromSPSSML(bean, langs[0], outputDir, bFixPunctuation, true);
        }
        log.debug("create pseudoterms AQL modules");
        // The pseudoterms, final concepts and final docs modules are generated after the
        // per-language dictionaries, whichever branch ran.
        createPseudoTermsModule(bean, langs, outputDir);

        FinalConceptsManager myFinalConceptsManager = new FinalConceptsManager();
        myFinalConceptsManager.generateAql(langs, outputDir);

        FinalDocsManager myDocsManager = new FinalDocsManager();
        myDocsManager.generateAql(langs, outputDir);
    }

    /**
     * Generate the pseudoterms.aql module.
     * 
     * @param bean : bean structure
     * @param langs
     * @param outputDir
     */
    public void createPseudoTermsModule(SPSSMLRawBean bean, String[] langs, String outputDir)
    {
        // enable the pseudoterms sections when TLA is used for scoring, otherwise disable them
        boolean isTlaScoring = getApplyTLA(bean) && hasTLADefinitions(bean);
        // The template holds lines tagged <enable_pseudoterms> or <disable_pseudoterms>. Exactly
        // one set is kept and the other is turned into AQL comments. This check ignores taxonomy
        // descriptors, unlike bApplyTLA in convertSPSSML.
        List<String> aql = FileContentProvider.getEmbededFileAsList(SPSSToAQLConverter.class, "/aql/pseudoterms.aql");
        if (isTlaScoring) {
            aql = enablePseudoterms(aql);
        } else {
            aql = disablePseudoterms(aql);
        }
        // The module is written to a single path, not one per language, and its language
        // placeholder is filled with langs[0].
        SPSSToAQLConverter.saveAqlInFile(SPSSToAQLConverter.substituteLang(aql, langs[0]),
                outputDir + "/textAnalytics/src/pseudoterms/pseudoterms.aql");
    }

    /**
     * Create External Dicts
     * 
     * @param mapTypeToConcepts Types + concepts associated
     * @param lang Language
     * @param externalDicsOutputDir Directory for external dicts
     * @param taSessionName TA session name
     * @throws IOException
     */
    public void createExternalDicts(HashMap<String, ArrayList<String>> mapTypeToConcepts, String lang,
            String externalDicsOutputDir, String taSessionName) throws IOException {

        // Only Japanese with a real session name, meaning not "TLASimulation", not "TRRGetToken"
        // and not empty, takes the recompile path. Every other case writes plain external
        // dictionaries in the else branch.
        if (lang.equalsIgnoreCase("ja") && !taSessionName.equalsIgnoreCase("TLASimulation")
                && !taSessionName.equalsIgnoreCase("TRRGetToken") && !taSessionName.equalsIgnoreCase("")) {
            // generate the lead/follow terms in <envir>/tmp/tadirector-tads-<session>/tads/idx
            Path taEnvirPath = Paths.get(externalDicsOutputDir).getParent().getParent().getParent();
            Path taTadsPath = Paths.get(taEnvirPath.toString(), "tmp/tadirector-tads-" + taSessionName).resolve("tads");
            String taIdxDir = taTadsPath.resolve("idx").toString();

            LeadFollowTermsManager manager = new LeadFollowTermsManager();
            // Lead/follow terms are written into the tads idx directory, which the extractor below
            // uses as its root directory.
            manager.generateLeadFollowTermsFromMap(mapTypeToConcepts, lang, taIdxDir, bFixPunctuation, false);

            /* re-compile the concept_ja AQL module for Indexing */
            Date date = new Date();
            log.info("Start AQL's concept_ja re-compilation for Indexing...");
            // The extractor is set up for indexing in concept compilation mode with only the
            // concept_ja module and the "ja" language. These settings must all be in place before
            // init runs the compilation.
            SPSSTextExtractor idx = new SPSSTextExtractor();
            idx.setRootDir(taIdxDir);
            idx.setExtractionWorkingDir(taTadsPath.resolve("xtr").toString());
            idx.setIndexingMode(true);
            idx.setCompil(SPSSTextExtractor.CompilationMode.concept);
            List<String> modulesToCompil = new ArrayList<String>();
            modulesToCompil.add("concept_ja");// only this module is compiled
            idx.setModulesToCompile(modulesToCompil);
            idx.setModuleLangs(new String[] {"ja"});
            try {
                idx.init();
            } catch (ExtractorException e) {
                // Extractor failures are wrapped so this method keeps throwing only IOException.
                throw new IOException(e);
            }
            log.info("AQL's concept_ja re-compilation for Indexing completed in " + TimeUtil.getElapsedTime(date));
        } else {
            /* Create external dicts in original output directory */
            log.info("creates ExternalDicts in: " + externalDicsOutputDir);

            LeadFollowTermsManager leadFollowManager = new LeadFollowTermsManager();
            // Writes the type-to-concepts map as external dictionaries directly into the given
            // directory.
            leadFollowManager.generateExternalDicts(mapTypeToConcepts, lang, externalDicsOutputDir);
        }
    }

    /**
     * Create a follow to lead mapping file.
     * 
     * @param mapFollowToLead hash : ("follow" -> "lead")
     * @param outputDir
     * @throws IOException
     */
    public void createFollowToLeadTable(HashMap<String, String> mapFollowToLead, String lang, String outputDir)
            throws IOException
    {
        LeadFollowTermsManager leadFollowManager = new LeadFollowTermsManager();
        // Delegates the whole mapping file to LeadFollowTermsManager for the given language.
        leadFollowManager.createFollowToLeadTable(mapFollowToLead, lang, outputDir);
    }

    /**
     * Create a Lead -> Type mapping. This mapping is used to flag pseudoterms with their type.
     * 
     * @param mapLeadToType hash : ("lead" -> "type")
     * @param outputDir
     * @throws IOException
     */
    public void createLeadToTypeTable(HashMap<String, String> mapLeadToType, String lang, String outputDir)
            throws IOException
    {
        // LeadTypeManager writes core_<lang>/leadtype_mapping_table_<lang>.csv under outputDir. It
        // starts with a "lead,type" header, then one quoted row per entry with quotes doubled and
        // backslashes doubled.
        LeadTypeManager leadFollowManager = new LeadTypeManager();
        leadFollowManager.createLeadToTypeTable(mapLeadToType, lang, outputDir);
    }

    /**
     * Create the abbreviations dictionary
     * 
     * @param mapTypeToConcepts
     * @param lang
     * @param outputDir
     * @throws IOException
     */
    public void createAbbrevDict(HashMap<String, ArrayList<String>> mapTypeToConcepts, String lang, String outputDir)
            throws IOException
    {
        LeadFollowTermsManager leadFollowManager = new LeadFollowTermsManager();
        // Delegates the abbreviation dictionary built from the type-to-concepts map to
        // LeadFollowTermsManager.
        leadFollowManager.createAbbrevDict(mapTypeToConcepts, lang, outputDir);
    }


    /**
     * Generate the final concepts AQL, and the final TLA AQL when bApplyTLA is set
     */
    public static void finalize(String[] langs, String outputDir, boolean bApplyTLA) throws IOException
    {
        // The final concepts AQL is written for every call. Because this method is static and
        // takes parameters, it does not override Object.finalize().
        FinalConceptsManager myFinalConceptsManager = new FinalConceptsManager();
        myFinalConceptsManager.generateAql(langs, outputDir);
        if (bApplyTLA) {
            FinalTlasManager myFinalTlasManager = new FinalTlasManager();
            myFinalTlasManager.generateAql(langs, outputDir);
        }
    }

    /**
     * Return the current language
     * 
     * @param bean SPSSMLRawBean
     * @return ISO 639-1 language code
     */
    public String getLanguage(SPSSMLRawBean bean)
    {
        // Walks text services to EXTRACTOR, then the DocumentSettings parameters, then the
        // Language parameter, and returns the first match. The casts assume each list holds the
        // matching bean type.
        for (Object textServiceObj : bean.getTextServices())
        {
            SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
            if (textServiceBean.getName().equals("EXTRACTOR"))
            {
                for (Object parameterObj : textServiceBean.getParameterss())
                {
                    SPSSMLParametersBean parameterBean = (SPSSMLParametersBean) parameterObj;
                    if (parameterBean.getName().equals("DocumentSettings"))
                    {
                        for (Object paramObj : parameterBean.getParams())
                        {
                            SPSSMLParamBean paramBean = (SPSSMLParamBean) paramObj;
                            if (paramBean.getName().equals("Language"))
                            {
                                return paramBean.getVal();
                            }
                        }
                    }
                }
            }
        }

        // "en" is the fallback when the service, the parameter group or the parameter is absent.
        return new String("en");
    }

    /**
     * Return the ApplyTLA indexing parameter
     * 
     * @param bean SPSSMLRawBean
     * @return true if ApplyTLA is "1" or not set
     */
    public boolean getApplyTLA(SPSSMLRawBean bean)
    {
        for (Object textServiceObj : bean.getTextServices())
        {
            SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
            if (textServiceBean.getName().equals("EXTRACTOR"))
            {
                for (Object parameterObj : textServiceBean.getParameterss())
                {
                    SPSSMLParametersBean parameterBean = (SPSSMLParametersBean) parameterObj;
                    if (parameterBean.getName().equals("IndexationSettings"))
                    {
                        for (Object paramObj : parameterBean.getParams())
                        {
                            SPSSMLParamBean paramBean = (SPSSMLParamBean) paramObj;
                            if (paramBean.getName().equals("ApplyTLA"))
                            {
                                // Only the exact string "1" counts as true. "0", "true" or " 1"
                                // all return false.
                                return paramBean.getVal().compareTo("1") == 0;
                            }
                        }
                    }
                }
            }
        }
        // An absent ApplyTLA setting counts as enabled.
        return true;
    }

    /*
     * Check if SPSSML contains taxonomy TLA descriptors (op="TL").
     */
    public Boolean hasTaxonomyTLADescriptors(SPSSMLRawBean bean) {
        // Serialises the whole bean and searches the text for the exact attribute op="TL" with
        // double quotes. The cost grows with the document size on every call.
        StringBuffer buf = new StringBuffer();
        bean.write(buf);
        if (buf.indexOf("op=\"TL\"") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if SPSSML contains TLA definitions (role="TLA").
     */
    public Boolean hasTLADefinitions(SPSSMLRawBean bean) {
        // Serialises the bean again and looks for the exact text role="TLA". A single quote or a
        // different spacing would not match.
        StringBuffer buf = new StringBuffer();
        bean.write(buf);
        if (buf.indexOf("role=\"TLA\"") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Escapes special characters in a string
     * 
     * @param name the string to escape
     * @return the escaped string
     */
    public static String escapeCharacters(String name)
    {
        // Adds a backslash before each single quote and each backslash and copies every other
        // character unchanged. For example, O'Neil becomes O\'Neil and a\b becomes a\\b.
        StringBuffer bf = new StringBuffer();
        for (int ii = 0; ii < name.length(); ii++) {
            char c = name.charAt(ii);
            switch (c)
            {
            case '\'':
            case '\\':
                bf.append('\\');
                bf.append(c);
                break;
            default:
                bf.append(c);
                break;
            }
        }
        return bf.toString();
    }

    // uncomment the <enable_pseudoterms> lines and comment out the <disable_pseudoterms> lines
    public static List<String> enablePseudoterms(List<String> aql) {
        List<String> result = new ArrayList<String>();
        for (String line : aql) {
            // replaceAll takes a regex, but these tags contain no regex metacharacters, so they
            // match literally. For example, "<disable_pseudoterms>create view V" becomes "--create
            // view V", which AQL treats as a comment.
            line = line.replaceAll("<enable_pseudoterms>", "");
            line = line.replaceAll("<disable_pseudoterms>", "--");
            result.add(line);
        }
        return result;
    }

    /**
     * The mirror of enablePseudoterms. Lines tagged for enabling are commented out with "--", and
     * lines tagged for disabling are kept with their tag removed.
     */
    public static List<String> disablePseudoterms(List<String> aql) {
        List<String> result = new ArrayList<String>();
        for (String line : aql) {
            line = line.replaceAll("<enable_pseudoterms>", "--");
            line = line.replaceAll("<disable_pseudoterms>", "");
            result.add(line);
        }
        return result;
    }

}

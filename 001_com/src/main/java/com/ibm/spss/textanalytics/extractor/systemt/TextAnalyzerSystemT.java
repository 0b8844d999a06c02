/*
 * Builds a SystemT operator graph once at construction and shares it with every DocAnalyzerSystemT
 * that createDocAnalyzer returns. loadOperatorGraph picks the module list from the context's
 * indexing flag and extract mode. It registers .dict and .csv files found under the root's
 * textAnalytics/externalDicts and externalTables folders, then loads the compiled modules.
 * prepareDocumentSchemaForExtraction must run afterwards because it reads the graph's document
 * schema and caches setters for fields 0 and 1. release clears the static lead/follow and
 * lead-type managers.
 */
package com.ibm.spss.textanalytics.extractor.systemt;

import com.ibm.avatar.algebra.datamodel.TextSetter;
import com.ibm.avatar.algebra.datamodel.TupleSchema;
import com.ibm.avatar.api.ExternalTypeInfo;
import com.ibm.avatar.api.ExternalTypeInfoFactory;
import com.ibm.avatar.api.OperatorGraph;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;
import com.ibm.spss.textanalytics.StaticFollowLeadManagerForAQL;
import com.ibm.spss.textanalytics.StaticLeadTypeManagerForAQL;
import com.ibm.spss.textanalytics.extractor.DocAnalyzer;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.extractor.TextAnalyzer;
import com.ibm.spss.textanalytics.utils.SystemTUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.File;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SystemT Text Analyzer Implementation Implicit Initialization of extraction engine
 */
public class TextAnalyzerSystemT extends TextAnalyzer {
	
    // Member Variables
    private static final Logger log = LogManager.getLogger(TextAnalyzerSystemT.class.getName());
    /**
     * Stays null when no module list is chosen, as with an unrecognised non-indexing extract mode.
     */
    protected OperatorGraph opGraph;
    private TupleSchema documentSchema = null;
    private TextSetter labelSetter = null;
    private TextSetter textSetter = null;

    /**
     * Constructor
     * 
     * @param xtrContext
     * @throws ExtractorException
     */
    public TextAnalyzerSystemT(SPSSTextExtractor xtrContext) throws ExtractorException {
        super(xtrContext);

        // Start time used only to log how long graph loading took.
        Date date = new Date();

        // initialize & load operator graph
        loadOperatorGraph();

        log.info("Extractor initialisation (loadOperatorGraph) completed in "
          + TimeUtil.getElapsedTime(date));

        // prepare document schema
        try {
            // Must follow loadOperatorGraph. A null opGraph makes this throw a
            // NullPointerException, which surfaces here as an ExtractorException.
            prepareDocumentSchemaForExtraction();           
        } catch (Exception e) {
            throw new ExtractorException(e);
        }
    }

    @Override
    public DocAnalyzer createDocAnalyzer() {
        return new DocAnalyzerSystemT(this);
    }

    @Override
    public void release() {
        // Both managers are cleared through clearIfSingle and logged in turn.
        StaticFollowLeadManagerForAQL.clearIfSingle();
        log.info("AqlUdfLeadFollowMapper cleansed");

        StaticLeadTypeManagerForAQL.clearIfSingle();
        log.info("AqlUdfLeadTypeMapper cleansed");
    }

    public OperatorGraph getOpGraph() {
        return opGraph;
    }

    public TupleSchema getDocumentSchema() {
        return documentSchema;
    }


    public TextSetter getLabelSetter() {
        return labelSetter;
    }


    public TextSetter getTextSetter() {
        return textSetter;
    }

    /**
     * Prepares the document schema that will be used for extraction
     * 
     * @throws TextAnalyticsException
     */
    private void prepareDocumentSchemaForExtraction() throws TextAnalyticsException {

        //Assume a output view represents input by indexing from the begin.
        documentSchema = opGraph.getDocumentSchema();

        // set doc labels and text
        labelSetter = documentSchema.textSetter(documentSchema.getFieldNameByIx(0));
        // Field 0 is taken as the document label and field 1 as the text, matching the setters
        // DocAnalyzerSystemT uses.
        textSetter = documentSchema.textSetter(documentSchema.getFieldNameByIx(1));

    }

    /**
     * loadOperatorGraph
     * 
     * @throws ExtractorException
     */
    protected void loadOperatorGraph() throws ExtractorException {

        // create operator graph
        opGraph = null;
        // Stays null unless one of the mode branches below assigns a module list, and null skips
        // graph creation entirely.
        String[] XTR_TEXTANALYTICS_MODULES = null;       

        // In indexing mode, "concept" loads core and concepts; every other mode value also adds
        // tla and pseudoterms.
        if (getXtrContext().isIndexingMode()) {
        	if (getXtrContext().getExtractMode().equalsIgnoreCase("concept")) {
                XTR_TEXTANALYTICS_MODULES = new String[] { "core", "concepts" };
                log.info("Indexing settings: Concepts only");
            } else {
            	XTR_TEXTANALYTICS_MODULES = new String[] { "core", "concepts", "tla", "pseudoterms"};
                log.info("Indexing settings: Text Links only");
            }
        } else {
            // Outside indexing mode the debug flag changes only the log text, never the modules.
            // "all" and "tla" both load core, concepts and tla, and "nonling" loads core and
            // nonlings.
            if (getXtrContext().getExtractMode().equalsIgnoreCase("all")) {
                if (getXtrContext().isDebug()) {
                    XTR_TEXTANALYTICS_MODULES = new String[] { "core", "concepts", "tla"};
                    log.info("Extraction settings: Concepts + Text Links");    
                } else {
                    XTR_TEXTANALYTICS_MODULES = new String[] { "core", "concepts", "tla"};
                    log.info("Extraction settings: Concepts + Text Links");
                }
            } else if (getXtrContext().getExtractMode().equalsIgnoreCase("concept")) {
                if (getXtrContext().isDebug()) {
                    XTR_TEXTANALYTICS_MODULES = new String[] { "core", "concepts"};
                    log.info("Extraction settings: Concepts + Text Links");    
                } else {
                    XTR_TEXTANALYTICS_MODULES = new String[] { "core", "concepts"};
                    log.info("Extraction settings: Concepts only");
                }
            } else if (getXtrContext().getExtractMode().equalsIgnoreCase("tla")) {
                if (getXtrContext().isDebug()) {
                    XTR_TEXTANALYTICS_MODULES = new String[] { "core", "concepts", "tla"};
                    log.info("Extraction settings: Concepts + Text Links");    
                } else {
                    XTR_TEXTANALYTICS_MODULES = new String[] { "core", "concepts", "tla"};
                    log.info("Extraction settings: Text Links only");
                }
            } else if (getXtrContext().getExtractMode().equalsIgnoreCase("nonling")) {                
                XTR_TEXTANALYTICS_MODULES = new String[] { "core", "nonlings"};
                log.info("Extraction settings: Non Ling only");

            } 
        }           

        if (XTR_TEXTANALYTICS_MODULES!=null) {
            Date loadingstart = new Date();

            // Create new ExternalTypeInfo object
            ExternalTypeInfo externalTypeInfo = ExternalTypeInfoFactory.createInstance();

            // Initialize dictionary/table file names availables
            for (String extDir : new String[] { "externalDicts", "externalTables" }) { // the converters write their tables to externalTables
            String dirstr = getXtrContext().getRootDir()+"/textAnalytics/" + extDir;        
            File dir = new File(dirstr);        
            // In nonling mode no external dictionaries or tables are registered.
            if (dir.isDirectory() && !getXtrContext().getExtractMode().equalsIgnoreCase("nonling")) {         
                String[] sModulesInExternalDicts = dir.list();
                // Loop on modules present in extDicts
                for (String sModuleInExternalDicts: sModulesInExternalDicts) {
                    File moduleInExternalDicts = new File(dirstr+File.separator+sModuleInExternalDicts);
                    if (moduleInExternalDicts.isDirectory()) {
                        String[] sdictsInModule = moduleInExternalDicts.list();
                        // Loop on dicts found in the module 
                        for (String dictInModule : sdictsInModule) {                                        
                            // The qualified name drops everything from the first dot of each part.
                            // For example, folder "geo.v2" with file "cities.dict" gives
                            // "geo.cities".
                            String name = sModuleInExternalDicts.replaceFirst("\\..*", "")+"."+dictInModule.replaceFirst("\\..*", "");
                            String uri = new File(dirstr+File.separator+sModuleInExternalDicts+File.separator+dictInModule).toURI().toString();
                            // Only files ending in .dict or .csv are registered; any other file is
                            // ignored.
                            if (uri.endsWith(".dict")) {                            	                           
	                        	// A .dict file is skipped when its path contains both
	                        	// "TLASimulation" and "/dict_".
	                        	if (uri.contains("TLASimulation") && uri.contains("/dict_")) {
	                        		//Skip external dictionary doc augmentation
	                        		log.info("Skip SystemT external dictionary (TLASimulation Detected): " + name + "->" + uri);
	                        	} else {
	                                log.info("Add SystemT external dictionary: " + name + "->" + uri);
	                                externalTypeInfo.addDictionary(name, uri);
	                        	}
                            } else if (uri.endsWith(".csv")) {
                                // Do not initialize leadtype_mapping into ExternalTypeInfo object when concept mode
                                if (!name.startsWith("leadtype_mapping") || !getXtrContext().getExtractMode().equalsIgnoreCase("concept")) {                                    
                                    // The leadtype_mapping test applies to the qualified name,
                                    // which starts with the module folder name. A table is
                                    // therefore skipped only when that folder name begins with
                                    // "leadtype_mapping" and the mode is concept.
                                    log.info("Add SystemT external table: " + name + "->" + uri);
                                    externalTypeInfo.addTable(name, uri);
                                }                            
                            }
                        }
                    }
                }
            }
            }                       
            log.info("Starting AQL loading (create SystemT's operator graph from compiled modules) from " + getXtrContext().getCompiledModulesPath().toURI().toString());
            try {
                // The tokenizer configuration comes from the first module language only. Any
                // failure here leaves opGraph null and is rethrown as ExtractorException.
                opGraph = OperatorGraph.createOG(XTR_TEXTANALYTICS_MODULES
                    , getXtrContext().getCompiledModulesPath().toURI().toString()                   
                    , externalTypeInfo                 
                    , SystemTUtils.getTokenizerConfig(getXtrContext().getModuleLangs()[0])
                    );
            } catch (Exception e) {
                throw new ExtractorException(e);
            }
            // Logged only when the graph was created without an exception.
            log.info("AQL loading completed in: " + TimeUtil.getElapsedTime(loadingstart));  
        }       
    }	

}

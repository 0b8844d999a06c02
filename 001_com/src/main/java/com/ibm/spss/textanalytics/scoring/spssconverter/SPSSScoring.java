/*
 * Turns an SPSSML model into scoring structures and matches extraction results against them.
 * convertSPSSML parses the XML into a raw bean, switches to structured fields when the document
 * type is "1", decides whether TLA scoring applies, and has a TaxonomyManager build base
 * descriptors under the output directory, returning the target count. getMatchedElems,
 * isTlaScoring and getTaxonomyManager all rely on that call having run first. main is a
 * command-line entry that runs the same conversion from a file.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.spssml.SpssmlStructuredTextElem;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.scoring.MatchedElement;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.ibm.spss.textanalytics.scoring.SPSSScoringUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SPSSScoring {
	private static final Logger log = LogManager.getLogger(SPSSScoring.class.getName());
	
	/**
	 * Remains empty unless a parsed model is in structured mode.
	 */
	private 	List<String>	structuredTextFields = new ArrayList<String>();
	
	/**
	 * True only when the model both asks for TLA and contains TLA definitions.
	 */
	private boolean isTlaScoring;
	private SPSSScoringParameter scoringParameter;	
	private TaxonomyManager taxonomyManager;
    /**
     * Static and mutable: the -lang option in main replaces it for the whole process.
     */
    static String spssml_langs[] = { "nl", "en", "fr", "de", "it", "es", "pt" }; // default languages
	
	private static void showHelp() {
		String	usage	= "";
		usage 	+= "Usage: SPSSScoringWex -mode [spssml] [convert_options]\n";
		usage 	+= "with -mode [spssml]:\n";
		usage 	+= "             set the kind of conversion to perform\n";
		usage 	+= "             spssml = generate from input SPSSML\n";
		usage 	+= "where convert_options includes:\n";
		usage 	+= "       -input <path of the input TA resources to convert>\n";
		usage 	+= "\t\t -ini <path of the scoring initialization file>\n";
		usage	+= "       -lang <list of language ids separated by ,> or all\n";
		usage	+= "             set the list of languge to take into account during conversion\n";
		System.out.println(usage);
	}
    public static void main(String[] args) {
    	System.out.println("SPSS TA Extractor v18.1 - Scoring Converter Module Started (type -help for details).");
		System.out.println ("");
		System.out.println("started");
		
		String inputFilePath 	= "inputSpssml.xml";
		String iniFilePath 		= null;
		String outputDir 		= ".";
		String mode 			= "spssml"; // by default
		
		// Arguments are read as flag/value pairs, and unknown flags are skipped along with the
		// value after them. For example, "-input a.xml -lang en,fr" sets inputFilePath to "a.xml"
		// and the languages to ["en", "fr"]. A flag given last with no value throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < args.length; i+=2) {
			if(args[i].equalsIgnoreCase("-help")) {	
				showHelp();
				return;
			}
			
			if(args[i].equalsIgnoreCase("-input")) {
				inputFilePath = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-outputdir")) {
				outputDir = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-ini")) {
				iniFilePath = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-mode")) {
				mode = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-lang")) {
				// The value "all" keeps the default language list.
				if(!args[i+1].equalsIgnoreCase("all"))
					spssml_langs = args[i+1].split(",");
			}
		}
        Date start = new Date();
		try 
		{
			SPSSScoringParameter scoringParameter;
			
			// Without -ini, the default scoring parameters are used.
			if(iniFilePath != null) {
				scoringParameter = new SPSSScoringParameter(iniFilePath);
			} else {
				scoringParameter = new SPSSScoringParameter();
			}
			
			if(scoringParameter.isDebugEnabled()) {
				scoringParameter.save(outputDir);
			}
	
			SPSSScoring myConverter = new SPSSScoring(scoringParameter);
			
			// Only the spssml mode converts anything; any other mode falls through straight to the
			// timing message.
			if(mode.equalsIgnoreCase("spssml")) {
				myConverter.convertSPSSML(spssml_langs, inputFilePath, outputDir);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

        // Printed even after a caught IOException.
        System.out.println("Conversion completed in: "+TimeUtil.getElapsedTime(start));
	}

	public SPSSScoring(SPSSScoringParameter scoringParameter) {
		this.scoringParameter = scoringParameter;
	}

	public int convertSPSSML(String[] langs, String inputFilePath, String outputDir) throws IOException {
		// A missing input file surfaces here as FileNotFoundException, which is an IOException.
		return convertSPSSML(langs,new FileInputStream(inputFilePath), outputDir);
	}

	public int convertSPSSML(String[] langs, InputStream inputStream, String outputDir) throws IOException {

		// Bytes are always decoded as UTF-8.
		Reader stream = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

		SPSSMLRawBean bean = new SPSSMLRawBean();
		SPSSMLXercesReader xercesReader = new SPSSMLXercesReader(); 
		// Any parser exception is rethrown as an IOException, so callers handle a single exception
		// type.
		try {
			xercesReader.readSPSSML(stream, bean);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Unable to read SPSSML input", e);
		}

		// Update structured text data
		if(SpssmlStructuredTextElem.getDocumentType(bean).equals("1")) {
			log.debug("Use structured mode");
			setStructuredTextFields(SpssmlStructuredTextElem.getStructuredTextFields(bean));			
		}

		// See if we should enable TLA 
		isTlaScoring = SPSSScoringUtils.getApplyTLA(bean) && SPSSScoringUtils.hasTLADefinitions(bean);

		// Create and init taxonomy manager 
		taxonomyManager = new TaxonomyManager(bean, isTlaScoring, scoringParameter);

		// Construct base descriptors
		int nbTargets = taxonomyManager.convertSPSSML(outputDir);
		taxonomyManager.getBaseDescriptorsInfo();

		return nbTargets;
	}

	public boolean isTlaScoring() {
		return isTlaScoring;
	}

	public List<String> getStructuredTextFields() {
		return structuredTextFields;
	}

	private void setStructuredTextFields(List<String> lstructuredTextFields) {
		this.structuredTextFields = lstructuredTextFields;
	}

	public TaxonomyManager getTaxonomyManager() {
		return taxonomyManager;
	}

	public void getMatchedElems(XtrResult xtrResult, List<MatchedElement> lMatchedElems) {
		// Wraps the raw result for scoring; taxonomyManager is only set by convertSPSSML, so that
		// must have run first.
		ScoringXtrResult	scoringXtrResult	= new ScoringXtrResult(xtrResult);
		// get matched values for base descriptors
		taxonomyManager.getMatchedElems(scoringXtrResult, lMatchedElems);
	}
}

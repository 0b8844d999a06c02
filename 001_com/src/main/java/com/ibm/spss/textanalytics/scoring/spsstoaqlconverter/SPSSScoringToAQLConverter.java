package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.spssml.SpssmlStructuredTextElem;
import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.ibm.spss.textanalytics.spsstoaqlconverter.ConverterException;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * <p>The <code>SPSSScoringToAQLConverter</code> class to convert a SPSS ML definition 
 * into its corresponding AQL documents used to create the Scoring Engine.</p>
 * 
 */

public class SPSSScoringToAQLConverter
{
	/**
	 * Display help on how to use this class in normal mode.
	 */
	private static void showHelp()
	{
		String usage = "";
		usage += "Usage: SPSSToAQLConverter -mode [spssml] [convert_options]\n";
		usage += "\t               (to convert TA resources into AQL modules)\n";
		usage += "\n";
		usage += "with -mode [spssml]:\n";
		usage += "             set the kind of conversion to perform\n";
		usage += "             spssml = generate AQL module from input SPSSML\n";
		usage += "where convert_options includes:\n";
		usage += "       -input <path of the input TA resources to convert>\n";
		usage += "\t\t -ini <path of the scoring initialization file>\n";
		usage += "       -lang <list of language ids separated by ,> or all\n";
		usage += "             set the list of languge to take into account during conversion\n";
		System.out.println(usage);
	}

	/**
	 * Main function of the <code>SPSSScoringToAQLConverter</code> class.
	 * @param args An array of string containing list of parameters
	 * given as <code>&lt;parameter&gt; &lt;value&gt;</code>, for example :
	 * <code>-input testdata\sp3.xml ...</code>
	 */
	public static void main(String [] args)
	{
		System.out.println("SPSS TA Extractor v18.1 - Scoring Converter Module Started (type -help for details).");
		System.out.println("");
		System.out.println("started");

		String inputFilePath = "inputSpssml.xml";
		String iniFilePath = null;
		String outputDir = ".";
		String mode = "spssml";
		
		// Arguments are read in flag/value pairs, so the token after any flag, even an unknown
		// one, is skipped. A flag given last with no value throws ArrayIndexOutOfBoundsException.
		for(int i=0; i < args.length; i += 2)
		{
			if(args[i].equalsIgnoreCase("-help"))
			{
				showHelp();
				return;
			}
			else if(args[i].equalsIgnoreCase("-input"))
			{
				inputFilePath = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-outputdir"))
			{
				outputDir = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-ini"))
			{
				iniFilePath = args[i+1];
			}
			else if(args[i].equalsIgnoreCase("-mode"))
			{
				mode = args[i+1];
			}
			else if (args[i].equalsIgnoreCase("-lang") && !args[i+1].equalsIgnoreCase("all") ) 
			{
				// This overwrites the static default list, so every later conversion in the same
				// JVM uses it. "-lang all" keeps the default list.
				spssml_langs = args[i+1].split(",");
			}
		}

		java.util.Date start = new java.util.Date();
		
		try
		{
			// "index" runs only the indexing conversion. Every other mode loads scoring
			// parameters, but only "spssml" converts anything.
			if(mode.equalsIgnoreCase("index"))
			{
				// Index mode always passes true, while scoring mode takes this flag from the
				// scoring parameters.
				SPSSIndexingToAQLConverter converter = new SPSSIndexingToAQLConverter(true);
				FileInputStream spssmlInputStream = new FileInputStream(inputFilePath);
				// The BOM wrapper strips a leading byte order mark before the SPSSML is parsed.
				SPSSMLRawBean spssmlBean = SPSSMLUtils.loadSPSSML(new BOMInputStream(spssmlInputStream));
				converter.convertSPSSMLAsExternalDicts(spssml_langs, spssmlBean, outputDir);
			}
			else
			{
				SPSSScoringParameter scoringParameter;
				if(iniFilePath != null)
				{
					scoringParameter = new SPSSScoringParameter(iniFilePath);
				} else {
					scoringParameter = new SPSSScoringParameter();
				}

				// The parameters are written to the output directory only when debug is enabled.
				if(scoringParameter.isDebugEnabled())
					scoringParameter.save(outputDir);

				SPSSScoringToAQLConverter myConverter = new SPSSScoringToAQLConverter(scoringParameter);

				if(mode.equalsIgnoreCase("spssml"))
				{
					myConverter.convertSPSSML(spssml_langs, inputFilePath, outputDir);
				}	
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (SPSSMLHelperException e)
		{
			e.printStackTrace();
		}
		catch (ConverterException e)
		{
			e.printStackTrace();
		}
		
		// This is printed even when a conversion exception was caught and printed above.
		System.out.println("Conversion completed in: " + TimeUtil.getElapsedTime(start));
	}
	
	/**
	 * SPSSScoringToAQLConverter constructor.
	 */
	public SPSSScoringToAQLConverter (SPSSScoringParameter scoringParameter)
	{
		this.scoringParameter = scoringParameter;
		indexingAQLConverter = new SPSSIndexingToAQLConverter(scoringParameter.isFixPunctuationEnabled());
	}
	
	public int convertSPSSML (String[] langs, String inputFilePath, String outputDir) throws IOException, ConverterException
	{
		return convertSPSSML(langs, new FileInputStream(inputFilePath), outputDir);
	}
	
	public int convertSPSSML(String[] langs, InputStream inputStream, String outputDir) throws IOException, ConverterException
	{
		java.io.Reader stream = new java.io.BufferedReader(new java.io.InputStreamReader (inputStream,"UTF-8"));		
		SPSSMLRawBean bean = new SPSSMLRawBean();
		SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
		try
		{	
			// The input is read as UTF-8 through a reader
			xercesReader.readSPSSML(stream, bean);
		}
		catch(Exception e)
		{
			// Any reader failure, checked or not, is wrapped so callers only handle IOException.
			throw new IOException("Unable to read SPSSML input", e);
		}
		
		// Call indexing aql converter to get the indexing part content
		indexingAQLConverter.convertSPSSML(langs, bean, outputDir);
		
		// Create the table of mapping containing follows and lead
		HashMap<String, String> mapFollowToLead = SPSSMLUtils.getFollowLeadMap(bean);
		// The first language in langs is passed when building these tables, so an empty langs
		// array throws ArrayIndexOutOfBoundsException here.
		indexingAQLConverter.createFollowToLeadTable(mapFollowToLead, langs[0], outputDir+File.separator+"textAnalytics" + File.separator + "externalTables");
		
		// Create the table of mapping containing lead and type
		HashMap<String, String> mapLead2Type = SPSSMLUtils.getLeadTypeMap(bean);
		indexingAQLConverter.createLeadToTypeTable(mapLead2Type, langs[0], outputDir+File.separator+"textAnalytics" + File.separator + "externalTables");

		// Only document type "1" sets the structured fields. Otherwise the list keeps its earlier
		// value: empty on a new instance, or what a previous call on this instance set.
		if(SpssmlStructuredTextElem.getDocumentType(bean).equals("1"))
		{
			log.debug("Use structured mode");
			setStructuredTextFields(SpssmlStructuredTextElem.getStructuredTextFields(bean));
		}

		// Convert the SPSS PseudoTerms definition into a PseudoTerms module
		indexingAQLConverter.createPseudoTermsModule(bean, langs, outputDir);

		// TLA scoring is used only when TLA is applied and TLA definitions exist
		isTlaScoring = indexingAQLConverter.getApplyTLA(bean) && indexingAQLConverter.hasTLADefinitions(bean);

		// If we are in indexing only mode we will stop all here
		// We already created the AQL modules
		if(indexingModeOnly)
			return 0;
		
		// getMaxSlotsUsed is read only after the indexing and pseudo-terms conversions above have
		// run on this bean. Keep this step after them.
		taxonomyManager = new TaxonomyManager(bean, isTlaScoring, scoringParameter, indexingAQLConverter.getMaxSlotsUsed());
		// Returns the number of targets. In indexing-only mode the method returns 0 earlier and
		// the taxonomy manager is not replaced.
		int nbTargets = taxonomyManager.convertSPSSML(outputDir);
		
		return nbTargets;
	}
	
	public boolean isTlaScoring()
	{
		return isTlaScoring;
	}
	
	public List<String> getStructuredTextFields()
	{
		return structuredTextFields;
	}
	
	private void setStructuredTextFields(List<String> lstructuredTextFields)
	{
		structuredTextFields = lstructuredTextFields;
	}
	
	public TaxonomyManager getTaxonomyManager()
	{
		return taxonomyManager;
	}


	public void setIndexingModeOnly(boolean indexingModeOnly) {
		this.indexingModeOnly = indexingModeOnly;
	}

	/**
	 * The default language list, shared by all instances and overwritten by "-lang" in main.
	 */
	static String[] spssml_langs = {"nl","en","fr","de","it","es","pt"};

	/**
	 * The list of stucturedTextFields is only set when a structuredText
	 * element is detected.
	 * @see #setStructuredTextFields(List)
	 */
	private List<String> structuredTextFields = new ArrayList<String>();
	
	/**
	 * <p>The global indexingAQLConverter is created once on the constructor
	 * and is used to generate the indexing part of the AQL modules.</p>
	 * @see #SPSSScoringToAQLConverter(SPSSScoringParameter)
	 */
	private SPSSIndexingToAQLConverter indexingAQLConverter;

	/**
	 * <p>The global taxonomyManager is created in the
	 * convertSPSSML function.</p>
	 * @see #convertSPSSML(String[], String, String)
	 * @see #convertSPSSML(String[], InputStream, String)
	 * @see #getTaxonomyManager()
	 */
	private TaxonomyManager taxonomyManager;

	/**
	 * <p>The global isTlaScoring is set to true
	 * when TLA is applied and TLA definitions exist.</p>
	 * @see #isTlaScoring()
	 */
	private boolean isTlaScoring;

	/**
	 * The set of all scoring parameters to be used.
	 */
	private SPSSScoringParameter scoringParameter;
	
	/**
	 * When false, convertSPSSML goes on past the indexing modules and builds the taxonomy.
	 */
	private boolean indexingModeOnly = false;
	
	/**
	 * Variable pointing on log4j2 logger : 
	 * <code>LogManager.getLogger(SPSSScoringToAQLConverter.class.getName())</code> 
	 */
	private static final Logger log = LogManager.getLogger(SPSSScoringToAQLConverter.class.getName());
}

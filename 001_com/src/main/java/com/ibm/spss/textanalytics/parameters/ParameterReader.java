package com.ibm.spss.textanalytics.parameters;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The ParameterReader loads parameters from different formats.
 * The parameters are organized by text servicename.
 * 
 *
 */
public class ParameterReader {

	//
	// This Handler is used to parse SPSS ML parameters and store the parameters in the ParameterReader
	//
	private static class SPSSMLParametersHandler extends DefaultHandler
	{
		private static final Logger logger = LogManager.getLogger(SPSSMLParametersHandler.class.getName());
		
		/**
		 * Constructor.
		 * @param parameterSets Parameters organized by text service name.
		 */
		public SPSSMLParametersHandler(Map<String,Parameters> parameterSets) {
			this.parameterSets = parameterSets;
		}
		
		private Map<String, Parameters> parameterSets = null;
		private Parameters currentParameters = null;
		 

		//
		// Different types of XML element in the SPSS ML
		//

		private static enum ElementName {
			category,
			cd,
			def, 
			defGroup,
			doc,
			descriptors,
			file,
			index,
			lexGroup,
			param,
			parameters,
			spssml,
			sd,
			seg,
			t,
			td,
			textModel,
			textService,
			tm,
			tv,
			type,
			types,
			yd,
			val,
			view
		};

		//	Possible states of the Handler
		private enum State {
			START,
			IN_CLASSIFIER,
			END
		}

		private State currState = State.START;		// Current state of the Handler
		private String currParamName = "";			// Name of the current parameter being read
		private List<String> valBuffer = new ArrayList<String>();			// Buffer for a list of values of a a parameter

		/**
		 * Handles start element event.
		 */
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			ElementName elementName;
			try {
				// Unknown elements are logged and skipped, but their children are still handled.
				elementName = ElementName.valueOf(localName);
			} catch (IllegalArgumentException e) {
				logger.error("Error: unknown  element:" + localName);
				return;
			}
			switch (elementName) {
			case param:
				handleParam(atts);				
				break;
			case textService:
				handleTextService(atts);
				break;
			case val:
				handleVal(atts);				
				break;
			case lexGroup:
			case doc:
			case category:
			case file:		
			case descriptors:
			case index:
			case parameters:		
			case spssml:
			case sd:
			case seg:
			case t:
			case td:
			case textModel:
			case tm:
			case tv:
			case type:
			case types:
			case view:
			case yd:
				break;
			default:
				logger.error("Error: unknown  element:" + localName);
				break;
			}		
		}

		@Override
		/**
		 * Handles end element event.
		 */
		public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
			ElementName elementName;
			try {
				elementName = ElementName.valueOf(localName);
			} catch (IllegalArgumentException e) {
				// Unknown end elements are ignored without logging; the start event already logged
				// them.
				return;
			}
			switch (elementName) 
			{
			case param:
				handleParam_END();
				break;

			case textService:
				currState = State.END;
				break;
			default:
				break;
			}		
		}

		/**
		 * Returns the value Of the specified attribute.
		 * @param atts Attributes
		 * @param attributeName Name of the attribute
		 * @return the value Of the specified attribute.
		 */
		private String getAttributeValue(Attributes atts, String attributeName) {
			// Looks the attribute up with an empty namespace URI. If it is absent the index is -1
			// and getValue returns null, so the name or value becomes null.
			int i = atts.getIndex("", attributeName);
			return atts.getValue(i);
		}

		/**
		 * Handles end param element event.
		 */
		private void handleParam_END() {
			valBuffer = new  ArrayList<String>();			
		}

		/**
		 * Handles start textService element event.
		 * @param atts Attributes
		 */
		private void handleTextService(Attributes atts) {
			String name = getAttributeValue(atts, "name");
			currentParameters = new Parameters();
			// A repeated textService name replaces the earlier set. All following param and val
			// elements go into this new set.
			parameterSets.put(name, currentParameters);		
		}	

		/**
		 * Handles param start element event.
		 * @param atts Attributes
		 */
		private void handleParam(Attributes atts) {
			// Requires a textService start first; until then currentParameters is null.
			currParamName = getAttributeValue(atts, "name");     
			currentParameters.addValueList(currParamName);
		}
		
		/**
		 * Handles start val element event.
		 * @param atts Attributes
		 */
		private void handleVal(Attributes atts) {
			// The value goes to the most recently opened param. currParamName is not reset at the
			// param end, so a stray val still attaches to the last param.
			String sValue = getAttributeValue(atts, "v");		
			currentParameters.addValueToCurrentList(currParamName, sValue);
		}
		
		/**
		 * Handles end document event.
		 */
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}
	}
		

	//////////////////////
	//
	//	ParameterReader
	//
	//////////////////////
	
	// Parameters organized by text service name
	private Map<String,Parameters> parameterSets = new HashMap<String,Parameters>();

	// Attribute name in parameter file used in case the name space for the attribute is not specified
	public String DEFAULT_TEXT_SERVICE_NAME = "DEFAULT";


	/**
	 * Loads parameters from an input stream in the Properties format.
	 * @param inputStream Input stream in the Properties format.
	 * @throws ParameterException Exception during parsing.
	 */
	public void loadFromProperties(InputStream inputStream) throws  ParameterException  
	{
		Properties properties = new Properties();
		try {
			properties.load(inputStream);
		} catch (IOException e) {
			throw new ParameterException(e.getMessage());
		}

		// Runs only after a successful load, so on an IOException the previous sets stay. A bad
		// key later in the loop leaves the map partly filled.
		parameterSets.clear();
		
		for (String attribute : properties.stringPropertyNames())
		{
			// Splits on a literal dot. "a" goes to DEFAULT, "CLASSIFIER.a" goes to set CLASSIFIER
			// with name a, and "x.y.z" is rejected.
			String attcomps[] = attribute.split("\\.");
			
			String attributeNameSpace = DEFAULT_TEXT_SERVICE_NAME;
			String attributeName = null;
			if (attcomps.length == 1)
				attributeName = attcomps[0];
			else if (attcomps.length == 2)
			{
				attributeNameSpace = attcomps[0];
				attributeName = attcomps[1];				
			}
			else			
				throw new ParameterException(attribute + ": contains more than one '.'");
			
			String value = properties.getProperty(attribute);
			
			// A set is created the first time its namespace is seen.
			Parameters parameters = parameterSets.get(attributeNameSpace);
			if (parameters == null) // add new set of parameters
			{
				parameters = new Parameters();
				parameterSets.put(attributeNameSpace, parameters);
			}

			// Each property becomes a value list holding exactly one value.
			parameters.addValueList(attributeName);
			parameters.addValueToCurrentList(attributeName,value);
		}
	}

	/**
	 * Loads parameters from a properties file.
	 * @param filePath The properties file.
	 * @throws ParameterException  Exception during parsing.
	 */
	public void loadFromProperties(String filePath) throws ParameterException   
	{
		try {
			loadFromProperties(new FileInputStream(filePath));
		} catch (Exception e) {
			// A ParameterException thrown by the stream overload is wrapped again here.
			throw new ParameterException(e);
		}
	}

	/**
	 * Loads parameters from an SPSS ML parameter input stream.
	 * @param inputStream SPSS ML parameter input stream.
	 * @throws ParameterException Exception during parsing.
	 */
	public void loadFromSPSSML(InputStream inputStream) throws ParameterException  
	{
		// Naming the JDK's internal Xerces factory, loaded via the system class loader, stops any
		// other SAX implementation on the classpath from being picked up instead.
		SAXParserFactory spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", ClassLoader.getSystemClassLoader());
		// Needed so SAX fills in localName; without namespace awareness localName may be empty,
		// valueOf would fail, and every element would be logged as unknown and skipped.
		spf.setNamespaceAware(true);		
		ContentHandler handler  = new SPSSMLParametersHandler(parameterSets);
		
		// Clears rather than replaces the map, because the handler created above writes into this
		// same instance. A new load replaces earlier sets instead of merging with them.
		parameterSets.clear();
		
		try {
			// A Reader is passed to the parser, so the content is always decoded as UTF-8 whatever
			// encoding the XML declaration names.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			SAXParser saxParser = spf.newSAXParser();
			// These properties block access to external DTDs and schemas as protection against XML External Entity (XXE) attacks
			saxParser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
			saxParser.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
			XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(handler);
			xmlReader.parse(new InputSource(reader));
		} catch (Exception e) {
			throw new ParameterException(e);
		}
	}

	/**
	 * Loads parameters from an SPSS ML parameter file.
	 * @param filePath The SPSS ML parameter file.
	 * @throws ParameterException Exception during parsing.
	 */
	public void loadFromSPSSML(String filePath) throws ParameterException  
	{
		try {
			loadFromSPSSML(new FileInputStream(filePath));
		} catch (Exception e) {
			throw new ParameterException(e);
		}
	}

	/**
	 * Returns the parameters for the specified text service name.
	 * @param textServiceName text service name
	 * @return Parameters for the specified text service name.
	 */
	public Parameters getParametersForTextService(String textServiceName)
	{
		return parameterSets.get(textServiceName);		
	}

	/**
	 * Returns the parameters text service names.
	 * @return the parameters text service names.
	 */
	public Set<String> getTextServiceNames()
	{
		// Returns the map's live key view, so a later load changes what the caller sees.
		return parameterSets.keySet();
	}


	/**
	 * Unit test.
	 * @param args Main arguments
	 * @throws ParameterException Exception during parsing.
	 */
	public static void main(String[] args) throws ParameterException {
		ParameterReader parameterReader;
		Parameters parameters;
		String value;

		parameterReader = new ParameterReader();
		parameterReader.loadFromSPSSML("src/com/ibm/spss/textanalytics/parameters/examples/example_SPSSML.xml");
		parameters = parameterReader.getParametersForTextService("CLASSIFIER");		
		System.out.println(parameters);		
		value = parameters.getValue("eKindOfDescriptor");
		System.out.println("eKindOfDescriptor = " + value);


		parameterReader.loadFromProperties("src/com/ibm/spss/textanalytics/parameters/examples/example_Properties.txt");
		for (String textServiceName : parameterReader.getTextServiceNames())
		{
			System.out.println(textServiceName);
			Parameters params = parameterReader.getParametersForTextService(textServiceName);
			for (String attributeName : params.getAttributeNames())
			{
				System.out.println("\t" + attributeName + " = " + params.getValue(attributeName));
			}

		}
	}
}

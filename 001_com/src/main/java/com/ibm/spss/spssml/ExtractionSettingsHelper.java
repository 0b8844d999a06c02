/*
 * Reads an SPSSML document from a UTF-8 stream with a SAX parser and collects parameter values
 * found inside the text service named EXTRACTOR into a map keyed by ParamName. The instance is its
 * own content handler. startElement raises a flag when an EXTRACTOR textService opens, remembers
 * the current recognised param, and stores the v attribute of each val under that param.
 * endElement clears the param and the flag again. Call loadFromSpssml before getParam; the map is
 * never cleared, so repeated loads add to or overwrite earlier values.
 */
package com.ibm.spss.spssml;

import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ExtractionSettingsHelper extends DefaultHandler {

	/**
	 * Parameter names that can be stored; a param whose name attribute is not one of these
	 * constants is not recorded, because valueOf fails and the current name is set to null.
	 */
	public enum ParamName {
		Language, MinCharPerExtract, MaxCharPerExtract, TextualUnity, DocumentType, TextEncoding, 
		CheckForValidFileExtensions, GermanFiltering, FrequencyThresHold, UpperCase, ExtractDigitAsAdjectives, 
		ExtractEmailURLs, ExtractNonLingEntities, ExtractUniterms, ExtractPatterns, Normalization, MaxWordLength, 
		EnableCharacterCodesAsStopWords, ListOfCharacterCodesAsStopWords, LexiPack, TLAJapaneseAlgorithms, 
		TLAJapaneseSenseMode, FuzzyGrouping, FuzzyGroupingMinChar, NumberOfPlainPermutedWords, PersonGrouping, 
		IndexationSettings, TLAOutputMode, TLAOutputFile, TLAHitOnly, ApplyTLA,
		textFields
	};
	
	/**
	 * Element names the handler recognises; any other name is logged as unhandled in startElement
	 * and ignored in endElement.
	 */
	private enum ElementName {def,defGroup,lexGroup,parameters,param,spssml,textModel,textService,ct,tm,tv,type,types,val,view,category,descriptors,td,yd,sd,index};

	private static final Logger log = LogManager.getLogger(ExtractionSettingsHelper.class.getName());
	
	Map<ParamName, String> mapParams = new HashMap<ParamName, String>();
	
	/**
	 * True between the start and end of a textService whose name is EXTRACTOR; params outside it
	 * are never tracked.
	 */
	private boolean inTextServiceExtractor;
	/**
	 * The recognised param currently open, or null, so val elements outside a known param are
	 * skipped.
	 */
	private ParamName paramName;
	
	public ExtractionSettingsHelper() {
	}
	
	public void loadFromSpssml(InputStream spssmlStream) throws SPSSMLHelperException {

		try {
    		BufferedReader reader = new BufferedReader(new InputStreamReader(spssmlStream, "UTF-8"));
			
    		// The factory class is named explicitly and loaded through the system class loader, so
    		// parsing depends on the JDK's internal Xerces implementation being available.
    		SAXParserFactory spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", ClassLoader.getSystemClassLoader());
    		SAXParser saxParser = spf.newSAXParser();

    	    //Now disable external entities using the following two calls:
    		saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    		saxParser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

    		XMLReader xmlReader = saxParser.getXMLReader();
			xmlReader.setContentHandler(this);
			// Parsing drives the callbacks below synchronously on this thread; configuration,
			// parse and I/O failures are each wrapped in SPSSMLHelperException.
			xmlReader.parse(new InputSource(reader));
			
		} catch (ParserConfigurationException parserErr) {
			throw new SPSSMLHelperException(parserErr);
		} catch (SAXException saxerr) {
			throw new SPSSMLHelperException(saxerr);
		} catch (IOException e) {
			throw new SPSSMLHelperException(e);
		}

	}
	
	/**
	 * Returns null when the param was not seen inside an EXTRACTOR text service.
	 */
	public String getParam(ParamName param) {
		if (mapParams.containsKey(param)) return mapParams.get(param);
		return null;
	}
	
	@Override
	public void startDocument() throws SAXException {
	}	
	
	@Override
	public void endDocument() throws SAXException {
	}	

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			
		// Falls back to the qualified name when the parser is not namespace-aware and leaves
		// localName empty.
		String name = localName.isEmpty() ? qName : localName;
	    
	    ElementName enumTag;
	    try {
	    	enumTag = ElementName.valueOf(name);
	    } catch (IllegalArgumentException e) {
	    	log.warn("Error: unhandled element in spssml: " + name);
	    	return;
	    }

	    switch(enumTag) {
	    	
	    	// Structural elements carry nothing to store and are accepted without a warning.
	    	case def:
	    	case defGroup:
	    	case lexGroup:
	    	case parameters:
	    	case spssml:
	    	case textModel:
	    	case ct:
	    	case tm:
	    	case tv:
	    	case type:
	    	case types:	    	    	
	    	{
	    		break;
	    	}

	    	case param:
	    	{
	    		// Only params inside an EXTRACTOR text service are tracked; an unrecognised name
	    		// resets paramName to null so its vals are dropped.
	    		if (inTextServiceExtractor) {
		   			int iName = atts.getIndex("", "name");
	    			try {
						paramName = ParamName.valueOf(atts.getValue(iName));
	    			} catch (IllegalArgumentException e) {
	    				paramName = null;
	    			}
	    		}
	    		break;
	    	}

	    	case textService:
			{
	   			int iName = atts.getIndex("", "name");
				String textServiceName = atts.getValue(iName);

	    		// Any other service name leaves the flag unchanged.
	    		if (textServiceName.equals("EXTRACTOR")) {
					inTextServiceExtractor = true;
	    		}
	    		break;
			}

	    	case val:
			{	    		
	    		if (paramName != null) {
	    			int iVal = atts.getIndex("", "v");
    				String val = atts.getValue(iVal);
    				// Example: a textFields param with vals "a:" and "b:" is stored as "a:\nb:".
    				// For every other param, a later val overwrites an earlier one.
    				String oldVal = "";
    				
    				// Handle textFields, which can be defined as multiple val
    				if (paramName == ParamName.textFields && mapParams.containsKey(paramName)) oldVal = mapParams.get(paramName) + "\n";
    				mapParams.put(paramName, oldVal + val);
    			}
	    		break;
			}   		
	    		
	    	// Reached for view, category, descriptors, td, yd, sd and index, which are known names
	    	// with no handling here.
	    	default:
	    		log.warn("Error: unhandled element in spssml: " + name);
	    	} // switch
		}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
	
	    String name = localName.isEmpty() ? qName : localName;
	    ElementName enumTag;
	    try {
	    	enumTag = ElementName.valueOf(name);
	    } catch (IllegalArgumentException e) {
	    	return;
	    }
	    
	    switch(enumTag) {
	    	
			case param:
			{
				// Clearing on close means a val that appears after the param has ended is not
				// attributed to it.
				paramName = null;
				break;
			}
			
			case textService:
			{
				inTextServiceExtractor = false;
				break;
			}
	    }
	}
 }

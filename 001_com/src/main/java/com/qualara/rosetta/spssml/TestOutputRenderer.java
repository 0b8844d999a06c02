/*
 * Turns an XML test result file into plain text for comparison. A SAX handler prints each element
 * name on its own line, followed by that element's attributes, one per line, indented by TAB and
 * sorted alphabetically. It skips the xsi namespace declaration and the schema location attribute.
 * Any parse or setup failure is logged and gives an empty string.
 */
package com.qualara.rosetta.spssml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class TestOutputRenderer {

	private static final Logger logger =
            LogManager.getLogger(TestOutputRenderer.class.getName());
	public static final String TAB = "    ";
	/**
	 * Uses the platform line separator, so the output's line endings depend on the operating
	 * system.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	
	public String renderTestOutput(File testResultFile) {
		String output = "";
		try {
			DefaultHandler dh = new XmlHandler();
			
			// The factory is picked by class name through the system class loader; if that class
			// can't be loaded, the exception is caught below and the result is empty.
			final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", ClassLoader.getSystemClassLoader());
			final SAXParser parser = saxParserFactory.newSAXParser();
			// Under JAXP, an empty value for these properties permits no protocol for fetching
			// external DTDs or schemas.
			parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
			parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
			parser.parse(testResultFile, dh);

			output = ((XmlHandler)dh).getResult();  	
		}
		catch (Exception e) {
			// Only the message is logged, at info level, and the caller gets an empty string back.
			logger.info(e.getMessage());
		}
		return output;
	}

	@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
	public class XmlHandler extends DefaultHandler {
		/**
		 * Holds the names of the open elements, each preceded by a space, and grows and shrinks
		 * with start and end tags.
		 */
		String path = "";
		StringBuffer buf = new StringBuffer();

		public XmlHandler() {
		}

		public String getResult() {
			return buf.toString();
		}

		@Override
		public void startElement(String uri, String localName, String tag, Attributes attributes) 
			throws SAXException {
			String elementName = localName;
			List<String> elementAttributes = new ArrayList<String>();
	        // Without namespace awareness, which is the SAXParserFactory default, SAX gives an
	        // empty local name, so the qualified name is used.
	        if ("".equals(elementName)) {
	            elementName = tag;
	        }
	        path = path.concat(" " + elementName);
			buf.append(elementName + NEWLINE);
            for (int i = 0; i < attributes.getLength(); i++) {
            	String attrName = attributes.getLocalName(i);
    	        if ("".equals(attrName)) {
    	        	attrName = attributes.getQName(i);
    	        }
            	if (!attrName.equals("xmlns:xsi") && !attrName.equals("xsi:noNamespaceSchemaLocation")) {
            		elementAttributes.add(attrName + "=" + "\"" + attributes.getValue(i) + "\"");
            	}
            }
            // Sorting the whole name="value" strings makes the output independent of attribute
            // order; b="1", a="2" prints a="2" first.
            Collections.sort(elementAttributes);
            for (int j = 0; j < elementAttributes.size(); j++) {
        		buf.append(TAB + elementAttributes.get(j) + NEWLINE);
            }
		}

		@Override
		public void endElement(String uri, String localName, String tag) 
			throws SAXException {
			// Cuts the last " name" segment that startElement added, e.g. " root item" becomes "
			// root".
			path = path.substring(0, path.lastIndexOf(" "));
		}

	}
}

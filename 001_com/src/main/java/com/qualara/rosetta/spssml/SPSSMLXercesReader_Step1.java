/*
 * Runs as a first SAX pass that gathers the t attribute value of every td element into a set.
 * Other elements are ignored, and a repeated id is kept only once. Callers read the result through
 * getCategoryDescriptorIds after parsing finishes.
 */
package com.qualara.rosetta.spssml;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SPSSMLXercesReader_Step1 extends SPSSMLXercesReader {
	private Set<String> categoryDescriptorIds = new HashSet<String>();

	public Set<String> getCategoryDescriptorIds() {
		return categoryDescriptorIds;
	}
	
	@Override
	public void startElement (String namespaceURI, String localName, String qualifiedName, Attributes attributes) 
	   	throws SAXException {
		this.processStartElement(qualifiedName, attributes);
	}
		
	@Override
	public void endElement (String namespaceURI, String simpleName, String qualifiedName) 
		throws SAXException {
		this.processEndElement(qualifiedName);
		// Clears the inherited character buffer at every closing tag, so text from one element
		// does not carry into the next.
		charBuffer = null;
	}
	
	private void processStartElement(String qName, Attributes a) {
		
		if (qName.equals("td")) {
			
			// A fresh term descriptor is created for each td, even though this pass fills in
			// nothing on it.
			termDescriptorBean = new SPSSMLTermDescriptorBean();

			if (a.getValue("t") != null) {
				String termId = a.getValue("t");
				// remember every id referenced by a term descriptor
				categoryDescriptorIds.add(termId);
			}

		} 
		
	}
	
	private void processEndElement(String qName) {
	}

}

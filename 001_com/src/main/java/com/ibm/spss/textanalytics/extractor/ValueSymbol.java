/*
 * Simple public pair of a value string and its symbol string.
 */
package com.ibm.spss.textanalytics.extractor;

public class ValueSymbol {
	public String sValue;
	public String sSymbol;
	
	public ValueSymbol(String sValue, String sSymbol) {
		this.sValue = sValue;
		this.sSymbol = sSymbol;
	}
}

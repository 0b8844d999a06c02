/*
 * Checked exception that records which attribute got a bad value and what that value was. The
 * message is built from both fields each time it is read.
 */
package com.qualara.rosetta.spssml;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLViewParameterException extends Exception {

	private static final long serialVersionUID = 1L;
	
	protected String attribute = "";
	
	protected Object value = null;
	
	public SPSSMLViewParameterException(String attribute, Object value) {
		this.attribute = attribute;
		this.value = value;
	}
	
	@Override
	public String getMessage() {
		
		// For example, attribute "size" and value 5 give "Invalid value for size: 5".
		return "Invalid value for " + this.attribute + ": " + this.value.toString();

	}
	
}

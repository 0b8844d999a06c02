/*
 * Plain holder for two int values, occ and w, each starting at 0 and read or replaced only through
 * its getter and setter; no method validates or relates them.
 */
package com.qualara.rosetta.spssml;

@Copyright("\r\n\r\n" +
		   "Licensed Materials - Property of Examplesoft\r\n" +
		   "\r\n" +
		   "Examplesoft Products: Text Analytics\r\n" +
		   "\r\n" +
		   "(C) Copyright Examplesoft Corp. 2003, 2011\r\n" +
		   "\r\n" +
		   "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
		   "Schedule Contract with Examplesoft Corp.\r\n" +
		   "\r\n")
public class SPSSMLIndexOccurenceAttributeBean {
	
	protected   int occ = 0;
	protected   int w = 0;

	public int getOcc() {
		return occ;
	}
	
	public void setOcc(int occ) {
		this.occ = occ;
	}
	
	public int getW() {
		return w;
	}
	
	public void setW(int w) {
		this.w = w;
	}
	
}

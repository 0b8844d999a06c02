/*
 * Holds one value string and a status, and writes them out as a single self-closing val element on
 * its own line.
 */
package com.qualara.rosetta.spssml;

@Copyright("\r\n" +
        "\r\n" +
        "Licensed Materials - Property of Examplesoft\r\n" +
        "\r\n" +
        "Examplesoft SPSS Products: Text Analytics\r\n" +
        "\r\n" +
        "(C) Copyright Examplesoft Corp. 2003, 2011\r\n" +
        "\r\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
        "Schedule Contract with Examplesoft Corp.\r\n" +
        "\r\n")
public class SPSSMLValBean {
	
	protected String v;
	/**
	 * An empty status means none; write() then leaves out the attribute. compareSpssml sets it to
	 * "DELETED" on items it reports.
	 */
	protected String status;
	
	public SPSSMLValBean() {
		super();
		v = "";
		status = "";
	}
	
	/**
	 * Copies both value and status of the given bean, so a flagged value stays flagged in the
	 * copy.
	 */
	public SPSSMLValBean(SPSSMLValBean valBean) {
		super();
		v = valBean.getV();
		status =  valBean.getStatus();
	}
	
	/**
	 * The status starts empty, so the new value writes without a status attribute.
	 */
	public SPSSMLValBean(String v) {
		super();
		this.v = v;
		status = "";
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getV() {
		return v;
	}

	public void setV(String v) {
		this.v = v;
	}
	
	public void write(StringBuffer buf) {
		// The value goes through encodeHTMLCharacters, while the status is written as is. A null
		// status set through setStatus throws at isEmpty.
		buf.append("<val v=\"" + com.ibm.spss.textanalytics.utils.SPSSMLUtils.encodeHTMLCharacters(getV()) + "\"");
		if (!status.isEmpty()) {
			buf.append(" status=\"" + getStatus() + "\"");			
		}
		buf.append("/>\n");
	}

}

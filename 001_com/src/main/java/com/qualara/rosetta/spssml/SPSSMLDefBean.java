/*
 * Holds a named definition with an ordered list of value beans and writes it as a def element.
 * Each value writes itself in list order between the opening and closing tags.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

import java.util.ArrayList;
import java.util.List;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLDefBean {
	/**
	 * Starts as empty rather than null, so write does not hand null to the encoder unless
	 * setName(null) was called.
	 */
	protected String name = "";
	protected List<SPSSMLValBean> vals = new ArrayList<SPSSMLValBean>();

	public void addVal(final SPSSMLValBean val) {
		vals.add(val);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SPSSMLValBean> getVals() {
		return vals;
	}

	public void setVals(List<SPSSMLValBean> vals) {
		this.vals = vals;
	}

	public void write(final StringBuffer buf) {
		// Unlike the cluster name, this attribute is always written and goes through
		// SPSSMLUtils.encodeHTMLCharacters.
		buf.append("<def name=\"" + SPSSMLUtils.encodeHTMLCharacters(getName()) + "\">\n");
		for (final SPSSMLValBean valBean : getVals()) {
			valBean.write(buf);
		}
		buf.append("</def>\n");
	}

}

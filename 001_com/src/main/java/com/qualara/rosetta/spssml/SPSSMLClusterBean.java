/*
 * Holds one cluster's name, id, threshold, saturation flag and ordered lexical groups, and writes
 * them out as a cluster XML element, leaving each group's markup to that group's own write method.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLClusterBean {
	/**
	 * Starts empty. setLexGroups replaces the list object itself, so later addLexGroup calls
	 * append to the list passed in; write iterates it, so it must not be null.
	 */
	protected List<SPSSMLLexGroupBean> lexGroups = new ArrayList<SPSSMLLexGroupBean>();
	protected String name, id;
	protected boolean saturated;
	protected int threshold;

	public void addLexGroup(final SPSSMLLexGroupBean lexGroup) {
		lexGroups.add(lexGroup);
	}

	public List<SPSSMLLexGroupBean> getLexGroups() {
		return this.lexGroups;
	}

	public void setLexGroups(List<SPSSMLLexGroupBean> lexGroups) {
		this.lexGroups = lexGroups;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean getSaturated() {
		return saturated;
	}

	public void setSaturated(boolean saturated) {
		this.saturated = saturated;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	/**
	 * Appends to the caller's buffer rather than returning text. Name and id are skipped when null
	 * or empty, while threshold and saturated are always written; for example, 3 and true give
	 * threshold="3" saturated="1".
	 */
	public void write(final StringBuffer buf) {
		buf.append("<cluster");
		if (getName() != null && getName().length() > 0) {
			buf.append(" name=\"" + XMLUtils.encodeHTMLCharacters(getName()) + "\"");
		}
		if (getId() != null && getId().length() > 0) {
			buf.append(" id=\"" + XMLUtils.encodeHTMLCharacters(getId()) + "\"");
		}
		buf.append(" threshold=\"" + getThreshold() + "\"");
		buf.append(" saturated=\"" + (getSaturated() ? "1" : "0") + "\"");
		buf.append(">\n");
		// Groups are written in list order between the opening and closing tags.
		for (final SPSSMLLexGroupBean lexGroup : getLexGroups()) {
			lexGroup.write(buf);
		}
		buf.append("</cluster>\n");
	}

}

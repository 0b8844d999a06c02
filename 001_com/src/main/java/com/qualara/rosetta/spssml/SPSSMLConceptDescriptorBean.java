/*
 * Writes a cd element that points at a concept by its id, adding the descriptor fields inherited
 * from AbstractSPSSMLDescriptorBean.
 */
package com.qualara.rosetta.spssml;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLConceptDescriptorBean extends AbstractSPSSMLDescriptorBean {
	public SPSSMLConceptBean c = null;

	public SPSSMLConceptBean getC() {
		return c;
	}

	public void setC(SPSSMLConceptBean c) {
		this.c = c;
	}

	public void write(final StringBuffer buf) {
		buf.append("<cd");
		// With no concept set the c attribute is dropped; the concept's id, not its name, is the
		// reference.
		if (getC() != null) {
			buf.append(" c=\"" + getC().getId() + "\"");
		}
		if (getBoolStat() != null && getBoolStat().length() > 0) {
			buf.append(" boolStat=\"" + getBoolStat() + "\"");
		}
		// Each numeric field appears only when above zero, and boolStat only when non-empty.
		if (getUnique() > 0) {
			buf.append(" unique=\"" + getUnique() + "\"");
		}
		if (getLocked() > 0) {
			buf.append(" locked=\"" + getLocked() + "\"");
		}
		if (getOcc() > 0) {
			buf.append(" occ=\"" + getOcc() + "\"");
		}
		if (getW() > 0) {
			buf.append(" w=\"" + getW() + "\"");
		}
		buf.append("/>\n");
	}

}

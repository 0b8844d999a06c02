/*
 * Models a vector of concepts with its counts and writes it as a cv element whose cs attribute
 * lists the member concept ids; nbD comes from the parent class, which defaults it to 1.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLConceptVectorBean extends SPSSMLCorpusOccurrenceAttGroupBean {
	protected List<SPSSMLConceptBean> cts = new ArrayList<SPSSMLConceptBean>();
	protected int value = 0;
	protected int arity = 0;
	/**
	 * This occ hides the parent's field of the same name, and getOcc/setOcc here override the
	 * parent's, so it starts at 1 instead of the parent's -1 marker.
	 */
	protected int occ = 1;

	public void addCt(final SPSSMLConceptBean conceptBean) {
		cts.add(conceptBean);
	}

	public int getArity() {
		return arity;
	}

	public void setArity(int arity) {
		this.arity = arity;
	}

	public int getOcc() {
		return occ;
	}

	public void setOcc(int occ) {
		this.occ = occ;
	}

	public List<SPSSMLConceptBean> getCts() {
		return cts;
	}

	public void setCts(List<SPSSMLConceptBean> cts) {
		this.cts = cts;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void write(final StringBuffer buf) {
		buf.append("<cv");
		final List<SPSSMLConceptBean> concepts = getCts();
		if (concepts.size() > 0) {
			buf.append(" cs=\"");
			for (int j = 0; j < concepts.size(); j++) {
				final SPSSMLConceptBean cb = concepts.get(j);
				if (j > 0) {
					buf.append(" ");
				}
				buf.append(cb.getId());
			}
			buf.append("\"");
		}
		// Attributes equal to 1 are omitted as the implied default; value starts at 0, so a fresh
		// bean still writes value="0".
		if (getOcc() != 1) {
			buf.append(" occ=\"" + getOcc() + "\"");
		}
		if (getValue() != 1) {
			buf.append(" value=\"" + getValue() + "\"");
		}
		if (getNbD() != 1) {
			buf.append(" nbD=\"" + getNbD() + "\"");
		}
		buf.append("/>\n");

	}
}

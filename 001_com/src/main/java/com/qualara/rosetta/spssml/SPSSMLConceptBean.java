/*
 * Holds one concept (id, name, its terms and two counts) and serializes it as a self-closing ct
 * element appended to a caller-supplied StringBuffer.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

import java.util.ArrayList;
import java.util.List;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLConceptBean {
	/**
	 * Only id gets the empty-string initializer; name starts as null, which write treats like an
	 * empty name.
	 */
	public String name, id = "";
	public List<SPSSMLTermBean> terms = new ArrayList<SPSSMLTermBean>();
	public int occ = 0;
	public int nbD = 0;

	public int getOcc() {
		return occ;
	}

	public void setOcc(int occ) {
		this.occ = occ;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addTerm(final SPSSMLTermBean term) {
		terms.add(term);
	}

	public List<SPSSMLTermBean> getTerms() {
		return terms;
	}

	public void setTerms(List<SPSSMLTermBean> terms) {
		this.terms = terms;
	}

	public int getNbD() {
		return nbD;
	}

	public void setNbD(int nbD) {
		this.nbD = nbD;
	}

	public void write(final StringBuffer buf) {
		buf.append("<ct");

		// id
		if (getId() != null && getId().length() > 0) {
			buf.append(" id=\"" + getId() + "\"");
		}

		// name
		if (getName() != null && getName().length() > 0) {
			buf.append(" name=\"" + SPSSMLUtils.encodeHTMLCharacters(getName()) + "\"");
		}

		// ts
		final List<SPSSMLTermBean> terms = getTerms();
		if (terms.size() > 0) {
			buf.append(" ts=\"");
			int j = 0;
			for (final SPSSMLTermBean term : terms) {
				// Term ids are space-separated, with the separator before all but the first: ids 4
				// and 9 give ts="4 9".
				if (j++ > 0) {
					buf.append(" ");
				}
				buf.append(term.getId());
			}
			buf.append("\"");
		}

		// occ
		if (getOcc() > 0) {
			buf.append(" occ=\"" + getOcc() + "\"");
		}

		// nbD
		if (getNbD() > 0) {
			buf.append(" nbD=\"" + getNbD() + "\"");
		}

		buf.append("/>\n");
	}

}

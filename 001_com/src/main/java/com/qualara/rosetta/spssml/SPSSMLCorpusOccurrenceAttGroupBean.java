/*
 * Keeps occ and nbD with -1 marking unset; each getter turns -1 into 1 and stores it, so the first
 * read fixes the default: setNbD(-1) followed by getNbD() yields 1.
 */
package com.qualara.rosetta.spssml;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLCorpusOccurrenceAttGroupBean {
	protected int occ = -1;
	protected int nbD = -1;

	public int getNbD() {
		if (nbD == -1) {
			nbD = 1;
		}
		return nbD;
	}

	public void setNbD(int nbD) {
		this.nbD = nbD;
	}

	public int getOcc() {
		if (occ == -1) {
			occ = 1;
		}
		return occ;
	}

	public void setOcc(int occ) {
		this.occ = occ;
	}

}

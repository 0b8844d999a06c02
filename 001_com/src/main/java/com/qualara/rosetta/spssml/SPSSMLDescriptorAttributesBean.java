/*
 * Plain holder for descriptor statistics, made of a boolean-state string and four integer counts,
 * with a getter and setter for each and no output logic.
 */
package com.qualara.rosetta.spssml;

@Copyright("\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLDescriptorAttributesBean {

	/**
	 * Starts as empty, and occ and w start at 0 explicitly, while unique and locked get Java's
	 * default of 0.
	 */
	protected String boolStat = "";
	protected int occ = 0;
	protected int w = 0;
	protected int unique;
	protected int locked;

	public String getBoolStat() {
		return boolStat;
	}

	public void setBoolStat(final String boolStat) {
		this.boolStat = boolStat;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(final int locked) {
		this.locked = locked;
	}

	public int getOcc() {
		return occ;
	}

	public void setOcc(final int occ) {
		this.occ = occ;
	}

	public int getUnique() {
		return unique;
	}

	public void setUnique(final int unique) {
		this.unique = unique;
	}

	public int getW() {
		return w;
	}

	public void setW(final int w) {
		this.w = w;
	}
}

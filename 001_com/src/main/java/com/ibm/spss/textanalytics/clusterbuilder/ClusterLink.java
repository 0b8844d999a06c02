/*
 * Holds a link from a source to a target cluster element with an integer value, and converts it to
 * an SPSSML term-link bean built from both elements' forms and that value.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.qualara.rosetta.spssml.SPSSMLTermLinkBean;

public class ClusterLink {
	private ClusterElement src;
	private ClusterElement trg;
	private int				iValue = 0;
	private float			fValue = 0;

	public ClusterLink(ClusterElement src, ClusterElement trg) {
		this.src = src;
		this.trg = trg;
	}

	public ClusterElement getSrc() {
		return src;
	}
	public ClusterElement getTrg() {
		return trg;
	}
	public int getiValue() {
		return iValue;
	}
	public void setiValue(int iValue) {
		this.iValue = iValue;
	}

	/**
	 * Turns fValue into a whole percentage from 0 to 100 by truncation, so 0.456 gives 45, values
	 * from 0.99 up give 99 and below 0.001 give 0.
	 */
	public int getZeroCentValue() {
		if (fValue >= 1.0F)  return 100;
		if (fValue >= 0.99)  return 99;
		if (fValue < 0.001)  return 0;
		return (int)(fValue * 100F);
	}


	public SPSSMLTermLinkBean toSpssml() {
        // The bean receives -1 as its support count.
        int support = -1;		// We do not have access to normalized cooc nb of occurrences
        return new SPSSMLTermLinkBean(getSrc().getForm(),
                getTrg().getForm(),
                getiValue(),
                support);
	}

	@Override
	public String toString() {
		return "<"+src+","+iValue+","+trg+">";
	}
}

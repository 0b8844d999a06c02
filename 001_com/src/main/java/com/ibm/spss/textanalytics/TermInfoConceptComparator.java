/*
 * Orders terms by form using TermInfo's shared usCollator, which ignores case and accents, then
 * breaks ties by higher docFreq first.
 */
package com.ibm.spss.textanalytics;

import java.io.Serializable;
import java.util.Comparator;

public class TermInfoConceptComparator implements Comparator<TermInfo>, Serializable {

	private static final long serialVersionUID = 6682279721958150904L;

	public int compare(TermInfo term1, TermInfo term2) {
		int diff = TermInfo.usCollator.compare(term1.getForm(),
				term2.getForm());
		if (diff != 0) {
			return diff;
		}
		return term2.docFreq - term1.docFreq;
	}
}

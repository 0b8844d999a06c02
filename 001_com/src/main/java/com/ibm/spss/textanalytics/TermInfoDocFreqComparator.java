package com.ibm.spss.textanalytics;

import java.io.Serializable;
import java.util.Comparator;

public class TermInfoDocFreqComparator implements Comparator<TermInfo>, Serializable {

	private static final long serialVersionUID = -1151278309815583060L;

	public int compare(TermInfo term1, TermInfo term2) {
		int nbDocDiff = term1.docFreq - term2.docFreq;
		if (nbDocDiff != 0) {
			return nbDocDiff;
		}
		int nbOccDiff = (int) (term1.termFreq - term2.termFreq);
		if (nbOccDiff != 0) {
			return nbOccDiff;
		}

		if (term1.form==null || term1.form.isEmpty())
			return term2.type.compareTo(term1.type);
		else
			return term2.form.compareTo(term1.form);
	}
    
}

/*
 * Sorts TermInfo ascending by document frequency, then by term frequency; any remaining tie is
 * settled by form or by type, both compared in reverse order.
 */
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

		boolean hasForm1 = term1.form != null && !term1.form.isEmpty();
		boolean hasForm2 = term2.form != null && !term2.form.isEmpty();
		// A null or empty form counts as absent, and terms with a form sort first; forms "a" and
		// "b" give "b".compareTo("a") > 0, so "a" sorts after "b".
		if (!hasForm1 && !hasForm2)
			return term2.type.compareTo(term1.type);
		else if (hasForm1 && hasForm2)
			return term2.form.compareTo(term1.form);
		else
			return hasForm1 ? -1 : 1;
	}
    
}

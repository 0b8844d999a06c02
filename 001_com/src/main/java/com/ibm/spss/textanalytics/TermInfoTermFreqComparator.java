/*
 * Sorts TermInfo ascending by term frequency, then by form in reverse order with formless terms
 * last, then by type in reverse order.
 */
package com.ibm.spss.textanalytics;

import java.io.Serializable;
import java.util.Comparator;

public class TermInfoTermFreqComparator implements Comparator<TermInfo>, Serializable {
		
		public int compare(TermInfo term1, TermInfo term2){
			int freqDiff = (int) (term1.termFreq - term2.termFreq);
			if (freqDiff != 0){
				return freqDiff;
			}

			boolean empty1 = term1.form==null || term1.form.isEmpty();
			boolean empty2 = term2.form==null || term2.form.isEmpty();
			// When both terms lack a form, the comparator falls back to their types, comparing the
			// second against the first.
			if (empty1 && empty2)
				return term2.type.compareTo(term1.type);
			else if (empty1 != empty2)
				return empty1 ? 1 : -1;
			else
			return term2.form.compareTo(term1.form);	
		}
}

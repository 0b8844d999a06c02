/*
 * Minimal term view of a surface form and component count, with a comparator ordering terms by
 * ascending component count.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.Comparator;

public interface ITerm {
	public final static Comparator<ITerm>    ASC_NB_COMPS_COMPARATOR = new Comparator<ITerm>() {
		@Override
		public int compare(ITerm o1, ITerm o2) {
			return o1.getNbComponents() - o2.getNbComponents();
		}
	};
		
	public String getForm();
	public int getNbComponents();
}

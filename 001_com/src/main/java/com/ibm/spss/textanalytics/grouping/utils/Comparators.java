package com.ibm.spss.textanalytics.grouping.utils;

import com.ibm.spss.textanalytics.grouping.Component;

import java.util.Comparator;

/**
 * Utility class that stores comparators that are used in various algorithm.
 *
 */
public class Comparators {
	
	/**
	 * Comparator used to sort Strings by descending length
	 */
	public static final Comparator<String> BY_DESCENDING_LENGTH = new Comparator<String>(){
		@Override
		public int compare(String t1, String t2) {
			int len1 = t1.length();
			int len2 = t2.length();
			if (len1 == len2)
				return t1.compareTo(t2);
			return len2 - len1;
		}		
	};
	
	/**
	 * Comparator used to sort Component by descending number of terms
	 */
	public static final Comparator<Component> BY_DESCENDING_NB_TERMS = new Comparator<Component>(){
		@Override
		public int compare(Component c1, Component c2) {
			int nbTerms1 = c1.getNbTerms();
			int nbTerms2 = c2.getNbTerms();
			if (nbTerms1 == nbTerms2)
				return c1.getForm().compareTo(c2.getForm());
			return nbTerms2 - nbTerms1;
		}
	};

	/**
	 * Comparator used to sort Component by descending number of terms
	 */
	public static final Comparator<Component> BY_DESCENDING_NB_TERMS_BD = new Comparator<Component>(){
		@Override
		public int compare(Component c1, Component c2) {
			int nbTerms1 = c1.getNbTerms();
			int nbTerms2 = c2.getNbTerms();
			if (nbTerms1 == nbTerms2)
				return c1.getForm().compareTo(c2.getForm());
			return nbTerms2 - nbTerms1;
		}
	};
}

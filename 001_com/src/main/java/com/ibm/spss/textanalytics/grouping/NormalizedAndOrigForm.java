/*
 * Pairs a term's original text with its normalized form in a mutable holder, and supplies a shared
 * comparator for sorting such pairs by normalized text.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.Comparator;

public class NormalizedAndOrigForm {
	private String orig; 
	private String normalized;
	public NormalizedAndOrigForm(String orig, String normalized) {
		super();
		this.orig = orig;
		this.normalized = normalized;
	}
	public String getOrig() {
		return orig;
	}
	public void setOrig(String orig) {
		this.orig = orig;
	}
	public String getNormalized() {
		return normalized;
	}
	public void setNormalized(String normalized) {
		this.normalized = normalized;
	}
	@Override
	public String toString() {
		return "NormalizedAndOrigForm [orig=" + orig + ", normalized=" + normalized + "]";
	}
	/**
	 * Orders pairs by String.compareTo on the normalized forms only; a null normalized form in
	 * either pair raises NullPointerException.
	 */
	public static final Comparator<NormalizedAndOrigForm> BY_DESCENDING_NORMALIZED_FORM = new Comparator<NormalizedAndOrigForm>() {
		@Override
		public int compare(NormalizedAndOrigForm t1, NormalizedAndOrigForm t2) {
			return t1.getNormalized().compareTo(t2.getNormalized()); 
		}
		
	};	

}

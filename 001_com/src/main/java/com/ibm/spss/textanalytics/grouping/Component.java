/*
 * Serializable term component whose identity, hash code and natural order depend only on its form
 * string, with counters and flags carried as mutable data; comparators order components by form or
 * by form length.
 */
package com.ibm.spss.textanalytics.grouping;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

public class Component implements Serializable, Comparable<Component> {

	private static final long serialVersionUID = 1L;

	private int nbOcc = 0;
	private boolean isExtractedTerm = false;
	private String form;
	private int nbTerms = 0;
	private boolean isKnown = false;

	
	public Component(String form) {
		this.form = form;
	}

	public int getNbOcc() {
		return nbOcc;
	}

	public void setNbOcc(int nbOcc) {
		this.nbOcc = nbOcc;
	}

	public String getForm() {
		return form;
	}
	
	public String getName() {
		return form;
	}

	public void setForm(String name) {
		// Because equals, hashCode and compareTo use only the form, changing it while the
		// component sits in a hashed set or sorted tree leaves it filed under the old form.
		this.form = name;
	}

	public boolean isExtractedTerm() {
		return isExtractedTerm;
	}

	public void setExtractedTerm(boolean isExtractedTerm) {
		this.isExtractedTerm = isExtractedTerm;
	}

	public int getNbTerms() {
		return nbTerms;
	}

	public void setNbTerms(int nbTerms) {
		this.nbTerms = nbTerms;
	}

	public boolean isKnown() {
		return isKnown;
	}

	public void setIsKnown(boolean isKnown) {
		this.isKnown = isKnown;
	}

	public void incrementNbTerms() {
		nbTerms++;
	}

	public String toString() {
		return "ComponentBD [" + form + " ,nbOcc=" + nbOcc + ", isExtractedTerm=" + isExtractedTerm + ", nbTerms=" + nbTerms
				+ ", isKnown=" + isKnown + "]";
	}

	@Override
	public int compareTo(Component o) {
		// Throws NullPointerException for a null form, although equals and hashCode accept a null
		// form.
		return form.compareTo(o.form);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((form == null) ? 0 : form.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Component other = (Component) obj;
		if (form == null) {
			if (other.form != null)
				return false;
		} else if (!form.equals(other.form))
			return false;
		return true;
	}
	
	
	/**
	 * Sort by form
	 */
	public static final Comparator<Component> BY_FORM = new Comparator<Component>() {
		@Override
		public int compare(Component t1, Component t2) {
			// Gives the same order as compareTo, since getName returns the form.
			return t1.getName().compareTo(t2.getName());
		}
	};

	
	/**
	 * Longer forms come first, and forms of equal length are in alphabetical order, e.g.
	 * "running", "runs", "walk".
	 */
	public static final Comparator<Component> BY_DESCENDING_LENGTH = new Comparator<Component>() {
		@Override
		public int compare(Component t1, Component t2) {
			int len1 = t1.getName().length();
			int len2 = t2.getName().length();
			if (len1 == len2) return t1.getName().compareTo(t2.getName());
			
			return len2 - len1; 
		}
	};

	/**
	 * Reversing the whole order puts shorter forms first and, among equal lengths, reverse
	 * alphabetical order: "walk", "runs", "running".
	 */
	public static final Comparator<Component> BY_ASCENDING_LENGTH = Collections.reverseOrder(BY_DESCENDING_LENGTH);

	
	
	
	
	

}

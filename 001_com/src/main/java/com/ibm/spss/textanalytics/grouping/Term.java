/*
 * Represents a term: a named node carrying counts, a language, a lead term, flags and a set of
 * components, and builds comparison keys from those components. Key building sorts the components,
 * optionally swaps each for a correctly spelled variant, replaces it by its lead component from a
 * Components index, strips diacritics for the language and joins the normalized forms with '.'.
 * Three comparators order terms by component count, by lead form with the lead first, and by a
 * ranked chain of criteria for choosing the best lead candidate.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Term extends Node implements ITerm {

	private static final Logger log = LogManager.getLogger(Term.class.getName());

	public static final boolean USE_GO_LIST = true;
	public static final boolean bFollowDerivation = true;
	public static final char KEY_SEPARATOR_CHAR = '.';
	public static final int MIN_COMPONENT_LENGTH_FOR_FUZZY = 5;

	private String lang = null;
	private Term lead  = null;
	private String key = null;

	/**
	 * Shadows Node.nbDocs; the overridden getNbDocs and setNbDocs and toString use this field.
	 */
	private int nbDocs  = -1;//aka document count
	private int nbOccs = -1;
	private int nbTotalOccs = -1;
	private boolean fullySubstitued = false;
	private boolean inflected = false;/// plural noun, etc.

	/**
	 * A set, so setComponents collapses duplicate components from its list.
	 */
	private Set<Component> components = new HashSet<Component>();

	private String typeName;

	/**
	 * Leaves typeName null, which BY_BEST_LEADTERM_CANDIDATE ranks after any term with a non-empty
	 * type name.
	 */
	Term(String form) {
		super(form);
	}

	public Term(String form, String typeName) {
		super(form);
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}


	public int getNbOccs() {
		return nbOccs;
	}

	public void setNbOccs(int nbOccs) {
		this.nbOccs = nbOccs;
	}

	protected int getNbFollows() {
		return 0;
	}

	public String getForm() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getLang() {
		return lang;
	}

	public Term getLead() {
		return lead;
	}

	/**
	 * Compares by identity, so a term is its own lead only when setLead was given this very
	 * object.
	 */
	public boolean isLead() {
		return (lead == this);
	}

	public boolean isFullySubstitued() {
		return fullySubstitued;
	}

	public void setFullySubstitued(boolean fullySubstitued) {
		this.fullySubstitued = fullySubstitued;
	}

	public boolean isInflected() {
		return inflected;
	}

	public void setInflected(boolean inflected) {
		this.inflected = inflected;
	}

	public boolean isUniterm() {
		return (getNbComponents() == 1);
	}

	public boolean isMultiterm() {
		return (getNbComponents() > 1);
	}

	public void setLead(Term lead) {
		this.lead = lead;
	}

	public int getNbDocs() {
		return nbDocs;
	}

	public void setNbDocs(int nbDocs) {
		this.nbDocs = nbDocs;
	}

	public void setNbTotalOccs(int nbTotalOccs) {
		this.nbTotalOccs = nbTotalOccs;
	}

	public int getNbTotalOccs() {
		return nbTotalOccs;
	}

	public int getNbComponents() {
		return (components == null) ? 0 : components.size();
	}

	public Set<Component> getComponents() {
		return (components == null) ? Collections.emptySet() : components;
	}

	boolean addComponent(Component comp) {
		return components.add(comp);
	}

	void setComponents(List<Component> components) {
		this.components = new HashSet<Component>(components);
	}


	/*
	 * Collects the lead form of each component of the term
 	 */
	public Set<String> keys(Components allComponents) {
		Set<String> keys;

		keys = new HashSet<String>(getNbComponents());
		boolean bLookForDerivation = bFollowDerivation;
		for (Component comp : components) {
			Component leadComp = allComponents.getLeadComp(comp, bLookForDerivation);
			keys.add(leadComp.getForm());
		}

		return keys;
	}



	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}


	public String getFuzzyKey(Components components, boolean bShowTraces) {
		return makeKey(components, true, getLang(), bShowTraces);		
	}


	/**
	 * Joins the normalized forms in their descending order with '.', e.g. normalized forms "b" and
	 * "a" give "b.a"; no components give an empty key.
	 */
	public String makeKey(Components components, boolean bWithCorrectedSpelling, String lang, boolean bShowTraces) {
		String key ="";
		for (String comp : getNormalizedComponents(components, bWithCorrectedSpelling, lang, bShowTraces)) {
			if (key.length() > 0) {
				key += Term.KEY_SEPARATOR_CHAR;
			}
			key += comp;
		}
		return key;
	}		

	public String makeKey(List<NormalizedAndOrigForm> normalizedComponents) {
		String key ="";
		for (NormalizedAndOrigForm comp : normalizedComponents) {
			if (key.length() > 0) {
				key += Term.KEY_SEPARATOR_CHAR;
			}
			key += comp.getNormalized();
		}
		return key;
	}	

	public List<NormalizedAndOrigForm> getNormalizedAndOrigComponents(Components components, boolean bWithCorrectedSpelling, String lang, boolean bShowTraces) {
		List<NormalizedAndOrigForm> lcomps = new ArrayList<NormalizedAndOrigForm>();

		List<Component> sorted = new ArrayList<>();
		sorted.addAll(getComponents());
		Collections.sort(sorted, Component.BY_FORM);


		// Derivation is followed for multi-component terms and for a term with no components,
		// never for a single-component term.
		boolean bLookForDerivation = getNbComponents() != 1 ? Term.bFollowDerivation : false;

		if (bShowTraces) {
			log.info("TERM " + getForm() + ": ");
		}
		for (Component comp : sorted) {
			Component theComponent = comp;
			if (bWithCorrectedSpelling) {
				//if available, choose the potentially correctly spelled form
				Component correctlySpelledForm = components.getCorrectlySpelledForm(comp);
				if (correctlySpelledForm != null) {
					theComponent = correctlySpelledForm;
				}
			}

			//for each component of a term, key(term) == key(components)
			//but still returns its normalized displayed form
			Component leadComp = components.getLeadComp(theComponent, bLookForDerivation);

			// Language.valueOf throws when lang is null or not the name of a Language constant.
			String leadCompForm = MorphoUtils.stripDiacritics(leadComp.getForm(), Language.valueOf(lang));

			// Keeps the chosen component's own form next to its normalized lead form.
			lcomps.add(new NormalizedAndOrigForm(theComponent.getForm(), leadCompForm));
		}
		Collections.sort(lcomps, NormalizedAndOrigForm.BY_DESCENDING_NORMALIZED_FORM); //normalized key must be sorted

		return lcomps;
	}	

	public List<String> getNormalizedComponents(Components components, boolean bWithCorrectedSpelling, String lang, boolean bShowTraces) {

		List<NormalizedAndOrigForm> lcomps = getNormalizedAndOrigComponents(components, bWithCorrectedSpelling, lang, bShowTraces);

		List<String> lresults = new ArrayList<String>();		
		for (NormalizedAndOrigForm comp : lcomps) {
			lresults.add(comp.getNormalized());
		}

		return lresults;
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		Term other = (Term) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Appends the document count only once set, e.g. "engine (12)".
		StringBuilder b = new StringBuilder(name);
		if (getNbDocs() >= 0) {
			b.append(" (");
			b.append(getNbDocs());
			b.append(')');
		}
		return b.toString();
	}



	/**
	 * Orders terms with more components first (len2 - len1), and terms with equal counts by name.
	 */
	public static final Comparator<Term> BY_ACENDING_NB_COMPONENTS = new Comparator<Term> () {

		@Override
		public int compare(Term t1, Term t2) {
			int len1 = t1.getNbComponents();
			int len2 = t2.getNbComponents();
			if (len1 == len2) {
				return t1.getName().compareTo(t2.getName());
			}

			return len2 - len1;
		}
	};


	/**
	 * Both terms must have a lead, or getLead().getForm() throws NullPointerException.
	 */
	public static final Comparator<Term> BY_LEADTERM_FORM = new Comparator<Term> () {

		@Override
		public int compare(Term t1, Term t2) {

			//group by lead form, the lead itself first

			String lead1 = t1.getLead().getForm();
			String lead2 = t2.getLead().getForm();

			//returns Lead(t1) < Lead(t2)
			int cmp = lead1.compareTo(lead2);
			if (cmp != 0) {
				return cmp;
			}

			if (t2.isLead() && !t1.isLead()) {
				//make sure lead 'equals' term f they are the same
				return 1;//t2 > t1
			}
			if (t1.isLead() && !t2.isLead()) {
				return -1;//t1 < t2
			}
			return t1.getForm().compareTo(t2.getForm());
		}
	};

	

	/**
	 * Each criterion decides only when the terms differ on it, in this order: fully substituted,
	 * not inflected, non-empty type name, type other than "Unknown", being a lead, follow count,
	 * more occurrences, shorter then alphabetically smaller lead form, shorter form.
	 */
	public static final Comparator<Term> BY_BEST_LEADTERM_CANDIDATE = new Comparator<Term> () {



		@Override
		public int compare(Term t1, Term t2) {

			if (USE_GO_LIST) {

				if (t1.isFullySubstitued() && !t2.isFullySubstitued()) {
					//substitued term is choosen first
					return -1;
				}
				if (t2.isFullySubstitued() && !t1.isFullySubstitued()) {
					return 1;
				}
			}

			if (!t1.isInflected() && t2.isInflected()) {
				//singular form is choosen first
				return -1;
			}
			if (!t2.isInflected() && t1.isInflected()) {
				return 1;
			}

			if (t1.getTypeName() != null && !t1.getTypeName().isEmpty() && (t2.getTypeName() == null || t2.getTypeName().isEmpty())) {
				//typed term first
				return -1;
			}
			if (t2.getTypeName() != null && !t2.getTypeName().isEmpty() && (t1.getTypeName() == null || t1.getTypeName().isEmpty())) {
				//typed term first
				return 1;
			}

			if (t1.getTypeName() != null && !t1.getTypeName().equals("Unknown") && (t2.getTypeName() != null && t2.getTypeName().equals("Unknown"))) {
				//non Unknown type first
				return -1;
			}
			if (t2.getTypeName() != null && !t2.getTypeName().equals("Unknown") && (t1.getTypeName() != null && t1.getTypeName().equals("Unknown"))) {
				//non Unknown type first
				return 1;
			}



			if (t1.isLead() && !t2.isLead()) {
				//lead term is choosen first
				return -1;
			}
			if (t2.isLead() && !t1.isLead()) {
				return 1;
			}


			if (t1.isLead() && t2.isLead()) {
				// Term's own getNbFollows always returns 0, so this step decides nothing unless a
				// subclass overrides it.
				if ((t2.getNbFollows() - t1.getNbFollows()) != 0) {
					return t2.getNbFollows() - t1.getNbFollows();
				}
			}





			// Higher count first: with t1 at 5 and t2 at 8 the result is 3, placing t2 before t1.
			if (t2.getNbOccs()!=(t1.getNbOccs())) {
				//choose the more frequent one
				return t2.getNbOccs() - t1.getNbOccs(); 
			}

			if ((t1.getLead() != null) && (t2.getLead() != null)) {
				//choose the shorter lead first, then alphabetically
				if (t1.getLead().getForm().length() < t2.getLead().getForm().length()) {
					return -1;
				}
				if (t1.getLead().getForm().length() > t2.getLead().getForm().length()) {
					return 1;
				}				
				if (t1.getLead().getForm().compareTo(t2.getLead().getForm()) != 0) {
					return t1.getLead().getForm().compareTo(t2.getLead().getForm());
				}

			}


			//shorter form first
			if (t1.getForm().length() < t2.getForm().length()) {
				return -1;
			}
			if (t1.getForm().length() > t2.getForm().length()) {
				return 1;
			}

			//t1 < t2 if form(t1) < form(t2)
			if ((t1.getLead() != null) && (t2.getLead() != null)) {
				return t1.getLead().getForm().compareTo(t2.getLead().getForm());
			}
			return t1.getForm().compareTo(t2.getForm());
		}
	};




}

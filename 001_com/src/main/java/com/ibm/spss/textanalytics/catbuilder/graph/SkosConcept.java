/*
 * Graph node that groups a set of SkosTerm objects and keeps the term-to-concept link in both
 * directions, since adding or removing a term also updates that term's own concept list. A term
 * counts as attested when its getNbD() is above zero. Those counts feed the per-concept totals and
 * a recursive total over specifics, which is cached in nbRecursiveAttestedTerms and must be reset
 * after the graph changes. disambiguateTerms uses the same links to strip a shared term from every
 * other concept holding it. The static comparators order concepts by these counts, breaking ties
 * by name.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The CBG concept node
 * 
 */
public class SkosConcept extends Node {

	private final static Logger logger = LogManager.getLogger(SkosConcept.class.getName());

	/**
	 * Which type of copy is used
	 * 
	 */
	public enum CopyType {
		SHALLOW, TERMS
	};

	/**
	 * A comparator by descending number of recursive specifics. Used in sorting nodes
	 */
	public static final Comparator<SkosConcept> DESC_R_HAS_SPE_COMPARATOR = new Comparator<SkosConcept>() {
		@Override
		public int compare(SkosConcept t1, SkosConcept t2) {

			// Larger recursive-specific counts sort first: with counts 5 and 3, compare(5, 3)
			// returns -1, so the node with 5 comes first.
			if (t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics()) {
				return 1;
			} else if (t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics()) {
				return -1;
			}

			// Equal counts fall back to the name's natural String order, so the sort is
			// deterministic for distinct names.
			return t1.getName().compareTo(t2.getName());
		}
	};

	/**
	 * A comparator by ascending number of recursive specifics. Used in sorting nodes
	 */
	public static final Comparator<SkosConcept> DESC_R_HAS_COOC_COMPARATOR = new Comparator<SkosConcept>() {
		@Override
		public int compare(SkosConcept t1, SkosConcept t2) {

			if (t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics()) {
				return 1;
			} else if (t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics()) {
				return -1;
			}

			return t1.getName().compareTo(t2.getName());
		}
	};

	/**
	 * A comparator for the recursive count of attested terms. Used in sorting nodes
	 */
	public static final Comparator<SkosConcept> DESC_R_ATTESTED_TERM_COMPARATOR = new Comparator<SkosConcept>() {
		@Override
		public int compare(SkosConcept t1, SkosConcept t2) {

			if (t1.getNbRecursiveAttestedTerms() < t2.getNbRecursiveAttestedTerms()) {
				return 1;
			} else if (t1.getNbRecursiveAttestedTerms() > t2.getNbRecursiveAttestedTerms()) {
				return -1;
			}

			return t1.getName().compareTo(t2.getName());
		}
	};

	/**
	 * A comparator for the attested terms. Used in sorting nodes
	 */
	public static final Comparator<SkosConcept> DESC_ATTESTED_TERM_COMPARATOR = new Comparator<SkosConcept>() {
		@Override
		public int compare(SkosConcept t1, SkosConcept t2) {

			// Each call recounts the terms with getNbAttestedTerms, so sorting a large list costs
			// a pass over both concepts' terms per comparison.
			int a1 = t1.getNbAttestedTerms();
			int a2 = t2.getNbAttestedTerms();

			if (a1 < a2) {
				return 1;
			} else if (a1 > a2) {
				return -1;
			}

			return t1.getName().compareTo(t2.getName());
		}
	};

	/**
	 * Term membership depends on SkosTerm's equals and hashCode; the initial capacity of 1 keeps
	 * small concepts cheap.
	 */
	private Set<SkosTerm> terms = new HashSet<SkosTerm>(1);
	/**
	 * A value of -1 marks the recursive total as not yet computed; getNbRecursiveAttestedTerms
	 * recomputes it lazily.
	 */
	private int nbRecursiveAttestedTerms = -1;

	public SkosConcept(String name) {
		super(name);
	}

	public SkosConcept(SkosConcept concept) {
		super(concept);
	}

	@Override
	public void createHelperImage() {
	}

	@Override
	public AbstractSPSSMLDescriptorBean getHelperImage() {
		return null;
	}

	public Set<SkosTerm> getTerms() {
		return terms;
	}

	public int getNbTerms() {
		return terms.size();
	}

	/**
	 * Adds a term and links this concept to it
	 * 
	 * @param term
	 * @return
	 */
	public boolean addTerm(SkosTerm term) {
		// The concept is registered on the term even when the set already holds an equal term, in
		// which case this returns false.
		term.addConcept(this);
		return terms.add(term);
	}

	public SkosTerm getDisplayTerm() {
		if (terms != null && !terms.isEmpty()) {
			// With more than one term, the result is whichever term the HashSet iterates first,
			// not a chosen one; with no terms it is null.
			return terms.iterator().next();
		}
		return null;
	}

	public boolean addOrReplaceTerm(SkosTerm term) {
		term.addConcept(this);
		// HashSet.add keeps an existing equal element, so removing first makes the new instance
		// the one stored.
		terms.remove(term);
		return terms.add(term);
	}

	public boolean removeTerm(SkosTerm term) {
		if (term.getForm().equals("memory")) {
			int i = 0;
		}
		// Unlinks both sides; returns false if this concept did not hold the term.
		term.removeConcept(this);
		return terms.remove(term);
	}

	@Override
	public String getName() {
		// An unset name is rebuilt on every call from the term names joined by '_', so its order
		// follows set iteration.
		return (name == null) ? generateName() : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEmpty() {
		return getNbTerms() == 0;
	}

	private String generateName() {
		StringBuilder sb = new StringBuilder();
		boolean start = true;
		for (SkosTerm term : getTerms()) {
			if (start) {
				start = false;
			} else {
				sb.append('_');
			}
			sb.append(term.getName());
		}
		return sb.toString();
	}

	public boolean hasTermWithForm(String form) {
		for (SkosTerm term : getTerms()) {
			if (term.getName().equals(form)) {
				return true;
			}
		}
		return false;
	}

	public Set<SkosTerm> getAttestedTerms() {
		Set<SkosTerm> attTerms = new HashSet<SkosTerm>();
		for (SkosTerm term : terms) {
			if (term.getNbD() > 0) {
				attTerms.add(term);
			}
		}
		return attTerms;
	}

	public int getNbAttestedTerms() {
		int nbAttestedTerms = 0;
		for (SkosTerm term : getTerms()) {
			if (term.getNbD() > 0) {
				nbAttestedTerms++;
			}
		}
		return nbAttestedTerms;
	}

	/**
	 * The first term seeds the result, so a non-empty concept never yields null; a later term
	 * replaces it only on a strictly higher count, so with counts 0 and 0 the first-iterated term
	 * wins.
	 */
	public SkosTerm getMostAttestedTerm() {
		int maxNbDocs = 0;
		SkosTerm mostAttested = null;
		int i = 0;
		for (SkosTerm term : getTerms()) {
			if (i++ == 0) {
				// No null concepts
				mostAttested = term;
			}
			if (term.getNbD() > maxNbDocs) {
				mostAttested = term;
				maxNbDocs = term.getNbD();
			}
		}
		return mostAttested;
	}

	public boolean hasAttestedTerms() {
		for (SkosTerm term : getTerms()) {
			if (term.getNbD() > 0) {
				return true;
			}
		}
		return false;
	}

	public int getNbRecursiveAttestedTerms() {
		if (nbRecursiveAttestedTerms < 0) {
			computeNbRecursiveAttestedTerms(new HashSet<SkosConcept>());
		}
		return nbRecursiveAttestedTerms;
	}

	/**
	 * The visited set stops cycles among specifics. The own count is stored before recursing, so a
	 * cycle back here reads a partial non-negative value instead of starting a fresh computation.
	 */
	public void computeNbRecursiveAttestedTerms(Set<SkosConcept> visited) {
		if (visited.contains(this)) {
			return;
		}
		visited.add(this);
		int nbRecursiveAttestedTerms = getNbAttestedTerms();
		this.nbRecursiveAttestedTerms = nbRecursiveAttestedTerms;
		for (Node specific : getSpecifics()) {
			// Every specific is assumed to be a SkosConcept; any other node type fails this cast.
			SkosConcept specificNode = (SkosConcept) specific;
			specificNode.computeNbRecursiveAttestedTerms(visited);
			nbRecursiveAttestedTerms += specificNode.getNbRecursiveAttestedTerms();
			// An int sum that wraps negative is clamped to Integer.MAX_VALUE rather than
			// propagating a negative total.
			if (nbRecursiveAttestedTerms < 0) {
				nbRecursiveAttestedTerms = Integer.MAX_VALUE;
			}
		}
		this.nbRecursiveAttestedTerms = nbRecursiveAttestedTerms;
	}

	public void resetRecursiveAttestedTerms() {
		nbRecursiveAttestedTerms = -1;
	}

	public Set<SkosTerm> getUnambiguousTerms() {
		Set<SkosTerm> unambiguousTerms = new HashSet<SkosTerm>();
		for (SkosTerm term : getTerms()) {
			// Terms linked only to this concept, or to no concept, count as unambiguous.
			if (term.getNbConcepts() < 2) {
				unambiguousTerms.add(term);
			}
		}
		return unambiguousTerms;
	}

	/**
	 * Removes this concept's terms from the other concepts sharing them
	 * 
	 * @param onlyAttestedTerms -
	 *            only disambiguate terms that are attested
	 * @return the number of term senses removed
	 */
	public int disambiguateTerms(boolean onlyAttestedTerms) {

		int nbTermsDisambiguated = 0;
		for (SkosTerm skosTerm : getTerms()) {
			boolean isAttested = skosTerm.getNbD() > 0;
			if (onlyAttestedTerms && !isAttested) {
				continue;
			}
			// Example: a term held by A, B and C, disambiguated from A, is removed from B and C,
			// adding 2 to the count.
			if (skosTerm.getNbConcepts() > 1) {
				// Other senses are collected first, so the term's concept collection is not
				// modified while it is being iterated; removal only touches the other concepts'
				// term sets, never this one's.
				Set<SkosConcept> unwantedSenses = new HashSet<SkosConcept>();
				for (SkosConcept sense : skosTerm.getConcepts()) {
					if (!equals(sense)) {
						unwantedSenses.add(sense);
					}
				}
				if (isAttested) {
					logger.debug(this + " Term:" + skosTerm.getName() + " :retained sense:" + this);
				}
				for (SkosConcept unwantedSense : unwantedSenses) {
					if (isAttested) {
						logger.debug(this + "\t removed sense:" + unwantedSense);
					}
					unwantedSense.removeTerm(skosTerm);
					nbTermsDisambiguated++;
				}
			}
		}
		return nbTermsDisambiguated;
	}

	/********* Debugging methods ********************/

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append('{');
		int i = 0;
		for (SkosTerm term : terms) {
			if (i++ > 0) {
				sb.append(',');
			}
			sb.append(term.name);
			// Any count from zero up is shown, so an unattested term with count 0 prints as "(0)".
			if (term.getNbD() > -1) {
				sb.append(' ');
				sb.append("(");
				sb.append(term.getNbD());
				sb.append(")");
			}
		}
		sb.append('}');
		return sb.toString();
	}

	public String toStringShowAttestedTerms() {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append('{');
		int i = 0;
		for (SkosTerm term : terms) {
			if (i++ > 0) {
				sb.append(',');
			}
			// Attested terms are upper-cased with their count, e.g. "car" with count 3 becomes
			// "CAR (3)".
			if (term.getNbD() > 0) {
				sb.append(term.name.toUpperCase());
				sb.append(" (");
				sb.append(term.getNbD());
				sb.append(')');
			} else {
				sb.append(term.name);
			}
		}
		sb.append('}');
		return sb.toString();
	}


	/**
	 * Concept nodes give fixed answers here: never multi- or mono-constituent, never previously
	 * assigned, and never assignable as a category descriptor.
	 */
	@Override
	public boolean isMultiConstituent() {
		return false;
	}


	@Override
	public boolean isMonoConstituent() {
		return false;
	}


	@Override
	public boolean isOldlyAssigned() {
		return false;
	}


	@Override
	public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext rTaxBuilder, boolean bCheckUsability) {
		return false;
	}


	@Override
	public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext rTaxBuilder) {
		return false;
	}


	@Override
	KindOfNode getKindOfNode() {
		return null;
	}
}

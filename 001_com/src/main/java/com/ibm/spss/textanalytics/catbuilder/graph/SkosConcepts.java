/*
 * Holds concept nodes keyed by form, creating missing ones on lookup, and recomputes recursive
 * attested-term counts by resetting every concept before traversing each one.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The CBG concept node repository.
 * 
 */
public class SkosConcepts extends Nodes<SkosConcept> {

	@Override
	public SkosConcept getOrCreate(String form) {
		SkosConcept cpt = get(form);
		if (cpt == null) {
			cpt = new SkosConcept(form);
			add(cpt);
		}
		return cpt;
	}

	public void computeNbRecursiveAttestedTerms() {
		resetNbRecursiveAttestedTerms();
		// One visited set is shared by the whole loop rather than created per concept.
		Set<SkosConcept> visited = new HashSet<SkosConcept>();
		for (SkosConcept concept : nodeList) {
			concept.computeNbRecursiveAttestedTerms(visited);
		}
	}

	private void resetNbRecursiveAttestedTerms() {
		for (SkosConcept concept : nodeList) {
			concept.resetRecursiveAttestedTerms();
		}
	}

	/**
	 * Returns the node list as typed SkosConcept
	 * 
	 */
	public List<SkosConcept> getNodeList() {
		// Returns the field itself, so changes to the list affect the repository.
		return nodeList;
	}

}

package com.ibm.spss.textanalytics.clusterbuilder;

/**
 * A cluster element that is only a term form.
 */
public class ClusterElement_Term extends ClusterElement {

	private final String term;

	public ClusterElement_Term(String term) {
		super();
		this.term = term;
	}

	@Override
	public String getForm() {
		return term;
	}

	/**
	 * @return the negated number of words, as a lead term gives its negated number of components: shorter terms are more central
	 */
	@Override
	public int getSpecificCentralityCriteria() {
		return -term.trim().split("\\s+").length;
	}

	@Override
	public int hashCode() {
		return term.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return term.equals(((ClusterElement_Term) obj).term);
	}
}

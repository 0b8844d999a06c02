/*
 * Wraps a lead term as a cluster element and passes form and centrality requests through to it.
 * Equality and hashing look only at the lead term, so two elements in different clusters can still
 * be equal.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;

public class ClusterElement_LeadTerm extends ClusterElement {

	private LeadTerm leadTerm;

	public ClusterElement_LeadTerm( LeadTerm leadTerm) {
		super();
		this.leadTerm = leadTerm;
	}

	/**
	 * Sets the inherited cluster field directly, so the element knows its cluster from the start.
	 */
	public ClusterElement_LeadTerm(final Cluster cluster, LeadTerm leadTerm) {
		super();
		this.cluster = cluster;
		this.leadTerm = leadTerm;
	}

	public void setLeadTerm(LeadTerm leadTerm) {
		this.leadTerm = leadTerm;
	}


	public LeadTerm getLeadTerm() {
		return leadTerm;
	}


	@Override
	public String getForm() {
		// Needs a non-null lead term, or this call throws NullPointerException.
		return leadTerm.getForm();
	}

	@Override
	public int getSpecificCentralityCriteria() {
		return leadTerm.getSpecificCentralityCriteria();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null lead term hashes to 31 * 1 + 0 = 31.
		result = prime * result
				+ ((leadTerm == null) ? 0 : leadTerm.hashCode());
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
		// Comparing exact classes means a subclass instance is never equal to this one.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ClusterElement_LeadTerm other = (ClusterElement_LeadTerm) obj;
		if (leadTerm == null) {
			if (other.leadTerm != null) {
				return false;
			}
		} else if (!leadTerm.equals(other.leadTerm)) {
			return false;
		}
		return true;
	}



}

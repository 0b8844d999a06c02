/*
 * Abstract vertex of the term graph: a form, a pointer to its owning cluster, and an association
 * count and weight that incrementInternalAssoc raises for each internal link.
 * BY_DECREASING_CENTRALITY orders elements by these values to choose a cluster's most central
 * element.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import java.util.Comparator;

public abstract class ClusterElement
	{
	public abstract String getForm();

	protected Cluster cluster;
	/**
	 * Number of internal links touching this element; internalAssocWeight sums their values.
	 */
	protected int nbAssoc = 0;
	protected int internalAssocWeight = 0;

	public void setCluster(Cluster pCluster)
		{
		this.cluster = pCluster;
		}

	public Cluster getCluster()
		{
		return cluster;
		}

	public int getNbAssoc()
		{
		return nbAssoc;
		}

	public int getInternalAssocWeight()
		{
		return internalAssocWeight;
		}

	public void setNbAssoc(int nbAssoc)
		{
		this.nbAssoc = nbAssoc;
		}

	public void setInternalAssocWeight(int internalAssocWeight)
		{
		this.internalAssocWeight = internalAssocWeight;
		}

	public boolean belongsTo(Cluster cluster)
		{
		// Requires setCluster first, since a null cluster makes this throw NullPointerException.
		return this.cluster.equals(cluster);
		}

	public void incrementInternalAssoc(int weightIncrement)
		{
		nbAssoc++;
		internalAssocWeight += weightIncrement;
		}

	/**
	 * Third-level tie-break in the comparator; larger values sort earlier.
	 */
	public abstract int getSpecificCentralityCriteria();

	@Override
	// element : can be a token or a term
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();

	/**
	 * Most associations first, then higher weight, then higher specific criterion, then form in
	 * ascending order: 3 links beats 2; with both at 2, weight 10 beats 7.
	 */
	public static final Comparator<ClusterElement> BY_DECREASING_CENTRALITY = new Comparator<ClusterElement>()
		{
		public int compare(ClusterElement pEle1, ClusterElement pEle2)
			{
			int nbIntLinks1 = pEle1.getNbAssoc();
			int nbIntLinks2 = pEle2.getNbAssoc();
			if (nbIntLinks1 != nbIntLinks2)
				return nbIntLinks1 > nbIntLinks2 ? -1 : 1;
			// if identical : IntLinksWeights
			int weight1 = pEle1.getInternalAssocWeight();
			int weight2 = pEle2.getInternalAssocWeight();
			if (weight1 != weight2)
				return weight1 > weight2 ? -1 : 1;
			// if identical : specific criterias
			int val1 = pEle1.getSpecificCentralityCriteria();
			int val2 = pEle2.getSpecificCentralityCriteria();
			if (val1 != val2)
				return val1 > val2 ? -1 : 1; // decreasing centrality
			return pEle1.getForm().compareTo(pEle2.getForm());
			}
		};

	@Override
	public String toString()
		{
		return getForm();
		}
	}

package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Clusters {

	protected List<Cluster> nodeList;
	protected Map<String,Cluster> nodeMap;

	private boolean sorted = false;

	public Clusters() {
		nodeList = new ArrayList<Cluster>();
		nodeMap = new HashMap<String,Cluster>();
	}
	public Clusters(int reserve) {
		nodeList = new ArrayList<Cluster>(reserve);
		nodeMap = new HashMap<String,Cluster>(reserve);
	}

	/**
	 * Create a cluster (with name computed from the name of element)
	 * @param clusterElement corresponds to the initial Cluster element
	 * @return
	 */
	public Cluster create(ClusterElement clusterElement) {
		Cluster cluster = new Cluster();
		cluster.setSeed(clusterElement);
		cluster.addClusterElt(clusterElement);
		add(cluster);
		return cluster;
	}

	/**
	 * Create a Cluster from a ClusterInfo; clusters are not added to the structure (use add)
	 * @param clusterInfo
	 * @return
	 * @throws ClusterBuilderException
	 */
	public Cluster create(ClusterInfo clusterInfo) throws ClusterBuilderException {

		String name = clusterInfo.getName();
		Cluster cluster = get(name);
		if (cluster != null) {
			throw new ClusterBuilderException("Cluster with name "
					+ name + " exists already");
		}

		cluster = new Cluster();
		cluster.name = name;
		cluster.iSaturation = clusterInfo.getThreshold();
		cluster.internalLinks = new ArrayList<ClusterLink>();

		for (int i=0; i < clusterInfo.getInternalLinkSourceTerms().size();i++) {
		    String sourceTerm = (String) clusterInfo.getInternalLinkSourceTerms().get(i);
		    String targetTerm = (String) clusterInfo.getInternalLinkTargetTerms().get(i);
		    String value = (String) clusterInfo.getInternalLinkValues().get(i);

			ClusterElement source = cluster.getOrCreate(sourceTerm);
			ClusterElement target = cluster.getOrCreate(targetTerm);

			ClusterLink link = new ClusterLink(source, target);
			link.setiValue(Integer.parseInt(value));
			cluster.internalLinks.add(link);
		}

		int nbExternalLinks = clusterInfo.getExternalLinkSourceTerms().size();
		if (nbExternalLinks > 0) {
			cluster.externalLinks = new ArrayList<ClusterLink>();
			for (int i=0;i < nbExternalLinks; i++) {
			    String sourceTerm = (String) clusterInfo.getExternalLinkSourceTerms().get(i);
			    String targetTerm = (String) clusterInfo.getExternalLinkTargetTerms().get(i);
			    String value = (String) clusterInfo.getExternalLinkValues().get(i);

				ClusterElement source = cluster.getOrCreate(sourceTerm);

				// the source of the external link is within this cluster
			    String srcClusterName = clusterInfo.getName();
				Cluster srcCluster = srcClusterName.equals(cluster.getName()) ? cluster : get(srcClusterName);
				source.setCluster(srcCluster);

				ClusterElement target = cluster.getOrCreate(targetTerm);

			    String trgClusterName = (String) clusterInfo.getExternalLinkTargetClusterNames().get(i);

				Cluster trgCluster = trgClusterName.equals(cluster.getName()) ? cluster : get(trgClusterName);

				target.setCluster(trgCluster);

				ClusterLink link = new ClusterLink(source, target);
				link.setiValue(Integer.parseInt(value));
				cluster.externalLinks.add(link);
			}
		}
		return cluster;
	}

	/**
	 * Add a Node to a structure
	 * @param node
	 * @return
	 */
	public boolean add(Cluster node) {
		nodeMap.put(node.getName(), node);
		return nodeList.add(node);
	}

	/**
	 * Add a structure
	 * @param clusters
	 */
	public void add(Clusters clusters) {
		for (Cluster cluster : clusters.nodeList) {
			add(cluster);
		}
	}

	/**
	 * Remove a node
	 * @param node
	 * @return
	 */
	public boolean remove(Cluster node) {
		nodeMap.remove(node.getName());
		return nodeList.remove(node);
	}
	/**
	 * Remove all nodes
	 */
	private void clear() {
		nodeMap.clear();
		nodeList.clear();
    }

	/**
	 * Delete a node
	 * @param node
	 * @return
	 */
	public boolean delete(Cluster node) {
		if (remove(node)) {
			node = null;
			return true;
		}
		return false;
	}

	/**
	 * Get a node by index
	 * @param i
	 * @return
	 */
	public Cluster get(int i) {
		return nodeList.get(i);
	}

	/**
	 * Get a node given its name
	 * @param form
	 * @return
	 */
	public Cluster get(String form) {
		return nodeMap.get(form);
	}

	/**
	 * Merge two clusters
	 * @param toNode
	 * @param fromNode
	 * @param linkValue
	 * @param params
	 * @return
	 */
	public Cluster merge(Cluster toNode, Cluster fromNode, int linkValue,
			ClusterBuilderAPI.ClusterParams params) {
		Cluster merged = toNode.merge(fromNode, linkValue, params);
		remove(fromNode);
		return merged;
	}

	/**
	 * Check whether it is OK to merge two clusters.
	 * It is not OK if one of them is saturated, or the merged cluster would be over-saturated
	 * @param pClu1
	 * @param pClu2
	 * @param params
	 * @return
	 */
	public boolean weCanMerge(Cluster pClu1, Cluster pClu2, ClusterBuilderAPI.ClusterParams params) {
		assert(pClu1 != pClu2);
		if (pClu1.isSaturated())
			return false;
		if (pClu2.isSaturated())
			return false;
		return !mergedClusterWouldBeOverSaturated(pClu1, pClu2, params);
	}

	boolean mergedClusterWouldBeOverSaturated(Cluster pClu1, Cluster pClu2,	ClusterBuilderAPI.ClusterParams params) {
		if ((pClu1.getNbClusterElements() + pClu2.getNbClusterElements())
				> params.getMaxClusterElements()) {
			return true;
		}

		Cluster.LinkCount linkCount = pClu1.countNbLinksAfterMerge(pClu2);
		if (linkCount.nbInternalLinksInUnion > params.getMaxInternalLinks())
			return true;

		if (linkCount.nbExternalLinksInUnion > params.getMaxExternalLinks())
			return true;

		return false;
	}
	/**
	 * Number of clusters
	 * @return
	 */
	public int size() {
		return nodeList.size();
	}

	/**
	 * iterator
	 * @return
	 */
	public Iterator<Cluster> iterator() {
		return nodeList.iterator();
	}

	int sortNodes(ClusterBuilderAPI.ClusterParams params) {
		List<Cluster> sortedNodeList = new ArrayList<Cluster>();
		int nbClustered=0, nbUnClustered=0;

		for (Cluster pClu : this.nodeList) {

			// The clusters that are kept
			if (pClu.getNbClusterElements() < params.getMinClusterElements()) {
				nbUnClustered += pClu.getNbClusterElements();
				continue;
			}
			nbClustered += pClu.getNbClusterElements();
			sortedNodeList.add(pClu);
		}

		for (Cluster pClu : sortedNodeList) {
			pClu.sortClusterElements();
			pClu.computeName();
			pClu.computeQualityValue();
		}

		Collections.sort(sortedNodeList, Cluster.BY_DESCENDING_QUALITY);

		clear();
		for (Cluster clus : sortedNodeList) {
			add(clus);
		}

		return nbClustered;
	}

	/**
	 * Retrieves the equivalent SPSSML object
	 */
	public SPSSMLLexGroupBean toSpssml() {
		SPSSMLLexGroupBean spssmlLexGroupBean = new SPSSMLLexGroupBean();
		spssmlLexGroupBean.setRole("CLUSTERS");
		spssmlLexGroupBean.setElem("cluster");

		Iterator<Cluster> iter = this.iterator();

		while (iter.hasNext()) {
			Cluster cluster = iter.next();

            spssmlLexGroupBean.addCluster(cluster.toSpssml());
		}
		return spssmlLexGroupBean;
	}
}

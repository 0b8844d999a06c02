package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.StorageException;

import java.util.Iterator;

/**
 * Interface for reading clusters
 *
 */
public interface ClusterReader {
	public void open() throws StorageException;
	public void close() throws StorageException;

	public Iterator<ClusterInfo>getClusters() throws StorageException;
	public Iterator<String> getClusterNames() throws StorageException;
	public ClusterInfo getCluster(String clusterName) throws StorageException;
	public Boolean getSaturation(String clusterName) throws StorageException;

	/**
	 * Get the number of the clusters
	 */
	public int getNbClusters() throws StorageException;

	/**
	 * Get the cluster to which a term belongs
	 * @param term
	 * @return a ClusterInfo object
	 * @throws StorageException
	 */
	public ClusterInfo getClusterForInternalTerm(String term) throws StorageException;
}

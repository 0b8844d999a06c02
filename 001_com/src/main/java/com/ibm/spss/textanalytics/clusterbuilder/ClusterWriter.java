/*
 * Declares the storage operations for cluster records: open, write, update or delete by id or
 * term, delete all, and close, each able to throw StorageException.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.StorageException;

import org.apache.lucene.index.IndexWriterConfig;

/**
 * Interface for writing clusters
 *
 */
public interface ClusterWriter {
	public void open() throws StorageException;
	/**
	 * The mode is Lucene's choice of creating, appending to, or creating-or-appending the index.
	 */
	public void open(IndexWriterConfig.OpenMode openMode) throws StorageException;
	public void close() throws StorageException;

	public void write(ClusterInfo clusterInfo) throws StorageException;
	public void deleteAll() throws StorageException;
	public void delete(String term) throws StorageException;
	public void deleteById(String id) throws StorageException;
	public void updateById(String id, ClusterInfo clusterInfo) throws StorageException;
}

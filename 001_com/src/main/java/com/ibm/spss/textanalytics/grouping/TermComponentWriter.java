/*
 * Write-side contract that stores each term with its component list between open and close calls.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.StorageException;

import java.util.List;

public interface TermComponentWriter {

	public void open() throws StorageException;

	public void close() throws StorageException;

	public void write(String term, List<String> lcomps) throws StorageException;

}

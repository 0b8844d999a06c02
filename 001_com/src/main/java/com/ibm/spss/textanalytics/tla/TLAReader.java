/*
 * Reads TLA matches: open, then call getTlaMatches with a string as needed, then close; failures
 * are reported as StorageException.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;

import java.util.List;

public interface TLAReader {

	public abstract void open() throws StorageException;

	public abstract void close() throws StorageException;

	public abstract List<TLAInfo> getTlaMatches(String s) throws StorageException;

}

package com.ibm.spss.textanalytics;

import org.apache.lucene.store.RAMOutputStream;

/**
 * Writes a RAMFileSerializable, with the checksum Lucene's codecs need (Lucene's RAMOutputStream does the work; it
 * makes its own resource description from the name).
 */
public class RAMOutputStreamSerializable extends RAMOutputStream {

	public RAMOutputStreamSerializable(RAMFileSerializable file, String resourceDescription, String name) {
		super(name, file, true);
	}
}

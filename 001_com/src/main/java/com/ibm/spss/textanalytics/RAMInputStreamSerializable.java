package com.ibm.spss.textanalytics;

import java.io.IOException;

import org.apache.lucene.store.RAMInputStream;

/**
 * Reads a RAMFileSerializable (Lucene's RAMInputStream does the work).
 */
public class RAMInputStreamSerializable extends RAMInputStream {

	public RAMInputStreamSerializable(String name, RAMFileSerializable file) throws IOException {
		super(name, file);
	}
}

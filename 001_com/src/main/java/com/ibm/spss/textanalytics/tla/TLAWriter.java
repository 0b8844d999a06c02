/*
 * Contract for writers that index extraction results one document at a time between open and
 * close, with delete and a running count of indexed elements.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.XtrResult;

import java.io.IOException;

public interface TLAWriter {
	
	public void open() throws IOException;
	
	public void close() throws IOException;

	@Deprecated
	public void indexOneDoc(XtrResult xtrResult, String docId, String userdocId) throws IOException;

	public void indexOneDoc(XtrResult xtrResult, Long docId, String userdocId, String docContent) throws IOException;
	
	public long getTotalElemIndexed();
	
	public void delete() throws IOException;

}

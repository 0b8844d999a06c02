/*
 * Contract for writers that open a store, index extraction results one document at a time, report
 * how many elements they indexed, and delete their storage.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.XtrResult;

import java.io.IOException;

public interface ExtractionWriter {

	public void open() throws IOException;

	public void close() throws IOException;
	
	/*
	 * use indexOneDoc(XtrResult xtrResult, Long taDocId, String userdocId, String docContent) instead.
	 */
	@Deprecated
	public void indexOneDoc(XtrResult xtrResult, String taDocId, String docContent) throws IOException;

	public void indexOneDoc(XtrResult xtrResult, Long taDocId, String userdocId, String docContent) throws IOException;

	public long getTotalElemIndexed();
	
	public void delete() throws IOException;
}

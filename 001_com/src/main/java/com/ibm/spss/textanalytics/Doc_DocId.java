package com.ibm.spss.textanalytics;

import org.apache.lucene.document.Document;

/**
 * An internal object to link a Lucene Document with its DocID
 * 
 *
 */
public class Doc_DocId
{
	public Document doc;
	public int docId;

    public Doc_DocId() {}
	
	public Doc_DocId(Document doc, int docId)
	{
		super();
		this.doc = doc;
		this.docId = docId;
	}
}

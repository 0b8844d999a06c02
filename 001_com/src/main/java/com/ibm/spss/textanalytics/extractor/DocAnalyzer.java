package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;

import java.util.ArrayList;
import java.util.List;

public abstract class DocAnalyzer {
	
	private List<Integer> lTextLengths = new ArrayList<Integer>();
	private String docText = "";

	public DocAnalyzer() {
		
	}
	
	public String getDocText() {
		return docText;
	}

	public void addAnalysis(String docText) {
		lTextLengths.add(Integer.valueOf(docText.length()));
		this.docText += docText;
	}
		
	/**
	 * Note: the length of a String is the number of CHARS in UTF16 format,
	 * NOT the number of UNICODE code points in the text.
	 */
	public List<Integer> getDetaggedParagraphOffsets() {
		List<Integer> result = new ArrayList<Integer>();
		result.add(Integer.valueOf(0));
		int currentOffset = 0;
		for(Integer textLength : lTextLengths) {
			currentOffset += textLength.intValue();
			result.add(Integer.valueOf(currentOffset));
		}
		return result;
	}
	
	public abstract void addAnalysis(String textWithTags, String taDocId, String userDocId, StructuredTextApplier structTextApplier) throws ExtractorException;
	public abstract XtrResult getResult();
}

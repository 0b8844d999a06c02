/*
 * Runs the NTT Data engine on each document passed to addAnalysis, using the text analyzer's sense
 * mode, and keeps every engine result in a list; getResult wraps that list with the latest
 * language and structured text applier.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.DocAnalyzer;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;

import java.util.ArrayList;
import java.util.List;

/**
 * TextAnalytics engine Java API
 * 
 * 
 */
public class DocAnalyzerNttData extends DocAnalyzer {
	/**
	 * Overwritten by each addAnalysis call, so getResult sees only the last document's language.
	 */
	private String docLang = "jp";
	private StructuredTextApplier structuredTextApplier;
	private TextAnalyzerNttData textAnalyzer;
	/**
	 * Grows with each successful addAnalysis call on this instance.
	 */
	private List<NttDataEngineResult> lNttDataResults = new ArrayList<NttDataEngineResult>();
	
	public DocAnalyzerNttData(TextAnalyzerNttData textAnalyzer){
		this.textAnalyzer = textAnalyzer;
	}
	
	public TextAnalyzerNttData getTextAnalyzer() {
		return this.textAnalyzer;
	}


	@Override
	public void addAnalysis(String docId, String docLang, String cleansedtext, StructuredTextApplier structuredTextApplier) throws ExtractorException {
		super.addAnalysis(cleansedtext);
		this.docLang = docLang;
		this.structuredTextApplier = structuredTextApplier;
		try {
			// Any exception here is rethrown as ExtractorException and no result is added.
			NttDataEngineResult nttDataResult = textAnalyzer.getNttDataEngine().execute(cleansedtext, getTextAnalyzer().getSenseMode(), false);
			addNttDataResult(nttDataResult);
		} catch (Exception e) {
			throw new ExtractorException(e);
		}
	}

	@Override
	public XtrResult getResult() {
		return new XtrResultNttData(docLang, lNttDataResults, structuredTextApplier, this);
	}

	private void addNttDataResult(NttDataEngineResult nttDataResult) {
		this.lNttDataResults.add(nttDataResult);
	}
}

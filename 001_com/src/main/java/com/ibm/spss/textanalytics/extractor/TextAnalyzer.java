/*
 * Abstract base that keeps the SPSSTextExtractor context given at construction; subclasses create
 * DocAnalyzer instances and release their own resources.
 */
package com.ibm.spss.textanalytics.extractor;

public abstract class TextAnalyzer {
	private SPSSTextExtractor xtrContext;
	
	public TextAnalyzer( SPSSTextExtractor xtrContext) {
		setXtrContext(xtrContext);
	}
	
	public SPSSTextExtractor getXtrContext() {
		return xtrContext;
	}

	public void setXtrContext(SPSSTextExtractor xtrContext) {
		this.xtrContext = xtrContext;
	}

	public abstract void release() throws ExtractorException;

	public abstract DocAnalyzer createDocAnalyzer();
}

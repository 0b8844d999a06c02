package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;

import java.io.InputStream;

/**
 * Defines internal structure that supports scoring processing.
 * 
 */
public abstract class TextScorerImpl extends SPSSTextExtractor {

	/**
	 * Read data for each new scoring save it in this property
	 */
	protected InputStream inputStream;

	public abstract int load() throws ExtractorException;

	public abstract int unload() throws ExtractorException;

	public abstract ScoreResult scoreOneDocument(String docId, String text, String language, String format);

	public TextScorerImpl() {
		setIndexingMode(true);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setScoringParameter(SPSSScoringParameter scoringParameter) {
		this.scoringParameter = scoringParameter;
	}

	public SPSSScoringParameter getScoringParameter() {
		return scoringParameter;
	}

	// scoring parameter of the current document scoring
	protected SPSSScoringParameter scoringParameter = new SPSSScoringParameter();

}

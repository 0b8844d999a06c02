/*
 * Builds preset parameter sets for the word normalizer: a small-corpus preset and a large-corpus
 * preset that differ only in whether the suffix stripper uses go words. The language overloads
 * start from a preset and turn compound splitting on for German and Japanese and off for every
 * other language, and also raise the split minimum component length to 2 for Japanese. Each
 * factory call builds a new WordNormalizerParams, while the two constants each hold one instance
 * built when the class loads.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;

public class WordNormalizerParamsSupplier {

	private WordNormalizerParamsSupplier () {

	}
	
	public static final WordNormalizerParams SMALL_CORPUS_PARAMS =  createSmallCorpusParams();

	public static final WordNormalizerParams LARGE_CORPUS_PARAMS =  createLargeCorpusParams();

	
	/**
	 * Builds the small-corpus preset, then sets compound splitting from the language, so the flag
	 * is always overwritten, with true only for de and ja.
	 */
	public static WordNormalizerParams createSmallCorpusParams(Language lang) {

		WordNormalizerParams params = createSmallCorpusParams();
		params.options.compoundAnalyser_Split = lang == Language.de || lang == Language.ja;

		// Japanese components must have at least 2 characters before a split is accepted.
		if (lang == Language.ja) params.getCompoundAnalyserSplitParams().MIN_COMPONENT_LENGTH = 2; 
						
		return params	;
	}
	
	
	public static WordNormalizerParams createSmallCorpusParams() {

		// A count of 1 means a single occurrence is enough for every occurrence threshold set
		// below.
		final int  minNbOcc = 1;
		WordNormalizerParams params = new WordNormalizerParams();

		params = new WordNormalizerParams();
		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = minNbOcc;
		params.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = minNbOcc;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;
		
		params.getCompoundAnalyserJoinParams().MIN_COMPONENT_LENGTH = 1;
		// Go words are used here but not in the large-corpus preset; nothing else differs between
		// the two.
		params.getSuffixStripperParams().USE_GO_WORDS = true;
		
		params.getSuffixStripperParams().MIN_NBOCC = minNbOcc;
		params.getSpellCorrectorParams().MIN_NBOCC = minNbOcc;

		return params;
	}
		
	public static WordNormalizerParams createLargeCorpusParams(Language lang) {

		WordNormalizerParams params = createLargeCorpusParams();
		params.options.compoundAnalyser_Split = lang == Language.de || lang == Language.ja;

		if (lang == Language.ja) params.getCompoundAnalyserSplitParams().MIN_COMPONENT_LENGTH = 2; 
						
		return params	;
	}
	
	public static WordNormalizerParams createLargeCorpusParams() {
		
		final int minNbOcc = 1;
		WordNormalizerParams params = new WordNormalizerParams();
				
		params.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = minNbOcc;
		params.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = minNbOcc;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;
		params.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;
		
		params.getCompoundAnalyserJoinParams().MIN_COMPONENT_LENGTH = 1;
		
		// This is the only setting that differs from the small-corpus preset.
		params.getSuffixStripperParams().USE_GO_WORDS = false;
		
		params.getSuffixStripperParams().MIN_NBOCC = minNbOcc;
		params.getSpellCorrectorParams().MIN_NBOCC = minNbOcc;

		return params;
	}

	
}

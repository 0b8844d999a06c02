package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.InputStream;

/**
 * Classes utilitaires contenant les paramètres de chaque algorithme.
 */
public class WordNormalizerParams {
	/**
	 * Non-static inner class: each instance holds a reference to its enclosing
	 * WordNormalizerParams, so code outside needs an existing instance to create one (outer.new
	 * Options()). All four switches default to true.
	 */
	public class Options {
		public boolean compoundAnalyser_Split = true;
		public boolean compoundAnalyser_Join = true;
		public boolean suffixStripper = true;
		public boolean spellCorrector = true;
	}
	public Options options = new Options();
	
	/**
	 * Each algorithm keeps its own settings object. Same-named fields such as IGNORE_DIACRITICS or
	 * MIN_NBOCC are independent in each one, so a change must be made in every object that should
	 * see it.
	 */
	SpellCorrectorParams spellCorrectorParams = new SpellCorrectorParams();
	SuffixStripperParams componentLinkerParams = new SuffixStripperParams();
	CompoundAnalyserJoinParams compoundAnalyserJoinParams = new CompoundAnalyserJoinParams();
	CompoundAnalyserSplitParams compoundAnalyserSplitParams = new CompoundAnalyserSplitParams();
	
	public WordNormalizerParams(){		
	}
	
	/**
	 * Field initializers run before this body, so the copy already owns a fresh Options and four
	 * default parameter objects. The body replaces the parameter objects and copies the four flags
	 * into its own Options, so later changes to either instance never reach the other. A null
	 * argument throws NullPointerException.
	 */
	public WordNormalizerParams(WordNormalizerParams wordNormalizerParams){
		// The parameter classes are inner classes, so each copy created here is bound to the new
		// WordNormalizerParams rather than to the source.
		spellCorrectorParams = new SpellCorrectorParams(wordNormalizerParams.spellCorrectorParams);
		componentLinkerParams = new SuffixStripperParams(wordNormalizerParams.componentLinkerParams);
		compoundAnalyserJoinParams = new CompoundAnalyserJoinParams(wordNormalizerParams.compoundAnalyserJoinParams);
		compoundAnalyserSplitParams = new CompoundAnalyserSplitParams(wordNormalizerParams.compoundAnalyserSplitParams);
		options.compoundAnalyser_Split = wordNormalizerParams.options.compoundAnalyser_Split;
		options.compoundAnalyser_Join = wordNormalizerParams.options.compoundAnalyser_Join;
		options.suffixStripper = wordNormalizerParams.options.suffixStripper;
		options.spellCorrector = wordNormalizerParams.options.spellCorrector;
	}
	
	/**
	 * Reads settings from an SPSSML stream and changes only the spell-correction switch and its
	 * minimum word length. The split, join and suffix-stripper switches and every other parameter
	 * keep their current values. Failures while loading the stream surface as
	 * SPSSMLHelperException.
	 */
	public void initWithSPSSML(InputStream inputSpssmlStream) throws SPSSMLHelperException{
		/*
		 * Lecture des paramètres des méta-données SPSSML
		 * Ex : <Param name="FuzzyGrouping" value="1" />
		 */
		ExtractionSettingsHelper xtrSettingsHelper = new ExtractionSettingsHelper( );
		xtrSettingsHelper.loadFromSpssml( inputSpssmlStream );
		// A missing FuzzyGrouping parameter leaves fuzzy false, so loading SPSSML turns spell
		// correction off even though Options defaults it to true. Only the exact string "1" turns
		// it on; "true" or " 1" turns it off.
		boolean fuzzy = false;
		if (xtrSettingsHelper.getParam( ExtractionSettingsHelper.ParamName.FuzzyGrouping ) != null) {
			fuzzy = xtrSettingsHelper.getParam( ExtractionSettingsHelper.ParamName.FuzzyGrouping ).equals("1");
		}
		// Goes through getOptions, so it writes to whatever Options object is currently set,
		// including one shared with another owner through setOptions.
		getOptions().spellCorrector = fuzzy;
		
		/*
		 * Si on a un paramètre indiquant la taille minimale des mots à corriger, alors on le prend en compte
		 * 
		 */
		if (xtrSettingsHelper.getParam( ExtractionSettingsHelper.ParamName.FuzzyGroupingMinChar ) != null) {
			String sGroupingMinChar = xtrSettingsHelper.getParam( ExtractionSettingsHelper.ParamName.FuzzyGroupingMinChar );
			if (sGroupingMinChar != null){
			// A value that is not a decimal int, such as "" or "5.0", makes Integer.parseInt throw
			// NumberFormatException. That exception is unchecked and escapes past the declared
			// SPSSMLHelperException.
			int minWordLenghtForFuzzy=Integer.parseInt(sGroupingMinChar);
			// Only the lower bound is changed and MAX_WORD_LENGTH keeps its value. With defaults,
			// "3" gives a range of 3 to 20 characters, and nothing here keeps the minimum at or
			// below the maximum.
			this.getSpellCorrectorParams().setMIN_WORD_LENGTH(minWordLenghtForFuzzy);
			}
		}		
	}
	
	// GETTERS/SETTERS
	public Options getOptions() {
		// Returns the live object, not a copy; callers change these settings by writing to it.
		return this.options;
	}
	
	/**
	 * Stores the given object as is, so the caller and this instance then share it. After a null
	 * here, initWithSPSSML and any read of the flags throw NullPointerException.
	 */
	public void setOptions(Options options) {
		this.options = options;
	}
	
	public SpellCorrectorParams getSpellCorrectorParams() {
		return spellCorrectorParams;
	}

	public void setSpellCorrectorParams(
			SpellCorrectorParams spellCorrectorParams) {
		this.spellCorrectorParams = spellCorrectorParams;
	}

	public SuffixStripperParams getSuffixStripperParams() {
		// The suffix-stripper parameters live in the field named componentLinkerParams, and
		// toString reports them under that name.
		return componentLinkerParams;
	}

	public void setSuffixStripperParams(
			SuffixStripperParams componentLinkerParams) {
		this.componentLinkerParams = componentLinkerParams;
	}

	public CompoundAnalyserJoinParams getCompoundAnalyserJoinParams() {
		return compoundAnalyserJoinParams;
	}

	public void setCompoundAnalyserJoinParams(
			CompoundAnalyserJoinParams compoundAnalyserJoinParams) {
		this.compoundAnalyserJoinParams = compoundAnalyserJoinParams;
	}

	public CompoundAnalyserSplitParams getCompoundAnalyserSplitParams() {
		return compoundAnalyserSplitParams;
	}

	public void setCompoundAnalyserSplitParams(
			CompoundAnalyserSplitParams compoundAnalyserSplitParams) {
		this.compoundAnalyserSplitParams = compoundAnalyserSplitParams;
	}
	
	// CLASSES INTERNES UTILITAIRES - AlgoParams 
	public class SpellCorrectorParams {
		
		@Override
		public String toString() {
			return "SpellCorrectorParams [IGNORE_DIACRITICS=" + IGNORE_DIACRITICS +"MISPELLINGS_NOT_INCLUDED_IN_GOWORDS="
					+ MISPELLINGS_NOT_INCLUDED_IN_GOWORDS + 
					", ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS="
					+ ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS
					+ ", MAP_USE_STRICT_DIACRITICS=" + MAP_USE_STRICT_DIACRITICS
					+ ", CALCULATE_KEY_FROM_STEM=" + CALCULATE_KEY_FROM_LEMMA
					+ ", MIN_NBOCC=" + MIN_NBOCC + ", MIN_WORD_LENGTH="
					+ MIN_WORD_LENGTH + ", MAX_WORD_LENGTH=" + MAX_WORD_LENGTH
					+ ", MAX_WORD_KEY_DIFF=" + MAX_WORD_KEY_DIFF
					+ ", MIN_NBOCC_UNKNOWN=" + MIN_NBOCC_UNKNOWN
					+ ", USE_LEVENSTEIN=" + USE_LEVENSTEIN + "]";
		}

		/**
		 * The value of the IGNORE_DIACRITICS property is TRUE if accents can be ignored
		 */		
		boolean IGNORE_DIACRITICS = true;
		/**
		 * No getter or setter exists for this field or for CALCULATE_KEY_FROM_LEMMA, so code
		 * outside this package cannot change them from their defaults.
		 */
		boolean MISPELLINGS_NOT_INCLUDED_IN_GOWORDS = true;
		boolean ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS = true;
		/**
		 * 		The value of the USE_STRICT_DIACRITICS property is TRUE if only strict diacritic variants should be enabled as mappings in the resource.
		 * The value of the USE_STRICT_DIACRITICS property is FALSE if both strict and non-strict diacritics variants should be enabled as mappings in the resource.
		 * A strict diacrtic variant is characterized by a mapping from a diacritic character to the same character without accent.
		 * Example: săgeată -> sageată (strict), sagetă (non-strict) 
		 */
		boolean MAP_USE_STRICT_DIACRITICS = false;
		/**
		 * The value of this property is TRUE if the key is a morphological property of the word (stem).
		 * If its value is FALSE, the word itself occurs as key in the dictionary.
		 * The CALCULATE_KEY_FROM_STEM property applies only if TryDictionary is TRUE. 
		 */
		boolean CALCULATE_KEY_FROM_LEMMA = true;
		/**
		 * The value of the MIN_NBOCC property is the minimum number of occurrences that is allowed for a word.
		 */
		int MIN_NBOCC = 1;
		/**
		 * The value of the MIN_WORD_LENGTH property is the minimum word length for which the algorithm is used.
		 */
		int MIN_WORD_LENGTH = 5;
		/**
		 * The value of the MAX_WORD_LENGTH property is the maximum word length for which the algorithm is used.
		 */
		int MAX_WORD_LENGTH = 20;
		/**
		 * The value of the MAX_WORD_KEY_DIFF property is the maximum difference in word length that is allowed between variant and key.
		 */
		int MAX_WORD_KEY_DIFF = 8;
		/**
		 * The value of the MIN_NBOCC_UNKNOWN property is the minimum number of occurrences that is allowed for words that are not in the resource.
		 */
		int MIN_NBOCC_UNKNOWN = 1;
		/**
		 * The value of the USE_LEVENSTEIN property is TRUE if the Levenstein algorithm should be used to determine the distance from a word to a key.
		 * The Levenstein algorithm produces a character-wise plot of the words, using different weights depending on insertions, deletions, resp. replacements. 
		 */
		boolean USE_LEVENSTEIN = true;
		
		// CONSTRUCTORS
		public SpellCorrectorParams(){
			
		}
		
		/**
		 * Copies all eleven settings, so the copy behaves like the source until one of them is
		 * changed.
		 */
		public SpellCorrectorParams(SpellCorrectorParams params){
			ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS = params.ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS;
			CALCULATE_KEY_FROM_LEMMA = params.CALCULATE_KEY_FROM_LEMMA;
			MISPELLINGS_NOT_INCLUDED_IN_GOWORDS = params.MISPELLINGS_NOT_INCLUDED_IN_GOWORDS;
			IGNORE_DIACRITICS = params.IGNORE_DIACRITICS;
			MAP_USE_STRICT_DIACRITICS = params.MAP_USE_STRICT_DIACRITICS;
			MAX_WORD_KEY_DIFF = params.MAX_WORD_KEY_DIFF;
			MAX_WORD_LENGTH = params.MAX_WORD_LENGTH;
			MIN_NBOCC = params.MIN_NBOCC;
			MIN_NBOCC_UNKNOWN = params.MIN_NBOCC_UNKNOWN;
			MIN_WORD_LENGTH = params.MIN_WORD_LENGTH;
			USE_LEVENSTEIN = params.USE_LEVENSTEIN;
		}

		// GETTERS/SETTERS
		public boolean isIGNORE_DIACRITICS() {
			return IGNORE_DIACRITICS;
		}

		public void setIGNORE_DIACRITICS(boolean iGNORE_DIACRITICS) {
			IGNORE_DIACRITICS = iGNORE_DIACRITICS;
		}

		public boolean isALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS() {
			return ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS;
		}

		public void setALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS(
				boolean aLLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS) {
			ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS = aLLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS;
		}

		public boolean isMAP_USE_STRICT_DIACRITICS() {
			return MAP_USE_STRICT_DIACRITICS;
		}

		public void setMAP_USE_STRICT_DIACRITICS(boolean mAP_USE_STRICT_DIACRITICS) {
			MAP_USE_STRICT_DIACRITICS = mAP_USE_STRICT_DIACRITICS;
		}

		public int getMIN_NBOCC() {
			return MIN_NBOCC;
		}

		public void setMIN_NBOCC(int mIN_NBOCC) {
			MIN_NBOCC = mIN_NBOCC;
		}

		public int getMIN_WORD_LENGTH() {
			return MIN_WORD_LENGTH;
		}

		public void setMIN_WORD_LENGTH(int mIN_WORD_LENGTH) {
			MIN_WORD_LENGTH = mIN_WORD_LENGTH;
		}

		public int getMAX_WORD_LENGTH() {
			return MAX_WORD_LENGTH;
		}

		public void setMAX_WORD_LENGTH(int mAX_WORD_LENGTH) {
			MAX_WORD_LENGTH = mAX_WORD_LENGTH;
		}

		public int getMAX_WORD_KEY_DIFF() {
			return MAX_WORD_KEY_DIFF;
		}

		public void setMAX_WORD_KEY_DIFF(int mAX_WORD_KEY_DIFF) {
			MAX_WORD_KEY_DIFF = mAX_WORD_KEY_DIFF;
		}

		public int getMIN_NBOCC_UNKNOWN() {
			return MIN_NBOCC_UNKNOWN;
		}

		public void setMIN_NBOCC_UNKNOWN(int mIN_NBOCC_UNKNOWN) {
			MIN_NBOCC_UNKNOWN = mIN_NBOCC_UNKNOWN;
		}

		public boolean isUSE_LEVENSTEIN() {
			return USE_LEVENSTEIN;
		}

		public void setUSE_LEVENSTEIN(boolean uSE_LEVENSTEIN) {
			USE_LEVENSTEIN = uSE_LEVENSTEIN;
		}
	}

	/**
	 * Values for ALLOW_DIGITS_IN_COMPOUND; the enum is package-private, so only code in this
	 * package can name them.
	 */
	enum Position {
		  ANYWHERE, START, NOWHERE
	}

	/**
	 * Unlike the other settings, MIN_COMPONENT_FREQ and MIN_COMPOUND_FREQ are public. By default
	 * the component threshold (0.0001) is 100 times the compound one (0.000001).
	 */
	public class CompoundAnalyserSplitParams {

		@Override
		public String toString() {
			return "CompoundAnalyserSplitParams [ALLOW_DIGITS_IN_COMPOUND="
					+ ALLOW_DIGITS_IN_COMPOUND + ", MIN_COMPONENT_LENGTH="
					+ MIN_COMPONENT_LENGTH + ", MIN_NB_COMPONENTS="
					+ MIN_NB_COMPONENTS + ", MAX_NB_COMPONENTS="
					+ MAX_NB_COMPONENTS + ", MIN_COMPONENT_NBOCC="
					+ MIN_COMPONENT_NBOCC + ", MIN_COMPOUND_NBOCC="
					+ MIN_COMPOUND_NBOCC + ", COMPONENTS_MUST_BE_TERMS="
					+ COMPONENTS_MUST_BE_TERMS
					+ ", COMPOUNDS_MAY_BE_DICTIONARY_WORDS="
					+ COMPOUNDS_MAY_BE_DICTIONARY_WORDS
					+ ", COMPONENTS_MUST_BE_DICTIONARY_WORDS="
					+ COMPONENTS_MUST_BE_DICTIONARY_WORDS
					+ ", IGNORE_DIACRITICS=" + IGNORE_DIACRITICS
					+ ", COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES="
					+ COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES
					+ ", MIN_LENGTH_FOR_DICTIONARY_SUFFIX_COMPONENT="
					+ MIN_LENGTH_FOR_DICTIONARY_SUFFIX_COMPONENT
					+ ", MIN_COMPONENT_FREQ=" + MIN_COMPONENT_FREQ
					+ ", MIN_COMPOUND_FREQ=" + MIN_COMPOUND_FREQ + "]";
		}

		/**
		 * The value of the ALLOW_DIGITS_IN_COMPOUND property indicates where digits may occur within compounds.
		 * If its value is START, digits may occur only at the start of a compound.
		 * If its value is NOWHERE, no digits are allowed within compounds.
		 * If they occur within one component of a compound, they also occur within other components.
		 */
		Position ALLOW_DIGITS_IN_COMPOUND = Position.START;
		/**
		 * The value of the MIN_COMPONENT_LENGTH property is the minimum allowed length for a component.
		 */
		int MIN_COMPONENT_LENGTH = 3;
		/**
		 * The value of the MIN_NB_COMPONENTS property is the minimum number of components for a single compound.
		 */
		int MIN_NB_COMPONENTS = 2;
		/**
		 * The value of the MAX_NB_COMPONENTS property is the maximum number of components for a single compound.
		 */
		int MAX_NB_COMPONENTS = 4;
		/**
		 * The value of the MIN_COMPONENT_NBOCC property is the minimum number of occurrences that is allowed for a component.
		 */
		int MIN_COMPONENT_NBOCC = 2;
		/**
		 * The value of the MIN_COMPOUND_NBOCC property is the minimum number of occurrences that is allowed for a compound.
		 */
		int MIN_COMPOUND_NBOCC = 2;
		/**
		 * The value of the COMPONENTS_MUST_BE_TERMS property is TRUE if the components must be terms.
		 * Words that only occur in compounds, but never separately, may cause unwanted compound splits.
		 */
		boolean COMPONENTS_MUST_BE_TERMS = true;
		/**
		 * The value of the COMPOUNDS_MAY_BE_DICTIONARY_WORDS property is TRUE if it is allowed to split compounds that are dictionary words.
		 * Dictionary words may be compounds, but frequently they are simplex words that may cause unwanted compound splits due to many
		 * coincidences with other terms
		 */
		boolean COMPOUNDS_MAY_BE_DICTIONARY_WORDS = true;
		/**
		 * The value of the COMPONENTS_MUST_BE_DICTIONARY_WORDS property is TRUE if the components must be dictionary words.
		 * 
		 */
		boolean COMPONENTS_MUST_BE_DICTIONARY_WORDS = true;
		/**
		 * The value of the IGNORE_DIACRITICS property is TRUE if accents can be ignored.
		 */
		boolean IGNORE_DIACRITICS = true;
		/**
		 * The value of the COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES property is TRUE if a component may be a dictionary suffix word (ex.: ché).
		 * 
		 */
		boolean COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES = true;
		/**
		 * The value of the MIN_LENGTH_FOR_DICTIONARY_SUFFIX_COMPONENT property is the minimum number of characters in the component needed 
		 * to make it a candidate for the dictionary suffix treatment.
		 */
		int MIN_LENGTH_FOR_DICTIONARY_SUFFIX_COMPONENT = 4;
		/**
		 * The value of the MIN_COMPONENT_FREQ property is the minimum frequency that is allowed for a component.
		 */
		public float MIN_COMPONENT_FREQ = 0.0001F;
		/**
		 * The value of the MIN_COMPOUND_FREQ property is the minimum frequency that is allowed for a compound.
		 */
		public float MIN_COMPOUND_FREQ = 0.000001F;
		
		// CONSTRUCTORS
		public CompoundAnalyserSplitParams() {
		}
		
		/**
		 * Copies all fourteen settings. ALLOW_DIGITS_IN_COMPOUND holds an enum constant, so
		 * sharing it between source and copy is harmless.
		 */
		public CompoundAnalyserSplitParams(CompoundAnalyserSplitParams compoundAnalyserSplitParams) {
			ALLOW_DIGITS_IN_COMPOUND = compoundAnalyserSplitParams.ALLOW_DIGITS_IN_COMPOUND;
 			COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES = compoundAnalyserSplitParams.COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES;
 			COMPONENTS_MUST_BE_DICTIONARY_WORDS = compoundAnalyserSplitParams.COMPONENTS_MUST_BE_DICTIONARY_WORDS;
 			COMPONENTS_MUST_BE_TERMS = compoundAnalyserSplitParams.COMPONENTS_MUST_BE_TERMS;
 			COMPOUNDS_MAY_BE_DICTIONARY_WORDS = compoundAnalyserSplitParams.COMPOUNDS_MAY_BE_DICTIONARY_WORDS;
 			IGNORE_DIACRITICS = compoundAnalyserSplitParams.IGNORE_DIACRITICS;
 			MAX_NB_COMPONENTS = compoundAnalyserSplitParams.MAX_NB_COMPONENTS;
 			MIN_COMPONENT_FREQ = compoundAnalyserSplitParams.MIN_COMPONENT_FREQ;
 			MIN_COMPONENT_LENGTH = compoundAnalyserSplitParams.MIN_COMPONENT_LENGTH;
 			MIN_COMPONENT_NBOCC = compoundAnalyserSplitParams.MIN_COMPONENT_NBOCC;
 			MIN_COMPOUND_FREQ = compoundAnalyserSplitParams.MIN_COMPOUND_FREQ;
 			MIN_COMPOUND_NBOCC = compoundAnalyserSplitParams.MIN_COMPOUND_NBOCC;
 			MIN_LENGTH_FOR_DICTIONARY_SUFFIX_COMPONENT = compoundAnalyserSplitParams.MIN_LENGTH_FOR_DICTIONARY_SUFFIX_COMPONENT;
 			MIN_NB_COMPONENTS = compoundAnalyserSplitParams.MIN_NB_COMPONENTS;
		}
	}

	/**
	 * MIN_COMPONENT_LENGTH here defaults to 1 while the split parameters use 3; the two fields are
	 * separate and changing one leaves the other as it is.
	 */
	public class CompoundAnalyserJoinParams {

		@Override
		public String toString() {
			return "CompoundAnalyserJoinParams [SKIP_TERMS_CONTAINING_DIGITS="
					+ SKIP_TERMS_CONTAINING_DIGITS + ", MIN_COMPONENT_LENGTH="
					+ MIN_COMPONENT_LENGTH + ", MIN_NB_COMPONENTS="
					+ MIN_NB_COMPONENTS + ", ALLOW_DEINFLECTION="
					+ ALLOW_DEINFLECTION + ", IGNORE_DIACRITICS="
					+ IGNORE_DIACRITICS + ", ALLOW_INVERSION="
					+ ALLOW_INVERSION + ", SORT_KEY_CHARS=" + SORT_KEY_CHARS
					+ "]";
		}

		/**
		 * The value of the SKIP_TERMS_CONTAINING_DIGITS property is TRUE if terms containing digits are to be skipped by the algorithm.
		 */
		boolean SKIP_TERMS_CONTAINING_DIGITS = false;
		/**
		 * The value of the MIN_COMPONENT_LENGTH property is the minimum allowed length for a component (not including initial dots (.))
		 */
		int MIN_COMPONENT_LENGTH = 1;
		/**
		 * The value of the MIN_NB_COMPONENTS property is the minimum number of components for a single compound.
		 */
		int MIN_NB_COMPONENTS = 2;
		/**
		 * The value of the ALLOW_DEINFLECTION property is TRUE if a component may be de-inflected (i.e., its ending may be removed in the key,
		 * if the compound as such matches a dictionary word). 
		 */
		boolean ALLOW_DEINFLECTION = true;
		/**
		 * The value of the IGNORE_DIACRITICS property is TRUE if accents can be ignored.
		 */
		boolean IGNORE_DIACRITICS = true;
		/**
		 * The value of the ALLOW_INVERSION property is TRUE if components may be give in inverse order.
		 */
		boolean ALLOW_INVERSION = false;
		/**
		 * The value of the SORT_KEY_CHARS property is TRUE if it is allowed to sort the key characters alphabetically.
		 * If it is set to TRUE, the algorithm may also detect C-V-C-V compounds (consonant-vowel-consonant-vowel),
		 * which are quite rare and cannot be detected by otherwise.
		 */
		boolean SORT_KEY_CHARS = false;
		
		// CONSTRUCTORS
		public CompoundAnalyserJoinParams(){
			
		}
		
		/**
		 * Copies all seven settings, so the copy is independent of the source.
		 */
		public CompoundAnalyserJoinParams(CompoundAnalyserJoinParams compoundAnalyserJoinParams){
			ALLOW_DEINFLECTION = compoundAnalyserJoinParams.ALLOW_DEINFLECTION;
			ALLOW_INVERSION = compoundAnalyserJoinParams.ALLOW_INVERSION;
			IGNORE_DIACRITICS = compoundAnalyserJoinParams.IGNORE_DIACRITICS;
			MIN_COMPONENT_LENGTH = compoundAnalyserJoinParams.MIN_COMPONENT_LENGTH;
			MIN_NB_COMPONENTS = compoundAnalyserJoinParams.MIN_NB_COMPONENTS;
			SKIP_TERMS_CONTAINING_DIGITS = compoundAnalyserJoinParams.SKIP_TERMS_CONTAINING_DIGITS;
			SORT_KEY_CHARS = compoundAnalyserJoinParams.SORT_KEY_CHARS;
		}
	}
	
	public class SuffixStripperParams {
		/**
		 * The value of the USE_GO_WORDS must be TRUE, if the GoWords should be used by the SuffixStripper algorithm.
		 */
		boolean USE_GO_WORDS = false;
		/**
		 * The value of the MAX_PATH_LENGTH property is the maximum number of steps allowed in a path from a word to its minimal form.
		 */
		int MAX_PATH_LENGTH = 6;
		/**
		 * The value of the USE_DERIVATION property must be TRUE if derivational rules should also be applied for the stemming.
		 */
		boolean USE_DERIVATION = true;
		/**
		 * The value of the MIN_NBOCC property is the minimum number of occurrences that is allowed for a word to be an intermediate node in a path.
		 */
		int MIN_NBOCC = 1;
		/**
		 * The value of the IGNORE_DIACRITICS property is TRUE if accents can be ignored.
		 */
		boolean IGNORE_DIACRITICS = true;
		/**
		 * The value of the SHOW_FLAGS property is TRUE if flags associated to the word should be displayed in the second column in the GOTree result, if they exist.
		 */
		boolean SHOW_FLAGS = true;
		/**
		 * The value of the ALLOW_MULTI_STEP_DEINFLECTION property is TRUE if the de-inflection of several morphological endings is allowed. 
		 */
		boolean ALLOW_MULTI_STEP_DEINFLECTION = false;

		public SuffixStripperParams(){
			
		}
		
		/**
		 * Copies all seven settings, including ALLOW_MULTI_STEP_DEINFLECTION, which has no getter
		 * or setter here.
		 */
		public SuffixStripperParams(SuffixStripperParams componentLinkerParams){
			ALLOW_MULTI_STEP_DEINFLECTION = componentLinkerParams.ALLOW_MULTI_STEP_DEINFLECTION;
			IGNORE_DIACRITICS = componentLinkerParams.IGNORE_DIACRITICS;
			MAX_PATH_LENGTH = componentLinkerParams.MAX_PATH_LENGTH;
			MIN_NBOCC = componentLinkerParams.MIN_NBOCC;
			SHOW_FLAGS = componentLinkerParams.SHOW_FLAGS;
			USE_DERIVATION = componentLinkerParams.USE_DERIVATION;
			USE_GO_WORDS = componentLinkerParams.USE_GO_WORDS;
		}

		// GETTERS/SETTERS
		public boolean isUSE_GO_WORDS() {
			return USE_GO_WORDS;
		}

		public void setUSE_GO_WORDS(boolean uSE_GO_WORDS) {
			USE_GO_WORDS = uSE_GO_WORDS;
		}

		public int getMAX_PATH_LENGTH() {
			return MAX_PATH_LENGTH;
		}

		public void setMAX_PATH_LENGTH(int mAX_PATH_LENGTH) {
			MAX_PATH_LENGTH = mAX_PATH_LENGTH;
		}

		public boolean isUSE_DERIVATION() {
			return USE_DERIVATION;
		}

		public void setUSE_DERIVATION(boolean uSE_DERIVATION) {
			USE_DERIVATION = uSE_DERIVATION;
		}

		public int getMIN_NBOCC() {
			return MIN_NBOCC;
		}

		public void setMIN_NBOCC(int mIN_NBOCC) {
			MIN_NBOCC = mIN_NBOCC;
		}

		public boolean isIGNORE_DIACRITICS() {
			return IGNORE_DIACRITICS;
		}

		public void setIGNORE_DIACRITICS(boolean iGNORE_DIACRITICS) {
			IGNORE_DIACRITICS = iGNORE_DIACRITICS;
		}

		public boolean isSHOW_FLAGS() {
			return SHOW_FLAGS;
		}

		public void setSHOW_FLAGS(boolean sHOW_FLAGS) {
			SHOW_FLAGS = sHOW_FLAGS;
		}

		@Override
		public String toString() {
			return "SuffixStripperParams [USE_GO_WORDS=" + USE_GO_WORDS
					+ ", MAX_PATH_LENGTH=" + MAX_PATH_LENGTH
					+ ", USE_DERIVATION=" + USE_DERIVATION + ", MIN_NBOCC="
					+ MIN_NBOCC + ", IGNORE_DIACRITICS=" + IGNORE_DIACRITICS
					+ ", SHOW_FLAGS=" + SHOW_FLAGS + "]";
		}
	}

	@Override
	public String toString() {
		// Options does not override toString, so it prints as the default class name and hash code
		// rather than the four flags.
		return "WordNormalizerParams [options=" + options
				+ ", spellCorrectorParams=" + spellCorrectorParams
				+ ", componentLinkerParams=" + componentLinkerParams
				+ ", compoundAnalyserJoinParams=" + compoundAnalyserJoinParams
				+ ", compoundAnalyserSplitParams=" + compoundAnalyserSplitParams
				+ "]";
	}
	
}

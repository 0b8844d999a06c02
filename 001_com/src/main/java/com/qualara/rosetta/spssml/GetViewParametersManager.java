/*
 * Builds the parameter XML for a view request from an ordered array of attribute/value pairs.
 * generateParamsXML first checks each value by its attribute name, then writes consecutive pairs
 * that share a name as one param element holding several val elements. generateViewXML wraps that
 * block in a fixed XML declaration and a spssml, textModel and view envelope. The constants supply
 * attribute names and accepted values, and both methods are static with no shared state. Only
 * adjacent pairs with equal names merge, so callers must keep such pairs next to each other.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

/**
 * This class is used to create a XML string to be used in a dataStream object for invoking 
 * Get Views
 */

@Copyright(value="\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class GetViewParametersManager{
	// Server Defined Values
	public final static String SERVER_TRUE="true";
	public final static String SERVER_FALSE="false";
	/**
	 * These are 1 and 0, the only values generateParamsXML accepts for attributes whose names
	 * start with a lowercase b.
	 */
	public final static String SERVER_ON="1";
	public final static String SERVER_OFF="0";
	public final static String INTERNAL_LINK="INTERNAL_LINKS";
	public final static String EXTERNAL_LINK="EXTERNAL_LINKS";
	
	// User defined values
	public static final String E_SHOW_INDEX_CAT_VAL = "categorized"; 
	public static final String E_SHOW_INDEX_UNCAT_VAL  = "uncategorized"; 
	public static final String E_SHOW_INDEX_ALL_VAL  = "all";
	public static final String RELATIONS = "relations";
	
	// Text Model Parameters
	public final static String LANGUAGE = "Language";
	public final static String MIN_CHAR_PER_EXTRACT = "MinCharPerExtract";
	public final static String MAX_CHAR_PER_EXTRACT = "MaxCharPerExtract";
	public final static String TEXTUAL_UNITY = "TextualUnity";
	public final static String DOCUMENT_TYPE = "DocumentType";
	public final static String DOCUMENT_TEXT_FIELDS = "textFields";
	public final static String DOCUMENT_TAGS = "tags";
	public final static String TEXT_ENCODING = "TextEncoding";
	public final static String CHECK_FOR_VALID_FILE_EXTENSIONS = "CheckForValidFileExtensions";
	
	// Language determined Parameters
	public final static String GERMAN_FILTERING = "GermanFiltering";

	
	// Extraction Settings Parameters
	public final static String EXTRACTION_SETTINGS = "ExtractionSettings";
	public final static String FREQUENCY_THRESHOLD = "FrequencyThresHold";
	public final static String UPPER_CASE = "UpperCase";
	public final static String PERSON_GROUPING = "PersonGrouping";
	public final static String EXTRACT_DIGIT_AS_ADJECTIVES = "ExtractDigitAsAdjectives";
	public final static String EXTRACT_EMAIL_URLS = "ExtractEmailURLs";
	public final static String EXTRACT_NON_LING_ENTITIES = "ExtractNonLingEntities";
	public final static String EXTRACT_UNITERMS = "ExtractUniterms";
	public final static String EXTRACT_PATTERNS = "ExtractPatterns";
	public final static String NORMALIZATION = "Normalization";
	public final static String MAX_WORD_LENGTH = "MaxWordLength";
	public final static String ENABLE_CHARACTER_CODES_AS_STOP_WORDS = "EnableCharacterCodesAsStopWords";
	public final static String LIST_OF_CHARACTER_CODES_AS_STOP_WORDS = "ListOfCharacterCodesAsStopWords";
	public final static String MESH = "Mesh";
	public final static String FUZZY_GROUPING = "FuzzyGrouping";
	public final static String FUZZY_GROUPING_MIN_CHAR = "FuzzyGroupingMinChar";
	public final static String NUMBER_OF_PLAIN_PERMUTED_WORDS = "NumberOfPlainPermutedWords";
	
	// Indexation Settings Parameters
	public final static String INDEXATION_SETTINGS = "IndexationSettings";
	public final static String APPLY_TLA = "ApplyTLA";
	
	// Translation Settings Parameters
	public final static String TRANSLATION_SETTINGS = "TranslationSettings";
	public final static String LANGUAGE_WEAVER_HOST_NAME = "LanguageWeaverHostName";
	public final static String LANGUAGE_WEAVER_PORT = "LanguageWeaverPort";
	public final static String LANGUAGE_WEAVER_SOURCE_LANGUAGE = "LanguageWeaverSourceLanguage";
	public final static String LANGUAGE_WEAVER_TARGET_LANGUAGE = "LanguageWeaverTargetLanguage";
	public final static String TRANSLATION_DIRECTORY = "TranslationDirectory";
	public final static String TRANSLATION_ACCURACY = "TranslationAccuracy";
	public final static String REUSE_TRANSLATION = "ReUseTranslation";
	public final static String SUSPEND_INVALID_CHARACTERS_FILTER = "SuspendInvalidCharactersFilter";
	
	// Other Top level Parameters
	public final static String LINK_TYPE = "LinkType";
	/**
	 * generateParamsXML accepts only terms, relations or documents for this attribute; RELATIONS
	 * and E_MODE_VAL_DOCUMENT match two of them.
	 */
	public static final String E_MODE = "eMode";
	public static final String E_MODE_VAL_DOCUMENT = "documents";
	public static final String E_MIN_OCC_FILTER = "eMinOccFilter";
	/**
	 * The check is chosen by the first letter of the name string, not by the constant: names
	 * starting with i are checked as integers and names starting with b as 0 or 1.
	 */
	public static final String I_MIN_OCC = "iMinOcc";
	public static final String I_MIN_OCC_NBD = "iMinOccNbD";
	public static final String I_MAX_TERMS = "iMaxTerms";
	public static final String E_MAX_TERMS_MODE = "eMaxTermsMode";
	public static final String I_TERMS_START_RANK = "iTermStartRank";
	public static final String S_MATCH_TEXT = "sMatchText";
	public static final String E_MATCH_TEXT = "eMatchTextMode";
	public static final String L_TYPE_NAMES = "lTypeNames";
	public static final String B_ASCENDING = "bAscending";
	public static final String B_TOTAL_COUNT = "bTotalCount";
	/**
	 * Its value must be occ, type, term or nbdocs, or generateParamsXML throws.
	 */
	public static final String E_SORT_ON = "eSortOn";
	public static final String L_TLA_SEARCH = "lTLASearch";
	public static final String B_SHOW_INDEX = "bShowIndex";
	public static final String E_SHOW_INDEX = "eShowIndex";
	public static final String B_SCORE_DOC_IDS = "bScoreDocIds";
	public static final String B_SHOW_CONTRIBUTORS = "bShowContributors";
	public static final String B_SCORE_SUMMARY = "bScoreSummary";
	public static final String I_SHOW_MAX_DOCUMENTS = "iShowMaxDocuments";
	public static final String B_SHOW_SOURCE_TEXT = "bShowSourceText";
	public static final String B_GET_TERMS_IN_DOCUMENTS = "bGetTermsInDocuments";
	public static final String B_GET_RELATIONS_IN_DOCUMENTS = "bGetRelationsInDocuments";
	public static final String B_SHOW_TRANSLATED_TEXT = "bShowTranslatedText";
	public static final String L_SHOW_TEXTS_BY_DOC_IDS = "lShowTextsByDocIds";
	public static final String I_MAX_DOCUMENTS = "iMaxDocuments";
	public static final String I_DOCUMENT_START_RANK = "iDocumentStartRank";
	public static final String I_CORPUS_LEVEL = "iCorpusLevel";
	public static final String I_MIN_NBD = "iMinNbD";
	public static final String B_WANT_CLUSTERS_IN_OUTPUT = "bWantClustersInOutput";
	public static final String I_MAX_CLUSTERS = "iMaxClusters";
	public static final String I_MAX_CLUSTER_ELTS = "iMaxClusterElts";
	public static final String I_MIN_CLUSTER_ELTS = "iMinClusterElts";
	public static final String I_MAX_INTERNAL_LINKS = "iMaxInternalLinks";
	public static final String I_MAX_EXTERNAL_LINKS = "iMaxExternalLinks";
	public static final String I_MIN_LINK_VALUE = "iMinLinkValue";
	public static final String B_WANT_TAXONOMY_IN_OUTPUT = "bWantTaxonomyInOutput";
	public static final String B_WANT_NONCLASSIFIED_IN_OUTPUT = "bWantNonClassifiedInOutput";
	//Taxonomy/Semantics options
	public static final String E_CREATE_CATEGORIES_BY = "eCreateCategoriesBy";
	public static final String E_KIND_OF_DESCRIPTOR = "eKindOfDescriptor";
	public static final String B_USE_PATTERNS = "bUsePatterns";
	public static final String E_TYPE_NAME_COMBINATION = "eTypeNameCombination";
	public static final String B_START_FROM_UNUSED = "bStartFromUnused";
	public static final String B_MERGE_CATEGORIES = "bMergeCategories";
	public static final String B_WANT_NEW_CATEGORIES = "bWantNewCategories";
	public static final String I_MAX_TOP_LEVEL_CATS = "iMaxTopLevelCats";
	public static final String I_MAX_TAXONOMY_CATS = "iMaxTaxonomyCats";
	public static final String I_MAX_CAT_FOR_A_CONCEPT = "iMaxCatForAConcept";
	public static final String I_MAX_DESCRIPTORS_PER_FLAT_CAT = "iMaxDescriptorsPerFlatCat";
	public static final String I_MIN_DESCRIPTORS_PER_FLAT_CAT = "iMinDescriptorsPerFlatCat";
	public static final String I_MAX_DESCRIPTORS_PER_COOC_RULE = "iMaxDescriptorsPerCoocRule";
	public static final String I_MIN_LINK_VALUE_SEMANTICS = "iMinLinkValueSemantics";
	public static final String I_MAX_STEP_SEMANTICS = "iMaxStepsSemantics";
	
	public static final String B_WANT_ONTOLOGY_IN_OUTPUT = "bWantOntologyInOutput";
	public static final String E_CREATE_LINKS_BY = "eCreateLinksBy";
	
	public static final String I_MAX_TEXT_IN_DOCUMENT = "iMaxTextInDocument";
	
	public static final String L_GET_TERMS_IN_DOCUMENTS_BY_TERM_FORMS = "lGetTermsInDocumentsByTermForms";
	
	/**
	 * Both names start with an uppercase T, so their values are written without any type check.
	 */
	public static final String TLAJapaneseAlgorithms="TLAJapaneseAlgorithms";
	public static final String TLAJapaneseSenseMode="TLAJapaneseSenseMode";
	
	/**
	 * Takes a array of AttributeValuePair objects and returns a 
	 * string containing XML
	 * @param pairs The array of values to operate on
	 * @return An XML representation of the attribute/value pairs
	 */
	public static String generateParamsXML(AttributeValuePair[] pairs) throws SPSSMLViewParameterException{
		
		// Gathers the param elements in input order; an empty array leaves it empty, so the method
		// returns an empty string.
		StringBuffer paramString = new StringBuffer("");
		// Holds the previous pair's attribute, so a run of pairs with the same name adds val
		// elements to one open param instead of opening a new one.
		String previousName = "";
		// Stays false until the first param is opened, so no closing tag is written before it.
		boolean doEndParam = false;
		// Declared outside the loop because its final value, the array length, is used after the
		// loop to reach the last pair.
		int i =0;
		
		// A null array, or a pair with a null attribute or value, fails with a
		// NullPointerException here or in the checks below. For example (iMaxTerms,10) then
		// (bAscending,1) gives a param for iMaxTerms holding val 10, its closing tag, then a param
		// for bAscending holding val 1 and its closing tag.
		for (i=0;i<pairs.length;i++){
			
			/*
			 * Simple datatype validation
			 */
			// Check integers
			
		
			if (pairs[i].getAttribute().startsWith("i")){
				
				try{
					// The parsed number is discarded; only whether parsing succeeds matters. "12"
					// passes, while "12.5", an empty string or "3000000000", which overflows int,
					// throws.
					Integer.parseInt(pairs[i].getValue().toString());
				} catch (NumberFormatException e){
					// A failure on any pair throws before anything is returned, so the caller
					// never gets partial XML.
					throw new SPSSMLViewParameterException(pairs[i].getAttribute(),pairs[i].getValue());
				}
				
			} else if (pairs[i].getAttribute().startsWith("b")) {
				/*
				 * boolean
				 */
				if (pairs[i].getValue().toString().equals("0") || pairs[i].getValue().toString().equals("1")){
					// Valid value
				} else {
					// Only the exact strings "0" and "1" pass, so "true" or "yes" is rejected even
					// though SERVER_TRUE exists.
					throw new SPSSMLViewParameterException(pairs[i].getAttribute(),pairs[i].getValue());
				}
				
			} else if (pairs[i].getAttribute().equals("eMode")) {
				// eMode starts with e, so it is never caught by the i or b branches above and
				// always reaches this exact-name check.
				if (!pairs[i].getValue().toString().equals("terms") && !pairs[i].getValue().toString().equals("relations") && !pairs[i].getValue().toString().equals("documents")){
					throw new SPSSMLViewParameterException(pairs[i].getAttribute(),pairs[i].getValue());
				}
				
			} else if (pairs[i].getAttribute().equals("eSortOn")) {			
				// The comparison is case-sensitive, so "Occ" or "TERM" is rejected.
				if (!pairs[i].getValue().toString().equals("occ") && !pairs[i].getValue().toString().equals("type") && !pairs[i].getValue().toString().equals("term")&& !pairs[i].getValue().toString().equals("nbdocs")){
					throw new SPSSMLViewParameterException(pairs[i].getAttribute(),pairs[i].getValue());
				}	
			}
		
			/*
			 * XML Creation
			 */
			// If we are still adding values for the same key, continue form the 
			// same param value i.e. name="everything"> 
			if (previousName.equals(pairs[i].getAttribute())){
				
				// The value is escaped with encodeHTMLCharacters so quotes and markup characters
				// cannot break the v attribute. For example (lTypeNames,"a") then (lTypeNames,"b")
				// gives one param holding two val elements.
				paramString.append("<val v=\""+SPSSMLUtils.encodeHTMLCharacters(pairs[i].getValue().toString())+"\"/>\n");
			
			} else {
				// Else new key
				
				// Add ended tag 
				if (doEndParam){
					// Closes the previous attribute's param before a new one opens, which keeps
					// the elements from nesting.
					paramString.append("</param>\n");
				}
				// Add start tag
				paramString.append("<param name=\""+pairs[i].getAttribute()+"\">\n<val v=\""+SPSSMLUtils.encodeHTMLCharacters(pairs[i].getValue().toString())+"\"/>\n");
				
				// End on next iteration
				doEndParam = true;
			}
			
			// Set after the XML is written, so the comparison above always sees the attribute of
			// the pair before the current one.
			previousName = pairs[i].getAttribute();
		}
	
		// Close the last param, if any
		if (i > 0 && previousName.equals(pairs[i-1].getAttribute())){
			// After the loop i equals pairs.length, and for any non-empty array previousName was
			// just taken from the last pair, so this closes the last open param; an empty array
			// skips it.
			paramString.append("</param>\n");
		}
	
	
		return paramString.toString();		
	}
	
	/**
	 * Generates a full, ready to use XML string including wrapper
	 * @param pairs The attribute variables to be transformed
	 * @return A full XML string including wrapper
	 * @throws SPSSMLViewParameterException Thrown if incompatible data types are in parameters
	 */
	public static String generateViewXML(AttributeValuePair[] pairs) throws SPSSMLViewParameterException{
		
		// Validation errors from generateParamsXML propagate from here before any wrapping, so no
		// envelope is built around invalid input.
		String paramString = generateParamsXML(pairs);
		
		// The param block is inserted as it is, without extra indentation. The declaration, schema
		// location and application attributes are fixed text, not taken from the pairs.
		paramString="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n    <spssml xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"spssml.xsd\" copyright=\"Copyright (c) 2006 SPSS,  All Rights Reserved\" applicationName=\"TMWB\" applicationVersion=\"1.0\">\n          <textModel>  \n                <view>\n" +paramString+"                </view>\n  </textModel> \n</spssml>";
				
		// Returns a whole document; for an empty array it still contains the envelope with an
		// empty view element.
		return paramString;
	}

}

package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Matcher of Term Layer Rules expressed as a DescriptorExpr and a TermPattern
 * 
 * **/
public class TLRuleMatcher {

	public enum RULE_INDEXING_STRATEGY {
		BY_RULE_LENGTH,
		BY_RULE_WORDS_AND_TYPES,
		BY_RULE_TYPES,
		NONE
	};

	//////////////////////////////////////////////////////////////////////////////////////////
	// INDEXING STRATEGY
	//////////////////////////////////////////////////////////////////////////////////////////
	//	We index the rules in order to speed up applying them to the terms of a DocTerm.
	// BY_RULE_TYPES = we use the types sorted in the DocTerm to get only the rules which contain 
	//          one of the types of DocTerm.
	// BY_RULE_LENGTH = we use the length of the DocTerm to decide if a rule may match 
	//			     (eg. if a rules requires 3 slots while the term pattern has 2, no match is possible ever).
	//			     This is only a safety feature, usable only if the maximum number of TL slots is 
	//				 defined reasonably. If it turns out that the same length is used for all rules,
	//				 all rules always apply !
	// NONE = the default algorithm is used with no rule indexing.

	public RULE_INDEXING_STRATEGY USE_RULE_INDEXING_STRATEGY = RULE_INDEXING_STRATEGY.BY_RULE_WORDS_AND_TYPES;



	//////////////////////////////////////////////////////////////////////////////////////////
	// CLASSES 
	//////////////////////////////////////////////////////////////////////////////////////////



	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Abstract strategy for accessing to the map TERMS -> TYPES 
	 */
	public interface TypeProvider {

		/** 
		 * Return the TYPE associated with a TERM or null if none. 
		 * **/
		public String getTypeName(String term); 


		/** 
		 * accept a TERM and a TYPE 
		 * Conforms to the Map interface
		 **/
		public String addTypeName(String term, String typeName);

		/** 
		 * clear the internal storage
		 **/
		public void clear();
	}
	//////////////////////////////////////////////////////////////////////////////////////////




	//////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Default strategy: uses devoted method setTypesForPattern() 
	 * @see {@link TypeProvider} for details  
	 */
	private class DefaultTypeProvider implements TypeProvider {
		Map<String, String> term2type = new HashMap<String, String>();

		/** 
		 * Return the TYPE associated with a TERM or null if none. 
		 * **/
		@Override
		public String getTypeName(String term){
			return term2type.get(term);
		}

		/** 
		 * Associates a TYPE with a TERM. 
		 * @return the TYPE previously associated with the TERM or null if none
		 * **/
		@Override
		public String addTypeName(String term, String typeName){
			return term2type.put(term, typeName);
		}

		/** 
		 * clear the internal storage
		 **/
		@Override
		public void clear() {
			term2type.clear();
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////





	/////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////// ATTRIBUTES 
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	// Range of the TL SEQ and AND expressions
	public int MAX_NB_TL_SLOTS = 6;

	// The source of TYPE
	private TypeProvider typeProvider = new DefaultTypeProvider();

	// The parser which converts a rule to a DescriptorExpr
	private DescriptorParser parser = new DescriptorParser();

	// Internal Map to optimize WildCard match
	private Map<String, Pattern> wildCard2Pattern = new HashMap<String, Pattern>();

	// The rules to be applied
	private Set<DescriptorExpr> rules = new HashSet<DescriptorExpr>();
	/**
	 * Incremented once per rule tested in matchRuleOrPattern, DEBUG rescans included; never reset.
	 */
	public int ruleMatchTests = 0; // statistic counting how often the rules are matched agains the data

	// The rules sorted by length (if RULE_INDEXING_STRATEGY = BY_RULE_LENGTH)
	private List<Set<DescriptorExpr>> rulesByLength = new ArrayList<Set<DescriptorExpr>>(MAX_NB_TL_SLOTS);

	// Pairs expressed as Strings which are known to match (this is used when we have too many rules to create their DescriptorExpr representation) 
	private Set<String> typePatterns = new HashSet<String>();  // E.G. <Juri><Jur>
	private Set<String> termPatterns = new HashSet<String>();  // E.G. hausrat entschädigung




	
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// INITIALIZATION 
	//////////////////////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Creates a new instance.
	 */	
	public TLRuleMatcher() {
		super();
		// Field initializers have already run here, so rulesByLength is sized from the initial
		// MAX_NB_TL_SLOTS. Raising MAX_NB_TL_SLOTS later would make addRule and matchRuleOrPattern
		// index past the sets built here.
		if (USE_RULE_INDEXING_STRATEGY == RULE_INDEXING_STRATEGY.BY_RULE_LENGTH)
			intializeRulesByLength();
	}

	/** 
	 * Creates a new instance.
	 * @param ruleIndexingStrategy selects the indexing strategy: 
	 */	
	public TLRuleMatcher(RULE_INDEXING_STRATEGY ruleIndexingStrategy) {
		super();
		// The strategy must not change once rules are added: addRule stores each rule only in the
		// structure of the strategy current at that moment (plus allRules), and matchRuleOrPattern
		// reads only the structure of the current one.
		USE_RULE_INDEXING_STRATEGY = ruleIndexingStrategy;
		if (USE_RULE_INDEXING_STRATEGY == RULE_INDEXING_STRATEGY.BY_RULE_LENGTH)
			intializeRulesByLength();
	}

	/** 
	 * Creates a new instance.
	 * @param typeProvider a map which provides the types associated with a term. 
	 */	
	public TLRuleMatcher(TypeProvider typeProvider) {
		// this() applies the default strategy BY_RULE_WORDS_AND_TYPES; only the type source
		// differs.
		this();
		this.typeProvider = typeProvider;
	}


	private void intializeRulesByLength() {
		for (int i=0; i<MAX_NB_TL_SLOTS; i++)
			rulesByLength.add(new HashSet<DescriptorExpr>());
	}





	//////////////////////////////////////////////////////////////////////////////////////////
	// ADD RULES AND CHANGE MATCHING STRATEGY
	//////////////////////////////////////////////////////////////////////////////////////////
	

	/** 
	 * Allows to set a new type-mapping strategy
	 * @param typeProvider a map which provides the types associated with a term. 
	 */	
	public void setTypeProvider(TypeProvider typeProvider) {
		this.typeProvider = typeProvider;
	}


	/** 
	 * Add a Term Layer Rule to the matcher.
	 * @param rule the string representing the rule
	 * @throws DescriptorParseException if parsing failed.
	 */	
	public void addRule(String rule) throws DescriptorParseException {
		DescriptorExpr expr = parser.parse(rule);
		addRule(expr);
	}
	
	Set<DescriptorExpr> allRules = new HashSet<DescriptorExpr>();
	/** 
	 * Add a Term Layer Rule to the matcher
	 * @param rule the DescriptorExpr representing the rule
	 */	
	public void addRule(DescriptorExpr rule) {

		// Only checked when assertions are enabled; a non-TL rule otherwise gets min and max
		// length -1 and is never indexed by length.
		assert rule.isTL();
		// Every rule is kept here whatever the strategy; match(String...) and the DEBUG check read
		// it.
		allRules.add(rule);

		if (USE_RULE_INDEXING_STRATEGY == RULE_INDEXING_STRATEGY.BY_RULE_LENGTH) {	

			// the rule is added to all ruleSet associated to its possible lengths

			int minNbSlots = minSlotLength(rule);
			int maxNbSlots = maxSlotLength(rule);
			// A rule goes into every set from its min to its max length. Example: a 3-element SEQ
			// goes only in set index 2; a 2-element AND goes in index 1 to 5. A non-TL rule (-1)
			// goes nowhere.
			for (int i=1; i<=MAX_NB_TL_SLOTS; i++)
				if (i >= minNbSlots && i <= maxNbSlots) {
					// Set k-1 holds the rules that can match a pattern of k slots.
					Set<DescriptorExpr> ruleSet = rulesByLength.get(i-1);
					ruleSet.add(rule);
				}
		}
		else if (USE_RULE_INDEXING_STRATEGY == RULE_INDEXING_STRATEGY.BY_RULE_TYPES)
			indexRuleByTypes(rule);
		
		else if (USE_RULE_INDEXING_STRATEGY == RULE_INDEXING_STRATEGY.BY_RULE_WORDS_AND_TYPES)
			indexRuleByWordsAndTypes(rule);

		else 
			rules.add(rule);
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	// A map containing ruleSets indexed by the words of the terms they contain 
	// Allows to access only the rules containing a given word.
	private Map<String, Set<DescriptorExpr>> rulesIndexedByWord = new HashMap<String, Set<DescriptorExpr>>();

	// A map containing ruleSets indexed by the types they contain 
	// Allows to access only the rules containing a given type.
	private Map<String, Set<DescriptorExpr>> rulesIndexedByType = new HashMap<String, Set<DescriptorExpr>>();

	// The minimum legitimate length of a word indexing a rule.
	public static final int MIN_WORD_LENGTH_FOR_RULE_INDEX = 1; // included !!!


	/**
	 * Index a rule by the words and the types it uses.
	 */
	private void indexRuleByWordsAndTypes(DescriptorExpr rule) {

		boolean indexedByType = false;
		boolean indexedByWord = false;

		// index types
		List<String> typeNames = rule.getTypeFormsNonNegatedR();
		for (String typeName: typeNames) {
			Set<DescriptorExpr> ruleSet = rulesIndexedByType.get(typeName);
			if (ruleSet == null) {
				ruleSet = new HashSet<DescriptorExpr>();	
				rulesIndexedByType.put(typeName, ruleSet);
			} 
			ruleSet.add(rule);
			indexedByType = true;
		}
	
		// index words
		List<DescriptorExpr> termsAndWildcards = rule.getTermsNonNegatedR(true); 

		for (DescriptorExpr expr: termsAndWildcards) {

			String term = expr.toString();
			if (expr.isWildCard()) {
				// Rules whose only words sit in a leading or trailing star wildcard get no word
				// entry; with no type either, they fall to the always-searched rules set.
				if (expr.isAStarSTART() || expr.isAStarEND())
					continue;  // prefix wildcards are too dangerous to index 
				
				else 
					term = expr.getWildCardFreeForm();
				
				
			}
				
			for (String word: MorphoUtils.tokenize(term)) {
				
				// With a minimum of 1, only empty tokens are skipped.
				if (word.length() < MIN_WORD_LENGTH_FOR_RULE_INDEX)
					continue;

				Set<DescriptorExpr> ruleSet = rulesIndexedByWord.get(word);
				if (ruleSet == null) {
					ruleSet = new HashSet<DescriptorExpr>();	
					rulesIndexedByWord.put(word, ruleSet);
				} 
				ruleSet.add(rule);
				indexedByWord = true;
			}
		}

		// Only non-negated terms and types are indexed, so a rule made only of negations lands
		// here and is tested against every pattern.
		if (indexedByType == false && indexedByWord == false)   // CONSERVATIVE: always retrieve this rule        
			rules.add(rule); // supposes that rules were not added with another strategy ...
	}



	
	/**
	 * Index a rule by type. 
	 * This opens the possibility to retrieve applicable rules by their types. 
	 */
	public boolean indexRuleByTypes(DescriptorExpr rule) {
		
		boolean indexedByType = false; 

		List<String> typeNames = rule.getTypeFormsNonNegatedR();
		
		for (String typeName: typeNames) {

			Set<DescriptorExpr> ruleSet = rulesIndexedByType.get(typeName);

			if (ruleSet == null) {
				ruleSet = new HashSet<DescriptorExpr>();	
				rulesIndexedByType.put(typeName, ruleSet);
			} 
			ruleSet.add(rule);
			
			indexedByType = true;
		}

		if (indexedByType == false)   // CONSERVATIVE: always retrieve this rule        
			rules.add(rule); // supposes that rules were not added with another strategy ...
		
		return indexedByType;
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	// SELF-DOCUMENTING TYPE PATTERNS (for rules that are too many to be stored as DescriptorExpr )
	//
	// Such rules are expressed as strings like <Juri><Jur> for a match or  for no match   
	//////////////////////////////////////////////////////////////////////////////////////////

	public void addTypePattern(String typePattern) {
		typePatterns.add(typePattern);
	}

	public void addTermPattern(String termPattern) {
		termPatterns.add(termPattern);
	}





	//////////////////////////////////////////////////////////////////////////////////////////
	// TESTS = MATCH THE RULES AGAINST A CONCRETE PATTERN
	//////////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Returns true iff the term layer pattern matches any of the rules added to the matcher.
	 * To be used only when each word can have exactly one type.<br>
	 * @see {@link TLRuleMatcher#match(String, List)} FOR MORE GENERAL CASES (if a word can have several types).  
	 * @param termOrTypePattern a string like <jur><jur>
	 */	
	public boolean match(String termOrTypePattern) throws DescriptorParseException {
		DescriptorExpr patternToMatch = parser.parse(termOrTypePattern);
		// Scans allRules whatever the strategy. The type provider is not reset here, so type rules
		// see the types left by the last call that set them.
		for (DescriptorExpr rule:allRules)
			if (match(rule, patternToMatch))   
				return true;
		return false;
	}

	/**
	 * Returns true iff the term layer pattern matches any of the rules added to the matcher.
	 * To be used for the general cases when each word can have several types<br>.
	 * Before the match the has to be no points (".") in the pattern  
	 * Can parse the following types of rules (only "*" as word wildcard,  
	 *                                           ONLY "** <...> or <...> **" suffix & prefix wildcards): E.G. 
	 * <= <ts><is><ts><js><et>
	 * <= <js-bereich><js-ort>
	 * <ts>  <is> <ts> <js><et> = 
	 * <js-bereich><js-ort>=
	 * <= hmm uhrigen <js-bereich><js-ort>
	 * <js-bereich>  <js-ort><gu>
	 * <js-bereich>  .  <js-ort><gu>
	 * <vs> <vs> <js-bereich>=(<js-ort><gu>=)
	 * sozialgerichtliche <jur> <js-einr>
	 * <js-bereich> .* <js-ort>
	 * <js-bereich> .** <js-ort>
	 * 
	 * @param termOrTypePattern a string like sozialgerichtliche <jur> 
	 * @param types the types attached to the pattern, e.g.  [js-bereich, js-ort]
	 * @throws DescriptorParseException in case of problem during parsing
	 */	
	public boolean match(String termOrTypePattern, List<String> types) throws DescriptorParseException {

		// Types must be set before matching, since type rules against term leaves read them
		// through the provider.
		DescriptorExpr patternToMatch = parser.parse(termOrTypePattern);
		setTypesForPattern(patternToMatch, types);

		for (DescriptorExpr rule:allRules)
			if (match(rule, patternToMatch))  
				return true;
		return false;
	}

	public enum MatchFlag {
		RULE,
		PATTERN,
		BOTH, 
		NEITHER;
	} 

	private boolean isTypePattern(String termOrTypePattern) {
		int i = termOrTypePattern.indexOf('<');
		return i >= 0;
	} 


	
	boolean DEBUG = false;
	/**
	 * Returns if the term layer pattern matches some of the rules added to the matcher. 
	 * @param termOrTypePattern a string like <jur><jur>
	 */	
	public MatchFlag matchRuleOrPattern(String termOrTypePattern, List<String> types) throws DescriptorParseException {

		MatchFlag matchFlag = MatchFlag.NEITHER;

		// ATTEMPT TO MATCH DIRECTLY THE PATTERN
		if (isTypePattern(termOrTypePattern)) {
			if (matchTypePattern(termOrTypePattern))
				matchFlag = MatchFlag.PATTERN;
		} 
		else {
			if (matchTermPattern(termOrTypePattern))   
				matchFlag = MatchFlag.PATTERN;

			// A term pattern not found as such is retried through its types converted to the
			// normal type-pattern form.
			if (matchFlag == MatchFlag.NEITHER) {
				// Attempt to match the wordTypes with rulesExprs
				String typePattern = DescriptorExpr.luceneTypePatternToNormalForm(types);
				if (matchTypePattern(typePattern))   
					matchFlag = MatchFlag.PATTERN;    
			}
		}

		// ATTEMPT TO MATCH PATTERN TO THE RULES
		DescriptorExpr patternToMatch = null;
		try {
			patternToMatch = parser.parse(termOrTypePattern); 
		} 
		catch (DescriptorParseException e) { // we've encountered a term with operators inside 
			patternToMatch = parser.parse(StringUtil.escape(termOrTypePattern, "()!")); 
		}

		setTypesForPattern(patternToMatch, types);
	
		Set<DescriptorExpr> rulesWhichCanMatch = rules; // default 

		if (USE_RULE_INDEXING_STRATEGY == RULE_INDEXING_STRATEGY.BY_RULE_WORDS_AND_TYPES) {
			rulesWhichCanMatch = getRulesWhichMightMatchTermPattern(patternToMatch, types);
		} else
		if (USE_RULE_INDEXING_STRATEGY == RULE_INDEXING_STRATEGY.BY_RULE_TYPES) {
			rulesWhichCanMatch = getRulesWhichMightMatchTermPattern_TYPES(patternToMatch, types);
		} else
		if (USE_RULE_INDEXING_STRATEGY == RULE_INDEXING_STRATEGY.BY_RULE_LENGTH) {
			// possibly optimize the matching using only a limited set of rules
			int slotsToMatch =  maxSlotLength(patternToMatch);

			// A length below 1 means the pattern is not TL, so only the direct pattern result can
			// hold.
			if (slotsToMatch < 1)
				return matchFlag;

			// Patterns longer than MAX_NB_TL_SLOTS use the last set; example: 9 slots with MAX 6
			// reads index 5.
			rulesWhichCanMatch = rulesByLength.get(Math.min(slotsToMatch, MAX_NB_TL_SLOTS)-1);

		}


		for (DescriptorExpr rule: rulesWhichCanMatch ) {
			ruleMatchTests++;
			if (match(rule, patternToMatch)) 
				return (matchFlag == MatchFlag.PATTERN) ? MatchFlag.BOTH: MatchFlag.RULE;
		}

		// Only a cross-check: it rescans allRules to print rules the index skipped. The returned
		// flag is the same either way.
		if (DEBUG) {
			DescriptorExpr matchedUsingAllRules = null;
			for (DescriptorExpr rule: allRules) {
				ruleMatchTests++;
				if (match(rule, patternToMatch)) {
					matchedUsingAllRules = rule;
					break;
				}
			}

			if (matchedUsingAllRules != null) {
				System.out.println("Failed to match " + patternToMatch + " " + matchedUsingAllRules);
			}

			return matchFlag;
		}
		else 
			return matchFlag;
	}


	
	Set<DescriptorExpr> getRulesWhichMightMatchTermPattern(DescriptorExpr termPattern, List<String> typesInPattern) {


		// A fresh set is returned, so callers cannot change the index sets. It is a superset of
		// candidates: word hits, type hits and all unindexed rules.
		Set<DescriptorExpr> ruleSet = new HashSet<DescriptorExpr>();

		Set<String> words = new HashSet<String>();
		
		for (String term: termPattern.getTermFormsR(false)) {
			// Pattern words are tokenized and length-filtered as at indexing time, so the lookup
			// keys line up.
			for (String word: MorphoUtils.tokenize(term)) {
				if (word.length() < MIN_WORD_LENGTH_FOR_RULE_INDEX)
					continue;

				Set<DescriptorExpr> ruleSetWord = rulesIndexedByWord.get(word);
				if (ruleSetWord != null) 
					ruleSet.addAll(ruleSetWord);
				words.add(word);
			}
		}

		int count = ruleSet.size();
		
		for (String type: typesInPattern) {
			Set<DescriptorExpr> ruleSetType = rulesIndexedByType.get(type);
			if (ruleSetType != null) {
				ruleSet.addAll(ruleSetType);

				
				
			}
		}

		// CONSERVATIVE: also retrieve rules without no words type 
		ruleSet.addAll(rules);

		return ruleSet;
	}
	
	
	
	Set<DescriptorExpr> getRulesWhichMightMatchTermPattern_TYPES(DescriptorExpr termPattern, List<String> typesInPattern) {

		
		Set<DescriptorExpr> ruleSet = new HashSet<DescriptorExpr>();

		for (String type: typesInPattern) {
			Set<DescriptorExpr> ruleSetType = rulesIndexedByType.get(type);
			if (ruleSetType != null) 
				ruleSet.addAll(ruleSetType);
		}
		
		// CONSERVATIVE: also retrieve rules without no types 
		ruleSet.addAll(rules); 

		return ruleSet;
	}
	
	/**
	 * Returns true iff the type pattern matches any of the rules added to the matcher.
	 * @param typePattern a string like <jur><jur>
	 */	
	public boolean matchTypePattern(String typePattern) {
		// Exact string equality; no normalization is applied to either side.
		return typePatterns.contains(typePattern);
	}

	public boolean matchTermPattern(String termPattern) {
		return termPatterns.contains(termPattern);
	}



	/**
	 * Ensures that the types mapper is set properly. 
	 * @param patternToMatch the expression to match
	 * @param types the types attached to the terms on the termPattern, e.g.  [js-bereich, js-ort]
	 */	
	private void setTypesForPattern(DescriptorExpr patternToMatch, List<String> types) {
		
		// The provider holds only the current pattern's term-to-type map, and a caller-supplied
		// provider is cleared too. Calls on one instance must therefore not interleave, or one
		// pattern's types would be read while matching another.
		typeProvider.clear(); // ensure the concordance is 1 to 1 
		
		// Only the first sub-expression of the parsed pattern gets types.
		DescriptorExpr seq = patternToMatch.getFirstExpression();
		
		// match the types set to those of the term set
		if (seq.isLeaf()) {
			// A single-leaf pattern needs at least one type; an empty list throws
			// IndexOutOfBoundsException.
			typeProvider.addTypeName(seq.value, types.get(0));
		} else {

			List<DescriptorExpr> leaves = seq.getExpressions();
			for (int i=0; i<leaves.size(); i++) {
				DescriptorExpr termOrType = leaves.get(i);

				// Dots and empty values are skipped, but i still advances, so types must hold one
				// entry per leaf, dots included. Example: pattern "a . b" with types [t1, x, t2]
				// maps a to t1 and b to t2.
				if (termOrType.value.equals("."))
					continue;
				else if (termOrType.value.isEmpty()) // = don't know
					continue;

				String typeName = types.get(i);
				// Terms are the map keys, so a term repeated in one pattern keeps the type of its
				// last occurrence.
				typeProvider.addTypeName(termOrType.value, typeName);   
			}

		}

	} 



	/**
	 * Returns true iff the term layer term pattern matches the rule.
	 * @param rule a string like <jur><jur>
	 * @param termPattern string representing a term layer pattern (which does not contain types)  
	 * @description The match is successfull if there is a "" path from top to bottom in the logical 
	 *              representation of the rule compatible with the term pattern.
	 */	
	public boolean match(DescriptorExpr rule, DescriptorExpr termPattern) {

		// Anything that is not TL on either side is a non-match, not an error.
		if (rule.isTL() && termPattern.isTL())
			return satisfiedByTermPatternR(rule, termPattern);
		else 
			return false;
	}

	/**
	 * Returns true iff the term layer term pattern matches the rule.
	 * @param rule a string like <jur><jur>
	 * @param termPattern string representing a term layer pattern (which does not contain types)  
	 * @description The match is successfull if there is a "" path from top to bottom in the logical 
	 *              representation of the rule compatible with the term pattern.
	 */	
	public boolean match(String rule, String termPattern) throws DescriptorParseException {
		return match(parser.parse(rule), parser.parse(termPattern));
	}



	/**
	 * Parses the rule and return the minum number of tokens which can match it (eg. 1 for "a*", 3 for "a b c").
	 * @param tlRule the rule to match
	 * @description return -1 if the rule is not a legitimate TL expression.
	 *              UNHANDLED CASE: CASE OF INFINITE LENGTH: * "word"  "word" *
	 */	
	public int minSlotLength(DescriptorExpr tlRule){

		if (!tlRule.isTL())  // returns -1 if the rule is not TL
			return -1;

		if (tlRule.isSingletonTL())
			return 1;

		DescriptorExpr SEQorAND = tlRule.getFirstExpression();
		if (SEQorAND.isAND() || SEQorAND.isSEQ()) {
			// An AND or SEQ of n elements needs at least n tokens.
			return SEQorAND.getNbExpressions();
		} else {
			return 1; // a simple term       
		} 		
	}


	/**
	 * Parses the rule and return the maximum number of tokens which can match it (eg. 1 for "a*", 3 for "a b c").
	 * @param tlRule the rule to match
	 * @description return -1 if the rule in not a legitimate TL
	 *              return 1 if the rule is singleton (eg. "a")
	 *              return MAX_NB_TL_SLOTS if the rule uses an AND expression or is neither a SEQ nor an AND
	 */	
	public int maxSlotLength(DescriptorExpr tlRule){

		if (!tlRule.isTL())  // by conventions, returns -1 if the rule is not TL
			return -1;

		if (tlRule.isSingletonTL())
			return 1;

		DescriptorExpr SEQorAND = tlRule.getFirstExpression();
		if (SEQorAND.isAND()) { 
			// An AND has no fixed upper length, so it is capped at MAX_NB_TL_SLOTS and joins every
			// longer set.
			return MAX_NB_TL_SLOTS; // infinite length: dangerous case             
		} else if (SEQorAND.isSEQ()) { // a SEQ
			return SEQorAND.getNbExpressions();
		} else {
			return MAX_NB_TL_SLOTS; // a simple term won't be used to shortlist: the max length of the rule is the best guess      
		} 		
	}


	private boolean satisfiedByTermPatternR(DescriptorExpr rule, DescriptorExpr termPattern) {

		if (rule.isSEQ()) {

			if (termPattern.isLeaf()) 
				return false;

			// A SEQ matches slot by slot, so lengths must be equal; rule <a><b> never matches
			// pattern "x y z".
			if (rule.getNbExpressions() != termPattern.getNbExpressions())
				return false;

			for (int i=0; i<rule.getNbExpressions(); i++) {
				DescriptorExpr ruleExpr = rule.getExpression(i);

				if (!isSatisfiedByALeaf(ruleExpr, termPattern.getExpression(i)))
					return false;
			}
		}
		else if (rule.isAND()) { // termPattern is a bag of tokens

			if (termPattern.isLeaf())
				return false;

			for (int i=0; i<rule.getNbExpressions(); i++) {
				DescriptorExpr ruleExpr = rule.getExpression(i);

				// An AND ignores order: each element needs some token anywhere in the pattern, and
				// one token may satisfy several elements.
				if (!isSatisfiedByALeaf(ruleExpr, termPattern))
					return false;
			}
		}
		else if (rule.isNOT()) { 
			// NOT inverts the whole sub-match and falls through to true when that sub-match fails.
			if (satisfiedByTermPatternR(rule.getFirstExpression(), termPattern))
				return false;
		}
		else if (rule.isTL()) { 
			// The TL wrapper is stripped from both sides before the real comparison.
			return satisfiedByTermPatternR(rule.getFirstExpression(), termPattern.getFirstExpression());
		} 
		else {
			// rule is OR or AND node of length 1 ==> rule with one word
			// termpattern is a leaf...

			if (!isSatisfiedByALeaf(rule, termPattern)) 
				return false;
		}
		return true;
	}



	//////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE methods for testing ...
	//////////////////////////////////////////////////////////////////////////////////////////



	/**  
	 * Matches the leaves of termOrTypePattern to the leaf rule
	 *  
	 **/
	private boolean isSatisfiedByALeaf(DescriptorExpr rule, DescriptorExpr tlPattern) {

		// Against a list of tokens, one satisfying token is enough.
		if (tlPattern.isLeaf()) 
			return isSatisfiedByLeaf(rule, tlPattern);
		else          
			return isSatisfiedByLeaves(rule, tlPattern.getExpressions());
	}

	/** 
	 * Returns true if one of the words or types is true.
	 */
	private boolean isSatisfiedByLeaves(DescriptorExpr rule, Collection<DescriptorExpr> termsOrTypes) {
		for (DescriptorExpr termOrType: termsOrTypes)
			if (isSatisfiedByLeaf(rule, termOrType))
				return true;
		return false;
	}


	/** 
	 * Decides if the rule is satisfied by a word or a type.
	 */
	private boolean isSatisfiedByLeaf(DescriptorExpr rule, DescriptorExpr termOrType) {

		assert termOrType.isLeaf();
		String termOrTypeValue = termOrType.value;

		// match words
		if (rule.isTerm() && termOrType.isTerm()) {
			if (rule.isWildCard())
				return matchWildCard(rule.value, termOrTypeValue);
			else 
				return rule.value.equals(termOrTypeValue);
		}
		else if (rule.isType()) {
			// A type rule matches a type leaf with the same name, or a term whose provider type is
			// that name; an unknown term gives null, which never equals.
			if (termOrType.isType() && rule.value.equals(termOrTypeValue))
				return true;

			else if (termOrType.isTerm() && rule.value.equals(typeProvider.getTypeName(termOrTypeValue)))
				return true;
		} 
		else if (rule.isNOT()) {
			DescriptorExpr ruleExpr = rule.getFirstExpression();
			return !isSatisfiedByLeaf(ruleExpr, termOrType);
		}
		else if (rule.isOR()) {
			for (int i=0; i<rule.getNbExpressions(); i++) {
				DescriptorExpr ruleExpr = rule.getExpression(i);

				if (isSatisfiedByLeaf(ruleExpr, termOrType)) 
					return true;
			}
		}

		return false;
	}

	/**
	 *  Returns true if the word pattern (eg. "k*ndern") matches the word (eg. "kadern")
	 *  and return false if they do not match or if the term pattern is not a word pattern.
	 *  
	 **/
	private boolean matchWildCard( String wordPattern, String word) {
		// Compiled regexes are cached per wildcard string and kept for the life of the matcher.
		Pattern re = wildCard2Pattern.get(wordPattern);
		if (re == null) {
			String reStr = WildCardUtils.wildCard2Regex(wordPattern);
			re = Pattern.compile(reStr);
			wildCard2Pattern.put(wordPattern, re);
		}

		// matches() requires the whole word to fit, not just a substring.
		return re.matcher(word).matches();

	}




}

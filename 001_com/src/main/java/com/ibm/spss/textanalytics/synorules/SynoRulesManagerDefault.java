package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.utils.LRUCache;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SynoRulesManagerDefault implements SynoRulesManager{
	
	private static final Logger log = LogManager.getLogger(SynoRulesManagerDefault.class.getName());
	/**
	 * Forms cached here stay after addSimpleRule adds a rule, so later rules do not change results
	 * already cached.
	 */
	LRUCache<String,String> form2result=new LRUCache<String,String>(10000);
	
	public static final boolean IGNORE_INORABLES_WHEN_INDEXING_SYNO_RULES = true;
	
	public static void main(String[] args) {
		try {
			BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream("V:\\TMWBServer\\BigData\\LinguisticResources\\UnderDev\\English\\IT_2\\IT_New__(English).xml"), "UTF-8"));
			SPSSMLRawBean bean = new SPSSMLRawBean();
			SPSSMLXercesReader xercesReader = new SPSSMLXercesReader();
			xercesReader.readSPSSML(stream, bean);
			
			SynoRulesManagerDefault mySynoRulesManager = new SynoRulesManagerDefault();
			Dictionary myDictionary = new Dictionary(Language.en);
			
			TermNormalizer myTermNormalizer = new TermNormalizer(myDictionary);
			Iterable<WordLink> componentLinks = new ArrayList<WordLink>();
			myTermNormalizer.load(componentLinks);
			mySynoRulesManager.initFromSPSSML(bean,myTermNormalizer);
			
			// Apply here
			mySynoRulesManager.applySynoRules();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GrouperException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}
	}

	private String lang;
	
	private SynoRuleWordManager synoRuleWordManager = new SynoRuleWordManager();
	private Set<String> follows = new HashSet<String>();	// set of the sources (start values) of the synoRules
	private Set<String> targets = new HashSet<String>();	// set of the targets (end values) of the synoRules
	private TermNormalizer termNormalizer = null;	// Container of the dictionary
	
	@Override
	public void initFromSPSSML(SPSSMLRawBean bean, TermNormalizer termNormalizer) throws GrouperException {		
		setLang(bean.getLang());
		
		this.termNormalizer = termNormalizer;
		if (this.termNormalizer!=null){
			this.synoRuleWordManager.setDictionary(termNormalizer.getDictionary());
		}
		
		// This must follow the assignment of termNormalizer, because non-exact rules are built
		// with that field.
		List<SynoRule> lSynoRules = getSynoRulesFromSPSSML(bean);
		
		log.info("Number of Synonym Rules loaded from SPSSML: "+lSynoRules.size());

		// Initializes the SynoRuleWordManager
		if(this.termNormalizer!=null){
			// Only called with a normalizer; targets and follows are set either way.
			synoRuleWordManager.initFromSynoRules(lSynoRules);
		}

		// We set the sets of targets and follows
		setTargets(getTargets(lSynoRules));
		setFollows(getFollows(lSynoRules));
	}
	
	public SynoRuleWordManager getSynoRuleWordManager() {
		return synoRuleWordManager;
	}

	@Override
	public void addSimpleRule(String source, String target) {
		SynoRule rule = new SynoRule(source, target);
		rule.setSimpleRule();
		synoRuleWordManager.addSynoRule(rule);
	}
	
	private void applySynoRules() throws IOException {
		ConceptsManager conceptsManager = new ConceptsManager();
		
		conceptsManager.addConcept("swma 1 yr");
		System.err.println("Number of extracted concepts: "+conceptsManager.getNbConcepts());

		Date start=new Date();
		applySynoRules(conceptsManager);
		System.out.println("Overall time to apply synonym rules: "+TimeUtil.getElapsedTime(start));
		
		String path="synonyms.txt";
		BufferedWriter synofile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path),"UTF-8"));
		//calculate top level terms (i.e. concepts that do not follow)
		conceptsManager.computeFollowTerms();

		int nblead=0;
		for (Concept concept:conceptsManager.getConcepts())
		{
			if (concept.isLeadterm())
			{
				nblead++;
				synofile.write(concept.toString());
				System.out.println(concept.toString());
			}
		}
		synofile.close();
		System.err.println("Number of leadterms: "+nblead);
	}

	void applySynoRules(ConceptsManager conceptsManager) {
		for (Concept concept:conceptsManager.getConcepts())
		{
			SynoRuleResult result = applySynoRules(concept.getForm(), "");
			if (result.form!=null)
			{
				// Adding in conceptsManager the path of links between concepts (for coloured concepts)
				conceptsManager.setLeadterm(concept,result.form);
			}
		}
		
	}

	@Override
	public SynoRuleResult applySynoRules(String concept,String typeName) {
		SynoRuleResult result = new SynoRuleResult();

		// A hit reports exactly one rule applied and leaves offsets and matches unset, whatever
		// the stored form took to reach. typeName is not part of the key.
		String cachedResult=form2result.get(concept);
		if (cachedResult!=null) {
			result.form=cachedResult;
			result.nbRulesApplied=1;
			return result;
		}
		
		String current = concept;
		int previousRulesApplied;
		// Repeat while new rules get applied, the form is not fully substituted and at most 6 rules were applied
		do {
			previousRulesApplied = result.nbRulesApplied;
			// Each pass rescans the rewritten form from its start.
			result.offset = 0;
			
			// We apply all the rules
			current = applySynoRules(current, result);
			if (current.startsWith("!")){
				result.isFullySubstitued = true;
			}
		}
		while ((previousRulesApplied < result.nbRulesApplied) && !(result.isFullySubstitued) && (result.nbRulesApplied < 6));
		// Every "!" is dropped, not only the leading mark, including any already present in the
		// input.
		current = current.replace("!", "");
		result.form = current;
		form2result.put(concept,result.form);
		return result;
	}
	
	/**
	 * Apply the synoRules
	 * Use of lemma ALWAYS when it exists (word manager)
	 * Else only use of initial form
	 * @param concept initial form or lemma form of simple terms or concept
	 * @param result accumulated result of the rules applied so far
	 * @return The concept (lemmatised or not) with the rules applied
	 */
	private String applySynoRules(String concept, SynoRuleResult result) {
		SynoRuleResult myLemmaResult = new SynoRuleResult();
		
		int nbRulesApplied = myLemmaResult.nbRulesApplied;

		// Memorizes rules applied with initial form on previous calls
		myLemmaResult.lSynoRuleResultMatches.addAll(result.lSynoRuleResultMatches);
		
		String form = applyBestSynoRules(concept, myLemmaResult);
		// When no rule applies, the input is returned and result is left untouched.
		if (nbRulesApplied == myLemmaResult.nbRulesApplied) {
			// We stop here because no rules are applied
			return concept;
		}

		result.nbRulesApplied += myLemmaResult.nbRulesApplied;
		result.offset = myLemmaResult.offset;

		result.lSynoRuleResultMatches.addAll(myLemmaResult.lSynoRuleResultMatches);
		result.mapOffsetToRulesAlreadyApplied.putAll(myLemmaResult.mapOffsetToRulesAlreadyApplied);
		
		// If exact match we can return now. The rule is applied on the real form
		if (myLemmaResult.getLastSynoRuleApplied().isExactMatch()) {
			return form;
		}
		
		// We recompute the correct form
		String sresult = computeCorrectForm(concept, form, myLemmaResult);
		
		return sresult;
	}

	/**
	 * Apply the rules to the form and its lemma form, stopping at the first rule applied
	 * If termNormalizer is not set, the method can still be applied (only on form)
	 * @param form
	 * @param result
	 */
	private String applyBestSynoRules(String form, SynoRuleResult result) {
		String current = form;
		String currentLemma = current;
		if (termNormalizer != null){
			currentLemma = termNormalizer.lemmatiseFromDictionary(current);
		}
		
		List<SynoRule> lRulesWithWord = synoRuleWordManager.getPotentialSynoRules(current, termNormalizer);
		
		if(lRulesWithWord != null){
			int nbRulesApplied = result.nbRulesApplied;
			// Apply the rules where source contains words in concept
			for (SynoRule synoRule: lRulesWithWord) {
				current = applySynoRule(synoRule, current, currentLemma, result);
				if (nbRulesApplied != result.nbRulesApplied){
					// We stop when a rule is applied
					break;
				}
			}
			
		}
		return current;
	}

	@Override
	public String toString() {
		return "SynoRulesManager [lang=" + lang + ", synoRuleWordManager=" + synoRuleWordManager + ", follows(" + (follows==null?0:follows.size()) + ")="
				+ follows + ", targets(" + (targets==null?0:targets.size()) + ")=" + targets + ", termNormalizer=" + termNormalizer + "]";
	}

	/**
	 * This method rebuilds the result from the words of concept, replacing the rewritten part
	 * by the sub sequence of form (computed on the lemma) between offset_start and offset.
	 * The words of the lemma are used to locate the rewritten part in the concept.
	 * If concept and lemma do not have the same number of tokens, form is returned as is.
	 * 
	 * @param concept initial form
	 * @param form form computed with the rules applied on lemma
	 * @param myLemmaResult
	 * @return The concept (initial form) with the rewritten sub sequence of form replacing the matched words
	 */
	private String computeCorrectForm(String concept, String form, SynoRuleResult myLemmaResult) {
		// We recompute correct form because the rule was applied on the lemma and not on the initial form
		String lemma = termNormalizer.lemmatiseFromDictionary(concept);
		String sresult = "";
		String[] wordsConcept = MorphoUtils.tokenizeOnPunctuationWithPunctuationsAndSpaces(concept);
		String[] wordsLemma = MorphoUtils.tokenizeOnPunctuationWithPunctuationsAndSpaces(lemma);
		if(wordsConcept.length != wordsLemma.length){
			log.warn("applySynoRulesOnLemma unexpected length: lemma="+lemma+" concept="+concept+" offset_start="+myLemmaResult.offset_start+" offset="+myLemmaResult.offset+" form="+form);
			// On a token count mismatch the lemma-based form is returned, so surface word forms
			// around the rewrite are lost.
			return form;
		}
		int iword =0;
		int currentOffset = 0;
		// Words of the concept before the rewritten part
		while(currentOffset < myLemmaResult.offset_start && iword < wordsLemma.length){
			sresult = sresult + wordsConcept[iword];
					
			currentOffset = currentOffset + wordsLemma[iword].length();
			iword ++;
		}
		
		//offset_start points to what was rewritten
		sresult = sresult + form.substring(myLemmaResult.offset_start, myLemmaResult.offset);
		
		// Skip the words of the lemma that were matched by the rule
		while(currentOffset < myLemmaResult.offset_end && iword < wordsLemma.length){
			currentOffset = currentOffset + wordsLemma[iword].length();
			iword ++;
		}
		
		// After the rewritten part we copy the remaining words from concept
		for (int i = iword; i < wordsConcept.length; i++){
			sresult = sresult + wordsConcept[i];
		}
		return sresult;
	}

	/**
	 * Applies a synoRule on a list of exact form and/or lemma form
	 * Goes through the exactForm/lemmaForm at current offset
	 */
	private String applySynoRule(SynoRule synoRule, String exactForm, String lemmaForm, SynoRuleResult result) {
		Pattern pattern = synoRule.getPattern();
		if (result.offset >= exactForm.length()) {
			return exactForm;
		}
		
		// If exactMatch, we work on the initial form
		// else (by default) we work on the lemma form
		String concept = exactForm;
		
		if (!synoRule.isExactMatch()){
			concept = lemmaForm;
			// The lemma can be shorter than the exact form, so its length is checked on its own.
			if (result.offset >= lemmaForm.length()) {
				return exactForm;
			}
		}
		
		// matches() requires the whole text from offset to the end to fit the pattern; reset and
		// find are then needed because groups are read from this matcher afterwards.
		Matcher matcher = pattern.matcher(concept.substring(result.offset));
		if (matcher.matches()) {
			matcher.reset(concept.substring(result.offset));
			matcher.find(); // Mandatory to populate groups
			
			String target = synoRule.getTarget();
			// Every word of a fully substituted target gets its own "!" mark, so "!4g lte" becomes
			// "!4g !lte". A single space is enough because whitespace was collapsed when the rules
			// were loaded.
			if (target.startsWith("!")){
				target = target.replace(" ", " !");
			}
			// The first participating capture group among 1..groupCount-1, else the last group,
			// marks the text replaced; the rest of the match only has to be present around it.
			int igroup = 1;
			while (igroup < matcher.groupCount() && matcher.group(igroup) == null) {
				igroup ++;
			}
			
			boolean alreadyApplied = result.isAlreadyApplied(result.offset + matcher.start(igroup));

			// Long normalizations should be preferred over short ones:
			// the rule is skipped when this position was already rewritten or is covered by a longer match
			if ((alreadyApplied) || (result.isLongerMatchAlreadyApplied(result.offset + matcher.start(igroup), 
					result.offset + matcher.end(igroup), concept.substring(result.offset + matcher.start(igroup), result.offset + matcher.end(igroup)).split(" ").length))) {
				// A skipped rule still moves offset forward, by target length rather than match
				// length, so later rules tried in the same pass start further along.
				result.offset = result.offset + matcher.start(igroup) + target.length();
				return exactForm;
			}
			// Substitutes the source (at offset) by target
			concept = concept.substring(0, result.offset + matcher.start(igroup)) 
					+ target 
					+ concept.substring(result.offset + matcher.end(igroup));
			
			// offset_start and offset_end locate the replaced text before substitution, while
			// offset points just past the target in the rewritten string. For example, "shoe" at
			// 4..8 in "run shoe" replaced by "footwear" gives 4, 8 and 12.
			result.addSynoRuleApplied(result.offset + matcher.start(igroup), synoRule);
			result.addMatch(synoRule, result.offset + matcher.start(igroup), result.offset + matcher.start(igroup) + target.length());
			result.offset_start = result.offset + matcher.start(igroup);
			result.offset_end = result.offset + matcher.end(igroup);
			result.offset = result.offset + matcher.start(igroup) + target.length();
			result.nbRulesApplied ++;
			return concept;
		}
		return exactForm;
	}

	@Override
	public List<SynoRule> getSynoRulesFromSPSSML(SPSSMLRawBean bean) {
		setLang(bean.getLang());

		// Initializes the list of synoRules
		List<SynoRule> lSynoRules = new ArrayList<SynoRule>();
		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean)textServiceObj;
			if (textServiceBean.getName().equalsIgnoreCase("Extractor")) {
				for (Object lexGroupObj : textServiceBean.getLexGroups()) {
					SPSSMLLexGroupBean lexGroupBean = (SPSSMLLexGroupBean)lexGroupObj;
					if (lexGroupBean.getRole().equalsIgnoreCase("SYNONYM_TERMS")) {
						boolean first = true;
						String target = null;
						String source = null;
						boolean foundFullySubstitued = false;
						for (Object termObj : lexGroupBean.getTms()) {
							SPSSMLTermBean termBean = (SPSSMLTermBean)termObj;
							// A group must hold at least one term, because target is dereferenced
							// after this loop.
							if (first) {
								// first element of the group is the target (what comes out even if it is ignored)
								target = termBean.getF();
								// Collapse any sequence of whitespace into a single space
								target = target.replaceAll("\\s++", " ");
								first = false;
							} else {
								// other elements of the group are the sources (what goes in)
								source = termBean.getF();
								// Collapse any sequence of whitespace into a single space
								source = source.replaceAll("\\s++", " ");
								if (target.startsWith("!") && source.equals(target)){
								// e.g. "!4g --> !4g"
									foundFullySubstitued = true;
								}
								
								//add recursive rules from target to target (used to normalize targets)
								if(isRecursive(source, target)){
									// The recursive rule is only meant to be exactMatch
									SynoRule recursiveSynoRuleExactMatch = new SynoRule(null, target, target);
									lSynoRules.add(recursiveSynoRuleExactMatch);
								}
								
								// Sources marked "!" are built without a normalizer.
								if (!source.startsWith("!")) {
									// not an exact match source: the term normalizer is used
									SynoRule newSynoRule = new SynoRule(termNormalizer, source, target);
									lSynoRules.add(newSynoRule);
								} else {
									// exact match forced -> the termNormalizer is null
									SynoRule newSynoRuleExactMatch = new SynoRule(null, source, target);
									lSynoRules.add(newSynoRuleExactMatch);
								}
							}
						}
						// A "!4g" target with no "!4g" source also gets a rule from "4g", built
						// with the normalizer so lemma forms match it.
						if (target.startsWith("!") && !foundFullySubstitued){
							// We add the xx --> !xx rule when the group does not contain the !xx source itself
							SynoRule newSynoRuleExactMatch = new SynoRule(termNormalizer, target.substring(1), target);
							lSynoRules.add(newSynoRuleExactMatch);
						}
					}
				}
			}
		}
		return lSynoRules;
	}

	/**
	 * Checks whether a rule is recursive, i.e. the target has more words than the source
	 * and contains one of the source words
	 * @param source
	 * @param target
	 * @return true if the rule is recursive
	 */
	private boolean isRecursive(String source, String target) {
		// Splitting on one space relies on whitespace having been collapsed at load. For example,
		// source "shoe" and target "running shoe" has more target words and a shared word, so it
		// is recursive.
		String[] sourceWords = source.split(" ");
		String[] targetWords = target.split(" ");
		// Not recursive when the target does not contain more words than the source
		
		if (targetWords.length <= sourceWords.length){
			return false;
		}
		
		Set<String> ltargetWords = new HashSet<String>(Arrays.asList(targetWords));
		List<String> lsourceWords = Arrays.asList(sourceWords);
		for (String sourceWord: lsourceWords){
			if(ltargetWords.contains(sourceWord)){
				return true;
			}
		}
		return false;
	}
	

	/**
	 * Return the targets as Set
	 * @param lSynoRules list of synoRules
	 */
	private Set<String> getTargets(List<SynoRule> lSynoRules){
		Set<String> s = new HashSet<String>();
		for(SynoRule rule : lSynoRules){
			s.add(rule.getTarget());
		}
		return s;
	}
	
	
	/**
	 * Return the sources as Set
	 * @param lSynoRules list of synoRules
	 */
	private Set<String> getFollows(List<SynoRule> lSynoRules){
		Set<String> s = new HashSet<String>();
		for(SynoRule rule : lSynoRules){
			s.add(rule.getSource());
		}
		return s;
	}
	
	private void setTargets(Set<String> targets) {
		this.targets = targets;
	}

	/**
	 * @see com.ibm.spss.textanalytics.synorules.SynoRulesManager#getTargets()
	 */
	@Override
	public Set<String> getTargets() {
		return targets;
	}


	private void setFollows(Set<String> follows) {
		this.follows = follows;
	}

	/**
	 * @see com.ibm.spss.textanalytics.synorules.SynoRulesManager#getFollows()
	 */
	@Override
	public Set<String> getFollows() {
		return follows;
	}

	/**
	 * @see com.ibm.spss.textanalytics.synorules.SynoRulesManager#getLang()
	 */
	@Override
	public String getLang() {
		return lang;
	}

	private void setLang(String lang) {
		this.lang = lang;
	}
}

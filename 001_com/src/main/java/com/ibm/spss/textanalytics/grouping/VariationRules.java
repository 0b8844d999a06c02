/*
 * Combines an ordered list of variation rules, each matched against a list of term components with
 * a shared dictionary and the allVariants flag. apply() chooses between returning the first rule's
 * result and concatenating every rule's result, based on applyAllMatches. flagMatchConflicts() is
 * a diagnostic that reports pairs of rules where one is more general than the other.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VariationRules {
	
	private List<VariationRule> rules = new ArrayList<VariationRule>();
	private boolean applyAllMatches = true;
	private boolean allVariants = true;
	private Dictionary dictionary = null;
	
	VariationRules(Dictionary dictionary) {
		this.dictionary = dictionary;
	}
	
	void addRule(VariationRule rule) {
		rules.add(rule);
	}
	
	public boolean isApplyAllMatches() {
		return applyAllMatches;
	}
	
	public void setApplyAllMatches(boolean applyAllMatches) {
		this.applyAllMatches = applyAllMatches;
	}
	
	public boolean isAllVariants() {
		return allVariants;
	}
	
	public void setAllVariants(boolean allVariants) {
		this.allVariants = allVariants;
	}
	
	/**
	 * When nothing matches, the all-matches path returns an empty list, while the first-match path
	 * returns null, so callers must handle both.
	 */
	public List<String> apply(List<String> components) {

		if (applyAllMatches)
			return applyAllMatches(components);
		
		return applyFirstMatch(components);
	}
	
	List<String> applyFirstMatch(List<String> components) {
		// Rules are tried in insertion order, so the earliest added rule with a non-null result
		// wins.
		for (VariationRule rule :  rules) { 
			List<String> generatedTerms = rule.match(components, dictionary, allVariants);
			if (generatedTerms != null)
				return generatedTerms;
		}	
	
		return null;	
	}
	
	List<String> applyAllMatches(List<String> components) {
		List<String> matches = new ArrayList<String>();
		for (VariationRule rule :  rules) { 
			List<String> generatedTerms = rule.match(components, dictionary, allVariants);
			if (generatedTerms != null)
				matches.addAll(generatedTerms);
		}	
	
		return matches;	
	}
	
	void flagMatchConflicts() {
		// Sorts a copy so the rule list used by apply() keeps its insertion order.
		List<VariationRule> rules2 = new ArrayList<VariationRule>(rules); 
		Collections.sort(rules2, BY_DESCENDING_LHS_SIZE);
		int currLhsLength = 0;
		for (int i = 0; i < rules2.size(); i++) {
			VariationRule rule1 = rules2.get(i);
			int j = i + 1;
			for (; j < rules2.size(); j++) {				
				VariationRule rule2 = rules2.get(j);
				// On reaching a rule of smaller size, the outer index is set so that its i++
				// resumes at j. Only rules of equal size get compared with each other.
				if (rule2.size() < rule1.size()) {
					i = j-1;
					break;
				}
				
				if (rule1.isMoreGeneralThan(rule2)) {
					System.err.println(rule1 + " is more general than " + rule2);
				} else if (rule2.isMoreGeneralThan(rule1)) {
					System.err.println(rule2 + " is more general than " + rule1);
				}
				
			}
		}
	}
	
	/**
	 * Orders rules by size(), smaller first. For example, sizes 2 and 3 give -1. Ties are broken
	 * by ruleString, so the order is deterministic.
	 */
	private static final Comparator<VariationRule> BY_DESCENDING_LHS_SIZE = new Comparator<VariationRule>() {
		@Override
		public int compare(VariationRule t1, VariationRule t2) {
			int len1 = t1.size();
			int len2 = t2.size();
			 
			if (len1 == len2) 
				return t1.ruleString.compareTo(t2.ruleString);
			
			return len1-len2;
		}
	};

}

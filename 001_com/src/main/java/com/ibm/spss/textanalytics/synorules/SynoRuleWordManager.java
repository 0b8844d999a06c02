package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SynoRuleWordManager is a management table of synonymic rules to apply on a string.
 * This table sorts the main words of the synonymic rules examples: 'ar' or 'ear' in the case of a synonymic rule 'gear' ==> 'engine'
 * 
 * Note: if there is no synonymic rules on compounds, the class ignore words after an ignorable component like -ware: underwear and nightwear will not be added to the mapSynoRuleWord
 * otherwise, underwear and nightwear are added to the mapSynoRuleWord
 * 
 *
 */
public class SynoRuleWordManager {

	Dictionary						dictionary = null;
	private Map<String, SynoRuleWord> mapSynoRuleWord = new HashMap<String, SynoRuleWord>();
	private List<String> 			lPrefix = new ArrayList<String>();
	private List<String> 			lSuffix = new ArrayList<String>();
	private List<String> 			lPrefixAndSuffix = new ArrayList<String>();
	private boolean 				ignoreHttp = false;

	public boolean isIgnoreHttp() {
		return ignoreHttp;
	}

	public void setIgnoreHttp(boolean ignoreHttp) {
		this.ignoreHttp = ignoreHttp;
	}

	public void setDictionary(Dictionary d){
		dictionary =d;
	}
	
	public void initFromSynoRules(List<SynoRule> lSynoRules)
	{
		for (SynoRule synoRule: lSynoRules)
		{
			this.addSynoRule(synoRule);
			}
		}

	public void addSynoRule(SynoRule synoRule)
	{
		for (String word: synoRule.getWords())
		{
			//do not add synoRules where the word is a 'known' ignorable component
			if (dictionary!=null && dictionary.isIgnorableComponent(word))
				continue;
			
			
			//possibility to ignore words starting with http
			if (this.isIgnoreHttp() && word.startsWith("http"))
				continue;
			
			if (this.mapSynoRuleWord.containsKey(word))
			{
				SynoRuleWord synoRuleWord = this.mapSynoRuleWord.get(word);
				synoRuleWord.addSynoRule(synoRule);
				}
			else
			{
				SynoRuleWord nSynoRuleFirstWord = new SynoRuleWord(word, synoRule);
				this.mapSynoRuleWord.put(word, nSynoRuleFirstWord);
				}
	
			if (word.endsWith("*"))
				this.lPrefix.add(word);
	
			if (word.startsWith("*"))
				this.lSuffix.add(word);
	
			if (word.length() > 1 && word.startsWith("*") && word.endsWith("*"))
				this.lPrefixAndSuffix.add(word);
		}
	}

	/**
	 * getPotentialSynoRules(String concept, TermNormalizer termNormalizer)  finds in 'mapSynoRuleWord' the synonymic rules associated to the 'concept' 
	 * 
	 * First, it splits the 'concept' into 'words' thanks to the spaces 
	 * For each 'word' it looks for SynoRules with firstWord equals to the 'word'
	 * When this word' can be lemmatized, it does a second research with the returned lemma
	 * 
	 * concept = "ft_1_france gearbox"
	 * firstWord is array of two -> we have firstWord "ft_1_france" or "gearbox"
	 * 
	 * @param concept
	 * @param termNormalizer
	 * @return null when no SynoRules is found or a list of the potential synonymic rules applicable ordered by its 'source' size and its 'source' string 
	 */
	public List<SynoRule> getPotentialSynoRules(String concept, TermNormalizer termNormalizer)
	{
		String[] words = concept.split(" ");
		
		// Use a LinkedHashSet to maintain words/component order, and dup removal
		LinkedHashSet<SynoRule> result = new LinkedHashSet<SynoRule>();
		
		for (String word: words)
		{
			String lemma = null;

			if (termNormalizer != null)
				lemma = termNormalizer.lemmatiseFromDictionary(word);
			
			//lSynoRules contains synonyms that has been found for this word
			//if two called words need the same SynoRule, it will appear once -> use a set!!
			Set<SynoRule> lSynoRules = new HashSet<SynoRule>();
			
			
			if (this.mapSynoRuleWord.containsKey(word))
			{
				List<SynoRule> x = this.mapSynoRuleWord.get(word).getlSynoRulesWithFirstWord(false);
				//filter out synorules whose sources length is greater
				//than the number of words to check
				for (SynoRule s: x){
					if (s.getWords().length<=words.length)
						lSynoRules.add(s);
				}
			}

			//same lookup with the lemma, if it exists
			if (lemma != null && this.mapSynoRuleWord.containsKey(lemma))
			{
				List<SynoRule> x = this.mapSynoRuleWord.get(lemma).getlSynoRulesWithFirstWord(true);
				//filter out synorules whose sources length is greater
				//than the number of words to check
				for (SynoRule s: x){
					if (s.getWords().length<=words.length)
						lSynoRules.add(s);
				}
			}
			
			// REWORK with a MIXED MAP with Key Prefix xxx* and Key Suffix *xxx
			for (String prefix: this.lPrefix)
			{
				String s = prefix.substring(0, prefix.length()-1);
				if (word.startsWith(s))
				{
					lSynoRules.addAll(this.mapSynoRuleWord.get(prefix).getlSynoRulesWithFirstWord(false));
					
					if (lemma != null)
					{
						lSynoRules.addAll(this.mapSynoRuleWord.get(prefix).getlSynoRulesWithFirstWord(true));
					}
				}
			}

			// tbe same as above 
			for (String suffix: this.lSuffix)
			{
				String s = suffix.substring(1);
				if (word.endsWith(s))
				{
					lSynoRules.addAll(this.mapSynoRuleWord.get(suffix).getlSynoRulesWithFirstWord(false));
					
					if (lemma != null)
					{
						lSynoRules.addAll(this.mapSynoRuleWord.get(suffix).getlSynoRulesWithFirstWord(true));
					}
				}
			}
			
			// again the same
			for (String prefixAndSuffix: this.lPrefixAndSuffix)
			{
				String s = prefixAndSuffix.substring(1, prefixAndSuffix.length()-1);
				if (word.contains(s))
				{
					lSynoRules.addAll(this.mapSynoRuleWord.get(prefixAndSuffix).getlSynoRulesWithFirstWord(false));
					
					if (lemma != null)
					{
						lSynoRules.addAll(this.mapSynoRuleWord.get(prefixAndSuffix).getlSynoRulesWithFirstWord(true));
					}					
				}
			}
			
			if (!lSynoRules.isEmpty())
			{
				List<SynoRule> list = new ArrayList<SynoRule>(lSynoRules);
				Collections.sort(list);
				result.addAll(list);
			}
		}

		if (result.isEmpty()){
			return null;
		}else {
			return new ArrayList<SynoRule>(result);
		}
	}

	@Override
	public String toString() {
		return "SynoRuleWordManager [dictionary=" + dictionary + ", mapSynoRuleWord("+mapSynoRuleWord.size()+")=" + mapSynoRuleWord
				+ ", lPrefix=" + lPrefix + ", lSuffix=" + lSuffix + ", lPrefixAndSuffix=" + lPrefixAndSuffix + "]";
	}
}

package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SynoRuleWord is the set of SynoRules that have the same firstWord
 * 
 * exple: 
10	!underwear	!undergament
11	!gamment	!garment
12	!gar m	!garment
13	!un rociada	!unordered request
15	!gear	!engineer
16	!lean	!gear
17	GTR	!red
18	!id	!ident
19	^ !attack*d	!bad attack*
20	^ !attack*d	!bad spam attack*
21	^ !spam	!spam star
22	^ !star	!spam star
23	^ GTR	!red

-> The synonymic rules (n°) belonging to the set with the firstWord 'attack*d' are : 19, 20

 * 
 *
 */
public class SynoRuleWord {

	private String firstWord = null;
	private List<SynoRule> lSynoRulesWithFirstWordOnExactMatch = null;
	private List<SynoRule> lSynoRulesWithFirstWordOnLemma = null;

	public SynoRuleWord(String firstWord, SynoRule synoRule)
	{
		this.firstWord = firstWord;
		this.addSynoRule(synoRule);
		}

	public String getFirstWord() {
		return firstWord;
		}

	public void setFirstWord(String firstWord) {
		this.firstWord = firstWord;
		}

	public List<SynoRule> getlSynoRulesWithFirstWord(boolean onLemma)
	{
		if (onLemma)
			if (lSynoRulesWithFirstWordOnLemma == null)
				return Collections.<SynoRule>emptyList();
			else
				return this.lSynoRulesWithFirstWordOnLemma;

		if (lSynoRulesWithFirstWordOnExactMatch == null)
			return Collections.<SynoRule>emptyList();
		else
			return this.lSynoRulesWithFirstWordOnExactMatch;
		}

	public void addSynoRule(SynoRule synoRule)
	{
		if (synoRule.isExactMatch())
		{
			if (this.lSynoRulesWithFirstWordOnExactMatch == null)
			{
				this.lSynoRulesWithFirstWordOnExactMatch = new ArrayList<SynoRule>();
				}
			this.lSynoRulesWithFirstWordOnExactMatch.add(synoRule);
			}
		else
		{
			if (this.lSynoRulesWithFirstWordOnLemma == null)
			{
				this.lSynoRulesWithFirstWordOnLemma = new ArrayList<SynoRule>();
				}
			this.lSynoRulesWithFirstWordOnLemma.add(synoRule);
			}
		}
	
	
	@Override
	public String toString() {
		return "SynoRuleWord [firstWord=" + firstWord + ", lSynoRulesWithFirstWordOnExactMatch(" + (lSynoRulesWithFirstWordOnExactMatch==null?0:lSynoRulesWithFirstWordOnExactMatch.size()) + ")=" + lSynoRulesWithFirstWordOnExactMatch
				+ ", lSynoRulesWithFirstWordOnLemma(" + (lSynoRulesWithFirstWordOnLemma==null?0:lSynoRulesWithFirstWordOnLemma.size()) + ")=" + lSynoRulesWithFirstWordOnLemma + "]";
	}
}

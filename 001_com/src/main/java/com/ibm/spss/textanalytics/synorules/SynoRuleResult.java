package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SynoRuleResult 
{
	/**
	 * Offsets are needed to verify that a synoRule isn't applied twice at the same offset
	 * for instance 'drive' needs to be consumed only once in the test case below:
	 * <lookfor problem="drive too slow to fast" />
	 * <accept item="problem" source="drive too slow to fast" />
	 *
	 * offset_start: offset of the original substring to replace
	 * offset_end: offset of the original substring to replace
	 */
	private class SynoRuleResultMatch
	{
		SynoRule synorule;
		int offset_start;
		int offset_end;

		public SynoRuleResultMatch(SynoRule _synorule, int _offset_start, int _offset_end) 
		{
			this.synorule = _synorule;
			this.offset_start = _offset_start;
			this.offset_end = _offset_end;
			}
		}

	public String			form;
	public boolean			isFullySubstitued = false;				// True if a SNyoRule with Anchors has been applied
	public int				nbRulesApplied = 0;
	public int				offset = 0;
	public int				offset_start = 0;
	public int				offset_end;
	public Map<Integer, Set<SynoRule>>	mapOffsetToRulesAlreadyApplied = new HashMap<Integer, Set<SynoRule>>();
	public List<SynoRuleResultMatch>	lSynoRuleResultMatches = new ArrayList<SynoRuleResultMatch>();

	boolean isAlreadyApplied(int offset)
	{
		Set<SynoRule> lSynoRulesAlreadyApplied = this.mapOffsetToRulesAlreadyApplied.get(offset);
		if (lSynoRulesAlreadyApplied == null)
			return false;
		else
			return true;
		}

	/**
	 * verifies whether a match with more words already covers
	 * the given offsets -> such a match is to be ignored 
	 */
	boolean isLongerMatchAlreadyApplied (int offset_start, int offset_end, int nbwordsMatched){
		
		//check if there is already a match
		for (SynoRuleResultMatch match: lSynoRuleResultMatches){
			if (offset_start>=match.offset_start && offset_end<=match.offset_end){
				if (match.synorule.getWords().length>nbwordsMatched){
					return true;
				}
			}
		}
		return false;
	}
	
	
	boolean isAlreadyApplied(int offset, SynoRule synoRule)
	{
		Set<SynoRule> lSynoRulesAlreadyApplied = this.mapOffsetToRulesAlreadyApplied.get(offset);
		if (lSynoRulesAlreadyApplied == null)
			return false;
		else if (lSynoRulesAlreadyApplied.contains(synoRule))
			return true;
		else
			return false;
		}

	/**
	 * adds a SynoRule to the set stored for the offset in map mapOffsetToRulesAlreadyApplied
	 * The offset can be associated to several SynoRules
	 *
	 * @param offset_start
	 * @param synoRule
	 */
	void addSynoRuleApplied(int offset_start, SynoRule synoRule)
	{
		Set<SynoRule> synoRules = this.mapOffsetToRulesAlreadyApplied.get(offset_start);
		if (synoRules == null)
		{
			// add a new offset
			synoRules = new HashSet<SynoRule>();
			synoRules.add(synoRule);
			this.mapOffsetToRulesAlreadyApplied.put(offset_start, synoRules);
			}
		else
		{
			// add the rule to that offset
			synoRules.add(synoRule);
			}
		}
	
	void addMatch (SynoRule synorule, int offset_start, int offset_end){
		this.lSynoRuleResultMatches.add(new SynoRuleResultMatch(synorule, offset_start, offset_end));
	}

	public SynoRule getLastSynoRuleApplied() 
	{
		return lSynoRuleResultMatches.get(lSynoRuleResultMatches.size()-1).synorule;
	}	
}

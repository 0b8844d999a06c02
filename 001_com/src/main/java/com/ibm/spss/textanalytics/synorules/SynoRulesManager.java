/*
 * Declares the contract for rules of one language: loading them from an SPSSML bean with a
 * TermNormalizer, adding simple source-to-target rules, applying them to a concept within a
 * document, and exposing the target and follow sets.
 */
package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.List;
import java.util.Set;

public interface SynoRulesManager {

	public abstract String getLang();

	public abstract void initFromSPSSML(SPSSMLRawBean spssml, TermNormalizer termNormalizer) throws GrouperException;

	public abstract void addSimpleRule(String source, String target);

	public abstract SynoRuleResult applySynoRules(String concept, String document);

	public abstract List<SynoRule> getSynoRulesFromSPSSML(SPSSMLRawBean spssml);
	
	public abstract Set<String> getTargets();
	
	public abstract Set<String> getFollows();
	
	@Override
	public abstract String toString();

}

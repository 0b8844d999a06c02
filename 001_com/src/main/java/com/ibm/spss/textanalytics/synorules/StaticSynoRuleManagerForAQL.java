package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticSynoRuleManagerForAQL {

	private static final Logger log = LogManager.getLogger(StaticSynoRuleManagerForAQL.class.getName());
	
	private static  Map<Integer, SynoRulesManager> size2synoManager = new HashMap<>();
	
	/**
	 * Required for an AQL dictionary
	 * Possible to substitute the follow with its lead term
	 * The normalized form is required 
	 */
	public static void init (Map<String, String> _mapFollow2Lead){
		


			SynoRulesManagerDefault synoRuleManager = new SynoRulesManagerDefault();

			// dictionary Access for decompounding operations on java (java only)
			try 
			{
				Dictionary myDictionary = new Dictionary(Language.en);
				synoRuleManager.getSynoRuleWordManager().setDictionary(myDictionary);
				synoRuleManager.getSynoRuleWordManager().setIgnoreHttp(true);
			} catch (GrouperException e) {
				log.warn("StaticSynoRuleManagerForAQL: SynoRuleWordManager not initialized with dictionnary");
			}
			
			for (String follow: _mapFollow2Lead.keySet()){
				String lead = _mapFollow2Lead.get(follow);
				synoRuleManager.addSimpleRule("!"+follow, "!"+lead);
				synoRuleManager.addSimpleRule("!"+lead, "!"+lead);
			}
			
			// the managers are told apart by the size of their follow-to-lead map
			size2synoManager.put(_mapFollow2Lead.size(), synoRuleManager);

	}
	
	public static String getLead(int size, String follow){
		SynoRulesManager synoRuleManager = size2synoManager.get(size);
		if (synoRuleManager!=null){
			SynoRuleResult result = synoRuleManager.applySynoRules(follow, "");
			if (result!=null && result.nbRulesApplied>0)
				return result.form;
		}
		return follow;
	}
}

package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.Language;

/**
 * the factory responsible for returning the implementation of SynoRulesManager
 * (currently always the same)
 *
 */
public class SynoRulesManagerFactory {
	
	/**
	 * 
	 * @param lang the language
	 * @return the SynoRulesManager 
	 */
	public static SynoRulesManager createSynoRulesManager(Language lang) {
		return new SynoRulesManagerDefault();
	}
}

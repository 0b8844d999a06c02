/*
 * Holds fixed entity type names as a set for quick, case-sensitive membership checks.
 */
package com.ibm.spss.textanalytics;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NonLinguisticEntityTypeNames {
	/**
	 * Both Weights-Measures spellings are listed; the set copies this array when the class loads,
	 * so later edits to it don't show.
	 */
	static String[] nonLinguisitcEntityTypeNames = new String[] {"TimePeriod", "UserName", 
		"Hashtag", "IP", "url", "email", "PhoneNumber", "SocialSecurityNumber", "Currency", "Address", 
		"Date", "Time", "Percent", "Weights-Measures", "Weights_Measures", "Digit" };

	/**
	 * The set of non-linguistic entity type names.
	 */
	public static final Set<String> NON_LINGUISTIC_ENTITY_TYPENAMES = 
			new HashSet<String>(Arrays.asList(nonLinguisitcEntityTypeNames));
	
}

/*
 * Generates variant forms of a term by picking the dictionary for the term's language and
 * delegating the work to it.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;

import java.util.Set;

public class VariantTermGenerator {
	private Dictionaries dictionaries = null;
	
	public VariantTermGenerator() throws GrouperException {
		super();
		// Runs here so the dictionaries exist before generateVariantTerms is called; calling init
		// again replaces them with a new set.
		init();
		
	}
	
	public void init() throws GrouperException {
		dictionaries = new Dictionaries();
	}

	public Set<String> generateVariantTerms(String termForm,
			Language lang) throws GrouperException
 {

		Dictionary dictionary = dictionaries.get(lang);
		return dictionary.generateVariantTerms(termForm);
	}

}

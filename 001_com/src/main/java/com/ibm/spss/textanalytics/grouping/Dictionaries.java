package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Dictionaries pool.
 *
 */
public class Dictionaries {

	/**
	 * Map language onto the corresponding Dictionary object.
	 */
	private Map<Language, Dictionary> dictionaries = new HashMap<Language, Dictionary>();


	/**
	 * Returns the Dictionary for the given language, loading its go words if necessary.
	 * 
	 * @param language
	 * @return 
	 * @throws GrouperException
	 */
	public Dictionary get(Language language) throws GrouperException { 

		Dictionary dictionary = dictionaries.get(language); 
		if (dictionary == null) {
			dictionary  = new Dictionary(language);
			// load go words
			loadGoWords(dictionary);
			dictionaries.put(language, dictionary);
		}
		return dictionary;
	}


	void loadResources(Language language) throws GrouperException {
		Dictionary dictionary = get(language); // ensure dictionaries have been loaded
		if ( dictionary!=null )
			loadGoWords(dictionary);
	}

	private void loadGoWords(Dictionary dictionary) throws GrouperException {
		dictionary.loadGoWords();
	}
}

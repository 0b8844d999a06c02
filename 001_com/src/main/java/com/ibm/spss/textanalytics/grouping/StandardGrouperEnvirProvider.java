/*
 * Supplies the global word list from a file whose path is set earlier through the setter.
 */
package com.ibm.spss.textanalytics.grouping;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StandardGrouperEnvirProvider extends GrouperEnvirProvider {

	private String globalWordslistPath = null;

	
	/**
	 * Each call opens a new stream that the caller must close; it returns null when no path is
	 * set, and a missing file becomes a GrouperException.
	 */
	@Override
	public InputStream getGlobalWordList() throws GrouperException {
		if (globalWordslistPath != null) {
			try {
				return new FileInputStream(globalWordslistPath);
			} catch (FileNotFoundException e) {
				throw new GrouperException("impossible to load GlobalWordList from " + globalWordslistPath);
			}
		}
		return null;
	}

	public void setGlobalWordList(String wordslistPath) {
		this.globalWordslistPath = wordslistPath;
	}

}

/*
 * Abstract source of the global word list stream that grouping initialisation loads.
 */
package com.ibm.spss.textanalytics.grouping;

import java.io.InputStream;

/**
 * 
 * Grouping environment provider
 *
 */
public abstract class GrouperEnvirProvider {
	public abstract InputStream getGlobalWordList() throws GrouperException;
}

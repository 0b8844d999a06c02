/*
 * Opens a per-language word list packaged on the classpath under the gowords folder. The file name
 * is built from the language's string form, and the method returns the stream, or null when the
 * resource cannot be found.
 */
package com.ibm.spss.textanalytic;

import com.ibm.spss.textanalytics.Language;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceProviderGoWords
{
	private static final Logger log = LogManager.getLogger(ResourceProviderGoWords.class.getName());
	private static final String rootPath ="gowords";
	public static InputStream getGoWords(Language language)
	{
		String fileName = getMorphoResourceFileName(language);
		if(fileName==null || rootPath==null)
		{
			log.warn("fatal error when getting embedded resources "+fileName);
			return null;			
		}
		String filePath = rootPath+"/"+getMorphoResourceFileName(language);
		InputStream inputStream = ResourceProviderGoWords.class.getClassLoader().getResourceAsStream(filePath);
		// A missing resource only logs a warning, so the caller receives null and must check for
		// it.
		if(inputStream==null)
		{
			log.warn("fatal error when getting embedded resources "+filePath);
		}
		return inputStream;
	}

	public static String getMorphoResourceFileName(Language language)
	{
		return new String("go_words_big_"+language+".txt");
	}
	
}

/*
 * Opens a per-language classifier XML file from the semnet folder on the classpath, named
 * classifier_sn_ plus the language's string form.
 */
package com.ibm.spss.textanalytic;

import com.ibm.spss.textanalytics.Language;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceProviderSemNet
{
	private static final Logger log = LogManager.getLogger(ResourceProviderSemNet.class.getName());
	private static final String rootPath ="semnet";
	public static InputStream getSemNet(Language language)
	{
		String fileName = getSemNetResourceFileName(language);
		if(fileName==null || rootPath==null)
		{
			log.warn("fatal error when getting embedded resources "+fileName);
			return null;			
		}
		String filePath = rootPath+"/"+getSemNetResourceFileName(language);
		InputStream inputStream = ResourceProviderSemNet.class.getClassLoader().getResourceAsStream(filePath);
		// Unlike the morpho loader, a missing file here only logs a warning and returns null, so
		// the caller must test the stream.
		if(inputStream==null)
		{
			log.warn("fatal error when getting embedded resources "+filePath);
		}
		return inputStream;
	}

	public static String getSemNetResourceFileName(Language language)
	{
		return new String("classifier_sn_"+language+".xml");
	}
	
}

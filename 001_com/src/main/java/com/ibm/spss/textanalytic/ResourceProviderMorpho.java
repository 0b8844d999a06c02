/*
 * Opens classpath resources from the morpho folder: a per-language XML file named from the
 * language's string form, and a fixed first-name list. Both public getters go through one private
 * loader. That loader logs the path and throws ResourceProviderException when the resource is
 * absent, so callers get an exception rather than a null stream for a missing file.
 */
package com.ibm.spss.textanalytic;

import com.ibm.spss.textanalytics.Language;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceProviderMorpho
{
	private static final Logger log = LogManager.getLogger(ResourceProviderMorpho.class.getName());
	private static final String rootPath ="morpho";
	public static InputStream getMorpho(Language language) throws ResourceProviderException
	{
		String fileName = getMorphoResourceFileName(language);
		return getResource( fileName);
	}

	public static String getMorphoResourceFileName(Language language)
	{
		// The name embeds language.toString(), so the resource file name follows however Language
		// prints itself.
		return new String("morpho_"+language+".xml");
	}
	
	public static InputStream getFirstNames() throws ResourceProviderException
	{
		String fileName = "name.txt";
		return getResource( fileName);
	}
	
	private static InputStream getResource( String fileName) throws ResourceProviderException
	{
		log.debug("ResourceProviderMorpho load "+fileName);
		if(fileName==null || rootPath==null)
		{
			log.warn("fatal error when getting embedded resources "+fileName);
			return null;			
		}
	
		String filePath = rootPath+"/"+fileName;
		log.debug("ResourceProviderMorpho load embeded "+filePath);
		InputStream inputStream = ResourceProviderMorpho.class.getClassLoader().getResourceAsStream(filePath);
		if(inputStream==null)
		{
			log.warn("fatal error when getting embedded resources "+filePath);
			throw new ResourceProviderException("fatal error when getting embedded resources "+filePath);
		}
		
		return inputStream;
	}
}

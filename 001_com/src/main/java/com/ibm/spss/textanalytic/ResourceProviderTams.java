package com.ibm.spss.textanalytic;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceProviderTams	
{
	private static final Logger log = LogManager.getLogger(ResourceProviderTams.class.getName());
	private static String rootPathTams ="tams";	
	private static String rootPathLangDicPoses = "langDicPoses";
	static String [] PROVIDED_TEMPS_FOR_EXTRACTION = {"type_base.txt"
														,"langDictPoses_<lang>.txt"
														,"langDictRegex_<lang>.txt"};
	static String [] PROVIDED_TAMS_FOR_EXTRACTION = {"udf.tam"
													, "core.tam"
													, "core_<lang>.tam"};
	static String [] PROVIDED_TAMS_FOR_SCORING = {"udf.tam"
													, "core.tam"
													, "core_<lang>.tam"};
	
	/**
	 * Method to copy the default set of TAMs for a solution into a directory.
	 * This allows text analytics to access TAMs that are embedded in the .jar file.
	 * @param lang
	 * The language of the solution
	 * @param outputDir
	 * The directory the TAMs will be copied to.
	 * @throws IOException 
	 */
	public static void copyResourcesForScoring( Language lang, String outputDir) throws IOException
	{
		// copy tams for scoring into the output directory
		copyResources(rootPathTams, PROVIDED_TAMS_FOR_SCORING, lang, outputDir);
	}

	/**
	 * Method to copy the default set of TAMs and associated files for a solution into a suitable directory structure.
	 * @param lang
	 * The language of the solution
	 * @param outputRootDir
	 * The folder the files are being written to.
	 * @throws IOException 
	 */
	public static void copyResourcesForExtraction(Language lang, String outputRootDir) throws IOException
	{
		// copy tams for extraction in the textAnalytics/bin directory
		String destDirTams = outputRootDir
					+ File.separator + "textAnalytics" + File.separator
					+ "bin";
		copyResources(rootPathTams, PROVIDED_TAMS_FOR_EXTRACTION, lang, destDirTams);
		// copy additional files in the temp directory.
		String destDirLangDicPoses = outputRootDir + File.separator + "temp";
		copyResources(rootPathLangDicPoses, PROVIDED_TEMPS_FOR_EXTRACTION, lang, destDirLangDicPoses);
	}

	private static void copyResources(String rootPath, String[] lresources, Language language, String outputDir) throws IOException
	{
		for(String resource :lresources)
		{
			String fileName = getResourceFileName(resource, language);
			InputStream inputStream = getResource(rootPath, fileName );

			File targetFile = new File(outputDir+File.separator+fileName);
			FileUtils.copyInputStreamToFile( inputStream, targetFile );
		}
	}

	private static InputStream getResource( String rootPath, String fileName ) throws IOException
	{
		if(fileName==null || rootPath==null)
		{
			log.warn("fatal error when getting embedded resources "+fileName);
			throw new IOException("fatal error when getting embedded resources "+fileName);
		}
	
		String filePath = "/"+rootPath+"/"+fileName;
		InputStream inputStream = ResourceProviderTams.class.getResourceAsStream(filePath);
		if(inputStream==null)
		{
			log.warn("fatal error when getting embedded resources "+filePath);
			throw new IOException("fatal error when getting embedded resources "+filePath);
		}
		
		return inputStream;
	}
	

	public static String getResourceFileName(String resourceName, Language language)
	{
		return resourceName.replaceFirst("<lang>", language.name());
	}
	
}

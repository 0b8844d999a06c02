package com.ibm.spss.textanalytic;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides resources for Japanese NTTData Analyzers
 * 
 * 
 */

 public class ResourceProviderNTTDataTypes {
 	private static final Logger log = LogManager.getLogger(com.ibm.spss.textanalytic.ResourceProviderNTTDataTypes.class.getName());

	/**
	 * Load NTT Data Types file from embedded resources
	 * 
	 * @return InputStream to resource file; null if resource was not found
	 */
	public static InputStream getJpTypesStream() {
		InputStream inputStream = null;
		String filePath = "jptypes/jptypes.xml";
		inputStream = ResourceProviderNTTDataTypes.class.getClassLoader().getResourceAsStream(filePath);
		if (inputStream == null) {
			log.warn("fatal error when getting embedded resources " + filePath);
		}
		return inputStream;
	}
}

package com.ibm.spss.textanalytics.catbuilder;

import java.rmi.server.UID;
import java.util.UUID;

/**
 * Generates identifiers for stored categories.
 */
public class CategoryStoreUIDGenerator {

	
	
	public static String makeUUID() {
		return UUID.randomUUID().toString();
	}

	public static String makeUID() 
	{   // unsalted & NO guarantee of uniqueness!
		return new UID().toString();
	}
}

package com.ibm.spss.textanalytics.docflag;

/*
 * This package contains classes for reading and writing the Doc Flag index.
 * The Doc Flag index is a Lucene index that stores a flag (complete, important) for each document.
 */
public class DocFlagAPI {
	
	static String SPSSML_LEXGROUP_ROLE_PREFIX = "DOC_FLAGS_";
	public static String SPSSML_LEXGROUP_ROLE_COMPLETE = SPSSML_LEXGROUP_ROLE_PREFIX+DocFlags.COMPLETE;
	public static String SPSSML_LEXGROUP_ROLE_IMPORTANT = SPSSML_LEXGROUP_ROLE_PREFIX+DocFlags.IMPORTANT;

	public enum DocFlags
	{
	    COMPLETE,
	    IMPORTANT
	}
}

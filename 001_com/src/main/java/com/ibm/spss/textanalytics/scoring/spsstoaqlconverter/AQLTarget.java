package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

/**
 * Class to describe an AQL target
 * 
 * This contains a view name to access to the target in SQL queries.
 *
 */
public class AQLTarget {

	// Variable used to build unique name when defining an element in AQL. 
	protected static int targetId = 1;

	// Reference to build where condition inside AQL requests
	protected String viewName;
	
	public String getViewName() {
		return viewName;
	}
	
}

/*
 * Base for scoring targets: a view name and a shared id counter.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

public class Target {

	public String getViewName() {
		return viewName;
	}
	

	protected String viewName;
	
	protected static int targetId = 1;
}

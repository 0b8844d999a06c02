/*
 * Plain holder for a priority level, a type name and the text of a regular expression; nothing is
 * compiled or checked.
 */
package com.ibm.spss.textanalytics.extractor;

public class TypeTuple {
	public int priorityLevel ;
	public String typeName ;
	public String regexp = "";

	public TypeTuple( int priorityLevel,  String typeName, String regexp) {
		this.priorityLevel = priorityLevel;
		this.typeName = typeName;
		this.regexp = regexp;
	}
}

/*
 * Holds a type name and a priority order together with a regular expression, which is compiled
 * into a Pattern at construction. setRegexp updates only the stored text, so a caller that changes
 * the expression must also call setPattern for matching to follow.
 */
package com.ibm.spss.textanalytics.extractor;

import java.util.regex.Pattern;

public class TypeNameAndRegexp {
	private int priorityOrder;
	private String typeName;
	private String regexp = "";
	private Pattern pattern;

	public int getPriorityOrder() {
		return priorityOrder;
	}

	public void setPriorityOrder(int priorityOrder) {
		this.priorityOrder = priorityOrder;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getRegexp() {
		return regexp;
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}

	public TypeNameAndRegexp(int priorityOrder, String typeName, String regexp) {
		this.priorityOrder = priorityOrder;
		this.typeName = typeName;
		this.regexp = regexp;
		// Compiling here means an invalid expression makes the constructor throw
		// PatternSyntaxException.
		setPattern( Pattern.compile(regexp));
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}
	
	

}

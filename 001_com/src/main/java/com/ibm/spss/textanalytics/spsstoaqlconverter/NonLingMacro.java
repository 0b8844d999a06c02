package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * A named piece of regular expression, referenced as $(name) in the non linguistic entity regexps
 */
public class NonLingMacro {

	private final String name;
	private final String value;

	public NonLingMacro(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

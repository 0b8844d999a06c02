package com.ibm.spss.textanalytics.grouping;

/**
 * Grammatical class of a term.
 */
public class Type extends Node {

	Type(String name) {
		super(name);
	}
}

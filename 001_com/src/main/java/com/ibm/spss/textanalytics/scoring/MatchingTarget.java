package com.ibm.spss.textanalytics.scoring;

/**
 * A category a descriptor leads to: its SPSSML id and its name.
 */
public class MatchingTarget {

	private final String id;
	private final String name;

	public MatchingTarget(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
}

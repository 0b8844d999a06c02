/*
 * Holds one matched element's id, name, type name and occurrence count, plus the match strings
 * added through addMatch; the set drops duplicates, keeps no order, and getMatches returns the
 * live set.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.HashSet;
import java.util.Set;

public class MatchedElement {

	private String id;
	private String name;
	private String typeName;
	private int occ;
	Set<String> matches = new HashSet<>();

	public MatchedElement(String id, String name, String typeName, int occ) {
		this.id = id;
		this.name = name;
		this.typeName = typeName;
		this.occ = occ;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getOcc() {
		return occ;
	}

	public Set<String> getMatches() {
		return matches;
	}

	public void addMatch(String match) {
		matches.add(match);
	}
}

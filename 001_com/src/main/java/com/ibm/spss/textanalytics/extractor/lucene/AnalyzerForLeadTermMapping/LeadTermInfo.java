package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A lead term with its type, counts and follow terms, as LeadTermMappingWriterLucene indexes it: the follow forms,
 * types and occurrence counts are parallel lists. Counts nobody gave are 0.
 */
public class LeadTermInfo {

	private final String leadform;
	private String leadtype = null;
	private int leadnboccs = 0;
	private int ownNboccs = 0;
	private int nbDocs = 0;
	private final List<String> listFollows = new ArrayList<String>();
	private final List<String> listFollowTypes = new ArrayList<String>();
	private final List<String> listFollowNboccs = new ArrayList<String>();
	private final Set<String> docIds = new HashSet<String>();

	public LeadTermInfo(String leadform) {
		this.leadform = leadform;
	}

	public void addFollow(String form, String type) {
		addFollow(form, type, 0);
	}

	/**
	 * Counts an occurrence of a form of the group (the lead form or a follow) in a document; the group takes the first
	 * type other than "Unknown" that its forms have.
	 */
	public void addOccurrence(String form, String type, String docId) {
		int i = listFollows.indexOf(form);
		if (i < 0) {
			addFollow(form, type, 0);
			i = listFollows.size() - 1;
		}
		listFollowNboccs.set(i, Integer.toString(Integer.parseInt(listFollowNboccs.get(i)) + 1));
		leadnboccs++;
		if (form.equals(leadform)) {
			ownNboccs++;
		}
		if (docIds.add(docId)) {
			nbDocs++;
		}
		if (leadtype == null || leadtype.equals("Unknown")) {
			leadtype = type;
		}
	}

	private void addFollow(String form, String type, int nboccs) {
		listFollows.add(form);
		listFollowTypes.add(type);
		listFollowNboccs.add(Integer.toString(nboccs));
	}

	/**
	 * Adds the lead form to the forms of its group, once: the mapping readers find a lead term among the "term" values
	 * of its own document (and skip it when listing the follows).
	 */
	public void addNormalizedForms() {
		if (!listFollows.contains(leadform)) {
			addFollow(leadform, leadtype == null ? "Unknown" : leadtype, ownNboccs);
		}
	}

	public String getLeadform() {
		return leadform;
	}

	public String getLeadtype() {
		return leadtype;
	}

	public void setLeadtype(String leadtype) {
		this.leadtype = leadtype;
	}

	public int getLeadnboccs() {
		return leadnboccs;
	}

	public int getOwnNboccs() {
		return ownNboccs;
	}

	public int getNbDocs() {
		return nbDocs;
	}

	public List<String> getListFollows() {
		return listFollows;
	}

	public List<String> getListFollowTypes() {
		return listFollowTypes;
	}

	public List<String> getListFollowNboccs() {
		return listFollowNboccs;
	}
}

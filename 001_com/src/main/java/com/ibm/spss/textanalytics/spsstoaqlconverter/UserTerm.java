package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.spssml.SpssmlAnchor;

/**
 * A term defined by the user in the SPSSML (typed term, PoS term or term forced by a synonym):
 * its form (possibly with * wildcards), type, type priority, parts of speech, anchor and inflection flag.
 */
public class UserTerm {

	/** priority of the terms whose type is not declared in the SPSSML (as in UserTermsManager) */
	private static final int UNKNOWN_TYPE_PRIORITY = 999;

	private final String formWithWildcard;
	private final String typeName;
	private Integer typePriority;
	private final String poses;
	private final String keyWordAnchor;
	private final boolean inflected;

	public UserTerm(String form, String typeName, String poses, String keyWordAnchor, boolean inflected) {
		this(form, typeName, UNKNOWN_TYPE_PRIORITY, poses, keyWordAnchor, inflected);
	}

	public UserTerm(String form, String typeName, int typePriority, String poses, String keyWordAnchor, boolean inflected) {
		this.formWithWildcard = form;
		this.typeName = typeName;
		this.typePriority = typePriority;
		this.poses = poses;
		this.keyWordAnchor = keyWordAnchor;
		this.inflected = inflected;
	}

	/**
	 * @return the form without its * wildcards
	 */
	public String getForm() {
		return formWithWildcard.replace("*", "").trim();
	}
	public String getFormWithWildcard() {
		return formWithWildcard;
	}
	public String getTypeName() {
		return typeName;
	}
	public Integer getTypePriority() {
		return typePriority;
	}
	public void setTypePriority(Integer typePriority) {
		this.typePriority = typePriority;
	}
	public String getPoses() {
		return poses;
	}
	public String getKeyWordAnchor() {
		return keyWordAnchor;
	}
	public boolean isInflected() {
		return inflected;
	}

	/**
	 * @return true if the term is a whole concept by itself: no wildcard, and an anchor
	 * (ENT by default) that matches the entire concept
	 */
	public boolean isEntire() {
		return !formWithWildcard.contains("*")
				&& (keyWordAnchor == null || keyWordAnchor.toUpperCase().startsWith(SpssmlAnchor.ENTIRE));
	}
}

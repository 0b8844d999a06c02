/*
 * Holds one link between a source term and a target term, each with an optional type, plus a link
 * type, an integer value and a link count. It converts a link to and from JSON, to and from a
 * bracketed text triple, and into an SPSSML term-link bean. The JSON constructor reads the same
 * keys that toJSONObject writes, while fromTriple restores only the two terms and the value.
 * Static helpers collect sorted term sets from link collections, and two comparators rank links by
 * value or by count.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.LinkType;
import com.qualara.rosetta.spssml.SPSSMLTermLinkBean;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class LinkInfo implements JSONable, Serializable {
	
	static public void check(LinkInfo linkInfo) {
		String x = linkInfo.sourceTerm;
	}
	private static final long serialVersionUID = 1L;
	
	private String sourceTerm;
	private String sourceType;
	private String targetTerm;
	private String targetType;
	private int iValue;
	private int nbLinks;
	private LinkType linkType;
	
	public LinkInfo() { }
	public LinkInfo(String sourceTerm, String sourceType, LinkType linkType, int iValue, int nbLinks, String targetTerm, String targetType) {
		this.sourceTerm = sourceTerm;
		this.sourceType = sourceType;
		this.linkType = linkType;
		this.iValue = iValue;
		this.nbLinks = nbLinks;
		this.targetTerm = targetTerm;
		this.targetType = targetType;
	}
	public LinkInfo(String sourceTerm,  String sourceType, LinkType linkType,  String targetTerm, String targetType) {
		this.sourceTerm = sourceTerm;
		this.sourceType = sourceType;
		this.linkType = linkType;
		this.targetTerm = targetTerm;
		this.targetType = targetType;
	}
	/**
	 * These shorter constructors leave the fields they do not take at Java defaults, null for
	 * strings and the link type and 0 for the numbers; for example, the (source, iValue, target)
	 * form leaves linkType null and nbLinks 0.
	 */
	public LinkInfo(String sourceTerm, LinkType linkType, String targetTerm) {
		this.sourceTerm = sourceTerm;
		this.targetTerm = targetTerm;
		this.linkType = linkType;
	}
	public LinkInfo(String sourceTerm, int iValue, String targetTerm) {
		this.sourceTerm = sourceTerm;
		this.targetTerm = targetTerm;
		this.iValue = iValue;
	}
	public LinkInfo(String sourceTerm, LinkType linkType, int iValue, int nbLinks, String targetTerm) {
		this.sourceTerm = sourceTerm;
		this.targetTerm = targetTerm;
		this.iValue = iValue;
		this.nbLinks = nbLinks;
		this.linkType = linkType;
	}
	/**
	 * Every key is optional, and a missing key leaves its field at the default. Numbers must
	 * arrive as Long or the cast throws ClassCastException. The link type string must name a
	 * LinkType constant or valueOf throws IllegalArgumentException.
	 */
	public LinkInfo(JSONObject obj) {
		Object sourceTerm = obj.get("sourceTerm");
		if (sourceTerm != null) {
			this.sourceTerm = (String)sourceTerm;
		}
		Object sourceType = obj.get("sourceType");
		if (sourceType != null) {
			this.sourceType = (String)sourceType;
		}
		Object linkType = obj.get("linkType");
		if (linkType != null) {
			this.linkType = LinkType.valueOf((String)linkType);
		}
		Object targetTerm = obj.get("targetTerm");
		if (targetTerm != null) {
			this.targetTerm = (String)targetTerm;
		}
		Object targetType = obj.get("targetType");
		if (targetType != null) {
			this.targetType = (String)targetType;
		}
		Object nbLinks = obj.get("nbLinks");
		if (nbLinks != null) {
			this.nbLinks = ((Long)nbLinks).intValue();
		}
		Object iValue = obj.get("iValue");
		if (iValue != null) {
			this.iValue = ((Long)iValue).intValue();
		}
	}
	public void setiValue(int iValue) {
		this.iValue = iValue;
	}
	public String getSourceTerm() {
		return sourceTerm;
	}
	public String getTargetTerm() {
		return targetTerm;
	}
	public int getiValue() {
		return iValue;
	}
	public int getNbLinks() {
		return nbLinks;
	}
	public LinkType getLinkType() {
		return linkType;
	}
	
	public String getSourceType() {
		return this.sourceType;
	}

	public String getTargetType() {
		return this.targetType;
	}


	public String toTriple() {
		return "<"+sourceTerm +","+iValue+","+targetTerm+">";
	}
	/**
	 * Puts the smaller term first so a link and its reverse with the same value print the same;
	 * source "rain", target "cloud", value 3 gives "<cloud,3,rain>". A null term throws
	 * NullPointerException.
	 */
	public String toTripleSorted() {
		 return (sourceTerm.compareTo(targetTerm) < 0) ? "<"+sourceTerm +","+iValue+","+targetTerm+">" : "<"+targetTerm +","+iValue+","+sourceTerm+">";
	}
	public SPSSMLTermLinkBean toSpssml() {
		int support = -1;
		return new SPSSMLTermLinkBean(sourceTerm, targetTerm, getiValue(), support);
	}
	/**
	 * After trimming, the first and last characters are dropped as the brackets, and the rest is
	 * split on a comma plus any spaces. " <cloud, 3,rain> " becomes "cloud, 3,rain" and then
	 * ["cloud","3","rain"]. Fewer than three fields throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric value throws NumberFormatException.
	 */
	public static LinkInfo fromTriple(String triple) {
		String trimmedTriple = triple.trim();
		String bareTriple = trimmedTriple.substring(1, trimmedTriple.length()-1);
		
		if (bareTriple.contains(">")) {
			int i=1;
		}
		String[] fields = bareTriple.split(",[ ]*");
		return new LinkInfo(fields[0], Integer.parseInt(fields[1]), fields[2]);
	}
	
	/**
	 * The TreeSet returns each term once in natural string order; an empty collection gives an
	 * empty set, and a null term makes add throw NullPointerException.
	 */
	public static Set<String> getTermsFromLinks(Collection<LinkInfo> links) {
		TreeSet<String> terms = new TreeSet<String>();
		for (LinkInfo linkInfo : links) {
			terms.add(linkInfo.getSourceTerm());
			terms.add(linkInfo.getTargetTerm());
		}
		return terms;
	}
	
	public static Set<String> getSourceTermsFromLinks(Collection<LinkInfo> links) {
		TreeSet<String> terms = new TreeSet<String>();
		for (LinkInfo linkInfo : links) {
			terms.add(linkInfo.getSourceTerm());
		}
		return terms;
	}
	
	public static Set<String> getTargetTermsFromLinks(Collection<LinkInfo> links) {
		TreeSet<String> terms = new TreeSet<String>();
		for (LinkInfo linkInfo : links) {
			terms.add(linkInfo.getTargetTerm());
		}
		return terms;
	}
	
	/**
	 * Higher iValue sorts first, so values 5 and 2 put the 5 first (compare returns -1). Ties fall
	 * to source term, then target term, both ascending. Types and link type are ignored, so a
	 * sorted set using this order keeps only one of two links that differ only there.
	 */
	public static final Comparator<LinkInfo> BY_DESCENDING_VALUE = new Comparator<LinkInfo>() {
		public int compare(LinkInfo t1, LinkInfo t2) {
			if (t1.iValue < t2.iValue) { return 1; }
			else if (t1.iValue > t2.iValue) { return -1; }
			else { int c = t1.sourceTerm.compareTo(t2.sourceTerm); return (c != 0) ? c : t1.targetTerm.compareTo(t2.targetTerm); }
		}
	};
	
	/**
	 * Orders by nbLinks descending first, then falls back to the same value, source and target
	 * order as BY_DESCENDING_VALUE.
	 */
	public static final Comparator<LinkInfo> BY_DESCENDING_SUPPORT = new Comparator<LinkInfo>() {
		public int compare(LinkInfo t1, LinkInfo t2) {
			if (t1.nbLinks < t2.nbLinks) { return 1; }
			else if (t1.nbLinks > t2.nbLinks) { return -1; }
			else {
				if (t1.iValue < t2.iValue) { return 1; }
				else if (t1.iValue > t2.iValue) { return -1; }
				else { int c = t1.sourceTerm.compareTo(t2.sourceTerm); return (c != 0) ? c : t1.targetTerm.compareTo(t2.targetTerm); }
			}
		}
	};
	
	@Override
	public String toString() {
		return "LinkInfo [sourceTerm=" + sourceTerm + ", sourceType="
				+ sourceType + ", targetTerm=" + targetTerm + ", targetType="
				+ targetType + ", iValue=" + iValue + ", nbLinks=" + nbLinks
				+ ", linkType=" + linkType + "]";
	}
	/**
	 * Uses all seven fields, matching equals, so equal links always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + iValue;
		result = prime * result + ((linkType == null) ? 0 : linkType.hashCode());
		result = prime * result + nbLinks;
		result = prime * result
				+ ((sourceTerm == null) ? 0 : sourceTerm.hashCode());
		result = prime * result
				+ ((sourceType == null) ? 0 : sourceType.hashCode());
		result = prime * result
				+ ((targetTerm == null) ? 0 : targetTerm.hashCode());
		result = prime * result
				+ ((targetType == null) ? 0 : targetType.hashCode());
		return result;
	}
	/**
	 * Compares all seven fields, so links that a comparator treats as tied can still be unequal
	 * here, for example when only their types differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LinkInfo other = (LinkInfo) obj;
		if (iValue != other.iValue)
			return false;
		if (linkType != other.linkType)
			return false;
		if (nbLinks != other.nbLinks)
			return false;
		if (sourceTerm == null) {
			if (other.sourceTerm != null)
				return false;
		} else if (!sourceTerm.equals(other.sourceTerm))
			return false;
		if (sourceType == null) {
			if (other.sourceType != null)
				return false;
		} else if (!sourceType.equals(other.sourceType))
			return false;
		if (targetTerm == null) {
			if (other.targetTerm != null)
				return false;
		} else if (!targetTerm.equals(other.targetTerm))
			return false;
		if (targetType == null) {
			if (other.targetType != null)
				return false;
		} else if (!targetType.equals(other.targetType))
			return false;
		return true;
	}
	@Override
	public JSONable fromJSON(Object json) {
		return new LinkInfo((JSONObject)json);
	}
	/**
	 * Returns null after printing the stack trace if serialization throws IOException.
	 */
	@Override
	public String toJSON() {
		boolean formatted = false;
		try {
			JSONObject obj = (JSONObject) this.toJSONObject();
			return obj.serialize(formatted);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * A null linkType is left out, but null terms and types are written as null values. nbLinks is
	 * written only when it is zero or more, so links built without a count still carry "nbLinks":
	 * 0.
	 */
	@Override
	public Object toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("sourceTerm", sourceTerm);
		json.put("sourceType", sourceType);
		if (linkType != null) {
			json.put("linkType", linkType.toString());
		}
		json.put("targetTerm", targetTerm);
		json.put("targetType", targetType);
		if (nbLinks >= 0) {
			json.put("nbLinks", nbLinks);
		}
		json.put("iValue", iValue);
		return json;
	}
}

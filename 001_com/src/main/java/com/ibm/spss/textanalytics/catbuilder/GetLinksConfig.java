/*
 * Describes one link query for a link reader: the direction to follow, an optional source term,
 * the link types and target term types to accept, a minimum value that defaults to -1, how link
 * values are read, an optional extraction filter, and term pairs to exclude. The constructors
 * chain down to the direction-only one, which sets the defaults, and each of the others adds one
 * field. Anti-links are stored as unordered pairs, so either argument order matches.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GetLinksConfig {
	
	public enum LinkDirection {
		OUTGOING,
		INCOMING,
		BOTH;
	}
	
	public enum LinkValueType {
		SIMILARITY,
		NBOCC;
	}
	private LinkDirection linkDirection;
	
	private String srcTerm;
	private Set<LinkType> linkTypes;
	private Set<String> targetTermTypes;
	private int iThreshold;
	private LinkValueType linkValueType;
	private XtrTopMostFreqConfig currentExtractionFilter;
	/**
	 * Anti-link pairs, keyed by the term that sorts greater or equal, each mapping to the set of
	 * its smaller partners.
	 */
	private Map<String,Set<String>> antilinks;
	
	public GetLinksConfig(LinkDirection linkDirection) {
		antilinks = new HashMap<String, Set<String>>();
		linkTypes = new HashSet<LinkType>();
		targetTermTypes = new HashSet<String>();
		iThreshold = -1;
		linkValueType = LinkValueType.SIMILARITY;
		currentExtractionFilter = null;
		this.linkDirection = linkDirection;
	}
	
	public GetLinksConfig(LinkDirection linkDirection, LinkType linkType) {
		this(linkDirection);
		this.linkTypes.add(linkType);
	}
	
	/**
	 * Stores the caller's set itself in place of the empty default, so later changes on either
	 * side are shared.
	 */
	public GetLinksConfig(LinkDirection linkDirection, LinkType linkType, Set<String> allowedTypes) {
		this(linkDirection, linkType);
		this.targetTermTypes = allowedTypes;
	}
	
	public GetLinksConfig(LinkDirection linkDirection, LinkType linkType, Set<String> allowedTypes, int minLinkValue) {
		this(linkDirection, linkType, allowedTypes);
		this.iThreshold = minLinkValue;
	}
	
	public GetLinksConfig(LinkDirection linkDirection, String srcTerm) {
		this(linkDirection);
		this.srcTerm = srcTerm;
	}
	
	/**
	 * Starts again from an empty set before adding, so only the given link type is requested.
	 */
	public GetLinksConfig(LinkDirection incoming, String term, LinkType linkType) {
		this(incoming, term);
		linkTypes = new HashSet<LinkType>();
		linkTypes.add(linkType);
	}

	public LinkDirection getLinkDirection() {
		return linkDirection;
	}
	public void setLinkDirection(LinkDirection linkDirection) {
		this.linkDirection = linkDirection;
	}
	public String getSrcTerm() {
		return srcTerm;
	}
	public void setSrcTerm(String srcTerm) {
		this.srcTerm = srcTerm;
	}
	public Set<LinkType> getLinkTypes() {
		return linkTypes;
	}
	public void setLinkTypes(Set<LinkType> linkTypes) {
		this.linkTypes = linkTypes;
	}
	public boolean addLinkType(LinkType linkType) {
		return linkTypes.add(linkType);
	}
	public Set<String> getTargetTermTypes() {
		return targetTermTypes;
	}
	public void setTargetTermTypes(Set<String> targetTermTypes) {
		this.targetTermTypes = targetTermTypes;
	}
	public int getThreshold() {
		return iThreshold;
	}
	public void setThreshold(int ivalueThreshold) {
		this.iThreshold = ivalueThreshold;
	}
	public LinkValueType getLinkValueType() {
		return linkValueType;
	}
	public void setLinkValueType(LinkValueType linkValueType) {
		this.linkValueType = linkValueType;
	}
	public XtrTopMostFreqConfig getCurrentExtractionFilter() {
		return currentExtractionFilter;
	}
	public void setCurrentExtractionFilter(XtrTopMostFreqConfig currentExtractionFilter) {
		this.currentExtractionFilter = currentExtractionFilter;
	}
	/**
	 * compareTo < 1 means the source sorts before or equal to the target, and then the two are
	 * swapped: ("apple","pear") and ("pear","apple") both store pear -> {apple}. Returns false if
	 * the pair is already present. Both terms must be non-null.
	 */
	public boolean addAntiLink(String sourceTerm, String targetTerm) {
		String src = sourceTerm;
		String trg = targetTerm;
		if (sourceTerm.compareTo(targetTerm) < 1) {
			src = targetTerm;
			trg = sourceTerm;
		}
		Set<String> trgs = antilinks.get(src);
		if (trgs == null) {
			trgs = new HashSet<String>();
			antilinks.put(src, trgs);
		}
		return trgs.add(trg);
	}
	/**
	 * Uses the same ordering as addAntiLink, so the result is the same whichever order the two
	 * terms are given in.
	 */
	public boolean isAntiLinked(String sourceTerm, String targetTerm) {
		if (antilinks == null || antilinks.isEmpty()) {
			return false;
		}
		else {
			String src = sourceTerm;
			String trg = targetTerm;
			if (sourceTerm.compareTo(targetTerm) < 1) {
				src = targetTerm;
				trg = sourceTerm;
			}
			Set<String> trgs = antilinks.get(src);
			if (trgs == null) {
				return false;
			}
			else {
				return trgs.contains(trg);
			}
		}
	}
	
	/**
	 * Flattens the pairs into one list of alternating terms, greater one first, so its size is
	 * twice the number of pairs; the order of the pairs follows HashMap iteration and is not
	 * defined.
	 */
	public List<String> getAntilinkPairs() {
		List<String> antilinkPairs = new ArrayList<String>();
        for (String srcTerm : antilinks.keySet()) {
            for (String trgTerm : antilinks.get(srcTerm)) {
                antilinkPairs.add(srcTerm);
                antilinkPairs.add(trgTerm);
            }
        }
        return antilinkPairs;
    }
	
	/**
	 * The anti-link pairs are left out of this text.
	 */
	@Override
	public String toString() {
		return "GetLinksConfig [linkDirection=" + linkDirection + ", srcTerm="
				+ srcTerm + ", linkTypes=" + linkTypes + ", targetTermTypes="
				+ targetTermTypes + ", ivalueThreshold=" + iThreshold
				+ ", linkValueType=" + linkValueType
				+ ", currentExtractionFilter=" + currentExtractionFilter + "]";
	}
	
}

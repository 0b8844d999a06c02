/*
 * Builds LinkInfo records whose link type is fixed to LinkType.HAS_COOC, inserting that type into
 * the matching superclass constructor call.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A variant of the <code>LinkInfo</code> for COOC links
 * <p/>
 *
 */
public class CoocLinkInfo extends LinkInfo 
{
	
	/**
	 * Variant that also records the source and target term types.
	 */
	public CoocLinkInfo(String srcTerm, String srcType, int iValue, int nbLinks, String targetTerm, String targetType) {
		super(srcTerm, srcType, LinkType.HAS_COOC, iValue, nbLinks, targetTerm, targetType);
	}

	
	/**
	 * Variant with no term types, using the shorter superclass constructor.
	 */
	public CoocLinkInfo(String srcTerm,  int iValue, int nbLinks, String targetTerm) {
		super(srcTerm, LinkType.HAS_COOC, iValue, nbLinks, targetTerm);
	}
	
}

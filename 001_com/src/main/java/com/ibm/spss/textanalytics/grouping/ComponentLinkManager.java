package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A link manager allows one to add and retrieve links between {@link Component}.
 *
 */
public interface ComponentLinkManager {

	boolean addLink(Component srcComp, LinkType linkType, Component trgComp);

	Iterable<Component> getTargets(String srcForm, LinkType linkType);

	Component getCorrectlySpelledForm(Component baseComp);

	Component getLeadComp(Component baseComp, boolean withDerivation);
	
	Iterable<Component> getHAS_BASE(Component mainTerm);

	/**
	 * Return the number of links (edges) between components
	 */
	int getNbLinks(LinkType linkType);

	void buildLeadMap(boolean bWithDerivatives);

	void open();

	void close();

	void setComponents(Components components);

	
}

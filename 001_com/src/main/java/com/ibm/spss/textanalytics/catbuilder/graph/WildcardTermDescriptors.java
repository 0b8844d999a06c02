/*
 * Container of wildcard term descriptors keyed by their starred form. Descriptors are made either
 * from a starred form or from a star-free form plus AStar and WStar values. In the second case
 * makeStarredForm builds the lookup key first, and a new descriptor is created and added only when
 * the key is absent.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.AStar;
import com.ibm.spss.textanalytics.WStar;

/**
 * Collects WildcardTermDescriptors, keyed by their starred form.
 *
 */
public class WildcardTermDescriptors extends AbstractTermContainer<WildcardTermDescriptor>{

	@Override
	WildcardTermDescriptor getOrCreate(String form) {
		WildcardTermDescriptor term = get(form);
		return (term == null) ? create(form) : term;
	}

	/**
	 * Lookup uses the starred form, so the same star-free text with different AStar or WStar
	 * values gives separate entries.
	 */
	WildcardTermDescriptor getOrCreate(String starFreeForm, AStar aStar, WStar wStar) {
		String starredForm = WildcardTermDescriptor.makeStarredForm(starFreeForm, aStar, wStar);
		WildcardTermDescriptor term = get(starredForm);
		return (term == null) ? create(starFreeForm, aStar, wStar) : term;
	}

	WildcardTermDescriptor create(String starFreeForm, AStar aStar, WStar wStar) {
		WildcardTermDescriptor term = new WildcardTermDescriptor(starFreeForm, aStar, wStar);
		add(term);
		return term;
	}

	@Override
	 WildcardTermDescriptor create(String starredForm) {
		WildcardTermDescriptor term = new WildcardTermDescriptor(starredForm);
		add(term);
		return term;
	}

}

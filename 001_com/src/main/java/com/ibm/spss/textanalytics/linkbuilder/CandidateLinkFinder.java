/*
 * Opens a category-build context on the given repository when constructed, and for a lead term
 * fetches the context's extraction reader and then returns a newly created list of text links.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;

import java.util.ArrayList;
import java.util.List;

public class CandidateLinkFinder {
	private CategoryBuildContext context;
	/**
	 * Any StorageException raised while creating the context propagates, so no finder exists
	 * without a context.
	 */
	public CandidateLinkFinder(String repository) throws StorageException {
		context = new CategoryBuildContext(repository);
	}
	List<TextLink> getCandidateLinksForLeadTerm(String leadTerm) {
		List<TextLink> candidateLinks = new ArrayList<>();
		context.getExtractionReader();
		return candidateLinks;
	}
	public static void main(String[] args) {
		
	}

}

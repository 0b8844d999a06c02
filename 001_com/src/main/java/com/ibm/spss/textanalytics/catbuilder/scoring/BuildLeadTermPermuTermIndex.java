/*
 * Copies every lead term from a repository's extraction index into a lead-term permuterm index.
 * The constructor creates a CategoryBuildContext for the repository and points the writer at that
 * context's repository path. build() then opens the extraction reader and the writer. It turns
 * each lead TermInfo into a LeadTermInfo carrying its form, type and follow terms, writes one
 * document per lead, and closes both.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermPermutermWriterLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;

import java.io.IOException;
import java.util.Iterator;

public class BuildLeadTermPermuTermIndex {

	private CategoryBuildContext context = null;
	private LeadTermPermutermWriterLucene leadTermPermuTermWriter = null; 
	
	/**
	 * A StorageException from the context is only printed, so build() relies on this constructor
	 * having set both fields.
	 */
	public BuildLeadTermPermuTermIndex( String repository) {
		try {
			context = new CategoryBuildContext(repository);
			leadTermPermuTermWriter =  new LeadTermPermutermWriterLucene();
			leadTermPermuTermWriter.setStoragePath(context.getRepository());
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	public void build() throws StorageException, IOException {
		// The cast requires the context to supply the Lucene-based extraction reader.
		ExtractionReaderLucene extractionReader = (ExtractionReaderLucene) context.getExtractionReader();
		extractionReader.open();
		leadTermPermuTermWriter.open();
		Iterator<TermInfo> it = extractionReader.getLeadTermInfos();
		while (it.hasNext()) {
			TermInfo termInfo = it.next();
			LeadTermInfo leadTermInfo = new LeadTermInfo(termInfo.getForm());
			String leadType = termInfo.getType();
			leadTermInfo.setLeadtype(leadType);
			for (String follow : termInfo.getFollowTerms()) {
				// Each follow term is tagged with its lead's type, not a type of its own.
				leadTermInfo.addFollow(follow, leadType);
			}
			leadTermPermuTermWriter.indexOneDoc(leadTermInfo);
		}
		extractionReader.close();
		leadTermPermuTermWriter.close();
	}
}

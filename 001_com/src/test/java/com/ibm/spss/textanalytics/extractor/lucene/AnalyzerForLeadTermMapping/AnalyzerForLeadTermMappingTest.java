/*
 * Tests that lead-term mappings written by LeadTermMappingWriterLucene into an in-memory directory
 * are read back by LeadTermMappingReaderLucene. Each test indexes LeadTermInfo documents and
 * closes the writer. It then builds a reader from that writer and opens it on the same directory,
 * so all writing must finish before reading starts. Lookups by multi-word strings such as "cell
 * phone" and "credit card" must match the whole form, not its single words.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingWriterLucene;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AnalyzerForLeadTermMappingTest {

	@Test
	void followsAreFoundFromTheirWholeForm() throws Exception {
		LeadTermInfo info = new LeadTermInfo("phone");
		info.setLeadtype("Product");
		info.addFollow("phones", "Product");
		info.addFollow("cell phone", "Product");
		RAMDirectorySerializable dir = new RAMDirectorySerializable();
		LeadTermMappingWriterLucene writer = new LeadTermMappingWriterLucene();
		writer.setDirectory(dir);
		writer.open();
		writer.indexOneDoc(info);
		writer.close();

		LeadTermMappingReaderLucene reader = new LeadTermMappingReaderLucene(writer);
		reader.setDirectory(dir);
		reader.open();
		// The lead itself counts among the follow terms, so one document with two follows yields
		// three forms.
		assertEquals(Set.of("phone", "phones", "cell phone"), reader.getFollowTerms());
		assertEquals("phone", reader.getLeadTerm("cell phone"));
		assertEquals("Product", reader.getLeadTermTypePair("phones").getType());
		// The follows of one lead come back in the asserted order, which is not the order of the
		// addFollow calls.
		assertEquals(List.of("cell phone", "phones"), reader.getFollowTerms("phone"));
	}

	/** a search string with a space is looked for as a whole, with or without a type */
	@Test
	void leadTermsContainingAStringWithASpace() throws Exception {
		RAMDirectorySerializable dir = new RAMDirectorySerializable();
		LeadTermMappingWriterLucene writer = new LeadTermMappingWriterLucene();
		writer.setDirectory(dir);
		writer.open();
		for (String lead : List.of("card", "credit card")) {
			LeadTermInfo info = new LeadTermInfo(lead);
			info.setLeadtype("Product");
			writer.indexOneDoc(info);
		}
		writer.close();

		LeadTermMappingReaderLucene reader = new LeadTermMappingReaderLucene(writer);
		reader.setDirectory(dir);
		reader.open();
		// Null means no type filter. In both runs "card" must not be returned, even though it is a
		// word of the search string.
		for (String type : new String[] { null, "Product" })
			assertEquals(List.of("credit card"), reader.getLeadTermsWhichContainString("credit card", type).stream().map(p -> p.getTerm()).toList());
		reader.close();
	}
}

package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;

import java.io.IOException;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;

/**
 * Writer for the PermuTerm index.
 *
 * It works as a secondary index to the LeadTermMapping index and supports wildcard search.
 * 
 * Each lead form gets a start marker '#' appended, and every rotation of the result
 * is stored in the permuterms field, with spaces and hyphens written as '_'.
 *  
 */




public class LeadTermPermutermWriterLucene extends LeadTermMappingWriterLucene {

	Field fieldPermuterm = null;
	
	public static final char PERMUTERM_START_MARKER = '#';
	public static final char PERMUTERM_WORD_SEPARATOR = '_';
	
			
	
	public LeadTermPermutermWriterLucene() {
		dirName = StorageManagerLucene.LEADERM_PERMUTERM_INDEX.DIR_NAME;
	}
	
	
	
	@Override
	public void open() throws IOException {
		super.open();
			
		analyzerPerField.put("permuterms", new WhitespaceAnalyzer());
		
		FieldType permuTermFieldType = new FieldType(TextField.TYPE_STORED);
		fieldPermuterm = new Field("permuterms", "", permuTermFieldType);
		doc.add(fieldPermuterm);

	}


	public void indexOneDoc(LeadTermInfo leadTermInfo) {
		super.indexOneDocSetUp(leadTermInfo);
		String leadForm = leadTermInfo.getLeadform();
		
		String permutedTerms = generatePermuTerms(leadForm);
		
		fieldPermuterm.setStringValue(permutedTerms);
		
		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			e.printStackTrace();
		}	

	}
	
	
	/**
	 * Returns all rotations of the term followed by the start marker, separated by spaces.
	 *
	 * @param term
	 * @return
	 */
	public static String generatePermuTerms(String term) {
		StringBuilder sb = new StringBuilder();
		
		// append the start marker before rotating
		String term2 = term + PERMUTERM_START_MARKER;
		
		for ( int i = 0; i < term2.length(); i++) {
			String permuTerm = getPermuTermAt(term2, i);		
			if ( i > 0) {
				sb.append(' ');
			}
			sb.append(permuTerm);
		}
		
		return sb.toString();
		
	}
	
	
	/**
	 *   Cyclic rotation of the term starting at pos.
	 *
	 * @param term
	 * @param pos
	 * @return
	 */
	private static String getPermuTermAt(String term, int pos) {

		
		char pbuf[] = new char[term.length()];
		int curr = pos;  // starting point
		for ( int i = 0; i < pbuf.length; i++) {
			
			char c = term.charAt(curr);
			
			if ( c == ' ' || c == '-') {  // word boundary
				
				c = PERMUTERM_WORD_SEPARATOR;
			}
			
			pbuf[i] = c;
			

			curr++;
			
			if ( curr == term.length()) {
				curr = 0;
			}
			
		}
		return new String(pbuf);
	}
	
	
	public static void main(String[] args) {
      
       System.out.println(generatePermuTerms("pineapple cake"));
      
	}

	
}

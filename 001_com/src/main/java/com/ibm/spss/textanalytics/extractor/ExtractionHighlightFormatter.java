/*
 * Acts as a Lucene highlighter formatter that decorates each token group with its extraction type.
 * With the "type" index the type is the name found in tokenIndex. Otherwise it comes from the
 * reader's follow-term lookup on the group's text, falling back to a lead-term lookup on that
 * name. HTML mode wraps the text in a span, while JSON mode returns the bare text and records a
 * DocMatch in matches, which getMatches exposes.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

import java.util.Map;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

public class ExtractionHighlightFormatter implements Formatter  {
		
	private ExtractionReaderLucene extractionReader = null;
	private String indexName = null;	
	private boolean bJsonMode = false;
	private Map<Integer,String> tokenIndex;
	private DocMatches matches = new DocMatches();
	
	public ExtractionHighlightFormatter(String indexName, ExtractionReaderLucene extractionReader, Map<Integer,String> tokenIndex, boolean bJsonMode) {
		this.indexName=indexName;
		this.extractionReader=extractionReader;
		this.tokenIndex=tokenIndex;
		this.bJsonMode=bJsonMode;
	}

	/**
	 * Get the result of Highlighted words
	 * @return the result of highlighted words
	 */
	public DocMatches getMatches() {
		return matches;
	}
		
	public String highlightTerm(String originalText, TokenGroup tokenGroup) {
		String name=""; 
		int startOffset=-1, endOffset=-1;
		if (tokenGroup.getNumTokens()>0) {
			startOffset=tokenGroup.getStartOffset();
			endOffset=tokenGroup.getEndOffset();
		}
    	// tokenIndex is keyed by start offset; an empty group keeps -1, and any offset without an
    	// entry makes name the empty string.
    	name=tokenIndex.get(startOffset);
    	if (name==null)
    		name="";
		
		String type=null;
		if(indexName.equals("type"))
			type=name;
		else {
			try {
				type=extractionReader.getFollowTermType(originalText);
				if (type==null)
					type = extractionReader.getLeadTermType(name);
			} 
			catch (StorageException e) {
				// A lookup failure is only printed, so type stays null and the text is returned
				// undecorated.
				e.printStackTrace();
			}
		}
    	StringBuffer returnBuffer = new StringBuffer();
		if(type!=null) {
			if (bJsonMode)
				addMatch(originalText, name, type, startOffset, endOffset, (tokenGroup.getTotalScore() > 0));
			else { //html mode
				// Only the name is HTML-encoded; the type goes in as-is, e.g. type PERSON, name
				// Smith and a scored group give <span title="PERSON - Smith"
				// class="PERSONAndHit">.
				returnBuffer.append("<span title=\"" + type + " - " + SPSSMLUtils.encodeHTMLCharacters(name) + "\" class=\"" + type);	
				if(tokenGroup.getTotalScore() > 0) //if the element has a hit within the doc
					returnBuffer.append("AndHit");
				returnBuffer.append("\">");
			}
		}
		returnBuffer.append(originalText);
		
		if ((type!=null) && (!bJsonMode))
			returnBuffer.append("</span>");
		return returnBuffer.toString();
	}
	
	private void addMatch(String originalText, String name, String type, int startOffset, int endOffset, boolean isHit) {
		matches.add(new DocMatch(originalText, name, type, startOffset, endOffset, isHit));
	}

}

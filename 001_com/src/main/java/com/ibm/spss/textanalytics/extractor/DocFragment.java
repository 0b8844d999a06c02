package com.ibm.spss.textanalytics.extractor;

/**
 * Corresponds to one hit-line in the display of information extraction results.
 */
public class DocFragment {
	private String textWithTags;  // used to sort and display
	private String tagFreeTextPrefix;  // only a prefix of the tag-free text is kept, to limit memory use
	private int luceneDocNumber = -1;
	private String taDocId = "";
	private String userDocId = "";
	public final static int MAX_PREFIX_LENGTH = 160;
	
	
	public DocFragment(String textWithTags, int luceneDocNumer, String taDocId, String userDocId) {
		this.luceneDocNumber = luceneDocNumer;
		this.taDocId = taDocId;
		this.userDocId = userDocId;
		this.textWithTags = textWithTags;
	}
	
	public int getLuceneDocNum() {
		return this.luceneDocNumber;
	}
	public void setLuceneDocNum(int luceneDocNum) {
		this.luceneDocNumber = luceneDocNum;
	}
	
	public String getTaDocId() {
		return this.taDocId;
	}
	public void setTaDocId(String taDocId) {
		this.taDocId = taDocId;
	}
	
	public String getUserDocId() {
		return this.userDocId;
	}
	public void setUserDocId(String userDocId) {
		this.userDocId = userDocId;
	}	
	
	public int getLuceneDocNumber() {
		return luceneDocNumber;
	}
	public void setLuceneDocNumber(int lucenedDocNumber) {
		this.luceneDocNumber = lucenedDocNumber;
	}
	
	public void setTagFreeTextPrefix(String tagFreeTextPrefix) {
		this.tagFreeTextPrefix = tagFreeTextPrefix;
	}
	
	public String getTextWithTags() {
		return textWithTags;
	}
	public void setTextWithTags(String textWithTags) {
		this.textWithTags = textWithTags;
	}
	
	/**
	 * @return tag free version of text, (shortened if necessary) to no more than about MAX_PREFIX_LENGTH characters
	 */
	public String getTagFreeTextPrefix() {
		if(tagFreeTextPrefix == null) {
			// set it lazily, on first use
			this.tagFreeTextPrefix = stripTags(this.textWithTags, MAX_PREFIX_LENGTH);
		}
		return tagFreeTextPrefix;
	}
	
	/**
	 * @param text -- may contain HTML tags and tag fragments e.g. <a href...
	 * @param maxStrippedLength
	 * @return a version of the input string with all the tags removed
	 */
	public static String stripTags(String text, int maxStrippedLength) {
		
		StringBuilder sb = new StringBuilder();
		//  make sure strippedText is not longer than maxStrippedLength, stop constructing strippedText when its 
		//   length exceeds this value
		for(int i=0; i<text.length() && sb.length() <= maxStrippedLength; i++) {
			char c = text.charAt(i);
			if(c == '<') {
				int j = i + 1;
				while(j < text.length() && text.charAt(j) != '>') {
					j++;
				}
				//	  reset i to j, skipping over tagged (>) chars, we have handled them, and now they are gone
				i = j;
			}
			else {
				sb.append(c);
			}
		}
		
		return sb.toString();
	}	
}

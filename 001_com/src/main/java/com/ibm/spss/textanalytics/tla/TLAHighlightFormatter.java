package com.ibm.spss.textanalytics.tla;

import java.util.regex.Pattern;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

/**
 * Used by the Highlighter to surround
 * highlight words with an HTML span with class name hit.
 * Note the formatter does NOT get its highlight regions from concept patterns - but
 * rather from the lucene highlighter which uses exact term matches.
 */
public class TLAHighlightFormatter implements Formatter {
  
  public static final String START_TAG = "<span class=\"hit\">";
  
  public static final String END_TAG = "</span>";
  
  public static final int START_TAG_LENGTH = START_TAG.length();
  
  public static final int END_TAG_LENGTH = END_TAG.length();
  
  public static final Pattern TAG_PATTERN = Pattern.compile(
		  START_TAG + "(.+?)" + END_TAG, Pattern.DOTALL);
  
  @Override
  public String highlightTerm(String originalText, TokenGroup tokenGroup) {
    StringBuffer returnBuffer = new StringBuffer();
    
    if (tokenGroup.getTotalScore() > 0) {
      returnBuffer.append(START_TAG);
    }
    returnBuffer.append(originalText);
    if (tokenGroup.getTotalScore() > 0) {
      returnBuffer.append(END_TAG);
    }
    
    return returnBuffer.toString();
  }
  
  public static String stripTags(String textWithTags) {
    return textWithTags.replaceAll(START_TAG + "|" + END_TAG, "");
  }

}

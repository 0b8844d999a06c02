/*
 * Joins a word or span text with another, returning whichever side is present, an empty string
 * when both are null, and otherwise both separated. The methods share no state.
 */
package ta;

import com.ibm.avatar.algebra.datamodel.Span;

public class Adder {
	
	public String addWordLeft(String word, Span s) {
		String rslt = null;
		if (null == word && null != s)
			rslt = s.getText();
		else if (null != word && null == s)
			rslt =  word;
		else if (null == word && null == s)
			rslt =  "";
		else
			rslt = word + " " + s.getText();
		return rslt;
	}
	/**
	 * Both present gives word, sep, then s; a null sep yields the text "null" between them, as
	 * Java string concatenation does.
	 */
	public String addWordToStringLeft(String word, String s, String sep) {
		String rslt = null;
		if (null == word && null != s)
			rslt = s;
		else if (null != word && null == s)
			rslt =  word;
		else if (null == word && null == s)
			rslt =  "";
		else
			rslt = word + sep + s;
		return rslt;
	}
	
	/**
	 * Span text comes first, so span "New" with word "York" gives "New York".
	 */
	public String addWordRight(Span s, String word) {
		String rslt = null;
		if (null == word && null != s)
			rslt = s.getText();
		else if (null != word && null == s)
			rslt =  word;
		else if (null == word && null == s)
			rslt =  "";
		else
			rslt = s.getText() + " " + word;
		return rslt;
	}
	
	public String addSpanRight(Span left, Span right) {
		if(null == left) {
			if (null == right)
				return "";
			else
				return right.getText();
		}
		else if(null == right)
			return left.getText();
		else
			return left.getText() + " "+ right.getText();
	}
	

}

package ta;

import com.ibm.avatar.algebra.datamodel.Span;

//adds words or sentences to a span using different methods
//Please also notice that I do lots of defensive programming because the input spans or strings could be null

public class Adder {

	public String addWordLeft(String word, Span s) {

		String rslt = null;

		if (word == null && s != null)
			rslt = s.getText();
		else if (word != null && s == null)
			rslt = word;
		else if (word == null && s == null)
			rslt = "";// empty string
		else {
			rslt = word + " " + s.getText();
		}
		return rslt;
	}

	public String addWordToStringLeft(String word, String s) {

		String rslt = null;

		if (word == null && s != null)
			rslt = s;
		else if (word != null && s == null)
			rslt = word;
		else if (word == null && s == null)
			rslt = "";// empty string
		else {
			rslt = word + " " + s;
		}
		return rslt;
	}

	public String addWordRight(Span s, String word) {

		String rslt = null;

		if (word == null && s != null)
			rslt = s.getText();
		else if (word != null && s == null)
			rslt = word;
		else if (word == null && s == null)
			rslt = "";// empty string
		else {
			rslt = s.getText() + " " + word;
		}
		return rslt;
	}

	public String addSpanRight(Span left, Span right) {

		// Handle null span cases
		if (left == null) {
			if (right == null) {
				return "";
			} else {
				// left is null but right is not
				return right.getText();
			}
		}

		// At this point, left is guaranteed non-null
		if (right == null) {
			// right is null but left is not
			return left.getText();
		}
		// neither is null, so we can do the concatenation
		return left.getText() + " " + right.getText();
	}


}

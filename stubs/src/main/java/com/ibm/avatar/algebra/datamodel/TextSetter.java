// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// sets a text column of a tuple (each call stores a new Text, so spans over the old one stay valid).
package com.ibm.avatar.algebra.datamodel;

import com.ibm.avatar.algebra.util.lang.LangCode;

public class TextSetter {

	private final int ix;

	TextSetter(int ix) {
		this.ix = ix;
	}

	public void setVal(Tuple tup, String text) {
		setVal(tup, text, null);
	}

	public void setVal(Tuple tup, String text, LangCode language) {
		tup.values[ix] = new Text(text, language);
	}
}

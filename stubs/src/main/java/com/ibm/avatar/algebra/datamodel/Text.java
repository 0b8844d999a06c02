// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// a text value, with the language it is in when a caller gave one.
package com.ibm.avatar.algebra.datamodel;

import com.ibm.avatar.algebra.util.lang.LangCode;

public class Text {

	private final String text;
	private final LangCode language;

	public Text(String text, LangCode language) {
		this.text = text;
		this.language = language;
	}

	public String getText() {
		return text;
	}

	public LangCode getLanguage() {
		return language;
	}
}

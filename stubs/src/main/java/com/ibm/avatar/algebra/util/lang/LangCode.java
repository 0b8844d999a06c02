// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// a language code such as "en" or "fr".
package com.ibm.avatar.algebra.util.lang;

public class LangCode {

	private final String code;

	private LangCode(String code) {
		this.code = code;
	}

	public static LangCode strToLangCode(String code) {
		return new LangCode(code);
	}

	@Override
	public String toString() {
		return code;
	}
}

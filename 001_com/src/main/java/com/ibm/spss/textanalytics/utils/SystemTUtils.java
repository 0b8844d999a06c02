package com.ibm.spss.textanalytics.utils;

import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig;

public class SystemTUtils {

	/**
	 * The tokenizer configuration to compile and load the modules of a language with.
	 * The SystemT stand-in tokenizes every language the same way, so there is nothing to set.
	 */
	public static TokenizerConfig getTokenizerConfig(String lang) {
		return new TokenizerConfig();
	}
}

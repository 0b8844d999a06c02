// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// what CompileAQL.compile compiles (module source folders as file URIs) and where to.
package com.ibm.avatar.api;

import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig;

public class CompileAQLParams {

	String[] inputModules;
	String modulePath;
	String outputURI;
	TokenizerConfig tokenizerConfig;

	public void setInputModules(String[] inputModules) {
		this.inputModules = inputModules;
	}

	/** Where imported modules are found; the stand-in does not check imports. */
	public void setModulePath(String modulePath) {
		this.modulePath = modulePath;
	}

	public void setOutputURI(String outputURI) {
		this.outputURI = outputURI;
	}

	public void setTokenizerConfig(TokenizerConfig tokenizerConfig) {
		this.tokenizerConfig = tokenizerConfig;
	}
}

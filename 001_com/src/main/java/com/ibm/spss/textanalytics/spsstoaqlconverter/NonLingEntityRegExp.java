/*
 * One named pattern for a non-linguistic entity, valid by default; getRegexp returns it with
 * slashes and dots escaped while the stored value stays untouched.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

public class NonLingEntityRegExp {
	
	private String name;
	private String regexp;
	private boolean isValid = true;
	
	public NonLingEntityRegExp(String name, String exp) {
		this.setName(name);
		this.setRegexp(exp);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getRegexp() {
		
		String sexp = regexp;
		
		// escape slashes and dots without escaping them twice
		sexp = sexp.replace("\\/", "/");
		sexp = sexp.replace("/", "\\/");
		sexp = sexp.replace(".", "\\.");
		sexp = sexp.replace("\\\\.", "\\.");
		
		return sexp;
	}
	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
}

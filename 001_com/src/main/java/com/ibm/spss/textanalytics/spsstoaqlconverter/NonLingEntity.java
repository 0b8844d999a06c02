/*
 * Holds one named non-linguistic entity with its regex list, part-of-speech tag and case and
 * accent flags. New entities are case- and accent-insensitive, have pos "s" and are invalid until
 * setValid is called. getValidRegExps filters the regexes on their own validity flag and caches
 * the result. Name helpers derive a view name and a type name.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NonLingEntity {

	private String name;
	private List<NonLingEntityRegExp> lregexp;
	private List<NonLingEntityRegExp> lvalidRegexp;
	private String pos;
	private boolean caseSensitive;
	private boolean accentSensitive;
	private boolean isValid = false;
	
	public NonLingEntity(String name) {
		
		this.setName(name);
		this.setAccentSensitive(false);
		this.setCaseSensitive(false);
		this.setPos("s");
		
		this.lregexp = new ArrayList<NonLingEntityRegExp>();
		// Null marks the valid-regex cache as not yet computed.
		lvalidRegexp = null;
		
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Adds "_" and the language to the sanitized name.
	 */
	public String getNameForView(String lang) {
		return ConverterUtil.sanitizeName(name) + "_" + lang;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	public void setCaseSensitive(boolean bcaseSensitive) {
		this.caseSensitive = bcaseSensitive;
	}
	public boolean isAccentSensitive() {
		return accentSensitive;
	}
	public void setAccentSensitive(boolean baccentSensitive) {
		this.accentSensitive = baccentSensitive;
	}
	public void addRegExp(String name, String exp) {
		
		NonLingEntityRegExp regexp = new NonLingEntityRegExp(name, exp);
		
		lregexp.add(regexp);
		
	}
	
	public List<NonLingEntityRegExp> getRegExps() {
		return lregexp;
	}
	
	public List<NonLingEntityRegExp> getValidRegExps() {
		
		// computed once, then cached
		if (lvalidRegexp != null) {
			return lvalidRegexp;
		}
		
		lvalidRegexp = new ArrayList<NonLingEntityRegExp>();
		
		
		for(Iterator<NonLingEntityRegExp> iRegExp = lregexp.iterator(); iRegExp.hasNext();) {
			
			NonLingEntityRegExp regexp = iRegExp.next();
			
			if (regexp.isValid()) {
				lvalidRegexp.add(regexp);
			}
			
		}
		return lvalidRegexp;
	}
	
	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}
	
	/**
	 * For a name with a slash after position 0, takes the text after the first slash and
	 * uppercases its first letter: "Nonling/email" gives "Email"; names without a slash, or
	 * starting with one, are returned unchanged.
	 */
	public String getTypeName() {
		
		String s = name;
		int index;
		if ((index = name.indexOf("/")) > 0) {
			s = name.substring(index+1);
			s = s.substring(0, 1).toUpperCase() + s.substring(1); 
		}
		
		return s;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

}

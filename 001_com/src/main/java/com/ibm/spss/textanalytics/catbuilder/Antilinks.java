/*
 * Stores antilinks as a map from each term to the set of terms it must not be linked with;
 * recording both directions lets a lookup answer without checking the reverse pair.
 */
package com.ibm.spss.textanalytics.catbuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Repository of antilinks between terms.<br>
 * An antilink is symmetric: adding X-Y also records Y-X.
 */
public class Antilinks {
	
	Map<String, Set<String>> antilinked ;

	public Antilinks() {
		super();
		antilinked = new HashMap<String, Set<String>>();
	}
	
	public boolean areAntiLinked( String term1, String term2 ) {
		Set<String>antis = antilinked.get(term1);
		// A term never passed to addAntiLink has no set, so it is antilinked with nothing.
		if( antis == null ) {
			return false;
		}
		return antis.contains(term2);
	}
	
	public void addAntiLink( String term1, String term2 ) {
		Set<String>antis = antilinked.get(term1);
		if( antis == null ) {
			antis = new HashSet<String>();
			antilinked.put(term1, antis);
		}
		antis.add(term2);
		
		Set<String>antis2 = antilinked.get(term2);
		if( antis2 == null ) {
			antis2 = new HashSet<String>();
			antilinked.put(term2, antis2);
		}
		antis2.add(term1);
	}
}

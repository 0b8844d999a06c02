/*
 * Backs the MapDB-based link manager with plain in-memory sorted sets, one for each of the four
 * link kinds.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.TreeSet;

import org.mapdb.Fun;

/**
 *	implementation of {@link ComponentLinkManager} on top of in-memory sorted sets
 *
 */
class ComponentLinkManager_MapDB_Mem extends AbstractComponentLinkManager_MapDB {
	
	ComponentLinkManager_MapDB_Mem() {
		// Tuples sort by their first element, so all entries for one string form sit together.
		has_BASE = new TreeSet<Fun.Tuple2<String, Component>>();
		derived_FROM = new TreeSet<Fun.Tuple2<String, Component>>();
		mispelling_OF = new TreeSet<Fun.Tuple2<String, Component>>();
		has_LEAD = new TreeSet<Fun.Tuple2<String, Component>>(); 

	}
	
	
	
}

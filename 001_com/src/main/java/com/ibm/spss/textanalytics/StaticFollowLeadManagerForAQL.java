/*
 * Keeps static follow-to-lead string maps keyed by their size and remembers the map last passed to
 * init. Lookups return that last map when only one entry is held, and otherwise fetch by size.
 * clearIfSingle empties both only in that single-entry case.
 */
package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.utils.LRUCache;

import java.util.Map;

public class StaticFollowLeadManagerForAQL {

	private static LRUCache<Integer,Map<String,String>> size2map = new LRUCache<Integer,Map<String,String>>(3);
	private static final Object lock = new Object();
	private static Map<String,String> lastMap = null; 
	
	public static void init(Map<String,String> _mapFollowLead) {
		lastMap = _mapFollowLead;
		size2map.put(_mapFollowLead.size(),_mapFollowLead);
	}
	
	public static Map<String,String> getMapFollow2Lead(int key){
		
		if (size2map.usedEntries()==1) {
		   return lastMap;
		}
		
	    return size2map.get(key);		
	}

	public static void clearIfSingle() {
		synchronized(lock) {
			if( size2map.usedEntries()==1 ) {
				size2map.clear();
				lastMap = null;
			}
		}
	}
}

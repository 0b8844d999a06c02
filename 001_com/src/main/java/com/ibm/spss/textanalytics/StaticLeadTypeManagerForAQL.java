/*
 * This is the same size-keyed cache as the follow-lead manager, here for lead-to-type string maps.
 * init stores each map under its size and also as the latest map, and the getter returns the
 * latest map while one entry is held.
 */
package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.utils.LRUCache;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticLeadTypeManagerForAQL {

	private static final Logger log = LogManager.getLogger(StaticLeadTypeManagerForAQL.class.getName());
	
	private static LRUCache<Integer,Map<String,String>> size2map = new LRUCache<Integer,Map<String,String>>(3);
	private static final Object lock = new Object();
	private static Map<String,String> lastMap = null; 
	
	public static void init(Map<String,String> _mapLead2Type) {
		lastMap = _mapLead2Type;
		size2map.put(_mapLead2Type.size(),_mapLead2Type);
	}
	
	public static Map<String,String> getMapLead2Type(int key){
		
		// With a single cached map the key is ignored, so a lookup for any size returns that map.
		if (size2map.usedEntries()==1) {
		   return lastMap;
		}

		return size2map.get(key);
	}

	public static void clearIfSingle() {
		synchronized(lock) {
			if (size2map.usedEntries() == 1) {
				size2map.clear();
				lastMap = null;
				log.debug("clearIfSingle succeeded (size=" + size2map.usedEntries() + ")");
			}
			 else {
				log.debug("clearIfSingle failed (size=" +  size2map.usedEntries() + ")");
			}
		}
	}
}

/*
 * Tests that an LRUCache of capacity 2 evicts the least recently used entry and reports it through
 * getRemovedEldestEntry.
 */
package com.ibm.spss.textanalytics.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LRUCacheTest {

	@Test
	void evictsTheLeastRecentlyUsedEntryAndReportsIt() {
		LRUCache<String, Integer> cache = new LRUCache<>(2);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.get("a");
		// Reading a makes b the eldest, so inserting c evicts b.
		cache.put("c", 3);
		assertEquals("b", cache.getRemovedEldestEntry().getKey());
		assertEquals(2, cache.getRemovedEldestEntry().getValue());
		// Replacing the value of an existing key evicts nothing, and the report goes back to null.
		cache.put("a", 10);
		assertNull(cache.getRemovedEldestEntry());
		assertEquals(2, cache.usedEntries());
	}
}

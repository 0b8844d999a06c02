package com.ibm.spss.textanalytics.utils;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxEntries entries in access order: a put beyond that size removes the
 * least recently used entry, which getRemovedEldestEntry() then returns until the next put.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxEntries;
	private Map.Entry<K, V> removedEldestEntry;

	public LRUCache(int maxEntries) {
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	@Override
	public V put(K key, V value) {
		removedEldestEntry = null;
		return super.put(key, value);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		if (size() <= maxEntries)
			return false;
		removedEldestEntry = new AbstractMap.SimpleImmutableEntry<K, V>(eldest);
		return true;
	}

	/** The entry the last put pushed out, or null. */
	public Map.Entry<K, V> getRemovedEldestEntry() {
		return removedEldestEntry;
	}

	public int usedEntries() {
		return size();
	}
}

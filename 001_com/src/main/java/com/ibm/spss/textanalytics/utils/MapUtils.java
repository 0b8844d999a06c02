package com.ibm.spss.textanalytics.utils;

import java.util.Map;

public class MapUtils {

	/** A map keeping at most maxSize entries, dropping the least recently used one. */
	public static <K, V> Map<K, V> createLRUMap(int maxSize) {
		return new LRUCache<K, V>(maxSize);
	}
}

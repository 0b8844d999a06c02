/*
 * Keeps nodes both in an insertion-ordered list, used for index access, iteration and sorting, and
 * in a map keyed by node name, used for lookup by form. add, remove and clear update both
 * together, and subclasses decide how getOrCreate builds missing nodes.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractContainer<T extends Node> implements Iterable<T> {

	protected List<T> nodeList = new ArrayList<T>();
	/**
	 * Holds one node per name: adding a second node with the same name replaces the map entry,
	 * while the list keeps both.
	 */
	protected Map<String, T> nodeMap = new HashMap<String, T>();

	public boolean add(T node) {
		nodeMap.put(node.getName(), node);
		return nodeList.add(node);
	}

	public boolean remove(T node) {
		// Drops the map entry by name even if another node with the same name is still in the
		// list.
		nodeMap.remove(node.getName());
		return nodeList.remove(node);
	}

	public void clear() {
		nodeList.clear();
		nodeMap.clear();
	}

	public T get(int i) {
		return nodeList.get(i);
	}

	public T get(String form) {
		return nodeMap.get(form);
	}

	abstract public T getOrCreate(String form);

	public int size() {
		return nodeList.size();
	}

	@Override
	public Iterator<T> iterator() {
		return nodeList.iterator();
	}

	/**
	 * Only reorders the list; lookups by name are unaffected.
	 */
	public void sort(Comparator<T> comp) {
		Collections.sort(nodeList, comp);
	}

}

package com.ibm.spss.textanalytics.catbuilder.graph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The CBG graph nodes container.
 * 
 */
public abstract class Nodes<T extends Node> implements Iterable<T> {

	protected List<T> nodeList;
	protected Map<String, T> nodeMap;
	private boolean sorted = false;
	private Comparator<Node> lastSortedBy;

	public Nodes() {
		nodeList = new ArrayList<T>();
		nodeMap = new HashMap<String, T>();
	}

	public boolean add(T node) {
		nodeMap.put(node.getName(), node);
		return nodeList.add(node);
	}

	public boolean isFull() {
		return false;
	}

	public boolean remove(T node) {
		nodeMap.remove(node.getName());
		return nodeList.remove(node);
	}

	/**
	 * Retrieve a node at a specified index
	 * 
	 * @param i the array index
	 * @return The node
	 */
	public T get(int i) {
		return nodeList.get(i);
	}

	/**
	 * Retrieve an existing node, @see getOrCreate to retrieve an existing or new node
	 * 
	 * @param form The name of the node
	 * @return The node, or null if none has that name
	 */
	public T get(String form) {
		return nodeMap.get(form);
	}

	/**
	 * Retrieve the node with the specified name (form) or create a new one (based on the form name given)
	 * 
	 * @param form The name of the node
	 * @return The existing or new node
	 */
	public abstract T getOrCreate(String form);

	public T merge(T toNode, T fromNode) {
		if (fromNode == null) {
			return toNode;
		}
		toNode.merge(fromNode);
		remove(fromNode);
		return toNode;
	}

	/**
 	 * The number of nodes
	 * 
	 * @return The node count
	 */
	public int size() {
		return nodeList.size();
	}

	/**
	 * Returns an iterator over the nodes
	 */
	@Override
	public Iterator<T> iterator() {
		return nodeList.iterator();
	}

	/**
	 * Sorts the graph nodes based on the comparator and keeps track of
	 * the sort
	 * 
	 * @param nodeComparator
	 */
	public void sortBy(Comparator<Node> nodeComparator) {
		if (nodeComparator == Node.DESC_R_HAS_SPE_COMPARATOR && lastSortedBy != Node.DESC_R_HAS_SPE_COMPARATOR) {
			computeTreeValues();
		}
		Collections.sort(nodeList, nodeComparator);
		sorted = true;
	}

	/**
	 * Returns the top nodes, that is to say nodes with no generics
	 * 
	 * @return The top nodes
	 */
	public List<T> getTopNodes() {
		List<T> topNodes = new ArrayList<T>();
		for (T node : nodeList) {
			if (!node.hasGenerics()) {
				topNodes.add(node);
			}
		}
		return topNodes;
	}

	public void computeTreeValues() {
		resetRecursiveSpecificCacheValues();
		Set<T> visited = new HashSet<T>();
		for (T term : nodeList) {
			term.computeTreeValue(visited, 0);
		}
	}

	private void resetRecursiveSpecificCacheValues() {
		for (T node : nodeList) {
			node.resetRecursiveSpecificCacheValue();
		}
	}

	/********  Debugging methods **********/

	public void testPrompt() {
		BufferedReader isr = new BufferedReader(new InputStreamReader(System.in));
		StreamTokenizer st = new StreamTokenizer(isr);
		String searchTerm = null;
		try {
			while (true) {
				System.out.println("Enter term to display:");
				searchTerm = isr.readLine();
				// Stop on an empty line or at end of input
				if (searchTerm == null || searchTerm.isEmpty()) {
					break;
				}
				Node term = get(searchTerm);
				if (term != null) {
					term.printRecursiveSpecifics();
				}
			}
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
}

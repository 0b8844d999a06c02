package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path between 2 nodes.
 * 
 */
public class Path<T extends Node> {

	private List<T> nodes = new ArrayList<T>();
	private static final char BEGIN_CHAR = '[';
	private static final char END_CHAR = ']';
	private static final char SLASH_CHAR = '/';

	/**
	 * @param toBeCopied the path whose nodes are copied
	 */
	public Path(Path toBeCopied) {
		nodes.addAll(toBeCopied.nodes);
	}

	public Path() {
	}

	/**
	 * @param nodes the list used as this path's nodes
	 */
	Path(List<T> nodes) {
		this.nodes = nodes;
	}

	/**
	 * Reverse the order of the nodes for this path
	 * 
	 * @return A reversed copy of this path
	 */
	public Path<T> reverse() {
		List<T> copy = new ArrayList<T>(nodes);
		Collections.reverse(copy);
		return new Path<T>(copy);
	}

	/**
	 * Add a node to the end of the path
	 * 
	 * @param node
	 * @return
	 */
	public boolean add(T node) {
		return nodes.add(node);
	}

	/**
	 * Checks whether this path contains the given node
	 * 
	 * @param node
	 * @return
	 */
	public boolean contains(T node) {
		return nodes.contains(node);
	}

	/**
	 * The total number of nodes in this path
	 * 
	 * @return
	 */
	public int length() {
		return nodes.size();
	}

	/**
	 * Retrieve the node in this path based on the given node index
	 * 
	 * @param i
	 * @return
	 */
	public T get(int i) {
		return nodes.get(i);
	}

	/**
	 * Whether this path contains any nodes
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	/**
	 * Generates a path based on the node names separated by slash ('/') e.g. for 3
	 * nodes a1,a2,a3, a path would be 'a1/a2/a3'
	 * 
	 * @return
	 */
	public String toPath() {
		StringBuilder b = new StringBuilder();
		int i = 0;
		for (T node : nodes) {
			if (i++ > 0) {
				b.append( SLASH_CHAR );
			}
			b.append(node.getName());
		}
		return b.toString();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		int i = 0;
		b.append(BEGIN_CHAR);
		for (T node : nodes) {
			if (i++ > 0) {
				b.append( ", " );
			}
			b.append(node.getName());
		}
		b.append(END_CHAR);
		return b.toString();
	}
}

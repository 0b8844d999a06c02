/*
 * Models a named node in a graph of typed links. Each link object is stored in the link sets of
 * both its endpoints, so one node's set mixes its outgoing and incoming links. addTarget creates a
 * link only after refusing self links, duplicates and links that the depth-first findRecursive
 * reports as already reachable from the target. getTargets reads neighbours back by filtering on
 * type and direction. The recursive collectors and printers walk specific (HAS_SPE) and generic
 * (HAS_GEN) links with a visited set, and computeTreeValue rolls the counts and cooc values of
 * specifics up into each node.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class Node {

	protected Type type = null;
	/**
	 * -1 means unset; Term declares its own nbDocs and overrides the accessors, so a Term reads
	 * and writes that field instead of this one.
	 */
	protected int nbDocs = -1;
	protected String name = null;
	/**
	 * Created lazily by ensureLinks and null again after removeLinks; every method that reads it
	 * must handle null.
	 */
	private Set<NodeLink> links;

	/**
	 * Both stay -1 until computeTreeValue has run on this node.
	 */
	protected int nbRecursiveSpecifics = -1;
	protected int coocValue = 0;
	protected int treeCoocValue = -1;

	public Node(String name) {
		super();
		this.name = name;
	}
	
	/**
	 * Copies name, type and nbDocs only, so the copy starts with no links and unset tree values.
	 */
	public Node(Node node) {
		this.name = node.name;
		this.type = node.type;
		this.nbDocs = node.nbDocs;
	}

	public int getNbDocs() {
		return nbDocs;
	}

	public void setNbDocs(int nbDocs) {
		this.nbDocs = nbDocs;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}


	/**
	 * Every link type shares the single set, so the argument does not change the result.
	 */
	protected Set<NodeLink> ensureLinks(LinkType type) {
		switch (type) {
			default :
				if (links == null) {
					links = new HashSet<>();
				}
				return links;
		}
	}

	/**
	 * Returns either a new set built on this call or the immutable empty set, so adding to the
	 * result never changes this node's links and may throw when it is empty.
	 */
	public Set<NodeLink> getLinks(LinkType type) {
		Set<NodeLink> result = null;

		if (this.links == null) {
			return Collections.emptySet();
		}


		for (NodeLink link : this.links) {
			if (link.getType() == type) {
				if (result == null) {
					result = new HashSet<>();
				}
				result.add(link);
			}
		}
		return (result == null) ? Collections.emptySet() : result;
	}


	public Set<Node> getSpecificsR() {
		Set<Node> specifics = new HashSet<>();
		getSpecificsR(specifics);

		return specifics;
	}

	/**
	 * Adds this node before its specifics, so the result always contains the starting node; the
	 * contains check also stops on cycles.
	 */
	private void getSpecificsR(Set<Node> specifics) {
		if (specifics.contains(this)) {
			return;
		}
		specifics.add(this);
		for (Node specific : getSpecifics()) {
			specific.getSpecificsR(specifics);
		}
	}
	
	
	public Set<Node> getGenericsR() {
		Set<Node> generics = new HashSet<>();
		getGenericsR(generics);

		return generics;
	}
	
	private void getGenericsR(Set<Node> generics) {
		if (generics.contains(this)) {
			return;
		}
		generics.add(this);
		for (Node generic : getGenerics()) {
			generic.getGenericsR(generics);
		}
	}

	public Set<Node> getGenerics() {
		return getTargets(LinkType.HAS_GEN);
	}

	public Set<Node> getSpecifics() {
		return getTargets(LinkType.HAS_SPE);
	}


	//cooc targets
	public Set<NodeLink> getCoocLinks() {
		return getLinks(LinkType.HAS_COOC);
	}

	public boolean hasCoocLinks() {
		return hasTargets(LinkType.HAS_COOC);
	}

	public boolean hasCoocs() {
		return hasTargets(LinkType.HAS_COOC);
	}

	public boolean hasTargets(LinkType type) {
		return !getLinks(type).isEmpty();
	}
	
	/**
	 * For a virtual type the neighbour is read from the link's source, matching how addTarget
	 * stores virtual links.
	 */
	public boolean hasLink(LinkType type, Node trg) {
		if (links == null) {
			return false;
		}
		
		for (NodeLink link : links) {
			if (link.getType() != type) {
				continue;
			}
			Node myTrg = link.getTrg();
			if (type.isVirtual()) {
				myTrg = link.getSrc();
			}
			if (myTrg.equals(trg)) {
				return true;
			}
		}
		return false;
	}


	public boolean isIncoming(NodeLink link) {
		return link.getTrg().equals(this);
	}

	public boolean isOutgoing(NodeLink link) {
		return link.getSrc().equals(this);
	}

	
	/**
	 * Virtual types yield the sources of incoming links; other types yield the targets of outgoing
	 * links. The cast to T is unchecked.
	 */
	public <T extends Node> Set<T> getTargets(LinkType type) {
		Set<NodeLink> trgLinks = getLinks(type);
		if (trgLinks.isEmpty()) {
			return Collections.emptySet();
		}

		Set<T> targets = new HashSet<>();
		for (NodeLink trgLink : trgLinks) {
			if (type.isVirtual() && isIncoming(trgLink)) {
				targets.add((T) trgLink.getSrc());
			} else if (!type.isVirtual() && isOutgoing(trgLink)) {
				targets.add((T) trgLink.getTrg());
			}
		}
		return targets;
	}

	/**
	 * Unlike getTargets, every link outside the virtual-incoming case adds its target, whatever
	 * its direction.
	 */
	public <T extends Node> Set<T> getTargetNodes(LinkType type) {
		Set<NodeLink> trgLinks = getLinks(type);
		if (trgLinks.isEmpty()) {
			return Collections.emptySet();
		}

		Set<T> targets = new HashSet<>();
		for (NodeLink trgLink : trgLinks) {
			if (type.isVirtual() && isIncoming(trgLink)) {
				targets.add((T) trgLink.getSrc());
			} else {
				targets.add((T) trgLink.getTrg());
			}
		}
		return targets;
	}
	
	
	/**
	 * Refuses a link to itself, a link already present, and a link when findRecursive reports that
	 * trg already reaches this node through linkType; each refusal returns false without changing
	 * either node.
	 */
	public boolean addTarget(LinkType linkType, Node trg) {
		if (this.equals(trg)) {
			return false;
		}
		if (hasLink(linkType, trg)) {
			return false;
		}
		
		if (trg.hasTargetR(linkType, this)) {
			//target has already link recursively, return
			return false;
		}
		
		// Both sets must exist because addLinkNoCheck adds without a null check.
		ensureLinks(linkType);
		trg.ensureLinks(linkType);
		
		NodeLink link = null;

		// A virtual type is stored as a link of its inverse type running from trg to this node.
		if (linkType.isVirtual()) {
			link = new NodeLink(trg, this, linkType.inverse());
		} else {
			link = new NodeLink(this, trg, linkType);
		}		

		// The same link object goes into both nodes' sets; the returned value reflects only this
		// node's set.
		trg.addLinkNoCheck(link);

		return (addLinkNoCheck(link));
	}

	/**
	 * Clears only this node's side; the other endpoint keeps the shared link objects.
	 */
	public void removeLinks() {
		this.links = null;
	}


	private boolean addLinkNoCheck(NodeLink link) {
		return links.add(link);
	}
	
	
	public boolean hasSpecificR(Node trg) {
		return (findRecursive(LinkType.HAS_SPE, trg, new HashSet<Node>()) != null);
	}

	public boolean haGenericR(Node trg) {
		return (findRecursive(LinkType.HAS_GEN, trg, new HashSet<Node>()) != null);
	}

	public boolean hasTargetR(LinkType linkType, Node trg) {
		return (findRecursive(linkType, trg, new HashSet<Node>()) != null);
	}
	
	
	/**
	 * Depth-first search along linkType links that returns the first link reaching trg, or null;
	 * visited is shared across the whole search so each node is expanded once.
	 */
	protected <T extends Node> NodeLink findRecursive(LinkType linkType, T trg, Set<Node> visited) {
		if (!visited.add(this)) {
			return null;
		}

		// Returns at once when trg has no links of the inverse type.
		if (!trg.hasTargets(linkType.inverse())) {
			//no incoming/outgoing etc to start with
			return null;
		}
		
		for (NodeLink link : getLinks(linkType)) {
			Node nextTrg = link.getTrg();
			if (linkType.isVirtual()) {
				nextTrg = link.getSrc();
			}
			if (nextTrg.equals(trg)) {
				return link;
			}
			
			NodeLink linkFoundRecursively = nextTrg.findRecursive(linkType, trg, visited);
			if (linkFoundRecursively != null) {
				return linkFoundRecursively;
			}
		}
		return null;
	}
	
	private NodeLink findRecursiveSpe(Node trg, Set<Node> visited) {
		return findRecursive(LinkType.HAS_SPE, trg, visited);
	}
	
	private NodeLink findRecursiveGen(Node trg, Set<Node> visited) {
		return findRecursive(LinkType.HAS_GEN, trg, visited);
	}
	

	public void printRecursiveSpecifics() {
		printRecursiveSpecifics(new HashSet(), 0);
	}

	/**
	 * Prints each node once, indented by one tab per level, following the targets of this node's
	 * HAS_SPE links.
	 */
	private void printRecursiveSpecifics(Set<Node> visited, final int level) {
		if (!visited.add(this)) {
			return;
		}
		System.out.println(pad(level) + toString_FULL());
		for (NodeLink link : getLinks(LinkType.HAS_SPE)) {
			Node trgTerm = link.getTrg();
			trgTerm.printRecursiveSpecifics(visited, level + 1);
		}
	}

	
	
	public void printRecursiveGenerics() {
		printRecursiveGenerics(new HashSet(), 0);
	}

	private void printRecursiveGenerics(Set<Node> visited, final int level) {
		if (!visited.add(this)) {
			return;
		}
		System.out.println(pad(level) + toString_FULL());
		for (Node generic : getGenerics()) {
			generic.printRecursiveGenerics(visited, level + 1);
		}
	}
	
	

	private String pad(final int level) {
		StringBuffer pad = new StringBuffer();
		for (int i = 0; i < level; i++) {
			pad.append('\t');
		}
		return pad.toString();
	}

	/**
	 * Sets nbRecursiveSpecifics to 1 plus the sum over direct specifics and treeCoocValue to
	 * coocValue plus their treeCoocValue sums. Example: two leaves with coocValue 3 each give 1
	 * and 3 each; a parent with coocValue 2 over them gets 3 and 8.
	 */
	public void computeTreeValue(Set<? extends Node> visited, final int depth) {
		if (visited.contains(this)) {
			return;
		}

		//stop descending past the maximum depth
		final int depthMax = 50;
		// At depth 50 the node is printed and left with its previous values, which are -1 if never
		// computed.
		if (depth >= depthMax) {
			System.out.println("Deep search on: " + this);
			printRecursiveSpecifics();
			return;
		}

		int nbRecursiveSpecifics = 1;
		int specificsCoocValue = this.coocValue;

		for (Node specific : getSpecifics()) {
			if (specific.equals(this)) {
			}

			specific.computeTreeValue(visited, depth + 1);

			nbRecursiveSpecifics += specific.nbRecursiveSpecifics;
			specificsCoocValue += specific.treeCoocValue;

			// A negative sum means the int addition wrapped, so the count is clamped to
			// Integer.MAX_VALUE.
			if (nbRecursiveSpecifics < 0) {
				//overflow
				nbRecursiveSpecifics = Integer.MAX_VALUE;
			}
		}

		this.nbRecursiveSpecifics = nbRecursiveSpecifics;
		this.treeCoocValue = specificsCoocValue;
	}


	/**
	 * Hashes only the name, consistent with equals, which also requires the same concrete class.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		Node other = (Node) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Node [form=" + name + "]";
	}
	
	
	public String toString_FULL() {
		return toString();
	}


}

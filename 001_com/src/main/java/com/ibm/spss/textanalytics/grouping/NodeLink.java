package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A typed link from a source node to a target node; held by both of its nodes.
 */
public class NodeLink {

	private final Node src;
	private final Node trg;
	private final LinkType type;

	public NodeLink(Node src, Node trg, LinkType type) {
		this.src = src;
		this.trg = trg;
		this.type = type;
	}

	public Node getSrc() {
		return src;
	}

	public Node getTrg() {
		return trg;
	}

	public LinkType getType() {
		return type;
	}
}

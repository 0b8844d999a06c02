package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A typed link from a source node to a target node of the term net, with an optional value.
 */
public class NodeLink {

	private final Node src;
	private final Node trg;
	private final LinkType type;
	private final int iValue;

	public NodeLink(Node src, Node trg, LinkType type) {
		this(src, trg, type, 0);
	}

	public NodeLink(Node src, Node trg, LinkType type, int iValue) {
		this.src = src;
		this.trg = trg;
		this.type = type;
		this.iValue = iValue;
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

	public int getiValue() {
		return iValue;
	}

	/**
	 * @return the end of this link that is not the given node
	 */
	public Node getOtherExtremity(Node node) {
		return src.equals(node) ? trg : src;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * src.hashCode() + trg.hashCode()) + type.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NodeLink))
			return false;
		NodeLink other = (NodeLink) obj;
		return type == other.type && src.equals(other.src) && trg.equals(other.trg);
	}
}

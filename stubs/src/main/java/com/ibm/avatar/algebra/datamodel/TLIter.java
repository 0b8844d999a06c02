// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// iterator over the tuples of a TupleList.
package com.ibm.avatar.algebra.datamodel;

import java.util.Iterator;

public class TLIter {

	private final Iterator<Tuple> it;

	TLIter(Iterator<Tuple> it) {
		this.it = it;
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public Tuple next() {
		return it.next();
	}
}

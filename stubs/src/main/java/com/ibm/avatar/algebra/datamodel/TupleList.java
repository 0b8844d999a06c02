// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// the tuples of one view, with their schema.
package com.ibm.avatar.algebra.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TupleList {

	private final AbstractTupleSchema schema;
	private final List<Tuple> tuples = new ArrayList<>();

	public TupleList(AbstractTupleSchema schema) {
		this.schema = schema;
	}

	public void add(Tuple tup) {
		tuples.add(tup);
	}

	public int size() {
		return tuples.size();
	}

	public AbstractTupleSchema getSchema() {
		return schema;
	}

	public TLIter iterator() {
		return new TLIter(tuples.iterator());
	}
}

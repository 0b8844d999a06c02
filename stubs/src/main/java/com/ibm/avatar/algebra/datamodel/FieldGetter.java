// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// reads one column of a tuple.
package com.ibm.avatar.algebra.datamodel;

public class FieldGetter<T> {

	private final int ix;

	FieldGetter(int ix) {
		this.ix = ix;
	}

	@SuppressWarnings("unchecked")
	public T getVal(Tuple tup) {
		return (T) tup.values[ix];
	}
}

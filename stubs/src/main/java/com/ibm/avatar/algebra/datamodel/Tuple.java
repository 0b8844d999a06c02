// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// one row of a view; its values are read and set through the schema's getters and setters.
package com.ibm.avatar.algebra.datamodel;

public class Tuple {

	final Object[] values;

	public Tuple(Object... values) {
		this.values = values;
	}
}

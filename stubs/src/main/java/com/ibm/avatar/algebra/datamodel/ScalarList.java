// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// a list of scalar values (e.g. Text) held in one column.
package com.ibm.avatar.algebra.datamodel;

import java.util.ArrayList;

public class ScalarList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	/** The stand-in does not check the element type of its lists. */
	public static <E> ScalarList<E> makeScalarListFromType(FieldType type) {
		return new ScalarList<>();
	}
}

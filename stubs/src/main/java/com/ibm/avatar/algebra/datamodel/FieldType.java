// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// the type of a view column.
package com.ibm.avatar.algebra.datamodel;

public enum FieldType {
	TEXT_TYPE, SPAN_TYPE, INT_TYPE, SCALAR_LIST_TYPE;

	public boolean getIsSpan() {
		return this == SPAN_TYPE;
	}
}

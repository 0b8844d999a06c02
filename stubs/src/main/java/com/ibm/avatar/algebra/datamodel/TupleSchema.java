// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// schema of a view whose tuples the caller creates and fills (document, external views).
package com.ibm.avatar.algebra.datamodel;

public class TupleSchema extends AbstractTupleSchema {

	public TupleSchema(String[] names, FieldType[] types) {
		super(names, types);
	}

	public Tuple createTup() {
		return new Tuple(new Object[names.length]);
	}

	public String getFieldNameByIx(int ix) {
		return names[ix];
	}

	public TextSetter textSetter(String name) {
		return new TextSetter(ix(name));
	}
}

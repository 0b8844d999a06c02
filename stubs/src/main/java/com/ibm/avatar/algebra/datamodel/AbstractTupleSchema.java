// Stand-in for IBM SystemT (com.ibm.avatar), written from this project's callers:
// column names and types of a view; accessors read columns by name or index.
package com.ibm.avatar.algebra.datamodel;

import com.ibm.avatar.algebra.exceptions.FieldNotFoundException;

import java.util.Arrays;

public abstract class AbstractTupleSchema {

	final String[] names;
	private final FieldType[] types;

	protected AbstractTupleSchema(String[] names, FieldType[] types) {
		this.names = names;
		this.types = types;
	}

	public boolean containsField(String name) {
		return Arrays.asList(names).contains(name);
	}

	public FieldType getFieldTypeByName(String name) {
		return types[ix(name)];
	}

	public Object getCol(Tuple tup, int ix) {
		return tup.values[ix];
	}

	public FieldGetter<Span> spanAcc(String name) {
		return new FieldGetter<>(ix(name));
	}

	public FieldGetter<Text> textAcc(String name) {
		return new FieldGetter<>(ix(name));
	}

	public FieldGetter<Integer> intAcc(String name) {
		return new FieldGetter<>(ix(name));
	}

	public FieldGetter<ScalarList> scalarListAcc(String name) {
		return new FieldGetter<>(ix(name));
	}

	int ix(String name) {
		int ix = Arrays.asList(names).indexOf(name);
		if (ix < 0)
			throw new FieldNotFoundException("No column " + name + " in " + Arrays.toString(names));
		return ix;
	}
}

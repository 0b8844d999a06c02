/*
 * Registry of Type nodes keyed by form. create adds a new type and marks it generalizable unless
 * its form is in a fixed list of names.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.ArrayList;
import java.util.List;

public class Types extends Nodes<Type> {

	/**
	 * Matched exactly and case-sensitively against the form in create.
	 */
	public static final List<String> nonGeneralizableTypeNames = new ArrayList<String>();
	static {
		nonGeneralizableTypeNames.add("Unknown");
		nonGeneralizableTypeNames.add("Location");
		nonGeneralizableTypeNames.add("Person");
		nonGeneralizableTypeNames.add("Organization");
	}

	@Override
	public Type getOrCreate(String form) {
		Type type = get(form);
		return (type == null) ? create(form) : type;
	}

	public Type create(String form) {
		Type type = new Type(form);
		add (type);
		// Example: "Person" stays non-generalizable, while any other form such as "Product" is
		// marked generalizable.
		if (!nonGeneralizableTypeNames.contains(form)) {
			type.setIsGeneralizable(true);
		}
		return type;
	}
}

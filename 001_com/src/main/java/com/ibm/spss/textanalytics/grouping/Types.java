package com.ibm.spss.textanalytics.grouping;

/**
 * A container to find Type instances by name.
 */
public class Types extends AbstractContainer<Type> {

	@Override
	public Type getOrCreate(String form) {
		Type type = get(form);
		if (type == null) {
			type = new Type(form);
			add(type);
		}
		return type;
	}
}

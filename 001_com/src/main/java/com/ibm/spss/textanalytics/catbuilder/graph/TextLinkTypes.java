/*
 * Keeps a registry of text link types keyed by form string, and adds a new one only when no entry
 * with that form exists. The form comes from the given type list via makeForm, or from a TLAInfo
 * type pattern whose type names are looked up in a separate Types registry.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.TLAInfo;

import java.util.ArrayList;
import java.util.List;

public class TextLinkTypes extends Nodes<TextLinkType> {

	/**
	 * @see com.ibm.spss.textanalytics.catbuilder.graph.Nodes#getOrCreate(java.lang.String)
	 */
	@Override
	public TextLinkType getOrCreate(String form) {
		TextLinkType type = get(form);
		return (type == null) ? create(form) : type;
	}

	public TextLinkType create(String form) {
		TextLinkType cpt = new TextLinkType(form);
		add(cpt);
		return cpt;
	}

	public TextLinkType create(List<Type> types) {
		TextLinkType cpt = new TextLinkType(types);
		add(cpt);
		return cpt;
	}

	public TextLinkType getOrCreate(List<Type> types) {

		// The computed form is both the lookup key and the form passed to the new type.
		String form = TextLinkType.makeForm(types);
		TextLinkType type = get(form);
		if (type == null) {
			type = new TextLinkType(form, types);
			add(type);
		}
		return type;
	}

	public TextLinkType getOrCreate(TLAInfo tlaInfo, Types types, boolean allowTypeCreation) {
		String form = tlaInfo.getTypePattern();
		TextLinkType type = get( form );
		if (type == null) {
			// Type names are resolved only on a miss, so a form that is already registered keeps
			// its existing type list.
			type = new TextLinkType(form, getTypes(tlaInfo, types, allowTypeCreation));
			add(type);
		}
		return type;
	}

	private List<Type> getTypes(TLAInfo tlaInfo, Types allTypes, boolean allowTypeCreation) {
		List<Type> types = new ArrayList<Type>();
		for (String typeName : tlaInfo.getTypesFromTypePattern()) {
			Type type = allTypes.get(typeName);
			if (type == null) {
				if (allowTypeCreation) {
					type = allTypes.getOrCreate(typeName);
				} else {
					// Types should have been created beforehand.
					assert false;
				}
			}
			// The list keeps the pattern's order, one entry per name.
			types.add(type);
		}
		return types;
	}
}

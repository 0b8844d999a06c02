/*
 * Type counterpart of a text link: it holds an ordered list of slot types and names itself by
 * joining their forms with TYPE_SEP. getSlot gives the type at a position, which
 * TextLink.getSlotType relies on. The expression is TL wrapping a SEQUENCE of every slot type, and
 * four flags hold settings that other code reads.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.catbuilder.BoolCompExpr;
import com.ibm.spss.textanalytics.catbuilder.BoolExpr;

import java.util.ArrayList;
import java.util.List;

/**
 * Type analog of a TextLink.
 * List of types are joined with the TYPE_SEP separator.
 *
 */
public class TextLinkType extends Type {

	static final String TYPE_SEP = "_+_";

	public TextLinkType(String name) {
		super(name);
	}
	public TextLinkType(String name, List<Type> types) {
		super(name);
		this.types = types;
	}

	/**
	 * Example: types with forms "A" and "B" give "A_+_B"; an empty list gives "".
	 */
	public static String makeForm(List<Type > types) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<types.size(); i++) {
			if (i>0) sb.append(TYPE_SEP);
			sb.append(types.get(i).getForm());
		}
		return sb.toString();
	}

	/**
	 * Type's no-argument constructor runs implicitly, and name is then set to the joined form of
	 * the given types.
	 */
	public TextLinkType(List<Type> types) {
		String form = makeForm(types);
		this.name = form;
		this.types = types;
	}

	@Override
	public boolean isTextLinkType() {
		return true;
	}

	/**
	 * Defaults: not selected, corpus-attested, nbD of 1 and allowed.
	 */
	boolean selected = false;
	boolean corpusAttested = true;
	int nbD = 1;
	boolean	allowed = true;

	/**
	 * The initializer runs before the constructor bodies, so constructors that take a list replace
	 * this empty list with the caller's list object itself.
	 */
	private List<Type> types = new ArrayList<Type>();

	@Override
	public boolean isSelected() {
		return selected;
	}
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	@Override
	public boolean isCorpusAttested() {
		return corpusAttested;
	}
	@Override
	public void setCorpusAttested(boolean corpusAttested) {
		this.corpusAttested = corpusAttested;
	}


	@Override
	public boolean isAllowed() {
		return allowed;
	}
	@Override
	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}


	@Override
	public int getNbD() {
		return nbD;
	}
	@Override
	public void setNbD(int nbD) {
		this.nbD = nbD;
	}

	public void setTypes(List<Type> types) {
		this.types = types;
	}

	/**
	 * Positional lookup; an index past the list size throws IndexOutOfBoundsException.
	 */
	public Type getSlot(int i) {
		return types.get(i);
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.catbuilder.graph.Node#getExpression()
	 */
	@Override
	public BoolCompExpr getExpression() {
		BoolCompExpr exp = new BoolCompExpr(BoolExpr.BoolOp.SEQUENCE);
		for (Type type : types) {
			exp.add(type);
		}
		BoolCompExpr tl = new BoolCompExpr(BoolExpr.BoolOp.TL);
		tl.add(exp);
		return tl;
	}
}

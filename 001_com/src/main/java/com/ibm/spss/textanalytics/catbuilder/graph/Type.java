/*
 * A conceptual type as a node of the term net: it reports the type node kind and keeps flags for
 * whether it is allowed, selected, attested in the corpus and generalizable, plus a display color.
 * The category builder asks isAssignableAsCategoryDescriptor, which weighs the node's earlier and
 * new assignments against the category parameters. createHelperImage must run before
 * getHelperImage returns a bean built from the name and color.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;

/**
 * A conceptual type (e.g. Person, Positive) as a node of the term net.
 */
public class Type extends Node {

	private boolean allowed = true;
	private boolean selected = false;
	private boolean corpusAttested = true;
	private boolean isGeneralizable = false;
	private String color = null;
	private SPSSMLTypeDescriptorBean helperImage = null;

	public Type() {
	}

	public Type(String name) {
		super(name);
	}

	@Override
	Node.KindOfNode getKindOfNode() {
		return Node.KindOfNode._OBJ_TYPE;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean isCorpusAttested() {
		return corpusAttested;
	}

	public void setCorpusAttested(boolean corpusAttested) {
		this.corpusAttested = corpusAttested;
	}

	/**
	 * Writes the document count field held by Node.
	 */
	public void setNbD(int nbD) {
		this.nbDocs = nbD;
	}

	/**
	 * @return whether the terms of this type may be generalized to the type itself
	 */
	public boolean isGeneralizable() {
		return isGeneralizable;
	}

	public void setIsGeneralizable(boolean isGeneralizable) {
		this.isGeneralizable = isGeneralizable;
	}

	/**
	 * The terms of a generalizable type stand for one another, so the type is an equivalence class of its terms.
	 */
	public boolean isEquivalenceClass() {
		// Reads the same flag as isGeneralizable, so setIsGeneralizable drives both answers.
		return isGeneralizable;
	}

	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public boolean isMultiConstituent() {
		return false;
	}

	@Override
	public boolean isMonoConstituent() {
		return false;
	}

	@Override
	public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext context) {
		return isAssignableAsCategoryDescriptor(context, true);
	}

	@Override
	public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext context, boolean bCheckUsability) {
		CategoryBuilderParams.CategoryParams params = context.getCategoryParams();
		// Without the usability check any type is assignable. With it, an earlier assignment
		// blocks reuse when building starts from unused terms, and a new assignment blocks a
		// second one unless multiple assignments are allowed.
		if (bCheckUsability) {
			if (isOldlyAssigned() && params.startFromUnused()) {
				return false;
			}
			if (isNewlyAssigned() && !params.allowMultipleAssignments()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void createHelperImage() {
		SPSSMLTypeBean tb = new SPSSMLTypeBean();
		tb.setName(getName());
		tb.setId(getName());
		tb.setColor(color);
		helperImage = new SPSSMLTypeDescriptorBean();
		helperImage.setY(tb);
	}

	@Override
	public SPSSMLTypeDescriptorBean getHelperImage() {
		// Null until createHelperImage has run.
		return helperImage;
	}
}

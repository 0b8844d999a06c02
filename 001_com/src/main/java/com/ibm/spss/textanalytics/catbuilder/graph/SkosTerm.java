/*
 * Models a term form as a graph node linked to any number of concepts through a set, plus a
 * lead-term flag. Every category-builder query here answers false, the helper image is null and
 * the node kind is null. The copy constructor copies only the lead flag beyond what the Node copy
 * takes, leaving the concept set empty.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * VST Term
 * <br/>
 * Link to Concepts: one term can be assigned to SEVERAL concepts
 * 
 */
public class SkosTerm extends Node
{
	private static final Logger logger = LogManager.getLogger(SkosTerm.class.getName());

	/**
	 * Adding a concept that is already linked leaves one entry, and addConcept then returns false.
	 */
	private Set<SkosConcept> concepts = new HashSet<SkosConcept>(1);
	private boolean isLeadTerm = false;

	public enum CopyType
	{
		SHALLOW, WITH_CONCEPTS, WITH_COPIED_CONCEPTS
	}

	public SkosTerm(String form)
	{
		super(form);
	}

	/**
	 * Copy constructor
	 * 
	 * 
	 * @param term
	 */
	public SkosTerm(SkosTerm term)
	{
		super(term);
		// concepts are not copied
		isLeadTerm = term.isLeadTerm();
	}

	@Override
	public void createHelperImage()
	{
	}

	@Override
	public AbstractSPSSMLDescriptorBean getHelperImage()
	{
		return null;
	}

	public boolean addConcept(SkosConcept parent)
	{
		return concepts.add(parent);
	}

	@Override
	public boolean isMultiConstituent()
	{
		return false;
	}

	@Override
	public boolean isMonoConstituent()
	{
		return false;
	}

	/**
	 * Returns the live set, so a caller's changes alter this term's links directly.
	 */
	public Set<SkosConcept> getConcepts()
	{
		return concepts;
	}

	public int getNbConcepts()
	{
		return concepts.size();
	}

	@Override
	public boolean isOldlyAssigned()
	{
		return false;
	}

	@Override
	public void setNewlyAssigned()
	{
	}

	@Override
	public boolean isNewlyAssigned()
	{
		return false;
	}

	@Override
	public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext rTaxBuilder, boolean bCheckUsability)
	{
		return false;
	}

	@Override
	public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext rTaxBuilder)
	{
		return false;
	}

	public boolean isLeadTerm()
	{
		return isLeadTerm;
	}

	public void setLeadTerm(boolean isLeadTerm)
	{
		this.isLeadTerm = isLeadTerm;
	}

	public boolean removeConcept(SkosConcept concept)
	{
		return concepts.remove(concept);
	}

	/**
	 * Returns true when at least one given concept was linked and is now removed.
	 */
	public boolean removeConcepts(Set<SkosConcept> conceptsToRemove)
	{
		return concepts.removeAll(conceptsToRemove);
	}

	@Override
	Node.KindOfNode getKindOfNode()
	{
		// Callers reading the kind must handle this null.
		return null;
	}

}

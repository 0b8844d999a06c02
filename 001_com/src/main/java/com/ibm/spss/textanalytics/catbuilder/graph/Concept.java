/*
 * Represents a concept as a leaf node that groups lead terms under one name and decides whether it
 * can seed or describe a category. The first term passed to addTerm becomes the seed: it fixes the
 * concept's type and whether the concept is a text link, and later lookups such as isTextLink,
 * getSlots and the constituent checks read the seed. Every added term is also added to the
 * inherited boolean expression. The category builder then calls satisfiesSeedConstraints,
 * isAssignableAsCategoryDescriptor and computeCategoryName with its context's parameters. Equality
 * and hashing use the name alone.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.catbuilder.BoolCompExpr;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams;
import com.qualara.rosetta.spssml.SPSSMLConceptBean;
import com.qualara.rosetta.spssml.SPSSMLConceptDescriptorBean;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Concept extends Node
{

	/**
	 * Backed by a HashSet, so a term equal to one already present is not stored twice and addTerm
	 * then returns false.
	 */
	private Set<LeadTerm> terms = new HashSet<LeadTerm>(1);

	private boolean corpusAttested = false;

	private boolean fromSemanticNetwork = false;

	private boolean isMultiConstituent = false;

	/**
	 * Stays null until the first addTerm, so isTextLink, getSlots and the constituent checks need
	 * at least one term added before they are called.
	 */
	private LeadTerm seedTerm = null;

	private SPSSMLConceptDescriptorBean helperImage = null;

	public Concept(String name)
	{
		super(name); 
		setExpression(new BoolCompExpr());
	}

	@Override
	public boolean isLeaf()
	{
		return true;
	}

	@Override
	public boolean isBranch()
	{
		return false;
	}

	/**
	 * Sets the term's back-reference to this concept and marks the concept corpus-attested once
	 * any attested term arrives; addTerm never clears that flag. The first term becomes the seed.
	 * A text-link seed copies its constituent flag, and any other seed switches the expression to
	 * OR. Later terms must match the seed's text-link kind, which is checked only when assertions
	 * are enabled.
	 */
	public boolean addTerm(LeadTerm term)
	{
		term.setConcept(this);
		if (term.isCorpusAttested())
		{
			setCorpusAttested(true);
		}
		if (terms.isEmpty())
		{
			setSeedTerm(term);
			if (term.isTextLink())
			{
				this.setIsMultiConstituent(term);
  			}
			else
			{
				this.expression.setOr();
			}
		}
		else
		{
			assert (isTextLink() && term.isTextLink())|| 
				   (!isTextLink() && !term.isTextLink());
		}

		expression.add(term);
		return terms.add(term);
	}

	private void setSeedTerm(LeadTerm seedTerm)
	{
		Type seedType = seedTerm.getType();
		assert (seedType != null);
		this.setType(seedType);
		
		this.seedTerm = seedTerm;
	}

	/**
	 * Copies the multi-constituent flag from a text-link term; a concept already marked
	 * multi-constituent may only receive multi-constituent text links.
	 */
	private void setIsMultiConstituent(LeadTerm term)
	{
		if (term instanceof TextLink)
		{
			assert (!this.isMultiConstituent || ((TextLink) term).isMultiConstituent());

			// either was multi-constituent, in which case will remain so
			// or was not and still isn't
			this.isMultiConstituent = ((TextLink) term).isMultiConstituent();
		}
		else
		{
			assert (!this.isMultiConstituent);
		}
	}

	@Override
	public boolean isCorpusAttested()
	{
		return corpusAttested;
	}

	public void setCorpusAttested(boolean corpusAttested)
	{
		this.corpusAttested = corpusAttested;
	}

	/**
	 * Counts attested terms one by one, so a concept holding three terms of which two are attested
	 * returns 2.
	 */
	public int getNbCorpusAttestedTerms()
	{
		int nb = 0;
		for (LeadTerm term : getTerms())
		{
			if (term.isCorpusAttested())
			{
				nb++;
			}
		}
		return nb;
	}

	public boolean isFromSemanticNetwork()
	{
		return fromSemanticNetwork;
	}
	
	public void setFromSemanticNetwork(boolean fromSemanticNetwork)
	{
		this.fromSemanticNetwork = fromSemanticNetwork;
	}

	@Override
	public boolean isOldlyAssigned()
	{
		return isOldlyAssigned;
	}

	public void setOldlyAssigned(boolean oldlyAssigned)
	{
		this.isOldlyAssigned = oldlyAssigned;
	}

	/**
	 * A concept that is not a text link returns false here and also from isMultiConstituent, so it
	 * is neither mono- nor multi-constituent.
	 */
	@Override
	public boolean isMonoConstituent()
	{
		if (isTextLink())
		{
			TextLink seedTL = (TextLink) seedTerm; 
			return !seedTL.isMultiConstituent();
		}
		else
		{
			return false;
		}
	}

	@Override
	public SPSSMLConceptDescriptorBean getHelperImage()
	{
		return helperImage;
	}

	/**
	 * Uses the concept name as both the name and the id of the bean, then wraps the bean in a
	 * descriptor that getHelperImage returns.
	 */
	@Override
	public void createHelperImage()
	{
		SPSSMLConceptBean cb = new SPSSMLConceptBean();
		cb.setName(this.getName());
		cb.setId(getName());

		// add a link to given concept
		SPSSMLConceptDescriptorBean cd = new SPSSMLConceptDescriptorBean();
		cd.setC(cb);
		helperImage = cd;
	}

	@SuppressWarnings("unchecked")
	public Set<LeadTerm> getTerms()
	{
		return (Set<LeadTerm>) terms;
	}
 
	/**
	 * Casts every term to TextLink, so it relies on the concept being a text link; with assertions
	 * off, a plain term raises ClassCastException.
	 */
	public Set<TextLink> getTextLinks()
	{
		assert (this.isTextLink());
		Set<TextLink> tls = new HashSet<TextLink>();
		for (LeadTerm term : terms)
		{
			tls.add((TextLink) term);
		}
		return tls;
	}

	/**
	 * Merges the non-null slots of all terms; the set drops slots that several text links share.
	 */
	public Set<LeadTerm> getTextLinkConstituents()
	{
		assert (this.isTextLink());
		Set<LeadTerm> slots = new HashSet<LeadTerm>();
		for (LeadTerm term : terms)
		{
			slots.addAll(((TextLink) term).getNonNullSlots());
		}
		return slots;
	}

	public LeadTerm getSeedTerm()
	{
		return seedTerm;
	}

	public int getNbTerms()
	{
		return terms.size();
	}

	@Override
	public boolean isTextLink()
	{
		return seedTerm.isTextLink();
	}

	@Override
	public boolean isDeleted()
	{
		return false;
	}

	/**
	 * Reads the seed's slots only, not those of the other terms.
	 */
	public List<LeadTerm> getSlots()
	{
		if (!isTextLink())
		{
			return Collections.emptyList();
		}
		else
		{
			return ((TextLink) seedTerm).getNonNullSlots();
		}
	}

	/**
	 * With patterns on, a mono-constituent text link drops the last character of its name and
	 * appends "<>", so "pain_" gives "pain<>"; an empty name would throw
	 * StringIndexOutOfBoundsException. A multi-constituent one joins its slots with "+", using the
	 * slot's form when it is a wildcard or has the topic type and the type's text otherwise: a
	 * topic slot "battery" and a slot of type T give "battery+" followed by T's text. In every
	 * other case the plain name is returned.
	 */
	@Override
	public String computeCategoryName(CategoryBuilderContext context)
	{
		CategoryBuilderParams.CategoryParams params = context.getCategoryParams();

		String sCatName = "";
		if (params.usePatterns() && isTextLink())
		{
			if (isMonoConstituent())
			{
				// unary TL: replace the last character of the name with "<>"
				sCatName = this.getName().substring(0, this.getName().length() - 1);
				sCatName = sCatName + "<>";
				return sCatName;
			}
			else
			{
				Type topicType = context.getTopicType();
				String sOperator = "+";
				
				int k = 0;
				for (LeadTerm slotTerm : getSlots())
				{
					// The post-increment puts the separator before every slot except the first.
					if (k++ > 0)
					{
						sCatName = sCatName + sOperator;
					}

					Type slotType = slotTerm.getType();
					assert (slotType != null);
					if (slotTerm.isWildCard() || slotType.equals(topicType))
					{
						sCatName = sCatName + slotTerm.getForm();
					}
					else
					{
						sCatName = sCatName + slotTerm.getType().toString();
					}
				}
				return sCatName;
			}
		}
		else
		{
			return this.getName();
		}
	}

	// tests that it's truly a text link
	@Override
	public boolean isMultiConstituent()
	{
		if (isTextLink())
		{
			TextLink seedTL = (TextLink) seedTerm; 
			return seedTL.isMultiConstituent();
		}
		else
		{
			return false;
		}
	}

	public List<Concept> getAntiLinked()
	{
		return Collections.emptyList();
	}

	public boolean hasCategoryStopTerm()
	{
		for (LeadTerm term : terms)
		{
			if (term.isCategoryStopTerm())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append('[');
		int i = 0;
		for (LeadTerm term : getTerms())
		{
			if (i++ > 0)
			{
				b.append(',');
				b.append(' ');
			}
			b.append(term);
		}
		b.append(']');
		return b.toString();
	}
	
	/**
	 * Only the name feeds the hash, matching equals, so two concepts with the same name but
	 * different terms count as one entry in hash collections.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Concept other = (Concept) obj;
		if (name == null)
		{
			if (other.name != null)
			{
				return false;
			}
		}
		else if (!name.equals(other.name))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString_FULL()
	{	
		return toString();
	} 
	
	@Override
	Node.KindOfNode getKindOfNode() 	{ return Node.KindOfNode._OBJ_CONCEPT;	}
	
	@Override
	public boolean isAssignableAsCategoryDescriptor(CategoryBuilderContext  rTaxBuilder)
	{
		// The one-argument form always applies the usability checks.
		boolean bCheckUsability = true;
		return isAssignableAsCategoryDescriptor(rTaxBuilder,bCheckUsability);
	}
	/**
	 * Checks run in order and the first failure returns false. Typeless concepts fail, and in
	 * concept-model mode every typed concept passes. Concepts not taken from the semantic network
	 * must have an allowed type and be corpus-attested. With patterns on, grouping by topic
	 * rejects multi-constituent concepts; otherwise the concept must be a text link.
	 */
	public boolean satisfiesSeedConstraints(CategoryBuilderContext  rTaxBuilder, boolean bCheckTypes)
	{
		if (isDeleted())
		{
			return false;
		}
		
		CategoryBuilderParams.CategoryParams params = rTaxBuilder.getCategoryParams();
		rTaxBuilder.getTermGraph();
		
		Type pType = getType();
		if (pType == null)
		{
			return false; // typeless
		}
		
		if(params.createCategoriesForConceptModel()) {
			return true;
		}		
		
		//
		// enforce type constraint
		//
		if (!isFromSemanticNetwork())
		{
			if (!pType.isAllowed())
			{
				return false;
			}
			if (!isCorpusAttested())
			{
				return false;
			}
		}
		
		//
		// must be a text link if option set; topic groups reject multi-constituent ones
		//
		if (params.usePatterns())
		{
			if (params.wantToGroupTLsByTopic())
			{										 
				if (isMultiConstituent())
				{
					return false;
				}
			}
			else if (!isTextLink())
			{
				return false;
			}
		}
		else
		{
			boolean bWantCorpusAttestedTopLevelCategories = false;
			if (bWantCorpusAttestedTopLevelCategories && !isCorpusAttested())
			{
				return false;
			}
		}
		
		// single-term concepts need enough documents when categorizing by frequency
		if (params.createCategoriesByFrequency() && (getNbTerms() == 1))
		{
			final Concept lSeed = this;
			if (lSeed.getNbD() < params.getMinNbD(false))
			{
				return false;	
			}
		}
		
		
		// Outside frequency mode, topic grouping also needs at least one text-link specific,
		// counting mono-constituent ones.
		if (params.usePatterns())
		{
			if (params.wantToGroupTLsByTopic() && !params.createCategoriesByFrequency())
			{
				if (isMultiConstituent())
				{
					return false;
				}
				// require at least one text-link specific
				boolean bIncludeSingletons = true;
				if (getNbTLSpecifics(bIncludeSingletons) == 0)
				  {
					return false; 
				  }
					
			}
			else if (!isTextLink())
			{
				return false;
			}
		}
		
		// Frequency mode accepts here, before the stop-term test, so category stop terms do not
		// exclude a concept in that mode.
		if(params.createCategoriesByFrequency()) {
			return true;
		}
		
		if (hasCategoryStopTerm())
		{
			return false;
		}
	return true;
	}
	
	/*
	 * Counts the text-link specifics of this concept. Mono-constituent
	 * specifics are counted only when bIncludeSingletons is true.
	 */
	int getNbTLSpecifics(
			boolean    bIncludeSingletons
			)
	{
		// Casts every specific to Concept, so all specifics must be concepts.
		int iNb = 0;
		for (Node spe : this.getSpecifics())
		{
			Concept speCpt = (Concept) spe; 
			if (speCpt.isTextLink() && (bIncludeSingletons || !speCpt.isMonoConstituent()))
			{
				iNb++;
			}
		}
		return iNb;
	}
	
	/**
	 * Concept-model mode accepts at once. Otherwise a concept assigned in an earlier run is
	 * refused when building starts from unused concepts, and one already assigned in this run is
	 * refused unless multiple assignments are allowed. Pattern mode then also requires a text
	 * link.
	 */
	@Override
	public boolean isAssignableAsCategoryDescriptor(
			CategoryBuilderContext  rTaxBuilder, 
			boolean bCheckUsability)
	{
		CategoryBuilderParams.CategoryParams rProcessParams = rTaxBuilder.getCategoryParams();
		
		  if(rProcessParams.createCategoriesForConceptModel()) {
			  return true;
		  }
		  		
		  if (bCheckUsability)
		   {
			 if (isOldlyAssigned() && rProcessParams.startFromUnused())
			   {
			 		return false;
			   }
			 
			 if (isNewlyAssigned() && !rProcessParams.allowMultipleAssignments())
			 {
			 	return false;
			 }
		   }
		
		if (rProcessParams.usePatterns() && !this.isTextLink())
		{
			return false;
		}

		return true;
	}

	@Override
	public BoolCompExpr getExpression()
	{
		if (expression != null)
		{
			return expression;
		}
		else
		{
			return expression;
		}
	}

	/**
	 * Prints this concept's terms, then each specific's terms on its own tab-indented line.
	 */
	public void display()
	{
		System.out.println(toString());

		for (Node child : this.getSpecifics())
		{
			Concept childC = (Concept)child;
			System.out.println("\t" + childC.toString());
		}
	}

}

/*
 * Builds generic-to-specific and synonym links between text links (TLs) in the context's ontology.
 * For each allowed type-name combination that includes the link-by type, link fetches the matching
 * TLs from the TLA reader and groups them by the lead term in the link-by slot. It then merges
 * each group into one synonym set and walks each top term's specifics to attach specific TLs under
 * more generic ones. The grouping also accumulates in m_constituent2TLs across combinations, and
 * linkCptTL reads it only after every combination has been processed.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderParams.CategoryParams.TypeNameCombination;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.tla.TLAReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextLinkBuilder
	{
	private static final Logger logger = LogManager.getLogger (TextLinkBuilder.class.getName());

	private CategoryBuilderContext                   context;
	private CategoryBuilderParams                    params;
	/**
	 * Lead term to TLs across every signature handled by this builder; only buildComponent2TLIndex
	 * adds to it and nothing clears it, so repeated link calls keep accumulating.
	 */
	private Map<LeadTerm,Set<TextLink>>              m_constituent2TLs           = new HashMap<LeadTerm,Set<TextLink>> ();

	public TextLinkBuilder (CategoryBuilderContext context) throws StorageException
		{
		this.context = context;
		this.params = context.getParams ();
		init ();
		}

	private void init ()
		{
		}

	/**
	 * Combinations whose type names lack pLinkByType's name are skipped entirely; concept-to-TL
	 * linking runs once after all of them.
	 */
	public void link (Type pLinkByType) throws StorageException
		{
		// Link text links to other text links
		for (TypeNameCombination typeNameCombination : params.category.getAllowedTypeNameCombinations ())
			{
			if (!typeNameCombination.getTypeNames ().contains (pLinkByType.getName ()))
				continue;
			linkTLTL (typeNameCombination, pLinkByType);
			}

		// Link concepts to text links
		boolean bLinkConceptsToTLs = true;
		if (bLinkConceptsToTLs)
			linkCptTL ();
		}

	/**
	 * Stack entry for linkTLSpecifics: a lead term and the nearest TL at or above it in the
	 * specifics tree.
	 */
	private class Pair
		{
		LeadTerm  leadTerm;
		TextLink  textLink;
		Pair (LeadTerm leadTerm, TextLink textLink)
			{
			this.leadTerm = leadTerm;
			this.textLink = textLink;
			}
		}

	// This indexes lead terms across all TLs of a signature by the slot matching the link-by type
	// e.g. car -> [car + quiet]  car -> [car + loud]
	private Map<LeadTerm,Set<TextLink>> buildComponent2TLIndex (
			TypeNameCombination    pTLSignature,
			Type                   pLinkByType)
		throws StorageException
		{
		boolean                      bTopsOnly;

		bTopsOnly = false;
		List<TextLink> tlMatchingSubset = getMatchingTLs (pTLSignature, bTopsOnly);
		Map<LeadTerm,Set<TextLink>> constituent2TLs        = new HashMap<LeadTerm,Set<TextLink>> ();
		for (TextLink pTL : tlMatchingSubset)
			{
			// Position of the link-by type in the signature, e.g. signature [Unknown, Positive]
			// with link-by Unknown gives slot 0, so "car + quiet" is indexed under car.
			int slot = pTLSignature.indexOf (pLinkByType);
			LeadTerm term = pTL.getSlot (slot);
			Set<TextLink> tls = constituent2TLs.get (term);
			if (tls == null)
				{
				tls = new HashSet<TextLink> ();
				constituent2TLs.put (term, tls);
				}
			tls.add (pTL);

			// Accumulate into m_constituent2TLs
			Set<TextLink> globalTls = m_constituent2TLs.get (term);
			if (globalTls == null)
				{
				globalTls = new HashSet<TextLink> ();
				m_constituent2TLs.put (term, globalTls);
				}
			globalTls.add (pTL);
			}
		return constituent2TLs;
		}

	// Merges all TLs sharing a lead term as synonyms and maps the term to the representative TL
	private Map<LeadTerm,TextLink> linkTLSynonyms (
			Map<LeadTerm,Set<TextLink>>   constituent2TLsForThisSignature)
		{
		Map<LeadTerm,TextLink> constituent2TL = new HashMap<LeadTerm,TextLink> ();
		for (LeadTerm term : constituent2TLsForThisSignature.keySet ())
			{
			Set<TextLink> tlsHavingTerm = constituent2TLsForThisSignature.get (term);
			assert (tlsHavingTerm.size () > 0);
			Iterator<TextLink> tlsHavingTermIter = tlsHavingTerm.iterator ();
			// The representative is whichever TL the HashSet iterator yields first, so the choice
			// is not fixed; it is mapped for the term even when every addSynonym call fails.
			TextLink pMergeToTL = tlsHavingTermIter.next ();
			TextLink pMergeFromTL = null;
			boolean addedSynonyms = false;
			while (tlsHavingTermIter.hasNext ())
				{
				pMergeFromTL = tlsHavingTermIter.next ();
				if (context.getOntology ().addSynonym (pMergeToTL, pMergeFromTL))
					{
					addedSynonyms = true;
					}
				else
					logger.debug ("TL Synonym FAILED: " + pMergeToTL + " SYN " + pMergeFromTL);
				}
			if (addedSynonyms)
				logger.debug ("TL Synonyms: " + pMergeToTL.getSynonymSet ());
			constituent2TL.put (term, pMergeToTL);
			}
		return constituent2TL;
		}


	// Link the most generic TL in a specialization tree to the specifics in the tree
	private void linkTLSpecifics (
			LeadTerm                      upperBoundTopicTerm,
			Map<LeadTerm,TextLink>        constituent2TL)
		{
		// A top term with no TL in this signature links nothing.
		TextLink pTL = constituent2TL.get (upperBoundTopicTerm);
		if (pTL == null)
			return;

		Deque<Pair> stack = new ArrayDeque<Pair> ();
		stack.push (new Pair (upperBoundTopicTerm, pTL));
		while (!stack.isEmpty ())
			{
			Pair item = stack.pop ();

			LeadTerm pGenCT = item.leadTerm;
			TextLink pGenTL = item.textLink;
			// Depth-first: a specific with its own TL is linked under the current generic TL and
			// becomes the generic for its own specifics; otherwise the current generic TL is
			// carried down. E.g. fruit->apple->pippin with TLs only for fruit and pippin links
			// fruit's TL HAS_SPE pippin's TL, passing over apple.
			for (Concept pSpeCT : pGenCT.getSpecifics ())
				{
				if (!pSpeCT.isCorpusAttested ())
					{
					}
				LeadTerm pSpeTerm = pSpeCT.getSeedTerm ();
				TextLink pSpeTL = constituent2TL.get (pSpeTerm);

				if (pSpeTL != null)
					{
					if (context.getOntology ().addSpecific (pGenTL, pSpeTL))
						{
						logger.debug (pGenTL + " -HAS_SPE-> " + pSpeTL);
						if (pGenTL.toString().startsWith ("music+"))
							{
							int i = 1;
							}
						}
					// Pushed whether or not addSpecific succeeded, so the walk continues below
					// this term either way.
					stack.push (new Pair (pSpeTerm, pSpeTL));
					}
				else
					stack.push (new Pair (pSpeTerm, pGenTL));
				}
			}
		}

	void linkTLTL (
			TypeNameCombination            pTLSignature,
			Type                           pLinkByType)
		throws StorageException
		{
		// Index the TLs of this signature by their link-by constituent
		Map<LeadTerm,Set<TextLink>> constituent2TLsForThisSignature = buildComponent2TLIndex (pTLSignature, pLinkByType);

		// E.g. Rock AKA QuietRock AKA LoudRock
		// TODO - Can linking synonyms be done on the fly to prevent the Map creation?
		Map<LeadTerm,TextLink> constituent2TLForThisSignature = linkTLSynonyms (constituent2TLsForThisSignature);

		// Link specifics by traversing only from the top parents
		Set<LeadTerm> ubTopics = getUpperBoundConstituents (constituent2TLsForThisSignature.keySet ());
		// Walking starts only from terms that are upper bounds within this signature's keys, so
		// each tree is traversed from its top.
		for (LeadTerm pUBTopic : ubTopics)
			linkTLSpecifics (pUBTopic, constituent2TLForThisSignature);
		}

	// TODO: Make this dynamic so won't have to have static MAX_TL_SLOTS selection
	public static String makeTLASignatureQuery (TypeNameCombination typeNameCombination)
		{
		// Every slot is constrained, e.g. [Unknown, Positive] gives "type1:unknown AND
		// type2:positive AND type3:null AND type4:null AND type5:null", so only TLs with exactly
		// these types match. With assertions disabled, names past the fifth are ignored.
		final int MAX_TL_SLOTS = 5;
		StringBuilder sb = new StringBuilder ();
		List<String> typeNames = typeNameCombination.getTypeNames ();
		assert (typeNames.size () <= MAX_TL_SLOTS);
		for (int rank = 1; rank <= MAX_TL_SLOTS; rank++)
			{
			String typeName = "null";
			if (sb.length () > 0)
				sb.append (" AND ");
			if (rank <= typeNames.size ())
				typeName = typeNames.get (rank - 1).toLowerCase ();
			sb.append ("type" + rank + ":" + typeName);
			}
		return sb.toString ();
		}

	List<TextLink> getMatchingTLs (
			TypeNameCombination   typeNameCombination,
			boolean               bTopsOnly)
		throws StorageException
		{
		List<TextLink> tls = new ArrayList<TextLink> ();
		// The reader is opened and closed around each query; every match becomes a TL through the
		// ontology's createTL.
		TLAReader tlaReader = context.getExtractionReader ().getTLAReader ();
		tlaReader.open ();
		String luceneQuery = makeTLASignatureQuery (typeNameCombination);
		for (TLAInfo tlaInfo : tlaReader.getTlaMatches (luceneQuery))
			{
			TextLink tl = context.getOntology ().createTL (tlaInfo);
			tls.add (tl);
			}
		tlaReader.close ();
		return tls;
		}

	Set<LeadTerm> getUpperBoundConstituents (Set<LeadTerm> constituents)
		{
		Set<LeadTerm> ubConstituents = new HashSet<LeadTerm> ();
		for (LeadTerm lt : constituents)
			{
			// Upper bound is judged relative to the given set only, so a term's status can differ
			// between one signature's keys and the accumulated set.
			if (lt.isUpperBound (constituents))
				ubConstituents.add (lt);
			}
		return ubConstituents;
		}

	void linkCptTL ()
		{
		// Uses the index accumulated over all signatures, so this must run after linkTLTL; only
		// TLs indexed under an upper-bound term are attached, each as a specific of that term.
		Set<LeadTerm> constituents = m_constituent2TLs.keySet ();
		Set<LeadTerm> ubConstituents = getUpperBoundConstituents (constituents);
		for (LeadTerm ubLead : ubConstituents)
			{
			Set<TextLink> tls = m_constituent2TLs.get (ubLead);
			for (TextLink tl : tls)
				{
				if (context.getOntology ().addSpecific (ubLead, tl))
					{
					}
				}
			}
		}
	}

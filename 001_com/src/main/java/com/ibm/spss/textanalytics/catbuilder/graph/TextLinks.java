/*
 * Holds text links keyed by form, and every create method adds the new link before returning it.
 * An optional per-slot index maps each slot position to a map from slot term to the links that
 * have that term there. getSlotEquivalents intersects those sets to find links sharing several
 * slot terms with a given link. Lead links, whose lead pointer is null, can be listed eagerly or
 * walked through a filtering iterator.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TextLinks extends AbstractTermContainer<TextLink>{

	/**
	 * One entry per position below MAX_SLOTS, null for positions not indexed; buildSlotIndex must
	 * run before getSlotEquivalents.
	 */
	List<Map<LeadTerm, Set<TextLink>>> slotIndex;


	@Override
	TextLink getOrCreate(String form) {
		TextLink term = get(form);
		return (term == null) ? create(form) : term;
	}

	@Override
	TextLink create(String form) {
		TextLink term = new TextLink(form);
		add(term);
		return term;
	}

	public TextLink create(List<LeadTerm> slots) {
		TextLink tl = new TextLink(slots);
		add(tl);
		return tl;
	}

	TextLink create(String form, List<LeadTerm> slots) {
		TextLink tl = new TextLink(form, slots);
		add(tl);
		return tl;
	}

	/**
	 * Discards any earlier index and indexes every link at the listed positions only; each
	 * position must be below MAX_SLOTS and below every link's slot count.
	 */
	public void buildSlotIndex(int[] slots) {
		slotIndex = new ArrayList<Map<LeadTerm, Set<TextLink>>>();
		for (int i=0; i<TextLink.MAX_SLOTS; i++)  slotIndex.add(null);
		for (TextLink tl : termList)
			indexSlots(tl, slots);
	}

	void indexSlots(TextLink tl, int[] slots) {
		for (int i : slots) {
			LeadTerm slotTerm = tl.getSlot(i);
			Map<LeadTerm, Set<TextLink>> slotMap = slotIndex.get(i);
			if (slotMap == null) {
				slotMap = new HashMap<LeadTerm, Set<TextLink>>();
				slotIndex.set(i, slotMap);
			}
			// A slot holding null is grouped under a null key, which HashMap allows.
			Set<TextLink> tls = slotMap.get(slotTerm);
			if (tls == null) {
				tls  = new HashSet<TextLink>();
				slotMap.put(slotTerm, tls);
			}
			tls.add(tl);
		}
	}


	Map<LeadTerm, Set<TextLink>> getSlotEquvalents(LeadTerm term, int slot) {
		return slotIndex.get(slot);
	}

	/**
	 * Compute intersection of all TextLinks that have a given LeadTerm at one of the positions in slots
	 * @param tl - the TextLink to harvest equivalents for
	 * @param slots - slot positions to test for
	 * @return Set of TextLinks that have all the same LeadTerms of a given TextLink at  positions in slots
	 */
	public Set<TextLink> getSlotEquivalents(TextLink tl, int[] slots) {

		// Example: positions {0, 2} start with the links sharing tl's slot-0 term and keep those
		// also sharing its slot-2 term. tl itself is included when indexed, and an empty position
		// array gives an empty set.
		Set<TextLink> intersection = new HashSet<TextLink>();
		for (int k=0; k<slots.length; k++) {
			int i = slots[k];
			LeadTerm slotTerm = tl.getSlot(i);
			Map<LeadTerm, Set<TextLink>> slotMap = slotIndex.get(i);
			Set<TextLink> tls = slotMap.get(slotTerm);
			if (k==0) {
				intersection.addAll(tls);
			}
			else {
				intersection.retainAll(tls);
			}
		}
		return intersection;
	}

	public List<TextLink> getLeadTextLinksAsList() {
		List<TextLink> links = new ArrayList<TextLink>();
		Iterator<TextLink> allLinks = this.iterator();
		while (allLinks.hasNext()) {
			final TextLink tl = allLinks.next();
			if (tl.isLead())
				links.add(tl);
		}
		return links;
	}

	/**
	 * hasNext advances the underlying iterator until it finds a lead and stores it, so each next
	 * must come after exactly one hasNext that returned true.
	 */
	public Iterator<TextLink> getLeadTextLinks() {
		final Iterator<TextLink> allLinks = this.iterator();
		return new Iterator<TextLink>() {
			TextLink nextLead;
			@Override
			public boolean hasNext() {
				while (allLinks.hasNext()) {
					nextLead = allLinks.next();
					if (nextLead.isLead())
						return true;
				}
				return false;
			}

			@Override
			public TextLink next() {
				return nextLead;
			}

			@Override
			public void remove() {
				// do nothing
			}

		};
	}

}

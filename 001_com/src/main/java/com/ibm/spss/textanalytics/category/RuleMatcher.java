package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Helper class that can determine if a conjunctive expression is satisfied by one or more TL.
 */
public class RuleMatcher {
	
	/**
	 * Maps a wildcard ( * or ? ) into a regular expression using Pattern.compile.
	 */
	private Map<String,Pattern> wildCard2Pattern = new HashMap<String,Pattern>();
	public DescriptorParser parser = new DescriptorParser();
	
	
	public RuleMatcher() {}
	
	/**
	 * Returns a boolean value indicating if this matcher matches the descriptor expression
	 * using a given set of terms and within a given set of types.
	 * 
	 * @param expr
	 * 		The descriptor expression to be matched.
	 * 
	 * @param terms
	 * 		The set of available terms.
	 * 
	 * @param types
	 * 		The set of available types.
	 * 
	 * @return
	 * 		A boolean value indicating whether the input descriptor
	 * 		expression is matched.
	 */
	public boolean isSatisfiedBy(DescriptorExpr expr,
								 Set<String> terms,
								 Set<String> types) {
		switch (expr.getKind()) {
		case TERM: {
			// if TERM is a ( * or ? ) wildcard, then test to see if any term matches wildcard regex
			if (expr.isWildCard()) {
				Pattern re = getWildCardPattern(expr.getValue());
				for (String term : terms) {
					// matches() must cover the whole term, not just a substring of it.
					if (re.matcher(term).matches()) {
						return true;
					}
				}
				return false;
			}
			// Plain terms match only by exact, case-sensitive equality.
			return terms.contains(expr.getValue());
		}
		case TYPE:
			return types.contains(expr.getValue());
		case AND:
			for (DescriptorExpr conjunct : expr.getExpressions()) {
				if (!isSatisfiedBy(conjunct, terms, types))
					return false;
			}
			return true;
		case NOT:
			// NOT holds only when the inner expression is met by no term in the whole set.
			return !isSatisfiedBy(expr.getFirstExpression(), terms, types);
		case OR:
			for (DescriptorExpr disjunct : expr.getExpressions()) {
				if (isSatisfiedBy(disjunct, terms, types))
					return true;
			}
			return false;
		default:
			// XXX : raise exception about unknown kind.
			return false;
		}
	}
	
	
	/**
	 * Match using wildcards: use * for 0 or more any characters
	 *                        use ? for exactly 1 character
	 * @return true if matches, else false
	 */
	private boolean matchWildCard(String wildCard, String term) {
		return getWildCardPattern(wildCard).matcher(term).matches();
	}
	
	/**
	 * Returns the pre-compiled wildcard regex {@link Pattern} for a given wildcard. If one does not
	 * exist for the given wildcard, then one is created.
	 * 
	 * @param wildCard
	 * 		The wildcard to be used when searching for a pre-compiled regex pattern.
	 * 
	 * @return
	 * 		A pre-compiled wildcard regex {@link Pattern}.
	 */
	private Pattern getWildCardPattern(String wildCard) {
		// Keyed by the raw wildcard text, so each distinct wildcard is compiled once per matcher;
		// entries are never removed.
		Pattern re = wildCard2Pattern.get(wildCard);
		if (re == null) {
			String reStr = WildCardUtils.wildCard2Regex(wildCard);
			re = Pattern.compile(reStr);
			wildCard2Pattern.put(wildCard, re);
		}
		return re;
	}
	
	
	/**
	 * Returns a boolean value indicating whether a term-level rule expression matches a 
	 * pattern of terms. If the term-level rule contains a single sequence, then the sequence 
	 * is passed onto the method SEQisSatisfiedBy().
	 * 
	 * @param tlExpr
	 * 		The term-level rule expression to match against a list of terms.
	 * 
	 * @param termPattern
	 * 		A list of terms that identifies a TL pattern.
	 * 
	 * @param term2type
	 * 		A map of pre-identified types.
	 * 
	 * @return
	 * 		<code>true</code> if the term-level rule expression matches the list of terms,
	 * 		or <code>false</code> otherwise.
	 */
	public boolean TLisSatisfiedBy(DescriptorExpr tlExpr,
								   List<String> termPattern,
								   Map<String,String> term2type) {
		DescriptorExpr firstExpr = tlExpr.getFirstExpression();
		switch (firstExpr.getKind()) {
		case AND:
			int i = 0;
			for (DescriptorExpr expr : firstExpr.getExpressions()) {
				
			}
			break;
		case NOT:
			// The recursive call takes the first expression of the NOT node, so this negates its
			// single child.
			return !TLisSatisfiedBy(firstExpr, termPattern, term2type);
		case SEQUENCE: 
			return SEQisSatisfiedBy(firstExpr, termPattern, term2type);
		}
		// Kinds not handled above, and AND after its loop, count as satisfied.
		return true;
	}
	
	
	public boolean SEQisSatisfiedBy(DescriptorExpr sequence,
									List<String> terms,
									Map<String,String> term2type) {

		// if term-level expression contains a single sequence of one slot,
		// then return result for this one slot.
		if (sequence.isSingletonTL()) {		
			// This path skips the length check and looks only at index 0, so extra terms are
			// ignored and an empty list throws.
			return slotIsSatisfiedBy(sequence.getFirstExpression(), 0, terms, term2type);
		}
		List<DescriptorExpr> sequenceSlots = sequence.getExpressions();
		
		// if the number of slots in sequence is not equal to the pattern size, then return false.
		int nbSlotsToMatch = sequence.isSingletonTL() ? 1 : sequenceSlots.size();
		// Checking the length first keeps i within terms below, so each slot k is tested against
		// terms.get(k) and no term is left unmatched.
		if (nbSlotsToMatch != terms.size())
			return false;
		
		// iterate across slots and determine whether we have a match
		// for each slot and the corresponding pattern term. If there is
		// at least one term that returns false, immediately return false.
		int i = 0;
		for (DescriptorExpr sequenceSlot : sequence.getExpressions()) {
			if (!slotIsSatisfiedBy(sequenceSlot, i++, terms, term2type))
				return false;
		}
		return true;		
	}

	
	
	/**
	 * Returns a boolean value indicating if this slot expression or atomic term 
	 * is contained within a list of terms in specified slot.
	 * 
	 * @param slot
	 * 		The atomic term or slot expression to be searched.
	 * 
	 * @param slotIndex
	 * 		The zero-based position index within terms to be tested.
	 * 
	 * @param terms
	 * 		The list of terms to be searched.
	 * 
	 * @return
	 *		<code>true</code> if slot expression or atomic term is contained
	 *      in terms at specified slotIndex, <code>false</code> otherwise.
	 */
	public boolean slotIsSatisfiedBy(DescriptorExpr slot,
										int slotIndex,
										List<String> terms,
										Map<String,String> term2type) {
		
		// The index is read before the switch, so it must be in range even for kinds that would
		// return false.
		String term = terms.get(slotIndex);
		
		switch (slot.getKind()) {
		case TERM:
			if (slot.isWildCard()) {
				Pattern re = getWildCardPattern(slot.getValue());
				return re.matcher(term).matches();
			}
			else {
				return term.equals(slot.getValue());
			}
		case TYPE:
			// A term with no type gives null here, and equals(null) is false, so it never matches
			// a TYPE slot; under NOT it always matches.
			return slot.getValue().equals(term2type.get(term));
		case NOT:
			return !slotIsSatisfiedBy(slot.getFirstExpression(), slotIndex, terms, term2type);
		case OR:
			for (DescriptorExpr disjunct : slot.getExpressions()) {
				if (slotIsSatisfiedBy(disjunct, slotIndex, terms, term2type)) {
					return true;
				}
			}
			return false;
		default:
			return false;
		}		
	}
	
	

	/**
	 * Returns a boolean value indicating if this slot expression or atomic term 
	 * is satisfied by a term value.
	 * 
	 * @param slot
	 * 		The atomic term or slot expression to be matched.
	 * 
	 * @param term
	 * 		The term to be matched.
	 * 
	 * @param term2type
	 * 		A map of pre-identifed types.
	 * 
	 * @return
	 *		<code>true</code> if slot expression or atomic term is satisfied
	 *      by the term, <code>false</code> otherwise.
	 */	
	public boolean slotIsSatisfiedBy(DescriptorExpr slot,
										String term,
										Map<String,String> term2type) {
		
		switch (slot.getKind()) {
		case TERM:
			if (slot.isWildCard()) {
				Pattern re = getWildCardPattern(slot.getValue());
				return re.matcher(term).matches();
			}
			else {
				return term.equals(slot.getValue());
			}
		case TYPE:
			return slot.getValue().equals(term2type.get(term));
		case NOT:
			return !slotIsSatisfiedBy(slot.getFirstExpression(), term, term2type);
		case OR:
			for (DescriptorExpr disjunct : slot.getExpressions()) {
				if (slotIsSatisfiedBy(disjunct, term, term2type)) {
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}
	
	
	/**
	 * Returns a set of possible assignments of the given term-level conjunct expression 
	 * within the given list of terms. The term-level expression must contain a conjunction 
	 * of terms, types, or a disjunction of either terms or types. The returned set will 
	 * be empty if the given set of terms does not satisfy the conjunction.
	 * 
	 * @param tlConjunct
	 * 		The term-level expression to be matched.
	 * 
	 * @param terms
	 * 		A list of terms that identify a single TL pattern.
	 * 
	 * @param term2type
	 * 		A map of pre-identified types.
	 * 
	 * @return
	 * 		The set of possible assignment of term-level expressions within terms.
	 */	
	public Set<String> TLConjunctisSatisfiedBy(DescriptorExpr tlConjunct,
			  								   List<String> terms,
			  								   Map<String,String> term2type) {
		
		// create empty returned set
		Set<String> possibleAssignments = new HashSet<String>();
		
		switch (tlConjunct.getKind()) {
		case TERM:
			for (String term : terms) {
				// Only exact values match here, with no wildcard expansion; equal terms collapse
				// into one set entry.
				if (tlConjunct.value.equals(term)) {
					possibleAssignments.add(term);
				}				
			}
			break;
		case TYPE:
			for (String term : terms) {
				// Every term in the list needs an entry in term2type: an untyped term makes get
				// return null and this call throws, unlike the TYPE slot checks, which simply
				// fail.
				if (term2type.get(term).equals(tlConjunct.value)) {
					possibleAssignments.add(term);
				}				
			}
			break;
		case OR:
			int i = 0;
			for (DescriptorExpr expr : tlConjunct.getExpressions()) {
				
			}
		}
		
		return possibleAssignments;
	}
	
	
	
	/**
	 * Maps a zero-based slot index to the terms that can fill that slot.
	 */
	class SlotAssignment {
		
		Map<Integer,Set<String>> slotAssignments;
		
		/**
		 * size only sets the initial capacity and does not limit which indexes may be added.
		 */
		public SlotAssignment(int size) {
			slotAssignments = new HashMap<Integer,Set<String>>(size);
		}
		
		/**
		 * Returns null for a slot that never had a term added.
		 */
		public Set<String> getAssignment(int slotIndex) {
			return slotAssignments.get(slotIndex);
		}
		
		/**
		 * The set for a slot is created on its first term, and adding the same term again leaves
		 * it unchanged.
		 */
		public void addAssignment(int slotIndex, String assignedTerm) {
			Set<String> matchingTerms = slotAssignments.get(slotIndex);
			if (matchingTerms == null) {
				matchingTerms = new HashSet<String>();
				slotAssignments.put(slotIndex, matchingTerms);
			}	
			matchingTerms.add(assignedTerm);
		}		
	}
}

/*
 * Names the kinds of link between terms and pairs each directed kind with its reverse. inverse
 * maps 20 pairs in both directions and returns any other constant unchanged. isVirtual picks out
 * exactly one member of each pair, so a link can be stored once under its non-virtual kind and
 * read from the other end through inverse.
 */
package com.ibm.spss.textanalytics;

public enum LinkType {
	DERIVED_FROM,
	DERIVES,
	HAS_BASE,
	HAS_INFL,
	HAS_NO_RELATION,
	HAS_HYPONYM,
	HAS_SPE,
	HAS_GEN,
	HAS_SPE_SEM,
	HAS_GEN_SEM,
	HAS_SPE_AND_SEM,
	HAS_GEN_AND_SEM,
	HAS_COOC,
	MISSPELLING_OF,
	HAS_MISSPELLING,
	HAS_GENERALIZE,
	GENERALIZED_FROM,
	HAS_ANTI,
	ANTI_OF,
	HAS_SIMILAR,
	SIMILAR_TO,
	HAS_EQU,
	EQU_OF,
	HAS_LEAD,
	HAS_FOLLOW,
	HAS_LEAD_ND,
	HAS_FOLLOW_ND,
	HAS_RANK,
	HAS_RANKED_TERM,
	HAS_TOP,
	IS_TOP_OF,
	HAS_PREF_TOP,
	IS_PREF_TOP_OF,
	HAS_CAT,
	IS_CAT_OF,
	HAS_COMPONENTS,
	HAS_COMPOUND,
	HAS_COMPONENTS_SPLIT,
	HAS_COMPOUND_SPLIT,
	HAS_COMPONENTS_JOIN,
	HAS_COMPOUND_JOIN,
	HAS_KEY,
	IS_KEY_OF,
	Unknown;

	/**
	 * Calling inverse twice returns the starting constant; for example, HAS_SPE gives HAS_GEN and
	 * back. The order of the cases does not matter.
	 */
	public LinkType inverse() {
		switch (this) {
		case DERIVED_FROM: return DERIVES;
		case DERIVES: return DERIVED_FROM;
		case HAS_BASE: return HAS_INFL; 
		case HAS_INFL: return HAS_BASE; 
		case HAS_GEN: return HAS_SPE;
		case HAS_GEN_SEM: return HAS_SPE_SEM; 
		case HAS_SPE: return HAS_GEN; 
		case HAS_SPE_SEM: return HAS_GEN_SEM; 
		case HAS_SPE_AND_SEM: return HAS_GEN_AND_SEM; 
		case HAS_GEN_AND_SEM: return HAS_SPE_AND_SEM; 
		case HAS_MISSPELLING: return MISSPELLING_OF; 
		case MISSPELLING_OF: return HAS_MISSPELLING; 
		case HAS_EQU: return EQU_OF; 
		case EQU_OF: return HAS_EQU; 
		case HAS_SIMILAR: return SIMILAR_TO; 
		case SIMILAR_TO: return HAS_SIMILAR; 
		case HAS_ANTI: return ANTI_OF; 
		case HAS_LEAD: return HAS_FOLLOW;
		case HAS_LEAD_ND: return HAS_FOLLOW_ND;
		case HAS_RANK: return HAS_RANKED_TERM;
		case HAS_GENERALIZE: return GENERALIZED_FROM; 
		case HAS_TOP: return IS_TOP_OF;
		case HAS_PREF_TOP: return IS_PREF_TOP_OF;
		case HAS_CAT: return IS_CAT_OF;
		case HAS_COMPONENTS: return HAS_COMPOUND;
		case HAS_COMPONENTS_SPLIT: return HAS_COMPOUND_SPLIT;
		case HAS_COMPONENTS_JOIN: return HAS_COMPOUND_JOIN;
		case HAS_KEY: return IS_KEY_OF;
		case ANTI_OF: return HAS_ANTI;
		case HAS_FOLLOW: return HAS_LEAD;
		case HAS_FOLLOW_ND: return HAS_LEAD_ND;
		case HAS_RANKED_TERM: return HAS_RANK;
		case GENERALIZED_FROM: return HAS_GENERALIZE;
		case IS_TOP_OF: return HAS_TOP;
		case IS_PREF_TOP_OF: return HAS_PREF_TOP;
		case IS_CAT_OF: return HAS_CAT;
		case HAS_COMPOUND: return HAS_COMPONENTS;
		case HAS_COMPOUND_SPLIT: return HAS_COMPONENTS_SPLIT;
		case HAS_COMPOUND_JOIN: return HAS_COMPONENTS_JOIN;
		case IS_KEY_OF: return HAS_KEY;
		// HAS_NO_RELATION, HAS_HYPONYM, HAS_COOC and Unknown fall here and are their own inverse.
		default: return this;
		}
	}
    /* virtual links are the inverse side of the link types explicitly stored */
	public boolean isVirtual() {
		// DERIVED_FROM, for example, is stored while its inverse DERIVES is virtual; the unpaired
		// constants are never virtual.
		switch (this) {
		case DERIVES: 
		case HAS_INFL:
		case HAS_GEN:
		case HAS_GEN_SEM:
		case HAS_GEN_AND_SEM:
		case HAS_MISSPELLING:
		case EQU_OF:
		case SIMILAR_TO:
		case GENERALIZED_FROM:
		case ANTI_OF:
		case HAS_FOLLOW:
		case HAS_FOLLOW_ND:
		case HAS_RANKED_TERM:
		case IS_TOP_OF:
		case IS_PREF_TOP_OF:
		case IS_CAT_OF:
		case HAS_COMPOUND:
		case HAS_COMPOUND_SPLIT:
		case HAS_COMPOUND_JOIN:
		case IS_KEY_OF:
			return true; 
		default:
			return false;
		}
	}

	/**
	 * HAS_COOC is also its own inverse and not virtual, so a co-occurrence reads the same from
	 * either term.
	 */
	public boolean isBirectional() {
		return this == HAS_COOC; // currently only the HAS_COOC relation is bidirectional
	}
}

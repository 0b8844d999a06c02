/*
 * Models term patterns and compares them. A pattern is split into words on runs of spaces or
 * hyphens. A word that is exactly "*" is a word star, and other words may carry leading or
 * trailing character stars. parse reads the first and last tokens to set wStar, and getWords
 * strips those end stars. hasSimpleMatchRelation then picks a start, end or containment alignment
 * from word counts and star sides, scores word pairs with hasMatchRelation(String, String) and
 * folds the scores with updateRelation. matches runs a backtracking walk of a plain term, and
 * findMostGeneralDescriptors drops every pattern that another pattern includes.
 */
package com.ibm.spss.textanalytics.wildcard;

import com.ibm.spss.textanalytics.AStar;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One starred form plus the side its word stars sit on. equals and hashCode use both, so hash sets
 * of descriptors collapse duplicates only when form and wStar both agree.
 */
public class WildcardTermDescriptor {


	/**
	 * One or more whitespace characters or hyphens, so "apple-pie" and "apple   pie" yield the
	 * same two words once passed to MorphoUtils.tokenize.
	 */
	final static String WORD_SEPARATOR_REGEX_STRING = "[\\s-]+";

	/**
	 * Compiled once and shared by every static and instance method that tokenizes a form or term.
	 */
	final static Pattern WORD_SEPARATOR_REGEX_PATTERN = Pattern.compile(WORD_SEPARATOR_REGEX_STRING);

	/**
	 * The String constructor derives it from the tokens and the three-argument constructor copies
	 * its argument. setForm leaves it untouched, so after setForm it reflects the earlier form.
	 */
	WStar wStar = WStar.NEITHER; // set on parse or init
	
	private String form = null;
	
	/**
	 * Spacing is normalised before parsing, so inputs that differ only in spacing end up with
	 * equal forms and equal descriptors. parse reads the first and last token, so the form must
	 * yield at least one token.
	 */
	public WildcardTermDescriptor(String pStarredForm){
		this.form = StringUtil.trimAndNormaliseSpacing(pStarredForm);
		this.parse();
	}
	
	/**
	 * Parse the generalized term
	 */
	private void parse(){
		List<String> tokens = MorphoUtils.tokenize(getForm(), WORD_SEPARATOR_REGEX_PATTERN);
		wStar = parse(tokens);
	}
	/**
	 * Parse the word star marker
	 * @param wctComps
	 * @return
	 */
	private static WStar parse(List<String> wctComps){
		String first = wctComps.get(0);
		WStar	wStar = WStar.NEITHER;
		String last = wctComps.get(wctComps.size()-1);
		if(isWStar(first)){
			if(isWStar(last)){
				wStar = WStar.BOTH;
			} else {
				wStar = WStar.LEFT;
			}
		} else {
			if(isWStar(last)){
				wStar = WStar.RIGHT;
			}
		}
		return wStar;
	}
	/**
	 * Make a wildcard with starred form from star-free form and wildcards
	 * @param pStarFreeForm the form WITHOUT any AStar or WStar
	 * @param pAStar or NEITHER
	 * @param pWStar or NEITHER
	 */
	public WildcardTermDescriptor(String pStarFreeForm, AStar pAStar, WStar pWStar){
		init(pStarFreeForm, pAStar, pWStar);
	}
	/***
	 * Initializer
	 * @param pStarFreeForm
	 * @param pAStar
	 * @param pWStar
	 */
	private void init(String pStarFreeForm, AStar pAStar, WStar pWStar){
		// Spacing is normalised before any stars are added, so the stars wrap the cleaned text
		// rather than stray spaces.
		String sTrimmed = StringUtil.trimAndNormaliseSpacing(pStarFreeForm);
		String sStarred = makeStarredForm(sTrimmed, pAStar, pWStar);
		this.form = sStarred;
		this.wStar = pWStar;
	}

	/**
	 * Accessor
	 * @return
	 */
	public String getForm(){
		return form;
	}
	/**
	 * Mutator
	 * @param pForm
	 */
	public void setForm(String pForm){
		this.form = pForm;
	}
	/**
	 * Basic string representation
	 */
	@Override
	public String toString(){
		return this.form;
	}
	
	// UTILITIES
	static String makeStarredForm(String pStarFreeForm, AStar pAStar, WStar pWStar){
		String sAStarred = AStar.wrap(pAStar, pStarFreeForm);
		String sStarred = WStar.wrap(pWStar, sAStarred);
		return sStarred;
	}

	/**
	 * Converts the two attribute strings through fromSPSSML and then builds the form exactly as
	 * makeStarredForm does.
	 */
	public static String makeStarredFormFromSPSSML(String pStarFreeForm, String pAStar, String pWStar){
		return makeStarredForm(pStarFreeForm, AStar.fromSPSSML(pAStar), WStar.fromSPSSML(pWStar));
	}
	
	// INSTANCE METHODS
	
	/**
	 * Always true for a wildcard descriptor
	 * @return true
	 */
	public boolean isWildCard(){
		return true;
	}
	
	/**
	 * True for LEFT and BOTH, that is, when the form's first token is a word star.
	 */
	boolean isWStarredLeft(){
		return this.wStar == WStar.LEFT || this.wStar == WStar.BOTH;
	}
	
	/**
	 * True for RIGHT and BOTH, that is, when the form's last token is a word star.
	 */
	boolean isWStarredRight(){
		return this.wStar == WStar.RIGHT || this.wStar == WStar.BOTH;
	}
	/**
	 * Check whether both descriptors have the same form
	 * @param pOtherWildCard
	 * @return
	 */
	public boolean isComparable(WildcardTermDescriptor pOtherWildCard){
		String sThisForm = this.getForm();
		String sThatForm = pOtherWildCard.getForm();
		if(sThisForm == sThatForm || (sThisForm != null && sThisForm.equals(sThatForm))){
			return true;
		} else {
			return false;
		}
	}



	// ************* MAIN TERM RELATIONSHIP CODE *************
	
	enum MatchRelation {
		INCLUDES,
		INCLUDED_BY,
		EQUALS,
		OVERLAPS,
		DISJOINT
	}

	private boolean wildcard_isMoreGeneralThan_V17(WildcardTermDescriptor pOtherWildCard, Language lang){
		List<String> myTokens = tokenize(this.getForm());
		List<String> yrTokens = tokenize(pOtherWildCard.getForm());
	
		int nbTokens = myTokens.size();
		String myFirstToken = myTokens.get(0);
		// dual loop. if one term has a star, does not consume chars from the
		// other.
		int m = 0;
		int y = 0;
		boolean isMoreGeneral = false;
		// left 
		boolean haveLeadingWildcard = false;
		while (myTokens.get(m).equals("*") && m < myTokens.size() && y < yrTokens.size()) {
			m++;
			haveLeadingWildcard = true;
			if (yrTokens.get(y).equals("*")) {
				y++;
			}
		}
		if (m > 0) {
			if (y < m) {
				isMoreGeneral = true;
			}
			String myToken = myTokens.get(m);
			while (y < yrTokens.size()) {
				String yrToken = yrTokens.get(y);
				MatchRelation res = hasMatchRelation(myToken, yrToken);
				if (res == MatchRelation.DISJOINT) {
					y++;
				} else {
					break;
				}
			}
			if (y == yrTokens.size()) {
				// no match at all
				return false;
			} else {
				m++;
				y++;
			}
		}
		while (m < nbTokens && y < yrTokens.size()) {
			String myToken = myTokens.get(m);
			String yrToken = yrTokens.get(y);
			if (yrToken.equals("*") && !myToken.equals("*")) {
				return false;
			}
			if (myToken.equals("*") && !yrToken.equals("*")) {
				isMoreGeneral = true;
				return true;
			}
			if (!myToken.equals("*") || !yrToken.equals("*")) {
				MatchRelation res = hasMatchRelation(myToken, yrToken);
				if (res == MatchRelation.DISJOINT) {
					return false;
				}
				boolean tokenIsMoreGeneral = res == MatchRelation.INCLUDES;
				if (!isMoreGeneral) {
					isMoreGeneral = tokenIsMoreGeneral;
				}
			}
			m++;
			y++;
		}
		if (y < yrTokens.size()) {
			// potential match but maybe too superficial
			return false;
		}
		if (m < myTokens.size()) {
			if (myTokens.get(m).equals("*")) {
				isMoreGeneral = true;
			} else {
				// at least one more token
				return false;
			}
		}
		return isMoreGeneral;
	}

	// MORPHO-SYNTACTIC PART
	
	private static AStar parseAStar(String token){
		AStar astar = AStar.NEITHER;
		for(int i = 0; i < token.length(); i++){
			char c = token.charAt(i);
			if(c == '*'){
				if(i == 0){
					astar = AStar.LEFT;
				} else {
					if(i == token.length()-1){
						astar = astar == AStar.LEFT ? AStar.BOTH : AStar.RIGHT;
					}
				}
			}
		}
		return astar;
	}
	
	/**
	 * Splits off end character stars, appending every other character to strippedToken. "*apple*"
	 * gives BOTH and "apple", and an interior star is kept as a literal, so "ap*ple" gives NEITHER
	 * and "ap*ple". A lone "*" gives LEFT with empty text, and "**" gives BOTH with empty text.
	 */
	private static AStar stripAStar(String token, StringBuilder strippedToken){
		AStar astar = AStar.NEITHER;
		for(int i = 0; i < token.length(); i++){
			char c = token.charAt(i);
			if(c == '*'){
				if(i == 0){
					astar = AStar.LEFT;
				} else {
					if(i == token.length()-1){
						astar = astar == AStar.LEFT ? AStar.BOTH : AStar.RIGHT;
					} else {
						strippedToken.append(c);
					}
				}
			} else {
				strippedToken.append(c);
			}
		}
		return astar;
	}
	/**
	 * Only an exact "*" is a word star; any character attached to it makes it a word with
	 * character stars instead.
	 */
	private static boolean isWStar(String token){
		boolean result = token.equals("*");
		return result;
	}

	/**
	 * Static string entry point. It has no whole-string equality shortcut, so equal forms go
	 * through the full word-by-word comparison.
	 */
	public static MatchRelation hasTermMatchRelation(String term1, String term2){
		return hasSimpleTermMatchRelation(term1, term2);
	}

	/**
	 * Identical forms return EQUALS without tokenizing. Every other pair is compared word by word
	 * from this descriptor's side, so a.hasRelation(b) and b.hasRelation(a) should give mirrored
	 * INCLUDES and INCLUDED_BY.
	 */
	public MatchRelation hasRelation(WildcardTermDescriptor other){
		String myForm = this.getForm();
		String otherForm = other.getForm();
		if(myForm.equals(otherForm)){
			return MatchRelation.EQUALS;
		}
		return hasSimpleTermMatchRelation(myForm, otherForm);
	}
	
	/**
	 * Exact test on the relation, so EQUALS counts as not more general. "* apple *" compared with
	 * itself gives false.
	 */
	public boolean isMoreGeneralThan(WildcardTermDescriptor other){
		return this.hasRelation(other) == MatchRelation.INCLUDES;
	}

	/**
	 * True only for INCLUDED_BY. Identical forms give EQUALS and therefore false.
	 */
	public boolean isLessGeneralThan(WildcardTermDescriptor other){
		return this.hasRelation(other) == MatchRelation.INCLUDED_BY;
	}
	
	/**
	 * True only when the word alignment or one of its word pairs comes out DISJOINT.
	 */
	public boolean isDisjointFrom(WildcardTermDescriptor other){
		return this.hasRelation(other) == MatchRelation.DISJOINT;
	}

	/**
	 * True for OVERLAPS, which also covers a run of word pairs that mixed INCLUDES and
	 * INCLUDED_BY.
	 */
	public boolean isOverlappingWith(WildcardTermDescriptor other){
		return this.hasRelation(other) == MatchRelation.OVERLAPS;
	}

	
	/**
	 * Tokenizes both terms with the shared separator pattern and hands the word lists to the
	 * relation table.
	 */
	public static MatchRelation hasSimpleTermMatchRelation(String term1, String term2){
		List<String> tokens1 = MorphoUtils.tokenize(term1, WORD_SEPARATOR_REGEX_PATTERN);
		List<String> tokens2 = MorphoUtils.tokenize(term2, WORD_SEPARATOR_REGEX_PATTERN);
		return hasSimpleMatchRelation(tokens1, tokens2);
	}

	/**
	 * Strips end word stars from both sides, then branches on word counts and star sides. For "*
	 * tea" and "* green tea", the words are [tea] and [green, tea], both LEFT with fewer words
	 * first, so ends(INCLUDES) aligns tea with the last word. The EQUALS score folds into
	 * INCLUDES.
	 */
	private static MatchRelation hasSimpleMatchRelation(List<String> tokens1, List<String> tokens2){
		WStar wStar1 = parse(tokens1); 
		List<String> words1 = getWords(wStar1, tokens1);
		WStar wStar2 = parse(tokens2);
		List<String> words2 = getWords(wStar2, tokens2);
		// With equal word counts, words are compared position by position. The star sides only
		// choose the starting relation, which the word pairs can then refine or turn DISJOINT.
		if(words1.size() == words2.size()){
			if(wStar1 == wStar2){
				// Same star sides and the same number of words: start from EQUALS, so the result
				// is whatever the word pairs give.
				return contains(MatchRelation.EQUALS, words1, words2);
			} else {
				MatchRelation mr = null;
				// A one-sided star against no star covers more and gives INCLUDES. Opposite
				// one-sided stars give OVERLAPS. One side against BOTH is narrower and gives
				// INCLUDED_BY.
				if(wStar1 == WStar.LEFT || wStar1 == WStar.RIGHT){
					if(wStar2 == WStar.NEITHER){
						mr = MatchRelation.INCLUDES;
					} else if(wStar2 == WStar.LEFT || wStar2 == WStar.RIGHT){
						mr = MatchRelation.OVERLAPS;
					} else if(wStar2 == WStar.BOTH){
						mr = MatchRelation.INCLUDED_BY;
					}
				} else if(wStar1 == WStar.NEITHER){
					mr = MatchRelation.INCLUDED_BY;
				} else if(wStar1 == WStar.BOTH){
					mr = MatchRelation.INCLUDES;
				}
				return contains(mr, words1, words2);
			}
		} else if(words1.size() < words2.size()){
			if(wStar1 == wStar2){
				if(wStar1 == WStar.BOTH){
					return contains(MatchRelation.INCLUDES, words2, words1);
				} else if(wStar1 == WStar.RIGHT){
					return starts(MatchRelation.INCLUDES, words1, words2);
				} else if(wStar1 == WStar.LEFT){
					return ends(MatchRelation.INCLUDES, words1, words2);
				} else {
					return MatchRelation.DISJOINT;
				}
			} else if(wStar1 == WStar.LEFT){
				if(wStar2 == WStar.NEITHER){
					return ends(MatchRelation.INCLUDES, words1, words2);
				} else if(wStar2 == WStar.RIGHT || wStar2 == WStar.BOTH){
					return ends(MatchRelation.OVERLAPS, words1, words2);
				} 
			} else if(wStar1 == WStar.RIGHT){
				if(wStar2 == WStar.NEITHER){
					return starts(MatchRelation.INCLUDES, words1, words2);
				} else if(wStar2 == WStar.LEFT || wStar2 == WStar.BOTH){
					return starts(MatchRelation.OVERLAPS, words1, words2);
				} 
			} else if(wStar1 == WStar.BOTH){
				// words2 is passed first because contains needs its first list to be the longer
				// one.
				return contains(MatchRelation.INCLUDES, words2, words1);
			} else {
				return MatchRelation.DISJOINT;
			}
		} else if(words1.size() > words2.size()){
			if(wStar1 == wStar2){
				if(wStar1 == WStar.BOTH){
					return contains(MatchRelation.INCLUDED_BY, words1, words2);
				} else if(wStar1 == WStar.RIGHT){
					// For "* green tea" and "* tea", both LEFT, endsWith(INCLUDED_BY) compares tea
					// with tea and keeps INCLUDED_BY.
					return startsWith(MatchRelation.INCLUDED_BY, words1, words2);
				} else if(wStar1 == WStar.LEFT){
					return endsWith(MatchRelation.INCLUDED_BY, words1, words2);
				} else {
					return MatchRelation.DISJOINT;
				}
			}
			else if(wStar1 == WStar.LEFT || wStar1 == WStar.RIGHT){
				// A shorter plain term can never contain the extra words of a one-sided pattern.
				if(wStar2 == WStar.NEITHER){
					// *a disjoint a b
					return MatchRelation.DISJOINT;
				} else if(wStar2 == WStar.BOTH){
					return contains(MatchRelation.INCLUDED_BY, words1, words2);
				} else if (wStar1 == WStar.LEFT && wStar2 == WStar.RIGHT){
					// * a b overlaps with a *
					return startsWith(MatchRelation.OVERLAPS, words1, words2);
				} else if (wStar1 == WStar.RIGHT && wStar2 == WStar.LEFT){
					// a b * overlaps with * b
					return endsWith(MatchRelation.OVERLAPS, words1, words2);
				}
			} else if(wStar1 == WStar.NEITHER){
				if(wStar2 == WStar.BOTH){
					return contains(MatchRelation.INCLUDED_BY, words1, words2);
				} else if(wStar2 == WStar.RIGHT){
					return startsWith(MatchRelation.INCLUDED_BY, words1, words2);
				} else if(wStar2 == WStar.LEFT){
					return endsWith(MatchRelation.INCLUDED_BY, words1, words2);
				} else {
					return MatchRelation.DISJOINT;
				}
			} else if(wStar1 == WStar.BOTH){
				if(wStar2 == WStar.NEITHER){
					return MatchRelation.DISJOINT;
				} else if(wStar2 == WStar.LEFT){
					// * a b * overlaps with * b
					return endsWith(MatchRelation.OVERLAPS, words1, words2);
				} else if(wStar2 == WStar.RIGHT){
					// * a b * overlaps with a *
					return startsWith(MatchRelation.OVERLAPS, words1, words2);
				}
			} else {
				return MatchRelation.DISJOINT;
			}
		}
		// Reached when an inner branch chain above finds no case for the pair, for example a RIGHT
		// first pattern against a shorter LEFT one.
		return MatchRelation.DISJOINT;
	}


	
	/**
	 * Prefix alignment with the shorter list first. Each word of words1 is scored against the same
	 * index in words2, and any DISJOINT pair ends the walk. starts(INCLUDES, [apple], [apple,
	 * pie]) scores apple/apple as EQUALS, which keeps INCLUDES.
	 */
	private static MatchRelation starts(MatchRelation currentRel, List<String> words1, List<String> words2){
		MatchRelation rel;
		if(words1.size() > words2.size()){
			return MatchRelation.DISJOINT;
		}
		for(int i = 0; i < words1.size(); i++){
			rel = hasMatchRelation(words1.get(i), words2.get(i));
			if(rel == MatchRelation.DISJOINT){
				return rel;
			} else {
				currentRel = updateRelation(currentRel, rel);
			}
		}
		return currentRel;
	}
	
	/**
	 * Same prefix alignment, but the longer list comes first, so only the first words2.size()
	 * words of words1 are scored.
	 */
	private static MatchRelation startsWith(MatchRelation currentRel, List<String> words1, List<String> words2){
		MatchRelation rel;
		if(words1.size() < words2.size()){
			return MatchRelation.DISJOINT;
		}
		for(int i = 0; i < words2.size(); i++){
			rel = hasMatchRelation(words1.get(i), words2.get(i));
			if(rel == MatchRelation.DISJOINT){
				return rel;
			} else {
				currentRel = updateRelation(currentRel, rel);
			}
		}
		return currentRel;
	}
	
	
	/**
	 * Suffix alignment with the shorter list first. With sizes 1 and 3, i starts at 2, so
	 * words1[0] is scored against words2[2].
	 */
	private static MatchRelation ends(MatchRelation currentRel, List<String> words1, List<String> words2){
		MatchRelation rel;
		if(words1.size() > words2.size()){
			return MatchRelation.DISJOINT;
		}
		int i = words2.size() - words1.size();
		int j = 0;
		while(i < words2.size()){
			rel = hasMatchRelation(words1.get(j++), words2.get(i++));
			if(rel == MatchRelation.DISJOINT){
				return rel;
			} else {
				currentRel = updateRelation(currentRel, rel);
			}
		}
		return currentRel;
	}

	/**
	 * Suffix alignment with the longer list first. With sizes 3 and 1, i starts at 2, so words1[2]
	 * is scored against words2[0].
	 */
	private static MatchRelation endsWith(MatchRelation currentRel, List<String> words1, List<String> words2){
		MatchRelation rel;
		if(words1.size() < words2.size()){
			return MatchRelation.DISJOINT; 
		}
		int i = words1.size() - words2.size();
		int j = 0;
		while(i < words1.size()){
			rel = hasMatchRelation(words1.get(i++), words2.get(j++));
			if(rel == MatchRelation.DISJOINT){
				return rel;
			} else {
				currentRel = updateRelation(currentRel, rel); 
			}
		}
		return currentRel;
	}

	/**
	 * Looks for words2 as a contiguous run inside words1. Leading words of words1 that are
	 * disjoint from words2[0] are skipped. After the first scored pair, every pair is folded, and
	 * a DISJOINT result ends the search. If any of words2 stays unmatched, the result is DISJOINT.
	 * contains(INCLUDES, [green, tea], [tea]) skips green, then folds tea/tea to INCLUDES.
	 */
	private static MatchRelation contains(MatchRelation currentRel, List<String> words1, List<String> words2){
		MatchRelation rel;
		if(words1.size() < words2.size()){
			return MatchRelation.DISJOINT;
		}
		boolean start = true; // TODO check start/stop
		int j = 0;
		for(int i = 0; i < words1.size(); i++){
			if(j < words2.size()){
				rel = hasMatchRelation(words1.get(i), words2.get(j));
				// A pair is skipped only before the first fold, only if it is DISJOINT and only if
				// words1 has more than one word. A one-word words1 is always folded, so a single
				// disjoint pair ends at once.
				if(!start || !(rel == MatchRelation.DISJOINT && words1.size() > 1)){
					// TODO check OVERLAP and DISJOINT logics here
					start = false;
					currentRel = updateRelation(currentRel, rel);
					if(currentRel == MatchRelation.DISJOINT){
						return currentRel;
					}
					j++;
				} 
			} else {
				break;
			}
		}
		// Extra words left in words1 after the last word of words2 is matched do not change the
		// result; only unmatched words2 words do.
		return j < words2.size() ? MatchRelation.DISJOINT : currentRel;
	}

	/**
	 * The result is a subList view of tokens, not a copy. The max keeps end at least equal to
	 * start, so a lone "*" (BOTH, length 1) gives an empty list instead of subList(1, 0) throwing.
	 */
	private static List<String> getWords(WStar wstar, List<String> tokens){
		int length = tokens.size();
		int start = wstar == WStar.LEFT || wstar == WStar.BOTH ? 1 : 0;
		int end = wstar == WStar.RIGHT || wstar == WStar.BOTH ? Math.max(start, length-1) : length;
		return tokens.subList(start, end);
	}

	private static MatchRelation hasMatchRelation(int i, List<String> tokens1, int j, List<String> tokens2, MatchRelation rel) {
		if((i == tokens1.size()) && (j == tokens2.size())) {
			return rel;
		} else if(i == tokens1.size()) {
			if(isWStar(tokens2.get(j))){
					// CONTAINED BY all the word stars are consumed
				return updateRelation(rel, MatchRelation.INCLUDED_BY); 				
			} else {
				return MatchRelation.DISJOINT;
			}
		} else if(j == tokens2.size()){
			if(isWStar(tokens1.get(i))){
				// CONTAINS as the next word left on string 1 is a word star
				return updateRelation(rel, MatchRelation.INCLUDES);
			} else {
				return MatchRelation.DISJOINT;
			}
		} else {
			String token1 = tokens1.get(i);
			String token2 = tokens2.get(j);
			if(isWStar(token1)){
				if(isWStar(token2)){
					if(i+1 == tokens1.size()){
						if(j+1 == tokens2.size()){
							// both end with wordstar and they are both equal except for word stars in corresponding positions
							if(i>0 && j>0){
								// must have more than a single word star in the descriptor
								return rel;
							} else {
								throw new UnsupportedOperationException("WildcardDescriptor must have more than a single wordstar");
							}
						} else {
							// s1 = * & s2 = *prefix *suffix
							throw new UnsupportedOperationException("Can't handle infix wstar"); 
						}
					} else {
						// consume word stars on both sides and still match
						MatchRelation res = hasMatchRelation(i+1, tokens1, j+1, tokens2, updateRelation(rel, MatchRelation.EQUALS)); 
						if(res != MatchRelation.DISJOINT){
							return res;
						}
						// consume word stars on string 1 and still match
						int i2 = i;
						while(i2 < tokens1.size() && j < tokens2.size()){
							res = hasMatchRelation(i2++, tokens1, j+1, tokens2, updateRelation(rel, MatchRelation.INCLUDED_BY));
							if(res != MatchRelation.DISJOINT){
								return res;
							}	
						}
						// consume word stars on string 2 and still match
						while(i < tokens1.size() && j < tokens2.size()){
							res = hasMatchRelation(i+1, tokens1, j++, tokens2, updateRelation(rel, MatchRelation.INCLUDES));
							if(res != MatchRelation.DISJOINT){
								return res;
							}	
						}
						return MatchRelation.DISJOINT; // could be fail early...
					}
				} else {
					if(i+1 == tokens1.size()){
						return updateRelation(rel, MatchRelation.INCLUDES); // CONTAINS MORE && we don't have to check to avoid matching an extra word
					} else {// check if there is more than one token to match starting from where we are on string 2
						int nextJ = findFirstMatch(tokens1.get(i+1), j, tokens2);
						if(nextJ < 0){
							return MatchRelation.DISJOINT;
						} else {
							return hasMatchRelation(i+1, tokens1, nextJ, tokens2, MatchRelation.INCLUDES);
						}
					}
				}
			} else {
				if(isWStar(token2)){
					if(j+1 == tokens2.size()){
						return updateRelation(rel, MatchRelation.INCLUDED_BY); 
					} else { 	// check if there is more than one token to match starting from where we are on string 1
						int nextI = findFirstMatch(tokens2.get(j+1), i, tokens1);
						if(nextI < 0){
							return MatchRelation.DISJOINT;
						} else {
							return hasMatchRelation(nextI, tokens1, j+1, tokens2, updateRelation(rel, MatchRelation.INCLUDED_BY));
						}
					}
				} else {
					MatchRelation currRel = hasMatchRelation(token1, token2);
					if(currRel == MatchRelation.DISJOINT){
						return currRel;
					}
					rel = updateRelation(rel, currRel);
					return hasMatchRelation(i+1, tokens1, j+1, tokens2, rel);
				}
			}
		}
	}

	/**
	 * Function that tests whether a term matches the wildcard
	 * @param term
	 * @return
	 */
	public boolean matches(String term){
		List<String> myTokens = MorphoUtils.tokenize(this.getForm(), WORD_SEPARATOR_REGEX_PATTERN);
		List<String> termTokens = MorphoUtils.tokenize(term, WORD_SEPARATOR_REGEX_PATTERN);
		return matches(0, myTokens, 0, termTokens);
	}
	
	/**
	 * Convenience function for test
	 * @param wildcard
	 * @param term
	 * @return
	 */
	static boolean matches_test(String wildcard, String term){
		return matches(0, MorphoUtils.tokenize(wildcard, WORD_SEPARATOR_REGEX_PATTERN), 0,
				MorphoUtils.tokenize(term, WORD_SEPARATOR_REGEX_PATTERN));
	}

	 /**
	  * Recursive walk with i over pattern words and j over term words. For "* apple *" against
	  * "hot apple pie", the first star searches from j=0 and finds apple at j=1. apple then
	  * matches apple, and the final star swallows "pie". If a later word fails, the search moves
	  * on to the next candidate position.
	  */
	 private static  boolean matches(int i, List<String> wildcardTokens, int j, List<String> termTokens) {
		if((i == wildcardTokens.size()) && (j == termTokens.size())) {
			return true;
		} else if(i == wildcardTokens.size()) {
			// Pattern words are used up but term words remain, and no trailing star is left to
			// absorb them.
			return false;	
		} else if(j == termTokens.size()){
			// The term is used up, so every remaining pattern word must be a word star; each one
			// matches zero words.
			return isWStar(wildcardTokens.get(i)) ? matches(i+1, wildcardTokens, j, termTokens) : false;
		} else {
			String token1 = wildcardTokens.get(i);
			String token2 = termTokens.get(j);
			if(isWStar(token1)){
				// consume word star on wildcard when start matching again
				if(i+1 == wildcardTokens.size()){
					// A final word star absorbs all remaining term words, or none.
					return true; // the whole term is consumed
				} else {
					// The search starts at j itself, so an inner word star may match zero words.
					// findFirstMatch accepts any non-disjoint word, so a candidate may still fail
					// and the loop retries from nextJ+1.
					int nextJ =  findFirstMatch(wildcardTokens.get(i+1), j, termTokens);
					while(nextJ >= 0){
						if(matches(i+1, wildcardTokens, nextJ, termTokens)){
							return true;
						}
						nextJ = findFirstMatch(wildcardTokens.get(i+1), nextJ+1, termTokens);
					}
					return false;
				}
			} else {
				MatchRelation currRel = hasMatchRelation(token1, token2);
				// The pattern word must cover or equal the term word. "apple*" against "apples"
				// gives INCLUDES, while "apples" against "apple*" gives INCLUDED_BY and fails.
				if(currRel == MatchRelation.INCLUDES || currRel == MatchRelation.EQUALS){
					return matches(i+1, wildcardTokens, j+1, termTokens);
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Folds a word-pair score into the running relation. DISJOINT absorbs everything, null adopts
	 * the current score, and EQUALS is neutral on either side. Two different non-EQUALS scores
	 * become OVERLAPS, so INCLUDES followed by INCLUDED_BY gives OVERLAPS. Once the result is
	 * OVERLAPS, later scores keep it OVERLAPS.
	 */
	private static MatchRelation updateRelation(MatchRelation previous, MatchRelation current){
		if(current == MatchRelation.DISJOINT){
			return current;
		} else {
			if(previous == null){
				return current;
			} else if(current == previous || current == MatchRelation.EQUALS){
				return previous;
			} else {
				if(previous == MatchRelation.EQUALS){
					return current;
				} else {
					return MatchRelation.OVERLAPS;
				}
			}
		}
	}

	/**
	 * Find the index of the first token from position j that is not disjoint from token1
	 * @param token1
	 * @param j
	 * @param tokens2
	 * @return the index found, or -1
	 */
	private static int findFirstMatch(String token1, int j, List<String> tokens2){
		MatchRelation res;
		for(;j < tokens2.size();j++){
			res = hasMatchRelation(token1, tokens2.get(j));
			if(res != MatchRelation.DISJOINT){
				return j;
			}
		}
		return -1;
	}

	/**
	 * Match relation between two tokens, taking their leading and trailing asterisks into account
	 * @param token1
	 * @param token2
	 * @return
	 */
	private static MatchRelation hasMatchRelation(String token1, String token2){
		if(token1.equals(token2)){
			return MatchRelation.EQUALS;
		}
		StringBuilder strToken1 = new StringBuilder();
		StringBuilder strToken2 = new StringBuilder();
		AStar aStar1 = stripAStar(token1, strToken1);
		AStar aStar2 = stripAStar(token2, strToken2);
		String sToken1 = strToken1.toString();
		String sToken2 = strToken2.toString();
		// A plain first word is covered by a starred second word whose stripped text fits it on
		// the starred side, for example "apple" against "app*".
		if(aStar1 == AStar.NEITHER) {
			if(aStar2 == AStar.RIGHT && sToken1.startsWith(sToken2)){
				return MatchRelation.INCLUDED_BY;
			} else if(aStar2 == AStar.LEFT && sToken1.endsWith(sToken2)){
				return MatchRelation.INCLUDED_BY;
			} else if(aStar2 == AStar.BOTH && sToken1.contains(sToken2)){
				return MatchRelation.INCLUDED_BY;
			}
		} if(aStar1 == AStar.RIGHT){
			if(aStar2 == AStar.NEITHER && sToken2.startsWith(sToken1)){
				return MatchRelation.INCLUDES;
			} else if(aStar2 == AStar.RIGHT){
				if(sToken2.startsWith(sToken1)){
					return MatchRelation.INCLUDES;
				} else if(sToken1.startsWith(sToken2)){
					return MatchRelation.INCLUDED_BY;
				}
			} else if(aStar2 == AStar.LEFT){
				if(sToken1.equals(sToken2)){
					return MatchRelation.OVERLAPS;
				}
			} else if(aStar2 == AStar.BOTH && sToken1.contains(sToken2)){
				return MatchRelation.INCLUDED_BY;
			}
		} else if(aStar1 == AStar.LEFT){
			if(aStar2 == AStar.NEITHER && sToken2.endsWith(sToken1)){
				return MatchRelation.INCLUDES;
			} else if(aStar2 == AStar.RIGHT){
				if(sToken1.equals(sToken2)){
					return MatchRelation.OVERLAPS;
				}
			} else if(aStar2 == AStar.LEFT){
				if(sToken2.endsWith(sToken1)){
					return MatchRelation.INCLUDES;
				} else if(sToken1.endsWith(sToken2)){
					return MatchRelation.INCLUDED_BY;
				}
			} else if(aStar2 == AStar.BOTH && sToken1.contains(sToken2)){
				return MatchRelation.INCLUDED_BY;
			}
		} else if(aStar1 == AStar.BOTH){
			if(sToken2.contains(sToken1)){
				return MatchRelation.INCLUDES;
			} else if(aStar2 == AStar.RIGHT && sToken1.startsWith(sToken2)){
				return MatchRelation.OVERLAPS;
			} else if(aStar2 == AStar.LEFT && sToken1.endsWith(sToken2)){
				return MatchRelation.OVERLAPS;
			} else if(aStar2 == AStar.BOTH && sToken1.contains(sToken2)){
				return MatchRelation.INCLUDED_BY;
			}
		}
		return MatchRelation.DISJOINT;
	}
	
	private List<String> tokenize(String wctd){
		return MorphoUtils.tokenize(wctd, WORD_SEPARATOR_REGEX_PATTERN);
	}

	/**
	 * Descriptors are built with the String constructor, so duplicates that differ only in spacing
	 * collapse in the set. The surviving forms are returned through toString.
	 */
	public static Set<String> findMostGeneralDescriptorStrings(Collection<String> wildcardTerms, Language lang){
		Set<WildcardTermDescriptor> wildcards = new HashSet<WildcardTermDescriptor>();
		for(String generalizedTerm: wildcardTerms){
			wildcards.add(new WildcardTermDescriptor(generalizedTerm));
		}
		Set<WildcardTermDescriptor> minimalSet = findMostGeneralDescriptors(wildcards, lang);
		Set<String> minimalForms = new HashSet<String>();
		for(WildcardTermDescriptor minimal: minimalSet){
			minimalForms.add(minimal.toString());
		}
		return minimalForms;
	}
	
	/**
	 * Compute the wildcard terms that are most general in a collection
	 * @param wcts
	 * @param pLang
	 * @return
	 */
	public static Set<WildcardTermDescriptor> findMostGeneralDescriptors(Collection<WildcardTermDescriptor> wcts, Language pLang){
		Set<WildcardTermDescriptor> lowers = new HashSet<WildcardTermDescriptor>();
		// Copied to a list so pairs can be visited by index, each unordered pair exactly once.
		List<WildcardTermDescriptor> wctl = new ArrayList<WildcardTermDescriptor>(wcts);
		for(int i=0; i < wctl.size()-1; i++){
			WildcardTermDescriptor wcti = wctl.get(i);
			for(int j=i+1; j < wctl.size(); j++){
				WildcardTermDescriptor wctj = wctl.get(j);
				MatchRelation res = wcti.hasRelation(wctj);
				if(res == MatchRelation.INCLUDES){
					lowers.add(wctj);
				} else if(res == MatchRelation.INCLUDED_BY){
					lowers.add(wcti);
				}
			}
		}
		Set<WildcardTermDescriptor> result = new HashSet<WildcardTermDescriptor>(wcts);
		result.removeAll(lowers);
		// Checked only when assertions are enabled: a non-empty input must leave at least one
		// descriptor.
		assert !result.isEmpty() || wcts.isEmpty();
		return result;
	}

	
	// UTILS to parse generalized terms and check for prefixes, suffixes, and wordstar existence
	public static WStar extendsTerm(String myTerm, String yourTerm, Pattern wordSeparatorRegex){
		List<String> myComps = MorphoUtils.tokenize(myTerm, wordSeparatorRegex);
		List<String> yrComps = MorphoUtils.tokenize(yourTerm, wordSeparatorRegex);
		int idx = Collections.indexOfSubList(myComps, yrComps);
		if(idx == -1){
			return WStar.NEITHER;
		} else if(idx == 0){
			return myComps.size() == yrComps.size() ? WStar.NEITHER : WStar.RIGHT;
		} else if((idx + yrComps.size()) == myComps.size()) {
			return  WStar.LEFT;
		} else {
			return WStar.BOTH;
		}
	}
	
	/**
	 * True for equal lists, or when yrComps is exactly the tail or the head of a longer myComps.
	 * An occurrence only in the middle, such as [b] in [a, b, c], gives false.
	 */
	public static boolean extendsOrEquals(List<String> myComps, List<String> yrComps){
		if(myComps.equals(yrComps)){
			return true;
		}
		int idx = Collections.indexOfSubList(myComps, yrComps);
		if(idx == -1){
			return false;
		}
		return leftExtends(myComps, yrComps) || rightExtends(myComps, yrComps);
	}

	
	/**
	 * The raw-length check rejects terms that are not longer before any tokenizing; the word
	 * comparison then decides.
	 */
	public static boolean leftExtends(String myTerm, String yourTerm, Pattern wordSeparatorRegex){
		if(myTerm.length() <= yourTerm.length()){
			return false;
		}
		List<String> myComps = MorphoUtils.tokenize(myTerm, wordSeparatorRegex);
		List<String> yrComps = MorphoUtils.tokenize(yourTerm, wordSeparatorRegex);
		return leftExtends(myComps, yrComps);
	}
	
	/**
	 * Returns the words before the first occurrence of termComps as a subList view. An occurrence
	 * at index 0, or none at all (-1), gives an empty list. [hot, apple, pie] against [apple, pie]
	 * gives [hot].
	 */
	public static List<String> getLeftComponents(List<String> leftExtendingTermComps, List<String> termComps){
		int i = Collections.indexOfSubList(leftExtendingTermComps, termComps);
		if(i < 1){
			return Collections.emptyList();
		}
		return  leftExtendingTermComps.subList(0, i);
		
	}
	
	/**
	 * Compares words backwards from both ends. When every paired word is equal, i > j holds
	 * exactly when myComps has extra leading words: [hot, apple, pie] against [apple, pie] ends
	 * with i=0 and j=-1 and returns true. Equal lists end at -1 and -1 and return false.
	 */
	public static boolean leftExtends(List<String> myComps, List<String> yrComps){
		int i = myComps.size()-1;
		int j = yrComps.size() -1;
		for(; i >= 0 && j >= 0; i--, j--){
			String myComp = myComps.get(i);
			String yrComp = yrComps.get(j);
			if(!myComp.equals(yrComp)){
				return false;
			}
		}
		return i > j;
	}
	
	/**
	 * True only when yrComps occurs with at least one extra word on each side, at its first
	 * occurrence.
	 */
	public static boolean leftAndRightExtends(List<String> myComps, List<String> yrComps){
		int idx = Collections.indexOfSubList(myComps, yrComps);
		if(idx == -1){
			return false;
		}
		return idx > 0 && idx + yrComps.size() < myComps.size();
	}

	/**
	 * True when the first occurrence leaves at least one extra word on either side, so equal lists
	 * give false.
	 */
	public static boolean leftOrRightExtends(List<String> myComps, List<String> yrComps){
		int idx = Collections.indexOfSubList(myComps, yrComps);
		if(idx == -1){
			return false;
		}
		return idx > 0 || idx + yrComps.size() < myComps.size();
	}

	
	/**
	 * Same raw-length pre-check as leftExtends, then a word-by-word prefix test.
	 */
	public static boolean rightExtends(String myTerm, String yourTerm, Pattern wordSeparatorRegex){
		if(myTerm.length() <= yourTerm.length()){
			return false;
		}
		List<String> myComponents = MorphoUtils.tokenize(myTerm, wordSeparatorRegex);
		List<String> yrComponents = MorphoUtils.tokenize(yourTerm, wordSeparatorRegex);
		return rightExtends(myComponents, yrComponents);
	}
	
	/**
	 * Requires strictly more words in myComponents and equal words over the length of
	 * yrComponents. [apple, pie] against [apple] is true, and [apple] against [apple] is false.
	 */
	public static boolean rightExtends(List<String> myComponents, List<String> yrComponents){
		if(myComponents.size() <= yrComponents.size()){
			return false;
		}
		for(int i = 0; i < myComponents.size() && i < yrComponents.size(); i++){
			String myComp = myComponents.get(i);
			String yrComp = yrComponents.get(i);
			if(!myComp.equals(yrComp)){
				return false;
			}
		}
		return myComponents.size() > yrComponents.size();
	}

	
		
    /**
     * Prints relations, general-than checks, the most-general set and term matches, each after a
     * label naming the expected result, for checking by eye.
     */
    public static void main(String[] args){
    	
    	System.out.println(hasTermMatchRelation("* tea",		    "* green tea"));
    	System.out.println(hasTermMatchRelation("* green tea",	    "* tea"));
    	System.out.println(hasTermMatchRelation("* tea *", 		    "* green tea *"));
    	System.out.println(hasTermMatchRelation("* green tea *",    "* tea *"));

    	WildcardTermDescriptor apple_pieASTAR 	  	 = new WildcardTermDescriptor("apple pie*");
    	WildcardTermDescriptor apple_WSTAR 		  	 = new WildcardTermDescriptor("apple *");
    	WildcardTermDescriptor WSTAR_apple_WSTAR	  = new WildcardTermDescriptor("* apple *");
    	WildcardTermDescriptor WSTAR_apple 			 = new WildcardTermDescriptor("* apple");
    	WildcardTermDescriptor WSTAR_apple_pieASTAR	 = new WildcardTermDescriptor("* apple pie*");
    	WildcardTermDescriptor apple_pie		  	 = new WildcardTermDescriptor("apple pie");
    	WildcardTermDescriptor WSTAR_apple_pie_WSTAR = new WildcardTermDescriptor("* apple pie *");
    	WildcardTermDescriptor WSTAR_pie_WSTAR		 = new WildcardTermDescriptor("* pie *");
    	WildcardTermDescriptor ASTAR_apple 			 = new WildcardTermDescriptor("*apple");
    	WildcardTermDescriptor apple_ASTAR 			 = new WildcardTermDescriptor("apple*");
    	WildcardTermDescriptor ASTAR_apple_ASTAR 	 = new WildcardTermDescriptor("*apple*");
    	WildcardTermDescriptor ASTAR_p_ASTAR		 = new WildcardTermDescriptor("*p*");
    	WildcardTermDescriptor WSTAR_ASTAR_apple 	 = new WildcardTermDescriptor("* *apple");
    	
    	List<WildcardTermDescriptor> wtl = new ArrayList<WildcardTermDescriptor>();
    	wtl.add(apple_pieASTAR);
    	wtl.add(apple_WSTAR);
    	wtl.add(WSTAR_apple_WSTAR);
    	wtl.add(WSTAR_apple_pieASTAR);
    	wtl.add(WSTAR_apple);
    	wtl.add(ASTAR_apple);
    	wtl.add(apple_ASTAR);
    	wtl.add(ASTAR_apple_ASTAR);
    	wtl.add(ASTAR_p_ASTAR);
    	wtl.add(WSTAR_ASTAR_apple);
    	
    	
    	Language en = Language.en;
    	for(WildcardTermDescriptor wt: wtl){
        	System.out.println(wt.getForm());
    	}

    	System.out.println("PREDICATE X is more general than Y  Expect TRUE");
    	System.out.println(WSTAR_pie_WSTAR     + " is more general than "           + WSTAR_apple_pie_WSTAR + " ? " + WSTAR_pie_WSTAR.isMoreGeneralThan(WSTAR_apple_pie_WSTAR));
    	System.out.println(WSTAR_apple_WSTAR   + " is more general than "           + WSTAR_apple_pie_WSTAR + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(WSTAR_apple_pie_WSTAR));
    	System.out.println(WSTAR_apple_pieASTAR+ " is more general than "           + apple_pieASTAR        + " ? " + WSTAR_apple_pieASTAR.isMoreGeneralThan(apple_pieASTAR));
    	System.out.println(WSTAR_apple_WSTAR   + " is more general than "           + apple_pieASTAR        + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(apple_pieASTAR));
    	System.out.println(WSTAR_apple_WSTAR   + " is more general than "           + apple_pie             + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(apple_pie));
    	System.out.println(WSTAR_apple_WSTAR   + " is more general than "           + apple_WSTAR           + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(apple_WSTAR));
    	System.out.println(WSTAR_apple_WSTAR   + " is more general than "           + WSTAR_apple           + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(WSTAR_apple));
    	System.out.println(ASTAR_apple_ASTAR   + " is more general than "           + ASTAR_apple           + " ? " + ASTAR_apple_ASTAR.isMoreGeneralThan(ASTAR_apple));
    	System.out.println(ASTAR_apple_ASTAR   + " is more general than "           + apple_ASTAR           + " ? " + ASTAR_apple_ASTAR.isMoreGeneralThan(apple_ASTAR));
    	System.out.println(ASTAR_p_ASTAR       + " is more general than "           + ASTAR_apple_ASTAR     + " ? " + ASTAR_p_ASTAR.isMoreGeneralThan(ASTAR_apple_ASTAR));
    	System.out.println(WSTAR_ASTAR_apple   + " is more general than "           + ASTAR_apple           + " ? " + WSTAR_ASTAR_apple.isMoreGeneralThan(ASTAR_apple));

    	System.out.println("PREDICATE X is more general than Y  Expect FALSE");
    	System.out.println(apple_pieASTAR + " is more general than " + WSTAR_apple_pieASTAR + " ? " + apple_pieASTAR.isMoreGeneralThan(WSTAR_apple_pieASTAR));
    	System.out.println(apple_pieASTAR + " is more general than " + WSTAR_apple_WSTAR + " ? " + apple_pieASTAR.isMoreGeneralThan(WSTAR_apple_WSTAR));
    	System.out.println(WSTAR_apple    + " is more general than " + apple_WSTAR + " ? "    + WSTAR_apple.isMoreGeneralThan(apple_WSTAR));

    	System.out.println(WSTAR_apple_WSTAR    + " is more general than " + WSTAR_apple_WSTAR             + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(WSTAR_apple_WSTAR));

    	System.out.println(apple_ASTAR          + " is more general than " + ASTAR_apple          + " ? " + apple_ASTAR.isMoreGeneralThan(ASTAR_apple));
    	System.out.println(ASTAR_apple          + " is more general than " + apple_ASTAR          + " ? " + ASTAR_apple.isMoreGeneralThan(apple_ASTAR));


    	// Most general descriptors
    	Set<WildcardTermDescriptor> wts = new HashSet<WildcardTermDescriptor>(wtl);
    	// The set loses list order, and findMostGeneralDescriptors prints the survivors after
    	// dropping every included descriptor.
    	System.out.println("MOST GENERAL in :" + wts);
    	System.out.println("\t" + WildcardTermDescriptor.findMostGeneralDescriptors(wts, en));
    	

		// BEGIN Additional tests
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("* apple *", "apple *"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("apple* pie*", "apple pie"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("apple* pie *", "apple pie"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("* pie", "apple pie"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("* pie", "apple* pie"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("* pie *", "apple pie"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("* apple pie", "apple pie"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("*", "apple pie"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("* apple *", "apple *"));
    	System.out.println("Match: expect INCLUDES " + hasTermMatchRelation("* apple *", "* apple"));
    	System.out.println("Match (infix): expect INCLUDES " + hasTermMatchRelation("* apple * maker", "apple pie maker"));
    	System.out.println("Match (infix): expect INCLUDES " + hasTermMatchRelation("apple * maker", "apple pie filling maker"));
    	System.out.println("Match (infix): expect INCLUDES " + hasTermMatchRelation("* apple * pie *", "* apple pie *"));

    	System.out.println("Match: expect INCLUDED_BY " + hasTermMatchRelation("apple pie", "apple pie*"));
    	System.out.println("Match: expect INCLUDED_BY " + hasTermMatchRelation("pie", "* pie"));
    	System.out.println("Match: expect INCLUDED_BY " + hasTermMatchRelation("apple pie", "*"));
    	System.out.println("Match: expect INCLUDED_BY " + hasTermMatchRelation("apple pie", "*apple *"));
    	System.out.println("Match: expect INCLUDED_BY " + hasTermMatchRelation("* apple ", "* apple *"));
    	System.out.println("Match: expect INCLUDES_BY " + hasTermMatchRelation("apple *", "* apple *"));
    	System.out.println("Match (infix): expect INCLUDES_BY " + hasTermMatchRelation("hot apple pie* dessert *", "* *apple * dessert *"));

    	System.out.println("Match: expect OVERLAPS " + hasTermMatchRelation("*pie", "pie*"));
    	System.out.println("Match: expect OVERLAPS " + hasTermMatchRelation("apple pie*", "*apple pie"));
    	System.out.println("Match: expect OVERLAPS " + hasTermMatchRelation("* pie", "pie *"));
    	System.out.println("Match: expect OVERLAPS " + hasTermMatchRelation("* pie*", "*pie *"));
    	System.out.println("Match: expect OVERLAPS " + hasTermMatchRelation("* pie*", "apple *pie"));
    	System.out.println("Match (infix): expect OVERLAPS " + hasTermMatchRelation("* apple * maker", "apple* pie maker *"));

    	System.out.println("Match: expect DISJOINT " + hasTermMatchRelation("apple pie", "apple cart"));

    	System.out.println("Match: expect EQUALS " + hasTermMatchRelation("* pie", "* pie"));

    	System.out.println("Match term; expect TRUE " + matches_test("* apple*", "crab apples"));
    	System.out.println("Match term; expect TRUE " + matches_test("* apple*", "apple"));
    	System.out.println("Match term; expect TRUE " + matches_test("* apple* *", "apple pie"));
    	System.out.println("Match term; expect TRUE " + matches_test("*apple*", "crabapples"));
    	System.out.println("Match term; expect TRUE " + matches_test("* apple *", " crab apple"));
    	System.out.println("Match term; expect TRUE " + matches_test("* apple *", "hot apple pie"));
    	System.out.println("Match term; expect TRUE " + matches_test("* apple pie *", "hot apple pie"));
    	System.out.println("Match term; expect TRUE " + matches_test("* apple * makers *", "traditional apple pie makers"));
    	System.out.println("Match term; expect TRUE " + matches_test("*", "apple pie makers"));
    	System.out.println("Match term; expect TRUE " + matches_test("*pp* *", "apple pie makers"));
    	System.out.println("Match term; expect TRUE " + matches_test("* *pp* *", "apple pie makers"));
    	
    	System.out.println("Match term; expect FALSE " + matches_test("* apple", "crab apples"));
    	System.out.println("Match term; expect FALSE " + matches_test("* *apple", "apples"));
    	System.out.println("Match term; expect FALSE " + matches_test("apple", "apple pie"));
    	System.out.println("Match term; expect FALSE " + matches_test("apple *", "crab apple"));
    	System.out.println("Match term; expect FALSE " + matches_test("apple", "apple pie"));
    	System.out.println("Match term; expect FALSE " + matches_test("apple * maker", "apple suppliers"));
    	System.out.println("Match term; expect FALSE " + matches_test("*pp* ", "apple pie makers"));

    	// END Additional tests
    }


	/**
	 * A hash code that allows to make a set  of wildcards with no duplicates
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((form == null) ? 0 : form.hashCode());
		result = prime * result + ((wStar == null) ? 0 : wStar.hashCode());
		return result;
	}
	/**
	 * Same form equality
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WildcardTermDescriptor other = (WildcardTermDescriptor) obj;
		if (form == null) {
			if (other.form != null)
				return false;
		} else if (!form.equals(other.form))
			return false;
		if (wStar != other.wStar)
			return false;
		return true;
	}

}

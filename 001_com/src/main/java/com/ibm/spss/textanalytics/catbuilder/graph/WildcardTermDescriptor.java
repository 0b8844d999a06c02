/*
 * Models a term pattern built from words and '*' wildcards, where a token that is exactly "*"
 * stands for any run of words, possibly none, and a '*' glued to the start or end of a word stands
 * for any leading or trailing characters. A descriptor is either parsed from a starred string or
 * built from a plain term plus affix-star and word-star placements. Comparison works at two
 * levels: a token-level relation classifies two single tokens by their stars and cores, and
 * recursive walks over the token lists of two forms fold those token relations through
 * updateRelation into one MatchRelation, or test whether a plain term fits the pattern.
 * isMoreGeneralThan, isLessGeneralThan, isDisjointFrom, isOverlappingWith and
 * findMostGeneralDescriptors each rest on the form-level relation.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.AStar;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclass of LeadTerm representing specific kinds of wildcards in the form
 * WSTAR ASTARS form WSTAR , where
 *   WSTAR :: "*"| " *" | "* " |" * "
 *   ASTAR :: postfix "*" | "ab*" | infix "*ab*"
 *   	[include postfix and prefix "*"]
 *
 *  Several predicates are supported, which establish generalisation and comparison 
 *  	relations between terms to one another and to a text. 
 */

public class WildcardTermDescriptor extends LeadTerm {

	/**
	 * Word-star placement: whether a standalone "*" token opens and/or closes the form; set by
	 * parse or init and read by isWStarredLeft and isWStarredRight.
	 */
	WStar wStar = WStar.NEITHER;
	/**
	 * Affix-star placement given to the three-argument constructor; parse does not assign it. The
	 * token-level comparisons do not read this field but recover affix stars from each token with
	 * stripAStar.
	 */
	AStar aStar = AStar.NEITHER;
	/**
	 * Plain term given to the three-argument constructor, possibly null; descriptors parsed from a
	 * starred form leave it null, which is why wildcard_isMoreGeneralThan_v16 falls back to
	 * wildcard_strip.
	 */
	private String starFreeForm = null;

	public WildcardTermDescriptor(String pWildcardForm) {
		super(pWildcardForm);
		parse();
	}

	/**
	 * Classifies word stars from the first and last tokens only, e.g. "* apple" gives LEFT and a
	 * single-token form "*" is both first and last, so it gets BOTH. tokenize must return at least
	 * one token, since get(0) throws on an empty list.
	 */
	private void parse() 
	{
		List<String> tokens = MorphoUtils.tokenize(getForm());
		String sFirst = tokens.get(0);
		wStar = WStar.NEITHER;
		String sLast = tokens.get(tokens.size()-1);
		if (isWStar(sFirst)) 
		{
			if (isWStar(sLast)) 
			{
				wStar = WStar.BOTH;
			} else 
			{
				wStar = WStar.LEFT;
			}
		}else if (isWStar(sLast)) 
		{
			wStar = WStar.RIGHT;
		}
	}

	/**
	 * The superclass gets an empty form because the starred form is only computed in init, which
	 * then installs it with setForm.
	 */
	public WildcardTermDescriptor(String pTermForm, AStar pAStar, WStar pWStar) {
		super("");
		init(pTermForm, pAStar, pWStar);
	}
	private void init(String pTermForm, AStar pAStar, WStar pWStar)
	{
		starFreeForm = pTermForm; // may be null			
		String sWildcardForm = makeStarredForm(pTermForm, pAStar, pWStar);
		super.setForm(sWildcardForm);
		wStar = pWStar;
		aStar = pAStar;
	}

	@Override
	public String toString() {
		// Returns the starred form itself, so printing a descriptor or a set of them shows the
		// wildcard patterns.
		return form;
	}

	/**
	 * The AStar wrapping is applied to the bare term and the WStar wrapping to the already
	 * affix-starred text, so word stars always end up outermost.
	 */
	static String makeStarredForm(String pTermForm, AStar pAStar, WStar pWStar)
	{
		String sAstarred = AStar.wrap(pAStar, pTermForm);
		String wrapped = WStar.wrap(pWStar, sAstarred);
		return wrapped;
	}


	/**
	 * Same as makeStarredForm, with the star placements given as SPSSML strings and converted by
	 * AStar.fromSPSSML and WStar.fromSPSSML.
	 */
	public static String makeStarredFormFromSPSSML(String pTermForm, String pAStar, String pWStar)
	{
		return makeStarredForm(pTermForm, AStar.fromSPSSML(pAStar), WStar.fromSPSSML(pWStar));
	}


	@Override
	public boolean isWildCard() {
		return true;
	}

	/**
	 * BOTH counts as starred on either side, here and in the three checks below.
	 */
	boolean isWStarredLeft() {
		return wStar == WStar.LEFT || wStar == WStar.BOTH;
	}

	boolean isAStarredLeft() {
		return aStar == AStar.LEFT || aStar == AStar.BOTH;
	}

	boolean isAStarred() 
	{
		return aStar != AStar.NEITHER;
	}

	boolean isWStarredRight() {
		return wStar == WStar.RIGHT || wStar == WStar.BOTH;
	}

	boolean isAStarredRight() {
		return aStar == AStar.RIGHT || aStar == AStar.BOTH;
	}


	String getStarFreeForm() {
		return starFreeForm;
	}

	/**
	 * @return
	 *	Strips both leading and trailing wildcards (*) (and whitespace) from
	 *  this WildcardTermDescriptor to leave the core or "root" from which more
	 *  complete alternative forms could be derived by applying wildcards. Any
	 *  wildcard characters within the "root" are retained.
	 */
	private String wildcard_strip()
	{
		String sStarredForm = getForm();
		// remove leading and trailing stars and blanks
		boolean bInTerm = false;
		// The first pass drops '*' and blanks only until the first other character; after that
		// every character is copied, so interior stars and spaces survive. For "* apple* *" this
		// leaves "apple* *", which the second pass trims to "apple".
		StringBuilder sStrippedForm = new StringBuilder();
		for (int i = 0; i < sStarredForm.length(); i++)
		{
			char c = sStarredForm.charAt(i);
			if (c=='*' || c==' ')
			{
				if (!bInTerm)
					continue;
			}
			else 
			{
				bInTerm = true;
			}
			sStrippedForm.append(c);
		}		
		// remove trailing '*' and whitespace 
		int k = sStrippedForm.length()-1;
		// Walks back to the last character that is neither '*' nor blank; k ends at -1 when
		// nothing is left, so a form made only of stars and blanks yields an empty string.
		for (; k >= 0; k--)
		{
			char ck = sStrippedForm.charAt(k);
			if (ck!='*' && ck!=' ') 
				break;
		}
		sStrippedForm.delete(k+1, sStrippedForm.length());
		return sStrippedForm.toString();
	}

	private boolean wildcard_matches(LeadTerm pTerm)
	{
		return matches(pTerm);
	}

	public boolean isComparable(WildcardTermDescriptor pOtherWildCard)
	{
		String sThisForm = getForm();	
		String sThatForm = pOtherWildCard.getForm();
		if (sThisForm==sThatForm)
			return true;// identical
		return false;
	}

	/**
	 * Relation of the first pattern to the second: INCLUDES means the first is the more general
	 * (isMoreGeneralThan tests for it), INCLUDED_BY the reverse, EQUALS that neither adds
	 * anything, OVERLAPS that parts of the comparison point in opposite directions, and DISJOINT
	 * that some token pair cannot match.
	 */
	enum MatchRelation { INCLUDES, INCLUDED_BY, EQUALS, OVERLAPS, DISJOINT  }


	private boolean wildcard_isMoreGeneralThan_V17(WildcardTermDescriptor pOtherWildCard, Language language)
	{
		List<String> myTokens = MorphoUtils.tokenize(getForm());
		List<String> yrTokens = MorphoUtils.tokenize(pOtherWildCard.getForm());

		int nbTokens =  myTokens.size();
		String myFirstToken = myTokens.get(0);

		int m=0;
		int y=0;
		boolean isMoreGeneral = false;
		boolean haveLeadingWildcard=false;
		// Consumes this form's leading "*" tokens, advancing through the other form only where it
		// also has a "*" in step; for "* * apple" against "* apple", m reaches 2 while y stays at
		// 1, and y<m marks this form as more general.
		while (m<myTokens.size() && y < yrTokens.size() && myTokens.get(m).equals("*")) {
			m++;
			haveLeadingWildcard = true;
			if (yrTokens.get(y).equals("*")) {
				y++;
			}
		} 

		if (m>0) { // have wildcard prefix.
			if (y<m)  {
				isMoreGeneral = true;
			}
			// TBD: prefix matching involving ASTARs.. would get complicated.. 
			// Instead just require my next token to match some later token
			if (m == myTokens.size()) {
				return isMoreGeneral || y < yrTokens.size();
			}
			// The first non-star token here is aligned with the earliest token of the other form
			// it is not DISJOINT from; the skipped words are what the leading stars absorb, and
			// only that first position is tried.
			String myToken = myTokens.get(m);
			while (y < yrTokens.size()) {
				String yrToken = yrTokens.get(y);
				MatchRelation res = hasMatchRelation(myToken, yrToken);
				if (res != MatchRelation.DISJOINT) {
					break;
				}
				y++;
			}
			if (y==yrTokens.size()) {
				return false; // never found matching token
			}
			// The aligned pair is stepped past without reading its relation, so it never sets
			// isMoreGeneral by itself.
			m++; y++;
		}
		// for rest of tokens, 
		while (m < nbTokens && y < yrTokens.size()) {
			String myToken = myTokens.get(m);
			String yrToken = yrTokens.get(y);
			if (yrToken.equals("*")) {
				if (!myToken.equals("*")) 
					// no more matches
					return false;
			} else if (myToken.equals("*")) {
				if (!yrToken.equals("*")) {
					isMoreGeneral = true;
					return true;
				}
			} else {
				MatchRelation res = hasMatchRelation(myToken, yrToken);
				if (res == MatchRelation.DISJOINT) {
					return false;
				}
				boolean tokenIsMoreGeneral = (res == MatchRelation.INCLUDES);
				if (!isMoreGeneral) isMoreGeneral = tokenIsMoreGeneral;
			}
			m++; y++;
		}
		// Leftover tokens in the other form cannot be covered, so the result is false; a leftover
		// here is accepted only when the next one is "*", which can stand for no words, so "apple
		// *" against "apple" gives true.
		if (y < yrTokens.size()) {
			return false;
		} else if (m < myTokens.size()) {
			if (!myTokens.get(m).equals("*")) {
				return false;
			} else {
				isMoreGeneral = true;
			}
		}
		return isMoreGeneral;
	}


	/**
	 * Copies pWord into pStripped without a '*' at its first or last position and reports where
	 * those were; interior stars are kept. "*pp*" gives "pp" and BOTH, "apple*" gives "apple" and
	 * RIGHT, and a bare "*" gives an empty core with LEFT, since its only character counts as the
	 * first.
	 */
	private static AStar stripAStar(String pWord, StringBuilder pStripped)
	{
		AStar astar = AStar.NEITHER;
		for (int i=0; i<pWord.length(); i++)
		{
			char c = pWord.charAt(i);
			if (c=='*') 
			{
				if (i==0) 
				{
					astar = AStar.LEFT;
				} else if (i==pWord.length()-1) 
				{
					astar = (astar==AStar.LEFT) ? AStar.BOTH : AStar.RIGHT;
				} else {
					pStripped.append(c);
				}
			} else 
			{
				pStripped.append(c);
			}
		}
		return astar;
	}

	/**
	 * A token that is exactly "*" is a word star; "apple*" or "*pp*" are affix-starred words
	 * instead.
	 */
	private static boolean isWStar(String pWord)
	{	
		return pWord.equals("*");
	}


	/**
	 * Compares two raw forms without the identical-form shortcut, starting from a null relation,
	 * so two empty token lists return null.
	 */
	static MatchRelation hasMatchRelation2_test(String pWildcard1, String pWildcard2)
	{
		return hasMatchRelation(0, MorphoUtils.tokenize(pWildcard1), 0, MorphoUtils.tokenize(pWildcard2), null);
	}

	/**
	 * Identical forms return EQUALS before tokenizing; otherwise this form is the first side, so
	 * INCLUDES means this form is the more general one.
	 */
	public MatchRelation hasMatchRelation(WildcardTermDescriptor pOtherWildCard)
	{
		String sMyForm = getForm();
		String sOtherForm = pOtherWildCard.getForm();
		if (sMyForm.equals(sOtherForm)) return MatchRelation.EQUALS;
		return hasMatchRelation(0, MorphoUtils.tokenize(sMyForm), 0, MorphoUtils.tokenize(sOtherForm), null);
	}

	/**
	 * This and the next three predicates each recompute hasMatchRelation and test it for a single
	 * value.
	 */
	public boolean isMoreGeneralThan(WildcardTermDescriptor pOtherWildCard)
	{
		return hasMatchRelation(pOtherWildCard)==MatchRelation.INCLUDES;
	}

	public boolean isLessGeneralThan(WildcardTermDescriptor pOtherWildCard)
	{
		return hasMatchRelation(pOtherWildCard)==MatchRelation.INCLUDED_BY;
	}

	public boolean isDisjointFrom(WildcardTermDescriptor pOtherWildCard)
	{
		return hasMatchRelation(pOtherWildCard)==MatchRelation.DISJOINT;
	}

	public boolean isOverlappingWith(WildcardTermDescriptor pOtherWildCard)
	{
		return hasMatchRelation(pOtherWildCard)==MatchRelation.OVERLAPS;
	}


	/**
	 * Walks both token lists in step, folding each step's relation into pCurrentRel and stopping
	 * at the first DISJOINT. A "*" facing a word is resolved by jumping the other list to the
	 * first token not DISJOINT from the token after the star; only that position is tried, whereas
	 * matches keeps searching. "* pie" against "apple pie" skips "apple", pairs "pie" with "pie"
	 * as EQUALS, and returns INCLUDES.
	 */
	private static MatchRelation hasMatchRelation(int i, List<String> pWild1Tokens, int j, List<String> pWild2Tokens, MatchRelation pCurrentRel)
	{
		// The accumulated relation is null only when both lists were empty from the start.
		if (i==pWild1Tokens.size() && j==pWild2Tokens.size())
		{
			return pCurrentRel; // may be null
		}else if (i==pWild1Tokens.size())
		{
			// With the first list used up, only the second list's next token is inspected: a "*"
			// there makes the second side the more general.
			if (isWStar(pWild2Tokens.get(j))) 
			{
				return updateRelation(pCurrentRel,MatchRelation.INCLUDED_BY);
			}else
			{
				return MatchRelation.DISJOINT;
			}
		} else if (j==pWild2Tokens.size())
		{
			// Mirror case: leftover tokens in the first list need a "*" next, which makes the
			// first side the more general.
			if (isWStar(pWild1Tokens.get(i))) 
			{
				return updateRelation(pCurrentRel, MatchRelation.INCLUDES);
			}else
			{
				return MatchRelation.DISJOINT;
			}
		}
		String token1 = pWild1Tokens.get(i);
		String token2 = pWild2Tokens.get(j);
		if (isWStar(token1))
		{
			if (isWStar(token2)) 
			{
				// Two stars in step cover the same words, so EQUALS leaves the relation unchanged.
				return hasMatchRelation(i+1, pWild1Tokens, j+1, pWild2Tokens, updateRelation(pCurrentRel, MatchRelation.EQUALS));
			}else if (i+1==pWild1Tokens.size())
			{
				// A trailing star on the first side absorbs everything left in the second, so the
				// remaining tokens are not read.
				return updateRelation(pCurrentRel, MatchRelation.INCLUDES);
			}else
			{	
				// find first token1[i+1] matching some token in expression2  starting from [j]
				int nextJ = findFirstMatch(pWild1Tokens.get(i+1), j, pWild2Tokens);
				// No token in the rest of the second list fits the word after the star, so nothing
				// can line up.
				if (nextJ < 0) return MatchRelation.DISJOINT;
				return hasMatchRelation(i+1, pWild1Tokens, nextJ, pWild2Tokens, updateRelation(pCurrentRel, MatchRelation.INCLUDES));
			}
		}else {
			if (isWStar(token2))
			{
				if (j+1==pWild2Tokens.size())
				{
					return updateRelation(pCurrentRel,MatchRelation.INCLUDED_BY);
				}else {
					// find first token2[j+1] matching some token in expression1  starting from [i]
					int nextI = findFirstMatch(pWild2Tokens.get(j+1), i, pWild1Tokens);
					if (nextI < 0) return MatchRelation.DISJOINT;
					return hasMatchRelation(nextI, pWild1Tokens, j+1, pWild2Tokens, updateRelation(pCurrentRel, MatchRelation.INCLUDED_BY));
				}
			}else
			{
				// neither is starred; both non-null
				MatchRelation currRel = hasMatchRelation(token1,token2);
				// A DISJOINT word pair ends the walk; otherwise, e.g. "apple*" against "apples"
				// gives INCLUDES, which after an earlier INCLUDED_BY merges into OVERLAPS.
				if (currRel == MatchRelation.DISJOINT)
					return currRel;
				pCurrentRel = updateRelation(pCurrentRel, currRel);
				return hasMatchRelation(i+1, pWild1Tokens, j+1, pWild2Tokens, pCurrentRel);
			}
		}
	}

	/**
	 * Tests whether a term's tokens are covered by this pattern; unlike hasMatchRelation it
	 * backtracks over where each star ends.
	 */
	public boolean matches(LeadTerm pTerm)
	{
		List<String> wildTerms = MorphoUtils.tokenize(getForm());
		List<String> termTerms = MorphoUtils.tokenize(pTerm.getForm());
		return matches(0, wildTerms, 0, termTerms);
	}

	static boolean matches_test(String pWildTerm, String pTermTerm)
	{
		return matches(0, MorphoUtils.tokenize(pWildTerm), 0, MorphoUtils.tokenize(pTermTerm));
	}

	/**
	 * Each "*" stands for zero or more words, and every other pattern token must INCLUDE or EQUAL
	 * the term word it is paired with. "* apple*" against "crab apples" skips "crab" and "apple*"
	 * INCLUDES "apples", giving true; "* apple" fails there because "apple" is DISJOINT from
	 * "apples".
	 */
	private static boolean matches(int i, List<String> pWildcardTokens, int j, List<String> pTermTokens)
	{
		if (i==pWildcardTokens.size() && j==pTermTokens.size())
			return true;
		else if (i==pWildcardTokens.size())
			return false;
		else if (j==pTermTokens.size())
		{
			// When the term is used up, the rest of the pattern still matches only if every
			// remaining token is "*", each matching no words, as in "apple *" against "apple".
			return isWStar(pWildcardTokens.get(i)) && matches(i+1, pWildcardTokens, j, pTermTokens);
		}
		String token1 = pWildcardTokens.get(i);
		String token2 = pTermTokens.get(j);
		if (isWStar(token1))
		{
			if (i+1==pWildcardTokens.size())
			{
				return true;
			}else
			{	
				// find first token1[i+1] which matches some token2 starting from [j]
				int nextJ = findFirstMatch(pWildcardTokens.get(i+1), j, pTermTokens);
				// findFirstMatch also returns positions whose relation is INCLUDED_BY or OVERLAPS,
				// which the recursive call then rejects, so the loop retries from the next
				// position until one leads to a full match or none is left.
				while (nextJ >= 0)
				{
					if (matches(i+1, pWildcardTokens, nextJ, pTermTokens))
						return true;
					nextJ = findFirstMatch(pWildcardTokens.get(i+1), nextJ+1, pTermTokens);
				}
				return false;
			}
		} else 
		{
			MatchRelation currRel = hasMatchRelation(token1,token2);
			// INCLUDED_BY is refused here because it would mean the term word is broader than the
			// pattern word.
			if (currRel==MatchRelation.INCLUDES || currRel == MatchRelation.EQUALS)
			{
				return matches(i+1, pWildcardTokens, j+1, pTermTokens);
			}else return false;
		}
	}

	/**
	 * DISJOINT always wins, a null start takes the new value, EQUALS is neutral on either side, a
	 * repeat keeps the value, and any other mix, such as INCLUDES then INCLUDED_BY, becomes
	 * OVERLAPS.
	 */
	private static MatchRelation updateRelation(MatchRelation pCurrentRel, MatchRelation pMutatedRel)
	{
		if (pMutatedRel == MatchRelation.DISJOINT)  return pMutatedRel; // finished
		if (pCurrentRel == null) 
			return pMutatedRel;
		if (pMutatedRel == pCurrentRel || pMutatedRel == MatchRelation.EQUALS) return pCurrentRel;
		else if (pCurrentRel == MatchRelation.EQUALS) return pMutatedRel;
		else return MatchRelation.OVERLAPS; //MORE_GENERAL / LESS_GENERAL

	}

	/**
	 * Returns the first index from j on whose token is not DISJOINT from pWildToken, or -1, also
	 * at once when j is already at or past the end; callers decide whether that relation suffices.
	 */
	private static int findFirstMatch(String pWildToken, int j, List<String> pTermTokens)
	{
		while (j < pTermTokens.size())
		{
			String tjplus1 = pTermTokens.get(j);
			MatchRelation res = hasMatchRelation(pWildToken, tjplus1);
			if (res != MatchRelation.DISJOINT)
			{	
				return j;
			}
			j = j+1;
		}
		return -1;
	}

	/**
	 * Compares the cores left by stripAStar: a right star means a prefix test, a left star a
	 * suffix test, and stars on both sides a substring test. "apple*" against "applesauce" is
	 * INCLUDES and "*pie" against "pie*" is OVERLAPS because their cores are equal; pairs no
	 * branch handles, including two different unstarred words, fall through to DISJOINT.
	 */
	private static MatchRelation hasMatchRelation(String token1, String token2)
	{
		// Checked first so that two identical starred tokens such as "*pp*" are EQUALS rather than
		// INCLUDES.
		if (token1.equals(token2)) 
		{
			return MatchRelation.EQUALS;
		}
		StringBuilder strToken1 = new StringBuilder();
		StringBuilder strToken2 = new StringBuilder();
		AStar aStar1 = stripAStar(token1, strToken1);
		AStar aStar2 = stripAStar(token2, strToken2);
		String sToken1 = strToken1.toString();
		String sToken2 = strToken2.toString();
		// An unstarred first token can only be the narrower side; no branch in this block returns
		// INCLUDES.
		if (aStar1 == AStar.NEITHER) 
		{
			if (aStar2 ==AStar.RIGHT && sToken1.startsWith(sToken2))
			{
				return MatchRelation.INCLUDED_BY;
			} else if (aStar2 == AStar.LEFT && sToken1.endsWith(sToken2))
			{
				return MatchRelation.INCLUDED_BY;
			}else if (aStar2 == AStar.BOTH && sToken1.contains(sToken2))
			{
				return MatchRelation.INCLUDED_BY;
			}
		}
		if (aStar1 == AStar.RIGHT)
		{
			if (aStar2== AStar.NEITHER && sToken2.startsWith(sToken1))
			{
				return MatchRelation.INCLUDES;
			} else if (aStar2 == AStar.RIGHT)
			{
				if (sToken2.startsWith(sToken1))
				{
					return MatchRelation.INCLUDES;
				} else if (sToken1.startsWith(sToken2))
				{
					return MatchRelation.INCLUDED_BY;
				}
			} else if (aStar2 == AStar.LEFT)
			{
				if (sToken1.equals(sToken2))		// can never be more general
				{
					return MatchRelation.OVERLAPS;
				}
			} else if (aStar2==AStar.BOTH && sToken1.contains(sToken2))
			{
				return MatchRelation.INCLUDED_BY;
			}
		}  else if (aStar1 == AStar.LEFT)
		{
			if (aStar2==AStar.NEITHER && sToken2.endsWith(sToken1))
			{
				return MatchRelation.INCLUDES;
			} else if (aStar2 == AStar.RIGHT)
			{
				if (sToken1.equals(sToken2))		// can never be more general
				{
					return MatchRelation.OVERLAPS;
				}
			} else if (aStar2 == AStar.LEFT)
			{
				if (sToken2.endsWith(sToken1))			// more general
				{
					return MatchRelation.INCLUDES;
				} else if (sToken1.endsWith(sToken2))
				{
					return MatchRelation.INCLUDED_BY;
				}
			} else if (aStar2==AStar.BOTH && sToken1.contains(sToken2))
			{
				return MatchRelation.INCLUDED_BY;
			}

		} else if (aStar1 == AStar.BOTH) // LEFT+RIGHT 
		{
			// With stars on both sides, containing the other core is enough for INCLUDES whatever
			// stars the other token has, e.g. "*pp*" against "apple".
			if (sToken2.contains(sToken1))
			{
				// no potential for being more specific
				return MatchRelation.INCLUDES;
			} else if (aStar2 == AStar.RIGHT && sToken1.startsWith(sToken2))
			{
				return MatchRelation.OVERLAPS;
			} else if (aStar2 == AStar.LEFT && sToken1.endsWith(sToken2))
			{
				return MatchRelation.OVERLAPS;
			} else if (aStar2==AStar.BOTH && sToken1.contains(sToken2))
			{
				return MatchRelation.INCLUDED_BY;
			} else
			{
				return MatchRelation.DISJOINT;
			}
		}
		return MatchRelation.DISJOINT;
	}

	/**
	 * Compares this WildcardTermDescriptor with pOtherWildCard and returns TRUE
	 * iff this term descriptor should be strictly more general than pOtherWildCard.
	 * 
	 * This predicate is defined to be false if the other wildcard does not satisfy 
	 * all of the additional constraints imposed by the this wildcard.
	 * @param pOtherWildCard
	 * @return true iff this wildcard should be strictly more general than pOtherWildCard
	 */
	private boolean wildcard_isMoreGeneralThan_v16(WildcardTermDescriptor pOtherWildCard)
	{
		String sThisForm = getForm();	
		String sThatForm = pOtherWildCard.getForm();
		if (sThisForm==sThatForm)
			return false;// identical
		// this contains only the "meat" of the wildcardTerm
		String sThisFormStripped = getStarFreeForm();
		// The core comes from the plain term when the three-argument constructor stored one, else
		// it is recovered from the form.
		if (sThisFormStripped == null)
		{
			sThisFormStripped = wildcard_strip();
		}
		// if sThisWildCardFormStripped does not occur in pOtherWildCard
		//	then this wildcard should be no more general than the other
		int posStartThisFormStripped = sThatForm.indexOf(sThisFormStripped);
		// The core must occur verbatim in the other form; the first occurrence found by indexOf
		// fixes the start and end positions used below.
		if (posStartThisFormStripped<0) return false;
		int posEndThisFormStripped = posStartThisFormStripped + sThisFormStripped.length();
		// thisFormStripped must match a portion of thatForm
		int posPrefix = 0;
		if (pOtherWildCard.isWStarredLeft()) 
		{
			if (!isWStarredLeft())
			{
				return false;
			}
			posPrefix += 2;	// prefix matches '* ' pattern
		}
		if (pOtherWildCard.isAStarredLeft()) 
		{
			if (!isAStarredLeft())
			{
				return false;
			}
			posStartThisFormStripped--;
		}
		assert(posPrefix<=posStartThisFormStripped);
		// Text of the other form left between its prefix and the core must be covered here: a
		// blank just before the core means a word gap needing a word star, any other character a
		// partial word needing an affix star.
		if (posPrefix < posStartThisFormStripped)  
		{
			// there's a gap between prefix and thisFormStripped
			char c = sThatForm.charAt(posStartThisFormStripped-1);
			if (c==' ') 
			{
				// this wildcard must be word-starred on the left
				if (!isWStarredLeft())
					return false;	// other wildcard is not compatible
			} else
			{
				if (!isAStarredLeft())
					return false; // other wildcard is not compatible
			}
		}

		// thisFormStripped must match a portion of thatForm
		int posEndSuffix = sThatForm.length();
		if (pOtherWildCard.isWStarredRight()) 
		{
			if (!isWStarredRight())
			{
				return false;
			}
			posEndSuffix -= 2;	// suffix matches ' *' pattern
		}
		if (pOtherWildCard.isAStarredRight()) 
		{
			if (!isAStarredRight() && !isWStarredRight())
			{
				return false;
			}
			posEndThisFormStripped++;
		}
		assert(posEndSuffix>=posEndThisFormStripped);
		if (posEndSuffix>posEndThisFormStripped)  
		{
			// there's a gap between thisFormStripped and suffix
			char c = sThatForm.charAt(posEndThisFormStripped);
			if (c==' ') 
			{
				// require a wildcard * 
				if (!isWStarredRight())
					return false;		// other wildcard is not compatible			
			} else
			{
				if (!isAStarredLeft())
					return false; // other wildcard is not compatible
			}
		}
		// this is STRICTLY more general than pOtherWildCard
		return true; 
	}



	/**
	 * Compares each unordered pair once and marks the narrower member of any INCLUDES or
	 * INCLUDED_BY pair; EQUALS, OVERLAPS and DISJOINT pairs keep both. With {"* apple *", "apple
	 * *"} the first INCLUDES the second, leaving only "* apple *"; an empty or one-element input
	 * comes back as a new equal set.
	 */
	public static Set<WildcardTermDescriptor> findMostGeneralDescriptors(Set<WildcardTermDescriptor> wcts, Language language) {
		Set<WildcardTermDescriptor>  lowers = new HashSet<WildcardTermDescriptor>();

		List<WildcardTermDescriptor> wctl = new ArrayList<WildcardTermDescriptor>(wcts);
		// The outer bound stops before the last element, which has no later partner; for an empty
		// list it is -1, so no pass runs.
		for (int i=0; i < wctl.size() - 1; i++) {
			WildcardTermDescriptor wcti = wctl.get(i);
			for (int j=i+1; j < wctl.size(); j++) {
				WildcardTermDescriptor wctj = wctl.get(j);
				MatchRelation res = wcti.hasMatchRelation(wctj);
				if (res == MatchRelation.INCLUDES) {
					lowers.add(wctj);
				} else if (res == MatchRelation.INCLUDED_BY) {
					lowers.add(wcti);
				}
			}
		}
		// Built from the input so the caller's set is left unchanged; removal relies on the
		// descriptors' equals and hashCode.
		Set<WildcardTermDescriptor>  result = new HashSet<WildcardTermDescriptor>(wcts);
		result.removeAll(lowers);
		assert(!result.isEmpty() || wcts.isEmpty());
		return result;
	}

	/**
	 * A descriptor counts as an upper bound when no other descriptor in the set is more general by
	 * wildcard_isMoreGeneralThan_V17 with Language.en; otherwise the first more general one met
	 * during iteration is recorded as its bound.
	 */
	public static  void findMostGeneralDescriptors_v16(Set<WildcardTermDescriptor> generalizations)
	{
		// Structure to hold each "generalization" and its "upper bound"
		Set<WildcardTermDescriptor>  upperBoundWildCards = new HashSet<WildcardTermDescriptor>();
		Map<LeadTerm,LeadTerm> wildcard2upperBound = new HashMap<LeadTerm,LeadTerm>();

		// compute the upper bounds (if any) for each wildcard generalization
		for (WildcardTermDescriptor generalizedTerm : generalizations) 
		{
			boolean bIsUpperBound = true;// to be tested
			for (WildcardTermDescriptor otherGeneralizedTerm : generalizations) 
			{
				if (generalizedTerm == otherGeneralizedTerm) 
				{
					continue;	// skip self
				}
				if (otherGeneralizedTerm.wildcard_isMoreGeneralThan_V17(generalizedTerm, Language.en)) 
				{
					bIsUpperBound = false;
					wildcard2upperBound.put(generalizedTerm, otherGeneralizedTerm);
					break;
				}
			}
			if (bIsUpperBound)
			{
				upperBoundWildCards.add(generalizedTerm);
			}
		}
	}

	/**
	 * Not implemented; always returns null.
	 */
	public static Map<WildcardTermDescriptor,WildcardTermDescriptor> mapToUpperBounds(Set<WildcardTermDescriptor> paUpperBounds) {
		return null;
	}



	/**
	 * Builds descriptors through a TermGraph's getOrCreate, from a raw form and from plain terms
	 * with star placements, then prints each predicate's result beside the value expected in its
	 * label; nothing compares the two automatically.
	 */
	public static void main(String[] args) {
		TermGraph tg = new TermGraph();
		WildcardTermDescriptors wtds = tg.getTermDescriptors();
		WildcardTermDescriptor apple_pieASTAR = wtds.getOrCreate("apple pie*");
		WildcardTermDescriptor apple_WSTAR = wtds.getOrCreate("apple",AStar.NEITHER, WStar.RIGHT);
		WildcardTermDescriptor WSTAR_apple_WSTAR = wtds.getOrCreate("apple",AStar.NEITHER, WStar.BOTH);
		WildcardTermDescriptor WSTAR_apple_pieASTAR = wtds.getOrCreate("apple pie",AStar.RIGHT, WStar.LEFT);
		WildcardTermDescriptor apple_pie = wtds.getOrCreate("apple pie",AStar.NEITHER, WStar.NEITHER);
		WildcardTermDescriptor WSTAR_apple = wtds.getOrCreate("apple",AStar.NEITHER, WStar.LEFT);
		WildcardTermDescriptor ASTAR_apple = wtds.getOrCreate("apple",AStar.LEFT, WStar.NEITHER);
		WildcardTermDescriptor apple_ASTAR = wtds.getOrCreate("apple",AStar.RIGHT, WStar.NEITHER);
		WildcardTermDescriptor ASTAR_apple_ASTAR = wtds.getOrCreate("apple",AStar.BOTH, WStar.NEITHER);
		WildcardTermDescriptor ASTAR_p_ASTAR = wtds.getOrCreate("p",AStar.BOTH, WStar.NEITHER);
		WildcardTermDescriptor WSTAR_ASTAR_apple = wtds.getOrCreate("apple",AStar.LEFT, WStar.LEFT);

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
		for (WildcardTermDescriptor wt : wtl) {
			System.out.println(wt.getForm());
		}

		System.out.println("PREDICATE X is more general than Y  Expect TRUE");							
		System.out.println(WSTAR_apple_pieASTAR + " is more general than " +apple_pieASTAR + " ? " + WSTAR_apple_pieASTAR.isMoreGeneralThan(apple_pieASTAR));
		System.out.println(WSTAR_apple_WSTAR + " is more general than " +apple_pieASTAR + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(apple_pieASTAR));
		System.out.println(WSTAR_apple_WSTAR + " is more general than " +apple_pie + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(apple_pie));
		System.out.println(WSTAR_apple_WSTAR + " is more general than " +apple_WSTAR + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(apple_WSTAR));
		System.out.println(WSTAR_apple_WSTAR + " is more general than " +WSTAR_apple + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(WSTAR_apple));
		System.out.println(ASTAR_apple_ASTAR + " is more general than " +ASTAR_apple + " ? " + ASTAR_apple_ASTAR.isMoreGeneralThan(ASTAR_apple));
		System.out.println(ASTAR_apple_ASTAR + " is more general than " +apple_ASTAR + " ? " + ASTAR_apple_ASTAR.isMoreGeneralThan(apple_ASTAR));
		System.out.println(ASTAR_p_ASTAR + " is more general than " +ASTAR_apple_ASTAR + " ? " + ASTAR_p_ASTAR.isMoreGeneralThan(ASTAR_apple_ASTAR));
		System.out.println(WSTAR_ASTAR_apple + " is more general than " +ASTAR_apple + " ? " + WSTAR_ASTAR_apple.isMoreGeneralThan(ASTAR_apple));
		System.out.println("PREDICATE X is more general than Y  Expect FALSE");							
		System.out.println(apple_pieASTAR + " is more general than " +WSTAR_apple_pieASTAR + " ? " + apple_pieASTAR.isMoreGeneralThan(WSTAR_apple_pieASTAR));
		System.out.println(apple_pieASTAR + " is more general than " +WSTAR_apple_WSTAR + " ? " + apple_pieASTAR.isMoreGeneralThan(WSTAR_apple_WSTAR));
		System.out.println(WSTAR_apple + " is more general than " +apple_WSTAR + " ? " + WSTAR_apple.isMoreGeneralThan(apple_WSTAR));
		System.out.println(WSTAR_apple_WSTAR + " is more general than " +WSTAR_apple_WSTAR + " ? " + WSTAR_apple_WSTAR.isMoreGeneralThan(WSTAR_apple_WSTAR));
		System.out.println(apple_ASTAR + " is more general than " +ASTAR_apple + " ? " + apple_ASTAR.isMoreGeneralThan(ASTAR_apple));
		System.out.println(ASTAR_apple + " is more general than " +apple_ASTAR + " ? " + ASTAR_apple.isMoreGeneralThan(apple_ASTAR));

		Set<WildcardTermDescriptor> wts = new HashSet<WildcardTermDescriptor>(wtl);
		System.out.println("MOST GENERAL in :" + wts);
		System.out.println("\t" + findMostGeneralDescriptors(wts, en));

		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("* apple *", "apple *"));
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("apple* pie*", "apple pie"));
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("apple* pie *", "apple pie"));
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("* pie", "apple pie"));
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("* pie", "apple* pie"));
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("* pie *", "apple pie")); 
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("* apple pie","apple pie"));
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("*","apple pie"));
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("* apple *", "apple *"));
		System.out.println("Match: expect INCLUDES " + hasMatchRelation2_test("* apple *", "* apple"));
		System.out.println("Match (infix): expect INCLUDES " + hasMatchRelation2_test("* apple * maker", "apple pie maker"));
		System.out.println("Match (infix): expect INCLUDES " + hasMatchRelation2_test("apple * maker", "apple pie filling maker"));
		System.out.println("Match (infix): expect INCLUDES " + hasMatchRelation2_test("* apple * pie *", "* apple pie *"));
		System.out.println("Match: expect INCLUDED_BY " + hasMatchRelation2_test("apple pie", "apple pie*"));
		System.out.println("Match: expect INCLUDED_BY " + hasMatchRelation2_test("pie", "* pie"));
		System.out.println("Match: expect INCLUDED_BY " + hasMatchRelation2_test("apple pie", "*"));
		System.out.println("Match: expect INCLUDED_BY " + hasMatchRelation2_test("apple pie", "*apple *"));
		System.out.println("Match: expect INCLUDED_BY " + hasMatchRelation2_test("* apple ", "* apple *"));
		System.out.println("Match: expect INCLUDES_BY " + hasMatchRelation2_test("apple *", "* apple *"));
		System.out.println("Match (infix): expect INCLUDES_BY " + hasMatchRelation2_test("hot apple pie* dessert *", "* *apple * dessert *"));
		System.out.println("Match: expect OVERLAPS " + hasMatchRelation2_test("*pie", "pie*"));
		System.out.println("Match: expect OVERLAPS " + hasMatchRelation2_test("apple pie*", "*apple pie"));
		System.out.println("Match: expect OVERLAPS " + hasMatchRelation2_test("* pie", "pie *"));
		System.out.println("Match: expect OVERLAPS " + hasMatchRelation2_test("* pie*","*pie *"));
		System.out.println("Match: expect OVERLAPS " + hasMatchRelation2_test("* pie*","apple *pie"));
		System.out.println("Match (infix): expect OVERLAPS " + hasMatchRelation2_test("* apple * maker","apple* pie maker *"));
		System.out.println("Match: expect DISJOINT " + hasMatchRelation2_test("apple pie","apple cart"));
		System.out.println("Match: expect EQUALS " + hasMatchRelation2_test("* pie","* pie"));

		System.out.println("Match term; expect TRUE " + matches_test("* apple*","crab apples"));
		System.out.println("Match term; expect TRUE " + matches_test("* apple*","apple"));
		System.out.println("Match term; expect TRUE " + matches_test("* apple* *","apple pie"));
		System.out.println("Match term; expect TRUE " + matches_test("*apple*","crabapples"));
		System.out.println("Match term; expect TRUE " + matches_test("* apple *"," crab apple"));
		System.out.println("Match term; expect TRUE " + matches_test("* apple *","hot apple pie"));
		System.out.println("Match term; expect TRUE " + matches_test("* apple pie *","hot apple pie"));
		System.out.println("Match term; expect TRUE " + matches_test("* apple * makers *","traditional apple pie makers"));
		System.out.println("Match term; expect TRUE " + matches_test("*","apple pie makers"));
		System.out.println("Match term; expect TRUE " + matches_test("*pp* *","apple pie makers"));
		System.out.println("Match term; expect TRUE " + matches_test("* *pp* *","apple pie makers"));
		System.out.println("Match term; expect FALSE " + matches_test("* apple","crab apples"));
		System.out.println("Match term; expect FALSE " + matches_test("* *apple","apples"));		
		System.out.println("Match term; expect FALSE " + matches_test("apple","apple pie"));
		System.out.println("Match term; expect FALSE " + matches_test("apple *","crab apple"));
		System.out.println("Match term; expect FALSE " + matches_test("apple","apple pie"));
		System.out.println("Match term; expect FALSE " + matches_test("apple * maker","apple suppliers"));
		System.out.println("Match term; expect FALSE " + matches_test("*pp* ","apple pie makers"));
	}
}

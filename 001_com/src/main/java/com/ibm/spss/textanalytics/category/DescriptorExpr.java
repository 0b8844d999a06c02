package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryDescription;
import com.ibm.spss.textanalytics.utils.XMLUtils;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * A parsed category descriptor or rule (see {@link DescriptorParser}): an n-ary tree whose leaves are terms
 * (possibly wildcards, e.g. "* word*") and types (&lt;type&gt;), and whose nodes are & | ! + and [...] (TL).
 * toString() gives back a form that the parser reads into an equal tree, e.g. "a|b&lt;T&gt;" or "[a+!(b|c)]".
 */
public class DescriptorExpr {

	public enum ExprType {
		TERM, TYPE, AND, OR, NOT, SEQUENCE, TL
	}

	// a '+' that is not escaped: the TL (sequence) operator
	private static final Pattern TL_OP = Pattern.compile("(?<!\\\\)\\+");

	private ExprType kind;
	/** Term form (as parsed, escapes kept) or type name; null for the other kinds. */
	String value;
	private List<DescriptorExpr> expressions = new ArrayList<DescriptorExpr>();

	/**
	 * Creates a leaf.
	 * @throws DescriptorParseException for an empty term or a type name with a wildcard
	 */
	public DescriptorExpr(ExprType kind, String value) throws DescriptorParseException {
		this.kind = kind;
		if (kind == ExprType.TERM && value.trim().isEmpty())
			throw new DescriptorParseException("Empty term");
		if (kind == ExprType.TYPE && value.contains("*"))
			throw new DescriptorParseException("Typename cannot contain wildcards: " + value);
		if (kind == ExprType.TERM || kind == ExprType.TYPE)
			this.value = value;
	}

	public DescriptorExpr(ExprType kind, List<DescriptorExpr> expressions) {
		this.kind = kind;
		this.expressions.addAll(expressions);
	}

	/**
	 * Creates a node on one (right == null, for NOT and TL) or two operands; an operand of the same
	 * AND, OR or SEQUENCE kind is merged, so that a|b|c gives one OR with 3 expressions.
	 */
	public DescriptorExpr(ExprType kind, DescriptorExpr left, DescriptorExpr right) {
		this.kind = kind;
		for (DescriptorExpr e : new DescriptorExpr[] { left, right }) {
			if (e == null)
				continue;
			if (e.kind == kind && kind != ExprType.NOT && kind != ExprType.TL)
				expressions.addAll(e.expressions);
			else
				expressions.add(e);
		}
	}

	private DescriptorExpr(ExprType kind) {
		this.kind = kind;
	}

	public static DescriptorExpr createExpr(ExprType kind) {
		return new DescriptorExpr(kind);
	}

	/** Creates the term descriptor of a raw term form, its operator chars backslashed. */
	public static DescriptorExpr createTermExpr(String term) {
		DescriptorExpr expr = new DescriptorExpr(ExprType.TERM);
		expr.value = backslashOperatorChars(term);
		return expr;
	}

	//================================== STRING HELPERS ==================================//

	public static String wrapWithSquareBrackets(String s) {
		return "[" + s + "]";
	}

	public static String removeSquareBrackets(String s) {
		return s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
	}

	public static String wrapWithAngleBrackets(String typeName) {
		return "<" + typeName + ">";
	}

	/** Backslashes the chars that the parser reads as operators, so that the term is taken literally. */
	public static String backslashOperatorChars(String term) {
		return term.replaceAll("([&|!()\\[\\]+])", "\\\\$1");
	}

	/**
	 * Backslashes the parentheses that belong to a term, e.g. "apple (fruit) & pie" gives "apple \(fruit\) & pie":
	 * a '(' is a grouping one only at the start or after an operator or another grouping '('.
	 */
	public static String backslashParentheses(String form) {
		StringBuilder sb = new StringBuilder(form.length() + 4);
		Deque<Boolean> escapedOpenings = new ArrayDeque<Boolean>();
		char previous = 0; // previous non blank char, 'a' standing for term text
		for (int i = 0; i < form.length(); i++) {
			char c = form.charAt(i);
			boolean escape = false;
			if (c == '\\' && i + 1 < form.length()) {
				sb.append(c).append(form.charAt(++i));
				previous = 'a';
				continue;
			}
			if (c == '(') {
				escape = previous != 0 && "&|!([+".indexOf(previous) < 0;
				escapedOpenings.push(escape);
			}
			else if (c == ')')
				escape = !escapedOpenings.isEmpty() && escapedOpenings.pop();
			if (escape)
				sb.append('\\');
			sb.append(c);
			if (c != ' ')
				previous = escape ? 'a' : c;
		}
		return sb.toString();
	}

	/** @return true if the term form holds an unescaped TL operator '+' (e.g. "juice+need more") */
	public static boolean containsTLop(String term) {
		return TL_OP.matcher(term).find();
	}

	/** "a_+_b" (term pattern as indexed) gives "[a+b]"; a one slot pattern "a" gives "[a+.]". */
	public static String luceneTermPatternToNormalForm(String termPattern) {
		return patternToNormalForm(Arrays.asList(termPattern.split(TLAInfo.TERM_SEPARATOR_RE)), "", "", ".");
	}

	/** "T1_+_T2" (type pattern as indexed) gives "[&lt;T1&gt;+&lt;T2&gt;]"; "T1" gives "[&lt;T1&gt;+&lt;&gt;]". */
	public static String luceneTypePatternToNormalForm(String typePattern) {
		return luceneTypePatternToNormalForm(Arrays.asList(typePattern.split(TLAInfo.TYPE_SEPARATOR_RE)));
	}

	public static String luceneTypePatternToNormalForm(List<String> types) {
		return patternToNormalForm(types, "<", ">", "<>");
	}

	private static String patternToNormalForm(List<String> slots, String open, String close, String nullSlot) {
		StringJoiner sj = new StringJoiner("+", "[", "]");
		for (String slot : slots)
			sj.add(slot == null || slot.equals("null") ? nullSlot : open + slot + close);
		if (slots.size() == 1)
			sj.add(nullSlot);
		return sj.toString();
	}

	/** The reverse of luceneTermPatternToNormalForm: "[a+b]" gives "a_+_b", "[a+.]" gives "a". */
	public static String normalFormTermPatternToLuceneForm(String termPattern) {
		List<String> slots = new ArrayList<String>();
		for (String slot : TL_OP.split(removeSquareBrackets(termPattern)))
			slots.add(unescape(slot.trim()));
		while (slots.size() > 1 && slots.get(slots.size() - 1).equals("."))
			slots.remove(slots.size() - 1);
		return String.join(TLAInfo.TERM_SEPARATOR, slots);
	}

	private static String unescape(String s) {
		return s.indexOf('\\') < 0 ? s : s.replaceAll("\\\\(.)", "$1");
	}

	//================================== KIND TESTS ==================================//

	public ExprType getKind() {
		return kind;
	}

	public boolean isTerm() {
		return kind == ExprType.TERM;
	}

	public boolean isType() {
		return kind == ExprType.TYPE;
	}

	public boolean isAND() {
		return kind == ExprType.AND;
	}

	public boolean isOR() {
		return kind == ExprType.OR;
	}

	public boolean isNOT() {
		return kind == ExprType.NOT;
	}

	public boolean isSEQ() {
		return kind == ExprType.SEQUENCE;
	}

	public boolean isTL() {
		return kind == ExprType.TL;
	}

	public boolean isLeaf() {
		return isTerm() || isType();
	}

	/** @return true for a node left without expressions (e.g. after removals) */
	public boolean isEmpty() {
		return !isLeaf() && expressions.isEmpty();
	}

	/** @return true for a TL on a single leaf, e.g. [a] */
	public boolean isSingletonTL() {
		return isTL() && expressions.size() == 1 && expressions.get(0).isLeaf();
	}

	/** @return true for a TL sequence of plain terms, e.g. [a+b] or [a+.] */
	public boolean isTermPattern() {
		return isTLSequenceOf(ExprType.TERM);
	}

	/** @return true for a TL sequence of types, e.g. [&lt;T1&gt;+&lt;T2&gt;] or [&lt;T1&gt;+&lt;&gt;] */
	public boolean isTypePattern() {
		return isTLSequenceOf(ExprType.TYPE);
	}

	private boolean isTLSequenceOf(ExprType leafKind) {
		if (!isTL() || expressions.size() != 1 || !expressions.get(0).isSEQ())
			return false;
		for (DescriptorExpr e : expressions.get(0).expressions)
			if (e.kind != leafKind || e.isWildCard())
				return false;
		return true;
	}

	/** @return true if this descriptor is a rule rather than a concept, type or pattern */
	public boolean isCategoryRule() {
		return toFlag() == DescriptorFlag.RULE;
	}

	public DescriptorFlag toFlag() {
		if (isTerm())
			return DescriptorFlag.CONCEPT;
		if (isType())
			return DescriptorFlag.TYPE;
		if (isTermPattern())
			return DescriptorFlag.CONCEPT_PATTERN;
		if (isTypePattern())
			return DescriptorFlag.TYPE_PATTERN;
		return DescriptorFlag.RULE;
	}

	/** @return true if this tree or a sub-tree is of the given kind */
	public boolean contains(ExprType type) {
		if (kind == type)
			return true;
		for (DescriptorExpr e : expressions)
			if (e.contains(type))
				return true;
		return false;
	}

	/** @return true if this tree or a sub-tree is equal to expr */
	public boolean contains(DescriptorExpr expr) {
		if (equals(expr))
			return true;
		for (DescriptorExpr e : expressions)
			if (e.contains(expr))
				return true;
		return false;
	}

	public boolean isSeqR() {
		return contains(ExprType.SEQUENCE);
	}

	/** @return true if there is a sequence with a slot that is not a leaf, e.g. [a+(b|c)] */
	public boolean isComplexSeqR() {
		if (isSEQ())
			for (DescriptorExpr e : expressions)
				if (!e.isLeaf())
					return true;
		for (DescriptorExpr e : expressions)
			if (e.isComplexSeqR())
				return true;
		return false;
	}

	/** @return true if there is neither an AND nor a NOT node */
	public boolean isAndNotFreeR() {
		return !contains(ExprType.AND) && !contains(ExprType.NOT);
	}

	//================================== WILDCARDS ==================================//
	// A wildcard term carries '*': "* " / " *" stand for any preceding / following words (WStar),
	// a '*' stuck to the form for any beginning / end of word (AStar), e.g. "* *ball" or "foot*".

	public boolean isWildCard() {
		return isTerm() && value.indexOf('*') >= 0;
	}

	public boolean isWStarSTART() {
		return isWildCard() && value.trim().startsWith("* ");
	}

	public boolean isWStarEND() {
		return isWildCard() && value.trim().endsWith(" *");
	}

	public boolean isAStarSTART() {
		return isWildCard() && withoutWStars().startsWith("*");
	}

	public boolean isAStarEND() {
		return isWildCard() && withoutWStars().endsWith("*");
	}

	private String withoutWStars() {
		String s = value.trim();
		if (s.startsWith("* "))
			s = s.substring(2).trim();
		if (s.endsWith(" *"))
			s = s.substring(0, s.length() - 2).trim();
		return s;
	}

	/** @return the form without its leading and trailing stars, e.g. "foot" for "* foot*" */
	public String getWildCardFreeForm() {
		String s = withoutWStars();
		int start = 0, end = s.length();
		while (start < end && s.charAt(start) == '*')
			start++;
		while (end > start && s.charAt(end - 1) == '*')
			end--;
		return s.substring(start, end).trim();
	}

	//================================== ACCESSORS ==================================//

	/** @return the term form or type name of a leaf, the descriptor string of any other node */
	public String getValue() {
		return isLeaf() ? value : toString();
	}

	public List<DescriptorExpr> getExpressions() {
		return expressions;
	}

	public DescriptorExpr getExpression(int i) {
		return expressions.get(i);
	}

	public DescriptorExpr getFirstExpression() {
		return expressions.isEmpty() ? null : expressions.get(0);
	}

	public int getNbExpressions() {
		return expressions.size();
	}

	public void addBranch(DescriptorExpr expr) {
		expressions.add(expr);
	}

	/** @return the expressions that are not leaves */
	public List<DescriptorExpr> getBranches() {
		List<DescriptorExpr> branches = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr e : expressions)
			if (!e.isLeaf())
				branches.add(e);
		return branches;
	}

	public DescriptorExpr getFirstBranch() {
		List<DescriptorExpr> branches = getBranches();
		return branches.isEmpty() ? null : branches.get(0);
	}

	/** @return this leaf, or the expressions that are leaves */
	public List<DescriptorExpr> getLeaves() {
		if (isLeaf())
			return new ArrayList<DescriptorExpr>(Arrays.asList(this));
		List<DescriptorExpr> leaves = new ArrayList<DescriptorExpr>(expressions);
		leaves.removeAll(getBranches());
		return leaves;
	}

	/** @return this term, or the expressions that are terms */
	public List<DescriptorExpr> getTerms(boolean includeWildCards) {
		return terms(getLeaves(), includeWildCards);
	}

	// all the leaves in order, except those under a NOT if nonNegatedOnly
	private List<DescriptorExpr> leavesR(List<DescriptorExpr> leaves, boolean nonNegatedOnly) {
		if (isLeaf())
			leaves.add(this);
		else if (!(nonNegatedOnly && isNOT()))
			for (DescriptorExpr e : expressions)
				e.leavesR(leaves, nonNegatedOnly);
		return leaves;
	}

	private static List<DescriptorExpr> terms(List<DescriptorExpr> leaves, boolean includeWildCards) {
		List<DescriptorExpr> terms = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr leaf : leaves)
			if (leaf.isTerm() && (includeWildCards || !leaf.isWildCard()))
				terms.add(leaf);
		return terms;
	}

	// the unescaped values of the leaves of the given kind
	private static List<String> forms(List<DescriptorExpr> leaves, ExprType leafKind) {
		List<String> forms = new ArrayList<String>();
		for (DescriptorExpr leaf : leaves)
			if (leaf.kind == leafKind)
				forms.add(unescape(leaf.value));
		return forms;
	}

	public List<DescriptorExpr> getTermsR(boolean includeWildCards) {
		return terms(leavesR(new ArrayList<DescriptorExpr>(), false), includeWildCards);
	}

	public List<DescriptorExpr> getTermsNonNegatedR(boolean includeWildCards) {
		return terms(leavesR(new ArrayList<DescriptorExpr>(), true), includeWildCards);
	}

	/** @return the term forms, without escapes */
	public List<String> getTermFormsR(boolean includeWildCards) {
		return forms(getTermsR(includeWildCards), ExprType.TERM);
	}

	/** @return the type names */
	public List<String> getTypeFormsR() {
		return forms(leavesR(new ArrayList<DescriptorExpr>(), false), ExprType.TYPE);
	}

	public List<String> getTypeFormsNonNegatedR() {
		return forms(leavesR(new ArrayList<DescriptorExpr>(), true), ExprType.TYPE);
	}

	public List<DescriptorExpr> getWildCardsR() {
		List<DescriptorExpr> wildCards = getTermsR(true);
		wildCards.removeAll(getTermsR(false));
		return wildCards;
	}

	public int getNbTerms() {
		return getTermsR(true).size();
	}

	/**
	 * Adds the term forms (unescaped) and the types (as &lt;type&gt;) found in this tree.
	 */
	public void getLeavesByKindR(Set<String> termLeaves, Set<String> typeLeaves, boolean includeWildCards) {
		termLeaves.addAll(getTermFormsR(includeWildCards));
		for (String typeName : getTypeFormsR())
			typeLeaves.add(wrapWithAngleBrackets(typeName));
	}

	public void getLeavesByKindR(Set<String> termLeaves, Set<String> typeLeaves) {
		getLeavesByKindR(termLeaves, typeLeaves, false);
	}

	public List<DescriptorExpr> getSeqBranchesR() {
		return nodesR(ExprType.SEQUENCE, new ArrayList<DescriptorExpr>());
	}

	public List<DescriptorExpr> getTLsR() {
		return nodesR(ExprType.TL, new ArrayList<DescriptorExpr>());
	}

	// the outermost nodes of the given kind
	private List<DescriptorExpr> nodesR(ExprType type, List<DescriptorExpr> nodes) {
		if (kind == type)
			nodes.add(this);
		else
			for (DescriptorExpr e : expressions)
				e.nodesR(type, nodes);
		return nodes;
	}

	//================================== REWRITING ==================================//

	/** Elementary simplifications: NOT(NOT(x)) = x, OR(x) = AND(x) = SEQ(x) = x. @return false if nothing done */
	public boolean simplify() {
		boolean b = false;
		for (DescriptorExpr e : expressions)
			if (e.simplify())
				b = true;
		while (true) {
			DescriptorExpr replacement = null;
			if (isNOT() && expressions.size() == 1 && expressions.get(0).isNOT() && expressions.get(0).expressions.size() == 1)
				replacement = expressions.get(0).expressions.get(0);
			else if ((isAND() || isOR() || isSEQ()) && expressions.size() == 1)
				replacement = expressions.get(0);
			if (replacement == null)
				return b;
			become(replacement);
			b = true;
		}
	}

	private void become(DescriptorExpr e) {
		kind = e.kind;
		value = e.value;
		expressions = new ArrayList<DescriptorExpr>(e.expressions);
	}

	/** Replaces (OR (OR a b)) by (OR a b). */
	public void reduceOrOr() {
		if (isOR() && expressions.size() == 1 && expressions.get(0).isOR())
			become(expressions.get(0));
	}

	/** Merges the OR expressions of this OR: OR(a | OR(b) | c) = OR(a | b | c). @return false if nothing done */
	public boolean reduceOrSomethingOr() {
		if (!isOR())
			return false;
		List<DescriptorExpr> merged = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr e : expressions)
			merged.addAll(e.isOR() ? e.expressions : Arrays.asList(e));
		boolean b = merged.size() != expressions.size() || !merged.equals(expressions);
		expressions = merged;
		return b;
	}

	/**
	 * Removes, in AND and OR nodes, the duplicates and the expressions absorbed by another one:
	 * a | (a & b) = a, a & (a | b) = a. @return false if nothing done
	 */
	public boolean reduceRedundancyR() {
		boolean b = false;
		for (DescriptorExpr e : expressions)
			if (e.reduceRedundancyR())
				b = true;
		if (!isAND() && !isOR())
			return b;
		ExprType dual = isAND() ? ExprType.OR : ExprType.AND;
		for (int j = expressions.size() - 1; j >= 0; j--) {
			DescriptorExpr ej = expressions.get(j);
			for (int i = 0; i < expressions.size(); i++) {
				DescriptorExpr ei = expressions.get(i);
				if (i != j && ((i < j && ei.equals(ej)) || (ej.kind == dual && ej.expressions.contains(ei)))) {
					expressions.remove(j);
					b = true;
					break;
				}
			}
		}
		return b;
	}

	/**
	 * Removes the AND and OR groups that are empty, have one expression, or have the kind of their parent:
	 * a | (b | c) = a | b | c. @return false if nothing done
	 */
	public boolean removeUnnecessaryParenthesisR() {
		boolean b = false;
		List<DescriptorExpr> result = new ArrayList<DescriptorExpr>();
		for (DescriptorExpr e : expressions) {
			if (e.removeUnnecessaryParenthesisR())
				b = true;
			if ((e.isAND() || e.isOR()) && (e.expressions.size() <= 1 || e.kind == kind)) {
				result.addAll(e.expressions);
				b = true;
			}
			else
				result.add(e);
		}
		expressions = result;
		return b;
	}

	/**
	 * Factorizes, in OR nodes, the TLs whose sequence or AND of 2 shares its first (or last) member:
	 * [a+b] | [a+c] = [a+(b|c)]. @return false if nothing done
	 */
	public boolean factorizeTL_R() {
		boolean b = false;
		for (DescriptorExpr e : expressions)
			if (e.factorizeTL_R())
				b = true;
		if (isOR())
			for (ExprType op : new ExprType[] { ExprType.SEQUENCE, ExprType.AND })
				for (int side = 0; side < 2; side++)
					if (factorize(true, op, side))
						b = true;
		return b;
	}

	/** Factorizes the shared member of pairs: (a & b) | (a & c) = a & (b | c), (a | b) & (a | c) = a | (b & c). */
	public boolean factorizeR() {
		boolean b = false;
		for (DescriptorExpr e : expressions)
			if (e.factorizeR())
				b = true;
		if (isAND() || isOR())
			for (int side = 0; side < 2; side++)
				if (factorize(false, isOR() ? ExprType.AND : ExprType.OR, side))
					b = true;
		return b;
	}

	// merges into the first one the pairs (expressions of kind op with 2 members, looked for inside TLs if inTLs)
	// that share their member at index side; the other members are joined by an OR, or by an AND when op is OR
	private boolean factorize(boolean inTLs, ExprType op, int side) {
		ExprType join = op == ExprType.OR ? ExprType.AND : ExprType.OR;
		Map<DescriptorExpr, DescriptorExpr> factor2pair = new HashMap<DescriptorExpr, DescriptorExpr>();
		boolean b = false;
		for (Iterator<DescriptorExpr> it = expressions.iterator(); it.hasNext();) {
			DescriptorExpr child = it.next();
			DescriptorExpr pair = inTLs ? (child.isTL() ? child.getFirstExpression() : null) : child;
			if (pair == null || pair.kind != op || pair.expressions.size() != 2)
				continue;
			DescriptorExpr first = factor2pair.get(pair.expressions.get(side));
			if (first == null) {
				factor2pair.put(pair.expressions.get(side), pair);
				continue;
			}
			DescriptorExpr others = first.expressions.get(1 - side);
			if (others.kind != join) {
				others = new DescriptorExpr(join, others, null);
				first.expressions.set(1 - side, others);
			}
			others.addBranch(pair.expressions.get(1 - side));
			it.remove();
			b = true;
		}
		return b;
	}

	/** Turns the sequences whose second slot is a type into AND nodes. */
	public void promoteSeqToAndR() {
		for (DescriptorExpr e : expressions)
			e.promoteSeqToAndR();
		if (isSEQ() && expressions.size() >= 2 && expressions.get(1).isType())
			kind = ExprType.AND;
	}

	/** Replaces the TLs nested in a TL by ORs. */
	public void noTLsubTLsR() {
		noTLsubTLsR(false);
	}

	private void noTLsubTLsR(boolean inTL) {
		if (isTL()) {
			if (inTL)
				kind = ExprType.OR;
			inTL = true;
		}
		for (DescriptorExpr e : expressions)
			e.noTLsubTLsR(inTL);
	}

	/** Removes the sub-trees of the given kind already in alreadySeen (adding the others), and the nodes left empty. */
	public void removeDuplicateExpressionsR(ExprType type, Set<DescriptorExpr> alreadySeen) {
		for (Iterator<DescriptorExpr> it = expressions.iterator(); it.hasNext();) {
			DescriptorExpr e = it.next();
			if (e.kind == type) {
				if (!alreadySeen.add(e))
					it.remove();
			}
			else {
				e.removeDuplicateExpressionsR(type, alreadySeen);
				if (e.isEmpty())
					it.remove();
			}
		}
	}

	/** Removes the sub-trees equal to expr, and the nodes left empty. */
	public void removeExpressionR(DescriptorExpr expr) {
		for (Iterator<DescriptorExpr> it = expressions.iterator(); it.hasNext();) {
			DescriptorExpr e = it.next();
			if (e.equals(expr))
				it.remove();
			else {
				e.removeExpressionR(expr);
				if (e.isEmpty())
					it.remove();
			}
		}
	}

	/**
	 * Replaces the expressions equal to leaf by branch (the first one only if bFirstOccOnly),
	 * or removes them if branch is already there. @return false if leaf is not an expression of this node
	 */
	public boolean replaceLeafByBranch(DescriptorExpr leaf, DescriptorExpr branch, boolean bFirstOccOnly) {
		if (!expressions.contains(leaf))
			return false;
		if (expressions.contains(branch))
			return expressions.remove(leaf);
		for (int i = 0; i < expressions.size(); i++)
			if (expressions.get(i).equals(leaf)) {
				expressions.set(i, branch);
				if (bFirstOccOnly)
					break;
			}
		return true;
	}

	/** Replaces each leaf found in the map by its value. @return the number of replacements */
	public int replaceLeafByLeafR(Map<DescriptorExpr, DescriptorExpr> leaf2leaf) {
		int n = 0;
		for (int i = 0; i < expressions.size(); i++) {
			DescriptorExpr e = expressions.get(i);
			DescriptorExpr replacement = e.isLeaf() ? leaf2leaf.get(e) : null;
			if (replacement != null) {
				expressions.set(i, replacement);
				n++;
			}
			else
				n += e.replaceLeafByLeafR(leaf2leaf);
		}
		return n;
	}

	/**
	 * Replaces, within TLs and sequences only, the leaves equal to term by type (an OR already holding type
	 * just loses term). @return true if something was replaced
	 */
	public boolean replaceLeafByLeafForGeneralizeR(DescriptorExpr term, DescriptorExpr type, boolean bTLContext) {
		boolean inTL = bTLContext || isTL() || isSEQ();
		boolean b = false;
		for (int i = expressions.size() - 1; i >= 0; i--) {
			DescriptorExpr e = expressions.get(i);
			if (!e.isLeaf()) {
				if (e.replaceLeafByLeafForGeneralizeR(term, type, inTL))
					b = true;
			}
			else if (inTL && e.equals(term)) {
				if (isOR() && expressions.contains(type))
					expressions.remove(i);
				else
					expressions.set(i, type);
				b = true;
			}
		}
		return b;
	}

	//================================== OUTPUT ==================================//

	/** @return the descriptor string, which the parser reads back into an equal tree */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb);
		return sb.toString();
	}

	private void append(StringBuilder sb) {
		switch (kind) {
		case TERM:
			sb.append(value);
			break;
		case TYPE:
			sb.append('<').append(value).append('>');
			break;
		case TL:
			sb.append('[');
			for (DescriptorExpr e : expressions)
				e.append(sb);
			sb.append(']');
			break;
		case NOT:
			sb.append('!');
			for (DescriptorExpr e : expressions)
				e.appendOperand(sb);
			break;
		default:
			char op = isAND() ? '&' : isOR() ? '|' : '+';
			for (int i = 0; i < expressions.size(); i++) {
				if (i > 0)
					sb.append(op);
				expressions.get(i).appendOperand(sb);
			}
		}
	}

	private void appendOperand(StringBuilder sb) {
		boolean parenthesized = isAND() || isOR() || isSEQ();
		if (parenthesized)
			sb.append('(');
		append(sb);
		if (parenthesized)
			sb.append(')');
	}

	/** @return the descriptor string, without the square brackets of a TL: "a+b" for [a+b] */
	public String toString_NoBrackets() {
		return isTL() ? removeSquareBrackets(toString()) : toString();
	}

	/** @return the tree in prefix form, e.g. (TL (SEQUENCE a &lt;T&gt;)) */
	public String toStringAsLisp() {
		if (isLeaf())
			return toString();
		StringJoiner sj = new StringJoiner(" ", "(", ")");
		sj.add(kind.name());
		for (DescriptorExpr e : expressions)
			sj.add(e.toStringAsLisp());
		return sj.toString();
	}

	/**
	 * Writes this descriptor in SPSSML v17: &lt;td t="termId"/&gt;, &lt;yd y="typeId"/&gt;, &lt;sd .../&gt; for a wildcard
	 * or an unextracted term, &lt;descriptors op="KIND"&gt;...&lt;/descriptors&gt; for the other nodes.
	 */
	public void toSPSSML_v17(StringBuilder sb, TermAndTypeReferencesWithIds context) {
		if (isWildCard())
			XMLUtils.emptyTagXML(sb, "sd", "s", unescape(getWildCardFreeForm()), "aStar", starScope(isAStarSTART(), isAStarEND()),
					"wStar", starScope(isWStarSTART(), isWStarEND()));
		else if (isTerm()) {
			String term = unescape(value);
			if (context.unextractedTermDescriptors.contains(term))
				XMLUtils.emptyTagXML(sb, "sd", "s", term);
			else {
				context.termDescriptors.add(term);
				XMLUtils.emptyTagXML(sb, "td", "t", context.getOrCreateTermId(term));
			}
		}
		else if (isType())
			XMLUtils.emptyTagXML(sb, "yd", "y", context.getOrCreateTypeId(unescape(value)));
		else {
			XMLUtils.startTagXML(sb, "descriptors", "op", kind.name());
			sb.append('\n');
			for (DescriptorExpr e : expressions)
				e.toSPSSML_v17(sb, context);
			XMLUtils.endTagXML(sb, "descriptors");
		}
		sb.append('\n');
	}

	private static String starScope(boolean start, boolean end) {
		return start ? (end ? "START_AND_END" : "START") : (end ? "END" : "");
	}

	/** Records in context the terms, types and wildcards referenced by this descriptor. */
	public void updateTermModelContext(TermAndTypeReferences context) {
		updateTermModelContext(context, false, false);
	}

	private void updateTermModelContext(TermAndTypeReferences context, boolean inTL, boolean negated) {
		if (isTerm()) {
			if (isWildCard()) {
				if (!context.wildCards.contains(this))
					context.wildCards.add(this);
			}
			else
				context.terms.add(unescape(value));
			if (inTL && negated)
				context.negatedTermsInTLs.add(this);
		}
		else if (isType())
			context.typeDescriptors.add(unescape(value));
		else
			for (DescriptorExpr e : expressions)
				e.updateTermModelContext(context, inTL || isTL(), negated || isNOT());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DescriptorExpr))
			return false;
		DescriptorExpr other = (DescriptorExpr) o;
		return kind == other.kind && Objects.equals(value, other.value) && expressions.equals(other.expressions);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kind, value, expressions);
	}

	//================================== SPSSML EXPORT CONTEXTS ==================================//

	/**
	 * What the exported descriptors reference: terms, type names, wildcards, terms negated in TLs;
	 * and how many categories and descriptors were exported.
	 */
	public static class TermAndTypeReferences {
		private final Set<String> terms = new HashSet<String>();
		private final Set<String> typeDescriptors = new HashSet<String>();
		private final List<DescriptorExpr> wildCards = new ArrayList<DescriptorExpr>();
		private final List<DescriptorExpr> negatedTermsInTLs = new ArrayList<DescriptorExpr>();
		private int nbCategories = 0;
		private int nbDescriptors = 0;

		public Set<String> getTerms() {
			return terms;
		}

		public Collection<String> getTypeDescriptors() {
			return typeDescriptors;
		}

		public List<DescriptorExpr> getWildCards() {
			return wildCards;
		}

		public List<DescriptorExpr> getNegatedTermsInTLs() {
			return negatedTermsInTLs;
		}

		public void incrementNbCategories() {
			nbCategories++;
		}

		public void incrementNbDescriptors() {
			nbDescriptors++;
		}

		public int getNbCategories() {
			return nbCategories;
		}

		public int getNbDescriptors() {
			return nbDescriptors;
		}
	}

	/**
	 * The references of a legacy (v17) SPSSML export, which refers to terms, types and descriptor groups by ids:
	 * "t"N, "y"N and "desc"N.
	 */
	public static class TermAndTypeReferencesWithIds extends TermAndTypeReferences {
		private Map<String, Integer> type2id = new HashMap<String, Integer>();
		private int nextTypeId = 1;
		private final Map<String, String> term2id = new HashMap<String, String>();
		private final Set<String> termDescriptors = new HashSet<String>(); // terms written as <td>
		private final Set<String> unextractedTermDescriptors = new HashSet<String>(); // terms written as <sd>
		private int nbDescriptorsIds = 0;

		/** Uses (and fills with the types created later) the type ids of the linguistic resources. */
		public void setType2IdMap(Map<String, Integer> type2id) {
			this.type2id = type2id;
			for (int id : type2id.values())
				nextTypeId = Math.max(nextTypeId, id + 1);
		}

		public String getOrCreateTypeId(String typeName) {
			Integer id = type2id.get(typeName);
			if (id == null) {
				id = nextTypeId++;
				type2id.put(typeName, id);
			}
			return SPSSMLTypeDescriptorBean.ID_PREFIX + id;
		}

		public String getOrCreateTermId(String term) {
			return term2id.computeIfAbsent(term, t -> SPSSMLTermDescriptorBean.ID_PREFIX + (term2id.size() + 1));
		}

		/** @return the id of the term, null if it has none */
		public String getTermId(String term) {
			return term2id.get(term);
		}

		/** @return the id of the term if a descriptor refers to it with a &lt;td&gt;, else null */
		public String getTermDescriptorId(String term) {
			return termDescriptors.contains(term) ? term2id.get(term) : null;
		}

		public String createDescriptorsId() {
			return CategoryDescription.SPSSML_ID_PREFIX + nbDescriptorsIds++;
		}

		/** The given terms will be written as string descriptors (&lt;sd s="term"/&gt;), not referring to the text model. */
		public void addAllUnextractedTermDescriptors(Set<String> terms) {
			unextractedTermDescriptors.addAll(terms);
		}
	}
}

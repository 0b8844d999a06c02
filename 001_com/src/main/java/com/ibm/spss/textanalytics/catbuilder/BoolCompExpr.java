/*
 * Holds one composite node of a boolean expression tree. The node's operator is OR, AND, NOT,
 * SEQUENCE, TL or NONE, and its ordered children are leaves (lead terms, concepts, types,
 * wildcards) or nested composite nodes. Around that tree it offers recursive queries, rewriting
 * passes (termify, sequence development, leaf replacement, term extension), a simplify pipeline,
 * and conversion to and from SPSSML descriptor beans. Most recursive passes work bottom-up,
 * handling branches before the current node. Leaf and branch views are built as fresh lists, so a
 * pass can remove or replace children of this node while it loops over such a view.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.Node;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.WildcardTermDescriptor;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.qualara.rosetta.spssml.AbstractSPSSMLDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLClusterDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLConceptDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLWildCardDescriptorBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BoolCompExpr implements BoolExpr, Iterable<BoolExpr> {

	private static final Logger logger = LogManager.getLogger(BoolCompExpr.class.getName());
	/**
	 * Defaults to OR, so a node built with the no-argument constructor behaves as a disjunction.
	 */
	private BoolOp boolOp = BoolOp.OR;
	/**
	 * Children in insertion order; order matters to getNthLeaf, factorizing, isEquivalentTo and
	 * the rendered forms. Duplicates are allowed unless a checking add method is used.
	 */
	private List<BoolExpr> children = new ArrayList<BoolExpr>();
	/**
	 * Set only through addBranch (and setParent); add, addChild and copyContentFrom do not update
	 * it, so hasAncestor sees only links created by addBranch.
	 */
	private BoolCompExpr parent = null;

	public BoolCompExpr() {
	}

	public BoolCompExpr(final BoolOp boolOp) {
		this.boolOp = boolOp;
	}

	public BoolCompExpr getParent() {
		return this.parent;
	}

	public void setParent(final BoolCompExpr boolExpr) {
		this.parent = boolExpr;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public boolean isBranch() {
		return true;
	}

	public BoolOp getBoolOp() {
		return this.boolOp;
	}

	public void setBoolOp(final BoolOp boolOp) {
		this.boolOp = boolOp;
	}

	public boolean isOr() {
		return this.boolOp == BoolOp.OR;
	}

	public void setOr() {
		this.boolOp = BoolOp.OR;
	}

	public boolean isAnd() {
		return this.boolOp == BoolOp.AND;
	}

	public void setAnd() {
		this.boolOp = BoolOp.AND;
	}

	public boolean isNot() {
		return this.boolOp == BoolOp.NOT;
	}

	/**
	 * NOT is the only operator treated as unary; the simplify passes skip unary nodes because
	 * their single child must stay wrapped.
	 */
	public boolean isUnary() {
		return this.isNot();
	}

	public void setNot() {
		this.boolOp = BoolOp.NOT;
	}

	public boolean isNone() {
		return this.boolOp == BoolOp.NONE;
	}

	public void setNone() {
		this.boolOp = BoolOp.NONE;
	}

	public boolean isSeq() {
		return this.boolOp == BoolOp.SEQUENCE;
	}

	public void setSeq() {
		this.boolOp = BoolOp.SEQUENCE;
	}

	public boolean isTL() {
		return this.boolOp == BoolOp.TL;
	}

	public void setTL() {
		this.boolOp = BoolOp.TL;
	}

	public boolean isAnd_or_Not() {
		return this.isAnd() || this.isNot();
	}

	boolean hasBoolOp(BoolOp b) {
		return this.getBoolOp() == b;
	}

	/**
	 * Depth-first search that stops at the first node, this one included, whose operator matches.
	 */
	boolean hasBoolOpR(BoolOp b) {
		if (this.hasBoolOp(b))
			return true;
		for (BoolExpr child : this.children) {
			if (!child.isLeaf() && ((BoolCompExpr) child).hasBoolOpR(b))
				return true;
		}
		return false;
	}

	/**
	 * Counts this node and every descendant branch carrying the operator. For example,
	 * OR(AND(a,b), AND(c, AND(d))) with AND gives 2 + 0 = 2 when counting from the OR root, since
	 * the nested AND is itself inside an AND.
	 */
	int getNbBoolOpR(BoolOp boolOp) {
		int iNbOp = boolOp == this.getBoolOp() ? 1 : 0;
		for (BoolExpr child : this.children) {
			if (!child.isLeaf()) {
				iNbOp += ((BoolCompExpr) child).getNbBoolOpR(boolOp);
			}
		}
		return iNbOp;
	}

	public boolean isEmpty() {
		return this.children.isEmpty();
	}

	public int getNbChildren() {
		return this.children.size();
	}

	public boolean add(final BoolExpr e) {
		return this.children.add(e);
	}

	public boolean addChild(final BoolExpr e) {
		return this.children.add(e);
	}

	public boolean contains(final BoolExpr e) {
		return this.children.contains(e);
	}

	public BoolExpr get(int index) {
		return this.children.get(index);
	}

	// Iterable
	@Override
	public Iterator<BoolExpr> iterator() {
		return this.children.iterator();
	}

	/**
	 * Returns the live list, not a copy, so callers that change it change this node.
	 */
	List<BoolExpr> getChildren() {
		return this.children;
	}

	/**
	 * Position is 1-based and counts leaves only, skipping branches. With children [a, OR(...),
	 * b], index 2 yields b, while index 3 or 0 yields null.
	 */
	BoolLeaf getNthLeaf(int ui) {
		if (!this.hasLeaf())
			return null;
		int ii = 0;
		for (BoolLeaf leaf : this.getLeaves()) {
			if (++ii == ui)
				return leaf;
		}
		return null;
	}

	BoolLeaf getFirstLeaf() {
		return this.getNthLeaf(1);
	}

	BoolLeaf getSecondLeaf() {
		return this.getNthLeaf(2);
	}

	/**
	 * true if this expression has no children
	 * 
	 * @return
	 */
	public boolean isFlat() {
		return this.children.size() == 0;
	}

	/**
	 * Direct leaves only, collected into a new list, so callers may remove children from this node
	 * while iterating the result.
	 */
	List<BoolLeaf> getLeaves() {
		List<BoolLeaf> leaves = new ArrayList<BoolLeaf>();
		for (BoolExpr child : this) {
			if (child.isLeaf()) {
				leaves.add((BoolLeaf) child);
			}
		}
		return leaves;
	}

	/**
	 * Keeps the direct leaves that are LeadTerm instances; types, concepts and other leaves are
	 * ignored.
	 */
	List<LeadTerm> getLeadTerms() {
		List<LeadTerm> leaves = new ArrayList<LeadTerm>();
		for (BoolExpr child : this) {
			if (child.isLeaf() && child instanceof LeadTerm) {
				leaves.add((LeadTerm) child);
			}
		}
		return leaves;
	}

	/**
	 * Direct composite children in order, in a fresh list; null entries are skipped.
	 */
	List<BoolCompExpr> getBranches() {
		List<BoolCompExpr> branches = new ArrayList<BoolCompExpr>();
		for (BoolExpr child : this) {
			if (child == null || child.isLeaf())
				continue;
			branches.add((BoolCompExpr) child);
		}
		return branches;
	}

	BoolCompExpr getFirstBranch() {
		for (BoolExpr child : this) {
			if (child == null || child.isLeaf())
				continue;
			return (BoolCompExpr) child;
		}
		return null;
	}

	/**
	 * Filters direct branches by operator via isBranch, so a NONE or TL request matches only
	 * branches carrying exactly that operator.
	 */
	List<BoolCompExpr> getBranches(BoolOp op) {
		List<BoolCompExpr> branches = new ArrayList<BoolCompExpr>();
		for (BoolExpr child : this) {
			if (child == null || (!child.isBranch() || ((BoolCompExpr) child).getBoolOp() != op))
				continue;
			branches.add((BoolCompExpr) child);
		}
		return branches;
	}

	List<BoolCompExpr> getTLBranches() {
		return this.getBranches(BoolOp.TL);
	}

	/**
	 * A TL node is expected to wrap exactly one composite child, and this returns that child. The
	 * assertions only fire when assertions are enabled; otherwise the first branch is returned, or
	 * null if there is none.
	 */
	BoolCompExpr getTLBranchContent() {
		assert this.boolOp == BoolOp.TL;
		assert this.getNbChildren() == 1;
		assert this.getNbBranches() == 1;

		return this.getFirstBranch();
	}

	/**
	 * For each direct TL child, looks at the single expression it wraps and keeps it when its
	 * operator is op. For example, children TL(AND(a,b)) and TL(SEQ(c,d)) with AND yield
	 * [AND(a,b)].
	 */
	List<BoolCompExpr> getTLBranchContentsHavingOp(BoolOp op) {
		assert op == BoolOp.SEQUENCE || op == BoolOp.AND;
		List<BoolCompExpr> branches = new ArrayList<BoolCompExpr>();
		for (BoolExpr child : this) {
			if (child == null || (!child.isBranch() || ((BoolCompExpr) child).getBoolOp() != BoolOp.TL))
				continue;
			BoolCompExpr content = ((BoolCompExpr) child).getTLBranchContent();
			if (content.getBoolOp() == op)
				branches.add(content);
		}
		return branches;
	}

	/**
	 * Collects the topmost SEQUENCE nodes. Once a sequence is found, its own sub-branches are not
	 * searched.
	 */
	List<BoolCompExpr> getSeqBranchesR() {
		List<BoolCompExpr> seqs = new ArrayList<BoolCompExpr>();
		if (this.isSeq()) {
			seqs.add(this);
			return seqs;
		}
		for (BoolCompExpr child : this.getBranches()) {
			seqs.addAll(child.getSeqBranchesR());
		}
		return seqs;
	}

	int getNbLeaves() {
		int nb = 0;
		for (BoolExpr child : this) {
			if (child == null || !child.isLeaf())
				continue;
			nb++;
		}
		return nb;
	}

	/**
	 * Total leaf count over the whole subtree, with duplicated leaves counted each time they
	 * occur.
	 */
	int getNbLeavesR() {
		int nb = this.getNbLeaves();
		for (BoolExpr child : this.children) {
			if (!child.isLeaf()) {
				nb += ((BoolCompExpr) child).getNbLeavesR();
			}
		}
		return nb;
	}

	/**
	 * Gathers corpus-attested, non-wildcard, non-text-link lead terms whose type is generalizable,
	 * then keeps those terms whose type is shared by at least two of them. With t1 and t2 of type
	 * P and t3 of type Q, the result is {t1, t2}. A term repeated in the tree is keyed once in the
	 * map, so repetition alone never makes a type count reach 2.
	 */
	Set<LeadTerm> getTermsGeneralizableToTypeR() {
		Map<LeadTerm, Type> generalizableTerms = new HashMap<LeadTerm, Type>();
		this.getTermsGeneralizableToTypeR(generalizableTerms);

		Map<Type, Integer> typeCount = new HashMap<Type, Integer>();
		if (generalizableTerms.isEmpty())
			return Collections.emptySet();

		for (LeadTerm term : generalizableTerms.keySet()) {
			Type type = generalizableTerms.get(term);
			Integer cnt = typeCount.get(type);
			if (cnt == null)
				cnt = 0;
			typeCount.put(type, ++cnt);
		}

		Set<LeadTerm> generalizedTerms = new HashSet<LeadTerm>();
		for (LeadTerm term : generalizableTerms.keySet()) {
			Type type = generalizableTerms.get(term);
			if (typeCount.get(type) > 1)
				generalizedTerms.add(term);
		}
		return generalizedTerms;
	}

	private void getTermsGeneralizableToTypeR(Map<LeadTerm, Type> generalizableTerms) {
		this.getTermsGeneralizableToType(generalizableTerms);
		for (BoolCompExpr branch : this.getBranches()) {
			branch.getTermsGeneralizableToTypeR(generalizableTerms);
		}
	}

	/**
	 * Direct leaves only; a term with no type, or with a non-generalizable type, is left out of
	 * the map.
	 */
	void getTermsGeneralizableToType(Map<LeadTerm, Type> generalizableTerms) {
		for (BoolLeaf leaf : this.getLeaves()) {
			if (leaf instanceof LeadTerm) {
				LeadTerm term = (LeadTerm) leaf;
				if (term.isTextLink() || term.isWildCard() || !term.isCorpusAttested())
					continue;
				Type pType = term.getType();
				if (pType == null || !pType.isGeneralizable())
					continue;
				else
					generalizableTerms.put(term, pType);
			} else {
				continue;
			}
		}
	}

	/**
	 * add this node's leaves to the provided sets
	 * 
	 * @param termLeaves
	 * @param conceptLeaves
	 * @param typeLeaves
	 */
	void getLeavesByKind(Set<LeadTerm> termLeaves, Set<Concept> conceptLeaves, Set<Type> typeLeaves) {
		for (BoolLeaf leaf : this.getLeaves()) {
			if (leaf instanceof LeadTerm) {
				LeadTerm term = (LeadTerm) leaf;
				termLeaves.add(term);
				// A term's concept is added alongside the term itself, so the concept set covers
				// both explicit concept leaves and the concepts behind term leaves.
				Concept concept = term.getConcept();
				if (concept != null) {
					conceptLeaves.add(concept);
				} else {
					logger.debug("Missing concept for term:" + term);
				}
			} else if (leaf instanceof Type) {
				typeLeaves.add((Type) leaf);
			} else if (leaf instanceof Concept) {
				conceptLeaves.add((Concept) leaf);
			}
		}
	}

	/**
	 * add this node's leaves and sub-nodes leaves to the provided sets
	 * 
	 * @param termLeaves
	 * @param conceptLeaves
	 * @param typeLeaves
	 */
	void getLeavesByKindR(Set<LeadTerm> termLeaves, Set<Concept> conceptLeaves, Set<Type> typeLeaves) {
		this.getLeavesByKind(termLeaves, conceptLeaves, typeLeaves);
		for (BoolCompExpr child : this.getBranches()) {
			child.getLeavesByKindR(termLeaves, conceptLeaves, typeLeaves);
		}
	}

	boolean hasLeaf() {
		return this.getNbLeaves() >= 1;
	}

	public List<BoolLeaf> getLeavesR() {
		List<BoolLeaf> leaves = new ArrayList<BoolLeaf>();
		for (BoolExpr child : this.children) {
			if (child.isLeaf())
				leaves.add((BoolLeaf) child);
			else
				leaves.addAll(((BoolCompExpr) child).getLeavesR());
		}
		return leaves;
	}

	/**
	 * Checks direct children only; hasLeafR searches the whole subtree.
	 */
	boolean hasLeaf(BoolLeaf pN) {
		return this.contains(pN);
	}

	boolean hasLeafR(BoolLeaf pN) {
		if (this.hasLeaf(pN))
			return true;
		for (BoolExpr child : this.children) {
			if (!child.isLeaf() && ((BoolCompExpr) child).hasLeafR(pN))
				return true;
		}
		return false;
	}

	/**
	 * A term counts 1 if attested, and a concept leaf contributes its own attested-term count;
	 * types and other leaves add nothing.
	 */
	int getNbCorpusAttestedTerms() {
		int nb = 0;
		for (BoolLeaf leaf : this.getLeaves()) {
			if (leaf instanceof LeadTerm) {
				LeadTerm term = (LeadTerm) leaf;
				if (term.isCorpusAttested())
					nb++;
			} else if (leaf instanceof Concept) {
				nb += ((Concept) leaf).getNbCorpusAttestedTerms();
			}
		}
		return nb;
	}

	int getNbCorpusAttestedTermsR() {
		int nb = this.getNbCorpusAttestedTerms();
		for (BoolCompExpr branch : this.getBranches()) {
			nb += branch.getNbCorpusAttestedTermsR();
		}
		return nb;
	}

	/**
	 * Rejects null, a branch that is already a direct child, and any node on this node's parent
	 * chain (this one included), so linking cannot create a cycle. On success it also sets the
	 * branch's parent.
	 */
	boolean addBranch(BoolCompExpr pExpr) {
		if (pExpr == null)
			return false;
		if (this.containsBranch(pExpr))
			return false;
		if (this.hasAncestor(pExpr))
			return false;

		this.addChild(pExpr);
		pExpr.setParent(this);
		return true;
	}

	/**
	 * Return true if the other branch is a parent of this one.
	 * 
	 * @param pOtherNode
	 * @return
	 */
	boolean hasAncestor(BoolExpr pOtherNode) {
		// Walks from this node up through parent links, comparing each node with equals. Since
		// pCurrent starts as this composite node and parents are composites, the walk ends at the
		// root's null parent.
		BoolExpr pCurrent = this;

		while (pCurrent != null) {
			if (pCurrent.equals(pOtherNode))
				return true;
			if (pCurrent.isLeaf())
				continue;
			else
				pCurrent = ((BoolCompExpr) pCurrent).getParent();
		}
		return false;
	}

	boolean containsLeaf(BoolLeaf pN) {
		return this.getLeaves().contains(pN);
	}

	/**
	 * Membership uses the list's equals-based contains; this class does not override equals, so
	 * this is identity unless a subclass does.
	 */
	boolean containsBranch(BoolCompExpr pBranch) {
		if (this.isFlat())
			return false;
		if (this.children.contains(pBranch))
			return true;

		return false;
	}

	int getNbBranches() {
		int nb = 0;
		for (BoolExpr child : this) {
			if (child == null || child.isLeaf())
				continue;
			nb++;
		}
		return nb;
	}

	/**
	 * Get the number of branches belonging to this one, and the ones belonging to them.
	 * 
	 * @return
	 */
	int getNbBranchesR() {
		int nb = 0;
		for (BoolExpr child : this) {
			if (child.isLeaf())
				continue;
			else
				nb += 1 + ((BoolCompExpr) child).getNbBranchesR();
		}
		return nb;
	}

	char boolOpToChar(BoolOp boolOp) {
		return boolOp.toChar();
	}

	/**
	 * Without a prefix, leaves are joined as "a <op> b <op> c" using the operator character, and
	 * nested branches are dropped silently. With a prefix, the text starts with the operator's
	 * string form, each leaf is appended after a space, and each branch becomes " (...)". An empty
	 * node yields "Unnamed".
	 */
	String computeCategoryName(boolean bPrefixed) {
		String sCatName = "";
		if (this.isEmpty())
			return "Unnamed";

		boolean bFirstOne = true;
		char sOperator = this.getBoolOp().toChar();

		if (!bPrefixed) {
			sOperator = this.boolOpToChar(this.getBoolOp());
		}

		else {
			sCatName = this.getBoolOp().toString();
			bFirstOne = false;
		}

		for (BoolExpr child : this.children) {
			if (child.isLeaf()) {
				if (!bFirstOne) {
					if (!bPrefixed) {
						sCatName += " ";
						sCatName += sOperator;
					}
					sCatName += " ";
				}
				sCatName += child.getForm();
				bFirstOne = false;
			} else if (bPrefixed)
				sCatName += " (...)";
		}
		return sCatName;
	}

	/**
	 * Goes through addObject, so children already present are skipped, and branches are linked
	 * with addBranch, which reparents them to this node.
	 */
	void mergeExpression(BoolCompExpr pExpression) {
		for (BoolExpr child : pExpression) {
			this.addObject(child);
		}
	}

	/**
	 * iterates over children and adds them to this branch
	 * 
	 * @param pOtherExpr
	 */
	void copyContentFrom(BoolCompExpr pOtherExpr) {
		// Plain appends: duplicates are kept and copied branches keep their previous parent.
		// Existing children are not cleared; use replaceContent for that.
		this.setBoolOp(pOtherExpr.getBoolOp());
		for (BoolExpr child : pOtherExpr.getChildren()) {
			this.add(child);
		}
	}

	/**
	 * Returns false only when pObj is already a direct child. Otherwise the branch or leaf path is
	 * taken, and the result of that path is not reported.
	 */
	boolean addObject(BoolExpr pObj) {
		if (this.contains(pObj))
			return false;

		if (!pObj.isLeaf())
			this.addBranch((BoolCompExpr) pObj);

		else
			this.addLeaf((BoolLeaf) pObj);

		return true;
	}

	/**
	 * Only compares against current leaves, so a leaf equal to some branch would not be detected,
	 * and a second copy of an existing leaf is refused.
	 */
	boolean addLeaf(BoolLeaf leaf) {
		List<BoolLeaf> leaves = this.getLeaves();
		if (!leaves.contains(leaf)) {
			this.addChild(leaf);
			return true;
		}
		return false;
	}

	/**
	 * Adds the leaf even if it is already present.
	 * 
	 * @param leaf
	 * @return
	 */
	boolean addLeafDuplicatesAllowed(BoolLeaf leaf) {
		this.addChild(leaf);
		return true;
	}

	boolean addLeafCheckPresence(BoolLeaf pN) {
		boolean bDuplicatesAllowed = false;
		return this.addLeafCheckPresence(pN, bDuplicatesAllowed);
	}

	/**
	 * A NONE node is turned into OR before its first leaf is added. The leaf is always appended,
	 * even when present, and the return value tells whether it was already there: true means a
	 * duplicate was just added.
	 */
	boolean addLeafCheckPresence(BoolLeaf pN, boolean bDuplicatesAllowed) {

		if (pN == null)
			return false;

		if (this.isNone())
			this.setOr();

		boolean bDuplicateIsError = false;

		boolean bAlreadyThere = this.contains(pN);

		this.addChild(pN);
		return bAlreadyThere;
	}

	boolean removeLeaf(BoolLeaf leaf) {
		return this.children.remove(leaf);
	}

	boolean removeBranch(BoolCompExpr branch) {
		return this.children.remove(branch);
	}

	/**
	 * Removes one occurrence of the leaf from every node of the subtree, deepest branches first;
	 * List.remove drops only the first matching entry per node.
	 */
	void removeLeafR(BoolLeaf leaf) {
		for (BoolExpr child : this.children) {
			if (!child.isLeaf())
				((BoolCompExpr) child).removeLeafR(leaf);
		}
		this.removeLeaf(leaf);
	}

	/**
	 * Recursively replaces the concept leaves by their expressions.
	 * 
	 * @param bAvoidOldlyAssigned
	 */
	void termifyR(boolean bAvoidOldlyAssigned) {
		for (BoolExpr child : this.children) {
			if (!child.isLeaf())
				((BoolCompExpr) child).termifyR(bAvoidOldlyAssigned);
		}
		this.termify(bAvoidOldlyAssigned);
	}

	/**
	 * Replaces the concept leaves by their expressions.
	 * 
	 * @param bAvoidOldyAssigned
	 */
	void termify(boolean bAvoidOldyAssigned) {
		for (BoolLeaf leaf : this.getLeaves()) {
			if (leaf instanceof LeadTerm)
				continue;

			Node node = (Node) leaf;

			if (node.isConcept()) {
				Concept pCpt = (Concept) node;
				BoolCompExpr pExpr = pCpt.getExpression();
				if (pCpt.isTextLink())
					pExpr.developSequencesR();
				boolean bFirstOccOnly = false;
				this.replaceLeafByBranch(node, pExpr, bFirstOccOnly);
			}
		}
	}

	/**
	 * Replaces each TextLink leaf by the expression it carries. It must not run on a SEQUENCE
	 * node, which is why developSequencesR does not descend into sequence branches.
	 */
	void developSequences() {
		assert !this.isSeq();
		for (BoolLeaf leaf : this.getLeaves()) {
			if (leaf instanceof TextLink) {
				BoolCompExpr pExp = ((TextLink) leaf).getExpression();
				boolean bFirstOccOnly = false;
				boolean result = this.replaceLeafByBranch(leaf, pExp, bFirstOccOnly);
				assert result;
			}
		}
	}

	void developSequencesR() {
		for (BoolCompExpr branch : this.getBranches()) {
			if (!branch.isSeq())
				branch.developSequencesR();
		}
		this.developSequences();
	}

	/**
	 * Applies every mapping entry to the direct leaves, replacing each occurrence. It returns true
	 * if at least one entry matched; the map's iteration order decides the order of replacement
	 * when mappings chain.
	 */
	boolean globallyReplaceLeaves(Map<LeadTerm, LeadTerm> nodeMap) {
		boolean bSuccess = false;
		if (nodeMap.isEmpty())
			return false;

		for (Map.Entry<LeadTerm, LeadTerm> entry : nodeMap.entrySet()) {
			LeadTerm pFirst = entry.getKey();
			LeadTerm pSecond = entry.getValue();

			boolean bFirstOccOnly = false;
			boolean bLocalSuccess = this.replaceLeafByLeaf(pFirst, pSecond, bFirstOccOnly);
			if (bLocalSuccess)
				bSuccess = true;
		}

		return bSuccess;
	}

	/**
	 * Children are processed before this node, and the result is true if any node in the subtree
	 * changed.
	 */
	boolean globallyReplaceLeavesR(Map<LeadTerm, LeadTerm> nodeMap) {
		boolean bChildrenSuccess = false;
		if (nodeMap.isEmpty())
			return false;

		for (BoolCompExpr branch : this.getBranches()) {
			if (branch.globallyReplaceLeavesR(nodeMap))
				bChildrenSuccess = true;
		}
		boolean bLocalSuccess = this.globallyReplaceLeaves(nodeMap);
		return bLocalSuccess || bChildrenSuccess;

	}

	/**
	 * Recursively replace a leaf with the other one when it makes no difference ie. within sequences and TEXTLINK.
	 * 
	 * @param pTerm1
	 * @param pNode
	 * @param bTLContext
	 *        : false if not within a sequence or TEXTLINK
	 * @return
	 */
	boolean replaceLeafByLeafForGeneralizeR(BoolLeaf pTerm1, BoolLeaf pNode, boolean bTLContext) {
		// Replacement happens only in nodes that are, or lie below, a SEQUENCE or TL node, where
		// swapping a term for a more general leaf keeps the meaning. In a plain OR or AND outside
		// such a context, leaves are left alone while the recursion continues into sub-branches.
		int nbChildren = this.getChildren().size();
		int nbLeaves = this.getLeaves().size();

		// An empty sequence or TEXTLINK is left untouched
		if (this.isSeq() || this.isTL()) {
			// nbChildren of 0 already implies no leaves, so an empty sequence or TL node ends the
			// recursion here.
			if (nbChildren == 0 && nbLeaves < 2) {
				return false;
			}
		}

		boolean bLocalTLcontext = bTLContext || this.isSeq() || this.isTL();
		boolean childSuccess = false;
		for (BoolCompExpr branch : this.getBranches()) {
			if (branch.replaceLeafByLeafForGeneralizeR(pTerm1, pNode, bLocalTLcontext)) {
				childSuccess = true;
			}
		}
		boolean bLocalSuccess = false;
		if (bLocalTLcontext) {
			boolean bFirstOccOnly = false;
			bLocalSuccess = this.replaceLeafByLeaf(pTerm1, pNode, bFirstOccOnly);
		}
		return bLocalSuccess || childSuccess;
	}

	/**
	 * Replaces a leaf by another one, or removes it if the other one is already there. If a sequence term is replaced by a Type, the sequence becomes an AND.
	 * 
	 * @param pNBefore
	 * @param pNAfter
	 * @param bFirstOccOnly
	 * @return
	 */
	boolean replaceLeafByLeaf(BoolLeaf pNBefore, BoolLeaf pNAfter, boolean bFirstOccOnly) {
		// Returns false when pNBefore is absent or identical to pNAfter. When both leaves are
		// already present, pNBefore is simply dropped, unless that would empty or collapse the
		// node: fewer than 2 children, an AND with at most 2 children, or a sequence with more
		// than one child. For example, OR(a,b) replacing a by b becomes OR(b), while AND(a,b)
		// becomes AND(b,b). A sequence term replaced by a type turns the sequence into AND (more
		// than one child) or OR.
		assert pNBefore != null;
		assert pNAfter != null;
		if (!this.containsLeaf(pNBefore))
			return false;
		if (pNBefore == pNAfter)
			return false;

		boolean bRemoveMode = this.containsLeaf(pNAfter);

		if (bRemoveMode) {
			if (this.getNbChildren() < 2)
				bRemoveMode = false;
			else
			{
				if (this.isAnd() && this.getNbChildren() <= 2)
					bRemoveMode = false;
				if (this.isSeq() && this.getNbChildren() > 1)
					bRemoveMode = false;
			}
		}

		if (bRemoveMode)
			this.removeLeaf(pNBefore);
		else {
			boolean bWasThere = true; // there is already pNBefore in the collection
			boolean bAbsenceIsError = true; // if there is not already pNBefore in the collection return false

			this.replace(pNBefore, pNAfter, bFirstOccOnly);

			if (this.isSeq() && pNBefore instanceof LeadTerm && pNAfter instanceof Type) {
				if (this.getNbChildren() > 1)
					this.setAnd();
				else
					this.setOr();
			}
		}

		return true;
	}

	boolean replaceLeafByBranch(BoolLeaf pNBefore, BoolCompExpr pExprAfter, boolean bFirstOccOnly) {
		if (!this.containsLeaf(pNBefore))
			return false;
		// If the branch is already a direct child, the leaf is only removed, and the result
		// reports whether that removal happened.
		if (this.containsBranch(pExprAfter))
			return this.removeLeaf(pNBefore);

		// A sequence inside a sequence is refused: nothing changes and the result is false.
		if (this.isSeq() && pExprAfter.isSeq()) {
			return false;
		}
		// TL into TL is flattened: the leaf is removed and the branch's children are merged in
		// instead of nesting the branch.
		if (this.isTL() && pExprAfter.isTL()) {
			this.removeLeaf(pNBefore);
			this.mergeExpression(pExprAfter);
		} else {
			boolean bWasThere = true; // there is already pNBefore in the collection
			boolean bAbsenceIsError = true; // if there is not already pNBefore in the collection return false

			// Every child equal to pNBefore is swapped for pExprAfter in a rebuilt list. The
			// branch's parent field is not updated here.
			List<BoolExpr> exprs = new ArrayList<BoolExpr>();
			for (BoolExpr expr : this.children) {
				if (expr.equals(pNBefore))
					exprs.add(pExprAfter);
				else
					exprs.add(expr);
			}
			this.children = exprs;
		}
		return true;
	}

	/**
	 * Rebuilds the children list, swapping matches for the replacement. With bFirstOccOnly only
	 * the first match is replaced. Returns whether anything was replaced; the list object itself
	 * is replaced, so references obtained earlier from getChildren no longer reflect this node.
	 */
	boolean replace(BoolExpr toReplace, BoolExpr replacement, boolean bFirstOccOnly) {
		List<BoolExpr> exprs = new ArrayList<BoolExpr>();
		boolean replaced = false;
		for (BoolExpr expr : this.children) {
			if (expr.equals(toReplace)) {
				if (replaced && bFirstOccOnly) {
					exprs.add(expr);
				} else {
					exprs.add(replacement);
					replaced = true;
				}
			} else
				exprs.add(expr);
		}
		this.children = exprs;

		return replaced;
	}

	void replaceContent(BoolCompExpr pOtherExpression) {
		this.eraseContent();
		this.copyContentFrom(pOtherExpression);
	}

	void eraseContent() {
		this.children.clear();
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty node.
	 */
	public BoolExpr getFirstChild() {
		return this.children.get(0);
	}

	/**
	 * Bottom-up pass: a sequence with at least two leaves whose second leaf is a Type becomes AND.
	 * For example, SEQ(term, Type) becomes AND(term, Type), while SEQ(Type, term) is left
	 * unchanged.
	 */
	void promoteSeqToAndR() {
		for (BoolCompExpr branch : this.getBranches()) {
			branch.promoteSeqToAndR();
		}
		if (!this.isSeq())
			return;
		if (this.getNbLeaves() < 2)
			return;
		BoolLeaf pSecondLeaf = this.getSecondLeaf();

		if (pSecondLeaf instanceof Type) {
			this.setAnd();
		}
	}

	/**
	 * Replaces the TL branches nested within a TL branch by OR branches.
	 */
	void noTLsubTLsR() {
		noTLsubTLsR(false);
	}

	/**
	 * TL_+_TL_pqrs --> TL_+_OR_pqrs
	 * 
	 * @param bIsTLEmbedded
	 */
	private void noTLsubTLsR(boolean bIsTLEmbedded) {
		boolean bChildrenAreTLEmbedded = bIsTLEmbedded;

		if (this.isTL()) {
			// A TL embedded in another TL is replaced by an OR
			if (bIsTLEmbedded) {
				this.setOr();
			}
			bChildrenAreTLEmbedded = true;
		}

		for (BoolCompExpr branch : this.getBranches()) {
			branch.noTLsubTLsR(bChildrenAreTLEmbedded);
		}
	}

	/**
	 * Find list of leaves that span AND or SEQ groups under the TL branches of this TL branch.
	 * 
	 * @param boolOp
	 * @return
	 */
	List<BoolLeaf> findTLLeftFactors(BoolOp boolOp) {
		return this.findTLFactors(boolOp, true);
	}

	List<BoolLeaf> findTLRightFactors(BoolOp boolOp) {
		return this.findTLFactors(boolOp, false);
	}

	/**
	 * Counts how many times each leaf occurs on the factor side of the AND or SEQ contents of the TL branches; leaves occurring more than once are factors.
	 * 
	 * @param boolOp
	 * @param leftFactor
	 * @return
	 */
	private List<BoolLeaf> findTLFactors(final BoolOp boolOp, final boolean leftFactor) {
		// Looks at the first leaf (left) or second leaf (right) of each TL-wrapped content with
		// the given operator and counts how often each occurs. For example, TL(AND(a,b)),
		// TL(AND(a,c)), TL(AND(d,e)) gives a=2 and d=1, so the left factors are [a]. Order follows
		// the HashMap and is not stable.
		List<BoolLeaf> factors = new ArrayList<BoolLeaf>();
		Map<BoolLeaf, Integer> factorCount = new HashMap<BoolLeaf, Integer>();
		for (BoolCompExpr TLBranchContent : this.getTLBranchContentsHavingOp(boolOp)) {
			BoolLeaf tlContentLeaf = leftFactor ? TLBranchContent.getFirstLeaf() : TLBranchContent.getSecondLeaf();
			if (!factorCount.containsKey(tlContentLeaf))
				factorCount.put(tlContentLeaf, 1);
			else {
				int cnt = factorCount.get(tlContentLeaf);
				factorCount.put(tlContentLeaf, ++cnt);
			}
		}
		for (BoolLeaf factor : factorCount.keySet()) {
			if (factorCount.get(factor) > 1) {
				factors.add(factor);
			}
		}
		return factors;
	}

	/**
	 * Only do a TL-factorize using the and or seq.
	 * 
	 * @return
	 */
	boolean factorizeTL_R() {
		boolean bChildrenSuccess = false;
		for (BoolCompExpr pBranch : this.getBranches()) {
			boolean bChildSuccess = pBranch.factorizeTL_R();
			if (bChildSuccess)
				bChildrenSuccess = true;
		}

		boolean bLocalLeftANDSuccess = this.leftFactorizeTL(BoolOp.AND);
		boolean bLocalLeftSEQSuccess = this.leftFactorizeTL(BoolOp.SEQUENCE);

		boolean bLocalRightANDSuccess = this.rightFactorizeTL(BoolOp.AND);
		boolean bLocalRightSEQSuccess = this.rightFactorizeTL(BoolOp.SEQUENCE);

		return bLocalLeftANDSuccess || bLocalLeftSEQSuccess || bLocalRightANDSuccess || bLocalRightSEQSuccess || bChildrenSuccess;
	}

	boolean leftFactorizeTL(BoolOp AND_or_SEQ) {
		return factorizeTL(AND_or_SEQ, true);
	}

	boolean rightFactorizeTL(BoolOp AND_or_SEQ) {
		return factorizeTL(AND_or_SEQ, false);
	}

	/**
	 * 
	 * @param AND_or_SEQ
	 * @param leftFactor
	 *        : false means right factor.
	 * @return
	 */
	private boolean factorizeTL(BoolOp AND_or_SEQ, final boolean leftFactor) {
		// For each factor, the first matching TL content with exactly two children has its other
		// leaf replaced by a new OR branch holding that leaf. Each later match adds its other
		// child, chosen by position, to the OR and marks its TL wrapper for removal. For example,
		// TL(AND(a,b)), TL(AND(a,c)) becomes TL(AND(a, OR(b,c))). Removal waits until all factors
		// are processed, so the scans see every TL branch.
		List<BoolLeaf> factors = this.findTLFactors(AND_or_SEQ, leftFactor);
		if (factors.isEmpty())
			return false;

		Set<BoolCompExpr> removeBranches = new HashSet<BoolCompExpr>();
		for (BoolLeaf factor : factors) {
			BoolCompExpr firstContent = null;
			BoolCompExpr orBranch = null;

			for (BoolCompExpr TLBranch : this.getTLBranches()) {
				BoolCompExpr tlContent = TLBranch.getTLBranchContent();
				if (tlContent.getBoolOp() == AND_or_SEQ && tlContent.getNbChildren() == 2) {
					BoolLeaf leaf = leftFactor ? tlContent.getFirstLeaf() : tlContent.getSecondLeaf();
					if (leaf.equals(factor)) {
						if (firstContent == null) {
							firstContent = tlContent;

							BoolLeaf otherLeaf = leftFactor ? firstContent.getSecondLeaf() : firstContent.getFirstLeaf();
							orBranch = new BoolCompExpr(BoolOp.OR);
							firstContent.replaceLeafByBranch(otherLeaf, orBranch, true);
							orBranch.addLeaf(otherLeaf);
						} else {
							orBranch.add(tlContent.get(leftFactor ? 1 : 0));
							removeBranches.add(TLBranch);
						}
					}
				}
			}
		}
		for (BoolCompExpr removeBranch : removeBranches) {
			this.removeBranch(removeBranch);
		}
		// True only if at least one sibling TL branch was absorbed; a lone match creates an OR
		// wrapper but reports no change.
		return !removeBranches.isEmpty();
	}

	/**
	 * Factorizes the leaf shared on the left (or right) by sibling branches having the same operator.
	 * 
	 * @param bLeft
	 * @return
	 */
	boolean factorize(boolean bLeft) {
		// The first branch with at least two leaves provides the candidate factor, its first leaf
		// on the left or its second on the right. Siblings with the same operator and the very
		// same factor leaf (compared by identity) are merged. For example, OR(AND(a,b), AND(a,c),
		// AND(a,d)) on the left becomes OR(AND(a, OR(b,c,d))). The first matching sibling is
		// reused as the OR node, and each later one contributes its other leaf and is removed.
		boolean bSuccess = false;

		if (this.getNbBranches() < 2)
			return false;

		// At least 2 branches
		BoolCompExpr pFirstChild = this.getFirstBranch();
		BoolCompExpr pNewParenthesis = null;

		if (pFirstChild.getNbLeaves() < 2)
			return false;

		BoolOp bCommonBop = pFirstChild.getBoolOp();

		BoolLeaf pCandidateCommonFactor = bLeft ? pFirstChild.getFirstLeaf() : pFirstChild.getSecondLeaf();
		BoolLeaf pFirstRightNode = bLeft ? pFirstChild.getSecondLeaf() : pFirstChild.getFirstLeaf();

		boolean bStepOneDone = false;
		for (BoolCompExpr pBranch : this.getBranches()) {
			if (pBranch == pFirstChild)
				continue;

			if (bCommonBop != pBranch.getBoolOp())
				continue;

			BoolLeaf pOtherLeftNode = bLeft ? pBranch.getFirstLeaf() : pBranch.getSecondLeaf();

			if (pCandidateCommonFactor != pOtherLeftNode)
				continue;

			// We have found a branch which has the same first child.
			bSuccess = true;

			if (bStepOneDone) {
				BoolLeaf pOtherRightNode = bLeft ? pBranch.getSecondLeaf() : pBranch.getFirstLeaf();

				pNewParenthesis.addLeaf(pOtherRightNode);

			} else {
				bStepOneDone = true;

				// We turn this second branch into a complex parenthesis
				// which will be the second parenthesis of the rule.
				pBranch.setOr();
				// The flag is passed as bFirstOccOnly to both calls; replaceLeafByLeaf may still
				// remove rather than replace when the target leaf is already present.
				boolean bSuc = true;
				pBranch.replaceLeafByLeaf(pOtherLeftNode, pFirstRightNode, bSuc);
				pFirstChild.replaceLeafByBranch(pFirstRightNode, pBranch, bSuc);

				pNewParenthesis = pBranch;
			}
			// Safe during the loop because getBranches returned a separate list.
			this.removeBranch(pBranch);
		}

		return bSuccess;

	}

	boolean factorizeR() {
		boolean bChildrenSuccess = false;
		for (BoolCompExpr pBranch : this.getBranches()) {
			boolean bChildSuccess = pBranch.factorizeR();
			if (bChildSuccess)
				bChildrenSuccess = true;
		}

		boolean bLocalLeftSuccess = this.factorize(true);
		boolean bLocalRightSuccess = this.factorize(false);

		return bLocalLeftSuccess || bLocalRightSuccess || bChildrenSuccess;

	}

	/**
	 * Unwraps each direct branch holding a single child by putting that child in its place; empty
	 * branches are removed. NOT, TL and SEQUENCE branches are kept even with one child, since
	 * their operator changes the meaning.
	 */
	boolean removeUnnecessaryParenthesis() {

		boolean removed = false;
		for (BoolCompExpr pBranch : this.getBranches()) {
			if (pBranch.isUnary() || pBranch.isTL())
				continue;
			if (pBranch.isSeq())
				continue;
			if (pBranch.getNbChildren() > 1)
				continue;

			if (pBranch.isEmpty()) {
				this.removeBranch(pBranch);
				continue;
			}

			boolean bFirstOccOnly = true;
			removed = this.replace(pBranch, pBranch.getFirstChild(), bFirstOccOnly);

		}
		return removed;
	}

	boolean removeUnnecessaryParenthesisR() {
		boolean successfulChildren = false;
		for (BoolCompExpr branch : this.getBranches()) {
			if (branch.removeUnnecessaryParenthesisR())
				successfulChildren = true;
		}
		return this.removeUnnecessaryParenthesis() || successfulChildren;
	}

	/**
	 * Compares every pair of direct branches with isEquivalentTo and drops the earlier one of an
	 * equivalent pair. Since the list is a snapshot, a branch already removed can still be
	 * compared with later ones. NOT nodes and nodes with at most one child are left untouched.
	 */
	boolean reduceRedundancy() {

		if (this.isUnary() || this.getNbChildren() <= 1)
			return false;
		boolean reduced = false;
		List<BoolCompExpr> branches = this.getBranches();
		for (int i = 0; i < branches.size(); i++) {
			BoolCompExpr pBranch1 = branches.get(i);

			for (int j = i + 1; j < branches.size(); j++) {
				BoolCompExpr pBranch2 = branches.get(j);
				if (pBranch1.isEquivalentTo(pBranch2)) {
					this.removeBranch(pBranch1);
					reduced = true;
					break;
				}
			}
		}
		return reduced;
	}

	boolean reduceRedundancyR() {

		boolean bChildSuccess = false;
		for (BoolCompExpr branch : this.getBranches()) {
			if (branch.reduceRedundancyR())
				bChildSuccess = true;
		}
		return this.reduceRedundancy() || bChildSuccess;
	}

	/**
	 * Replaces (OR (OR A B)) by (OR A B)
	 */
	void reduceOrOr() {
		if (!this.isOr())
			return;
		if (this.hasLeaf())
			return;
		if (this.getNbBranches() != 1)
			return;
		BoolCompExpr pUniqueBranch = this.getBranches().get(0);
		if (!pUniqueBranch.isOr())
			return;
		this.replaceContent(pUniqueBranch);
		assert !pUniqueBranch.isLeaf();
		this.removeBranch(pUniqueBranch);
	}

	/**
	 * Replaces (OR () OR A B)) by (OR () A B)
	 * 
	 * @return
	 */
	boolean reduceOrSomethingOr() {
		// Pulls the children of every direct OR branch into this OR node, skipping ones already
		// present, then removes those branches. For example, OR(a, OR(b,c), OR(a,d)) becomes OR(a,
		// b, c, d).
		if (!this.isOr())
			return false;
		List<BoolCompExpr> vToBeRemoved = this.getBranches(BoolOp.OR);
		for (BoolCompExpr toBeRemoved : vToBeRemoved) {
			this.mergeExpression(toBeRemoved);
			this.removeBranch(toBeRemoved);
		}
		return !vToBeRemoved.isEmpty();
	}

	/**
	 * Give priority to (A OR (B OR toBeRemoved))
	 * 
	 * @return
	 */
	boolean reduceOrSomethingOrR() {
		boolean successfulChildren = false;
		for (BoolCompExpr branch : this.getBranches()) {
			if (branch.reduceOrSomethingOrR())
				successfulChildren = true;
		}
		return this.reduceOrSomethingOr() || successfulChildren;
	}

	/**
	 * The passes run in a fixed order: duplicate branches, single-child wrappers, nested ORs, TL
	 * factoring, then plain factoring. The result is true if any pass changed the tree; a caller
	 * wanting a fixed point must call again until it returns false.
	 */
	public boolean simplify() {
		boolean bSuccess = false;

		if (this.reduceRedundancyR())
			bSuccess = true;
		if (this.removeUnnecessaryParenthesisR())
			bSuccess = true;
		if (this.reduceOrSomethingOrR())
			bSuccess = true;
		if (this.factorizeTL_R())
			bSuccess = true;
		if (this.factorizeR())
			bSuccess = true;

		return bSuccess;
	}

	/**
	 * Structural comparison that depends on order: same operator, same leaf and branch counts, and
	 * position by position identical leaves (by reference) and recursively equivalent branches.
	 * OR(a,b) and OR(b,a) are therefore not equivalent.
	 */
	boolean isEquivalentTo(BoolCompExpr pOtherOne) {
		if (pOtherOne.getBoolOp() != this.getBoolOp())
			return false;
		if (pOtherOne.getNbLeaves() != this.getNbLeaves())
			return false;
		if (pOtherOne.getNbBranches() != this.getNbBranches())
			return false;

		List<BoolExpr> children1 = this.getChildren();
		List<BoolExpr> children2 = pOtherOne.getChildren();
		for (int i = 0; i < children1.size(); i++) {
			BoolExpr child1 = children1.get(i);
			BoolExpr child2 = children2.get(i);
			if (child1 == null || child2 == null)
				return false;

			if (child1.isLeaf()) {
				if (!child2.isLeaf())
					return false;
				if (child1 != child2)
					return false;
			} else {
				if (child2.isLeaf())
					return false;
				BoolCompExpr pBranch1 = (BoolCompExpr) child1;
				BoolCompExpr pBranch2 = (BoolCompExpr) child2;
				if (!pBranch1.isEquivalentTo(pBranch2))
					return false;
			}
		}
		return true;
	}

	@Override
	public String getForm() {
		// Renders "(" plus the operator character, then each child. Leaves are quoted, concepts
		// are wrapped in square brackets, and leaves not attested in the corpus are wrapped in
		// braces, for example (c "a" {"b"} ["k"]), where c stands for the operator character.
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		sb.append(this.getBoolOp().toChar());
		for (final BoolExpr child : this.children) {
			if (child.isLeaf()) {
				sb.append(' ');
				if (!((BoolLeaf) child).isCorpusAttested())
					sb.append('{');
				if (child instanceof Concept) {
					sb.append('[');
				}
				sb.append('\"');
				sb.append(child.getForm());
				sb.append('\"');
				if (child instanceof Concept) {
					sb.append(']');
				}
				if (!((BoolLeaf) child).isCorpusAttested())
					sb.append('}');
			} else
				sb.append(child.getForm());
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Joins the direct leaves' forms with '+' and ignores branches, for example SEQ(a, b, c) gives
	 * "a+b+c".
	 */
	String computeSeqTermForm() {
		StringBuffer sb = new StringBuffer();
		assert this.isSeq();
		boolean bSepar = false;
		for (BoolLeaf leaf : this.getLeaves()) {
			if (bSepar)
				sb.append('+');
			bSepar = true;
			sb.append(leaf.getForm());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return this.getForm();
	}

	/**
	 * Mirrors this subtree into nested SPSSML descriptor beans under parentHelperPtr. Branches get
	 * a new container bean tagged with their operator and are filled recursively. Leaves reuse
	 * their single helper image. A sequence branch met inside a TL context retags the parent
	 * container as TL.
	 */
	void createHelperImagesR(SPSSMLDescriptorsBean parentHelperPtr, boolean bIsTLEmbedded) {
		assert parentHelperPtr != null;
		if (parentHelperPtr == null)
			return;

		boolean bChildrenAreTLEmbedded = bIsTLEmbedded;
		if (this.isTL()) {
			bChildrenAreTLEmbedded = true;
		}

		int nbCreatedItems = 0;
		int nbObjectsLeftAfterThisOne = this.getNbChildren();
		// An AND needs two operands, so it keeps up to two leaves even when they are not attested;
		// other operators need one.
		int nbMinItems = this.isAnd() ? 2 : 1;

		for (BoolExpr pObj : this.getChildren()) {
			if (this.isUnary() && nbCreatedItems > 0) {
				assert false; // Cannot happen
				break;
			}

			nbObjectsLeftAfterThisOne--;
			if (!pObj.isLeaf()) {
				BoolCompExpr pBranch = null;
				if (pObj instanceof TextLink) {
					pBranch = ((TextLink) pObj).getExpression();
				} else {
					pBranch = (BoolCompExpr) pObj;
				}

				SPSSMLDescriptorsBean hPtr = this.createBranchHelperImage(pBranch);
				boolean bAddToRule = true;
				parentHelperPtr.addDescriptor(hPtr, bAddToRule);
				if (pBranch.isSeq() && bIsTLEmbedded) {
					parentHelperPtr.setOp(BoolOp.TL.toString());
				}
				pBranch.createHelperImagesR(hPtr, bChildrenAreTLEmbedded);
				nbCreatedItems++;
			} else {
				BoolLeaf pLeaf = (BoolLeaf) pObj;
				boolean bLetsCreateThisOne = true;

				// An unattested leaf is dropped only if enough items remain without it. For OR(a,
				// {b}), at b one item exists and none follow, and 1 >= 1 lets b be dropped. For
				// AND(a, {b}), 1 >= 2 fails, so b is kept.
				if (nbCreatedItems + nbObjectsLeftAfterThisOne >= nbMinItems) {
					if (!pLeaf.isCorpusAttested())
						bLetsCreateThisOne = false;
					if (!(pLeaf instanceof WildcardTermDescriptor) && pLeaf instanceof LeadTerm) {
					}
				}

				if (bLetsCreateThisOne) {
					AbstractSPSSMLDescriptorBean hPtr = this.createLeafHelperImage(pLeaf); // A node can be created once
					// through a createHelperImage
					// call
					boolean addToRule = true;
					assert hPtr != null;
					parentHelperPtr.addDescript(hPtr, addToRule);
					nbCreatedItems++;
				}
			}
		}
	}

	AbstractSPSSMLDescriptorBean createLeafHelperImage(BoolLeaf pLeaf) {
		// The helper image is created once per leaf and then reused
		if (pLeaf.getHelperImage() == null) {
			pLeaf.createHelperImage();
		}
		return pLeaf.getHelperImage();
	}

	/**
	 * Only the operator and a user-defined flag of 0 are set; children are filled in by
	 * createHelperImagesR.
	 */
	SPSSMLDescriptorsBean createBranchHelperImage(BoolCompExpr pBranch) {
		SPSSMLDescriptorsBean hPtr = new SPSSMLDescriptorsBean();
		hPtr.setUserDefined(0);
		BoolOp bop = pBranch.getBoolOp();

		hPtr.setOp(bop.toString());

		return hPtr;
	}

	/**
	 * True only if neither this node nor any descendant branch is AND or NOT.
	 */
	boolean isAndNotFreeR() {
		if (this.isAnd_or_Not())
			return false;
		for (BoolCompExpr child : this.getBranches()) {
			if (!child.isAndNotFreeR())
				return false;
		}
		return true;
	}

	boolean isSeqR() {
		if (this.isSeq())
			return true;
		for (BoolCompExpr child : this.getBranches()) {
			if (child.isSeqR())
				return true;
		}

		return false;
	}

	boolean isComplexSeqR() {
		if (this.isComplexSeq())
			return true;
		for (BoolCompExpr child : this.getBranches()) {
			if (child.isComplexSeqR()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True for a sequence with any child at all, leaf or branch.
	 */
	boolean isComplexSeq() {
		if (!this.isSeq())
			return false;

		return this.getChildren().size() > 0;
	}

	/**
	 * Extends the lead terms of the expression with the other terms of their concept and the terms of their extension.
	 */
	boolean extend(CategoryBuilderContext rTaxBuilder) {
		// Branches are extended first, then each distinct direct lead term is gathered with its
		// concept's other terms and the terms of its filtered extension concepts into a new OR
		// branch. In OR and TL nodes, terms already direct children or already added for another
		// term are skipped to avoid repeats. Terms without a concept or type are skipped. The term
		// is replaced, at its first occurrence, only when the extension is non-empty and the OR
		// ends up with at least two leaves.
		TermGraph ontology = rTaxBuilder.getOntology();
		CategoryBuilderParams.CategoryParams params = rTaxBuilder.getCategoryParams();

		boolean bSuccess = false;

		for (BoolCompExpr child : this.getBranches()) {
			if (child.extend(rTaxBuilder))
				bSuccess = true;
		}

		Set<LeadTerm> terms = new HashSet<LeadTerm>(this.getLeadTerms());
		Set<LeadTerm> allExtTerms = new HashSet<LeadTerm>();

		for (LeadTerm pTerm : terms) {
			Set<Concept> exp = pTerm.getFilteredExtension(ontology, params);
			BoolCompExpr pExpTerms = new BoolCompExpr(BoolOp.OR);
			pExpTerms.addLeaf(pTerm);
			Concept pCpt = pTerm.getConcept();

			if (pCpt == null)
				continue;
			Type pType = pCpt.getType();
			if (pType == null)
				continue;

			for (LeadTerm pCTerm : pCpt.getTerms()) {
				if (pCTerm.equals(pTerm))
					continue;
				if ((this.isOr() || this.isTL()) && (terms.contains(pCTerm) || allExtTerms.contains(pCTerm)))
					continue;
				allExtTerms.add(pCTerm);
				pExpTerms.addLeaf(pCTerm);
			}

			if (exp.isEmpty())
				continue;

			for (Concept pExtCpt : exp) {
				for (LeadTerm pExtTerm : pExtCpt.getTerms()) {
					if ((this.isOr() || this.isTL()) && (terms.contains(pExtTerm) || allExtTerms.contains(pExtTerm)))
						continue;
					allExtTerms.add(pExtTerm);
					pExpTerms.addLeaf(pExtTerm);
				}
			}
			if (pExpTerms.getNbLeaves() < 2)
				continue;

			boolean bFirstOccOnly = true;
			// Holds the outcome of the latest replacement attempt for this node.
			bSuccess = this.replaceLeafByBranch(pTerm, pExpTerms, bFirstOccOnly);
		}
		return bSuccess;
	}

	/**
	 * Walks the container's rule order. Single descriptors become leaves and nested containers
	 * become branches named by their op string. BoolOp.valueOf throws IllegalArgumentException for
	 * a name that is not a constant. A NONE node is turned into OR after loading.
	 */
	void loadFromSpssml(SPSSMLDescriptorsBean pDescContainer, Category pCat, CategoryBuilderContext rOntBuilder) throws StorageException {
		rOntBuilder.getCategoryParams();
		for (Object item : pDescContainer.getRuleOrder()) {
			if (item instanceof AbstractSPSSMLDescriptorBean) {
				AbstractSPSSMLDescriptorBean descriptor = (AbstractSPSSMLDescriptorBean) item;
				this.loadDescriptor(descriptor, pCat, rOntBuilder);
			} else if (item instanceof SPSSMLDescriptorsBean) {
				SPSSMLDescriptorsBean descriptorsContainer = (SPSSMLDescriptorsBean) item;
				String sBoolOp = descriptorsContainer.getOp();
				BoolOp booOp = BoolOp.valueOf(sBoolOp);
				BoolCompExpr pBranch = new BoolCompExpr(booOp);
				this.addBranch(pBranch);
				if (pBranch != null) {
					pBranch.loadFromSpssml(descriptorsContainer, pCat, rOntBuilder);
					assert !pBranch.isEmpty();
				}
			}
		}
		if (this.isNone())
			this.setOr();
	}

	void loadDescriptor(AbstractSPSSMLDescriptorBean pD, Category pCat, CategoryBuilderContext rOntBuilder) throws StorageException {
		rOntBuilder.getCategoryParams();
		TermGraph ontology = rOntBuilder.getOntology();
		BoolLeaf pNode = null;

		if (pD instanceof SPSSMLTermDescriptorBean) {
			SPSSMLTermDescriptorBean td = (SPSSMLTermDescriptorBean) pD;
			String termForm = td.getT().getF();
			// An unseen term form is created with a forced concept. Its type comes from the
			// extraction reader when the form is known there as a lead term with a type name, and
			// otherwise from the context's unknown type.
			LeadTerm term = ontology.get(termForm);
			if (term == null) {
				Type type;
				type = rOntBuilder.getUnknownType();
				ExtractionReader extractionReader = rOntBuilder.getExtractionReader();
				if (extractionReader != null) {
					if (extractionReader.isLeadTerm(termForm)) {
						String typeName = extractionReader.getLeadTermType(termForm);
						if (typeName == null) {
							logger.error("ERROR - cannot find Type for leadterm " + termForm);
						} else {
							type = ontology.getTypes().getOrCreate(typeName);
						}
					} else {
						logger.error("ERROR - cannot find Type for leadterm " + termForm);
					}
				}

				term = ontology.getOrCreateForceConcept(termForm, type);
				pNode = term;
			}

			pNode = term;
		} else if (pD instanceof SPSSMLTypeDescriptorBean) {
			SPSSMLTypeDescriptorBean tdb = (SPSSMLTypeDescriptorBean) pD;
			String typeName = tdb.getY().getName();
			// A type name that is not registered yields null here, and no leaf is then added for
			// this descriptor.
			Type type = rOntBuilder.getOntology().getTypes().get(typeName);
			pNode = type;
		} else if (pD instanceof SPSSMLWildCardDescriptorBean) {
			SPSSMLWildCardDescriptorBean sdb = (SPSSMLWildCardDescriptorBean) pD;
			String starFreeForm = sdb.getS();
			String starredForm = WildcardTermDescriptor.makeStarredFormFromSPSSML(starFreeForm, sdb.getAStar(), sdb.getWStar());
			WildcardTermDescriptor wctd = ontology.getOrCreateWildcardTermDescriptor(starredForm);
			pNode = wctd;
		} else if (pD instanceof SPSSMLConceptDescriptorBean) {
			// Concept and cluster descriptors are not loadable and abort the whole load with an
			// exception.
			throw new UnsupportedOperationException();
		} else if (pD instanceof SPSSMLClusterDescriptorBean) {
			throw new UnsupportedOperationException();
		}

		if (pNode != null) {
			// Loaded leaves are marked as seen in input and as previously assigned.
			pNode.setSeenInInput();
			// duplicates are allowed: there is no need to check for their (non) occurrence
			this.addLeafDuplicatesAllowed(pNode);
			pNode.setOldlyAssigned();
		}
	}
}

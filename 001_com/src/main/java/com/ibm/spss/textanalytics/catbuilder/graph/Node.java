package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.BoolCompExpr;
import com.ibm.spss.textanalytics.catbuilder.BoolLeaf;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * A node in a term net.
 * 
 *
 */
public abstract class Node implements CategoryElement, BoolLeaf {
	private static final Logger logger = LogManager.getLogger(Node.class.getName());

	/**
	 * Orders by descending recursive specific count, then by name ascending; reading the count may
	 * trigger computeTreeValue.
	 */
	public static final Comparator<Node> DESC_R_HAS_SPE_COMPARATOR = new Comparator<Node>() {
		@Override
		public int compare(Node t1, Node t2) {
			if( t1.getNbRecursiveSpecifics() < t2.getNbRecursiveSpecifics() ) {
				return 1;
			}
			if( t1.getNbRecursiveSpecifics() > t2.getNbRecursiveSpecifics() ) {
				return -1;
			}
			return t1.getName().compareTo(t2.getName());
		}
	};

	/**
	 * Orders by descending document count, then by name ascending.
	 */
	public static final Comparator<Node> DESC_NB_DOC = new Comparator<Node>() {
		@Override
		public int compare(Node t1, Node t2) {
			if( t1.getNbD() < t2.getNbD() ) {
				return 1;
			}
			if( t1.getNbD() > t2.getNbD() ) {
				return -1;
			}
			return t1.getName().compareTo(t2.getName());
		}
	};

	/**
	 * Orders by descending occurrence count, then by name ascending.
	 */
	public static final Comparator<Node> DESC_NB_OCC = new Comparator<Node>() {
		@Override
		public int compare(Node t1, Node t2) {
			if( t1.getNbOcc() < t2.getNbOcc() ) {
				return 1;
			}
			if( t1.getNbOcc() > t2.getNbOcc() ) {
				return -1;
			}
			return t1.getName().compareTo(t2.getName());
		}
	};

	protected boolean isSeenInInput = false;
	protected boolean isOldlyAssigned = false;
	protected boolean isNewlyAssigned = false;
	protected Type type;
	/**
	 * -1 means the count has not been set; isCorpusAttested is then false.
	 */
	protected int nbDocs = -1;
	protected int nbOcc = -1;
	protected String name = null; // The text of the Node
	protected BoolCompExpr expression = null; // The expression to use in output and for reconstituting
	
	private boolean isDeleted = false; // Marking this object as deleted
	
	private Set<NodeLink> outLinks; //<NodeLink(X,Y)> from X to Y
	private Set<NodeLink> inLinks; //<NodeLink(X,Y)> from Y to X
	
	protected int nbRecursiveSpecifics = -1; //Number of recursive specifics, i.e. decendants
	protected int coocValue = 0; // direct co-occurrence value
	protected int treeCoocValue = -1; // co-occurrence value including all descendants' values
	
	public Node() {
	}
	
	public Node(String name) {
		this.name = name;
	}
	
	/**
	 * Copies name, type and counts only; links, expression and flags are not copied.
	 */
	public Node(Node node) {
		name = node.name;
		type = node.type;
		nbDocs = node.nbDocs;
		nbOcc = node.nbOcc;
	}
  
  abstract KindOfNode getKindOfNode(); //To be implemented
  
  enum KindOfNode {_OBJ_TYPE, _OBJ_TERM, _OBJ_CONCEPT, _OBJ_TL}

  public boolean isType() { return getKindOfNode() == KindOfNode._OBJ_TYPE; }	
  public boolean isTerm() { return getKindOfNode() == KindOfNode._OBJ_TERM; }	
  public boolean isConcept() { return getKindOfNode() == KindOfNode._OBJ_CONCEPT; }	
  public boolean isTL() { return getKindOfNode() == KindOfNode._OBJ_TL; }	

  public boolean isTextLinkType() { return false; }

  public boolean isDeleted(){ return isDeleted;	}

  public void setType(Type type ) { this.type = type; }
  public void setDeleted( boolean isDeleted ) { this.isDeleted = isDeleted; }
	
  /**
   * @return the number of documents (y) where this node appears, i.e. (x,y).
   */
  public int getNbD() { return nbDocs; }
  
  /**
   * @return the number (x) of instances of this Node in the input
   */
  public int getNbOcc() { return nbOcc; }
  
  @Override
  public boolean isCorpusAttested() { return nbDocs > 0; }

  /**
   * Sets the number of documents where this node appears.
   * 
   * @param nbDocs
   */
  public void setNbDocs(int nbDocs) { this.nbDocs = nbDocs; }
  
  /**
   * Sets the number of instances in the input of this Node.
   */
  public void setNbOcc(int nbOcc) { this.nbOcc = nbOcc; }
  
  public Type getType() { return type; }
  
 @Override
  public boolean isTextLink() { return false; }
  
  @Override
  public boolean isLeaf() { return true; }
  
  @Override
  public boolean isBranch() { return false; }
  
  @Override
  public String getForm() { return getName(); }
  
  /**
   * Copies all links from the node to this node.
   * 
   * @param node
   */
  public void copyLinksFrom(Node node) {
		// Only HAS_SPE and HAS_SPE_SEM links and their generic counterparts are copied; HAS_ANTI
		// links are not.
		for( NodeLink link:node.getLinks(EnumSet.of(LinkType.HAS_SPE, LinkType.HAS_SPE_SEM)) ) {
			Node speNode = link.getTrg();
			NodeLink link2 = new NodeLink(this, speNode, link.getType(), link.getiValue());
			// The NoCheck adds do no self, duplicate or cycle check, unlike addSpecific.
			addSpecificNoCheck(link2);
			speNode.addGenericNoCheck(link2);
		}
		for( NodeLink link:node.getGenLinks(EnumSet.of(LinkType.HAS_GEN, LinkType.HAS_GEN_SEM)) ) {
			Node genNode = link.getSrc();
			NodeLink link2 = new NodeLink(genNode, this, link.getType(), link.getiValue());
			addGenericNoCheck(link2);
			genNode.addSpecificNoCheck(link2);
		}
	}
  
  /**
   * Moves all links from the node to this node. The node passed as argument is left without links.
   * The links are not removed from the node first.
   * 
   * @param node Node to merge with this node
   */
  public void moveLinksFrom(Node node) {
  	// Copying must read node's links before they are cleared below.
  	copyLinksFrom(node);
  	// Each link object sits in both endpoint sets, so node's old links are removed from the
  	// neighbours' sets before node's own sets are dropped.
  	if( node.outLinks != null ) {
  		for( NodeLink link:node.outLinks ) {
  			Node trgNode = link.getTrg();
  			if( trgNode.inLinks != null ) trgNode.inLinks.remove(link);
  		}
  	}
  	if( node.inLinks != null ) {
  		for( NodeLink link:node.inLinks ) {
  			Node srcNode = link.getSrc();
  			if( srcNode.outLinks != null ) srcNode.outLinks.remove(link);
  		}
  	}
  	// removeLinks clears only this node's sets, which is why the neighbours were cleaned first.
  	node.removeLinks();
	}
  
	public Node merge(Node node) {
  	moveLinksFrom(node);
  	return this;
	}
  
  public String getName() { return name; }
  
	/**
	 * HAS_ANTI lives in outLinks with the specific links; generic types map to inLinks; any other
	 * type has no container and yields null.
	 */
	private Set<NodeLink> ensureLinks(LinkType type) {
		switch(type) {
		case HAS_SPE:
		case HAS_SPE_SEM:
		case HAS_ANTI:
			if( outLinks == null ) {
				outLinks = new HashSet<NodeLink>();
			}
			return outLinks;
		case HAS_GEN:
		case HAS_GEN_SEM:
			if( inLinks == null ) {
				inLinks = new HashSet<NodeLink>();
			}
			return inLinks;
		default: return null;
		}
	}
	
	public Set<NodeLink> getLinks(LinkType type) {
		switch(type) {
		case HAS_SPE:
		case HAS_SPE_SEM:
		case HAS_ANTI:
			return getLinks(type, outLinks);
		case HAS_GEN:
			// Incoming links are the generic's own HAS_SPE or HAS_SPE_SEM link objects, shared
			// with its outLinks, so a generic lookup filters inLinks by the matching specific
			// type.
			return getLinks(LinkType.HAS_SPE, inLinks);
		case HAS_GEN_SEM:
			return getLinks(LinkType.HAS_SPE_SEM, inLinks);
		// Any other type, HAS_COOC included, yields an empty set here.
		default: return Collections.emptySet();
		}
	}

	/**
	 * @param linkTypes
	 * @return All links matching any of the given types
	 */
	public Set<NodeLink> getLinks(EnumSet<LinkType> linkTypes) {
		Set<NodeLink> links = null;
		for( LinkType linkType:linkTypes ) {
			switch(linkType) {
			case HAS_SPE:
			case HAS_SPE_SEM:
			case HAS_ANTI:
				if( links == null ) {
					links = new HashSet<>();
				}
				links.addAll(getLinks(linkType, outLinks));
				break;
			case HAS_GEN:
				if( links == null ) {
					links = new HashSet<>();
				}
				links.addAll(getLinks(LinkType.HAS_SPE, inLinks));
				break;
			case HAS_GEN_SEM:
				if( links == null ) {
					links = new HashSet<>();
				}
				links.addAll(getLinks(LinkType.HAS_SPE_SEM, inLinks));
				break;
			default:
				break;
			}
		}
		// Null is returned only when no type in the set is one of the five handled above, e.g. an
		// empty set.
		return links; //links can be null
	}

	public Set<NodeLink> getSpeLinks() {
		return getLinks(LinkType.HAS_SPE);
	}
	
	public Set<NodeLink> getSpeSemLinks() {
		return getLinks(LinkType.HAS_SPE_SEM);
	}
	
	public Set<NodeLink> getGenLinks() {
		return getLinks(LinkType.HAS_GEN);
	}
  
	public Set<NodeLink> getGenLinks(EnumSet<LinkType> genTypes) {
    assert genTypes.contains(LinkType.HAS_GEN) || genTypes.contains(LinkType.HAS_GEN_SEM);
		return getLinks(genTypes);
	}
	
	public Set<NodeLink> getGenSemLinks() {
		return getLinks(LinkType.HAS_GEN_SEM);
	}
	
	public Set<NodeLink> getAntiLinks() {
		return getLinks(LinkType.HAS_ANTI);
	}
	
	private Set<NodeLink> getLinks( LinkType linkType, Set<NodeLink> container ) {
		if( container == null ) return Collections.emptySet();
		Set<NodeLink> selectedLinks = null;
		for( NodeLink link:container ) {
			if( link.getType().equals(linkType) ) {
				if( selectedLinks == null ) {
					selectedLinks = new HashSet<>();
				}
				selectedLinks.add(link);
			}
		}
		return selectedLinks == null? Collections.emptySet() : selectedLinks;
	}
	
	/**
	 * @return Whether this node has at least one specific link
	 */
	public boolean hasSpeLinks() {
		return !getLinks(LinkType.HAS_SPE).isEmpty(); 
	}
  

	public boolean hasSpecifics() {
		return !getLinks(LinkType.HAS_SPE).isEmpty(); 
	}

	public int getNbSpecifics() {
		int nb = 0;
		for( NodeLink link:getLinks(LinkType.HAS_SPE) ) { nb++; }
		return nb;
	}
	
	public boolean hasSpecific(Node specific) {
		for( NodeLink link:getLinks(LinkType.HAS_SPE) ) {
			if( link.getTrg().equals(specific) ) return true;
		}
		return false;
	}
	
	public boolean hasGenerics() {
		return !getLinks(LinkType.HAS_GEN).isEmpty();
	}
	
	public Set<Node> getSpecifics() {
		return getTargets(LinkType.HAS_SPE);
	}
	
	/**
	 * The result includes this node itself.
	 */
	public Set<Node> getSpecificsR() {
		Set<Node> specifics = new HashSet<Node>();
		getSpecificsR(specifics);
		return specifics;
	}
	
	private void getSpecificsR( Set<Node> specifics ) {
		if( specifics.contains(this) ) return;
		specifics.add(this);
		for( Node specific:getSpecifics() ) {
			specific.getSpecificsR(specifics);
		}
	}
	
	public Set<Node> getRootsR() {
		Set<Node> generics = new HashSet<>();
		getRootsR(generics);
		return generics;
	}
	
	/**
	 * Only nodes without generics are collected, this node too when it is a root; a branch that
	 * loops back adds nothing.
	 */
	private void getRootsR( Set<Node> generics ) {
		if( generics.contains(this) ) return;
		Set<Node> parents = getGenerics();
		if (parents.isEmpty()) {
			generics.add(this);
			 return;
		}
		for( Node generic:getGenerics() ) {
			generic.getRootsR(generics);
		}
	}
	
	/**
	 * @return All generics, including for the closure over hasGen
	 */
	public Set<Node> getGenericsR() {
		Set<Node> generics = new HashSet<Node>();
		EnumSet<LinkType> genTypes = EnumSet.of(LinkType.HAS_GEN);
		getGenericsR(generics, genTypes);
		return generics;
	}
	
	/**
	 * @return All generics, including for the closure over the given hasGen types
	 */
	public Set<Node> getGenericsR(EnumSet<LinkType> genTypes) {
		Set<Node> generics = new HashSet<Node>();
		getGenericsR(generics, genTypes);
		return generics;
	}
	
	private void getGenericsR( Set<Node> generics, EnumSet<LinkType> genTypes ) {
		if( generics.contains(this) ) return;
		generics.add(this);
		for( Node generic:getGenerics(genTypes) ) {
			generic.getGenericsR(generics, genTypes);
		}
	}
	
	/**
	 * @param generic
	 * @return The distance from this node up to the generic, or -1 if it is not reachable
	 */
	public int getDistanceToGeneric(Node generic) {
		return findDistanceToGen(generic, new HashSet<Node>(), 0);
	}
	
	public Set<Node> getGenerics() {
		return getTargets(LinkType.HAS_GEN);
	}
	
	public Set<Node> getGenerics(EnumSet<LinkType> genTypes) {
		return getTargets(genTypes);
	}
	
	/**
	 * @return All outgoing co-occurrence links
	 */
	public Set<NodeLink> getCoocLinks() {
		return getLinks(LinkType.HAS_COOC);
	}
	
	/**
	 * @return Does the term have out going co-occurrence links?
	 */
	public boolean hasCoocLinks() {
		return hasTargets(LinkType.HAS_COOC);
	}
	
	public boolean hasCoocs() {
		return hasTargets(LinkType.HAS_COOC);
	}
	
	/**
	 * @return Whether this Node has outgoing links of the provided type
	 */
	public boolean hasTargets(LinkType type) {
		return !getLinks(type).isEmpty();
	}
	
	/**
	 * @param type
	 * @return All target Nodes via outgoing links of the given type.
	 */
	public Set<Node> getTargets(LinkType type) {
		Set<NodeLink> trgLinks = getLinks(type);
		if( trgLinks.isEmpty() ) return Collections.emptySet();
		Set<Node> targets = new HashSet<Node>();
		for( NodeLink trgLink:trgLinks ) {
			switch(type) {
			case HAS_SPE:
			case HAS_SPE_SEM:
				targets.add(trgLink.getTrg());
				break;
			case HAS_GEN:
			case HAS_GEN_SEM:
				targets.add(trgLink.getSrc());
				break;
			case HAS_COOC:
				targets.add(trgLink.getTrg());
				break;
			default:
				break;
			}
		}
		return targets;
	}
	
	/**
	 * @param types
	 * @return All target Nodes via outgoing links matching any of types given.
	 */
	public Set<Node> getTargets(EnumSet<LinkType> types) {
		Set<Node> targets = new HashSet<Node>();
		for( LinkType type:types) {
			Set<NodeLink> trgLinks = getLinks(type);
			if( trgLinks.isEmpty() ) continue;
			for( NodeLink trgLink:trgLinks ) {
				switch(type) {
				case HAS_SPE:
  			case HAS_SPE_SEM:
					targets.add(trgLink.getTrg());
					break;
				case HAS_GEN:
				case HAS_GEN_SEM:
				  targets.add(trgLink.getSrc());
					break;
				case HAS_COOC:
					targets.add(trgLink.getTrg());
					break;
				default:
					break;
				}
			}
		}
		return targets;
	}
	
	public Node getParent() {
		Set<NodeLink> links = getGenLinks();
		// With several generics, which one is returned depends on HashSet iteration order.
		return links.isEmpty()? null : links.iterator().next().getSrc();
	}
	
	public int getNbChildren() {
		return getNbSpecifics();
	}
	
	public Set<Node> getChildren() {
		return getSpecifics();
	}
	
	public boolean isRoot() {  return getParent() == null; }
	
	/**
	 * Follows getParent without a cycle guard, so the generic chain must be acyclic.
	 */
	public int getLevel() {
		if( isRoot() ) return 0;
		return 1 + getParent().getLevel();
	}
	
	public boolean isRootLevel() { return getLevel() == 0; }
	

	@Override
	public BoolCompExpr getExpression() { return expression; }
	
	public void setExpression(BoolCompExpr expression) { this.expression = expression; }
	
	public <P extends Path<? extends Node>> Set<P> doSomething() { return new HashSet<P>(); }
	
	/**
	 * @param linkType
	 * @return All paths following links of the given type starting from this node
	 */
	public <T extends Node> Set<Path<T>> getPaths(LinkType linkType) {
		return getPaths(linkType, new Path<T>());
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private <T extends Node> Set<Path<T>> getPaths(LinkType linkType, Path<T> path) {
		Set<Path<T>> paths = new HashSet<Path<T>>();
		// A branch that loops back contributes no path at all, not even a truncated one.
		if( ((Path) path).contains(this) ) { // Looking for a cycle
			return paths;
		}
		((Path) path).add(this);
		Set<Node> trgs = getTargets(linkType);
		if( trgs.isEmpty() ) {
			// Only paths that end at a node without targets are returned.
			paths.add(path);
		}
		for( Node trg:trgs ) {
			// Each branch extends its own copy so sibling branches do not share nodes.
			Path<T> copyOfPath = new Path<T>(path);
			paths.addAll(trg.getPaths(linkType, copyOfPath));
		}
		return paths;
	}
	
	public boolean addSpecific(Node specific) {
		return addSpecific(specific, LinkType.HAS_SPE);
	}
	
	public boolean addSpecificSem(Node specific) {
		return addSpecific(specific, LinkType.HAS_SPE_SEM);
	}
  
  static final EnumSet<LinkType> authorisedSpecificLinkTypes = EnumSet.of(LinkType.HAS_SPE, LinkType.HAS_SPE_SEM);
	public boolean addSpecific(Node specific, LinkType specificLinkType) {
		assert authorisedSpecificLinkTypes.contains(specificLinkType);
    // A node may not be its own specific.
    if( equals(specific) ) {
			logger.error("Attempt to add "+specific+" as specific of "+this);
      return false;
    }
		// A duplicate is the same target with the same link type; the same target under the other
		// specific type is accepted.
		for( NodeLink link:getLinks(specificLinkType) ) { // Avoid duplicates
			if( link.getTrg().equals(specific) ) return false;
		}
  	// Adding specific under this would close a cycle if this is already reachable downwards from
  	// specific over either specific type.
  	if( specific.findRecursiveSpe(this, authorisedSpecificLinkTypes, new HashSet<Node>(), null) != null ) { // Avoid cycles 
  		return false;
  	}
  	// outLinks may still be null, so it is created before the add below.
  	ensureLinks(LinkType.HAS_SPE);
		NodeLink link = new NodeLink(this, specific, specificLinkType);
		// The same link object goes into both endpoint sets; moveLinksFrom relies on this.
		specific.addGenericNoCheck(link);
		return outLinks.add(link);
	}
	
	public boolean addGeneric(Node generic) {
		return generic.addSpecific(this);
	}
	
	public void removeLinks() {
		outLinks = null;
		inLinks = null;
	}
	
	private boolean addGenericNoCheck(NodeLink link) { 
		ensureLinks(LinkType.HAS_GEN);
		assert link.getType() == LinkType.HAS_SPE || link.getType() == LinkType.HAS_SPE_SEM;
		return inLinks.add(link);
	}

	private boolean addSpecificNoCheck(NodeLink link) { 
		ensureLinks(LinkType.HAS_SPE);
		return outLinks.add(link);
	}

	public boolean hasSpecificR(Node trg) {
		return findRecursiveSpe(trg, new HashSet<Node>()) != null;
	}
	
	public boolean hasGenericR(Node trg) {
		return findRecursiveGen(trg, EnumSet.of(LinkType.HAS_GEN), new HashSet<Node>(), EnumSet.noneOf(LinkType.class)) != null;
	}
	
	public boolean hasGenericR(Node trg, EnumSet<LinkType> authorisedTypes, EnumSet<LinkType> seenTypes) {
		return findRecursiveGen(trg, authorisedTypes, new HashSet<Node>(), seenTypes) != null;
	}
	
	/**
	 * Searches downwards along the authorised link types for a link ending at the target.
	 * 
	 * @param trg
	 * @return The link leading to the target, or null
	 */
	private NodeLink findRecursiveSpe(Node trg, EnumSet<LinkType> authorisedTypes, Set<Node> visited, EnumSet<LinkType> seenTypes) {
		if( !visited.add(this) ) return null; // Cycle checking
		// A node with no generics of either kind cannot be reached from above, so the search stops
		// early.
		if( trg.getLinks(LinkType.HAS_GEN).isEmpty() && trg.getLinks(LinkType.HAS_GEN_SEM).isEmpty() ) return null; // target is a root
		for( NodeLink link:getLinks(authorisedTypes) ) { // depth first search
			assert link.getType() != null;
			// seenTypes is shared across all branches, so it also collects the types of links on
			// branches that did not lead to the target.
			if( seenTypes != null ) seenTypes.add(link.getType());
			Node nextTrg = link.getTrg();
			if( nextTrg.equals(trg) ) return link;
			NodeLink linkFoundRecursively = nextTrg.findRecursiveSpe(trg, authorisedTypes, visited, seenTypes);
			if( linkFoundRecursively != null ) {
				return linkFoundRecursively;
			}
		}
		return null;
	}
	
	/**
	 * Faster version where the seen types are irrelevant
	 * 
	 * @param trg
	 * @return The link leading to the target, or null
	 */
	private NodeLink findRecursiveSpe(Node trg, Set<Node> visited) {
		if( !visited.add(this) ) return null; // Cycle checking
		// This search follows HAS_SPE links only; HAS_SPE_SEM links are ignored.
		if( !hasSpecifics() ) return null; // leaf node
		if( !trg.hasGenerics() ) return null; // target is a root
		for( NodeLink link:getSpeLinks() ) { // depth first search
			Node nextTrg = link.getTrg();
			// The link returned is the last hop into the target, not the first link out of this
			// node.
			if( nextTrg.equals(trg) ) return link;
			NodeLink linkFoundRecursively = nextTrg.findRecursiveSpe(trg, visited);
			if( linkFoundRecursively != null ) {
				return linkFoundRecursively;
			}
		}
		return null;
	}
	
	/**
	 * Searches upwards along the authorised link types for the target.
	 * 
	 * @param trg
	 * @return The link types seen on the way to the target, or null if it is not reachable
	 */
	private EnumSet<LinkType> findRecursiveGen(Node trg, EnumSet<LinkType> authorisedTypes, Set<Node> visited, EnumSet<LinkType> seenTypes) {
		// Callers pass an empty set; on success it receives the found link types.
		assert seenTypes.isEmpty();
		if( trg == null ) return null;
		// A node with no specifics of either kind cannot be reached from below.
		if( trg.getLinks(LinkType.HAS_SPE).isEmpty() && trg.getLinks(LinkType.HAS_SPE_SEM).isEmpty() ) return null; // target is a leaf
		EnumSet<LinkType> foundLinkTypes = findRecursiveGenR(trg, authorisedTypes, visited, seenTypes);
		if( foundLinkTypes != null ) {
			seenTypes.addAll(foundLinkTypes);
		}
		return foundLinkTypes;
	}
	
	private EnumSet<LinkType> findRecursiveGenR(Node trg, EnumSet<LinkType> authorisedTypes, Set<Node> visited, EnumSet<LinkType> seenTypes) {
		if( !visited.add(this) ) return null;
		if( authorisedTypes == null ) return null;
		for( NodeLink link:getGenLinks(authorisedTypes) ) { // depth first search
			if( seenTypes != null ) seenTypes.add(link.getType());
			Node nextTrg = link.getSrc();
			if( nextTrg != null ) {
				// A non-null result means the target was found; its set is never null while the
				// caller passes a non-null set.
				if( nextTrg.equals(trg) ) return seenTypes;
				// Each branch gets a copy so deeper additions do not leak into the caller's set;
				// types of earlier siblings at this level are kept.
				EnumSet<LinkType> nextSeenTypes = seenTypes == null? null : seenTypes.clone();
				EnumSet<LinkType> foundLinkTypes = nextTrg.findRecursiveGenR(trg, authorisedTypes, visited, nextSeenTypes);
				if( foundLinkTypes != null ) return foundLinkTypes;
			}
		}
		return null;
	}

	private int findDistanceToGen(Node trg, Set<Node> visited, int distance) {
		if( !visited.add(this) ) return -1;
		// Asking for this node itself gives 0.
		if( equals(trg) ) return distance;
		for( NodeLink link:getGenLinks(EnumSet.of(LinkType.HAS_GEN, LinkType.HAS_GEN_SEM)) ) { // depth first search
			Node nextTrg = link.getSrc();
			// Visited is shared, so the distance is that of the first path found depth first,
			// which need not be the shortest.
			int distance0 = nextTrg.findDistanceToGen(trg, visited, distance+1);
			// Any hit found deeper is at least 1, so -1 alone means not found.
			if( distance0 >= 1 ) return distance0;
		}
		return -1;
	}
	
  public Set<List<Node>> getPathsToTops() {
  	Set<List<Node>> paths = new HashSet<List<Node>>();
  	getPathsToTops(new ArrayList<Node>(), paths);
  	return paths;
  }
  
  private void getPathsToTops(List<Node> currentPath, Set<List<Node>> paths) {
		// A branch that loops back is dropped.
		if( currentPath.contains(this) ) return;
		currentPath.add(this);
  	Set<NodeLink> genLinks = getGenLinks();
  	if( genLinks.isEmpty() ) {
  		paths.add(currentPath);
  	} else {
  		for( NodeLink link:genLinks ) {
  			Node nextTrg = link.getSrc();
  			nextTrg.getPathsToTops(new ArrayList<Node>(currentPath), paths);
  		}
  	}
  }
  
	public int getNbRecursiveSpecifics() {
		// -1 marks the cached count as not yet computed; the count includes this node itself.
		if( nbRecursiveSpecifics < 0 ) {
			computeTreeValue(new HashSet<Node>(), 0);
		}
		return nbRecursiveSpecifics;
	}
	
	private int getNbRecursiveSpecifics(Set<Node> visited) {
		if( nbRecursiveSpecifics < 0 ) {
			computeTreeValue(visited, 0);
		}
		return nbRecursiveSpecifics;
	}
	
	/**
	 * Only this node's cache is reset; cached values of its generics stay as they were.
	 */
	void resetRecursiveSpecificCacheValue() {
		nbRecursiveSpecifics = -1;
	}
	
	public void printRecursiveSpecifics() { //Debugging, i.e. cycle check
		printRecursiveSpecifics(new HashSet<Node>(), 0);
	}
	
	private void printRecursiveSpecifics( Set<Node> visited, int level ) {
		if( !visited.add(this) ) return;
		System.out.println(pad(level)+toString_FULL());
		for( NodeLink link:getSpeLinks() ) {
			Node trgTerm = link.getTrg();
			trgTerm.printRecursiveSpecifics(visited, level+1);
		}
	}
	
	public void printRecursiveGenerics() { //Debugging, i.e. cycle check
		printRecursiveGenerics(new HashSet<Node>(), 0);
	}
	
	private void printRecursiveGenerics( Set<Node> visited, int level ) {
		if( !visited.add(this) ) return;
		System.out.println(pad(level)+toString_FULL());
		for( Node generic:getGenerics() ) {
			generic.printRecursiveGenerics(visited, level+1);
		}
	}

	private String pad(int level) {
		StringBuffer pad = new StringBuffer();
		for( int i=0; i < level; i++ ) { 
			pad.append( '\t' );
		}
		return pad.toString();
	}
	
	/**
	 * Recursively computes the tree value of this node, i.e. number of descendants, and tree co-occurrence value, i.e. 
	 * co-occurrence count of all the node's associated members, i.e. descendants inclusive, and that 
	 * ALL its associated members co-occur with the term/concept
	 * 
	 * @param visited
	 * @param depth
	 */
	public void computeTreeValue(Set<? extends Node> visited, int depth) {
		// Nothing is ever added to visited here, so a specific shared by several branches is
		// counted once per path: with A->B, A->C, B->D and C->D, A gets 1+2+2=5 though it has four
		// distinct members.
		if( visited.contains(this) ) return;
		// At depth 50 this node's values are left unchanged.
		if( depth >= 50 ) {
			System.out.println("Deep search on: "+this); //DEBUG
			printRecursiveSpecifics();
			return;
		}
		// Starts at 1 because the node counts itself.
		int nbRecursiveSpecifics = 1;
		int specificsCoocValue = coocValue;
		for( Node specific:getSpecifics() ) {
			if( specific.equals(this) ) {
				logger.error("Reflexive specific: "+this);
			}
			specific.computeTreeValue(visited, depth+1);
			nbRecursiveSpecifics += specific.nbRecursiveSpecifics;
			specificsCoocValue += specific.treeCoocValue;
			// A sum that wrapped to a negative value is clamped to Integer.MAX_VALUE;
			// treeCoocValue has no such clamp.
			if( nbRecursiveSpecifics < 0 ) { // overflow
				nbRecursiveSpecifics = Integer.MAX_VALUE;
			}
		}
		this.nbRecursiveSpecifics = nbRecursiveSpecifics;
		this.treeCoocValue = specificsCoocValue;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Identity is the name within the runtime class, so two nodes of the same class and name
		// are duplicates in every HashSet here.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Node other = (Node) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
  
  @Override
  public String computeCategoryName(CategoryBuilderContext context) {
    context.getCategoryParams();
    return getName();
  }
  
  @Override
  public String toString() {
  	return "Node [form="+name+"]";
  }
  
  public String toString_FULL() {
  	return toString();
  }
  
  @Override
  public boolean isOldlyAssigned(){
  	return isOldlyAssigned;
  } 

  @Override
  public void setOldlyAssigned(){
  	isOldlyAssigned = true;
  } 

  @Override
  public void setNewlyAssigned(){
  	isNewlyAssigned = true;
  } 

 @Override
  public boolean isNewlyAssigned(){
  	return isNewlyAssigned;
  } 
 
  @Override
  public boolean isSeenInInput(){
  	return isSeenInInput;
  }
  
  @Override
   public void setSeenInInput(){
   	isSeenInInput = true;
   }

  /**
	 * Is the node bound with respect to the given nodes, i.e. does it have no path to any of them?
	 * Paths with length 0? TODO
	 * 
	 * @param nodes Set of nodes
	 * @return boolean
	 */
	public boolean isBound(Set<Node> nodes, LinkType lt) {
		// Returns true when no node in the set is reachable within iMaxSteps levels, and so also
		// for an empty set.
		assert lt == LinkType.HAS_GEN || lt == LinkType.HAS_SPE;
		int iMaxSteps = 10000; // how far to look along the shortest paths for the group of nodes
		Set<Path<Node>> shortestPaths = getShortestPathsTo(lt, nodes, iMaxSteps);
		return shortestPaths.isEmpty();
	}

	/**
	 * Does this node have none of the concepts as a generic?
	 * 
	 * @param concepts
	 * @return boolean
	 */
	boolean isUpperBound(Set<Node> concepts) {
		return isBound(concepts, LinkType.HAS_GEN);
	}
	
	/**
	 * Does this node have none of the concepts as a specific?
	 * 
	 * @param concepts
	 * @return boolean
	 */
	boolean isLowerBound(Set<Node> concepts) {
		return isBound(concepts, LinkType.HAS_SPE);
	}
	
	/**
	 * Get shortest paths to certain nodes 
	 * 
	 * If multiple nodes belonging to targets are found on the shortest n-path, 
	 * each of them is returned in a separate path 
	 * 
	 * Breadth-first search, level by level.
	 * 
	 * @param linkType
	 * @param targets
	 * @param iMaxSteps max number of steps to do while looking at further paths. Helpful with large TNs (=costly)
	 * @return the shortest paths found
	 */
	Set<Path<Node>> getShortestPathsTo(LinkType linkType, Set<Node> targets, int iMaxSteps) {
		Set<Path<Node>> foundPaths = new HashSet<>();
		if (targets.isEmpty()) { 
			return foundPaths;
		}
		int 	iSteps = 1;
		final	Path<Node> EMPTY_PATH = new Path<>();
		boolean bFoundPaths = false;
		Set<Node> visited = new HashSet<>();
		Deque<Path<Node>>  q = new ArrayDeque<Path<Node>>();
		Path<Node> path0 = new Path<Node>(); // Initial empty path

		path0.add(this); // Start the path with this node, for further search
		q.addLast(path0); 
		q.addLast(EMPTY_PATH);
		while (!q.isEmpty()) { // Nota: this is NOT about Terminal Nodes (=childless nodes), in this context!
			// EMPTY_PATH is a level separator compared by identity; when it reaches the front,
			// every path of the current length has been handled.
			if (q.getFirst() == EMPTY_PATH) { 
				// Stops after a level that found a target, when only the separator is left, or
				// after iMaxSteps levels; iSteps counts levels, not nodes.
				if (bFoundPaths || q.size()==1 || iSteps++ > iMaxSteps) {
					return foundPaths;
				}
				// Re-queue the separator behind the next level before dropping it; the queue still
				// holds at least one path because its size was above one.
				q.addLast(EMPTY_PATH);
				q.removeFirst();
			}
			Path<Node> path = q.removeFirst(); 
			Node pTrg = path.get(path.length()-1); // Get the last node
			// Nodes are marked when dequeued, so a target reached by two equal-length paths yields
			// only the first of them.
			if (visited.contains(pTrg)) { continue; // Already reached by another path
			} 
			visited.add(pTrg); // First insert into visited, then do..
			// This node is never an end node, even when it is in targets, so a length-zero path is
			// never returned.
			if (!pTrg.equals(this) && targets.contains(pTrg)) { // Is ALSO the END NODE (in the shortest path to), EXCEPT if it is anchored ON this term..
				foundPaths.add(path);
				bFoundPaths = true;
			} 
			// Paths out of a found target are still queued but are discarded when the level ends.
			if( iSteps <= iMaxSteps ) { // If we should go on..
				Set<Node> vNext = null;
				// linkType must be HAS_SPE or HAS_GEN; any other type leaves vNext null.
				switch (linkType) {
					case HAS_SPE:
						vNext = pTrg.getSpecifics();
						break;
					case HAS_GEN:
						vNext = pTrg.getGenerics();
						break;
					default:
						break;
				}
				for( Node pNext : vNext ) { // for each next target/source, depending on if in/out..
					Path<Node> newPath = new Path<>(path);
					newPath.add(pNext);
					q.addLast(newPath);
				}
			}
		}
		return foundPaths; 
	}

}

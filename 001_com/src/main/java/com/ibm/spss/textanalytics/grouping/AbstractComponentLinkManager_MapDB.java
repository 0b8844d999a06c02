/*
 * Stores four kinds of directed links between components as sorted sets of (source form, target
 * component) tuples, and derives a lead component for each component from those links. Subclasses
 * create the four sets. setComponents must be called before buildLeadMap. buildLeadMap passes
 * every component through findLeadComp and records the result as a HAS_LEAD link when derivation
 * is followed, or as a HAS_BASE link otherwise. Lookups use getMap to pick the set and getTargets
 * to read all targets of one source form, and getLeadComp reads back the first recorded target.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mapdb.Fun;

/**
 *	implementation of {@link ComponentLinkManager} on top of MapsDB
 *
 */
abstract class AbstractComponentLinkManager_MapDB implements ComponentLinkManager {
	
	private static final Logger log = LogManager.getLogger(AbstractComponentLinkManager_MapDB.class.getName());

	/**
	 * Sources are keyed by form string while targets keep the whole Component, so one source form
	 * can have several targets, ordered by target form since Component compares by form.
	 */
	protected NavigableSet<Fun.Tuple2<String, Component>> has_BASE;
	protected NavigableSet<Fun.Tuple2<String, Component>> derived_FROM;
	protected NavigableSet<Fun.Tuple2<String, Component>> mispelling_OF;
	protected NavigableSet<Fun.Tuple2<String, Component>> has_LEAD;

	/**
	 * Supplies the components iterated by buildLeadMap; null until setComponents is called.
	 */
	protected Components components;
	
	
	@Override
	public void setComponents(Components components) {
		this.components = components;
	}
	
	@Override
	public boolean addLink(Component srcComp, LinkType linkType, Component trgComp) {
		NavigableSet<Fun.Tuple2<String, Component>> map = getMap(linkType);
		if (map == null) {
			int is = 1;
		}
		
		map.add(Fun.t2(srcComp.getForm(), trgComp));
		return false;
	}

	@Override
	public int getNbLinks(LinkType linkType) {
		return getMap(linkType).size();
	}

	@Override
	public Iterable<Component> getTargets(String srcForm, LinkType linkType) {
		NavigableSet<Fun.Tuple2<String, Component>> map = getMap(linkType);
		// Fun.filter yields the second element of every tuple whose first element equals srcForm;
		// a null result becomes an empty set so callers can iterate without checks.
		Iterable<Component> res = Fun.filter(map, srcForm);
		return res == null ? Collections.emptySet() : res;
	}
	
	@Override
	public void open() {
	}
	
	@Override
	public void close() {
	}

	/**
	 * Returns null for any link type other than these four.
	 */
	protected NavigableSet<Fun.Tuple2<String, Component>>  getMap(LinkType linkType) {
		if (linkType == LinkType.HAS_BASE) return has_BASE;
		else if (linkType == LinkType.DERIVED_FROM) return derived_FROM;
		else if (linkType == LinkType.MISSPELLING_OF) return mispelling_OF;
		else if (linkType == LinkType.HAS_LEAD) return has_LEAD;
		return null;
	}
	
	/**
	 * Tuples sort by source form and then by target form, so the first target is the one whose
	 * form sorts lowest; null when the component has no link of that type.
	 */
	protected Component getFirstTargets(Component comp, LinkType linkType) {
		Iterator iterator = getTargets(comp.getForm(), linkType).iterator();
		if (iterator.hasNext()) {
			Component trgComp = (Component) iterator.next();
			return trgComp;
		}
		return null;
	}  
	
	@Override
	public void buildLeadMap(boolean useDerivation) {
		log.info("Building component lead map ...");
		
		int nbBaseLinksAdded = 0;
		int nbLeadsAdded = 0;

		Iterator<Component> compIter = components.getComponents();
		while (compIter.hasNext()) {
			Component comp = compIter.next();
			Component lead = findLeadComp(comp, useDerivation, false);
			// A lead with the same form as the component means no other lead was found, so no
			// self-link is written.
			if(!comp.getForm().equals(lead.getForm())) {
				if (useDerivation) {
					addLink(comp, LinkType.HAS_LEAD, lead);
					nbLeadsAdded++;
				} else {
					// Skips the link when the component already has a direct HAS_BASE link to a
					// target of the same form, so no duplicates by form are added.
					if (!hasBase(comp, lead)) {
						addLink(comp, LinkType.HAS_BASE, lead);
						nbBaseLinksAdded++;
					}
				}
			}
		}
		if (useDerivation) log.info(nbLeadsAdded + " HAS_LEAD links added");
		else log.info(nbBaseLinksAdded + " HAS_BASE links added");
		
	
	}
	
	private boolean hasBase(Component comp, Component base) {
		Iterable<Component> hasBase = getHAS_BASE(comp);
		for (Component base2 : hasBase) {
			if (base2.getForm().equals(base.getForm())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Component getLeadComp(Component comp, boolean withDerivation) {
		// Falls back to the component itself, so a non-null argument always yields a non-null
		// result.
		Component lead = getFirstTargets(comp, withDerivation ? LinkType.HAS_LEAD : LinkType.HAS_BASE);
		return lead == null ? comp : lead;
	}

	@Override
	public Iterable<Component> getHAS_BASE(Component comp) {
		return getTargets(comp.getForm(), LinkType.HAS_BASE);
	}

	@Override
	public Component getCorrectlySpelledForm(Component baseComp) {
		// Returns null when the component has no MISSPELLING_OF link.
		Component lead = getFirstTargets(baseComp, LinkType.MISSPELLING_OF);
		return lead;
	}

	
	
	
	/**
	 * Path of components and the link types between them, used for tracing
	 */
	private static class CompPath {
		
		/**
		 * Alternates components and link types, starting with a component, so its size grows by
		 * two per step.
		 */
		List<Object> path = new ArrayList<Object>();
		
		CompPath(Component c) {
			path.add(c);
		}

		CompPath(LinkType lt, Component c) {
			add(lt, c);
		}

		void add(LinkType lt, Component c) {
			path.add(lt);
			path.add(c);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Object o : path) {
				if (o instanceof LinkType) {
					if ((LinkType) o == LinkType.DERIVED_FROM) sb.append(" -R-> ");
					else sb.append(" -B-> ");
				} else {
					sb.append(((Component) o).getForm());
				}
			}
			return sb.toString();
		}
		
		
		/**
		 * Paths with more entries come first; paths of equal length are ordered by their rendered
		 * text, so distinct paths do not compare as equal.
		 */
		public static final Comparator<CompPath> BY_DESCENDING_LENGTH = new Comparator<CompPath>() {
			@Override
			public int compare(CompPath t1, CompPath t2) {
				int len1 = t1.path.size();
				int len2 = t2.path.size();
				if (len1 == len2) return t1.toString().compareTo(t2.toString());
				return len2 - len1;
			}
		};
	}








	/**
	 * Depth-first search from startComp over HAS_BASE links, plus DERIVED_FROM links when
	 * bFollowDerivation is set. Every reached component that has no outgoing links is a candidate
	 * lead, and the shortest candidate wins. With bShowTraces, the traversed paths are collected
	 * and the longest one is logged at debug level.
	 */
	private Component findLeadComp(Component startComp, boolean bFollowDerivation, boolean bShowTraces) {
		Deque<Component> stack = new ArrayDeque<Component>();
		stack.push(startComp);

		List<Component> vSolutions = new ArrayList<Component>();
		Set<Component> visited = new HashSet<Component>();
		
		Set<CompPath> paths = null;
		if(bShowTraces) {
			paths = new HashSet<CompPath>();
			paths.add(new CompPath(startComp));
		}
		
		while (! stack.isEmpty()) {
			Component pComp = stack.pop();

			// The visited set stops cycles from looping forever; a component reached twice is
			// processed only once.
			if (! visited.add(pComp)) {
				continue; // already managed
			}
			
			Set<Component> targetComps = new HashSet<Component>();

			// Targets are gathered into a set, so a component linked by both HAS_BASE and
			// DERIVED_FROM is pushed only once.
			for (Component trgComp : getTargets(pComp.getForm(), LinkType.HAS_BASE)) {
				targetComps.add(trgComp);
			}
			Set<CompPath> hasBasePaths = null;
			Set<CompPath> hasRootPaths = null;
			
			if (bShowTraces) {
				hasBasePaths = new HashSet<CompPath>(paths); 
				for (Component targetComp : targetComps) {
					for (CompPath path : hasBasePaths) {
						path.add(LinkType.HAS_BASE, targetComp);
					}
				}
			}

			if (bFollowDerivation) {
				for (Component trgComp : getTargets(pComp.getForm(), LinkType.DERIVED_FROM)) {
					targetComps.add(trgComp);
					if (bShowTraces) {
						if (hasRootPaths == null) hasRootPaths = new HashSet<CompPath> (paths);
						for (CompPath path : hasRootPaths) {
							path.add(LinkType.DERIVED_FROM, trgComp);
						}
					}
				}
			}
			
			if (bShowTraces) {
				if (hasBasePaths != null) paths.addAll(hasBasePaths);
				if (hasRootPaths != null) paths.addAll(hasRootPaths);
			}

			// The start component is never its own solution, so a component with no links yields
			// no candidates and is returned unchanged.
			if (targetComps.isEmpty()) {
				if (pComp != startComp) {
					vSolutions.add(pComp); 
				}
			} else {
				for (Component trgComp : targetComps) {
					stack.push(trgComp);	
				}
			}
		}
		
		if (! vSolutions.isEmpty()) {
			// BY_ASCENDING_LENGTH puts the shortest form first and, among equal lengths, the form
			// that sorts last. For example, candidates "walk" and "walked" give "walk", and "abd"
			// wins over "abc".
			Collections.sort(vSolutions, Component.BY_ASCENDING_LENGTH);
			
			startComp = vSolutions.get(0);
			if(bShowTraces && paths.size() > 0) {
				List<CompPath> sortPaths = new ArrayList<CompPath>(paths);
				Collections.sort(sortPaths, CompPath.BY_DESCENDING_LENGTH);
				CompPath longestPath = sortPaths.get(0);
				log.debug("\tNORMALIZE COMP " + startComp.getForm() + ": " + longestPath.toString());
			}
			

		}
		// Returns startComp itself when no candidate was found, including when every reachable
		// component has outgoing links, as in a cycle A to B to A.
		return startComp;
	}
	
	
	
}

/*
 * Keeps links between components in a Lucene-backed store, with a writer and a reader opened on
 * the same "component_component_link" store under the given directory. addLink writes a link by
 * form, and getTargets reads the links leaving a form and turns each target form back into a
 * Component through the Components set by setComponents. buildLeadMap runs a depth-first search
 * from every component over HAS_BASE links (and DERIVED_FROM ones if asked) and writes a HAS_LEAD
 * or HAS_LEAD_ND link to the chosen lead, which getLeadComp later reads back. setComponents and
 * open must come before reading or writing; storage errors are printed, not thrown.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link ComponentLinkManager} on top of Lucene
 *
 */
class ComponentLinkManager_Lucene implements ComponentLinkManager {

	/**
	 * Resolves target forms read from storage back into Component objects; getTargets and
	 * buildLeadMap use it, so setComponents must be called first.
	 */
	protected Components components;

	String storageDirectory;
	LinkReaderLucene linkReader;
	LinkWriterLucene linkWriter;

	ComponentLinkManager_Lucene(String storageDir) {
		this.components = components;
		this.storageDirectory = storageDir;
		try {
			// Reader and writer use the same store name, so links written by addLink are what
			// getTargets and hasLink read.
			this.linkReader = new LinkReaderLucene(storageDirectory, "component_component_link");
			this.linkWriter = new LinkWriterLucene(storageDirectory, "component_component_link");
		} catch (StorageException e) {
			e.printStackTrace();
		} 
	}


	@Override
	public boolean addLink(Component srcComp, LinkType linkType, Component trgComp) {
		try {
			if (this.equals(trgComp))
				return false;

			// Virtual link types are stored reversed: for a virtual type t, addLink(a, t, b)
			// writes b→a, so getTargets of b's form with t yields a.
			if (!linkType.isVirtual()) {
				linkWriter.write(srcComp.getForm(), linkType, -1, -1, trgComp.getForm());
			} else {
				linkWriter.write(trgComp.getForm(), linkType, -1, -1, srcComp.getForm());
			}
			return true;
		} catch (StorageException e) {
			e.printStackTrace();
		}
		return false;
	}


	@Override
	public Iterable<Component> getTargets(String srcForm, LinkType linkType) {
		Iterator<LinkInfo> linkIter = null;
		try {
			linkIter = linkReader.getLinks(srcForm, linkType);
		} catch (StorageException e) {
			e.printStackTrace();
		}

		// A set drops duplicate targets; its order is undefined, so getFirstTargets picks any one
		// when several exist.
		Set<Component> targets = new HashSet<Component>();

		while (linkIter.hasNext()) {
			LinkInfo linkInfo = linkIter.next();
			String trgForm = linkInfo.getTargetTerm();
			Component trgComp = components.get(trgForm);
			targets.add(trgComp);
		}
		return targets;
	}

	/**
	 * Both ends must be open before any addLink, getTargets or hasLink call.
	 */
	@Override
	public void open() {
		try {
			linkWriter.open();
			linkReader.open();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		try {
			linkWriter.close();
			linkReader.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}

	public String getStorageDirectory() {
		return storageDirectory;
	}
	

	/**
	 * The stored direction depends on the type: HAS_BASE, DERIVED_FROM and MISSPELLING_OF are
	 * looked up as src→trg, while DERIVES, HAS_INFL and HAS_MISSPELLING are looked up as trg→src.
	 * Other types and storage errors give false.
	 */
	public boolean hasLink(Component src, LinkType linkType, Component trg) {
		switch (linkType) {
		case HAS_BASE:
		case DERIVED_FROM:
		case MISSPELLING_OF:
			try {
				if (linkReader.hasLinks(src.getForm(), null, linkType, trg.getForm(), null))
					return true;
			} catch (StorageException e1) {
				e1.printStackTrace();
			}
			break;

		case DERIVES:
		case HAS_INFL:
		case HAS_MISSPELLING:
			try {
				if (linkReader.hasLinks(trg.getForm(), null, linkType, src.getForm(), null))
					return true;
			} catch (StorageException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Unlike hasLink, the StorageException reaches the caller here.
	 */
	public boolean hasLinkR(Component src, LinkType linkType, Component trg) throws StorageException {
		return linkReader.hasLinkR(src.getForm(), linkType, trg.getForm());
	}

	/**
	 * A null target is skipped; true only when addLink reports that it wrote the link.
	 */
	boolean linkToTarg(Component srcComp, Component trgComp, LinkType linkType) {
		if (trgComp != null && addLink(srcComp, linkType, trgComp)) {
			return true;
		}
		return false;
	}

	@Override
	public Component getCorrectlySpelledForm(Component comp) {
		return null;
	}

	/**
	 * Normalization on top of linguistic relationships
	 */
	@Override
	public Component getLeadComp(Component baseComp, boolean withDerivation) {
		// With no stored lead link the component is its own lead, matching buildLeadMap, which
		// writes none in that case.
		Component lead = getFirstTargets(baseComp, withDerivation ? LinkType.HAS_LEAD : LinkType.HAS_LEAD_ND);
		return lead == null ? baseComp : lead;
	}

	@Override
	public Iterable<Component> getHAS_BASE(Component comp) {
		return getTargets(comp.getForm(), LinkType.HAS_BASE);
	}

	protected Component getFirstTargets(Component comp, LinkType linkType) {
		// Raw iterator, so the element is cast back to Component.
		Iterator iterator = getTargets(comp.getForm(), linkType).iterator();
		if (iterator.hasNext()) {
			Component trgComp = (Component) iterator.next();
			return trgComp;
		}
		return null;
	}

	@Override
	public void buildLeadMap(boolean useDerivation) {
		Iterator<Component> compIter = components.getComponents();
		while (compIter.hasNext()) {
			Component comp = compIter.next();
			Component lead = findLead(comp, useDerivation, false);
			// Comparing by form means a component whose search found no other root gets no lead
			// link.
			if(!comp.getForm().equals(lead.getForm())) {
				addLink(comp, useDerivation ? LinkType.HAS_LEAD : LinkType.HAS_LEAD_ND, lead);
			}
		}
	}

	/**
	 * Depth first search with a (linear) stack
	 */
	private Component findLead(Component baseComp, boolean bFollowDerivation, boolean bShowTraces) {
		Deque<Component> stack = new ArrayDeque<Component>();
		stack.push(baseComp);
		List<Component> vSolutions = new ArrayList<Component>();
		Set<Component> visited = new HashSet<Component>();

		while (!stack.isEmpty()) {
			Component pComp = stack.pop();
			// Skipping visited components stops cycles such as a HAS_BASE b, b HAS_BASE a from
			// looping forever.
			if (!visited.add(pComp)) {
				continue; // already managed
			}
			Set<Component> targetComps = new HashSet<Component>();

			for (Component trgComp : getTargets(pComp.getForm(), LinkType.HAS_BASE))
				targetComps.add(trgComp);

			if (bFollowDerivation) {
				for (Component trgComp : getTargets(pComp.getForm(), LinkType.DERIVED_FROM))
					targetComps.add(trgComp);
			}

			// A component with no outgoing base or derivation link is a root and a lead candidate;
			// baseComp itself is left out, so a component with no links stays its own lead.
			if (targetComps.isEmpty()) {
				if (pComp != baseComp) {
					vSolutions.add(pComp);
				}
			} else {
				for (Component trgComp : targetComps) {
					stack.push(trgComp);
				}
			}
		}
		if (!vSolutions.isEmpty()) {
			// Among several roots, the first after sorting with Component.BY_ASCENDING_LENGTH
			// becomes the lead.
			Collections.sort(vSolutions, Component.BY_ASCENDING_LENGTH);
			baseComp = vSolutions.get(0);
		}
		return baseComp;
	}


	@Override
	public void setComponents(Components components) {
		this.components = components;
	}


	@Override
	public int getNbLinks(LinkType linkType) {
		return 0;
	}

}

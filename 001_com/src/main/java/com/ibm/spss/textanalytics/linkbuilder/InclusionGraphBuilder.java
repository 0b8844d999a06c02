/*
 * Links each multi-word lead term of a shared TermGraph as a specific of every sub-term whose
 * components form a proper subset of its own. A term is split into sorted components. These come
 * either from the text, dropping common English words, or from a TermComponentReader store when
 * the context supplies one. Boolean vectors from InclusionSubsetVectorManager pick candidate
 * subsets, which are matched against the components2Term map or the store. The usual order is:
 * construct with a context (which opens the readers), optionally fill the map, then call
 * calculateTermInclusion, which walks terms by rising component count and closes the extraction
 * reader when done.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.TermComponentReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds inclusion links between terms of the term graph: a term is linked as a specific
 * of each sub-term whose components form a subset of the term's own components.
 * The component subsets are selected with boolean bit vectors, one flag per component.
 */
public class InclusionGraphBuilder {
	private static final Logger logger = LogManager.getLogger(InclusionGraphBuilder.class.getName());
	/**
	 * Gates progress output, the graph dump and the link totals in calculateTermInclusion.
	 */
	private boolean debug = false;
	private CategoryBuilderContext categoryBuilderContext = null;
	private TermComponentReader termComponentReader = null;
	/**
	 * A value of -1 disables this limit; maxTerms is read only by the private
	 * buildTermComponentMap.
	 */
	private int maxTerms = -1;
	/**
	 * A value of -1 disables skipping; it is honoured only when the extraction reader is an
	 * ExtractionReaderLucene.
	 */
	private int startFrom = -1;
	/**
	 * The context constructor replaces this graph with the context's own, so both share one graph.
	 */
	private TermGraph termGraph = new TermGraph();

	/**
	 * Incremented once per updateComponents2TermMap call on a term with two or more components,
	 * including repeat calls for the same term. It is the denominator of the debug progress
	 * percentage.
	 */
	private int nbMultiTerms = 0;
	public static final int MAX_COMPS = 7;
	
	/**
	 * Function words removed by componentizeTerm, so "speed of light" and "light speed" share a
	 * key.
	 */
	private static final String[] EN_IGNORABLES = {"a","and","as","be","between","by","for","from","i",
											"in","into","is","it","me","much","my","of","on","or",
											"onto","s","the","to","very","with","you","your"};

	protected static final String[] EMPTY_IGNORABLES = {};

	private static final Set<String> ignorableComponents = new HashSet<String>(Arrays.asList(EN_IGNORABLES));

	/**
	 * Maps a key of sorted components joined by single spaces to the lead terms having exactly
	 * that component set. For example, {light, speed} becomes "light speed".
	 */
	private Map<String,Set<LeadTerm>> components2Term = new HashMap<String,Set<LeadTerm>>();

	protected List<List<List<Boolean>>> subsetVectorSet = new ArrayList<List<List<Boolean>>>();

	private ExtractionReader extractionReader;

	/**
	 * Created only by init, so it stays null after the no-argument constructor.
	 */
	private InclusionSubsetVectorManager subsetVectorManager = null;
	
	/**
	 * Takes the reader and graph from the context before init, because init opens that reader.
	 */
	public InclusionGraphBuilder (CategoryBuilderContext context) throws StorageException {
		this.categoryBuilderContext = context;
		this.extractionReader = context.getExtractionReader();
		this.termGraph = context.getTermGraph();
		init();
	}
	
	/**
	 * With no context, usingTermComponentStore is false, so components always come from
	 * componentizeTerm and the in-memory map.
	 */
	public InclusionGraphBuilder (ExtractionReader indexManager) throws StorageException {
		this.extractionReader = indexManager;		
		init();
	}
	
	/**
	 * Does not call init, so no reader is opened and subsetVectorManager remains null.
	 */
	public InclusionGraphBuilder() {
	}
	
	/**
	 * The component store is opened only when the context provides one, and the extraction reader
	 * only when present.
	 */
	private void init() throws StorageException {
		termComponentReader = categoryBuilderContext != null ? categoryBuilderContext.getTermComponentReader() : null;
		if (usingTermComponentStore()) {
			termComponentReader.open();	
		}
		if(extractionReader!=null) extractionReader.open(); 
		this.subsetVectorManager = new InclusionSubsetVectorManager();
	}
	
	public void setMaxTerms (int maxTerms) {this.maxTerms = maxTerms;}

	public void setStartFrom (int startFrom) {this.startFrom = startFrom;}

	//=================================================================================
	 //Inner classes ## Inner classes ## Inner classes ## Inner classes ## Inner classes 
	//-------------------------------------------------------------------------
	static class TermComponentKey implements Iterable<String> {
		/**
		 * toString joins with this char, and the String constructor splits on the matching string,
		 * so "a=b" round-trips to [a, b].
		 */
		final static char   KEY_SEPARATOR = '=';
		final static String KEY_SEPARATOR_STRING = "=";
		List<String> components;
		
		public TermComponentKey(Set<String> components) {
			// Component order follows the given set's iteration order, which is sorted for a
			// TreeSet.
			this.components = new ArrayList<String>(components);
		}

		public TermComponentKey(String key) {
			String[] items = key.split(KEY_SEPARATOR_STRING);
			// Arrays.asList yields a fixed-size list, so components cannot be added to or removed
			// from a key built this way.
			this.components = Arrays.asList(items);
		}

		public int size() { return components.size(); }
		
		public Iterator<String> iterator() {
			return this.components.iterator();
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < components.size(); i++) {
				if (i > 0) {
					sb.append(KEY_SEPARATOR);
				}
				sb.append(components.get(i));
			}
			return sb.toString();
		}
	}
	
	static class KeyValuePair {
		String key;
		String val;
		public KeyValuePair(String key, String val) {
			this.key = key;
			this.val = val;
		}
	}

	/**
	 * Re-queries the context on every call rather than reading the termComponentReader field.
	 */
	private boolean usingTermComponentStore() {
		if (this.categoryBuilderContext == null) {
			return false;
		}
		return this.categoryBuilderContext.getTermComponentReader() != null;
	}
	
	//-----------------------------------------------------------------
	private static TreeSet<String> componentizeTerm(String term, Set<String> ignorableComponents) {
		// A TreeSet sorts and deduplicates, which makes keys independent of word order.
		TreeSet<String> components = new TreeSet<String>();
		// Splits on space, hyphen and apostrophe; consecutive separators yield empty pieces, which
		// the next check drops.
		for (String component : term.split("[ \\-']")) {
			if (component != null && ! component.isEmpty() && ! ignorableComponents.contains(component)) {
				components.add(component);
			}
		}
		// For example, "of the" yields only ignorables, so it becomes the single component "of
		// the".
		if (components.size() == 0) {  // cannot use the ignorable components to make a map key, use whole term
			components.add(term);
		}
		return components;
	}

	//-----------------------------------------------------------------
	public void buildTermComponentMap(Collection<String> terms, String termType) throws StorageException {
		long start = System.currentTimeMillis();
		Iterator<String> leadTermIterator = terms.iterator();
		int nbTerms = 0;
		while (leadTermIterator.hasNext()) {
			// nbTerms is never advanced here, so the debug message reports 0 terms.
			String leadTermForm = (String)leadTermIterator.next();
			LeadTerm term = termGraph.getOrCreate(leadTermForm, termType); // lead terms are autoCreated anyway
			// Terms of disallowed types are still created in the graph but get no components.
			if (! term.getType().isAllowed()) {
				continue;
			}
			// In store mode only the component count is recorded, because lookups go to the store,
			// not the map.
			if (usingTermComponentStore()) {
				Set<String> termComps = getTermComponents(leadTermForm);
				if (termComps.isEmpty()) {
					continue;  // empty and similar weird terms
				}
				term.setNbComponents(termComps.size());
			} else {
				updateComponents2TermMap(term);
			}
		}
		long end = System.currentTimeMillis();
		if (debug) {
			System.out.println("Built componentKey -> Term map for " + nbTerms + " terms in " + (end - start) + " msecs");		
		}
	}
	//-----------------------------------------------------------------
	private void buildTermComponentMap() throws IOException, StorageException {
		long start = System.currentTimeMillis();
		
		Iterator<TermInfo> leadTermIterator = extractionReader.getLeadTermInfos(); 
		int nbTerms = 0;
		
		// nbTerms advances only in the skip check below, so the maxTerms limit counts from there.
		// For example, with startFrom=2 and maxTerms=3, terms 3, 4 and 5 are processed and the
		// loop breaks after the fifth.
		boolean isLucene = this.extractionReader instanceof ExtractionReaderLucene;
		
		while (leadTermIterator.hasNext()) {
			
    		// skip the first startFrom terms
    		if(isLucene) {
	    		if (this.startFrom > -1) {
	    			if(nbTerms++ < this.startFrom) {
	    				leadTermIterator.next();
	    				continue;
	    			}
	    		}
    		}
    		
 			String leadTermForm = leadTermIterator.next().getForm();
			LeadTerm term = termGraph.getOrCreate(leadTermForm); // lead terms are autoCreated anyway
			
			// Needs a non-null context; it both reads and assigns the term's type.
			Type termType = categoryBuilderContext.getAndSetTermType(term);
			if (! termType.isAllowed()) {
				continue;
			}

			if (usingTermComponentStore()) {
				Set<String> termComps = getTermComponents(term.getForm());
				if (termComps.isEmpty()) {
					continue;  // empty and similar weird terms
				}
				term.setNbComponents(termComps.size());
			} else {
				updateComponents2TermMap(term);
			}
	
			if (this.maxTerms > -1) {
				// The check runs after processing, so the term reaching the limit is still
				// included.
				if (nbTerms >= (this.maxTerms + this.startFrom)) break;
			}

		}

		long end = System.currentTimeMillis();
		if (debug) {
			System.out.println("Built componentKey -> Term map for " + nbTerms + " terms in " + (end - start) + " msecs");
		}
	}
	//-----------------------------------------------------------------
	public void updateComponents2TermMap(String leadTermForm, String typeName) {
		LeadTerm term = termGraph.getOrCreate(leadTermForm, typeName); // lead terms are autoCreated by default
		updateComponents2TermMap(term);
	}
	
	//-----------------------------------------------------------------
	public void updateComponents2TermMap(LeadTerm term) {
		// Always uses text componentization, even if a component store exists.
		TreeSet<String> termComps = componentizeTerm(term.getForm(), ignorableComponents);
		int nbComps = termComps.size();
		if (nbComps > 1) {
			nbMultiTerms ++;
		}
		// Stored so calculateTermInclusion can sort by it and skip single-component terms.
		term.setNbComponents(nbComps);
		String key = makeKeyFromComponents(termComps);
		Set<LeadTerm> keyTerms = components2Term.get(key);
		// The set is created on first use of a key; the HashSet ignores a second add of the same
		// term.
		if (keyTerms == null) {
			keyTerms = new HashSet<LeadTerm>();
			components2Term.put(key, keyTerms);
		}
		keyTerms.add(term);
	}

	/**
	 * Joins in iteration order with single spaces; callers pass TreeSets so the key is canonical.
	 */
	private static String makeKeyFromComponents(Collection<String> components) {
		StringBuffer key = new StringBuffer();
		for (String component : components) {
			if (key.length() > 0) {
				key.append(' ');
			}
			key.append(component);
		}
		return key.toString();
	}
	
	private TreeSet<String> getTermComponents(String termForm) throws StorageException {
		if (usingTermComponentStore()) {
			List<String> comps = termComponentReader.getComponents(termForm);
			// A term unknown to the store yields an empty set, which callers treat as "skip this
			// term".
			if (comps != null) {
				return new TreeSet<String>(comps);
			}
			return new TreeSet<String>();
		}
		return componentizeTerm(termForm, ignorableComponents);
	}
	
	/**
	 * Returns null when nothing matches. In store mode it keeps only forms already present in
	 * termGraph. In map mode it returns the set held in components2Term itself, which callers only
	 * read.
	 */
	private Set<LeadTerm> getSubTerms(TreeSet<String> termComps, List<Boolean> bitVector) throws StorageException {
		Set<LeadTerm> subTerms = null;
		
		TreeSet<String> termCompSubset = selectComponentSubset(termComps, bitVector);
		
		if (usingTermComponentStore()) {
			Iterator<String> subTermIter = termComponentReader.getTermFormsHaving(termCompSubset);
			while (subTermIter.hasNext()) {
				String subTermForm = subTermIter.next();
				LeadTerm subTerm = termGraph.get(subTermForm);
				if (subTerm != null) {
					if (subTerms == null) subTerms = new HashSet<LeadTerm>();
					subTerms.add(subTerm);
				}
			}
		} else {
			String subTermKey = makeKeyFromComponents(termCompSubset);
			subTerms = components2Term.get(subTermKey);
		}
		return subTerms;
	}

	/**
	 * The component set is the subset used for the lookup, not the sub-term's own components.
	 * There is no equals override, so duplicate forms are kept as separate entries.
	 */
	private static class TermWithComponents {
		/* An object containing a termForm and the componants used to select it in the term components store */
		String termForm = "";
		TreeSet<String> termComps = null;
		
		TermWithComponents(String termForm, TreeSet<String> termComps) {
			this.termForm = termForm;
			this.termComps = termComps;
		}
		
		int getNbComponents() { return this.termComps == null ? -1 : this.termComps.size(); }
	}

	/**
	 * Unlike getSubTerms, store results are mapped to their lead form via the extraction reader
	 * (falling back to the form itself) and are not required to exist in the graph.
	 */
	private Set<TermWithComponents> getSubTerms_Disc(TreeSet<String> termComps, List<Boolean> bitVector) throws StorageException {
		Set<TermWithComponents> subTerms = null;
				
		TreeSet<String> termCompSubset = selectComponentSubset(termComps, bitVector);
		
		// get the term forms having the selected components, mapped to their lead terms
		if (usingTermComponentStore()) {
			Iterator<String> subTermIter = termComponentReader.getTermFormsHaving(termCompSubset);
			while (subTermIter.hasNext()) {
				String subTermForm = subTermIter.next();
				if (subTermForm != null) {
					String leadTermForm = this.extractionReader.getLeadTerm(subTermForm);
					if (leadTermForm == null) leadTermForm = subTermForm;
					if (subTerms == null) subTerms = new HashSet<TermWithComponents>();
					subTerms.add(new TermWithComponents(leadTermForm, termCompSubset));
				}
			}
		} else {
			String subTermKey = makeKeyFromComponents(termCompSubset);
			
			boolean debugSubterms = false;
			Set<LeadTerm> subTermsSet = components2Term.get(subTermKey);
			if (subTermsSet != null) {
				for (LeadTerm lead : subTermsSet) {
					if (subTerms == null) subTerms = new HashSet<TermWithComponents>();
					subTerms.add(new TermWithComponents(lead.getForm(), termCompSubset));
				}
			}
		}
		
		
		return subTerms;
	}
	
	/**
	 * Flag i applies to the i-th component in sorted order, so the vector needs at least as many
	 * entries as components. For example, {light, speed, travel} with [true, false, true] gives
	 * {light, travel}.
	 */
	private TreeSet<String> selectComponentSubset(TreeSet<String> termComponents, List<Boolean> bitVector) {
		TreeSet<String> termCompSubset = new TreeSet<String>();
		int i = 0;
		for (String termComp : termComponents) {
			if (bitVector.get(i).booleanValue()) {
				termCompSubset.add(termComp);
			}
			i ++;
		}
		return termCompSubset;
	}

	/**
	 * Needs a non-null context; a single dictionary-flagged component excludes the whole term from
	 * inclusion.
	 */
	private boolean hasUnincluderComponent(Set<String> termComponents) throws GrouperException {
		for (String termComponent : termComponents) {
			if (this.categoryBuilderContext.getDictionary().isUnincluder(termComponent)) {
				return true;
			}
		}
		return false;
	}
	//-----------------------------------------------------------------
	public void calculateTermInclusion_LowMemFootprint() throws IOException, StorageException, GrouperException {
		// Being true, this prints every link added below.
		boolean debugSubterms = true;
		boolean displayGraph = true;

		/*
		 * Builds inclusion links without a prebuilt component map.
		 * For each allowed lead term, its components are collected and each proper component
		 * subset (selected by a bit vector) is looked up for existing sub-terms. A link is added
		 * when the sub-term lacks at most one component of the term, or when no superset vector
		 * has already produced a link for this term.
		 */
		int nbLinksAdded = 0;
		int nbLinksNotAdded = 0;

		int lastPercentDone = 0;
		int nbTerms = 0;
		int lastNbComps = 0;
		String typeName = "Unknown";

		// Streams lead terms from the reader instead of the graph. Without a component store,
		// components2Term must already be filled for sub-terms to be found.
		Iterator<TermInfo> leadTermIterator = extractionReader.getLeadTermInfos();
		while (leadTermIterator.hasNext()) {
			
			String leadTermForm = leadTermIterator.next().getForm();
			
			Type type = this.categoryBuilderContext.getAndSetTermType(leadTermForm);				
    		if (! type.isAllowed()) {
    			continue;
    		}
    		
    		TermInfo termInfo = extractionReader.getLeadTermInfo(leadTermForm);
    		
			TreeSet<String> termComponents = getTermComponents(leadTermForm);
			int nbComps = termComponents.size();
			
			if (nbComps == 0) {
				continue; // empty lead terms and similar weird terms
			}

			if (hasUnincluderComponent(termComponents)) {
				continue;
			}
				
			// Vectors that have produced a link for the current term; reset for each term.
			List<List<Boolean>> addedVectors = new ArrayList<List<Boolean>>();

			List<List<Boolean>> bitVectors = subsetVectorManager.getSubsetVector(nbComps - 1);
			
			for (int k = 1; k < bitVectors.size(); k++) {
				List<Boolean> bitVector = bitVectors.get(k);
				
				Set<TermWithComponents> subTerms = getSubTerms_Disc(termComponents, bitVector); // see if the subterm exists in the collection

				if (subTerms != null) {
					for (TermWithComponents subTermWC: subTerms) {
						
						if(subTermWC==null) continue;
						
						String subTermForm = subTermWC.termForm;

						// The lookup can return the term itself, which must not become its own
						// specific.
						if (subTermForm.equals(leadTermForm)) continue; // do not test same leads as subterms

						// The count here is the subset size. For example, with 3 components a
						// 2-component subset is always linked, while a 1-component subset is
						// linked only if the manager finds no superset among addedVectors.
						boolean termCoversSubTerm = (nbComps - subTermWC.getNbComponents() <= 1 || ! this.subsetVectorManager.checkIfVectorHasSuperset(addedVectors, bitVector));
						
						if (termCoversSubTerm) {
							LeadTerm term = this.termGraph.getOrCreate(leadTermForm);
							
							Type termType = this.categoryBuilderContext.getAndSetTermType(term);
							LeadTerm subTerm = this.termGraph.getOrCreate(subTermForm);
							Type subTermType = this.categoryBuilderContext.getAndSetTermType(subTerm);
							
							if (debugSubterms) System.out.println(subTerm + " -HAS_SPE-> " + term);
							// When addSpecific returns false, both terms are marked
							// corpus-attested; nbLinksAdded still grows either way.
							if (! this.termGraph.addSpecific(subTerm, term)) {
								subTerm.setCorpusAttested(true);
								term.setCorpusAttested(true);
								nbLinksNotAdded ++;
							}
							nbLinksAdded ++;
							if (debugSubterms && (nbLinksAdded % 50000) == 0 && nbComps >= 3) {
							}
							// Appended once per linked sub-term, so the same vector can appear
							// several times.
							addedVectors.add(bitVector);
						}
					}
				}
			}
		}
	}
	//-----------------------------------------------------------------
	public void calculateTermInclusion(boolean buildTermComponentMap) throws IOException, GrouperException {
		/*
		 * The TermGraph class holds a (directed) graph of terms with inclusion links, i.e. links between
		 * terms and either super-terms or sub-terms.
		 * This method builds such a graph given an extractionReader defined dynamically at construction
		 * time.
		 */
		long start = System.currentTimeMillis();
		
		
    	// Only StorageException is caught and printed; IOException and GrouperException reach the
    	// caller.
    	try {      		
    		// Pass false when the map or component counts were already filled through the public
    		// methods.
    		if (buildTermComponentMap) {
    			buildTermComponentMap();
    		}
    		int nbLinksAdded = 0;
    		int nbLinksNotAdded = 0;
    		int lastPercentDone = 0;
    		
    		// Ascending component order lets the loop log each new count and report any decrease.
    		termGraph.sortBy(LeadTerm.ASC_NB_COMPS_COMPARATOR);
    		
    		int nbTerms = 0;
    		int lastNbComps = 0;
   			
    		for (LeadTerm term : termGraph) {
    			
    			int nbComps = term.getNbComponents();
    			// A term with at most one component has no proper subset to link to.
    			if (nbComps <= 1) {
    				continue;
    			}
    			if (nbComps != lastNbComps) {
    				logger.info("nbComps=" + nbComps);
    				if (nbComps < lastNbComps) {
    					logger.error("ERROR - wrong comp count order");
    				}
    				lastNbComps = nbComps;
    			}
   			
    			TreeSet<String> termComponents = getTermComponents(term.getForm());
    			
    			if (hasUnincluderComponent(termComponents)) {
    				continue;
    			}
    				
    			// Makes sure the manager holds vectors for this component count before they are
    			// fetched.
    			this.subsetVectorManager.extendSubsetVectors(nbComps);
    			
    			List<List<Boolean>> addedVectors = new ArrayList<List<Boolean>>();
    	
    			List<List<Boolean>> bitVectors = subsetVectorManager.getSubsetVector(nbComps - 1);
    			
    			for (int k = 1; k < bitVectors.size(); k++) {
    				List<Boolean> bitVector = bitVectors.get(k);
    				Set<LeadTerm> subTerms = getSubTerms(termComponents, bitVector); // see if the subterm exists in the collection
    	
    				if (subTerms != null) {
    		
    					for (LeadTerm subTerm : subTerms) {
    						
							// The full subset matches the term itself, so it is skipped along with
							// null entries.
							if (subTerm == null || subTerm.equals(term)) continue;

							// Here the sub-term's own component count is used, rather than the
							// subset size as in the low-memory variant.
							boolean termCoversSubTerm = (nbComps - subTerm.getNbComponents() <= 1 || ! this.subsetVectorManager.checkIfVectorHasSuperset(addedVectors, bitVector));
							
							if (termCoversSubTerm) {
								if (! this.termGraph.addSpecific(subTerm, term)) {
									subTerm.setCorpusAttested(true);
					    			term.setCorpusAttested(true);
									nbLinksNotAdded ++;
								}
								nbLinksAdded ++;
								if (isDebug() && (nbLinksAdded % 50000) == 0 && nbComps >= 3) {
								}
								addedVectors.add(bitVector);
							}
    					}
    				}
    			}
    			
    			nbTerms ++;
        		if (isDebug()) {
        			// For example, the 45th of 150 multi-component terms gives 30%, printed once;
        			// 46/150 rounds to 31 and prints nothing.
        			float percentDone = 100 * ((float)nbTerms / this.nbMultiTerms);
        			int iPercentDone = Math.round(percentDone);
        			if ((iPercentDone % 10) == 0 && iPercentDone != lastPercentDone) {
        				System.out.println(iPercentDone + "% (" + nbLinksAdded + " links, " + nbLinksNotAdded + " links not added)");
        				lastPercentDone = iPercentDone;
        			}
        		}
    		}

    		if (isDebug()) {
    			
    			System.out.println("TermGraph concepts:");
    			this.termGraph.display();
    			
    			long end = System.currentTimeMillis();
    			System.out.println(nbLinksAdded + " links, (" + nbLinksNotAdded + " links not added)" + (end - start) + "msec total");
    		}
    		
    		// Reached only if no exception occurred, so a StorageException leaves the reader open.
    		if(extractionReader!=null) extractionReader.close();
    		
    	} catch (StorageException e) {
    		e.printStackTrace();
    	}
    }
	//-----------------------------------------------------------------

	String generalTermForm = "";
	
	/**
	 * Only constructs an instance with no readers; it performs no work.
	 */
	public static void main (String[] args) {
		InclusionGraphBuilder igb = new InclusionGraphBuilder();
	}
	
    public boolean isDebug() {
        return debug;
    }
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

}

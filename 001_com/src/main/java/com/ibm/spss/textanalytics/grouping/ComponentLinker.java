package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.grouping.utils.Comparators;
import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mapdb.BTreeKeySerializer;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.Pump;

/**
 * Links components: derivations, spelling.
 *
 *@see Components
 */
class ComponentLinker {
    private static final Logger log = LogManager.getLogger(ComponentLinker.class.getName());

    static boolean ALLOW_LINKING_TO_NON_ATTESTED_FORMS = false;  // if set to false don't create components for values not already there
	static int MIN_WORD_LENGTH_FOR_FUZZY = 5;
	static int MAX_WORD_LENGTH_FOR_FUZZY = 20;
	static int MAX_LENGTH_REDUCTION_FOR_FUZZY = 6;
	
	private Components comps; 
    private Dictionary dictionary;
    private Map<String, Set<Component>> fuzzyKey2Components; // map to group potential spelling variations OUT OF USE
    private NavigableSet<Fun.Tuple2<String, Component>> fuzzyKey2ComponentsBD;  // map to group potential spelling variations
    private ComponentLinkManager linkManager;
    private DB fuzzyMapDB;

    
    public static ComponentLinker newInstance_MEMORY(Components comps, Dictionary dictionary) {
    	return new ComponentLinker(comps, dictionary, false);
    }
    public static ComponentLinker newInstance_DISK(Components comps, Dictionary dictionary) {
    	return new ComponentLinker(comps, dictionary, true);
    }
    private ComponentLinker(Components comps, Dictionary dictionary, boolean useDisk) {
        this.comps = comps;
        this.dictionary = dictionary;
        this.linkManager = comps.getComponentLinkManager();
        initFuzzyMap(useDisk);
    }

    private void initFuzzyMap(boolean useDisk) {
		if(useDisk) {
	    	// creates and deletes a temp file
			File fuzzyMapDBFile = null;
	    	try {
				fuzzyMapDBFile = File.createTempFile("fuzzyMapDB", null);
	    	} catch (IOException e) {
				e.printStackTrace();
			}
			fuzzyMapDB = DBMaker.newFileDB(fuzzyMapDBFile)
					.closeOnJvmShutdown()
					.transactionDisable()
					.deleteFilesAfterClose()
					.cacheDisable()
					.make();
			fuzzyKey2ComponentsBD = fuzzyMapDB.createTreeSet("fuzzyMultiMap")
	    		    .serializer(BTreeKeySerializer.TUPLE2)
	                .make();
		} else {
			fuzzyMapDB = DBMaker.newMemoryDB()
					.closeOnJvmShutdown()
					.transactionDisable()
					.make();
			fuzzyKey2ComponentsBD = new TreeSet<Fun.Tuple2<String, Component>>();
		}
	}
    /**
     * @param comp
     * @return The correctly spelled form linked to the given component, as given by the link manager.
     */
    Component getCorrectlySpelledForm(Component comp) {
    	return linkManager.getCorrectlySpelledForm(comp);
    }
    
    /**
     * Builds misspelling group mapDB
     */
    void buildFuzzyKeyMap_BD() {
		log.info("Building spelling key table...");
    	Iterator<Component> compIter = comps.getComponents();
    	int nbComps = 0;
    	while(compIter.hasNext()) {
    		Component comp = compIter.next();
    		String fuzzyKey = makeFuzzyKey(comp);
    		if(fuzzyKey == null) {
    			continue; // decided not to add
    		}
    		fuzzyKey2ComponentsBD.add(Fun.t2(fuzzyKey, comp));
    		nbComps++;
    		if((nbComps % 100000) == 0) {
    			log.info(nbComps);
    		}
    	}
		log.info("Built  spelling key  table");

    }

    private void buildFuzzyKeyMap() {
		log.info("Building spelling key table...");
    	fuzzyKey2Components = new HashMap<String, Set<Component>>();
    	Iterator<Component> compIter = comps.getComponents();
    	int nbComps = 0;
    	while(compIter.hasNext()) {
    		Component comp = compIter.next();
            String form = comp.getForm();
            if (form.length() > MAX_WORD_LENGTH_FOR_FUZZY) 
            	continue;
            String fuzzyKey = "";
            if(form.length() < MIN_WORD_LENGTH_FOR_FUZZY) {
            	// only remove diacritics otherwise we will have too many candidates for spellings
            	fuzzyKey = dictionary.stripDiacritics(form);   
            }
            else {
            	// for longer words use the fuzzy key
                fuzzyKey = MorphoUtils.makeFuzzyKey(form);  
            }
            int diff = form.length() - fuzzyKey.length();
            if(diff > MAX_LENGTH_REDUCTION_FOR_FUZZY) {
    			continue; // decided not to add
            }

            Set<Component> fkComps = fuzzyKey2Components.get(fuzzyKey);  
            if(fkComps == null) {
            	fkComps = new HashSet<Component>();
            }
            fkComps.add(comp);
            fuzzyKey2Components.put(fuzzyKey, fkComps);
    		nbComps++;
    		if((nbComps % 100000) == 0) {
    			log.info(nbComps);
    		}
    	}
		log.info("Built  spelling key  table");
    }
    
    String makeFuzzyKey(Component comp) {
    	String form = comp.getForm();
        String fuzzyKey = "";
        if(form.length() < MIN_WORD_LENGTH_FOR_FUZZY) {
        	// only remove diacritics otherwise we will have too many candidates for spellings
        	fuzzyKey = dictionary.stripDiacritics(form);   
        }
        else if (form.length() > MAX_WORD_LENGTH_FOR_FUZZY) {
        	return null;
        }
        else {
        	// for longer words use the fuzzy key
            fuzzyKey = MorphoUtils.makeFuzzyKey(form);  
        }
        int diff = form.length() - fuzzyKey.length();
        if(diff > MAX_LENGTH_REDUCTION_FOR_FUZZY) {
			return null; // decided not to add
        }
        return fuzzyKey;
    }
    
    void linkMisspellings_BD() throws GrouperException, StorageException {   
    	boolean useLevensteinDistance = true;
    	
        boolean bCalculateDifferences = false;
   	
        if (dictionary == null) 
            return;
        flagKnownComponents();
        buildFuzzyKeyMap_BD();
        int maxFuzzyDiff = 0;
        Map<Integer, Integer> maxDiff2cnt = new HashMap<Integer, Integer>();
        if (dictionary.goWordsLoaded()) {
            log.info("Linking MISSPELLING_OF");
            Iterator<Fun.Tuple2<String, Component>> iter = fuzzyKey2ComponentsBD.iterator();
            String lastKey = "";
            Set<Component> fuzzyGroup = new HashSet<Component>();
            while(iter.hasNext()) {
            	Fun.Tuple2<String, Component> tuple = iter.next();
            	if(tuple.a.equals(lastKey)) {   // same fuzzy group  
            	}
            	else {
            		if(!lastKey.isEmpty()) {   // not 1st group
                    	if(fuzzyGroup.size() > 1) {   // something to process
                            handleFuzzyGroup(fuzzyGroup, useLevensteinDistance);
                    	}
                    	if(fuzzyGroup.size() > 0) {   // this is not the 1st group
                    		fuzzyGroup = new HashSet<Component>();
                    	}
            		}
            		// else fall through and add 1st group
            	}
            	fuzzyGroup.add(tuple.b);
            	lastKey = tuple.a;
            }
            // check last group!
        	if(!fuzzyGroup.isEmpty()) {
        		handleFuzzyGroup(fuzzyGroup, useLevensteinDistance);
        	}
            fuzzyKey2ComponentsBD = null;
            log.info("Added " + linkManager.getNbLinks(LinkType.MISSPELLING_OF) + " MISSPELLING_OF links");
        }
        else {
            throw new GrouperException("Need go-word list");
        }
    }
    
    private void linkMisspellings() throws GrouperException {
    	boolean useLevensteinDistance = true;
    	
        boolean bCalculateDifferences = false;
   	
        if (dictionary == null) 
            return;
        flagKnownComponents();
        buildFuzzyKeyMap();
        int maxFuzzyDiff = 0;
        Map<Integer, Integer> maxDiff2cnt = new HashMap<Integer, Integer>();
        
        if (dictionary.goWordsLoaded()) {
            for(Set<Component> fuzzyGroup : fuzzyKey2Components.values()) {
            	if(fuzzyGroup.size() == 1) {
                	continue; // 1 entry no possible spelling group
            	}
            	List<Component> unknowns = new ArrayList<Component>();
                List<Component> knowns = new ArrayList<Component>();
            	int maxLen = 0;
            	int minLen = 10000000;
            	for(Component comp : fuzzyGroup) {
                    if (comp.isKnown()) 
                        knowns.add(comp);
                    else 
                        unknowns.add(comp);
                    if(bCalculateDifferences) {
                        int compLength = comp.getForm().length();
                        if(compLength < minLen) {
                        	minLen = compLength;
                        }
                        if(compLength > maxLen) {
                        	maxLen = compLength;
                        }
                	}
            	}
            	if(bCalculateDifferences) {
                    int diff = maxLen - minLen;
                    Integer cnt = maxDiff2cnt.get(diff); 
                    if(cnt == null) {
                    	cnt = 0;
                    	maxDiff2cnt.put(diff, cnt);
                    }
                    maxDiff2cnt.put(diff, ++cnt);
                    if(diff > maxFuzzyDiff) {
                    	maxFuzzyDiff = diff;
                    	System.out.println(maxFuzzyDiff);
                    }
                    if(diff > 4) {
                    	System.out.println("Diff:" + diff + "\t" + fuzzyGroup);
                    }
            	}
                if (knowns.size() > 0) {
                	if(useLevensteinDistance) {
                        linkMisspellings2KnownForms(unknowns, knowns);
                	}
                	else {
                        sortByDescendingInterest(knowns);
                        Component bestKnown = knowns.get(0);
                		linkMisspellings2KnownForm(unknowns, bestKnown);
                	}
                }
                else {
                	sortByDescendingInterest(unknowns);
                	Component bestUnknown = unknowns.isEmpty() ? null: unknowns.get(0);
                	linkMisspellings2KnownForm(unknowns, bestUnknown);
            	}
            }
            if(bCalculateDifferences) {
	            for(int diff : maxDiff2cnt.keySet()) {
	            	System.out.println(diff + "\t" + maxDiff2cnt.get(diff));
	            }
            }
            log.info("Added " + linkManager.getNbLinks(LinkType.MISSPELLING_OF) + " MISSPELLING_OF links");
        }
        else {
            throw new GrouperException("Need go-word list");
        }
    }
    /**
     * Handle list of components that have exact same misspelling key
     * @param fuzzyGroup, list to handle
     * @param useLevensteinDistance, consider distances between spellings or not
     */
	void handleFuzzyGroup(Set<Component> fuzzyGroup, boolean useLevensteinDistance) {
		if(fuzzyGroup.size() == 1) {
    		return;
    	}
		List<Component> unknowns = new ArrayList<Component>();
        List<Component> knowns = new ArrayList<Component>();
    	int maxLen = 0;
    	int minLen = 10000000;
    	for(Component comp : fuzzyGroup) {
            if (comp.isKnown()) 
                knowns.add(comp);
            else 
                unknowns.add(comp);
    	}
        if (knowns.size() > 0) {
        	if(useLevensteinDistance) {
        		linkMisspellings2KnownForms(unknowns, knowns);
        	}
        	else {
                sortByDescendingInterest(knowns);
                Component bestKnown = knowns.get(0);
        		linkMisspellings2KnownForm(unknowns, bestKnown);
        	}
        }
        else {
        	sortByDescendingInterest(unknowns);
        	Component bestUnknown = unknowns.isEmpty() ? null: unknowns.get(0);
        	linkMisspellings2KnownForm(unknowns, bestUnknown);
    	}
	}
	private int nbMISPELLING_OF = 0;
	/**
	 * Link misspelled comps to the given known form
	 * @param misspellings
	 * @param knownForm
	 */
	private void linkMisspellings2KnownForm(List<Component> misspellings, Component knownForm) {
        for (Component misspelling : misspellings) {
            if (!misspelling.equals(knownForm)) {
            	linkToTarg(misspelling, knownForm, LinkType.MISSPELLING_OF); 
            	nbMISPELLING_OF++;
            }			
        }
	}
	private void linkMisspellings2KnownForms(List<Component> misspellings, List<Component> knownForms) {
		// Link each misspelling to the known form at the smallest Levenstein distance
		for (Component misspelling : misspellings) {
			float minDist = 1.f;
			Component closestKnownForm = null;
			for (Component knownForm : knownForms) {
				  float dist = MorphoUtils.getLevensteinDistance(knownForm.getForm(), misspelling.getForm());
				  if(dist <= minDist) {
					  minDist = dist;
					  closestKnownForm = knownForm;
				  }
			   }
			if (!misspelling.equals(closestKnownForm)) {
				linkToTarg(misspelling, closestKnownForm, LinkType.MISSPELLING_OF);
			}
		}
	}

    /**
     * Sort comps in place by descending number of terms.
     * @param comps list to sort
     */
    private void sortByDescendingInterest(List<Component> comps) {
        Collections.sort(comps, Comparators.BY_DESCENDING_NB_TERMS_BD);
    }

    private void flagKnownComponents() {
        if (dictionary == null) 
            return;
        if (!dictionary.goWordsLoaded()) 
            return;
        Iterator<Component> compIter = comps.getComponents();
        while(compIter.hasNext()) {
        	Component comp = compIter.next();
            if (dictionary.isGoWord(comp.getForm()))
            	comp.setIsKnown(true);
        }
    }

    /**
     * Link all components: misspellings, bases and optionally roots, then build the lead map.
     * @param bLinkByDerivation, if true also link components to their roots.
     * @throws GrouperException 
     * @throws StorageException 
     */
    void link(boolean bLinkByDerivation) throws GrouperException, StorageException {
        comps.getComponentLinkManager().open(); // open backing structure ready to link
    	
        // Link up spellings first.
        linkMisspellings_BD();
	
        log.info("Linking HAS_BASE, DERIVED_FROM...");
    	link(bLinkByDerivation, comps.getComponents(), 0);
        int nbHasBase = linkManager.getNbLinks(LinkType.HAS_BASE);
        int nbDerivedFrom = linkManager.getNbLinks(LinkType.DERIVED_FROM);
    	log.info("...Done linking HAS_BASE, DERIVED_FROM");
        log.info(nbHasBase + " HAS_BASE links added");
        log.info(nbDerivedFrom + " DERIVED_FROM links added");
        // Calc leads only after all linking done.
        linkManager.buildLeadMap(bLinkByDerivation);
        log.info("Component linking completed");
        comps.getComponentLinkManager().close();
    }

    private void displayComponentLeads() {
    	Iterator<Component> compIter = comps.getComponents();
    	while(compIter.hasNext()) {
    		Component comp = compIter.next();
            Component lead = getLeadComp(comp, true);
            Component correctlySpelt = getCorrectlySpelledForm(comp);
            if (!lead.getForm().equals(comp.getForm()))
                System.out.println(comp + "\tHAS_LEAD\t" + lead);
            if (correctlySpelt != null && !correctlySpelt.getForm().equals(comp.getForm()))
                System.out.println(correctlySpelt + "\tMISPELLING_OF\t" + comp); 
        }
    }
    
    public Component getLeadComp(Component comp, boolean bFollowDerivation) {
    	return linkManager.getLeadComp(comp, bFollowDerivation);
    }



    static int MAX_LINK_DEPTH = 20;  // just to stop infinite recursion
    /**
     * Link components to their bases and, if asked, roots, longest forms first.
     * Recurses on newly created target components.
     * @param bLinkByDerivation, if true also link to roots.
     * @param components, components to link.
     * @param depth, recursive iteration depth.
     */
    private void link(boolean bLinkByDerivation, Iterator<Component> components, int depth) {
    	if(depth > MAX_LINK_DEPTH) {
    		return;
    	}
    	Iterator<Component> byDescendingLength = null;
        File dbFile;
		try {
			dbFile = File.createTempFile("mapdb_sort", "temp");
	    	DB db = DBMaker.newFileDB(dbFile).transactionDisable().make();
	    	byDescendingLength = Pump.sort(components, true, 100000, Component.BY_DESCENDING_LENGTH, db.getDefaultSerializer());
		} catch (IOException e) {
			e.printStackTrace();
		}
    	List<DeferredLink> compsFromGoList = new ArrayList<DeferredLink>(); // deferred links to go-words not yet in comps
        while(byDescendingLength.hasNext()) {
        	Component comp = byDescendingLength.next();
            assert(comp != null);
            linkToBaseComp(comp, compsFromGoList);
            if(bLinkByDerivation)
            	linkToRootComp(comp, compsFromGoList);
        	}
    	if(ALLOW_LINKING_TO_NON_ATTESTED_FORMS) {
	    	Set<Component> newlyCreatedTargetComps = new HashSet<Component>();
	    	for(DeferredLink deferredLink : compsFromGoList) {
	    		Component targetComp = link(deferredLink); 
	    		if(targetComp != null) {
	    			newlyCreatedTargetComps.add(targetComp);
	    		}
	    	}
	    	if(newlyCreatedTargetComps.size() > 0) {
	    		// create new iterator from list
	    		link(bLinkByDerivation, new ArrayList<Component>(newlyCreatedTargetComps).iterator(), depth + 1);
	    	}
    	}
    }
    
   /**
    * Link comp to its base (lemma) components
    * @param pComp component to link
    * @param compsFromGoList collects links to go-words that do not already exist in Comps.  Null if these links are not recorded 
    * @return true if link exists and was made successfully
    */
    boolean linkToBaseComp(Component pComp, List<DeferredLink> compsFromGoList) {
        Set<String> vResults = dictionary.getLemmas(pComp.getForm());
        return linkToTarg(pComp, vResults, LinkType.HAS_BASE, compsFromGoList);
    }

    /**
	 * Link comp to its root components
     * @param pComp component to link
     * @param compsFromGoList collects links to go-words that do not already exist in Comps
     * @return true if link exists and was made successfully
     */
    boolean linkToRootComp(Component pComp, List<DeferredLink> compsFromGoList) {
        String sSrcForm = pComp.getForm();
        Set<String> vResults = dictionary.getRoots(sSrcForm);
        return linkToTarg(pComp, vResults, LinkType.DERIVED_FROM, compsFromGoList);
    }
    
    private static class DeferredLink {
    	Component srcComp;  // source has link defined
    	LinkType linkType;  // link type ala HAS_BASE
    	String sTrgForm;  // target of the link
    	DeferredLink(Component srcComp,  LinkType linkType, String sTrgForm) {
        	this.srcComp = srcComp;
        	this.linkType = linkType;
        	this.sTrgForm = sTrgForm;
    	}
    }
    /**
	 * Link srcComp to the first existing target form that can be linked.
	 * @param compsFromGoList, not null to collect deferred links
	 * @return true if exists and was linked successfully
	 */
    boolean linkToTarg(Component srcComp, Collection<String> vResults, LinkType linkType, List<DeferredLink> compsFromGoList) {
        for (String sTrgForm : vResults) { 
        	Component trgComp = comps.get(sTrgForm);
        	if(trgComp == null) {
        		if(ALLOW_LINKING_TO_NON_ATTESTED_FORMS
        			&& dictionary.isGoWord(sTrgForm)
        			&& compsFromGoList != null
        			) 
        		{
        			compsFromGoList.add(new DeferredLink(srcComp, linkType, sTrgForm));
        		}
        		continue; // Can't link to non-existent comp, without that comp being input by user.
        	}
        	if(this.linkToTarg(srcComp, trgComp, linkType)) {
        		return true;
        	}
        }
		return false;
    }
    
    /**
     * Link comp from go-word to component that does not already exist
     * @param link
     */
    private Component link(DeferredLink link) {
    	Component trgComp = comps.getOrCreate(link.sTrgForm);  
		trgComp.setNbTerms(0); // don't include in interestingness
    	comps.getComponentLinkManager().addLink(link.srcComp, link.linkType, trgComp);
		return trgComp;
    }

    /**
     * Add link to TRG comp
     * @param srcComp
     * @param trgComp
     * @param linkType
     * @return true if added successfully
     */
    boolean linkToTarg(Component srcComp, Component trgComp, LinkType linkType) {
    	if(linkManager.addLink(srcComp, linkType, trgComp)) {
            return true;
        }
        else {
            return false;
        }
    }

	public static void main(String[] args) {
		List<String> knowns = new ArrayList<String>();
		knowns.add("comparison");
		knowns.add("compression");
		
		List<String> unknowns = new ArrayList<String>();
		unknowns.add("comparisson");
		unknowns.add("compresion");
		unknowns.add("camparison");
		unknowns.add("comperssion");
	
		for(String unknown : unknowns) {
			for(String known : knowns) {
				float dist = MorphoUtils.getLevensteinDistance(unknown, known);
				System.out.println(unknown+ "\t" + dist + "\t" + known);
			}
		}
		
	}
}

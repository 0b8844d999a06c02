/*
 * Reads similarity links from a Lucene index kept in the similar_link subdirectory and derives
 * term relations from them. Lookups for a term combine links of type HAS_SIMILAR and SIMILAR_TO,
 * filter them by link value and support, and order them by descending support. Those single-term
 * helpers feed recursive walks that build a chain of similar terms or links, or search for the
 * shortest cycle back to a starting term. Reads go through the inherited index reader, so the
 * store has to be opened first.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;

/**
 * A lucene based implementation to read a set of similarity links from the local disk 
 *
 */

public class SimilarLinkReaderLucene extends LinkReaderLucene
    {
	/**
	 * Default cap passed on by the two-argument getSimilarTerms.
	 */
	public static final int MAX_MOST_SIMILAR_TERMS = 1000;
    
    
    public SimilarLinkReaderLucene(String storagePath) throws StorageException
    {
        super(storagePath);
        setStoragePath(storagePath);
        // Points the reader at the similar_link subdirectory of the storage path.
        dirname = "similar_link";
    }
   
    /**
     * Returns the support count (nbl field) of ten documents taken at evenly spaced positions in
     * index document order; an empty index gives ten zeros.
     */
    public int[] getSimilaritySupportDeciles() throws StorageException {
    	int[] decileValues = new int[10];
    	
    	int nbTotalSimilarityLinks = indexReader.numDocs();
    	if (nbTotalSimilarityLinks == 0) {
    		return decileValues;
    	}
    	
    	for (int i=0; i<10; i++) {
    		// Position is (n + 1)(i + 1) / 10, clamped to the last document: with 25 documents, i
    		// = 0 gives 26 / 10 = 2, and i = 9 gives 26, which is clamped to 24.
    		int decileIndex = ((nbTotalSimilarityLinks + 1) * (i + 1)) / 10;
    		if (decileIndex  >= nbTotalSimilarityLinks) {
    			decileIndex = nbTotalSimilarityLinks - 1;
    		}
    		Document d;
    		try
    		{
    			d = indexReader.document(decileIndex);
    		}
    		catch(IOException e)
    		{
    			throw new StorageException(e);
    		}
    		// nbl was written as decimal text, so it is parsed back to an int.
    		int support = Integer.parseInt(d.get("nbl"));
    		decileValues[i] = support;
    	}
    	
    	return decileValues;
    }
    
    
    
    /**
     * Ranks each term that appears in a HAS_SIMILAR link passing minSimilarity by the summed
     * support of its links, highest first.
     */
    public List<String> getSimilarTermCentroids(int minSimilarity) throws StorageException {
    	
    	Set<String> termTypes = null;
    	
    	// Term to summed values. Populated by iterating all the similarity links
    	Map<String, Integer> term2SummedValues = new HashMap<String, Integer>();
    	
       	// A null term-type set is passed to the inherited getLinks.
       	Iterator<LinkInfo> itLinkInfo = getLinks(LinkType.HAS_SIMILAR, termTypes, minSimilarity);
       	while (itLinkInfo.hasNext()) {
       		LinkInfo linkInfo = itLinkInfo.next();
       		String srcTerm = linkInfo.getSourceTerm();
       		String trgTerm = linkInfo.getTargetTerm();
       		int similarity = linkInfo.getiValue();
       		int support = linkInfo.getNbLinks();

       		// You can iterate over val = support or val = similarity depending on the effect you want.
       		int val = similarity;
       		boolean bUseSupport = true;
       		if (bUseSupport) {
       			// With bUseSupport set, each link contributes its support count rather than its
       			// similarity.
       			val = support;
       		}
       		// Both endpoints receive the link's value: links A–B with support 3 and A–C with
       		// support 5 give A = 8, B = 3, C = 5.
       		if (!term2SummedValues.containsKey(srcTerm)) {
   				term2SummedValues.put(srcTerm, val);
   			}
   			else {
   				term2SummedValues.put(srcTerm, term2SummedValues.get(srcTerm) + val);
   			}
       		
       		if (!term2SummedValues.containsKey(trgTerm)) {
   				term2SummedValues.put(trgTerm, val);
   			}
   			else {
   				term2SummedValues.put(trgTerm, term2SummedValues.get(trgTerm) + val);
   			}
       	}
       	
       	// Sort the list of map entries by the value
       	List<Map.Entry<String, Integer>> listOfEntries = new ArrayList<Map.Entry<String, Integer>>(term2SummedValues.entrySet());   
       	// sorting HashMap by values using comparator   
       	Comparator<Map.Entry<String, Integer>> byDescendingValue = new Comparator<Map.Entry<String, Integer>>() 
    	{   
    		@Override
    		public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2)
    		{  
    			//Entry with higher value is first
    			Integer v1 = e1.getValue();
    			Integer v2 = e2.getValue();
    			// Comparing v2 to v1 puts larger sums first and, unlike subtraction, cannot
    			// overflow.
    			return v2.compareTo(v1);   
    		}   
    	}; 
    	
       	// The sort is stable, so terms with equal sums keep the HashMap's unspecified iteration
       	// order; the example above yields A, C, B.
       	Collections.sort(listOfEntries, byDescendingValue);  
       	
       	boolean debug = false;
        if (debug) {
           	// Map of terms in descending order of value
           	LinkedHashMap<String, Integer> sortedByValue = new LinkedHashMap<String, Integer>(listOfEntries.size());   
           	for(Map.Entry<String, Integer> entry : listOfEntries){
           		sortedByValue.put(entry.getKey(), entry.getValue());
           	}
        }
               
       	// Construct the List ouf of termsByDescendingValue
       	List<String> termsByDescendingValue = new ArrayList<String>(listOfEntries.size());   
       	for(Map.Entry<String, Integer> entry : listOfEntries){
       		termsByDescendingValue.add(entry.getKey());  
       	}
       	       
       	return termsByDescendingValue;
    }
        
    public Set<String> getSimilarTerms(String term) throws StorageException
    {
    	// Terms from both link directions are merged into one set, so a term linked both ways
    	// appears once.
    	Set<String> similarTerms = getTerms(term, LinkType.HAS_SIMILAR);  
    	similarTerms.addAll(getTerms(term, LinkType.SIMILAR_TO));
        return similarTerms;
    }
    
    
    public List<String> getSimilarTerms(String term, int minLinkValue) throws StorageException
    {
    	return getSimilarTerms(term, minLinkValue, MAX_MOST_SIMILAR_TERMS);
    }

    public List<String> getSimilarTerms(String term, int minLinkValue, int maxNum) throws StorageException
    {
        List<String> similarTerms = new ArrayList<String>();
        
        // The order follows getSimilarTermLinks, highest support first.
        for (LinkInfo link : getSimilarTermLinks(term, minLinkValue)) {
        	// Takes whichever endpoint is not the queried term.
        	String simTerm = link.getSourceTerm().equals(term) ? link.getTargetTerm() : link.getSourceTerm();
        	similarTerms.add(simTerm);
        }
        
        return similarTerms;
    }
    
    
    public List<LinkInfo> getSimilarTermLinks(String term, int minLinkValue) throws StorageException {
    	return getSimilarTermLinks(term, minLinkValue, 0);
    }
    
    /**
     * Keeps links of both similarity types whose value is at least minLinkValue and whose support
     * is at least minSupport; a link stored with support -1, as the writer's shorter overloads
     * store it, is dropped even at minSupport 0.
     */
    public List<LinkInfo> getSimilarTermLinks(String term, int minLinkValue, int minSupport) throws StorageException {
    	Iterator<LinkInfo> itLink = getLinks(term, LinkType.HAS_SIMILAR);
    	
    	List<LinkInfo> similarLinks = new ArrayList<LinkInfo>();
    	while (itLink.hasNext()) {
    		LinkInfo link = itLink.next();
    		if (link.getiValue() < minLinkValue || link.getNbLinks() < minSupport) {
    			continue;
    		}
    		
    		similarLinks.add(link);
    	}
    	itLink = getLinks(term, LinkType.SIMILAR_TO);
    	while (itLink.hasNext()) {
    		LinkInfo link = itLink.next();
    		if (link.getiValue() < minLinkValue || link.getNbLinks() < minSupport) {
    			continue;
    		}
    		
    		similarLinks.add(link);
    	}
    	
        // The sort is stable, so links the comparator ranks equal keep their collection order,
        // with HAS_SIMILAR links before SIMILAR_TO ones.
        Collections.sort(similarLinks, LinkInfo.BY_DESCENDING_SUPPORT);

        return similarLinks;
    }

 
    /**
     * Follows a single chain rather than every reachable term, stepping each time to the first
     * unvisited similar term, the one with most support. With maxLength 2 and a chain t–a–b–c, the
     * helper builds [t, a, b] and the result is [a, b].
     */
    public List<String> getSimilarTermsClosure(String term, int minLinkValue, int maxLength) throws StorageException {
    	List<String> similarTerms = new ArrayList<String>();
    	
    	getSimilarTermsR(term, minLinkValue, similarTerms, maxLength);
    	
    	if (similarTerms.isEmpty()) {
    		return similarTerms;
    	}
    	else {
    		// The list similarTerms contains also the term passed in the call.
    		// Remove it, because it is not a proper "similar term" to itself
        	return similarTerms.subList(1, similarTerms.size());
    	}
    }
    
    private void getSimilarTermsR(String term, int minLinkValue, List<String> similarTerms, int maxLength) throws StorageException
    {
    	// The check runs before the term is added, so the list can reach maxLength + 1 entries
    	// counting the start term.
    	if (similarTerms.size() > maxLength) {
    		return;
    	}
    	
    	// Avoid loops
    	similarTerms.add(term);

    	List<String> currentSimilarTerms = getSimilarTerms(term, minLinkValue);
    	Iterator<String> itSimilarTerm = currentSimilarTerms.iterator();
    	while (itSimilarTerm.hasNext())
    	{
    		String simTerm = itSimilarTerm.next();
    		if (!similarTerms.contains(simTerm)) {
    			getSimilarTermsR(simTerm, minLinkValue, similarTerms, maxLength);
    			 // Only the first unvisited neighbour is followed; the walk ends at a term whose
    			 // neighbours are all already in the list.
    			 break;
    		}
    	}
    }
    
    
    public List<LinkInfo> getSimilarLinksClosure(String term, int minLinkValue, int maxLength) throws StorageException {
    	List<LinkInfo> similarLinks = new ArrayList<LinkInfo>();
    	getSimilarLinksR(term, minLinkValue, similarLinks, maxLength);
        return similarLinks;
    }
    
    /**
     * Single-chain walk over links: each step adds the first link not yet in the list, compared
     * with LinkInfo.equals, and moves to that link's other endpoint; the list can reach maxLength
     * + 1 links.
     */
    private void getSimilarLinksR(String term, int minLinkValue, List<LinkInfo> similarLinks, int maxLength) throws StorageException
    {
    	if (similarLinks.size() > maxLength) {
    		return;
    	}

    	Iterator<LinkInfo> itSimilarLinks = getSimilarTermLinks(term, minLinkValue).iterator();
    	while (itSimilarLinks.hasNext())
    	{
    		LinkInfo simLink = itSimilarLinks.next();
    		String simTerm = simLink.getSourceTerm().equals(term) ? simLink.getTargetTerm() : simLink.getSourceTerm();
    		if (!similarLinks.contains(simLink)) {
    			similarLinks.add(simLink);
    			getSimilarLinksR(simTerm, minLinkValue, similarLinks,maxLength);
    			 break;
    		}
    	}
    }
    
    
    
    /**
     * Returns the shortest cycle found through term, with the start term at both ends, such as [a,
     * b, c, a]; it stays empty if no cycle is found.
     */
    public List<String> getSimilarTermShortestCycle(String term, int minLinkValue, int maxLength) {
    	List<String> cycle = new ArrayList<String>();
    	
    	List<String> path = new ArrayList<String>();
    	path.add(term);
        getShortestCycle(path, minLinkValue, maxLength, cycle);
        return cycle;
    }
    
    /**
     * Delegates to getSimilarLinksClosure.
     */
    public List<LinkInfo> getSimilarLinks(String term, int minLinkValue, int maxLength) throws StorageException {
    	return getSimilarLinksClosure(term, minLinkValue, maxLength);
    }
    

    /**
     * Depth-first search over similar terms; each recursive call gets its own copy of the path,
     * and shortestCycle holds the best result shared by all calls.
     */
    private void getShortestCycle(List<String> path, int minLinkValue, int maxLength, List<String> shortestCycle)
    {
    	// Paths already longer than maxLength terms are not extended.
    	if (path.size() > maxLength) {
    		return;
    	}
    	
    	String startTerm = path.get(0);    	
    	String lastTerm = path.get(path.size() - 1);
    	
    	try {
    		Iterator<String> itSimilarTerm = getSimilarTerms(lastTerm, minLinkValue).iterator();
    		while (itSimilarTerm.hasNext())
    		{
    			String simTerm = itSimilarTerm.next();
    			if (simTerm.equals(startTerm)) {
    				// Cycle found!
    				if (path.size() == 2) {
    					continue;
    				}
    				if (!shortestCycle.isEmpty()) {
    					// break when it can never get shorted than the existing (already created) cycle
    					if (shortestCycle.size() <= path.size()) {
    						// The stored cycle ends with the start term, so its size is its path
    						// length plus one; a stored size no larger than the current path
    						// cannot be beaten from here.
    						break;
    					}
    				}
    				// Closes the path with the start term: for links a–b, b–c and c–a, the path
    				// [a, b, c] becomes [a, b, c, a].
    				path.add(simTerm);
    				if (shortestCycle.size() == path.size()) {
    					break;
    				}
    				shortestCycle.clear();
    				shortestCycle.addAll(path);
    				// Once the start is reached, longer cycles through this path's remaining
    				// neighbours are not explored.
    				break;
    			}
    			// Terms already on the path are skipped, so only simple cycles are found.
    			if (!path.contains(simTerm)) {
    				List<String> path0 = new ArrayList<String>(path);
    				// Add the similar term
    				path0.add(simTerm);
    				getShortestCycle(path0, minLinkValue, maxLength, shortestCycle);
    			}
    		}
    	} catch (StorageException e) {
    		// A storage failure ends the search from this path; the best cycle found so far is
    		// kept.
    		e.printStackTrace();
    	}
    }
    
    
}

/*
 * Holds in memory the lead terms read from another ExtractionReader and answers term, type,
 * frequency and wildcard lookups from those maps. Calling init opens the wrapped reader once,
 * copies each returned lead term's TermInfo, type and follow-term list, then closes it; no other
 * method here touches the wrapped reader. Two derived structures are built lazily on first need
 * and then kept: the token-to-lead-term index and the follow-to-lead map. Operations that need
 * storage access, per-document data or follow-term details throw UnsupportedOperationException.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.tla.TLAReader;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ExtractionReaderRAM implements ExtractionReader
{
	/**
	 * Source of the data; read only inside init.
	 */
	ExtractionReader reader;
	/**
	 * Lead term form to its TermInfo; the main store behind most lookups.
	 */
	Map<String,TermInfo> leadTerm2TermInfo=new HashMap<String, TermInfo>();
	/**
	 * Token to the set of lead terms containing it; empty until buildComponentIndex runs.
	 */
	Map<String,Set<String>> component2leadTerms=new HashMap<String, Set<String>>();
	Map<String, List<String>> lead2follows = new HashMap<String, List<String>>();
	/**
	 * Stays null until the first getFollowsToLeadMap call, which fills it and caches it.
	 */
	HashMap<String, String> mapFollowToLead = null;
	/**
	 * Sum of the follow-list sizes seen in init, reported by getNbFollowTerms.
	 */
	int nbFollows = 0;
	boolean component2leadTermsBuilt = false;

	/**
	 * Distinct type names of the loaded lead terms.
	 */
	Set<String> types = new HashSet<String>();

	public final static int MIN_NB_OCC=1;
	
	/**
	 * Only stores the reader; nothing is loaded here, so queries see empty maps until init is
	 * called.
	 */
	public ExtractionReaderRAM(ExtractionReader reader)
	{
		this.reader = reader;
		component2leadTermsBuilt = false;
	}
	
	public void init()
	{
		try
		{
			reader.open();
			
			// Minimum of one occurrence and -1 for documents, so no document-count filter is
			// applied.
			Iterator<TermInfo> termInfos=reader.getLeadTermInfos(MIN_NB_OCC, -1);
			
			while(termInfos.hasNext())
			{
				TermInfo termInfo=termInfos.next();
				
				leadTerm2TermInfo.put(termInfo.getForm(), termInfo);
				types.add(termInfo.getType());
				
				List<String> follows = termInfo.getFollowTerms();
				// The follow list is stored as returned, and getFollowTerms hands out this same
				// list.
				lead2follows.put(termInfo.getForm(), follows);
				nbFollows += follows.size();
			}
			reader.close();
		}
		catch(StorageException e)
		{
			// The exception is printed and init returns, keeping whatever terms were loaded before
			// the failure.
			e.printStackTrace();
		}
	}
	
	/**
	 * build component2leadTerms index
	 */
	void buildComponentIndex()
	{
		// Each lead term is added once per distinct token; if tokenize splits "data mining" and
		// "data set" into words, the "data" entry becomes a set holding both terms.
		for (String leadTerm:leadTerm2TermInfo.keySet())
		{
			for (String comp: MorphoUtils.tokenize(leadTerm))
			{
				Set<String> leadTerms = component2leadTerms.get(comp);
				if (leadTerms == null)
				{
					leadTerms = new HashSet<String>();
					component2leadTerms.put(comp, leadTerms);
				}
				leadTerms.add(leadTerm);
			}
		}
		
		// Marks the index as complete so getLeadTermsMatching builds it only once.
		component2leadTermsBuilt = true;
	}

	public void open() throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public boolean isOpen()
	{
		throw new UnsupportedOperationException();
	}

	public void close() throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public TLAReader getTLAReader()
	{
		throw new UnsupportedOperationException();
	}

	public String getLeadTermType(String leadTerm) throws StorageException
	{
		TermInfo info = leadTerm2TermInfo.get(leadTerm);
		if (info!=null)
			return info.getType();
		else return null;
	}

	public List<String> getLeadTermType(List<String> leadTerms) throws StorageException
	{
		// Result is parallel to the input: a lead term that is not loaded gets null at the same
		// position.
		List<String> types=new ArrayList<String>(leadTerms.size());
		for(String leadTerm:leadTerms)
		{
			TermInfo info = leadTerm2TermInfo.get(leadTerm);
			if (info!=null)
				types.add(info.getType());
			else
				types.add(null);
		}
			
		return types;
	}

	public Iterator<TermInfo> getLeadTermInfos() throws StorageException
	{
		return leadTerm2TermInfo.values().iterator();
	}

	public Iterator<TermInfo> getLeadTermInfos(int minNbOcc, int minNbDoc) throws StorageException
	{
		List<TermInfo> termInfos=new ArrayList<TermInfo>();
		
		for(TermInfo termInfo:leadTerm2TermInfo.values())
		{
			// A minNbDoc of -1 turns off the document test; with minNbOcc 2 and minNbDoc -1, a
			// term seen once is skipped whatever its document count.
			if(termInfo.getTermFreq()<minNbOcc||(minNbDoc>-1&&termInfo.getDocFreq()<minNbDoc))
				continue;
			
			termInfos.add(termInfo);
		}
		
		return termInfos.iterator();
	}

	public Iterator<TermInfo> getLeadTermInfosByDoc(int idoc,
			boolean bOriginalOrder) throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public Iterator<TermInfo> getFollowTermInfos() throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public TermInfo getLeadTermInfo(String leadTermForm)
	{
		return leadTerm2TermInfo.get(leadTermForm);
	}

	public TermInfo getFollowTermInfo(String followTermForm)
			throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public String getTermType(String term) throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public boolean isLeadTerm(String leadTermForm) throws StorageException
	{
		return leadTerm2TermInfo.containsKey(leadTermForm);
	}

	public boolean isType(String typeName) throws StorageException
	{
		return types.contains(typeName);	
	}

	public String getLeadTerm(String followTermForm) throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public int getLeadTermNbDoc(String leadTermForm) throws StorageException
	{
		TermInfo info = leadTerm2TermInfo.get(leadTermForm);
		if (info != null)
			return info.getDocFreq();
		else
			return 0;
	}
	
	public long getLeadTermNbOcc(String termForm) throws StorageException
	{
		TermInfo info = leadTerm2TermInfo.get(termForm);
		if (info != null)
			return info.getTermFreq();
		else
			return 0;
	}

	public int getLeadTermOwnNbOcc(String leadTerm) throws StorageException
	{
		TermInfo termInfo = leadTerm2TermInfo.get(leadTerm);
		// Unknown terms give -1 here, while the document and occurrence counts above give 0.
		if (termInfo!= null){
			long leadTermOwnNbocc = termInfo.getTermFreq_LeadTerm();
			// The long own-occurrence count is narrowed to int.
			return (int)leadTermOwnNbocc;
		}
		else
			return -1;
	}

	public int getLeadTermGroupNbOcc(String leadTerm) throws StorageException
	{
		return -1;
	}

	public List<String> getFollowTerms(String leadTerm) throws StorageException
	{
		List<String> follows = lead2follows.get(leadTerm);
		// Unknown lead terms get an immutable empty list instead of null.
		return follows == null ? Collections.<String>emptyList() : follows;
	}

	public HashMap<String, String> getFollowsToLeadMap(int nbOccsThreshold) throws StorageException {
		if (mapFollowToLead == null) {
			mapFollowToLead = new HashMap<String, String>();
			// Inverts lead2follows; if a follow form is listed under two leads, the lead visited
			// last in map iteration wins.
			for (String lead : lead2follows.keySet()) {
				for (String follow : lead2follows.get(lead)) {
					mapFollowToLead.put(follow, lead);
				}
			}
		}
		return mapFollowToLead;
	}

	public int getFollowTermNbDoc(String followTermForm) throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Same result as getLeadTermNbDoc(String).
	 */
	public int getLeadtermNbDocs(String leadTermForm) throws StorageException
	{
		TermInfo info = leadTerm2TermInfo.get(leadTermForm);
		if (info!=null)
			return info.getDocFreq();
		else
			return 0;
	}

	public long getTermNbOcc(String termForm) throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public int getTypeNbDoc(String typeName) throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public long getTypeNbOcc(String typeName) throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public List<String> getTypes() throws StorageException
	{
		// Returns a copy, so callers can change the list without altering the stored types.
		return new ArrayList<String>(types);
	}

	public Iterator<String> getLeadTermsByType(String typeName, int minNbOcc) throws StorageException
	{
		Set<String> terms=new HashSet<String>();
		
		for(TermInfo termInfo:leadTerm2TermInfo.values())
		{
			// Collected into a set, so the iterator's order is not defined.
			if(termInfo.getType().equals(typeName)&&termInfo.getTermFreq()>=minNbOcc)
				terms.add(termInfo.getForm());
		}
		
		return terms.iterator();
	}

	public int getTermCumulNbDoc(String leadTerm) throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public int getTermNbDoc()
	{
		throw new UnsupportedOperationException();
	}

	public long getNbTerms() throws StorageException
	{
		throw new UnsupportedOperationException();
	}

	public long getNbTypes() throws StorageException
	{
		return types.size();
	}

	public long getNbLeadTerms() throws StorageException
	{
		return leadTerm2TermInfo.size();
	}

	public long getNbFollowTerms() throws StorageException
	{
		return nbFollows;
	}

	public int getLeadTermNbDoc()
	{
		throw new UnsupportedOperationException();
	}

	public int getNbLeadFollowGroups()
	{
		throw new UnsupportedOperationException();
	}

	public void setStoragePath(String storagePath) throws StorageException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Picks the token whose index entry lists the fewest lead terms, so the later regex check runs
	 * on the smallest candidate set; with entries of size 4 and 2 it returns the size-2 set, and
	 * ties go to the later token because of the <= test.
	 */
	private Set<String> getMinNbTermComponent(List<String> components)
	{
		int min = Integer.MAX_VALUE;
		Set<String> minTermSet = null;
		for (String comp:components)
		{
			Set<String> leadTerms = component2leadTerms.get(comp);
			int nbTerms = 0;
			if (leadTerms != null && !leadTerms.isEmpty())
			{
				nbTerms = leadTerms.size();
				if (nbTerms <= min)
				{
					min = nbTerms;
					minTermSet = leadTerms;
				}
			}
			else
				minTermSet = Collections.emptySet();
		}
		// An empty component list leaves minTermSet null and yields an empty set.
		return minTermSet == null ? Collections.<String> emptySet() : minTermSet;
	}
	
	/**
	 * Keeps only lead terms that appear in the index entry of every component: each term is
	 * counted once per component whose set contains it, and it survives when its count equals the
	 * component count; for components [a, b], a term in both sets counts 2 and is kept.
	 */
	private Set<String> getExtendingTerms(List<String> components) {
		Map<String,Integer> term2count = new HashMap<String, Integer>();
		Set<String> result = null;
		// build term2count
		for (String comp: components) {
			Set<String> termSet = component2leadTerms.get(comp);
			if (termSet != null) {
				for (String term: termSet) {
					Integer count = term2count.get(term);
					if (count == null) {
						term2count.put(term, 1);
					}
					else {
						term2count.put(term, count.intValue()+1);
					}
				}
			}
		}
		// build result
		if (term2count != null) {
			for (Map.Entry<String,Integer>entry: term2count.entrySet()) {
				if (entry.getValue() == components.size()) {
					if (result == null) {
						result = new HashSet<String>();
					}
					result.add(entry.getKey());
				}
			}
		}
		return result == null ? Collections.<String>emptySet() : result;
	}

	/**
	 * Returns lead terms whose whole form matches the wildcard descriptor, restricted to typeName
	 * unless it is null.
	 */
	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor, String typeName)throws StorageException
	{
		String wcFreeForm = wildcardDescriptor.getWildCardFreeForm();
		String regexString = WildCardUtils.wildCard2Regex(wildcardDescriptor.getValue());
		Pattern regex = null;
		try
		{
			// Converts the descriptor's wildcard value into a Java regex before matching.
			regex = Pattern.compile(regexString);
		}
		catch( PatternSyntaxException e) // unicode handling of category value in regex
		{
			if( e.getDescription().contains("Unknown character property name")){
				// Retries after turning every backslash-p sequence into a plain p; other syntax
				// errors are rethrown to the caller.
				String regexString2 = regexString.replaceAll("\\\\p", "p");
				regex = Pattern.compile(regexString2);
			}
			else
				throw e;
		}

		List<LeadTermMappingReaderLucene.TermTypePair> matchingTerms = new ArrayList<LeadTermMappingReaderLucene.TermTypePair>();
		// A star at the start or end needs a full scan of all lead terms, each tested against the
		// regex.
		if (wildcardDescriptor.isAStarSTART() || wildcardDescriptor.isAStarEND()) {
			for (String term: leadTerm2TermInfo.keySet())
			{
				Matcher m = regex.matcher(term);
				if (m.matches())
				{
					String termType = getLeadTermType(term);
					if (typeName == null || termType.equals(typeName))
					{
						if (matchingTerms==null)
							matchingTerms = new ArrayList<LeadTermMappingReaderLucene.TermTypePair>();
				
						matchingTerms.add(new LeadTermMappingReaderLucene.TermTypePair(term, termType));
					}
				}
			}	
		}
		else { // No star at start or end => optimization using component2leadTerms index
			// The component index is built lazily on the first call that takes this branch.
			if (!component2leadTermsBuilt) {
				buildComponentIndex();
			}
			// Tokens come from the descriptor's wildcard-free form, so the regex still decides the
			// final match and the index only narrows the candidates.
			List<String> termComponents = MorphoUtils.tokenize(wcFreeForm);
			Set<String> candidateExtendingTerms = getMinNbTermComponent(termComponents);
			filterExtendingTerms(typeName, regex, candidateExtendingTerms, matchingTerms);
		}
		return (matchingTerms == null ? Collections.<LeadTermMappingReaderLucene.TermTypePair>emptyList() : matchingTerms);
	}
	/**
	 * Adds each candidate whose whole form matches the regex and whose type equals typeName, or
	 * any type when typeName is null, to the caller's list.
	 */
	private void filterExtendingTerms(String typeName, Pattern regex,
			Set<String> extendingTerms,
			List<LeadTermMappingReaderLucene.TermTypePair> matchingTerms) throws StorageException
			{
		if (!extendingTerms.isEmpty()) {
			for (String term: extendingTerms) {
				Matcher m = regex.matcher(term);
				if (m.matches())
				{
					String termType = getLeadTermType(term);
					if (typeName == null || termType.equals(typeName))
					{
						if (matchingTerms == null)
							matchingTerms = new ArrayList<LeadTermMappingReaderLucene.TermTypePair>();
						
						matchingTerms.add(new LeadTermMappingReaderLucene.TermTypePair(term, termType));
					}
				}
			}	
		}
			}

	/**
	 * Unlike the int overload, which throws, this long overload returns null.
	 */
	public Iterator<TermInfo> getLeadTermInfosByDoc(long taDocId,
			boolean bOriginalOrder) throws StorageException {
		return null;
	}

	/**
	 * Returns null rather than a list.
	 */
	public List<LeadTermMappingReaderLucene.SynoRuleMap> getSynoTerms() throws StorageException {
		return null;
	}
}

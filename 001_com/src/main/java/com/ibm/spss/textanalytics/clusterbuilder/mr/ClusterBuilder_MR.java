package com.ibm.spss.textanalytics.clusterbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.clusterbuilder.Cluster;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuilder;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuilderException;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterReader;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterWriter;
import com.ibm.spss.textanalytics.clusterbuilder.Clusters;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.ibm.spss.textanalytics.clusterbuilder.lucene.ClusterReaderLucene;
import com.ibm.spss.textanalytics.clusterbuilder.lucene.ClusterWriterLucene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexWriterConfig;

/**
 * Build Clusters.
 * 
 * Create Symbolic cooccurrence links between single-word terms first
 * Can be done in MR paradigm
 * 		Compute Connected Components (map-reduce) 
 * 		Build Single Linkage Clusters for each Component (Java runs in parallel across components)
 */
public class ClusterBuilder_MR 
	{
	
	/**
	 * Separates the key from the link list in map output. Terms must not contain it.
	 */
	public static final String RECORD_FIELD_SEPARATOR = "\t";
	/**
	 * Terms must not contain this character, since records are split on it.
	 */
	public static final String LINK_SEPARATOR = ";"; // Separates links in the reduced record value
	
	
	ClusterBuildContext context;
	private ClusterBuilderAPI.ClusterParams params;
	//
	private String STORAGE_DIR = null;
	private String dirname = "link";
	private LinkReaderLucene linkReader;
	// For the disk-backed version
	private ClusterWriter writer = null;
	private ClusterReader reader = null;
	
	
	//	>>>> TEST DATA <<<
	String[] example = {
			"<a,8,b>",
			"<c,9,b>",
			"<c,5,d>",
			"<e,4,f>",
			"<c,6,e>",
			"<f,7,d>",
			"<b,2,e>",
			"<h,4,k>",
			"<h,5,j>",
			"<k,8,r>",
			"<h,6,r>",
			"<k,3,r>"			
	};
	
	String[] fruit = {
			"<apple,8,lemon>",
			"<lemon,9,peach>",
			"<peach,5,banana>",
			"<apple,4,banana>",
			"<lemon,6,orange>",
			"<orange,7,peach>",
			"<apple,2,pear>",
			"<cabbage,4,carrot>",
			"<carrot,5,parsnip>",
			"<cabbage,8,turnip>",
			"<carrot,6,turnip>",
			"<raspberry,4,strawberry>"
	};
	
	
	/**
	 * Storage directory and parameters come from the context.
	 */
	public ClusterBuilder_MR(ClusterBuildContext context) {
		this.context = context;
		this.STORAGE_DIR = context.getRepository();
		this.params = context.getParams();
	}
	
	
	/**
	 * For Single-Linkage clustering based on Connected Components, we need to load all the links connecting concepts
	 * Each link is a pair of terms plus the strength between them, called iValue
	 * Links are reduced to 'one-linkers' represented as: <source,weight,target>
	 * Returns a List of these
	 * 
	 * @param params
	 * @return
	 * @throws StorageException
	 */
	private List<String> createRecordsFromLinkStore_v1(ClusterBuilderAPI.ClusterParams params) throws StorageException
		{
		List<String> records = new ArrayList<String>();
		if (linkReader == null) 
			{
			linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
			linkReader.open();
			}
		//
		int MAX_LINKS = 50*1000*1000;
		int nbLinks=0;
		//
		int iMinLinkValue = params.getMinLinkValue();
		Iterator<LinkInfo>	it =  
				linkReader.getLinks(LinkType.HAS_COOC,null, iMinLinkValue);
		
		while (it.hasNext()) 
			{
			// Self links and links whose either end has a type outside a non-empty allowed list
			// are skipped.
			LinkInfo info = it.next();
			// Reject self links
			if (info.getSourceTerm().equals(info.getTargetTerm())) continue;
			if (!params.getAllowedTypeNames().isEmpty())  
				{
				// Proceed if both source and target are of allowed types 
				if (!params.isAllowedTypeName(info.getSourceType())) continue;
				if (!params.isAllowedTypeName(info.getTargetType())) continue;
				}
			
			String record = info.toTripleSorted();  // <apple,8,lemon>
			records.add(record);
			// The test uses the count from before the increment, after the link was added, so up
			// to 50,000,001 links are kept.
			if (nbLinks++ >=MAX_LINKS)	break;
			}
		//
		
		return records;
		}
	
	
	private List<String> createRecordsFromArray(String[] example)
		{
		return	new ArrayList<String>(Arrays.asList(example));
		}


	/**
	 * Links repeated within a record collapse to one.
	 */
	private Set<LinkInfo> getLinksInRecord(String record)
		{
		Set<LinkInfo> links = new HashSet<LinkInfo>();
		//
		// Parse
		String[] triples = record.split(LINK_SEPARATOR);
		for (String triple: triples)
			{
			LinkInfo link = LinkInfo.fromTriple(triple);
			links.add(link);
			}
		return links;
		}

	
	/**
	 * Unlike getLinksInRecord, duplicate links are counted here.
	 */
	private int getNbLinksInRecord(String record)
		{
		String[] triples = record.split(LINK_SEPARATOR);
		return triples.length;
		}

	
	/**
	 * Run in a loop until we've found the connected components of the original problem set
	 * At the end each record will have 1 value per key: the source record (tab separated fields)
	 * @param records
	 * @param debug 
	 * @return the distinct records left once nothing more could be reduced
	 * @throws StorageException 
	 */
	private Set<String> findConnectedComponents_MR(List<String> records, boolean debug) throws StorageException
		{
		boolean repeat = true;
		int nb = 0;
		int maxRepeats = 5*1000;	// Just to make sure we don't loop forever
		//
		//
		System.out.println("Initial nb records (= intial nbLinks): " + records.size());
		// Each pass joins any two records that share a term. Once no key has two distinct link
		// lists the records are the connected components. The pass limit ends the loop even if
		// records still merge.
		while (repeat)
			{
			System.out.println(++nb);

			
			if (debug) {
				System.out.println("MAP (Input)");
				String lastRecord = "";
				for (String record: records) 
					{
					if (record.equals(lastRecord)) continue;
					lastRecord = record;
					System.out.println("\t" + record);
					}
			}

			List<String> recordsToReduce = getConnectedTerms_MR_Map(records);
			List<String> reducedRecords = new ArrayList<String>();
			repeat = getConnectedTerms_MR_Shuffle(recordsToReduce, reducedRecords, debug);
			records = reducedRecords;
			if (nb >= maxRepeats) break;
			} 
		//
		return new HashSet<String>(records);
		}

	
	private Set<String> displayConnectedTerms_MR(Collection<String> connectedComponentRecords) throws StorageException
		{
		int maxNbLinks=0; int nbTotalLinks=0;
		Set<String> results = new HashSet<String>();
		Map<Integer,Integer> distribution = new HashMap<Integer,Integer>(); // Compute a frequency 'distribution'
		//
		for (String record: connectedComponentRecords) 
			{
			Set<LinkInfo> recordLinks = getLinksInRecord(record);
			int nbLinks = recordLinks.size();
			nbTotalLinks += nbLinks;
			//
			Integer cnt = distribution.get(nbLinks) == null ? 0 : distribution.get(nbLinks);
			distribution.put(nbLinks, cnt+1);
			
			Set<String> recordTerms = LinkInfo.getTermsFromLinks(recordLinks);
			System.out.println(recordTerms);
			}
		//
		//
		System.out.println("Total links in CC" + "\t" + nbTotalLinks);
		System.out.println("DISTRIBUTION (Connected Components");
		System.out.println("Component size (nbLinks)" + "\t" + "Nb Components");
		List<Integer> nbLinkss = new ArrayList<Integer>(distribution.keySet());
		Collections.sort(nbLinkss);
		for (Integer nbLinks: nbLinkss) 
			{
			System.out.println(nbLinks + "\t" + distribution.get(nbLinks));
			}
		return results;
		}
	
	
	/**
	 * Expand each link into two terms to reduce against
	 * 	E.g.	If input record  -->  <a,8,b> 
	 * 			then output records --> <a	<a,8,b>>   and  <b	<a,8,b>>
	 * @param records
	 * @return List<String> expanded records
	 */
	private List<String> getConnectedTerms_MR_Map(List<String> records)
		{
		List<String> outRecords = new ArrayList<String>();
		//
		String lastRecord = "";
		for (String record: records)
			{
			// Only identical neighbours are skipped. Non-adjacent duplicates are emitted again,
			// and the shuffle's set removes them.
			if (record.equals(lastRecord)) continue;
			lastRecord = record;
			Set<LinkInfo> links = getLinksInRecord(record);
			Set<String> terms = LinkInfo.getTermsFromLinks(links);
			//
			for (String key: terms)
				{
				String outRecord = key + RECORD_FIELD_SEPARATOR + record;
				outRecords.add(outRecord);	
				}
			}
		return outRecords;
		}
	
		
	/**
	 * Sort the keyed records and reduce each run of records sharing the same key
	 * Output one record per run (unique key)
	 * @param keyedRecords
	 * @param outRecords output, must be non-null
	 * @param debug 
	 * @return true if at least one run was merged
	 */
	private boolean getConnectedTerms_MR_Shuffle(List<String> keyedRecords, List<String> outRecords, boolean debug)
		{
		// Sorting puts all records with the same key next to each other, so a single pass can
		// reduce each key's run when the key changes. Without it one key would be reduced several
		// times in pieces.
		Collections.sort(keyedRecords);

		if (debug) {
			System.out.println("REDUCE (Input)");
			for (String record: keyedRecords) 
				{
				System.out.println("\t" + record);	
				}
		}
		//
		String lastKey = ""; 
		Set<String> valuesToReduce = new HashSet<String>();
		boolean reducedAtLeastOnce = false;
		String linksField = "";
		String lastRecord = "";
		//
		for (String keyedRecord: keyedRecords)
			{
			if (keyedRecord.equals(lastRecord)) continue;
			lastRecord = keyedRecord;
			// The limit of 2 splits only at the first tab, so the key is the text before it and
			// the whole link list stays in the second field. Terms must contain neither a tab nor
			// ";", or keys and links are cut in the wrong place.
			String[] fields = keyedRecord.split(RECORD_FIELD_SEPARATOR, 2);
			String key = fields[0];
			linksField = fields[1]; // Then process...
			//
			// Trigger a reduce from lastKey to the current key
			// Short Circuit on first, as we've reset LastKey=''
			if (!key.equals(lastKey) && !lastKey.isEmpty())
					{
					// A reduce of a run with two or more distinct link lists merges them and
					// counts as progress. The outer loop repeats only while some run merged.
					if (getConnectedTerms_MR_Reduce(valuesToReduce, outRecords)) reducedAtLeastOnce = true;
					}
			// Create sub-group
			lastKey = key;
			valuesToReduce.add(linksField);
			}
		//
		// Final reduce
		if (!valuesToReduce.isEmpty())
			if (getConnectedTerms_MR_Reduce(valuesToReduce, outRecords)) reducedAtLeastOnce = true;		

		return reducedAtLeastOnce;
		}
	
	
	
	/**
	 * Reduce ALL terms with the SAME key
	 * MUST do the Shuffle before calling this
	 * 
	 * @param linkTriples
	 * @param outRecords 
	 * @return true if reduced 'linkTriples'
	 */
	private boolean getConnectedTerms_MR_Reduce(Set<String> linkTriples, List<String> outRecords)
		{
		boolean reduced = false;
		String newLinkTriple = "";
		
		if (linkTriples.size() > 1)
			{
			// MERGE many terms into one record
			newLinkTriple = getConnectedTerms_MR_Merge(linkTriples);
			outRecords.add(newLinkTriple);
			reduced = true;
			}
		else
			{
			// Keep 1-1 single link
			// TODO Drop self-loops
			newLinkTriple = linkTriples.iterator().next();
			boolean keepSingleLinkConnectedCompoennts = true;
			// With the flag set, single-value runs are always kept, so components that never
			// merged are not lost.
			if (keepSingleLinkConnectedCompoennts	|| getNbLinksInRecord(newLinkTriple) > 1)			
				outRecords.add(newLinkTriple);
			//
			reduced = false;
			}
		//
		linkTriples.clear();
		return reduced;
		}
	

	
	
	private String getConnectedTerms_MR_Merge(Set<String> values)
		{
		String newLinkTriple;
		Set<String> outValues = new HashSet<String>();
		for (String value: values)
			{
			// Merge all links while removing duplicates in LINK TRIPLES
			Set<String> seen = new HashSet<String>();
			String[] links = value.split(LINK_SEPARATOR);
			for (String link: links) 
				{
				// The add sits inside the assert, so it only runs with assertions enabled. The set
				// serves nothing else, and outValues removes repeats either way.
				assert seen.add(link); // Should be unique
				// 
				outValues.add(link);
				}
			}
		newLinkTriple = join(outValues, LINK_SEPARATOR);
		return newLinkTriple;
		}
	
	private String join(Set<String> values,String joinString)
		{
		StringBuilder sb = new StringBuilder();
		int nb = 0;
		for (String value: values)
			{
			// nb counts only the values actually appended. An empty value seen before any has been
			// appended adds nothing, so the result never starts with the separator.
			if (nb > 0) sb.append(joinString);
			if (value.isEmpty()) continue;
			sb.append(value);
			nb++;
			}
		return sb.toString();
		}
	

	/**
	 * How many Cooc links are available in the link store?
	 * 
	 */
	public int getNbCoocLinks() throws StorageException
		{
		if (linkReader == null) 
			{
			linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
			linkReader.open();
			}
		//
		return linkReader.getNbLinks();
		}
	
	

	/**
	 * Store in RAM
	 * 
	 * @param cooc_links_in
	 * @param params
	 * @return
	 */
	public Clusters buildClusters(Set<LinkInfo> cooc_links_in, ClusterBuilderAPI.ClusterParams params)
		{
		List<LinkInfo> cooc_links = new ArrayList<LinkInfo>(cooc_links_in);
		// Sorted strongest first and deduplicated by ordered term pair, as in getSortedCoocLinks.
		Collections.sort(cooc_links,LinkInfo.BY_DESCENDING_VALUE);
		//
		Set<String> seen = new HashSet<String>();
		List<LinkInfo> cooc_links_sorted = new ArrayList<LinkInfo>();
		for (LinkInfo info: cooc_links)
			{
			// Prune dups
			String id = info.getSourceTerm() + "_" + info.getTargetTerm();
			if (! seen.add(id)) continue;
			//
			if (info.getSourceTerm().equals("fruit") && info.getTargetTerm().equals("strawberries"))
				System.out.println(info);
			cooc_links_sorted.add(info);
			}
		//
		ClusterBuilder clusterBuilder = new ClusterBuilder();
		Clusters clusters = clusterBuilder.createClusters(cooc_links_sorted,params);
		//
		// TODO RM empty entries?
		return clusters;
		}

	
	
	// Loads the allowed cooc links, sorted by descending value and without duplicates
	private List<LinkInfo> getSortedCoocLinks(ClusterBuilderAPI.ClusterParams params)
		{
		List<LinkInfo> sorted_cooc_links = new ArrayList<LinkInfo>();
		List<LinkInfo> cooc_links;
		//
		try 
			{
			if (linkReader == null) 
				{
				linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
				linkReader.open();
				}
			//
			int MAX_LINKS = 50*1000*1000;
			int nbLinks=0;
			//
			int minLinkValue = params.getMinLinkValue();
			Iterator<LinkInfo>	it =  
					linkReader.getLinks(LinkType.HAS_COOC,null, minLinkValue);
			//
			cooc_links = new ArrayList<LinkInfo>();						// TODO better as a  Set?
			while (it.hasNext()) 
				{
				LinkInfo info = it.next();
				// Reject self links
				if (info.getSourceTerm().equals(info.getTargetTerm())) continue;
				if (!params.getAllowedTypeNames().isEmpty())  
					{
					// Proceed if both source and target are of allowed types 
					if (!params.isAllowedTypeName(info.getSourceType())) continue;
					if (!params.isAllowedTypeName(info.getTargetType())) continue;
					}
				cooc_links.add(info);
				// As above, up to 50,000,001 links are kept before the loop stops.
				if (nbLinks++ >=MAX_LINKS)	break;
				}
			//
			linkReader.close();
			linkReader = null;
			//
			// Sort by value descending, so we process the most important links first
			Collections.sort(cooc_links,LinkInfo.BY_DESCENDING_VALUE);
			Set<String> seen = new HashSet<String>();
			for (LinkInfo info: cooc_links)
				{
				// Prune dups
				String id = info.getSourceTerm() + "_" + info.getTargetTerm();
				if (! seen.add(id)) continue;
				sorted_cooc_links.add(info);
				}
			return sorted_cooc_links;
			} 
		catch (StorageException e) 
			{
			if (linkReader != null) 
				{
				try {linkReader.close();} catch (Exception ce) {}
				linkReader = null;
				}
			// Storage failures are rethrown unchecked, after a best-effort close that ignores its
			// own errors.
			throw new IllegalStateException(e);
			}
		//
		}
	

	
	/**
	 * Store in RAM
	 *  
	 * @param params
	 * @return
	 * @throws StorageException 
	 */
	public Clusters buildClusters(ClusterBuilderAPI.ClusterParams params) throws StorageException
		{
		List<LinkInfo> sorted_cooc_links = getSortedCoocLinks(params);
		//
		// Then build...
		ClusterBuilder clusterBuilder = new ClusterBuilder();
		Clusters clusters = clusterBuilder.createClusters(sorted_cooc_links,params);
		//
		// TODO RM empty entries?
		return clusters;
		}

	
	
	/**
	 * Existing instances are reused, but they are opened on every call.
	 */
	private void createWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException
		{
		if (writer == null)
			{
			writer = new ClusterWriterLucene(storageDir);
			}
		writer.open(openMode);
		}
	
	private void createReaderWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException
		{
		createWriter(storageDir, openMode);
		createReader(storageDir);
		}
	
	private void createReader(String storageDir) throws StorageException
		{
		if (reader == null) reader = new ClusterReaderLucene(storageDir);
		reader.open();
		}


	/**
	 * The fields are cleared only if both closes succeed. On failure they keep their instances and
	 * false is returned.
	 */
	private boolean close()
		{
		try
			{
			if (reader != null) reader.close();
			if (writer != null) writer.close();
			reader=null; writer=null;
			return true;
			}
		catch (StorageException e){return false;}
		}
	
	
	
	/**
	 * Disk-Backed Version
	 * Go fetch the clusters of each link's terms from the store and update them there
	 * @param params
	 */
	public void buildClusters_DiskBacked(ClusterBuilderAPI.ClusterParams params) throws ClusterBuilderException
		{
		List<LinkInfo> sorted_cooc_links = getSortedCoocLinks(params);
		System.out.println("NB COOC LINKS: " + sorted_cooc_links.size() );
		//
		long t0 =System.currentTimeMillis();
		//
		// Then build...
		Set<String> seen = new HashSet<String>();
		ClusterInfo clsSrc; ClusterInfo clsTrg;
		//
		try 
			{
			// CREATE mode starts the cluster store from scratch, so clusters from a previous run
			// are not read back.
			createWriter(context.getRepository(), IndexWriterConfig.OpenMode.CREATE);
			ClusterInfo cls = new ClusterInfo(); // Must have at least one element 
			writer.write(cls);
			// The reader is opened only after the first write, so it has at least one cluster to
			// see.
			createReader(context.getRepository());

			//
			for (LinkInfo coocLink: sorted_cooc_links)
				{
				//
				String srcTerm = coocLink.getSourceTerm();
				String trgTerm = coocLink.getTargetTerm();
	
				
				clsSrc = reader.getClusterForInternalTerm(srcTerm);
				// Null means the term has no cluster yet.
				clsTrg = reader.getClusterForInternalTerm(trgTerm);
				boolean updateSrc = false;
				boolean updateTrg = false;
				//
				// A term without a cluster gets a new one, identified by the term
				if (clsSrc==null)
					{
					clsSrc = new ClusterInfo();
					clsSrc.setTermType(srcTerm, coocLink.getSourceType());
					clsSrc.setId(srcTerm);
				
					boolean newSrcTerm = seen.add(srcTerm);
					// A term gets a new cluster only once. Later lookups must find the cluster
					// written here, and the assert checks this when assertions are enabled.
					assert newSrcTerm;
					writer.write(clsSrc);
					}
				if (clsTrg==null)
					{
					clsTrg = new ClusterInfo();
					clsTrg.setTermType(trgTerm, coocLink.getTargetType());
					clsTrg.setId(trgTerm);
	
					boolean newTrgTerm = seen.add(trgTerm);
					assert newTrgTerm;
					writer.write(clsTrg);
					}
				//
				if (clsSrc.getId().equals(clsTrg.getId()))
					{
					// Add the INTERNAL LINK to merged cluster (if not oversaturated)
					if (!clsSrc.isSaturated())
						{
						clsSrc.addInternalLink(srcTerm, coocLink.getiValue(), trgTerm);
						writer.updateById(clsSrc.getId(),clsSrc);
						}
					continue; // Forget about it
					}
				//
				// Check if cluster is full 'enough' 
				//
				if (weCanMerge(clsSrc, clsTrg,params))
					{
					// Merge the target cluster into the source one
					clsSrc.merge(clsTrg);
					clsSrc.addInternalLink(srcTerm, coocLink.getiValue(), trgTerm);
					updateSrc=true; 
					
					// Ensure to delete the MERGED cluster
					writer.deleteById(clsTrg.getId());
					
					}
				else
					{
					// Can't merge, because of Threshold/Saturation (ie hit size limits)
					//
					// SATURATE the BIGGER cluster
					if (clsTrg.getNbInternalTerms() > clsSrc.getNbInternalTerms())
						{
						clsTrg.setThreshold(coocLink.getiValue());
						clsTrg.setSaturated(true);
						updateTrg = true;
						}
					else
						{
						clsSrc.setThreshold(coocLink.getiValue());
						clsSrc.setSaturated(true);
						updateSrc = true;
						}
					// Try to add an EXTERNAL LINK to both Src and Targets
					if ( clsSrc.getNbExternalLinks() < params.getMaxExternalLinks() 
							&& 
							clsTrg.getNbExternalLinks() <params.getMaxExternalLinks() )
						{
						// Ensure src and target clusters have at least one external link from the other
						
						clsSrc.addExternalLink(coocLink);
						clsTrg.addExternalLink(coocLink);
						updateSrc=true; updateTrg=true;
						}
					
					}
				if (updateSrc) writer.updateById(clsSrc.getId(),clsSrc);
				if (updateTrg) writer.updateById(clsTrg.getId(),clsTrg);
				}
			}// End ALL LINKS
		catch (StorageException e) {throw new ClusterBuilderException(e);}
		//
		System.out.println(System.currentTimeMillis()-t0 +" msec");
		//
		// THen CHECK
		close();
		try {
			createReader(context.getRepository());
			Iterator<ClusterInfo> cliter = reader.getClusters();
			while (cliter.hasNext()) {
				ClusterInfo cls = cliter.next();
				System.out.println(cls.getTerms());
			}
			close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
		//
		}
	
	
	/**
	 * Since we're going to be merging clusters, make sure the union (pClu1+pClu2) 
	 * does not grow beyond parameter limits throughout the cluster-builing
	 * 
	 * @param pClu1 - non-null
	 * @param pClu2 - non-null
	 * @param params - limits
	 * @return true if we CAN merge them 
	 */
	
	public static boolean weCanMerge(ClusterInfo pClu1, ClusterInfo pClu2, ClusterBuilderAPI.ClusterParams params)
		{
		// Two distinct instances with the same id are not caught here. The caller handles equal
		// ids before calling this.
		assert pClu1 != pClu2; // if weCanMerge(someCluster, someCLuster) then we have a logic error
		
		// If even one is saturated, then no need to go further
		if (pClu1.isSaturated()) return false;
		if (pClu2.isSaturated()) return false;
		
		if (mergedClusterWouldBeOverSaturated(pClu1,pClu2,params)) return false;
		//
		return true;
		}


		
	/**
	 * [+ Too many Terms --> terms will be ignored
	 * + Too many Internal links --> links will be ignored
	 * + Too many External links --> links will be ignored]
	 * THIS IS WHY EACH CLUSTER SHOULD CONTRIBUTE AN external link to its siblings
	 * @param pClu1
	 * @param pClu2
	 * @param params
	 * @return true if the union would exceed one of the limits
	 */
	private static boolean mergedClusterWouldBeOverSaturated(ClusterInfo pClu1, ClusterInfo pClu2, ClusterBuilderAPI.ClusterParams params) 
		{
		// In INTERSECTION between 2 clusters, we may have internal links
		// these will transfer to the Merged ClusterInfo as new internal links

		// First the number of terms
		if (pClu1.getNbInternalTerms() + pClu2.getNbInternalTerms() > params.getMaxClusterElements())
			return true;
		
		
		// Then count the number of links. Return true on first detection 
		ClusterInfo.LinkCount linkCount = pClu1.countNbLinksAfterMerge(pClu2);
		if (linkCount.nbInternalLinksInUnion > params.getMaxInternalLinks())
			return true;
		if (linkCount.nbExternalLinksInUnion > params.getMaxExternalLinks())
			return true;
		
		return false;
		}
	
	
	/**
	 * Return each linked node pair <x--source-y-target-z>
	 * @param term - Source node
	 * @param links
	 * @return
	 */
	private List<LinkInfo> find2StepPaths(String term, Set<LinkInfo> links)
		{
		List<LinkInfo> outLinks = null;
		// Find source nodes
		if (term.equals("hamburgers")) 
			{ int i = 1;
		}
		// The first step follows links in their stored direction, out of the term here and into it
		// below. The second step takes either end of the intermediate's links.
		for (LinkInfo oneStepPath: getOutLinks(term,links))
			{
			String intermediateTerm = oneStepPath.getTargetTerm();
			//
			// Find other links of the intermediate node, except back to the source node
			for (LinkInfo secondStep: getLinks(intermediateTerm,links))
				{
				String finalTerm = secondStep.getSourceTerm().equals(intermediateTerm)
								? secondStep.getTargetTerm() : secondStep.getSourceTerm();
				if (finalTerm.equals(term)) continue;
				//
				int twoStepIValue = oneStepPath.getiValue() * secondStep.getiValue();
				LinkInfo twoStepPath = new LinkInfo(term, twoStepIValue, finalTerm);
				// Save as a valid path
				if (outLinks == null) outLinks = new ArrayList<LinkInfo>();
				outLinks.add(twoStepPath);
				}
			}
		for (LinkInfo oneStepPath: getInLinks(term,links))
			{
			String intermediateTerm = oneStepPath.getSourceTerm();
			//
			// Find other links of the intermediate node, except back to the source node
			for (LinkInfo secondStep: getLinks(intermediateTerm,links))
				{
				String finalTerm = secondStep.getSourceTerm().equals(intermediateTerm)
								? secondStep.getTargetTerm() : secondStep.getSourceTerm();
				if (finalTerm.equals(term)) continue;
				//
				int twoStepIValue = oneStepPath.getiValue() * secondStep.getiValue();
				LinkInfo twoStepPath = new LinkInfo(term, twoStepIValue, finalTerm);
				// Save as a valid path
				if (outLinks == null) outLinks = new ArrayList<LinkInfo>();
				outLinks.add(twoStepPath);
				}
			}

		// Lists and sets are created lazily, so a term without links yields an empty immutable
		// result.
		return outLinks == null ? Collections.emptyList() : outLinks;
		}
	
	
	private Set<LinkInfo> getOutLinks(String term,Set<LinkInfo> links)
		{
		Set<LinkInfo> outLinks = null;
		for (LinkInfo link: links)
			{
			if (link.getSourceTerm().equals(term)) 
				{
				if (outLinks == null) outLinks = new HashSet<LinkInfo>();
				outLinks.add(link);
				}
			}
		return outLinks == null ? Collections.emptySet() : outLinks;
		}
	
	private Set<LinkInfo> getInLinks(String term,Set<LinkInfo> links)
		{
		Set<LinkInfo> outLinks = null;
		for (LinkInfo link: links)
			{
			if (link.getTargetTerm().equals(term)) 
				{
				if (outLinks == null) outLinks = new HashSet<LinkInfo>();
				outLinks.add(link);
				}
			}
		return outLinks == null ? Collections.emptySet() : outLinks;
		}

	
	private Set<LinkInfo> getLinks(String term,Set<LinkInfo> links)
		{
		Set<LinkInfo> outLinks = null;
		for (LinkInfo link: links)
			{
			if (link.getTargetTerm().equals(term) || link.getSourceTerm().equals(term)) 
				{
				if (outLinks == null) outLinks = new HashSet<LinkInfo>();
				outLinks.add(link);
				}
			}
		return outLinks == null ? Collections.emptySet() : outLinks;
		}

	
	
	
	/**
	 * Returns an ordered list of terms, with their scores
	 * 
	 * @param term - not null or ""
	 * @param links - Contains possibly OTHER terms besides 'term'
	 * @return Scores, sorted in descending order of strength
	 */
	public List<Score> findSimilarTerms(String term, Set<LinkInfo> links)
		{
		// Thresholds are on the same 0-1000 scale as the score. Terms reached by only one path
		// need a higher score.
		final int minNbSharedCollocs = 1;
		final int minScoreForOneSharedColloc = 666; // 0-1000
		final int minScoreForTwoOrMoreSharedCollocs=500;
		//
		List<LinkInfo> twoStepPaths = find2StepPaths(term,links);
		int nbSourceLinks = getLinks(term,links).size();
		//
		// Count the paths reaching each end-point
		Map<String,Score> term2score = new HashMap<String,Score>();
		for (LinkInfo path: twoStepPaths)
			{
			String targetTerm = path.getTargetTerm(); // end-point
			Score score = term2score.get(targetTerm);
			if (score==null) score = new Score();
			score.nbLinks++;
			score.targetTerm = targetTerm;
			term2score.put(targetTerm,score);

			}
		// CANDIDATE terms, sorted by their weights in the DESCENDING order
		List<Score> scores = new ArrayList<Score>();
		for (Score score: term2score.values()) 
			{
			// Every candidate already has at least one path, so with a minimum of 1 this check
			// never skips.
			if (score.nbLinks < minNbSharedCollocs) continue;
			
			//
			float diceOneStep;
			int nbTargetLinks = getLinks(score.targetTerm,links).size();
			// Dice-style score from path count and link counts: 1 path with 2 and 1 links gives
			// 2/3, which scores 666 after truncation and just meets the one-path minimum. 2 paths
			// with 3 and 3 links also gives 666.
			diceOneStep = 2*score.nbLinks / ((float) (nbSourceLinks + nbTargetLinks));
			// TODO is this really the best formula (see: Jaccard / D=2J/(1+J)) also Sorenson index.... 
			int dice = (int) (1000f *diceOneStep);
			score.score = dice;
			if (score.score < (score.nbLinks == 1 ? minScoreForOneSharedColloc : minScoreForTwoOrMoreSharedCollocs))
				continue;
			scores.add(score);
			}
		Collections.sort(scores, new Comparator<Score>()
			{
			/**
			 * Sort descending order of strength
			 */
			@Override
			public int compare(Score o1, Score o2)
				{
				// Higher scores first.
				return o2.score - o1.score;
				}
		
			});
		return scores;
		}
	
	

	
	/**
	 * Candidate similar term with its path count and score, on the 0-1000 scale used above.
	 */
	static class Score
		{
		String targetTerm;
		int nbLinks;
		int score;
		
		
		@Override
		public String toString()
			{
			return "Score [targetTerm=" + targetTerm + ", nbLinks=" + nbLinks
					+ ", score=" + score + "]";
			}
		}

	/**
	 * Test 'look-alike' algorithm
	 */
	public void test_findSimilarTerms()
		{
		//
		// Test
		Set<LinkInfo> test = new HashSet<LinkInfo>();
		test.add(LinkInfo.fromTriple("<hamburgers,10,fries>"));
		test.add(LinkInfo.fromTriple("<eggs,10,hamburgers>"));
		test.add(LinkInfo.fromTriple("<eggs,10,fries>"));
		test.add(LinkInfo.fromTriple("<fries,10,hot dogs>"));
		test.add(LinkInfo.fromTriple("<eggs,10,hot dogs>"));
		test.add(LinkInfo.fromTriple("<bacon,10,eggs>"));
		//
		Set<String> terms = LinkInfo.getTermsFromLinks(test);
		for (String term: terms)
			{
			System.out.println(term);
			List<Score> simTerms = findSimilarTerms(term, test);
			for (Score score: simTerms)
				{
				System.out.println("\tHAS_SIM\t"+ score);
				}
			}
		}
	
	

	/**
	 * Implement the basic MR algo.
	 * This is a TEST method
	 * @throws StorageException 
	 */
	public void buildClusters_MR_TEST(String[] exampleLinkSet) throws StorageException
		{
		List<String> inputRecords  = createRecordsFromArray(exampleLinkSet);
		boolean debug=true;
		findConnectedComponents_MR(inputRecords,debug);
		}
	
	
	public Set<Clusters> buildClusters_MR(ClusterBuilderAPI.ClusterParams params) throws StorageException
		{
		ClusterBuildContext context = new ClusterBuildContext(STORAGE_DIR,params); 
		BuildClusters_MR_V2 buildClusters = new BuildClusters_MR_V2(context);
		List<String> inputRecords = buildClusters.buildInputRecords();
		Set<Clusters> clusters = new HashSet<Clusters>();
		// One Clusters is built per returned component record.
		for (String record : buildClusters.run(inputRecords))
			clusters.add(buildClusters(buildClusters.getLinksInRecord(record), params));
		return clusters;
		}
	
	
	/**
	 * Implement the basic MR algo.
	 * Choose whether to access the link store or the local array (fruit for testing algo. simply)
	 * @param params
	 * @param hashingFunction
	 * @return "clusters" for each connected component (which is each partition _in the REDUCE phase_)
	 * @throws StorageException
	 */
	public Set<Clusters> buildClusters_MR(ClusterBuilderAPI.ClusterParams params,FindConnectedComponents_MR.HashingFunction hashingFunction) throws StorageException
		{
		boolean showTermSimilarity=false; // Show List of 'look-alikes'
		boolean displayConnectedComponents=true; // Show the List of all connected components
		//
		ClusterBuildContext context = new ClusterBuildContext(STORAGE_DIR,params); 
		FindConnectedComponents_MR findConnectedComponents_MR_V2 = new FindConnectedComponents_MR(context);
		Collection<String> connectedComponents = null; 
		//
		boolean useV1=false; // First, experimental version
		if (useV1)
			{
			List<String> inputRecords  = createRecordsFromLinkStore_v1(params);
			boolean debug=false;
			// Find Connected Components (Single-Linkage Clustering)
			connectedComponents = findConnectedComponents_MR(inputRecords,debug); // Returns CONNECTED TERMS (R)
			if (displayConnectedComponents) 
				{
				System.out.println("CONNECTED COMPONENTS");
				displayConnectedTerms_MR(connectedComponents);
				}
			}
		else 
			{
			// Results are returned as V2  Records
			List<String> inputRecords =  findConnectedComponents_MR_V2.buildInputRecords();
			
			// Components come back in that class's record format, so they must be parsed with its
			// getLinksInRecord, not this one's.
			connectedComponents = findConnectedComponents_MR_V2.run(inputRecords,hashingFunction);
		
			}
		
		// Now, for EACH connected component, build clusters out of that  SUBSET of the data
		//
		Set<Clusters> clusters = new HashSet<Clusters>();
		for (String connectedComponent: connectedComponents)
			{
			Set<LinkInfo> links=null;
			if (useV1) 
				links = getLinksInRecord(connectedComponent);
			else
				links = findConnectedComponents_MR_V2.getLinksInRecord(connectedComponent);
			
			
			// Each component is clustered on its own, giving one Clusters per component.
			Clusters clustersForComponent = buildClusters(links,params);
			if (clustersForComponent.size() >1) { int i=1;}
			//
			if (showTermSimilarity)
				{
				Set<String> terms = LinkInfo.getTermsFromLinks(links);
				System.out.println(terms);
				for (String term: terms)
					{
					System.out.println(term);
					List<Score> results = findSimilarTerms(term, links);
					for (Score simTerm: results)
						{
						System.out.println("\tHAS_SIM\t"+ simTerm);
						}
					}
				}
			
			clusters.add(clustersForComponent);
			
			}
		//
		return clusters;
		}
	
	
	public static void main(String[] params) throws StorageException, ClusterBuilderException
		{
		String spssmlParamsFile = "CLS_basic.xml";
		
		final String STORAGE_DIR = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\FoodForStudents_EnglishOpinion";
		
		ClusterBuildContext context = new ClusterBuildContext(STORAGE_DIR,Language.en);
		context.getParams().setMinLinkValue(2);
		context.getParams().addAllowedTypeName("Unknown");
		ClusterBuilder_MR clusterBuilder = new ClusterBuilder_MR(context);
		//
		boolean doMR=false;
		if (doMR)
			clusterBuilder.buildClusters_MR(context.getParams());
		else
			{
			boolean inMemory=false;
			if (inMemory)
				{
				Clusters clusters =  clusterBuilder.buildClusters(context.getParams());
				// TEST / print CLusters
				for (Iterator<Cluster> it = clusters.iterator(); it.hasNext();)
					{
					Cluster clust = it.next();
					System.out.println(clust);
					}
				}
			else
				{
				clusterBuilder.buildClusters_DiskBacked(context.getParams());
				}
			}
		//
		}


}

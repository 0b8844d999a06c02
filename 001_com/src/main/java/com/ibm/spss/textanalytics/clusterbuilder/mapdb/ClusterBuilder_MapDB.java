package com.ibm.spss.textanalytics.clusterbuilder.mapdb;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.SimilarLinkReaderLucene;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuilderException;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.ibm.spss.textanalytics.linkbuilder.CoocBuilder_MR;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.util.Bits;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class ClusterBuilder_MapDB {

	abstract class ClusterDB {
		protected String TEMP_CLUSTER_FILE_NAME = "cls"; // name of the map inside the DB, only needs to be unique in this class
		protected Map<String, Cluster> term2cluster;
		Cluster get(String term) {
			Cluster cluster = term2cluster.get(term);
			if (cluster == null)
				return null;
			
			cluster.status = cluster.status.retrieved;
			return cluster;
		}
		
		void add(Cluster cluster) {
			for (String term : cluster.getClusterElements())
				term2cluster.put(term, cluster);
		}

		/**
		 * This method is called at the end of the clustering process.
		 * 
		 * Returns at most maxClusters distinct clusters having at least
		 * minClusterElements elements. For each returned cluster, external links
		 * to clusters which are too small are removed, and the names of the
		 * remaining external clusters are recorded.
		 */
		Collection<Cluster> get(int minClusterElements, boolean addExternalClusterNames, int maxClusters) {
			Map<String, Cluster> name2cluster = new HashMap<>();
			int nbClusters = 0;
			for (Cluster cluster : term2cluster.values()) {
				if (cluster.getNbClusterElements() < minClusterElements)
					continue;
				if (name2cluster.containsKey(cluster.getName()))
					continue;
				name2cluster.put(cluster.getName(), cluster);
				if (++nbClusters >= maxClusters)
					break;
			}
			
			for (Cluster cluster : name2cluster.values()) {
				findAndAddExternalClusterNames(cluster, minClusterElements);
			}

			return name2cluster.values();
		}
		
		private void findAndAddExternalClusterNames(Cluster cluster, int minClusterElements) {
			for (String externalTerm : cluster.getExternalClusterElements()) {
				Cluster externalCluster = term2cluster.get(externalTerm);
				if (externalCluster.getNbClusterElements() >= minClusterElements)
					cluster.addExternalTerm2ClusterName(externalTerm, externalCluster.getName());
				else
					cluster.removeExternalLink(externalTerm);
			}
		}
		
	}
	
	class ClusterDB_Mem extends ClusterDB {
		ClusterDB_Mem() {
			DB db = DBMaker.newMemoryDB().transactionDisable().closeOnJvmShutdown().make();
			term2cluster = db.createTreeMap(TEMP_CLUSTER_FILE_NAME).make();
		}
	}
	
	class ClusterDB_Disk extends ClusterDB {
		final static int LRU_CACHE_SIZE = 10000;
		ClusterDB_Disk() {
			DB db = DBMaker.newTempFileDB().closeOnJvmShutdown().transactionDisable().deleteFilesAfterClose().
					cacheDisable().mmapFileEnableIfSupported().cacheLRUEnable().cacheSize(ClusterDB_Disk.LRU_CACHE_SIZE).make();
			term2cluster = db.createTreeMap(TEMP_CLUSTER_FILE_NAME).make();
		}
	}
	
	
	ClusterDB clusterDB = null; // term -> cluster
	ClusterBuildContext context = null;
	ClusterBuilderAPI.ClusterParams params = null;
	private String dirname = "link";
	private LinkReaderLucene linkReader;
	
	public ClusterBuilder_MapDB(ClusterBuildContext context, boolean useDiskDB) {
		this.context = context;
		this.params = context.getParams();
		this.clusterDB = (useDiskDB)?new ClusterDB_Disk():new ClusterDB_Mem();
	}
	
	private void printCoocLinksForTests() {
		
		List<LinkInfo> sorted_cooc_links = getSortedCoocLinks(params);
		
		System.out.println("src trg weight");
		
		int id = 0;
		Map<String, Integer> term2id = new HashMap<String, Integer>();

		for (LinkInfo info : sorted_cooc_links) {
			String srcTerm = info.getSourceTerm();
			String trgTerm = info.getTargetTerm();
			
			Integer srcId = term2id.get(srcTerm);
			if (srcId == null) {
				id++;
				srcId = id;
				term2id.put(srcTerm, srcId);
			}
			Integer trgId = term2id.get(trgTerm);
			if (trgId == null) {
				id++;
				trgId = id;
				term2id.put(trgTerm, trgId);
			}
			
			System.out.println(srcId + " " + info.getiValue() + " " + trgId);
		}
	}
	
	/**
	 * @return -- the built clusters
	 * @throws StorageException
	 */
	public Collection<Cluster> buildClusters() throws StorageException {
		cluster(params); // links are retrieved and this class gradually accumulates Clusters in a Map<String, Cluster>
		
		boolean ensureLinksToExternalClusterNames = true;
		return clusterDB.get(params.getMinClusterElements(), ensureLinksToExternalClusterNames, params.getMaxClusters());
	}
	
	private List<LinkInfo> getSortedCoocLinks(ClusterBuilderAPI.ClusterParams params) {
		List<LinkInfo> sorted_cooc_links = new ArrayList<LinkInfo>();
		return sorted_cooc_links;
	}

	private boolean usingSimilarLinks() {
		return params.getLinkType() == LinkType.HAS_SIMILAR;
	}
	
	private boolean usingCoocLinks() {
		return params.getLinkType() == LinkType.HAS_COOC;
	}

	void cluster(ClusterBuilderAPI.ClusterParams params) throws StorageException {

		boolean useOnlyTopMostConcepts = params.getiNbTopConcepts() > 0;
		Set<String> topMostConcepts = null;
		if (useOnlyTopMostConcepts) { 
			topMostConcepts = context.getTopMostConcepts(); 
		}
		
		int minlv = params.getMinLinkValue();
		String linkDir = params.getLinkStoreName();
		int minSimilaritySupport = 2;
		
		int nbLinksRead = 0;
		// open the link reader matching the configured link type
		try {
		if (linkReader == null) {
			if (usingCoocLinks()) {
				if (linkDir.equals(StorageManagerLucene.SORTED_COOC_LINK_INDEX.DIR_NAME))
					new CoocBuilder_MR(context.getRepository()).map(); // (re)computes the sorted cooc links from the extraction
				linkReader = new LinkReaderLucene(context.getRepository(), linkDir);
				linkReader.open();
			}
			else if (usingSimilarLinks()) {
				// For similar links, use only top n deciles
				linkReader = new SimilarLinkReaderLucene(context.getRepository());
				linkReader.open();
				int[] similaritySupportDeciles = ((SimilarLinkReaderLucene)linkReader).getSimilaritySupportDeciles();
				int topNDeciles = params.getTopNSimilaritySupportDeciles();
				minSimilaritySupport = similaritySupportDeciles[topNDeciles-1];
			}
		}
			IndexReader reader = linkReader.getIndexReader();
			Bits liveDocs = MultiBits.getLiveDocs(reader);
			for(int i=0;i<reader.maxDoc();i++) {
				if (liveDocs != null && !liveDocs.get(i))
					continue;
				nbLinksRead++;
				Document d = reader.document(i);
				int linkValue = Integer.parseInt(d.get("lv"));
				int linkSupport = Integer.parseInt(d.get("nbl")); // number of doc having src and trg
				
				if (linkValue < minlv)
					continue;
				if (usingSimilarLinks() && linkSupport<minSimilaritySupport)
					continue;
				if (usingCoocLinks() && linkSupport<2) // To ensure total filtering of cooc links to put in memory
					continue;

				// Links are not sorted
				
				LinkInfo link = new LinkInfo(d.get("src"), d.get("srctype"), LinkType.valueOf(d.get("lt")), linkValue, linkSupport, d.get("trg"), d.get("trgtype"));
				String src = link.getSourceTerm();
				String srcType = link.getSourceType();
				String trg = link.getTargetTerm();
				String trgType = link.getTargetType();
	
				if (params.isAntiLinked(src, trg))
					continue; // Both the source and target terms are in the list of terms which should not be linked
				
				assert !src.equals(trg);
				
				// select only top concepts concerning pairs
				if (useOnlyTopMostConcepts && (!topMostConcepts.contains(src) ||
						!topMostConcepts.contains(trg))) continue;
				if (!params.getAllowedTypeNames().isEmpty() && (!params.isAllowedTypeName(srcType) || !params.isAllowedTypeName(trgType)))
					continue; // One of the two terms do not have an authorized type
				
				Cluster clSrc = clusterDB.get(src);
				Cluster clTrg = clusterDB.get(trg);
				
				if (clSrc == null) 
					clSrc = new Cluster(src, srcType); // New clSrc
				if (clTrg == null) 
					clTrg = new Cluster(trg, trgType); // New clTrg
				
				assert clSrc != null && clTrg != null;
				
				
				// check if terms are in the same cluster
				
				if (clSrc.getSeed().equals(clTrg.getSeed())) {
					// two terms are in the same cluster
					assert clSrc.status == Cluster.ClusterStatus.retrieved && clTrg.status == Cluster.ClusterStatus.retrieved;
					// add the link only if the cluster is not saturated yet
					if (!clSrc.isSaturated()) {
						// add internal link clSrc -> clTrg
						clSrc.addInternalLink(link, true, link.getiValue(), params);
						clusterDB.add(clSrc);
					}
					continue;
				}
				else {
					// Left and right terms are in different clusters
					// .. so see if we can merge clSrc and clTrg
					if (weCanMerge(clSrc, clTrg, params)) {
						// Merge clTrg into clSrc
						clSrc.merge(clTrg, link.getiValue(), params);
						clTrg = null; // Was merged with clSrc and not needed anymore - so ready for GC
						clSrc.addInternalLink(link, true, link.getiValue(), params);
						clusterDB.add(clSrc);
						// verify that clSrc has not too many internal or external links
						assert clSrc.getNbInternalLinks() <= params.getMaxInternalLinks();
						assert clSrc.getNbExternalLinks() <= params.getMaxExternalLinks();
					} else {
						// Clusters cannot be merged - so see if clusters should remain separate but be linked together
						Cluster pClu = clSrc; // cluster with the largest number of terms
						if (clTrg.getNbClusterElements() > clSrc.getNbClusterElements()) {
							pClu = clTrg;
						}
						pClu.setSaturated(link.getiValue()); // no more terms can be added after having been saturated
						
						if (clSrc.getNbExternalLinks() < params.getMaxExternalLinks()
								&& clTrg.getNbExternalLinks() < params.getMaxExternalLinks()) {
							clSrc.addExternalLinkToCluster(clTrg, link, params);
						}
						// verify that clSrc and clTrg do not have too many external links
						assert clSrc.getNbExternalLinks() <= params.getMaxExternalLinks();
						assert clTrg.getNbExternalLinks() <= params.getMaxExternalLinks();
						
						// Add the clusters back to the database - to trigger a write to disk
						if (clSrc.status == Cluster.ClusterStatus.modified)
							clusterDB.add(clSrc);
							
						if (clTrg.status == Cluster.ClusterStatus.modified)
							clusterDB.add(clTrg);
					}
					continue;
				}
				
			}
		}catch(IOException ioe) {
			throw new StorageException(ioe);
		}
		
	}
	

	// ======================================================
	//  Handle rules for cluster unions
	// ======================================================
	
	/**
	 * Checks whether two clusters can be merged: neither is saturated, the union
	 * would not be over saturated and would not contain antilinked terms.
	 */
	public boolean weCanMerge(Cluster pClu1, Cluster pClu2, ClusterBuilderAPI.ClusterParams params) {
		assert pClu1 != pClu2;

		if (pClu1.isSaturated()) 
			return false;
		if (pClu2.isSaturated()) 
			return false;
		
		if (mergedClusterWouldBeOverSaturated(pClu1, pClu2, params)) {
			return false;
		}
		
		if (mergedClusterWouldContainAntilinkedTerms(pClu1, pClu2, params)) {
			return false;
		}

		return true; // Both clusters (clu1, clu2) can be merged together
		
	}

	boolean mergedClusterWouldContainAntilinkedTerms(Cluster pClu1, Cluster pClu2, ClusterBuilderAPI.ClusterParams params) {
		//TODO: this could be a lot faster
		Set<String> antilinkedTerms = params.getAntilinkedTerms();
		if (!antilinkedTerms.isEmpty()) {
			// only the terms of the first cluster which have antilinks need to be checked
			Set<String> clu1Terms = pClu1.term2type.keySet();
			Set<String> intersection = new HashSet<>(clu1Terms);
			if (intersection.retainAll(antilinkedTerms)) {
				for (String clu1Term : intersection) {
					for (String clu2Term : pClu2.term2type.keySet()) {
						if (params.isAntiLinked(clu1Term, clu2Term))
							return true;
					}
				}
			} 
		}
		
		return false;
	}

	/**
	 * Return true if the current cluster would be "over saturated" if its size was increased by the size of the otherCluster.
	 */
	boolean mergedClusterWouldBeOverSaturated(Cluster pClu1, Cluster pClu2, ClusterBuilderAPI.ClusterParams params) {
		
		if (pClu1.getNbClusterElements() + pClu2.getNbClusterElements() > params.getMaxClusterElements()) {
			return true;
		}
		Cluster.LinkCount linkCount = pClu1.countNbLinksAfterMerge(pClu2);
		if (linkCount.nbInternalLinksInUnion > params.getMaxInternalLinks()) {
			return true;
		}
		if (linkCount.nbExternalLinksInUnion > params.getMaxExternalLinks()) {
			return true;
		}
		
		return false;
	}

	// ========================================
	//            test function
	// ========================================
	
	public static void main(String[] params) throws StorageException, ClusterBuilderException {

		// SIMILARITY
		String repository = "/Users/sampleuser/git/TA/TMWBServer/BigData/CategoryBuilder/test_data/extractions/DrugChatter_BasicResources";
		ClusterBuildContext context = new ClusterBuildContext(repository, Language.en);
		context.getParams().setLinkType(LinkType.HAS_SIMILAR);
		context.getParams().setLinkStoreName("similar_link");
		context.getParams().setMinLinkValue(75);
		context.getParams().addAllowedTypeName("Unknown");
		context.getParams().setMaxClusterElements(20);
		context.getParams().setMaxClusters(1000);
		
		boolean useDiskDB = true;
		ClusterBuilder_MapDB cb = new ClusterBuilder_MapDB(context, useDiskDB);
		int nbClusters = 1;
		for (Cluster cluster : cb.buildClusters()) 
			System.out.println((nbClusters++) + " " + cluster);

	}


}

/*
 * Builds, deletes and pages through term clusters kept in a Lucene store. Each public call opens
 * what it needs through createReader or createWriter, which make an instance once and reopen it on
 * each call, and then calls close, which sets the reader, writer and term-info cache back to null.
 * During a build, loadTopMostFrequentTerms picks the most document-frequent allowed terms and
 * fills the term-info cache with their frequencies. addTermInfoToClusterInfo then reads that cache
 * to attach occurrence counts before each cluster is written. getClusters reads stored clusters,
 * keeps one page either in stored order or ranked by a comparator, and adds a saturation flag for
 * each external link.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterReader;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterWriter;
import com.ibm.spss.textanalytics.clusterbuilder.lucene.ClusterReaderLucene;
import com.ibm.spss.textanalytics.clusterbuilder.lucene.ClusterWriterLucene;
import com.ibm.spss.textanalytics.clusterbuilder.mapdb.Cluster;
import com.ibm.spss.textanalytics.clusterbuilder.mapdb.ClusterBuilder_MapDB;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexWriterConfig;

public class ClusterBuilderAPI_Lucene implements ClusterBuilderAPI {
	private static final Logger logger = LogManager.getLogger(ClusterBuilderAPI_Lucene.class.getName());
	private ClusterWriter writer = null;
	private ClusterReader reader = null;
	private TermInfoCacheManager termInfoCache = null;
	/**
	 * Capacity handed to the TermInfoCacheManager that buildClusters creates.
	 */
	public static final int TERM_INFO_CACHE_SIZE = 5000;
	/**
	 * Upper bound on the number of top concepts; larger requests are logged and cut down to this
	 * value.
	 */
	public static final int MAX_TOP_CONCEPTS = 150000;

	/**
	 * Reuses an existing writer instance but reopens it on every call with the given mode, so
	 * deletes can append while a build recreates the index.
	 */
	private void createWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException {
		if (writer == null) {
			writer = new ClusterWriterLucene(storageDir);
		}
		writer.open(openMode);
	}

	private void createReaderWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException {
		createReader(storageDir);
		createWriter(storageDir, openMode);
	}

	private void createReader(String storageDir) throws StorageException {
		if (reader == null) {
			reader = new ClusterReaderLucene(storageDir);
		}
		reader.open();
	}

	/**
	 * Closes the cluster reader and writer and releases the term info cache
	 * 
	 * @return true if all closings were done successfully
	 */
	private boolean close() {
		try {
			if (reader != null) {
				reader.close();
			}
			if (writer != null) {
				writer.close();
			}
			if (termInfoCache != null) {
				termInfoCache.release();
			}
			reader = null;
			writer = null;
			termInfoCache = null;
			return true;
		} catch (StorageException e) {
			return false;
		}
	}

	@Override
	public void delete(String repository) throws ClusterAPIException {
		try {
			// APPEND keeps the existing index, so deleteAll removes the stored clusters from it.
			createWriter(repository, IndexWriterConfig.OpenMode.APPEND);
			writer.deleteAll();
		} catch (StorageException e) {
			throw new ClusterAPIException("Unable to delete all clusters:" + e.getMessage());
		} finally {
			close();
		}
	}

	@Override
	public void delete(String repository, Collection<String> clusterNames) throws ClusterAPIException {
		try {
			createWriter(repository, IndexWriterConfig.OpenMode.APPEND);
			// A null or empty name collection is treated as a request to delete every cluster.
			if (clusterNames == null || clusterNames.isEmpty()) {
				writer.deleteAll();
			} else {
				createReader(repository);
				for (String clusterName : clusterNames) {
					writer.delete(clusterName);
				}
			}
		} catch (StorageException e) {
			throw new ClusterAPIException("Unable to delete all clusters:" + e.getMessage());
		} finally {
			close();
		}
	}

	@Override
	public BuildClustersResult buildClusters(String repository, ClusterParams params) throws ClusterAPIException {
		int nbClusters = 0;
		try {
			ClusterBuildContext context = new ClusterBuildContext(repository, params);
			boolean useDiskDB = params.isUseDisk();
			ClusterBuilder_MapDB clusterBuilder = new ClusterBuilder_MapDB(context, useDiskDB);
			// CREATE starts a new index, so the clusters written below replace anything stored
			// before.
			createWriter(repository, IndexWriterConfig.OpenMode.CREATE);
			termInfoCache = new TermInfoCacheManager(context.getRepository(), TERM_INFO_CACHE_SIZE);

			// set up top most frequent terms list
			int nbTopMostConcepts = params.getiNbTopConcepts();

			int percent = params.getiPercentageTopConcepts();

			int minNbDoc = 1;
			
			// A percentage from 1 to 99 replaces the absolute count. For example, 2000
			// allowed-type lead terms at 25 percent give 500, and that value is also written back
			// into params. A percentage of 0 or 100 keeps the absolute count.
			if (percent >= 1 && percent < 100) {
				// override nbTopConcept with % of concepts
				long totalNbConceptsHavingAllowedType = termInfoCache.getExtractionReader()
						.getNbLeadTermsHavingType(new ArrayList<String>(params.getAllowedTypeNames()), minNbDoc);
				nbTopMostConcepts = (int) (totalNbConceptsHavingAllowedType * ((float) percent / 100));
				params.setiNbTopConcepts(nbTopMostConcepts);
			}

			// A count of zero or less skips the top-concept step, so no top concepts are set on
			// the context here.
			if (nbTopMostConcepts > 0) {
				if (nbTopMostConcepts > MAX_TOP_CONCEPTS) {
					logger.warn("Requested nb top concepts (" + nbTopMostConcepts + ") > MAX_TOP_CONCEPTS ("
							+ MAX_TOP_CONCEPTS + ")");
					nbTopMostConcepts = MAX_TOP_CONCEPTS;
				}

				// Besides returning the term set, this call fills termInfoCache with each term's
				// frequency, which addTermInfoToClusterInfo reads later.
				Set<String> topMostConcepts = loadTopMostFrequentTerms(termInfoCache.getExtractionReader(),
						nbTopMostConcepts, new ArrayList<>(params.getAllowedTypeNames()), minNbDoc);
				context.setTopMostConcepts(topMostConcepts);
			}

			// perform the clustering and save the results
			for (Cluster cluster : clusterBuilder.buildClusters()) {
				// save the current cluster
				ClusterInfo clusterInfo = cluster.toClusterInfo();
				// Occurrence counts must be attached before write so that they are stored with the
				// cluster.
				addTermInfoToClusterInfo(clusterInfo);
				writer.write(clusterInfo);
				nbClusters++;
			}
		} catch (StorageException e) {
			throw new ClusterAPIException(e);
		} finally {
			// close readers and writers
			close();
		}

		return new BuildClustersResult(nbClusters);
	}

	/**
	 * Takes each term's count from termInfoCache, so the cache must have been created first, as
	 * buildClusters does.
	 */
	private void addTermInfoToClusterInfo(ClusterInfo clusterInfo) throws StorageException {
		for (String term : clusterInfo.getTerms()) {
			int nbOcc = termInfoCache.getNbOcc(term);
			clusterInfo.setTermNbOcc(term, nbOcc);
		}
	}

	@Override
	public PagedResult<ClusterInfo> getClusters(String repository, ClusterSortConfig sortConfig, int offset,
			int limit) throws ClusterAPIException {
		try {
			List<ClusterInfo> clusters = new ArrayList<>();
			createReader(repository);
			int totalNbClusters = reader.getNbClusters();
			// The page number is offset / limit + 1, so offset 40 with limit 20 gives page 3.
			// Because limit is a divisor, it must not be zero.
			PagedResult<ClusterInfo> result = new PagedResult<>(totalNbClusters, limit, offset / limit + 1);
			result.setList(clusters);

			// keeps only the best maxItems clusters, ordered by the requested sort
			ConcurrentSkipListSet<ClusterInfo> topClusters = setUpSorting(sortConfig);

			// Index just past the last item the page needs; the sorted path keeps this many
			// clusters so that the page can be cut from them.
			int maxItems = offset + limit;

			boolean doSort = topClusters != null;

			Iterator<ClusterInfo> cliter = reader.getClusters();
			int i = 0;
            // Without sorting, the first offset entries are skipped and reading stops at maxItems.
            // With offset 40 and limit 20, positions 40 to 59 are kept. With sorting, every
            // cluster is read and ranked.
            while (cliter.hasNext()) {
                if (!doSort && i < offset) {
                    cliter.next();
                    i++;
					continue;
				}
				if (!doSort && i >= maxItems) {
					break;
				}
				ClusterInfo clusterInfo = cliter.next();
				// After the offset, null entries are skipped without advancing i, so they do not
				// use up a page slot.
				if (clusterInfo == null) {
					continue;
				}
				if (doSort) {
					handleSort(topClusters, clusterInfo, i, maxItems);
				} else {
					clusters.add(clusterInfo);
				}
				i++;
			}
			
			//return only current page result
			if (doSort) {
				//extract ONLY page subset from topClusters (already sorted)
				int j = 0;
				// topClusters is already ranked, so skipping its first offset entries leaves only
				// the requested page.
				for (ClusterInfo topCluster : topClusters) {
					j++;
					if (j <= offset) //skip up-to the offset
						continue;
                    clusters.add(topCluster);
				}
			}
			
			/// Add external link saturation flag.
			Map<String, Boolean>  clusterNamesInPage = new HashMap<>();
			Set<String>  referencedExternalClusterNames = new HashSet<>();
			for (ClusterInfo cluster: clusters) {
				clusterNamesInPage.put(cluster.getName(), cluster.isSaturated());
				referencedExternalClusterNames.addAll(cluster.getExternalLinkTargetClusterNames());
			}
			for (ClusterInfo cluster: clusters) {
				for (String externalClusterName: cluster.getExternalLinkTargetClusterNames()) {
					Boolean isSaturated = clusterNamesInPage.get(externalClusterName);
					if (isSaturated == null) {
						isSaturated = reader.getSaturation(externalClusterName);
						if (isSaturated == null) {
							System.out.println("Missing saturation for: " + externalClusterName + "  in cluster " + cluster.getName());
							isSaturated = false;
						}
					}
					cluster.addExternalLinkTargetClusterSaturation(isSaturated.toString());
				}
			}
			
			// Closes the reader before returning; the returned result still holds the list filled
			// above.
			close();
			return result;
		} catch (StorageException e) {
			throw new ClusterAPIException(e);
		}
	}

	/**
	 * The first maxItems clusters go straight into the set. After that, a new cluster replaces the
	 * current last one only if the comparator ranks it ahead. For example, with maxItems 3 and A,
	 * B, C held, a D that ranks before C evicts C.
	 */
	private void handleSort(ConcurrentSkipListSet<ClusterInfo> topClusters, ClusterInfo cluster, int i, int maxItems) {
		if (i < maxItems) {
			topClusters.add(cluster);
		} else {
			ClusterInfo lastCluster = topClusters.last();
			if (topClusters.comparator().compare(lastCluster, cluster) > 0) {
				topClusters.remove(lastCluster);
				topClusters.add(cluster);
			}
		}
	}

	/**
	 * Returns null when no field is given or the field is NONE, which tells getClusters to keep
	 * stored order. A descending order wraps the field comparator in reverseOrder.
	 */
	private ConcurrentSkipListSet<ClusterInfo> setUpSorting(ClusterSortConfig config) {
		ClusterSortConfig.SortFieldParamValue sortField = config.getSortField();
		ClusterSortConfig.SortOrderParamValue sortOrder = config.getSortOrder();

		ConcurrentSkipListSet<ClusterInfo> topClusters = null;
		Comparator<ClusterInfo> comparator = ClusterInfo.BY_NAME;
		if (sortField != null && sortField != ClusterSortConfig.SortFieldParamValue.NONE) {
			comparator = getSortFieldComparator(sortField);
			if (sortOrder == ClusterSortConfig.SortOrderParamValue.descending) {
				comparator = Collections.reverseOrder(comparator);
			}
			topClusters = new ConcurrentSkipListSet<ClusterInfo>(comparator);
		}
		return topClusters;
	}

	/**
	 * Maps each supported sort field to its ClusterInfo comparator; any other value throws
	 * UnsupportedOperationException.
	 */
	private Comparator<ClusterInfo> getSortFieldComparator(ClusterSortConfig.SortFieldParamValue sortField) {
		Comparator<ClusterInfo> comparator = null;
		switch (sortField) {
		case name:
			comparator = ClusterInfo.BY_NAME;
			break;
		case nbConcepts:
			comparator = ClusterInfo.BY_NB_TERMS;
			break;
		case nbInternalLinks:
			comparator = ClusterInfo.BY_NB_INTERNAL_LINKS;
			break;
		case nbExternalLinks:
			comparator = ClusterInfo.BY_NB_EXTERNAL_LINKS;
			break;
		case isSaturated:
			comparator = ClusterInfo.BY_SATURATED;
			break;
		case threshold:
			comparator = ClusterInfo.BY_THRESHOLD;
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return comparator;
	}

	/**
	 * Requests a single page of nbTopMostConcepts terms, ranked by document frequency and limited
	 * to the allowed types and to terms found in at least minNbDoc documents. Each term's
	 * frequency is stored in termInfoCache, so that cache must exist before this is called.
	 */
	Set<String> loadTopMostFrequentTerms(ExtractionReaderLucene extractionReader, int nbTopMostConcepts,
			List<String> allowedTypeNames, int minNbDoc) throws StorageException {
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setMinNbD(minNbDoc);
		config.setTypes(allowedTypeNames);

		int maxPerPage = nbTopMostConcepts; // perPage
		int pageNum = 1; // current page

		PagedResult<TermInfo> topMostTermsResult = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		Set<String> topMostConcepts = new HashSet<>();
		for (TermInfo termInfo : topMostTermsResult.getList()) {
			long nbOcc = termInfo.getTermFreq();
			String termForm = termInfo.getForm();

			// set up term info cache for use in buildClusters API methods
			termInfoCache.setNbOcc(termForm, (int) nbOcc);
			topMostConcepts.add(termForm);
		}
		return topMostConcepts;
	}

}

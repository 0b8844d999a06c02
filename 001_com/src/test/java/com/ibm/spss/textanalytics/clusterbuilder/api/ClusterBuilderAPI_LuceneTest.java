/*
 * Tests the Lucene-backed cluster builder API on six sentences extracted once per class. Clusters
 * are built from the storage's co-occurrence links or from similar links, then read in pages and
 * sorted orders, and deleted by name or all at once. Further tests check the errors for an unknown
 * link store and for a storage with no clusters yet. They also check that ClusterParams survive
 * JSON and Properties round trips, that ClusterInfo keeps link supports, and that occurrence
 * counts are the same whether or not terms are preloaded. The names helper prefixes each cluster
 * name with the total count, so one assertion checks both the page and the total.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterParams;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterSortConfig;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterSortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterSortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterBuilderAPI_LuceneTest {

	/**
	 * Static because extract, a static method, writes the storage into it; tests needing another
	 * storage use subdirectories.
	 */
	@TempDir
	static Path tmp;
	static String repo;
	/**
	 * A new instance per test under JUnit's default lifecycle; all tests share the storage through
	 * repo.
	 */
	private final ClusterBuilderAPI api = new ClusterBuilderAPI_Lucene();

	/*
	 * Documents per lead term: car 4 (automobile, autos are its synonyms), battery 4, engine 2, truck 2. Co-word values
	 * (100 * nbDocCooc^2 / (nbDoc1 * nbDoc2)), each pair in 2 documents: car-engine 50, battery-truck 50, battery-car 25.
	 */
	@BeforeAll
	static void extract() throws Exception {
		repo = ExtractedStorage.create(tmp, "The car has a new engine.", "My automobile engine is new.",
				"The truck battery is dead.", "A truck needs a battery.", "The car battery is dead.",
				"Autos need a battery.").storage.toString();
	}

	private List<String> names(ClusterSortConfig.SortFieldParamValue field, int offset, int limit) throws Exception {
		return names(repo, field, offset, limit);
	}

	/**
	 * Sorts ascending by the given field and turns each cluster into "total:name", e.g. "2:car"
	 * when two clusters exist.
	 */
	private List<String> names(String repo, ClusterSortConfig.SortFieldParamValue field, int offset, int limit) throws Exception {
		ClusterSortConfig sort = new ClusterSortConfig();
		sort.setSortField(field);
		sort.setSortOrder(SortOrderParamValue.ascending);
		PagedResult<ClusterInfo> page = api.getClusters(repo, sort, offset, limit);
		List<String> names = new ArrayList<>();
		for (ClusterInfo cluster : page.getList())
			names.add(page.getTotalElem() + ":" + cluster.getName());
		return names;
	}

	@Test
	void buildsGetsAndDeletesClusters() throws Exception {
		// default params: the co-occurrence links of the extraction merge the four concepts, strongest links first
		assertEquals(1, api.buildClusters(repo, new ClusterParams()).iNbClustersBuilt);
		ClusterInfo cluster = api.getClusters(repo, new ClusterSortConfig(), 0, 10).getList().get(0);
		assertEquals("battery", cluster.getName());
		assertEquals(Set.of("battery", "car", "engine", "truck"), cluster.getTerms());
		// 25 is the battery-car value, the weakest of the three links merged.
		assertEquals(25, cluster.getThreshold());
		// The three internal links are car-engine, battery-truck and battery-car.
		assertEquals(3, cluster.getNbInternalLinks());
		assertEquals("Vehicle", cluster.getTermType("car"));
		// car, automobile, car and Autos: four occurrences grouped under the lead car.
		assertEquals(4, cluster.getTermNbOcc("car"));

		// two concepts at most: {battery, truck} and {car, engine}, saturated, joined by the battery-car link
		ClusterParams pairs = new ClusterParams();
		pairs.setMinClusterElements(2);
		pairs.setMaxClusterElements(2);
		assertEquals(2, api.buildClusters(repo, pairs).iNbClustersBuilt);
		// Sorted ascending by name, offset 1 skips battery and leaves car, with a total of 2.
		assertEquals(List.of("2:car"), names(SortFieldParamValue.name, 1, 1));
		assertEquals(2, names(SortFieldParamValue.NONE, 0, 10).size());
		// The offset counts from 0: offset 0 returns both clusters and offset 1 only the second.
		assertEquals(1, names(SortFieldParamValue.NONE, 1, 10).size());
		ClusterInfo car = api.getClusters(repo, new ClusterSortConfig(), 0, 1).getList().get(0);
		assertEquals("car", car.getName()); // 3 terms each (the external one included), then by name, descending
		assertEquals(Set.of("battery", "car", "engine"), car.getTerms());
		assertEquals(List.of("battery"), car.getExternalLinkTargetClusterNames());
		// Saturation is reported as a string, one per external link target.
		assertEquals(List.of("true"), car.getExternalLinkTargetClusterSaturations());

		// Deletes by cluster name; the overload with no names below removes every cluster.
		api.delete(repo, List.of("car"));
		assertEquals(List.of("1:battery"), names(SortFieldParamValue.name, 0, 10));
		api.delete(repo);
		assertEquals(List.of(), names(SortFieldParamValue.name, 0, 10));
	}

	@Test
	void failsOnUnknownLinkStoreAndBuildsNothingBelowTheLinkValues() throws Exception {
		ClusterParams params = new ClusterParams();
		params.setLinkStoreName("no_such_link");
		assertThrows(ClusterAPIException.class, () -> api.buildClusters(repo, params));

		// Restores the default link store name so that only the minimum link value differs.
		params.setLinkStoreName(new ClusterParams().getLinkStoreName());
		// 51 is above the highest link value (50), so no link qualifies and nothing is built or
		// stored.
		params.setMinLinkValue(51);
		assertEquals(0, api.buildClusters(repo, params).iNbClustersBuilt);
		assertEquals(0, api.getClusters(repo, new ClusterSortConfig(), 0, 10).getTotalElem());
	}

	@Test
	void buildsNoClusterFromTheSimilarLinksOfASimilarityBuildThatFoundNone() throws Exception {
		CategoryParams bySimilarity = new CategoryParams();
		bySimilarity.setSimilarityAlgorithm(true);
		bySimilarity.setInclusionAlgorithm(false);
		new CategoryBuilderAPI_Lucene().buildCategories(repo, bySimilarity); // no two concepts found together in 4 documents
		ClusterParams similar = new ClusterParams();
		// Reads HAS_SIMILAR links, which the similarity build above did not produce.
		similar.setLinkType(LinkType.HAS_SIMILAR);
		assertEquals(0, api.buildClusters(repo, similar).iNbClustersBuilt);
	}

	@Test
	void buildsAndReadsAfterReadingAStorageWithNoClustersYet() throws Exception {
		// Two documents; car (through automobile) and engine occur together in both.
		String fresh = ExtractedStorage.create(Files.createDirectories(tmp.resolve("fresh")), "The car has a new engine.",
				"My automobile engine is new.").storage.toString();
		// Reading clusters before any build on this storage throws.
		assertThrows(ClusterAPIException.class, () -> api.getClusters(fresh, new ClusterSortConfig(), 0, 10));
		ClusterParams pairs = new ClusterParams();
		pairs.setMinClusterElements(2);
		// With at least two elements required, car and engine form the only cluster.
		assertEquals(1, api.buildClusters(fresh, pairs).iNbClustersBuilt);
		assertEquals(List.of("1:car"), names(fresh, SortFieldParamValue.name, 0, 10));
	}

	@Test
	void paramsKeepTheirSettingsThroughJsonAndProperties() throws Exception {
		ClusterParams params = new ClusterParams();
		params.setTopNSimilaritySupportDeciles(5);
		params.setLinkType(LinkType.HAS_SIMILAR);
		params.setLinkStoreName("similar_link");
		for (ClusterParams read : List.of(new ClusterParams((JSONObject) params.toJSONObject()), new ClusterParams(params.toProperties()))) {
			assertEquals(5, read.getTopNSimilaritySupportDeciles());
			assertEquals(LinkType.HAS_SIMILAR, read.getLinkType());
			assertEquals("similar_link", read.getLinkStoreName());
		}
	}

	@Test
	void aClusterReadWithLinkSupportsKeepsThemWhenItGetsMoreInternalLinks() throws Exception {
		// One stored internal link, car to engine, with value 50 and support 2; all values are
		// given as strings.
		ClusterInfo cluster = new ClusterInfo((JSONObject) JSON.parse("{\"terms\":[\"car\",\"engine\"],\"types\":[\"Vehicle\",\"Part\"],"
				+ "\"nbOccs\":[\"4\",\"2\"],\"internalLinkSourceTerms\":[\"car\"],\"internalLinkTargetTerms\":[\"engine\"],"
				+ "\"internalLinkValues\":[\"50\"],\"internalLinkSupports\":[\"2\"]}"));
		// A second link with support 1 is added after the link read from JSON.
		cluster.addInternalLink(new CoocLinkInfo("car", 25, 1, "battery"));
		// The supports stay in insertion order: 2 for the stored link, 1 for the added one.
		assertEquals(List.of(2, 1), List.of(cluster.getInternalLinks().get(0).getNbLinks(), cluster.getInternalLinks().get(1).getNbLinks()));
	}

	@Test
	void storesTheOccurrenceCountsOfTheTermsWhetherOrNotTheyArePreloadedAsTopConcepts() throws Exception {
		// Car occurs twice in the first document and automobile once in the second.
		String twice = ExtractedStorage.create(Files.createDirectories(tmp.resolve("twice")),
				"The car has a new engine. The car is red.", "My automobile engine is new.").storage.toString();
		ClusterParams params = new ClusterParams();
		params.setMinClusterElements(2);
		for (int nbTopConcepts : new int[] { -1, 10 }) { // terms read on demand, then preloaded as top concepts
			params.setiNbTopConcepts(nbTopConcepts);
			// Rebuilt for each setting, so the cluster read afterwards comes from that setting.
			api.buildClusters(twice, params);
			ClusterInfo car = api.getClusters(twice, new ClusterSortConfig(), 0, 1).getList().get(0);
			assertEquals(3, car.getTermNbOcc("car")); // in 2 documents
		}
	}
}

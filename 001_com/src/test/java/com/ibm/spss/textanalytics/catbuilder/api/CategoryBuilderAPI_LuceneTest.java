/*
 * Tests the Lucene-backed category builder API against one small storage extracted from four
 * sentences. The storage is built once for the class, and every test starts from an emptied
 * category store. The tests cover building categories by pattern links, frequency, similarity and
 * semantics; reading results in pages and sorted orders; editing categories and descriptors;
 * checking rules; export and import round trips; and rejecting bad ids, descriptors and content.
 * Helpers reduce a page to its names and a category tree to an id-free string, so trees held in
 * different stores can be compared directly.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ExportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.ImportCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.docflag.DocFlagReaderLucene;
import com.ibm.spss.textanalytics.docflag.DocFlagWriterLucene;
import com.ibm.spss.textanalytics.linkbuilder.SemanticsGraphBuilder;
import com.ibm.spss.textanalytics.testutil.ExtractedStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CategoryBuilderAPI_LuceneTest {

	@TempDir
	static Path tmp;
	/**
	 * Path of the shared extracted storage, set once in extract and read by every test.
	 */
	static String repo;
	/**
	 * JUnit 5 creates a new test instance per method by default, so each test gets a fresh API
	 * object, but all of them reach the same store through repo.
	 */
	final CategoryBuilderAPI api = new CategoryBuilderAPI_Lucene();

	@BeforeAll
	static void extract() throws Exception {
		// Car is found in three documents (the second and third through its synonyms automobile
		// and autos). Truck, engine and battery are each found in two.
		repo = ExtractedStorage.create(tmp, "The car has a new engine.", "My automobile needs a battery.",
				"Autos and a truck share one engine.", "The truck battery is dead.").storage.toString();
	}

	@BeforeEach
	void emptyStore() throws Exception {
		// Categories written by one test stay in the shared store, so without this clear the
		// counts and names asserted by the next test would include them.
		api.clearStore(repo);
	}

	/** pattern links with the Vehicle slot: the only links that single-word concepts give */
	static CategoryParams patterns() {
		CategoryParams params = new CategoryParams();
		params.setUsePatterns(true);
		params.setTopicTypeName("Vehicle");
		return params;
	}

	/**
	 * Keeps the page order, so an assertion on this list also checks the sort.
	 */
	static List<String> names(PagedResult<CategoryInfo> page) {
		return page.getList().stream().map(CategoryInfo::getName).collect(Collectors.toList());
	}

	/** name, code, label, annotation, descriptors and subcategories, whatever the ids */
	static String tree(CategoryInfo cat) {
		// Annotation and descriptors are joined with no separator, and the subcategory strings go
		// into a TreeSet, so neither child order nor ids matter. For example, a category x with
		// code X1, label "Label X", annotation "note", descriptor car and no children gives
		// "x|X1|Label X|note[car][]".
		return cat.getName() + "|" + cat.getCode() + "|" + cat.getLabel() + "|" + cat.getAnnotation() + cat.getDescriptors()
				+ cat.getSubcats().stream().map(CategoryBuilderAPI_LuceneTest::tree).collect(Collectors.toCollection(TreeSet::new));
	}

	/**
	 * Clears showConceptTypes; used wherever descriptor types are not checked.
	 */
	static GetCategoriesConfig withoutExtraction() {
		GetCategoriesConfig config = new GetCategoriesConfig();
		config.showConceptTypes = false;
		return config;
	}

	@Test
	void buildsByLinksByFrequencyBySimilarityFromASeedAndExtends() throws Exception {
		// by links: the build starts the link builders, here the pattern links of tl_tl_link
		assertEquals(1, api.buildCategories(repo, patterns()).getNbCategories());
		assertTrue(api.getCategories(repo, new GetCategoriesConfig(), 1, 10).getList().get(0).getDescriptors().contains("[car+truck]"));

		// Emptied so that the frequency build's count and names are not mixed with the pattern
		// category.
		api.clearStore(repo);
		CategoryParams byFrequency = new CategoryParams();
		byFrequency.setCreateCategoriesByFrequency();
		// With a minimum of one document, every one of the four concepts qualifies and becomes its
		// own category.
		byFrequency.setMinNbD(1);
		assertEquals(4, api.buildCategories(repo, byFrequency).getNbCategories());
		// The default GetCategoriesConfig sorts by name descending, hence truck before engine
		// before car before battery.
		assertEquals(asList("truck", "engine", "car", "battery"), names(api.getCategories(repo, new GetCategoriesConfig(), 1, 10)));

		// no two concepts found together in 4 documents: no similar links
		CategoryParams bySimilarity = new CategoryParams();
		bySimilarity.setSimilarityAlgorithm(true);
		bySimilarity.setInclusionAlgorithm(false);
		assertEquals(0, api.buildCategories(repo, bySimilarity).getNbCategories());

		api.clearStore(repo);
		// Seeded with the term car and type Vehicle, the build returns one category whose first
		// descriptor is a pattern on car. The second argument prints the descriptors if the
		// assertion fails.
		CategoryInfo seed = api.buildCategories(repo, patterns(), "car", "Vehicle");
		assertTrue(seed.getDescriptors().get(0).startsWith("[car+"), seed.getDescriptors().toString());

		// Arguments are name, code, parentId, label, annotation, descriptors; only the name and
		// the descriptor truck are given.
		CategoryInfo trucks = api.createCategory(repo, "trucks", null, null, null, null, asList("truck"));
		CategoryParams extend = patterns();
		extend.setWantToExtendDescriptors(true);
		List<CategoryInfo> extended = api.extendCategories(repo, extend, new ArrayList<>(asList(trucks.getId())));
		// Extending keeps truck at index 0 and appends a truck pattern at index 1.
		assertTrue(extended.get(0).getDescriptors().get(1).startsWith("[truck+"), extended.get(0).getDescriptors().toString());

		CategoryParams shared = new CategoryParams();
		shared.setAllowSharedDescriptors(true);
		// The shared-descriptors flag must survive a trip through toProperties and the Properties
		// constructor.
		assertTrue(new CategoryParams(shared.toProperties()).isAllowSharedDescriptors());
	}

	@Test
	void aBuildThatMergesIntoACategoryOfTheSameNameKeepsEveryCategoryUnderTheRoot() throws Exception {
		// The pattern build leaves a category named car that holds "[car+truck]".
		api.buildCategories(repo, patterns());
		CategoryParams byFrequency = new CategoryParams();
		byFrequency.setCreateCategoriesByFrequency();
		// Each concept is in at least two documents (car three, the others two), so all four pass
		// the minimum.
		byFrequency.setMinNbD(2);
		// Four top-level categories, not five: the frequency category car went into the existing
		// category of that name.
		assertEquals(4, api.buildCategories(repo, byFrequency).getNbTopLevelCategories());
		PagedResult<CategoryInfo> topLevel = api.getCategories(repo, withoutExtraction(), 1, 10);
		assertEquals(asList("truck", "engine", "car", "battery"), names(topLevel));
		// Index 2 is car in descending name order, and it still holds the pattern descriptor from
		// the first build.
		assertTrue(topLevel.getList().get(2).getDescriptors().contains("[car+truck]"));
		// The root lists exactly four children, so the merge left no duplicate and nothing nested
		// out of place.
		assertEquals(4, api.getRootCategory(repo, withoutExtraction()).getSubcatIds().size());
		SearchCategoriesConfig byName = new SearchCategoriesConfig();
		byName.setSearchForm("car");
		assertEquals(1, api.searchCategories(repo, byName, 1, 10).getTotalElem());
	}

	@Test
	void buildsBySimilarityFromTheSimilarLinksOfTermsWithTheSameBestCooccurrences() throws Exception {
		// car and truck (Vehicle) each found with engine and battery in 4 documents: their best co-occurrences match
		String similar = ExtractedStorage.create(Files.createDirectories(tmp.resolve("similar")), "The car engine and battery.",
				"A car with an engine and a battery.", "My car needs an engine and a battery.", "Car engine, car battery.",
				"The truck engine and battery.", "A truck with an engine and a battery.", "My truck needs an engine and a battery.",
				"Truck engine, truck battery.").storage.toString();
		CategoryParams bySimilarity = new CategoryParams();
		bySimilarity.setSimilarityAlgorithm(true);
		bySimilarity.setInclusionAlgorithm(false);
		// Only a count above zero is required; the next assertion checks that some category groups
		// car and truck.
		assertTrue(api.buildCategories(similar, bySimilarity).getNbCategories() > 0);
		assertTrue(api.getCategories(similar, withoutExtraction(), 1, 10).getList().stream()
				.anyMatch(cat -> cat.getDescriptors().containsAll(asList("car", "truck"))));
	}

	@Test
	void buildsBySemanticsFromTheShippedSemanticNetwork() throws Exception {
		// semnet/classifier_sn_en.xml: car (= automobile) and truck under vehicle, engine and battery under part
		CategoryParams semantics = new CategoryParams();
		semantics.setSemanticsAlgorithm(true);
		semantics.setInclusionAlgorithm(false);
		// Two categories, one per parent node of the semantic network.
		assertEquals(2, api.buildCategories(repo, semantics).getNbCategories());
		// Both the descriptors and the categories go through a TreeSet, so the string does not
		// depend on either order.
		assertEquals("[part[battery, engine], vehicle[car, truck]]", api.getCategories(repo, new GetCategoriesConfig(), 1, 10).getList().stream()
				.map(cat -> cat.getName() + new TreeSet<>(cat.getDescriptors())).collect(Collectors.toCollection(TreeSet::new)).toString());
	}

	@Test
	void buildsSemanticLinksFromAnExtractionFolderAndCategoryParams() throws Exception {
		// A separate storage, so the link store written below does not change repo.
		String sem = ExtractedStorage.create(Files.createDirectories(tmp.resolve("sem")), "The car has a new engine.",
				"The truck battery is dead.").storage.toString();
		// Runs the semantic link builder directly with default params for English, without going
		// through the category API.
		new SemanticsGraphBuilder(sem, new CategoryParams()).loadAndRun(Language.en);
		LinkReaderLucene links = new LinkReaderLucene(sem, "link");
		links.open();
		// Reads the link store named "link": the specialised semantic terms under vehicle are
		// exactly car and truck.
		assertEquals(Set.of("car", "truck"), links.getTerms("vehicle", LinkType.HAS_SPE_SEM));
		links.close();
	}

	@Test
	void readsPagedAndSortedCategoriesDescriptorsAndTypes() throws Exception {
		// Three top-level categories (b with three descriptors, a with one, c with none) and a1
		// under a.
		CategoryInfo b = api.createCategory(repo, "b", null, null, null, null, asList("car", "truck", "engine"));
		CategoryInfo a = api.createCategory(repo, "a", null, null, null, null, asList("battery"));
		api.createCategory(repo, "c", null, null, null, null, null);
		CategoryInfo a1 = api.createCategory(repo, "a1", null, a.getId(), null, null, null);

		GetCategoriesConfig byName = new GetCategoriesConfig();
		byName.setSortOrder(SortOrderParamValue.ascending);
		// Only top-level categories are paged, so a1 is not listed; sorted ascending, page 1 of
		// size 2 is a and b.
		PagedResult<CategoryInfo> first = api.getCategories(repo, byName, 1, 2);
		assertEquals(asList("a", "b"), names(first));
		// Three top-level categories at two per page make two pages.
		assertEquals(2, first.getLastPage());
		assertEquals(asList("c"), names(api.getCategories(repo, byName, 2, 2)));
		// Default descending order: c then b on the first page.
		assertEquals(asList("c", "b"), names(api.getCategories(repo, new GetCategoriesConfig(), 1, 2)));

		assertEquals(asList(a1.getId()), api.getSubcategories(repo, a.getId()));
		assertEquals(asList("a1"), names(api.getSubcategories(repo, a.getId(), byName, 1, 10)));
		// Page 2 of size 2 over [car, truck, engine] holds only engine.
		assertEquals("[engine]", api.getDescriptors(repo, b.getId(), 2, 2).getList().toString());
		// Types follow the descriptor order: car and truck are Vehicle, engine is Part.
		assertEquals(asList("Vehicle", "Vehicle", "Part"), api.getCategory(repo, b.getId(), byName).getDescriptorTypes());
		assertEquals(asList("Vehicle", "Part"), api.getTypes(repo, asList("truck", "battery")));

		SearchCategoriesConfig search = new SearchCategoriesConfig();
		search.setSearchField(SearchCategoriesConfig.SearchFieldParamValue.descriptors);
		search.setSearchForm("batt");
		search.setSearchAnchor(Anchor.STARTWITH);
		// Among descriptors starting with "batt", only category a holds battery.
		assertEquals(asList("a"), names(api.searchCategories(repo, search, 1, 10)));
		search.setSearchField(SearchCategoriesConfig.SearchFieldParamValue.name);
		// The STARTWITH anchor set above still applies, so names starting with "a" match a and a1
		// but not b or c.
		search.setSearchForm("a");
		// a1 comes before a because this search sorts by name descending.
		assertEquals(asList("a1", "a"), names(api.searchCategories(repo, search, 1, 10)));
		search.setSortField(CategorySortConfig.SortFieldParamValue.NONE);
		// With no sort field the same two matches come back; only their number is checked, since
		// the order is not fixed.
		assertEquals(2, api.searchCategories(repo, search, 1, 10).getList().size());

		GetCategoriesConfig oneLevel = new GetCategoriesConfig();
		// Depth 1 loads the root's children but not their children.
		oneLevel.setMaxSubcategoryDepth(1);
		List<CategoryInfo> topLevel = api.getRootCategory(repo, oneLevel).getSubcats();
		assertEquals(3, topLevel.size());
		// Even a, which has a1, comes back with no subcategories at this depth.
		assertTrue(topLevel.stream().allMatch(cat -> cat.getSubcats().isEmpty()));
		// Reading a itself with the default depth still yields its one subcategory.
		assertEquals(1, api.getCategory(repo, a.getId(), byName).getSubcats().size());
	}

	@Test
	void paramsKeepTheirSettingsThroughJsonAndProperties() throws Exception {
		CategoryParams params = new CategoryParams();
		params.setMaxExtension(7);
		params.setShowOnlyGeneralized(true);
		// The same checks run on params rebuilt from the JSON object and from the Properties.
		for (CategoryParams read : asList(new CategoryParams((JSONObject) params.toJSONObject()), new CategoryParams(params.toProperties()))) {
			assertEquals(7, read.getMaxExtension());
			assertTrue(read.isShowOnlyGeneralized());
		}
	}

	@Test
	void editsCategoriesAndDescriptorsThroughTheInterface() throws Exception {
		// the interface's order: name, code, parentId, label, annotation
		CategoryInfo x = api.createCategory(repo, "x", "X1", null, "Label X", "note", asList("car"));
		// Read back from the store, so the checks see stored values rather than the object that
		// create returned.
		x = api.getCategory(repo, x.getId(), withoutExtraction());
		assertEquals("x|X1|Label X|note[car][]", tree(x));
		// With no parent given, the category is attached under the root id "__ROOT__".
		assertEquals("__ROOT__", x.getParentId());
		// updateCategory takes no parent: name, code, label, annotation, descriptors.
		api.updateCategory(repo, x.getId(), "x2", "X2", "Label 2", "note 2", asList("car", "truck"));
		assertEquals("x2|X2|Label 2|note 2[car, truck][]", tree(api.getCategory(repo, x.getId(), withoutExtraction())));
		// Rename changes name, label and annotation; the code is set by a separate call.
		api.renameCategory(repo, x.getId(), "x3", "Label 3", "note 3");
		api.setCategoryCode(repo, x.getId(), "X3");
		assertEquals("x3|X3|Label 3|note 3[car, truck][]", tree(api.getCategory(repo, x.getId(), withoutExtraction())));

		// Descriptors go from [car, truck] to [car, truck, engine].
		api.addDescriptors(repo, x.getId(), asList("engine"));
		// Inserted at index 0: [battery, car, truck, engine]; removing car then leaves [battery,
		// truck, engine].
		api.addDescriptors(repo, x.getId(), 0, asList("battery"));
		api.removeDescriptors(repo, x.getId(), asList("car"));
		CategoryInfo y = api.createCategory(repo, "y", null, null, null, null, null);
		// A name clash is reported through the returned category's error, not thrown.
		assertEquals(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME, api.renameCategory(repo, y.getId(), "x3", null, null).getError());
		// Moving engine to y leaves x with [battery, truck].
		api.moveDescriptors(repo, x.getId(), asList("engine"), y.getId());
		assertEquals(asList("battery", "truck"), api.getCategory(repo, x.getId(), withoutExtraction()).getDescriptors());

		api.moveCategories(repo, asList(y.getId()), asList(x.getId()));
		assertEquals(x.getId(), api.getCategory(repo, y.getId(), withoutExtraction()).getParentId());
		// Flattening x pulls y's descriptor engine onto the end of x's list and removes y as a
		// subcategory.
		api.flattenCategories(repo, asList(x.getId()));
		assertEquals(asList("battery", "truck", "engine"), api.getCategory(repo, x.getId(), withoutExtraction()).getDescriptors());
		assertTrue(api.getSubcategories(repo, x.getId()).isEmpty());

		CategoryInfo z = api.createCategory(repo, "z", null, null, null, null, null);
		// The new category holds x and z as subcategories in the order given.
		CategoryInfo merged = api.mergeToNewCategory(repo, asList(x.getId(), z.getId()));
		assertEquals(asList(x.getId(), z.getId()), merged.getSubcatIds());
		CategorySortConfig ascending = new CategorySortConfig();
		ascending.setSortOrder(SortOrderParamValue.ascending);
		// The merged category is now the only top-level one (code 1), and x3 sorts before z, so x
		// gets 1.1.
		api.autogenerateCategoryCodes(repo, ascending);
		assertEquals("1.1", api.getCategory(repo, x.getId(), withoutExtraction()).getCode());

		// Deleting the merged category takes x and z with it, leaving the root empty.
		api.delete(repo, asList(merged.getId()));
		assertTrue(api.getRootCategory(repo, withoutExtraction()).getSubcats().isEmpty());
	}

	@Test
	void testsRules() throws Exception {
		// A valid rule combining a concept with a pattern on a type gives error code 0; an
		// unclosed parenthesis gives a nonzero code.
		assertEquals(0, api.testRule(repo, "car & [truck+<Part>]").getErrorCode());
		assertNotEquals(0, api.testRule(repo, "car & (truck").getErrorCode());
	}

	@Test
	void exportsAndImportsTheSameCategoriesDescriptorsAndDocFlags() throws Exception {
		// Descriptors include a pattern, and the subcategory holds a type descriptor, so the round
		// trips must keep all three kinds.
		CategoryInfo x = api.createCategory(repo, "x", "X1", null, "Label X", "note", asList("truck", "[truck+engine]"));
		api.createCategory(repo, "sub", null, x.getId(), null, null, asList("car", "<Part>"));
		DocFlagWriterLucene flags = new DocFlagWriterLucene(repo);
		flags.open(false);
		// Documents 1 and 2 go in the first set and document 3 in the second; the reader returns
		// them as the complete and important sets.
		flags.writeFlags(new HashSet<>(asList("1", "2")), Collections.singleton("3"));
		flags.close();
		// Id-free tree of the source store; every imported store must reproduce it exactly.
		String expected = tree(api.getRootCategory(repo, withoutExtraction()));

		ExportCategoriesConfig v18 = new ExportCategoriesConfig();
		v18.setSPSSMLVersion(ExportCategoriesConfig.SPSSMLVersion.v18);
		ImportCategoriesConfig merge = new ImportCategoriesConfig();
		merge.setLegacyFormat(false);
		merge.setOverwriteExistingCategories(false);
		// The default export is reused below, both as is and relabelled as version 17.0.
		String legacy = api.exportCategories(repo, new ExportCategoriesConfig(), null, 1, 100);
		// a file of an application before 18 falls back to the legacy reader
		String[] exports = { legacy, api.exportCategories(repo, v18, null, 1, 100), legacy.replace("applicationVersion=\"18.0\"", "applicationVersion=\"17.0\"") };
		// Paired by index with the exports: the default import for the default export, a
		// non-legacy merge without overwrite for the other two.
		ImportCategoriesConfig[] imports = { new ImportCategoriesConfig(), merge, merge };
		for (int i = 0; i < exports.length; i++) {
			// Each import goes into a fresh directory, so the stores cannot affect one another.
			String store = Files.createDirectories(tmp.resolve("import" + i)).toString();
			api.importCategories(store, imports[i], exports[i]);
			assertEquals(expected, tree(api.getRootCategory(store, withoutExtraction())), exports[i]);
			Set<String> complete = new HashSet<>(), important = new HashSet<>();
			DocFlagReaderLucene reader = new DocFlagReaderLucene(store);
			reader.open();
			reader.getFlaggedDocIds(complete, important);
			reader.close();
			// complete passes through a TreeSet for a fixed order; important holds a single id.
			assertEquals("[1, 2][3]", new TreeSet<>(complete) + "" + important);
		}

		String store = Files.createDirectories(tmp.resolve("importJson")).toString();
		// The default import config also accepts the root category's JSON.
		api.importCategories(store, new ImportCategoriesConfig(), api.getRootCategory(repo, withoutExtraction()).toJSON());
		assertEquals(expected, tree(api.getRootCategory(store, withoutExtraction())));

		// past the size threshold the export goes to a file of saveFileDir (handed on through the properties)
		ExportCategoriesConfig saved = new ExportCategoriesConfig();
		saved.setSaveFileDir(tmp.resolve("saved").toString());
		// Rebuilt from properties so that saveFileDir is read after the round trip.
		ExportCategoriesConfig toFile = new ExportCategoriesConfig(saved.toProperties());
		// A threshold of zero categories means any export goes to a file.
		toFile.setSaveThreshold_maxNbCategories(0);
		String file = api.exportCategories(repo, toFile, null, 1, 100);
		// The returned string is the file name inside saveFileDir.
		assertTrue(Files.isRegularFile(tmp.resolve("saved").resolve(file)));
	}

	@Test
	void rejectsUnknownIdsUnparsableDescriptorsAndContentThatIsNotSpssml() throws Exception {
		// Unknown ids throw CategoryAPIException for both reads and updates.
		assertThrows(CategoryAPIException.class, () -> api.getDescriptors(repo, "no-such-id", 1, 10));
		assertThrows(CategoryAPIException.class, () -> api.updateCategory(repo, "no-such-id", "n", null, null, null, null));

		// The unparsable descriptor "(truck &" is dropped without an exception, and car is kept.
		CategoryInfo x = api.createCategory(repo, "x", null, null, null, null, asList("car", "(truck &"));
		assertEquals(asList("car"), api.getCategory(repo, x.getId(), withoutExtraction()).getDescriptors());

		assertThrows(CategoryAPIException.class, () -> api.importCategories(repo, new ImportCategoriesConfig(), "no categories here"));
	}
}

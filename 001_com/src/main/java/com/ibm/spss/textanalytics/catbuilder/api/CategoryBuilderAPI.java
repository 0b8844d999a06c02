/*
 * Declares the category-builder operations on named repositories (listing, searching, editing,
 * moving, importing, exporting, building and extending categories) and the parameter and result
 * types they use. CategoryParams holds the build and extend settings and converts to and from
 * java.util.Properties and JSON objects, using keys named after its fields. CategorySortConfig,
 * GetCategoriesConfig and SearchCategoriesConfig form an inheritance chain, and each constructor
 * and toProperties in the two subclasses first delegates to the parent level.
 * GetCategoriesConfig.toReaderConfig translates these settings into a
 * CategoryReader.CategoryConfig. The remaining nested classes are small JSON-capable holders whose
 * toJSON prints the stack trace and returns null when serialization throws IOException.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryReader;
import com.ibm.spss.textanalytics.catbuilder.TestRuleResult;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.utils.JSONUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Every operation takes the repository name as its first argument and reports failure through
 * CategoryAPIException; the nested classes declared inside the interface are the settings and
 * result types these operations accept and return.
 */
public interface CategoryBuilderAPI {

  /**
   * Maximum number of descriptors in a taxonomy.
   */
  int DEFAULT_MAX_DESCRIPTORS_IN_TAXONOMY = 30000;

  /**
   * Pages through the categories of a repository: pageStart and pageSize select the window, and
   * config supplies the sort field, sort order and display switches defined by
   * GetCategoriesConfig.
   */
  PagedResult<CategoryInfo> getCategories(String repository, GetCategoriesConfig config, int pageStart, int pageSize)
    throws CategoryAPIException;

  /**
   * Same paging contract as the previous overload, with categoryIds added to name the categories
   * the listing works on.
   */
  PagedResult<CategoryInfo> getCategories(String repository, List<String> categoryIds,
    GetCategoriesConfig config, int pageStart, int pageSize) throws CategoryAPIException;

  /**
   * Obtain the category information for a given category id.
   */
  CategoryInfo getCategory(String repository, String categoryId,
    GetCategoriesConfig catInfoConfig) throws CategoryAPIException;

  /**
   * Obtain the root category (as a CategoryInfo)
   */
  CategoryInfo getRootCategory(String repository,
    GetCategoriesConfig catInfoConfig) throws CategoryAPIException;

  /**
   * SearchCategoriesConfig extends GetCategoriesConfig, so a search takes the same sort and
   * display switches plus the search field, search form and anchor.
   */
  PagedResult<CategoryInfo> searchCategories(String repository,
    SearchCategoriesConfig config, int pageStart, int pageSize) throws CategoryAPIException;

  /**
   * Each descriptor comes back wrapped in a DescriptionString, the single-string holder declared
   * further down, paged by start and pageSize.
   */
  PagedResult<DescriptionString> getDescriptors(String repository, String categoryId,
    int start, int pageSize) throws CategoryAPIException;

  /**
   * Returns bare ids; the overload below returns full CategoryInfo pages shaped by a
   * GetCategoriesConfig.
   */
  List<String> getSubcategories(String repository, String categoryId
    ) throws CategoryAPIException;

  /**
   * Paged and configurable counterpart of the id-only getSubcategories above.
   */
  PagedResult<CategoryInfo> getSubcategories(
    String repository,
    String categoryId,
    GetCategoriesConfig catInfoConfig,
    int start, int pageSize) throws CategoryAPIException;

  /**
   * Field-by-field creation form; the overloads below take either a starting point, nothing beyond
   * the repository, a list of CategoryInfo, or one ready CategoryInfo.
   */
  CategoryInfo createCategory(String repository,
    String name,
    String code,
    String parentId,
    String label,
    String annot,
    List<String> descriptors
    ) throws CategoryAPIException;

  CategoryInfo createCategory(
    String repository,
    String startIn) throws CategoryAPIException;

  CategoryInfo createCategoryStore(
    String repository) throws CategoryAPIException;

  /**
   * Batch form of createCategory taking prebuilt CategoryInfo objects and returning a list of
   * CategoryInfo.
   */
  List<CategoryInfo> createCategories(
    String repository,
    List<CategoryInfo> categoriesToCreate
    ) throws CategoryAPIException;

  CategoryInfo createCategory(
    String repository,
    CategoryInfo category) throws CategoryAPIException;

  /**
   * Import category definitions from a spssml file into the repository,
   * see ImportCategoriesConfig.
   */
  List<CategoryInfo> importCategories(
    String repository,
    ImportCategoriesConfig importConfig,
    String filePath
    ) throws CategoryAPIException;

  /**
   * Export a category definition and/or categories content to a target SPSSML file.
   */
  String exportCategories(
    String repository,
    ExportCategoriesConfig exportCfg,
    String filePath,
    int start,
    int pageSize
  ) throws CategoryAPIException;

  /**
   * Two overloads share this name; the second additionally takes a descIndex int alongside the
   * descriptor list.
   */
  CategoryInfo addDescriptors(
    String repository,
    String categoryId,
    List<String> descriptors)
    throws CategoryAPIException;

  CategoryInfo addDescriptors(
    String repository,
    String categoryId,
    int descIndex,
    List<String> descriptors)
    throws CategoryAPIException;

  /**
   * Counterpart of addDescriptors taking the same category id and descriptor list.
   */
  CategoryInfo removeDescriptors(
    String repository,
    String categoryId,
    List<String> descriptors
    ) throws CategoryAPIException;

  /**
   * Takes a source category id, the descriptors to move and the target category id toCatId.
   */
  CategoryInfo moveDescriptors(
    String repository,
    String categoryId,
    List<String> descriptors,
    String toCatId) throws CategoryAPIException;

  /**
   * Changes name, display name and annotation together in one call; setCategoryCode below handles
   * the code separately.
   */
  CategoryInfo renameCategory(String repository,
    String categoryId,
    String newName,
    String newDisplayName,
    String newAnnot
    ) throws CategoryAPIException;

  CategoryInfo setCategoryCode(String repository,
    String categoryId,
    String code
    ) throws CategoryAPIException;

  /**
   * Takes the parent category id and the ids of the categories to attach beneath it.
   */
  CategoryInfo addSubcategories(
    String repository,
    String categoryId,
    List<String> subcatsIds) throws CategoryAPIException;

  CategoryInfo removeSubcategories(String repository,
    String categoryId,
    List<String> subcatsIds
    ) throws CategoryAPIException;

  /**
   * Field-by-field update; the overload below takes a whole CategoryInfo instead.
   */
  CategoryInfo updateCategory(String repository,
    String categoryId,
    String newName,
    String newCode,
    String newDisplayName,
    String newAnnot,
    List<String> descriptors
    ) throws CategoryAPIException;

  CategoryInfo updateCategory(String repository, CategoryInfo category) throws CategoryAPIException;

  /**
   * Accepts any Collection of ids, unlike most other operations here which take a List.
   */
  void delete(
    String repository,
    Collection<String> categoryIds
  ) throws CategoryAPIException;

  /**
   * Removes all descriptors and subcats from the root category.
   */
  CategoryInfo clearStore(
    String repository) throws CategoryAPIException;

  /**
   * Takes a CategorySortConfig, whose sort field and sort order are the only settings that class
   * holds.
   */
  void autogenerateCategoryCodes(
    String repository,
    CategorySortConfig sortOrder
  ) throws CategoryAPIException;

  List<CategoryInfo> flattenCategories(
    String repository,
    List<String> categoryIds
  ) throws CategoryAPIException;

  /**
   * Takes two parallel lists: the categories to move and the new parent ids.
   */
  List<CategoryInfo> moveCategories(String repository,
    List<String> catsToMoveIds,
    List<String> newParentIds)
    throws CategoryAPIException;

  /**
   * Takes only the list of category ids to merge and returns a single CategoryInfo.
   */
  CategoryInfo mergeToNewCategory(String repository,
    List<String> catsToMoveIds
  ) throws CategoryAPIException;

  /**
   * Build a taxonomy from scratch or (partially) rebuild a taxonomy from existing categories.
   */
  public BuildCategoriesResult buildCategories(
    String repository,
    CategoryParams termParams
  ) throws CategoryAPIException;

  /**
   * Overload of buildCategories that also takes a start category id and an excluded category id,
   * and returns a CategoryInfo instead of the BuildCategoriesResult counts.
   */
  CategoryInfo buildCategories(
    String repository,
    CategoryParams params,
    String startCategoyId,
    String excludeCategoryId)
    throws CategoryAPIException;

  /**
   * Extend the categories under the given starting category ids.
   */
  List<CategoryInfo> extendCategories(
    String repository,
    CategoryParams params,
    List<String> startCategoryIds
  ) throws CategoryAPIException;

  /**
   * Takes a list of terms and returns a list of type strings.
   */
  List<String> getTypes(
    String repository,
    List<String> terms
  ) throws CategoryAPIException;

  /**
   * Takes the rule text and returns a TestRuleResult.
   */
  TestRuleResult testRule(
    String repository,
    String rule
  ) throws CategoryAPIException;

  /**
   * Defines all the parameters used to perform a create or extend operation.
   * 
   * Note: not all parameters are used in all cases.
   */
  public class CategoryParams implements JSONable {
    /**
     * Among the query methods of CategoryParams, createCategoriesByFrequency is true for
     * FROM_DOC_FREQUENCY and FROM_OCC_FREQUENCY, and createCategoriesForConceptModel only for
     * FROM_OCC_FREQUENCY, so the occurrence strategy satisfies both tests.
     */
    public enum Strategy {
      // normal NLP-based categories
      FROM_LINKS,
      // create categories of documents top terms
      FROM_DOC_FREQUENCY,
      // create categories of concept model
      FROM_OCC_FREQUENCY,
      FROM_TYPED_CONCEPTS,
      FROM_BEST_CLUSTERS,
      FROM_PARTITION
    }


    /**
     * wantTermDescriptors tests for TERM and wantTypeDescriptors for TYPE, so DOCUMENT makes both
     * return false.
     */
    public enum KindOfDescriptor {
      // terms are descriptors
      TERM,
      // conceptual types are descriptors
      TYPE,
      // docs are descriptors
      DOCUMENT
    }

    /**
     * Default contents of generalizableTypeNames, copied into a fresh mutable set by
     * setGeneralizableTypeNameDefaults, so later additions to that set never touch this array.
     */
    protected static final String[] GENERALIZABLE_TYPENAMES = { "Contextual", "Negative", "NegativeAttitude", "NegativeBudget", "NegativeCompetence",
      "NegativeFeeling", "NegativeFunctioning", "NegativeRecommendation", "Null", "Positive", "PositiveAttitude", "PositiveBudget", "PositiveCompetence",
      "PositiveFeeling", "PositiveFunctioning", "PositiveRecommendation", "Uncertain" };

    /**
     * Carried through every constructor, toProperties and toJSONObject, but read by no other
     * member of this class.
     */
    private boolean undoBuildOrExtend = false;
    /**
     * Both paths start empty; toProperties writes an empty string when either is null, because
     * Properties rejects null values.
     */
    private String sTextAnalyticsXtrPath = "";
    private String sTextAnalyticsIdxPath = "";
    /**
     * Written by both toProperties and toJSONObject without a null check, so it must stay non-null
     * for toProperties to succeed.
     */
    private String topicTypeName = "Unknown";
    /**
     * Package-private and null until the first addInputType call creates the Types collection.
     */
    Types inputTypes;

    /**
     * Default strategy FROM_LINKS; setCreateCategoriesByLinguistics restores it.
     */
    private Strategy strategy = Strategy.FROM_LINKS;
    private KindOfDescriptor eKindOfDescriptor = KindOfDescriptor.TERM;
    private Language language = Language.en;

    /**
     * Also the source of minNbDescriptorsR's initial value, which is why it is declared before
     * that field.
     */
    private int iMinElementsPerCat = 2;
    /**
     * Integer.MAX_VALUE acts as the initial upper bound for this setting.
     */
    private int iMaxElementsPerCat = Integer.MAX_VALUE;

    /**
     * Starts at DEFAULT_MAX_DESCRIPTORS_IN_TAXONOMY, the same constant ImportCategoriesConfig
     * starts from.
     */
    private int iMaxDescriptorsInTaxonomy = CategoryBuilderAPI.DEFAULT_MAX_DESCRIPTORS_IN_TAXONOMY;

    private boolean bStartFromUnused = true;
    private boolean bAllowSharedDescriptors = false;
    private boolean bMergeCategories = true; // should we try simplify the taxonomy afterwards or not

    private boolean bUsePatterns = false; // should we use the wildcar pattern algorithm

    private boolean bUseInclusion = true; // should we use the inclusion algorithm
    private boolean bUseSemantics = false; // should we use the use semantic equivalence (scene => scenario)
    private boolean bUseSimilars = false; // should we use 'similars' algorithm
    /**
     * Kept as a whole-number percentage, so 75 means 75 percent.
     */
    private int iMinSimilarity = 75; // expressed in %
    private int iMaxSimilarTerms = 5;
    /**
     * Default 2; the Properties and JSON forms carry it under its own field name.
     */
    private int iTopNSimilaritySupportDeciles = 2;

    public int getTopNSimilaritySupportDeciles() {
      return iTopNSimilaritySupportDeciles;
    }

    public void setTopNSimilaritySupportDeciles(int iTopNSimilaritySupportDeciles) {
      this.iTopNSimilaritySupportDeciles = iTopNSimilaritySupportDeciles;
    }

    private boolean bGeneralizeWStar = false; // should we find generic pattern under Conceptual Types
    private boolean showOnlyGeneralized = false; // should we show only generating patterns and supporting types ?
    private boolean bExtendCatsFromSpe = false; // should we enrich cats from  'specializations'
    private boolean bExtendCatsFromAnnotation = false; // should we enrich cats using their annotation
    private boolean bExtendFromImport = false; // external descriptors
    private boolean bExtendCatsFromName = false; // should we enrich cats using their display name  
    private boolean bAlsoExtendSubcats = true; // should we only enrich sons or the full subtree ?
    private boolean bAlsoGeneralizeSubcats = true;
    private boolean bGeneralizeTerm2Type = false; // should we generalize terms to types

    private boolean bWantNonClassifiedInOutput = false;

    private int iMaxTaxonomyDepth = Integer.MAX_VALUE;
    private int iMaxCatChildren = Integer.MAX_VALUE;

    /**
     * Copied from iMinElementsPerCat (2) when the object is constructed; afterwards the two are
     * independent, so setMinElementsPerCat leaves this value unchanged.
     */
    private int minNbDescriptorsR = iMinElementsPerCat;

    /**
     * Default 30 for the top-level limit, separate from nbTopLevelCats, which records a count.
     */
    private int iMaxTopLevelCats = 30;

    /**
     * Stays -1 until setNbTopLevelCats is called or a loaded Properties or JSON value replaces it.
     */
    private int nbTopLevelCats = -1; // actually generated

    /**
     * Default 5; exposed through getMaxExtension and setMaxExtension.
     */
    private int iMaxExtension = 5;

    private Set<String> allowedTypeNames = new HashSet<>(); // empty means any type is allowed

    /**
     * setExcludedTypeNames replaces this with a copy of the caller's collection;
     * getExcludedTypeNames returns the live set.
     */
    private Set<String> excludedTypeNames = new HashSet<>();
    /**
     * Each pair is stored under the lexicographically greater term, with the smaller term in the
     * value set, so addAntiLink and isAntiLinked give the same answer whichever order the two
     * terms are passed in.
     */
    private Map<String, Set<String>> antilinks = new HashMap<>();

    /**
     * Empty here; only the no-argument constructor fills it with GENERALIZABLE_TYPENAMES, and an
     * empty set makes isGeneralizableTypeName accept every name.
     */
    private Set<String> generalizableTypeNames = new HashSet<>(); // should we consider '*' for that type

    /**
     * Default 2 steps, exposed through getMaxSteps and setMaxSteps.
     */
    private int iMaxSteps = 2;
    /**
     * Default 15, exposed through getMinNbD and setMinNbD.
     */
    private int iMinNbD = 15;

    //how big can the non-classified cat be
    private int iMaxElementsInNonClassifiedCat = 100000;


    /**
     * Empty by default; both toProperties and toJSONObject write an empty string in place of null.
     */
    private String sNonClassifiedCatName = "";


    public int getMaxElementsInNonClassifiedCat() {
      return iMaxElementsInNonClassifiedCat;
    }


    public void setMaxElementsInNonClassifiedCat(int max) {
      iMaxElementsInNonClassifiedCat = max;
    }


    public String getNonClassifiedCatName() {
      return sNonClassifiedCatName;
    }


    public void setNonClassifiedCatName(String nonClassifiedCatName) {
      this.sNonClassifiedCatName = nonClassifiedCatName;
    }


    public int getMinElementsPerCat() {
      return iMinElementsPerCat;
    }


    public void setMinElementsPerCat(int iMinElementsPerCat) {
      this.iMinElementsPerCat = iMinElementsPerCat;
    }


    public int getMaxElementsPerCat() {
      return iMaxElementsPerCat;
    }


    public void setMaxElementsPerCat(int iMaxElementsPerCat) {
      this.iMaxElementsPerCat = iMaxElementsPerCat;
    }


    /**
     * The max. number of descriptors allowed in the taxonomy.
     */
    public int getMaxDescriptorsInTaxonomy() {
      return iMaxDescriptorsInTaxonomy;
    }

    /**
     * Sets the max. number of descriptors allowed in the taxonomy.
     */
    public void setMaxDescriptorsInTaxonomy(int maxDescriptorsInTaxonomy) {
      this.iMaxDescriptorsInTaxonomy = maxDescriptorsInTaxonomy;
    }


    public Language getLanguage() {
      return language;
    }


    public void setLanguage(Language language) {
      this.language = language;
    }


    public int getMinNbDescriptorsR() {
      return minNbDescriptorsR;
    }


    public void setMinNbDescriptorsR(int minNbDescriptorsR) {
      this.minNbDescriptorsR = minNbDescriptorsR;
    }

    public void setStrategy(Strategy strategy) {
      this.strategy = strategy;
    }

    public boolean similarityAlgorithm() {
      return bUseSimilars;
    }

    public void setSimilarityAlgorithm(boolean bUseSimilars) {
      this.bUseSimilars = bUseSimilars;
    }

    public int getMinSimilarity() {
      return iMinSimilarity;
    }

    public void setMinSimilarity(int iMinSimilarity) {
      this.iMinSimilarity = iMinSimilarity;
    }

    public int getMaxSimilarTerms() {
      return iMaxSimilarTerms;
    }

    public void setMaxSimilarTerms(int iMaxSimilarTerms) {
      this.iMaxSimilarTerms = iMaxSimilarTerms;
    }


    public boolean isUndoBuildOrExtend() {
      return undoBuildOrExtend;
    }


    public void setUndoBuildOrExtend(boolean undoBuildOrExtend) {
      this.undoBuildOrExtend = undoBuildOrExtend;
    }


    /**
     * Only this constructor runs setDefaults; the Properties and JSON constructors leave
     * generalizableTypeNames empty unless their input lists names.
     */
    public CategoryParams() {
      setDefaults();
    }


    /**
     * Builds an independent copy: the sets are copied into this object's own sets and each
     * antilink target set is recreated, so adding an antilink or type name to either object leaves
     * the other unchanged. Fields not assigned here, such as excludedTypeNames, inputTypes and
     * minNbDescriptorsR, keep their field initialisers rather than the source's values.
     */
    public CategoryParams(CategoryParams params) {
      this.language = params.language;
      this.sTextAnalyticsXtrPath = params.sTextAnalyticsXtrPath;
      this.sTextAnalyticsIdxPath = params.sTextAnalyticsIdxPath;
      this.bMergeCategories = params.bMergeCategories;
      this.iMaxElementsPerCat = params.iMaxElementsPerCat;
      this.undoBuildOrExtend = params.undoBuildOrExtend;
      this.iMaxElementsInNonClassifiedCat = params.iMaxElementsInNonClassifiedCat;
      this.iMaxDescriptorsInTaxonomy = params.iMaxDescriptorsInTaxonomy;
      this.iMinElementsPerCat = params.iMinElementsPerCat;
      this.iMaxTopLevelCats = params.iMaxTopLevelCats;
      this.nbTopLevelCats = params.nbTopLevelCats;
      this.iMaxTaxonomyDepth = params.iMaxTaxonomyDepth;
      this.iMaxSteps = params.iMaxSteps;
      this.iMinNbD = params.iMinNbD;
      this.iMaxExtension = params.iMaxExtension;
      this.bAllowSharedDescriptors = params.bAllowSharedDescriptors;
      this.bStartFromUnused = params.bStartFromUnused;

      this.language = params.language;
      this.strategy = params.strategy;
      this.eKindOfDescriptor = params.eKindOfDescriptor;
      this.sNonClassifiedCatName = params.sNonClassifiedCatName;
      // addAll into this object's own initially empty sets, rather than sharing the source's set
      // objects.
      this.allowedTypeNames.addAll(params.allowedTypeNames);
      this.generalizableTypeNames.addAll(params.generalizableTypeNames);
      // A new HashSet per key is needed because copying the map entries alone would share the
      // inner sets between the two objects.
      for (Map.Entry<String, Set<String>> entry : params.antilinks.entrySet()) {
        this.antilinks.put(entry.getKey(), new HashSet<String>(entry.getValue()));
      }
      this.bGeneralizeWStar = params.bGeneralizeWStar;
      this.showOnlyGeneralized = params.showOnlyGeneralized;
      setGeneralizeTerm2Type(params.isGeneralizeTerm2Type());
      this.bExtendCatsFromSpe = params.bExtendCatsFromSpe;
      this.bExtendCatsFromAnnotation = params.bExtendCatsFromAnnotation;
      this.bExtendFromImport = params.bExtendFromImport;
      this.bExtendCatsFromName = params.bExtendCatsFromName;
      this.bAlsoExtendSubcats = params.bAlsoExtendSubcats;
      this.bUseInclusion = params.bUseInclusion;
      this.bUseSemantics = params.bUseSemantics;
      this.bUsePatterns = params.bUsePatterns;
      this.topicTypeName = params.topicTypeName;
      this.bUseSimilars = params.bUseSimilars;
      this.iMinSimilarity = params.iMinSimilarity;
      this.iMaxSimilarTerms = params.iMaxSimilarTerms;
      this.iTopNSimilaritySupportDeciles = params.iTopNSimilaritySupportDeciles;
    }


    /**
     * Every key is optional: an absent key leaves the field initialiser in place. Numbers go
     * through Integer.parseInt, which throws NumberFormatException on bad text; enum names go
     * through valueOf, which throws IllegalArgumentException on an unknown name; booleans go
     * through Boolean.parseBoolean, which yields false for anything but "true" in any case.
     * setDefaults is not called, so generalizableTypeNames stays empty unless the property is
     * present.
     */
    public CategoryParams(Properties props) {
      String value = props.getProperty("language");
      if (value != null) {
        // The value must match a Language constant name exactly, as produced by
        // language.toString() in toProperties.
        this.language = Language.valueOf(value);
      }
      value = props.getProperty("eKindOfDescriptor");
      if (value != null) {
        eKindOfDescriptor = KindOfDescriptor.valueOf(value);
      }
      value = props.getProperty("sTextAnalyticsXtrPath");
      if (value != null) {
        this.sTextAnalyticsXtrPath = value;
      }
      value = props.getProperty("sTextAnalyticsIdxPath");
      if (value != null) {
        this.sTextAnalyticsIdxPath = value;
      }
      value = props.getProperty("undoBuildOrExtend");
      if (value != null) {
        this.undoBuildOrExtend = Boolean.parseBoolean(value);
      }
      value = props.getProperty("iMaxElementsPerCat");
      if (value != null) {
        this.iMaxElementsPerCat = Integer.parseInt(value);
      }
      value = props.getProperty("iMinElementsPerCat");
      if (value != null) {
        this.iMinElementsPerCat = Integer.parseInt(value);
      }
      value = props.getProperty("iMaxElementsInNonClassifiedCat");
      if (value != null) {
        iMaxElementsInNonClassifiedCat = Integer.parseInt(value);
      }
      value = props.getProperty("iMaxDescriptorsInTaxonomy");
      if (value != null) {
        iMaxDescriptorsInTaxonomy = Integer.parseInt(value);
      }
      value = props.getProperty("sNonClassifiedCatName");
      if (value != null) {
        this.sNonClassifiedCatName = value;
      }
      value = props.getProperty("strategy");
      if (value != null) {
        this.strategy = Strategy.valueOf(value);
      }
      value = props.getProperty("iMaxTaxonomyDepth");
      if (value != null) {
        this.iMaxTaxonomyDepth = Integer.parseInt(value);
      }
      value = props.getProperty("iMaxTopLevelCats");
      if (value != null) {
        this.iMaxTopLevelCats = Integer.parseInt(value);
      }
      value = props.getProperty("nbTopLevelCats");
      if (value != null) {
        this.nbTopLevelCats = Integer.parseInt(value);
      }
      value = props.getProperty("iMaxSteps");
      if (value != null) {
        this.iMaxSteps = Integer.parseInt(value);
      }
      value = props.getProperty("iMinNbD");
      if (value != null) {
        this.iMinNbD = Integer.parseInt(value);
      }
      value = props.getProperty("iMaxExtension");
      if (value != null) {
        this.iMaxExtension = Integer.parseInt(value);
      }
      value = props.getProperty("allowedTypeNames");
      if (value != null) {
        // A present value replaces the whole set rather than adding to it. Entries are split on
        // commas without trimming, so "A, B" yields "A" and " B".
        allowedTypeNames = new HashSet<>();
        for (String s : value.split(",")) {
          allowedTypeNames.add(s);
        }
      }
      value = props.getProperty("generalizableTypeNames");
      if (value != null) {
        // Replaces the set in the same way as allowedTypeNames, so a present value defines the
        // complete list of generalizable names.
        generalizableTypeNames = new HashSet<>();
        for (String s : value.split(",")) {
          generalizableTypeNames.add(s);
        }
      }
      value = props.getProperty("bMergeCategories");
      if (value != null) {
        this.bMergeCategories = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bGeneralizeWStar");
      if (value != null) {
        this.bGeneralizeWStar = Boolean.parseBoolean(value);
      }
      value = props.getProperty("showOnlyGeneralized");
      if (value != null) {
        this.showOnlyGeneralized = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bGeneralizeTerm2Type");
      if (value != null) {
        // Routed through the setter, which assigns the field directly, so the effect matches a
        // plain assignment.
        setGeneralizeTerm2Type(Boolean.parseBoolean(value));
      }
      value = props.getProperty("bExtendCatsFromName");
      if (value != null) {
        this.bExtendCatsFromName = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bExtendCatsFromAnnotation");
      if (value != null) {
        this.bExtendCatsFromAnnotation = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bExtendFromImport");
      if (value != null) {
        this.bExtendFromImport = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bExtendCatsFromSpe");
      if (value != null) {
        this.bExtendCatsFromSpe = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bAlsoExtendSubcats");
      if (value != null) {
        this.bAlsoExtendSubcats = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bAllowSharedDescriptors");
      if (value != null) {
        this.bAllowSharedDescriptors = Boolean.parseBoolean(value);
      }

      value = props.getProperty("bStartFromUnused");
      if (value != null) {
        this.bStartFromUnused = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bUseInclusion");
      if (value != null) {
        this.bUseInclusion = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bUseSemantics");
      if (value != null) {
        this.bUseSemantics = Boolean.parseBoolean(value);
      }
      value = props.getProperty("bUseSimilars");
      if (value != null) {
        this.bUseSimilars = Boolean.parseBoolean(value);
      }
      value = props.getProperty("iMinSimilarity");
      if (value != null) {
        this.iMinSimilarity = Integer.parseInt(value);
      }
      value = props.getProperty("iMaxSimilarTerms");
      if (value != null) {
        this.iMaxSimilarTerms = Integer.parseInt(value);
      }
      value = props.getProperty("iTopNSimilaritySupportDeciles");
      if (value != null) {
        this.iTopNSimilaritySupportDeciles = Integer.parseInt(value);
      }
      value = props.getProperty("bUsePatterns");
      if (value != null) {
        this.bUsePatterns = Boolean.parseBoolean(value);
      }
      value = props.getProperty("topicTypeName");
      if (value != null) {
        this.topicTypeName = value;
      }
      // The value is a flat comma list of source and target terms in alternating positions, as
      // toProperties writes it from getAntilinkPairs.
      value = props.getProperty("antilinks");
      if (value != null) {
        List<String> antilinkList = new ArrayList<String>();
        for (String s : value.split(",")) {
          antilinkList.add(s);
        }
        // the list holds source/target pairs
        for (int i = 0; i < antilinkList.size(); i++) {
          // The post-increment moves i onto the target slot and the loop's own increment then
          // moves it to the next pair. For "a,b,c,d,e" this records (a,b) and (c,d); at i=4 "e" is
          // read, i becomes 5, the bound check fails and the unpaired "e" is dropped.
          String srcTerm = antilinkList.get(i++);
          if (i < antilinkList.size()) {
            String trgTerm = antilinkList.get(i);
            addAntiLink(srcTerm, trgTerm);
          }
        }
      }

    }


    /**
     * Strings and booleans are read only when present and are cast directly, so a JSON value of
     * another type throws ClassCastException. The integer settings are all read through
     * JSONUtils.getInt without a presence check. As with the Properties constructor, setDefaults
     * is not called, so generalizableTypeNames starts empty.
     */
    @SuppressWarnings("unchecked")
    public CategoryParams(JSONObject props) {
      Object prop = null;
      prop = props.get("language");
      if (prop != null) {
        // The value must be a JSON string naming a Language constant exactly.
        this.language = Language.valueOf((String) prop);
      }
      prop = props.get("eKindOfDescriptor");
      if (prop != null) {
        eKindOfDescriptor = KindOfDescriptor.valueOf((String) prop);
      }
      prop = props.get("sTextAnalyticsXtrPath");
      if (prop != null) {
        this.sTextAnalyticsXtrPath = (String) prop;
      }
      prop = props.get("sTextAnalyticsIdxPath");
      if (prop != null) {
        this.sTextAnalyticsIdxPath = (String) prop;
      }
      // The integer settings are read unconditionally through JSONUtils.getInt rather than behind
      // the null checks used for strings and booleans.
      this.iMaxElementsPerCat = JSONUtils.getInt(props, "iMaxElementsPerCat");
      prop = props.get("undoBuildOrExtend");
      if (prop != null) {
        this.undoBuildOrExtend = (Boolean) prop;
      }
      this.iMinElementsPerCat = JSONUtils.getInt(props, "iMinElementsPerCat");
      this.iMaxElementsInNonClassifiedCat = JSONUtils.getInt(props, "iMaxElementsInNonClassifiedCat");
      this.iMaxDescriptorsInTaxonomy = JSONUtils.getInt(props, "iMaxDescriptorsInTaxonomy");
      this.iMaxTaxonomyDepth = JSONUtils.getInt(props, "iMaxTaxonomyDepth");
      this.iMaxTopLevelCats = JSONUtils.getInt(props, "iMaxTopLevelCats");
      this.nbTopLevelCats = JSONUtils.getInt(props, "nbTopLevelCats");
      this.iMaxSteps = JSONUtils.getInt(props, "iMaxSteps");
      this.iMinNbD = JSONUtils.getInt(props, "iMinNbD");
      this.iMaxExtension = JSONUtils.getInt(props, "iMaxExtension");

      prop = props.get("bGeneralizeWStar");
      if (prop != null) {
        this.bGeneralizeWStar = (Boolean) prop;
      }
      prop = props.get("showOnlyGeneralized");
      if (prop != null) {
        this.showOnlyGeneralized = (Boolean) prop;
      }
      prop = props.get("bGeneralizeTerm2Type");
      if (prop != null) {
        this.bGeneralizeTerm2Type = (Boolean) prop;
      }
      prop = props.get("bExtendCatsFromAnnotation");
      if (prop != null) {
        this.bExtendCatsFromAnnotation = (Boolean) prop;
      }
      prop = props.get("bExtendCatsFromName");
      if (prop != null) {
        this.bExtendCatsFromName = (Boolean) prop;
      }
      prop = props.get("bExtendCatsFromSpe");
      if (prop != null) {
        this.bExtendCatsFromSpe = (Boolean) prop;
      }
      prop = props.get("bExtendFromImport");
      if (prop != null) {
        this.bExtendFromImport = (Boolean) prop;
      }
      prop = props.get("bAlsoExtendSubcats");
      if (prop != null) {
        this.bAlsoExtendSubcats = (Boolean) prop;
      }
      prop = props.get("strategy");
      if (prop != null) {
        this.strategy = Strategy.valueOf((String) prop);
      }
      prop = props.get("sNonClassifiedCatName");
      if (prop != null) {
        this.sNonClassifiedCatName = (String) prop;
      }
      prop = props.get("bMergeCategories");
      if (prop != null) {
        this.bMergeCategories = (Boolean) prop;
      }
      prop = props.get("bAllowSharedDescriptors");
      if (prop != null) {
        this.bAllowSharedDescriptors = (Boolean) prop;
      }
      prop = props.get("bStartFromUnused");
      if (prop != null) {
        this.bStartFromUnused = (Boolean) prop;
      }
      prop = props.get("bUseSemantics");
      if (prop != null) {
        this.bUseSemantics = (Boolean) prop;
      }
      prop = props.get("bUseInclusion");
      if (prop != null) {
        this.bUseInclusion = (Boolean) prop;
      }
      prop = props.get("bUseSimilars");
      if (prop != null) {
        this.bUseSimilars = (Boolean) prop;
      }
      this.iMinSimilarity = JSONUtils.getInt(props, "iMinSimilarity");
      this.iMaxSimilarTerms = JSONUtils.getInt(props, "iMaxSimilarTerms");
      this.iTopNSimilaritySupportDeciles = JSONUtils.getInt(props, "iTopNSimilaritySupportDeciles");

      prop = props.get("bUsePatterns");
      if (prop != null) {
        this.bUsePatterns = (Boolean) prop;
      }

      prop = props.get("topicTypeName");
      if (prop != null) {
        this.topicTypeName = (String) prop;
      }
      // Names are added to the existing empty set rather than replacing it, the same result for a
      // freshly built object.
      prop = props.get("allowedTypeNames");
      if (prop != null) {
        JSONArray array = (JSONArray) prop;
        for (Object item : array) {
          allowedTypeNames.add((String) item);
        }
      }
      // Same alternating source/target layout as the Properties form; an unpaired last entry is
      // dropped in the same way.
      prop = props.get("antilinks");
      if (prop != null) {
        JSONArray array = (JSONArray) prop;
        // the array holds source/target pairs
        for (int i = 0; i < array.size(); i++) {
          // Post-increment puts i on the target index; the loop increment then advances to the
          // next pair's source.
          String srcTerm = (String) array.get(i++);
          if (i < array.size()) {
            String trgTerm = (String) array.get(i);
            addAntiLink(srcTerm, trgTerm);
          }
        }
      }
      // Added to the initially empty set; GENERALIZABLE_TYPENAMES is not loaded first, so only the
      // listed names count as generalizable.
      prop = props.get("generalizableTypeNames");
      if (prop != null) {
        JSONArray weakArray = (JSONArray) prop;
        for (Object item : weakArray) {
          generalizableTypeNames.add((String) item);
        }
      }
    }


    /**
     * Loads the generalizable type names, the one default here that is not a field initialiser.
     */
    private void setDefaults() {
      setGeneralizableTypeNameDefaults();
    }


    /**
     * Path to the XTR table, if used.
     */
    public String getTextAnalyticsXtrPath() {
      return sTextAnalyticsXtrPath;
    }


    public void setTextAnalyticsXtrPath(String sTextAnalyticsXtrPath) {
      this.sTextAnalyticsXtrPath = sTextAnalyticsXtrPath;
    }


    /**
     * Path to the index table.
     */
    public String getTextAnalyticsIdxPath() {
      return sTextAnalyticsIdxPath;
    }


    public void setTextAnalyticsIdxPath(String sTextAnalyticsIdxPath) {
      this.sTextAnalyticsIdxPath = sTextAnalyticsIdxPath;
    }


    public String getTopicTypeName() {
      return topicTypeName;
    }


    public void setTopicTypeName(String topicTypeName) {
      this.topicTypeName = topicTypeName;
    }


    private void setGeneralizableTypeNameDefaults() {
      // A new HashSet is built from the fixed-size Arrays.asList view, so the set stays mutable
      // and adding to it never writes into GENERALIZABLE_TYPENAMES.
      generalizableTypeNames = new HashSet<String>(Arrays.asList(GENERALIZABLE_TYPENAMES));
    }


    public boolean inclusionAlgorithm() {
      return bUseInclusion;
    }


    public void setInclusionAlgorithm(boolean enabled) {
      this.bUseInclusion = enabled;
    }


    public boolean semanticsAlgorithm() {
      return bUseSemantics;
    }


    public void setSemanticsAlgorithm(boolean enabled) {
      this.bUseSemantics = enabled;
    }


    public boolean usePatterns() {
      return bUsePatterns;
    }


    public void setUsePatterns(boolean enabled) {
      this.bUsePatterns = enabled;
    }


    public Types getInputTypes() {
      return inputTypes;
    }


    /**
     * Creates the Types collection on first use, then returns whatever Types.add reports for the
     * given type.
     */
    public boolean addInputType(Type type) {
      if (inputTypes == null) {
        inputTypes = new Types();
      }
      return inputTypes.add(type);
    }


    public boolean wantTermDescriptors() {
      return eKindOfDescriptor == KindOfDescriptor.TERM;
    }


    /**
     * Package-private, unlike wantTermDescriptors.
     */
    boolean wantTypeDescriptors() {
      return eKindOfDescriptor == KindOfDescriptor.TYPE;
    }


    public KindOfDescriptor getKindOfDescriptor() {
      return eKindOfDescriptor;
    }


    public void setKindOfDescriptor(KindOfDescriptor kindOfDescriptor) {
      this.eKindOfDescriptor = kindOfDescriptor;
    }


    public boolean isGeneralizeWStar() {
      return bGeneralizeWStar;
    }


    public void setGeneralizeWStar(boolean enabled) {
      this.bGeneralizeWStar = enabled;
    }


    public boolean isGeneralizeTerm2Type() {
      return bGeneralizeTerm2Type;
    }


    public void setGeneralizeTerm2Type(boolean bGeneralizeTerm2Type) {
      this.bGeneralizeTerm2Type = bGeneralizeTerm2Type;
    }


    public boolean isShowOnlyGeneralized() {
      return showOnlyGeneralized;
    }


    public void setShowOnlyGeneralized(boolean showOnlyGeneralized) {
      this.showOnlyGeneralized = showOnlyGeneralized;
    }


    public boolean isMergeCategories() {
      return bMergeCategories;
    }


    public void setMergeCategories(boolean enabled) {
      this.bMergeCategories = enabled;
    }


    public boolean isAllowSharedDescriptors() {
      return bAllowSharedDescriptors;
    }


    public void setAllowSharedDescriptors(boolean allowSharedDescriptors) {
      this.bAllowSharedDescriptors = allowSharedDescriptors;
    }


    public boolean startFromUnused() {
      return bStartFromUnused;
    }


    public void setStartFromUnused(boolean enabled) {
      this.bStartFromUnused = enabled;
    }


    public Set<String> getAllowedTypeNames() {
      return allowedTypeNames;
    }


    public Set<String> getExcludedTypeNames() {
      return excludedTypeNames;
    }


    /**
     * Copies the collection, so later changes to the caller's collection are not seen here.
     */
    public void setExcludedTypeNames(Collection<String> excludedTypeNames) {
      this.excludedTypeNames = new HashSet<String>(excludedTypeNames);
    }


    public Set<String> getGeneralizableTypeNames() {
      return generalizableTypeNames;
    }


    /**
     * Keeps the caller's set itself, unlike setAllowedTypeNames and setExcludedTypeNames, so later
     * changes by the caller show through, and a null argument would make isGeneralizableTypeName
     * throw.
     */
    public void setGeneralizableTypeNames(Set<String> generalizableTypeNames) {
      this.generalizableTypeNames = generalizableTypeNames;
    }


    /**
     * An empty set is treated as accepting every name; otherwise only exact members match, with no
     * bracket handling as in isAllowedTypeName.
     */
    public boolean isGeneralizableTypeName(String typeName) {
      if (generalizableTypeNames.isEmpty()) {
        return true;
      }
      return generalizableTypeNames.contains(typeName);
    }


    public boolean addAllowedTypeName(String typeName) {
      return allowedTypeNames.add(typeName);
    }


    /**
     * Empty set means every type is allowed. Example: with allowed {"<Location>"}, both
     * "<Location>" and "Location" return true, but with allowed {"Location"} the query
     * "<Location>" returns false, since only a bare name is retried in brackets.
     */
    public boolean isAllowedTypeName(String typeName) {
      if (allowedTypeNames.isEmpty()) {
        return true;
      }
      if (allowedTypeNames.contains(typeName)) {
        return true;
      }
      // a bare type name also matches its bracketed form
      if (!typeName.startsWith("<")) {
        // Builds the bracketed form, so "Location" is looked up as "<Location>".
        if (allowedTypeNames.contains("<" + typeName + ">")) {
          return true;
        }
      }
      return false;
    }


    /**
     * Returns true only when the pair was not already stored. Example: addAntiLink("apple",
     * "pear") gets a negative compareTo, so it swaps and stores "apple" under key "pear"; a later
     * addAntiLink("pear", "apple") compares positive, keeps the order and finds the same entry,
     * returning false.
     */
    public boolean addAntiLink(String sourceTerm, String targetTerm) {
      String src = sourceTerm;
      String trg = targetTerm;
      // compareTo below 1 means the source sorts before or equals the target; swapping makes the
      // greater term the key, and equal terms give the same result either way.
      if (sourceTerm.compareTo(targetTerm) < 1) {
        src = targetTerm;
        trg = sourceTerm;
      }
      Set<String> trgs = antilinks.get(src);
      if (trgs == null) {
        trgs = new HashSet<String>();
        antilinks.put(src, trgs);
      }
      return trgs.add(trg);
    }


    /**
     * Applies the same ordering as addAntiLink, so isAntiLinked("pear", "apple") and
     * isAntiLinked("apple", "pear") both look in the set stored under "pear".
     */
    public boolean isAntiLinked(String sourceTerm, String targetTerm) {
      String src = sourceTerm;
      String trg = targetTerm;
      if (sourceTerm.compareTo(targetTerm) < 1) {
        src = targetTerm;
        trg = sourceTerm;
      }
      Set<String> trgs = antilinks.get(src);
      if (trgs == null) {
        return false;
      }
      return trgs.contains(trg);
    }


    /**
     * Flattens the map into alternating key and partner entries, the layout both constructors read
     * back. A key with two partners contributes four entries, e.g. {"pear": {"apple", "fig"}}
     * gives pear, apple, pear, fig, in HashSet iteration order.
     */
    public List<String> getAntilinkPairs() {
      List<String> antilinkPairs = new ArrayList<String>();
      for (String srcTerm : antilinks.keySet()) {
        for (String trgTerm : antilinks.get(srcTerm)) {
          antilinkPairs.add(srcTerm);
          antilinkPairs.add(trgTerm);
        }
      }
      return antilinkPairs;
    }


    /**
     * Copies the collection, so the caller keeps no handle on the stored set.
     */
    public void setAllowedTypeNames(Collection<String> allowedTypeNames) {
      this.allowedTypeNames = new HashSet<String>(allowedTypeNames);
    }


    public int getMaxSteps() {
      return iMaxSteps;
    }


    public void setMaxSteps(int maxSteps) {
      this.iMaxSteps = maxSteps;
    }


    /**
     * Reads iMaxTaxonomyDepth, whose setter is setMaxDepth rather than a setMaxTaxonomyDepth.
     */
    public int getMaxDepth() {
      return iMaxTaxonomyDepth;
    }


    public int getMinNbD() {
      return iMinNbD;
    }


    public void setMinNbD(int minNbD) {
      this.iMinNbD = minNbD;
    }


    /**
     * Reads iMaxCatChildren, which starts at Integer.MAX_VALUE.
     */
    public int getMaxWidth() {
      return iMaxCatChildren;
    }


    public void setMaxDepth(int maxDepth) {
      this.iMaxTaxonomyDepth = maxDepth;
    }


    public int getMaxTopLevelCats() {
      return iMaxTopLevelCats;
    }


    public int getNbTopLevelCats() {
      return nbTopLevelCats;
    }


    public void setNbTopLevelCats(int nbTopLevelCats) {
      this.nbTopLevelCats = nbTopLevelCats;
    }


    public void setMaxTopLevelCats(int maxTopLevelCats) {
      this.iMaxTopLevelCats = maxTopLevelCats;
    }


    public boolean alsoExtendSubcats() {
      return bAlsoExtendSubcats;
    }


    public int getMaxExtension() {
      return iMaxExtension;
    }


    public void setMaxExtension(int iMaxExtension) {
      this.iMaxExtension = iMaxExtension;
    }


    public void setAlsoExtendSubcat(boolean enabled) {
      this.bAlsoExtendSubcats = enabled;
    }


    public boolean alsoGeneralizeSubcats() {
      return bAlsoGeneralizeSubcats;
    }


    public void setAlsoGeneralizeSubcat(boolean enabled) {
      this.bAlsoGeneralizeSubcats = enabled;
    }


    /**
     * Reads bExtendCatsFromSpe despite the more general method name.
     */
    public boolean wantToExtendDescriptors() {
      return bExtendCatsFromSpe;
    }


    public void setWantToExtendDescriptors(boolean enabled) {
      this.bExtendCatsFromSpe = enabled;
    }


    /**
     * True when either the name or the annotation source of extension is enabled.
     */
    public boolean wantToExtendNameOrAnnotation() {
      return bExtendCatsFromName || bExtendCatsFromAnnotation;
    }


    public boolean wantToExtendFromAnnotation() {
      return bExtendCatsFromAnnotation;
    }


    public void setExtendFromAnnotation(boolean enabled) {
      this.bExtendCatsFromAnnotation = enabled;
    }


    public boolean wantToExtendFromName() {
      return bExtendCatsFromName;
    }


    public void setExtendFromName(boolean enabled) {
      this.bExtendCatsFromName = enabled;
    }


    public boolean wantToExtendFromImport() {
      return bExtendFromImport;
    }


    public void setExtendFromImport(boolean enabled) {
      this.bExtendFromImport = enabled;
    }


    /**
     * Combines extension from specializations, name and annotation; bExtendFromImport does not
     * count here.
     */
    public boolean wantToExtend() {
      return wantToExtendDescriptors() || wantToExtendNameOrAnnotation();
    }


    /**
     * True when either generalization route, star patterns or term-to-type, is enabled.
     */
    public boolean wantToGeneralize() {
      return bGeneralizeWStar || bGeneralizeTerm2Type;
    }


    public boolean wantNonClassifiedInOutput() {
      return bWantNonClassifiedInOutput;
    }


    public boolean createCategoriesByFrequency() {
      return strategy == Strategy.FROM_DOC_FREQUENCY || strategy == Strategy.FROM_OCC_FREQUENCY;
    }


    /**
     * Of the two frequency strategies, this setter selects the document-frequency one.
     */
    public void setCreateCategoriesByFrequency() {
      strategy = Strategy.FROM_DOC_FREQUENCY;
    }


    public void setCreateCategoriesByLinguistics() {
      strategy = Strategy.FROM_LINKS;
    }


    public boolean createCategoriesForConceptModel() {
      return strategy == Strategy.FROM_OCC_FREQUENCY;
    }


    public void setCategoriesForConceptModel() {
      strategy = Strategy.FROM_OCC_FREQUENCY;
    }


    /**
     * Writes every setting as a string under the same key names the Properties constructor reads.
     * The two paths and the non-classified name are guarded against null because Properties, a
     * Hashtable, throws NullPointerException on null values; the other values get no such guard.
     */
    public Properties toProperties() {
      Properties props = new Properties();
      props.setProperty("language", language.toString());
      props.setProperty("eKindOfDescriptor", eKindOfDescriptor.toString());

      props.setProperty("iMaxTopLevelCats", Integer.toString(iMaxTopLevelCats));
      props.setProperty("nbTopLevelCats", Integer.toString(nbTopLevelCats));
      props.setProperty("iMinElementsPerCat", Integer.toString(iMinElementsPerCat));
      props.setProperty("iMaxElementsPerCat", Integer.toString(iMaxElementsPerCat));
      props.setProperty("undoBuildOrExtend", Boolean.toString(undoBuildOrExtend));
      props.setProperty("iMaxElementsInNonClassifiedCat", Integer.toString(iMaxElementsInNonClassifiedCat));
      props.setProperty("iMaxDescriptorsInTaxonomy", Integer.toString(iMaxDescriptorsInTaxonomy));
      props.setProperty("iMaxTaxonomyDepth", Integer.toString(iMaxTaxonomyDepth));
      props.setProperty("iMinNbD", Integer.toString(iMinNbD));
      props.setProperty("iMaxSteps", Integer.toString(iMaxSteps));
      props.setProperty("bAllowSharedDescriptors", Boolean.toString(bAllowSharedDescriptors));
      props.setProperty("bMergeCategories", Boolean.toString(bMergeCategories));
      props.setProperty("bUseInclusion", Boolean.toString(bUseInclusion));
      props.setProperty("bUseSemantics", Boolean.toString(bUseSemantics));
      props.setProperty("bUseSimilars", Boolean.toString(bUseSimilars));
      props.setProperty("iMinSimilarity", Integer.toString(iMinSimilarity));
      props.setProperty("iMaxSimilarTerms", Integer.toString(iMaxSimilarTerms));
      props.setProperty("iTopNSimilaritySupportDeciles", Integer.toString(iTopNSimilaritySupportDeciles));
      props.setProperty("bUsePatterns", Boolean.toString(bUsePatterns));
      props.setProperty("topicTypeName", topicTypeName);
      props.setProperty("bGeneralizeWStar", Boolean.toString(bGeneralizeWStar));
      props.setProperty("bGeneralizeTerm2Type", Boolean.toString(bGeneralizeTerm2Type));
      props.setProperty("bExtendCatsFromAnnotation", Boolean.toString(bExtendCatsFromAnnotation));
      props.setProperty("bExtendCatsFromName", Boolean.toString(bExtendCatsFromName));
      props.setProperty("bExtendFromImport", Boolean.toString(bExtendFromImport));
      props.setProperty("bExtendCatsFromSpe", Boolean.toString(bExtendCatsFromSpe));
      props.setProperty("bAlsoExtendSubcats", Boolean.toString(bAlsoExtendSubcats));
      props.setProperty("iMaxExtension", Integer.toString(iMaxExtension));
      props.setProperty("showOnlyGeneralized", Boolean.toString(showOnlyGeneralized));
      props.setProperty("sTextAnalyticsXtrPath", sTextAnalyticsXtrPath == null ? "" : sTextAnalyticsXtrPath);
      props.setProperty("sTextAnalyticsIdxPath", sTextAnalyticsIdxPath == null ? "" : sTextAnalyticsIdxPath);
      props.setProperty("strategy", strategy.toString());

      props.setProperty("bStartFromUnused", Boolean.toString(bStartFromUnused));
      props.setProperty("sNonClassifiedCatName", sNonClassifiedCatName == null ? "" : sNonClassifiedCatName);

      // Joins the set with commas: the i++ > 0 test adds a comma before every element but the
      // first, so {A, B, C} becomes "A,B,C" and an empty set becomes an empty string.
      StringBuilder sb = new StringBuilder();
      int i = 0;
      for (String typeName : allowedTypeNames) {
        if (i++ > 0)
          sb.append(',');
        sb.append(typeName);
      }
      props.setProperty("allowedTypeNames", sb.toString());

      sb = new StringBuilder();
      i = 0;
      // Flattened through getAntilinkPairs, matching the alternating pair layout the constructor
      // splits back apart.
      for (String antilinkedTerm : getAntilinkPairs()) {
        if (i++ > 0)
          sb.append(',');
        sb.append(antilinkedTerm);
      }
      props.setProperty("antilinks", sb.toString());

      sb = new StringBuilder();
      i = 0;
      for (String typeName : generalizableTypeNames) {
        if (i++ > 0)
          sb.append(',');
        sb.append(typeName);
      }
      props.setProperty("generalizableTypeNames", sb.toString());
      return props;
    }


    /**
     * Numbers and booleans go in as boxed values, enums and the language as their names, and the
     * three collections as JSONArray objects. Unlike toProperties, this does not write the two
     * text-analytics paths.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object toJSONObject() {
      JSONObject props = new JSONObject();
      props.put("language", language.toString());
      props.put("eKindOfDescriptor", eKindOfDescriptor.toString());

      props.put("iMaxTopLevelCats", iMaxTopLevelCats);
      props.put("nbTopLevelCats", nbTopLevelCats);
      props.put("iMinElementsPerCat", iMinElementsPerCat);
      props.put("iMaxElementsPerCat", iMaxElementsPerCat);
      props.put("undoBuildOrExtend", undoBuildOrExtend);
      props.put("iMaxElementsInNonClassifiedCat", iMaxElementsInNonClassifiedCat);
      props.put("iMaxDescriptorsInTaxonomy", iMaxDescriptorsInTaxonomy);
      props.put("iMaxTaxonomyDepth", iMaxTaxonomyDepth);
      props.put("iMinNbD", iMinNbD);
      props.put("iMaxSteps", iMaxSteps);
      props.put("bAllowSharedDescriptors", bAllowSharedDescriptors);
      props.put("bMergeCategories", bMergeCategories);
      props.put("bUseInclusion", bUseInclusion);
      props.put("bUseSemantics", bUseSemantics);
      props.put("bUseSimilars", bUseSimilars);
      props.put("iMinSimilarity", iMinSimilarity);
      props.put("iMaxSimilarTerms", iMaxSimilarTerms);
      props.put("iTopNSimilaritySupportDeciles", iTopNSimilaritySupportDeciles);
      props.put("bGeneralizeWStar", bGeneralizeWStar);
      props.put("bGeneralizeTerm2Type", bGeneralizeTerm2Type);
      props.put("bExtendCatsFromAnnotation", bExtendCatsFromAnnotation);
      props.put("bExtendCatsFromName", bExtendCatsFromName);
      props.put("bExtendFromImport", bExtendFromImport);
      props.put("bExtendCatsFromSpe", bExtendCatsFromSpe);
      props.put("bAlsoExtendSubcats", bAlsoExtendSubcats);
      props.put("showOnlyGeneralized", showOnlyGeneralized);
      props.put("iMaxExtension", iMaxExtension);
      props.put("strategy", strategy.toString());
      props.put("sNonClassifiedCatName", sNonClassifiedCatName == null ? "" : sNonClassifiedCatName);
      props.put("bUsePatterns", bUsePatterns);
      props.put("topicTypeName", topicTypeName);
      props.put("bStartFromUnused", bStartFromUnused);

      StringBuilder sb = new StringBuilder();
      int i = 0;
      JSONArray array = new JSONArray();
      for (String typeName : allowedTypeNames) {
        if (i++ > 0)
          sb.append(',');
        array.add(typeName);
      }
      // The JSON form carries the type names as an array of strings rather than a comma-joined
      // string, which the JSON constructor reads item by item.
      props.put("allowedTypeNames", array);

      array = new JSONArray();
      for (String antilinkTerm : getAntilinkPairs()) {
        if (i++ > 0)
          sb.append(',');
        array.add(antilinkTerm);
      }
      // Alternating source and target terms, the order the JSON constructor pairs them in.
      props.put("antilinks", array);

      array = new JSONArray();
      for (String typeName : generalizableTypeNames) {
        if (i++ > 0)
          sb.append(',');
        array.add(typeName);
      }
      props.put("generalizableTypeNames", array);
      return props;
    }


    /**
     * Ignores this instance's state and builds a new object from the argument, which must be a
     * JSONObject or the cast throws ClassCastException.
     */
    @Override
    public CategoryParams fromJSON(Object json) {
      return new CategoryParams((JSONObject) json);
    }


    /**
     * Compact serialization; on IOException the stack trace is printed and null is returned, so
     * callers must handle null.
     */
    @Override
    public String toJSON() {
      JSONObject json = (JSONObject) toJSONObject();
      try {
        return json.serialize(false);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }


    /**
     * Same as toJSON but passes true to serialize for indented output, with the same null result
     * on IOException.
     */
    public String toJSON_formatted() {
      JSONObject json = (JSONObject) toJSONObject();
      try {
        return json.serialize(true);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }


    /**
     * Lists every field, including ones that toProperties and toJSONObject do not write, such as
     * excludedTypeNames and inputTypes.
     */
    @Override
    public String toString() {
      return "CategoryParams [allowedTypeNames=" + allowedTypeNames + ", antilinks=" + antilinks + ", bAllowSharedDescriptors=" + bAllowSharedDescriptors + ", bAlsoExtendSubcats=" + bAlsoExtendSubcats + ", bAlsoGeneralizeSubcats=" + bAlsoGeneralizeSubcats
        + ", bExtendCatsFromAnnotation=" + bExtendCatsFromAnnotation + ", bExtendCatsFromName=" + bExtendCatsFromName + ", bExtendCatsFromSpe=" + bExtendCatsFromSpe + ", bExtendFromImport=" + bExtendFromImport + ", bGeneralizeTerm2Type="
        + bGeneralizeTerm2Type + ", bGeneralizeWStar=" + bGeneralizeWStar + ", bMergeCategories=" + bMergeCategories + ", bStartFromUnused=" + bStartFromUnused + ", bUseInclusion=" + bUseInclusion + ", bUsePatterns=" + bUsePatterns + ", bUseSemantics="
        + bUseSemantics + ", bUseSimilars=" + bUseSimilars + ", bWantNonClassifiedInOutput=" + bWantNonClassifiedInOutput + ", eKindOfDescriptor=" + eKindOfDescriptor + ", excludedTypeNames=" + excludedTypeNames + ", generalizableTypeNames="
        + generalizableTypeNames + ", iMaxCatChildren=" + iMaxCatChildren + ", iMaxDescriptorsInTaxonomy=" + iMaxDescriptorsInTaxonomy + ", iMaxElementsInNonClassifiedCat=" + iMaxElementsInNonClassifiedCat + ", iMaxElementsPerCat="
        + iMaxElementsPerCat + ", iMaxExtension=" + iMaxExtension + ", iMaxSimilarTerms=" + iMaxSimilarTerms + ", iMaxSteps=" + iMaxSteps + ", iMaxTaxonomyDepth=" + iMaxTaxonomyDepth + ", iMaxTopLevelCats=" + iMaxTopLevelCats + ", iMinElementsPerCat="
        + iMinElementsPerCat + ", iMinNbD=" + iMinNbD + ", iMinSimilarity=" + iMinSimilarity + ", iTopNSimilaritySupportDeciles=" + iTopNSimilaritySupportDeciles + ", inputTypes=" + inputTypes + ", language=" + language
        + ", minNbDescriptorsR=" + minNbDescriptorsR + ", nbTopLevelCats=" + nbTopLevelCats + ", sNonClassifiedCatName=" + sNonClassifiedCatName + ", sTextAnalyticsIdxPath=" + sTextAnalyticsIdxPath + ", sTextAnalyticsXtrPath="
        + sTextAnalyticsXtrPath + ", showOnlyGeneralized=" + showOnlyGeneralized + ", strategy=" + strategy + ", topicTypeName=" + topicTypeName + ", undoBuildOrExtend=" + undoBuildOrExtend + "]";
    }
  }


  /**
   * Defaults to sorting by name in descending order; both values are package-visible to the
   * subclasses' toReaderConfig.
   */
  class CategorySortConfig {

    /**
     * Constant names are matched case-sensitively by valueOf in the Properties constructor, so the
     * text must read e.g. "nbDocsR", not "NBDOCSR".
     */
    public enum SortFieldParamValue {
      name,
      code,
      nbDescriptorsR,
      nbDescriptorsGenR,
      nbDocs,
      nbDocsR,
      NONE;
    };

    public enum SortOrderParamValue {
      ascending,
      descending
    };

    SortFieldParamValue sortField = SortFieldParamValue.name;
    SortOrderParamValue sortOrder = SortOrderParamValue.descending;

    public CategorySortConfig() {
      super();
    }


    /**
     * Both keys are optional; an unknown name throws IllegalArgumentException from valueOf.
     */
    public CategorySortConfig(Properties props) {
      String value = props.getProperty("sortField");
      if (value != null) {
        this.sortField = SortFieldParamValue.valueOf(value);
      }
      value = props.getProperty("sortOrder");
      if (value != null) {
        this.sortOrder = SortOrderParamValue.valueOf(value);
      }
    }


    /**
     * Package-private copy constructor used by the subclasses' copy constructors through
     * super(config).
     */
    CategorySortConfig(CategorySortConfig config) {
      this.sortField = config.sortField;
      this.sortOrder = config.sortOrder;
    }


    public Properties toProperties() {
      Properties props = new Properties();
      props.setProperty("sortField", sortField.toString());
      props.setProperty("sortOrder", sortOrder.toString());
      return props;
    }


    public SortFieldParamValue getSortField() {
      return sortField;
    }


    public void setSortField(SortFieldParamValue sortField) {
      this.sortField = sortField;
    }


    public SortOrderParamValue getSortOrder() {
      return sortOrder;
    }


    public void setSortOrder(SortOrderParamValue sortOrder) {
      this.sortOrder = sortOrder;
    }

  }


  /**
   * Adds display switches and a depth limit on top of the sort settings; toReaderConfig is the
   * single point where these become reader settings.
   */
  class GetCategoriesConfig extends CategorySortConfig {
    /**
     * Set only through setRepository; neither the Properties constructor, the copy constructor nor
     * toProperties touches it.
     */
    String repository = "";

    boolean showNbDescriptors = false;
    boolean showNbDescriptorsR = false;
    boolean showNbSubcats = false;
    boolean showNbSubcatsR = false;
    boolean showNbAnnotationsR = false;
    boolean showNbCodesR = false;
    boolean showScores = false;
    boolean showDescriptors = true;
    boolean showDescriptorFlags = true;
    boolean showConceptTypes = true;
    /**
     * Integer.MAX_VALUE is the starting depth limit, passed unchanged to the reader config.
     */
    int maxSubcategoryDepth = Integer.MAX_VALUE;
    boolean showSubcatIds = true;
    boolean showParentId = true;
    boolean showId = true;
    boolean showSubcats = true;

    public GetCategoriesConfig() {
      super();
    }


    /**
     * Every key is optional. Boolean.valueOf yields false for any text other than "true" in any
     * case, and maxSubcategoryDepth must be a valid integer or parseInt throws.
     */
    public GetCategoriesConfig(Properties props) {
      super(props);
      String value = props.getProperty("showDescriptors");
      if (value != null) {
        showDescriptors = Boolean.valueOf(value);
      }
      value = props.getProperty("showConceptTypes");
      if (value != null) {
        showConceptTypes = Boolean.valueOf(value);
      }
      value = props.getProperty("showDescriptorFlags");
      if (value != null) {
        showDescriptorFlags = Boolean.valueOf(value);
      }
      // The key is the plural "showIds" while the field is showId; toProperties writes the same
      // plural key, keeping the two in step.
      value = props.getProperty("showIds");
      if (value != null) {
        showId = Boolean.valueOf(value);
      }
      // Plural key "showParentIds" maps to the singular field showParentId, matching toProperties.
      value = props.getProperty("showParentIds");
      if (value != null) {
        showParentId = Boolean.valueOf(value);
      }
      value = props.getProperty("showNbDescriptors");
      if (value != null) {
        showNbDescriptors = Boolean.valueOf(value);
      }
      value = props.getProperty("showNbDescriptorsR");
      if (value != null) {
        showNbDescriptorsR = Boolean.valueOf(value);
      }
      value = props.getProperty("showNbSubcats");
      if (value != null) {
        showNbSubcats = Boolean.valueOf(value);
      }
      value = props.getProperty("showNbSubcatsR");
      if (value != null) {
        showNbSubcatsR = Boolean.valueOf(value);
      }
      value = props.getProperty("showSubcatIds");
      if (value != null) {
        showSubcatIds = Boolean.valueOf(value);
      }
      value = props.getProperty("showSubcats");
      if (value != null) {
        showSubcats = Boolean.valueOf(value);
      }
      value = props.getProperty("maxSubcategoryDepth");
      if (value != null) {
        maxSubcategoryDepth = Integer.parseInt(value);
      }
      value = props.getProperty("showNbCodesR");
      if (value != null) {
        this.showNbCodesR = Boolean.valueOf(value);
      }
      value = props.getProperty("showNbAnnotationsR");
      if (value != null) {
        this.showNbAnnotationsR = Boolean.valueOf(value);
      }
      value = props.getProperty("showScores");
      if (value != null) {
        this.showScores = Boolean.valueOf(value);
      }
    }


    /**
     * Builds a fresh reader config from the current settings; later changes to this object are not
     * reflected in a config already returned.
     */
    public CategoryReader.CategoryConfig toReaderConfig() {
      CategoryReader.CategoryConfig config = new CategoryReader.CategoryConfig();
      // Maps each sort field to the reader constant of the same name; the seven cases cover every
      // SortFieldParamValue.
      switch (this.sortField) {
      case NONE:
        config.sortField = CategoryReader.CategoryConfig.SortField.NONE;
        break;
      case name:
        config.sortField = CategoryReader.CategoryConfig.SortField.name;
        break;
      case nbDescriptorsR:
        config.sortField = CategoryReader.CategoryConfig.SortField.nbDescriptorsR;
        break;
      case nbDescriptorsGenR:
        config.sortField = CategoryReader.CategoryConfig.SortField.nbDescriptorsGenR;
        break;
      case nbDocs:
        config.sortField = CategoryReader.CategoryConfig.SortField.nbDocs;
        break;
      case nbDocsR:
        config.sortField = CategoryReader.CategoryConfig.SortField.nbDocsR;
        break;
      case code:
        config.sortField = CategoryReader.CategoryConfig.SortField.code;
        break;
      // Leaves the reader config's own initial sort field in place.
      default:
        break;
      }
      // Only ascending maps to ascending; descending, the default, maps to descending.
      config.sortOrder = (this.sortOrder == SortOrderParamValue.ascending ? CategoryReader.CategoryConfig.SortOrder.ascending
        : CategoryReader.CategoryConfig.SortOrder.descending);
      config.repository = this.getRepository();
      config.showScores = this.isShowScores();
      config.showDescriptors = showDescriptors();
      config.showDescriptorFlags = showDescriptorFlags();
      config.showConceptTypes = showConceptTypes();
      config.showId = showId();
      config.showParentId = showParentId();
      config.showSubcats = showSubcats();
      config.showSubcatIds = showSubcatIds();
      config.showNbDescriptors = showNbDescriptors();
      config.showNbDescriptorsR = showNbDescriptorsR();
      config.showNbSubcats = showNbSubcats();
      config.showNbSubcatsR = showNbSubcatsR();
      config.showNbAnnotationsR = showNbAnnotationsR();
      config.showNbCodesR = showNbCodesR();
      config.maxSubcategoryDepth = maxSubcategoryDepth;
      return config;
    }


    /**
     * Private accessors read only by toReaderConfig; no public setter exists for these two flags,
     * so only the Properties and copy constructors change them.
     */
    private boolean showDescriptorFlags() {
      return this.showDescriptorFlags;
    }


    private boolean showConceptTypes() {
      return this.showConceptTypes;
    }


    /**
     * Copies every display switch and, through super, both sort settings; repository keeps its
     * empty default.
     */
    public GetCategoriesConfig(GetCategoriesConfig config) {
      super(config);
      this.showDescriptors = config.showDescriptors;
      this.showDescriptorFlags = config.showDescriptorFlags;
      this.showConceptTypes = config.showConceptTypes;
      this.maxSubcategoryDepth = config.maxSubcategoryDepth;
      this.showNbDescriptors = config.showNbDescriptors;
      this.showNbDescriptorsR = config.showNbDescriptorsR;
      this.showNbSubcats = config.showNbSubcats;
      this.showNbSubcatsR = config.showNbSubcatsR;
      this.showNbAnnotationsR = config.showNbAnnotationsR;
      this.showNbCodesR = config.showNbCodesR;
      this.showScores = config.showScores;
      this.showSubcatIds = config.showSubcatIds;
      this.showParentId = config.showParentId;
      this.showId = config.showId;
      this.showSubcats = config.showSubcats;
    }


    public String getRepository() {
      return repository;
    }


    public void setRepository(String repository) {
      this.repository = repository;
    }


    public boolean isShowScores() {
      return showScores;
    }


    public void setShowScores(boolean showScores) {
      this.showScores = showScores;
    }


    public boolean showNbAnnotationsR() {
      return showNbAnnotationsR;
    }


    public void setShowNbAnnotationsR(boolean enabled) {
      this.showNbAnnotationsR = enabled;
    }


    public boolean showNbCodesR() {
      return showNbCodesR;
    }


    public void setShowNbCodesR(boolean enabled) {
      this.showNbCodesR = enabled;
    }


    public boolean showNbDescriptors() {
      return showNbDescriptors;
    }


    public boolean showNbDescriptorsR() {
      return showNbDescriptorsR;
    }


    public boolean showNbSubcats() {
      return showNbSubcats;
    }


    public boolean showNbSubcatsR() {
      return showNbSubcatsR;
    }


    public void setShowNbDescriptors(boolean showNbDescriptors) {
      this.showNbDescriptors = showNbDescriptors;
    }


    public void setShowNbDescriptorsR(boolean showNbDescriptorsR) {
      this.showNbDescriptorsR = showNbDescriptorsR;
    }


    public void setShowNbSubcats(boolean showNbSubcats) {
      this.showNbSubcats = showNbSubcats;
    }


    public void setShowNbSubcatsR(boolean showNbSubcatsR) {
      this.showNbSubcatsR = showNbSubcatsR;
    }


    public boolean showDescriptors() {
      return showDescriptors;
    }


    public void setShowDescriptors(boolean showDescriptors) {
      this.showDescriptors = showDescriptors;
    }


    public int getMaxSubcategoryDepth() {
      return maxSubcategoryDepth;
    }


    public void setMaxSubcategoryDepth(int maxSubcategoryDepth) {
      this.maxSubcategoryDepth = maxSubcategoryDepth;
    }


    public boolean showParentId() {
      return showParentId;
    }


    public void setShowParentId(boolean enabled) {
      this.showParentId = enabled;
    }


    public boolean showId() {
      return showId;
    }


    public void setShowId(boolean enabled) {
      this.showId = enabled;
    }


    public boolean showSubcatIds() {
      return showSubcatIds;
    }


    public void setShowSubcatIds(boolean showSubcatIds) {
      this.showSubcatIds = showSubcatIds;
    }


    public boolean showSubcats() {
      return showSubcats;
    }


    public void setShowSubcats(boolean showSubcats) {
      this.showSubcats = showSubcats;
    }


    /**
     * Returns a new Properties whose defaults are the sort settings: getProperty and
     * stringPropertyNames find sortField and sortOrder, but Hashtable methods such as get, size
     * and keySet see only the entries written here. The Properties constructors read through
     * getProperty, so they still recover the sort settings.
     */
    @Override
    public Properties toProperties() {
      Properties superProps = super.toProperties();
      // Wrapping rather than copying links the levels, so a SearchCategoriesConfig result chains
      // three layers of defaults.
      Properties props = new Properties(superProps);
      props.setProperty("maxSubcategoryDepth", Integer.toString(maxSubcategoryDepth));

      props.setProperty("showDescriptors", Boolean.toString(showDescriptors));
      props.setProperty("showDescriptorFlags", Boolean.toString(showDescriptorFlags));
      props.setProperty("showConceptTypes", Boolean.toString(showConceptTypes));
      props.setProperty("showIds", Boolean.toString(showId));
      props.setProperty("showParentIds", Boolean.toString(showParentId));
      props.setProperty("showSubcatIds", Boolean.toString(showSubcatIds));
      props.setProperty("showSubcats", Boolean.toString(showSubcats));

      props.setProperty("showDescriptors", Boolean.toString(showDescriptors));
      props.setProperty("showNbDescriptors", Boolean.toString(showNbDescriptors));
      props.setProperty("showNbDescriptorsR", Boolean.toString(showNbDescriptorsR));
      props.setProperty("showNbSubcats", Boolean.toString(showNbSubcats));
      props.setProperty("showNbSubcatsR", Boolean.toString(showNbSubcatsR));
      props.setProperty("showNbCodesR", Boolean.toString(showNbCodesR));
      props.setProperty("showNbAnnotationsR", Boolean.toString(showNbAnnotationsR));
      props.setProperty("showScores", Boolean.toString(showScores));

      return props;
    }
  }


  /**
   * Adds what to search (field), the text to look for (form) and how to match it (anchor);
   * searchForm starts null.
   */
  class SearchCategoriesConfig extends GetCategoriesConfig {

    public enum SearchFieldParamValue {
      name,
      descriptors,
      code,
      label,
      annotation
    };

    SearchFieldParamValue searchField = SearchFieldParamValue.name;
    String searchForm;
    Anchor searchAnchor = Anchor.EXACT;

    public SearchCategoriesConfig() {
      super();
    }


    /**
     * Copies the sort and display settings; the search field, form and anchor keep their defaults
     * of name, null and EXACT.
     */
    public SearchCategoriesConfig(GetCategoriesConfig config) {
      super(config);
    }


    public String getSearchForm() {
      return searchForm;
    }


    public void setSearchForm(String searchForm) {
      this.searchForm = searchForm;
    }


    public SearchFieldParamValue getSearchField() {
      return searchField;
    }


    public void setSearchField(SearchFieldParamValue searchField) {
      this.searchField = searchField;
    }


    public Anchor getSearchAnchor() {
      return searchAnchor;
    }


    public void setSearchAnchor(Anchor searchAnchor) {
      this.searchAnchor = searchAnchor;
    }


    /**
     * Keys are optional; searchField and searchAnchor names must match the enum constants exactly
     * or valueOf throws.
     */
    public SearchCategoriesConfig(Properties props) {
      super(props);
      String value = props.getProperty("searchField");
      if (value != null) {
        this.searchField = SearchFieldParamValue.valueOf(value);
      }
      value = props.getProperty("searchAnchor");
      if (value != null) {
        this.searchAnchor = Anchor.valueOf(value);
      }
      value = props.getProperty("searchForm");
      if (value != null) {
        this.searchForm = value;
      }
    }


    public SearchCategoriesConfig(SearchCategoriesConfig config) {
      super(config);
      this.searchField = config.searchField;
      this.searchForm = config.searchForm;
      this.searchAnchor = config.searchAnchor;
    }


    /**
     * Layers the search settings over the display and sort settings as Properties defaults, the
     * same way GetCategoriesConfig layers over CategorySortConfig.
     */
    @Override
    public Properties toProperties() {
      Properties superProps = super.toProperties();
      Properties props = new Properties(superProps);
      props.setProperty("searchField", this.searchField.toString());
      props.setProperty("searchAnchor", this.searchAnchor.toString());
      // searchForm is skipped while null because Properties rejects null values.
      if (this.searchForm != null) {
        props.setProperty("searchForm", this.searchForm);
      }
      return props;
    }

  }


  /**
   * Wraps one string under the JSON key "description"; toString returns that string, which is null
   * after the no-argument constructor.
   */
  class DescriptionString implements JSONable {
    public DescriptionString() {

    };


    public DescriptionString(String description) {

      this.description = description;
    };

    String description;


    /**
     * A missing "description" key leaves the field null; a non-string value throws
     * ClassCastException.
     */
    public DescriptionString(@SuppressWarnings("rawtypes") JSONObject obj) {
      this.description = (String) obj.get("description");
    }


    @Override
    public String toJSON() {
      JSONObject json = (JSONObject) toJSONObject();
      try {
        return json.serialize(false);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }


    @SuppressWarnings("unchecked")
    @Override
    public Object toJSONObject() {
      JSONObject obj = new JSONObject();
      obj.put("description", description);
      return obj;
    }


    /**
     * Builds a new object from the argument, which must be a JSONObject.
     */
    @Override
    public JSONable fromJSON(Object json) {
      return new DescriptionString((JSONObject) json);
    }


    @Override
    public String toString() {
      return description;
    }

  }


  /**
   * Holds two counts, top-level and total categories, both 0 unless given.
   */
  class BuildCategoriesResult implements JSONable {

    public BuildCategoriesResult(int nbTopLevelCategories, int nbCategories) {
      this.nbCategories = nbCategories;
      this.nbTopLevelCategories = nbTopLevelCategories;
    }


    /**
     * Each count is optional and must be held as a Long, which intValue narrows to int; a missing
     * key keeps 0.
     */
    public BuildCategoriesResult(@SuppressWarnings("rawtypes") JSONObject props) {
      Object nbCategories = props.get("nbCategories");
      if (nbCategories != null) {
        this.nbCategories = ((Long) nbCategories).intValue();
      }
      Object nbTopLevelCategories = props.get("nbTopLevelCategories");
      if (nbTopLevelCategories != null) {
        this.nbTopLevelCategories = ((Long) nbTopLevelCategories).intValue();
      }
    }

    private int nbTopLevelCategories = 0;
    private int nbCategories = 0;


    public int getNbTopLevelCategories() {
      return nbTopLevelCategories;
    }


    public void setNbTopLevelCategories(int nbTopLevelCategories) {
      this.nbTopLevelCategories = nbTopLevelCategories;
    }


    public int getNbCategories() {
      return nbCategories;
    }


    public void setNbCategories(int nbCategories) {
      this.nbCategories = nbCategories;
    }


    /**
     * Keys are optional and values must be valid decimal integers or parseInt throws
     * NumberFormatException.
     */
    public BuildCategoriesResult(Properties props) {
      String value = props.getProperty("nbCategories");
      if (value != null) {
        this.nbCategories = Integer.parseInt(value);
      }
      value = props.getProperty("nbTopLevelCategories");
      if (value != null) {
        this.nbTopLevelCategories = Integer.parseInt(value);
      }
    }


    @Override
    public JSONable fromJSON(Object json) {
      return new BuildCategoriesResult((JSONObject) json);
    }


    @Override
    public String toJSON() {
      JSONObject json = (JSONObject) toJSONObject();
      try {
        return json.serialize(false);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }


    /**
     * Writes the counts under the same keys both constructors read.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object toJSONObject() {
      JSONObject props = new JSONObject();
      props.put("nbCategories", nbCategories);
      props.put("nbTopLevelCategories", nbTopLevelCategories);
      return props;
    }


    @Override
    public String toString() {
      return "BuildCategoriesResult [nbTopLevelCategories=" + nbTopLevelCategories + ", nbCategories=" + nbCategories + "]";
    }

  }


  /**
   * Defaults: all four flags true and the flat category path separator a backslash.
   */
  class ImportCategoriesConfig implements JSONable {

    boolean includeForceInsOuts = true;
    boolean overwriteExistingCategories = true;
    boolean legacyFormat = true;
    char flatCatPathSeparator = '\\';
    boolean mergeDuplicates = true;

    private int iMaxDescriptorsInTaxonomy = CategoryBuilderAPI.DEFAULT_MAX_DESCRIPTORS_IN_TAXONOMY;

    public ImportCategoriesConfig() {
      super();
    }


    public boolean isIncludeForceInsOuts() {
      return includeForceInsOuts;
    }


    public void setIncludeForceInsOuts(boolean includeForceInsOuts) {
      this.includeForceInsOuts = includeForceInsOuts;
    }


    public boolean isMergeDuplicates() {
      return mergeDuplicates;
    }


    public void setMergeDuplicates(boolean mergeDuplicates) {
      this.mergeDuplicates = mergeDuplicates;
    }


    /**
     * overwriteExistingCategories must be present and boolean: the value is unboxed directly, so a
     * missing key throws NullPointerException. The other flags are optional.
     */
    public ImportCategoriesConfig(@SuppressWarnings("rawtypes") JSONObject props) {
      overwriteExistingCategories = (Boolean) props.get("overwriteExistingCategories");
      Object prop = props.get("legacyFormat");
      if (prop != null) {
        legacyFormat = (Boolean) prop;
      }

      prop = props.get("includeForceInsOuts");
      if (prop != null) {
        this.includeForceInsOuts = (Boolean) prop;
      }
      prop = props.get("mergeDuplicates");
      if (prop != null) {
        this.mergeDuplicates = (Boolean) prop;
      }
      Object flatCatPathSeparator = props.get("flatCatPathSeparator");
      if (flatCatPathSeparator != null) {
        String flatCatPathSeparatorString = (String) flatCatPathSeparator;
        // Only the first character is kept, so "::" yields ':' and an empty string throws
        // StringIndexOutOfBoundsException.
        this.flatCatPathSeparator = flatCatPathSeparatorString.charAt(0);
      }
      // Read unconditionally through JSONUtils.getInt, unlike the guarded boolean reads above.
      this.iMaxDescriptorsInTaxonomy = JSONUtils.getInt(props, "iMaxDescriptorsInTaxonomy");
    }


    public boolean isLegacyFormat() {
      return legacyFormat;
    }


    public void setLegacyFormat(boolean legacyFormat) {
      this.legacyFormat = legacyFormat;
    }


    public boolean isOverwriteExistingCategories() {
      return overwriteExistingCategories;
    }


    public void setOverwriteExistingCategories(boolean overwriteExistingCategories) {
      this.overwriteExistingCategories = overwriteExistingCategories;
    }


    public char getFlatCatPathSeparator() {
      return flatCatPathSeparator;
    }


    public void setFlatCatPathSeparator(char flatCatPathSeparator) {
      this.flatCatPathSeparator = flatCatPathSeparator;
    }


    public int getMaxDescriptorsInTaxonomy() {
      return iMaxDescriptorsInTaxonomy;
    }


    /**
     * Sets the max. number of descriptors allowed in the taxonomy.
     */
    public void setMaxDescriptorsInTaxonomy(int maxDescriptorsInTaxonomy) {
      this.iMaxDescriptorsInTaxonomy = maxDescriptorsInTaxonomy;
    }


    @Override
    public JSONable fromJSON(Object json) {
      return new ImportCategoriesConfig((JSONObject) json);
    }


    @Override
    public String toJSON() {
      JSONObject json = (JSONObject) toJSONObject();
      try {
        return json.serialize(false);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }


    @SuppressWarnings("unchecked")
    @Override
    public Object toJSONObject() {
      JSONObject props = new JSONObject();
      props.put("overwriteExistingCategories", overwriteExistingCategories);
      props.put("mergeDuplicates", mergeDuplicates);
      props.put("legacyFormat", legacyFormat);
      props.put("includeForceInsOuts", includeForceInsOuts);
      // Stored as a one-character string, which the JSON constructor turns back into a char with
      // charAt(0).
      props.put("flatCatPathSeparator", Character.toString(flatCatPathSeparator));
      props.put("iMaxDescriptorsInTaxonomy", iMaxDescriptorsInTaxonomy);
      return props;
    }

  }


  /**
   * Defaults: term model MAXIMAL, format v17_18, synonym rules exported, pseudo-terms not
   * exported, each save threshold 20000 and force ins/outs included.
   */
  class ExportCategoriesConfig implements JSONable {
    public static final String EXPORTED_SPSSML_FILE_NAME = "ExportedSPSSML";

    public enum SPSSMLVersion {
      v17,
      v17_18,
      v17_18_flatCats,
      v18
    };

    public enum TermModel {
      NONE,
      MINIMAL,
      MAXIMAL,
      AUTO
    }

    private TermModel termModel = TermModel.MAXIMAL;


    private SPSSMLVersion spssmlVersion = SPSSMLVersion.v17_18;

    /**
     * user-specified location of the saved file
     */
    private String saveFileDir = null;

    public enum PseudoTermHandling {
      NONE,
      // we export pseudo-terms also as terms
      EXPORT_AS_TERMS,
      // we export pseudo-terms also as pseudo-terms
      EXPORT_AS_PSEUDOTERMS
    }

    public enum SynoRuleHandling {
      NONE,
      EXPORT_AS_SYNO_RULES
    }

    private SynoRuleHandling synoRuleHandling = SynoRuleHandling.EXPORT_AS_SYNO_RULES;
    private PseudoTermHandling pseudoTermHandling = PseudoTermHandling.NONE;
    private int saveThreshold_maxNbCategories = 20000;
    private int saveThreshold_maxNbDescriptors = 20000;
    private int saveThreshold_maxNbTerms = 20000;
    private boolean includeForceInsOuts = true;

    /**
     * Optional and null by default; neither toJSONObject nor toProperties writes it.
     */
    private String descriptor = null; // optional descriptor

    public ExportCategoriesConfig() {
      super();
    }


    public String getDescriptor() {
      return descriptor;
    }


    public void setDescriptor(String descriptor) {
      this.descriptor = descriptor;
    }


    public TermModel getTermModel() {
      return termModel;
    }


    public void setTermModel(TermModel termModel) {
      this.termModel = termModel;
    }


    public SynoRuleHandling getSynoRuleHandling() {
      return synoRuleHandling;
    }


    public void setSynoRuleHandling(SynoRuleHandling synoRuleHandling) {
      this.synoRuleHandling = synoRuleHandling;
    }


    public PseudoTermHandling getPseudoTermHandling() {
      return pseudoTermHandling;
    }


    public boolean isIncludeForceInsOuts() {
      return includeForceInsOuts;
    }


    public void setIncludeForceInsOuts(boolean includeForceInsOuts) {
      this.includeForceInsOuts = includeForceInsOuts;
    }


    public void setPseudoTermHandling(PseudoTermHandling pseudoTermHandling) {
      this.pseudoTermHandling = pseudoTermHandling;
    }


    public int getSaveThreshold_maxNbCategories() {
      return saveThreshold_maxNbCategories;
    }


    public void setSaveThreshold_maxNbCategories(int saveThreshold_maxNbCategories) {
      this.saveThreshold_maxNbCategories = saveThreshold_maxNbCategories;
    }


    public int getSaveThreshold_maxNbDescriptors() {
      return saveThreshold_maxNbDescriptors;
    }


    public void setSaveThreshold_maxNbDescriptors(int saveThreshold_maxNbDescriptors) {
      this.saveThreshold_maxNbDescriptors = saveThreshold_maxNbDescriptors;
    }


    public int getSaveThreshold_maxNbTerms() {
      return saveThreshold_maxNbTerms;
    }


    public void setSaveThreshold_maxNbTerms(int saveThreshold_maxNbTerms) {
      this.saveThreshold_maxNbTerms = saveThreshold_maxNbTerms;
    }


    public SPSSMLVersion getSPSSMLVersion() {
      return spssmlVersion;
    }


    /**
     * True for every version except v18.
     */
    public boolean isLegacyFormat() {
      return spssmlVersion == SPSSMLVersion.v17 || spssmlVersion == SPSSMLVersion.v17_18 || spssmlVersion == SPSSMLVersion.v17_18_flatCats;
    }


    public boolean isFlatCatsFormat() {
      return spssmlVersion == SPSSMLVersion.v17_18_flatCats;
    }


    /**
     * Selecting the flat-category format also makes isLegacyFormat true, since v17_18_flatCats is
     * one of the legacy versions.
     */
    public void setFlatCatsFormat() {
      this.spssmlVersion = SPSSMLVersion.v17_18_flatCats;
    }


    public void setSPSSMLVersion(SPSSMLVersion spssmlVersion) {
      this.spssmlVersion = spssmlVersion;
    }


    public void setSaveFileDir(String saveFileDir) {
      this.saveFileDir = saveFileDir;
    }


    public String getSaveFileDir() {
      return saveFileDir;
    }


    /**
     * termModel, spssmlVersion and pseudoTermHandling must be present, since valueOf(null) throws
     * NullPointerException. includeForceInsOuts is read as a string, matching toJSONObject, and
     * parseBoolean turns a missing key into false.
     */
    public ExportCategoriesConfig(@SuppressWarnings("rawtypes") JSONObject props) {
      this.termModel = TermModel.valueOf((String) props.get("termModel"));
      this.spssmlVersion = SPSSMLVersion.valueOf((String) props.get("spssmlVersion"));
      this.includeForceInsOuts = Boolean.parseBoolean((String) props.get("includeForceInsOuts"));
      // The JSON key is "saveFilePath" while the field is saveFileDir; toJSONObject and
      // toProperties use the same key.
      this.saveFileDir = (String) props.get("saveFilePath");
      this.pseudoTermHandling = PseudoTermHandling.valueOf((String) (props.get("pseudoTermHandling")));
    }


    /**
     * Every key is optional; an absent one keeps the field initialiser, and enum names must match
     * exactly or valueOf throws.
     */
    public ExportCategoriesConfig(Properties props) {
      String value = props.getProperty("language");
      value = props.getProperty("spssmlVersion");
      if (value != null) {
        this.spssmlVersion = SPSSMLVersion.valueOf(value);
      }
      value = props.getProperty("includeForceInsOuts");
      if (value != null) {
        this.includeForceInsOuts = Boolean.parseBoolean(value);
      }
      value = props.getProperty("saveFilePath");
      if (value != null) {
        this.saveFileDir = value;
      }
      value = props.getProperty("pseudoTermHandling");
      if (value != null) {
        this.pseudoTermHandling = PseudoTermHandling.valueOf(value);
      }
      value = props.getProperty("termModel");
      if (value != null) {
        this.termModel = TermModel.valueOf(value);
      }
    }


    @Override
    public JSONable fromJSON(Object json) {
      return new ExportCategoriesConfig((JSONObject) json);
    }


    @Override
    public String toJSON() {
      JSONObject json = (JSONObject) toJSONObject();
      try {
        return json.serialize(false);
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }


    @SuppressWarnings("unchecked")
    @Override
    public Object toJSONObject() {
      // includeForceInsOuts is written as the text "true" or "false" because the JSON constructor
      // parses it from a string.
      JSONObject props = new JSONObject();
      props.put("spssmlVersion", spssmlVersion.toString());
      props.put("includeForceInsOuts", Boolean.toString(includeForceInsOuts));
      props.put("saveFilePath", saveFileDir);
      props.put("pseudoTermHandling", pseudoTermHandling.toString());
      props.put("termModel", termModel.toString());
      return props;
    }


    /**
     * saveFilePath is written only when set because Properties rejects null values; the thresholds
     * and synonym rule handling are not written.
     */
    public Properties toProperties() {
      Properties props = new Properties();
      props.setProperty("spssmlVersion", spssmlVersion.toString());
      props.put("includeForceInsOuts", Boolean.toString(includeForceInsOuts));
      if (saveFileDir != null) {
        props.setProperty("saveFilePath", saveFileDir);
      }
      props.setProperty("pseudoTermHandling", pseudoTermHandling.toString());
      props.setProperty("termModel", termModel.toString());
      return props;
    }
  }

}

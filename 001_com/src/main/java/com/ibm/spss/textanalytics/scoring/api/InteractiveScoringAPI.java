package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public interface InteractiveScoringAPI {

	/**
	 * Configuration for category scoring.
	 *
	 */
	public static class ScoreConfig extends CategoryBuilderAPI.ExportCategoriesConfig implements JSONable {
		/**
		 * Calculates the relevance score on the score categories results provided
		 */
		private boolean calculateRelevance = false;
		
		/**
		 * Reset the document store before indexing
		 */
		private boolean resetIndexing = true;
		
		/**
		 * only calculate nbDocuments, nbDocumentsUncategorized and nbDocumentsWithoutExtractedConcepts
		 */
		private boolean documentStatisticsOnly = false;
		
		/**
		 * The languages of the extraction resources used to extract the concepts 
		 * used to score the categories.
		 */		
		private String[] moduleLanguages = {"en"};
		
		public ScoreConfig() {
			super();
		}
		
		public ScoreConfig(JSONObject obj) {
			super(obj);
			JSONArray moduleLanguages = (JSONArray) obj.get("moduleLanguages");
			if (moduleLanguages != null) {
				this.moduleLanguages = new String[moduleLanguages.size()];
				for (int i=0;i<moduleLanguages.size();i++) {
					this.moduleLanguages[i] = (String) moduleLanguages.get(i);					
				}
			}
			String value = (String) obj.get("calculateRelevance");
			if (value != null) {
				calculateRelevance = Boolean.parseBoolean(value);
			}
			value = (String) obj.get("resetIndexing");
			if (value != null) {
				resetIndexing = Boolean.parseBoolean(value);
			}
			value = (String) obj.get("documentStatisticsOnly");
			if (value != null) {
				documentStatisticsOnly = Boolean.parseBoolean(value);
			}
		}
		
		public Properties toProperties() {
			Properties props = super.toProperties();
			props.put("calculateRelevance", Boolean.toString(calculateRelevance));
			props.put("resetIndexing", Boolean.toString(resetIndexing));
			props.put("documentStatisticsOnly", Boolean.toString(documentStatisticsOnly));
			StringBuilder sb = new StringBuilder();
			for (int i = 0 ; i < moduleLanguages.length ; i++){
				if (i > 0) {
					sb.append(',');
				}
				sb.append(moduleLanguages[i]);
			}
			props.put("moduleLanguages",  sb.toString());
			return props;
		}
		
		@Override
		public JSONable fromJSON(Object json) {
			return new ScoreConfig((JSONObject) json);
		}

		@Override
		public String toJSON() {
			boolean formatted = false; // unformatted
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		}
		
		@Override
		public Object toJSONObject() {
			JSONObject json = (JSONObject) super.toJSONObject();
			JSONArray array;
			
			array = new JSONArray();
			json.put("moduleLanguages", array);
			for (int i = 0 ; i < moduleLanguages.length ; i++){
				array.add(moduleLanguages[i]);
			}
			json.put("calculateRelevance", Boolean.toString(calculateRelevance));
			json.put("resetIndexing", Boolean.toString(resetIndexing));
			json.put("documentStatisticsOnly", Boolean.toString(documentStatisticsOnly));			
			return json;
		}
		
		public void setModuleLanguages(String[] langCodes) {
			this.moduleLanguages = langCodes;
		}
		
		public String[] getModuleLanguages() {
			return moduleLanguages;
		}

		public boolean isCalculateRelevance() {
			return calculateRelevance;
		}

		public void setCalculateRelevance(boolean calculateRelevance) {
			this.calculateRelevance = calculateRelevance;
		}

		public boolean isResetIndexing() {
			return resetIndexing;
		}

		public void setResetIndexing(boolean resetIndexing) {
			this.resetIndexing = resetIndexing;
		}

		public boolean isDocumentStatisticsOnly() {
			return documentStatisticsOnly;
		}

		public void setDocumentStatisticsOnly(boolean documentStatisticsOnly) {
			this.documentStatisticsOnly = documentStatisticsOnly;
		}
	}
	
	/**
	 * ScoreCategoriesResult
	 * 
	 *         Provides statistics information about the scored documents
	 */	
	public static class ScoreCategoriesResult implements JSONable {
		/**
		 * Number of documents that have been scored
		 */
		int nbDocuments = 0;
		int nbEmptyDocuments = 0;
		/**
		 * Number of documents which have not been assigned to any category
		 */
		int nbDocumentsUncategorized = 0;
		/**
		 * Produces the number of documents that were not assigned to any
		 * category due to the fact that the indexer did not retrieve any key
		 * concept.
		 */
		int nbDocumentsWithoutExtractedConcepts = 0;
		
		
		
		public ScoreCategoriesResult() {
			super();
		}

		public ScoreCategoriesResult(JSONObject obj) {
			Object nbDocuments = obj.get("nbDocuments");
			if (nbDocuments != null) {
				this.nbDocuments = ((Long) nbDocuments).intValue();
			}
			Object nbEmptyDocuments = obj.get("nbEmptyDocuments");
			if (nbEmptyDocuments != null) {
				this.nbEmptyDocuments = ((Long)nbEmptyDocuments).intValue();
			}
			Object nbDocumentsUncategorized = obj.get("nbDocumentsUncategorized");
			if (nbDocumentsUncategorized != null) {
				this.nbDocumentsUncategorized = ((Long) nbDocumentsUncategorized).intValue();
			}
			Object nbDocumentsWithoutExtractedConcepts = obj.get("nbDocumentsWithoutExtractedConcepts");
			if (nbDocumentsWithoutExtractedConcepts != null) {
				this.nbDocumentsWithoutExtractedConcepts = ((Long) nbDocumentsWithoutExtractedConcepts).intValue();
			}
		}
		
		public int getNbDocuments() {
			return nbDocuments;
		}
		
		public int getNbEmptyDocuments() {
			return nbEmptyDocuments;
		}
		
		public void setNbEmptyDocuments(int nbEmptyDocuments) {
			this.nbEmptyDocuments = nbEmptyDocuments;
		}

		public int getNbDocumentsUncategorized() {
			return nbDocumentsUncategorized;
		}

		public int getNbDocumentsWithoutExtractedConcepts() {
			return nbDocumentsWithoutExtractedConcepts;
		}

		@Override
		public JSONable fromJSON(Object json) {
			return new ScoreCategoriesResult((JSONObject) json);
		}

		@Override
		public String toJSON() {
			boolean formatted = false; // unformatted
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public Object toJSONObject() {
			JSONObject json = new JSONObject();
			json.put("nbDocumentsUncategorized", nbDocumentsUncategorized);
			json.put("nbDocumentsWithoutExtractedConcepts", nbDocumentsWithoutExtractedConcepts);
			json.put("nbDocuments", nbDocuments);
			json.put("nbEmptyDocuments", nbEmptyDocuments);
			return json;
		}
	}

	public static class CatScoreInfo implements JSONable {
		
		protected String catId = null;
		protected String	catName = "";
		protected int		nbMatches = 0;
		protected int		nbMatchesR = 0;

		public CatScoreInfo() {
			super();
		}
		
		public String getId() {
			return catId;
		}
		
		public String getName() {
			return catName;
		}
		
		public int getNbMatches() {
			return nbMatches;
		}
		
		public int getNbMatchesR() {
			return nbMatchesR;
		}
		
		public CatScoreInfo(JSONObject obj) {
			Object nbMatches = obj.get("nbMatches");
			if (nbMatches != null) {
				this.nbMatches = ((Long) nbMatches).intValue();
			}
			Object nbMatchesR = obj.get("nbMatchesR");
			if (nbMatchesR != null) {
				this.nbMatchesR = ((Long) nbMatchesR).intValue();
			}
			Object catId = obj.get("catId");
			if (catId != null) {
				this.catId = (String) catId;
			}
			Object catName = obj.get("catName");
			if (catName != null) {
				this.catName = (String) catName;
			}
		}
		
		@Override
		public JSONable fromJSON(Object json) {
			return new CatScoreInfoTree((JSONObject) json);
		}

		@Override
		public String toJSON() {
			boolean formatted = false; // unformatted
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public Object toJSONObject() {
			JSONObject json = new JSONObject();
			if (catId != null) {
				json.put("catId", catId);
			}
			json.put("catName", catName);
			json.put("nbMatches", nbMatches);
			json.put("nbMatchesR", nbMatchesR);
			return json;
		}
	}
	
	public static class CatScoreInfoTree extends CatScoreInfo {
		
		List<Integer> nbDescriptorMatches = null;
		List<String> descriptors = null;
		List<CatScoreInfoTree> subcats = null;

		@Override
		public String toString() {
			return "CatScoreInfoTreeImpl [nbMatches=" + nbMatches + ", nbMatchesR=" + nbMatchesR + ", nbDescriptorMatches=" + nbDescriptorMatches + ", catId=" + catId
					+ ", catName=" + catName + ", descriptors=" + descriptors + ", subcats=" + subcats + "]";
		}
		
		public CatScoreInfoTree() {
			super();
		}
		
		public CatScoreInfoTree(JSONObject obj) {
			super(obj);
			JSONArray nbDescriptorMatches = (JSONArray) obj.get("nbDescriptorMatches");
			if (nbDescriptorMatches != null) {
				for (Object nbDescriptors : nbDescriptorMatches) {
					addDescriptorNbMatches(((Long) nbDescriptors).intValue());
				}
			}
			JSONArray descriptors = (JSONArray) obj.get("descriptors");
			if (descriptors != null) {
				for (Object descriptor : descriptors) {
					addDescriptor((String) descriptor);
				}
			}
			JSONArray subcats = (JSONArray) obj.get("subcats");
			if (subcats != null) {
				for (Object child : subcats) {
					CatScoreInfoTree subcat = new CatScoreInfoTree((JSONObject) child);
					addSubcat(subcat);
				}
			}
		}
		
		/**
		 * @return The descriptors of this category.
		 */
		public List<String> getDescriptors() {
			return (descriptors == null) ? Collections.<String>emptyList() : descriptors;
		}
		
		public void addDescriptor(String descriptor) {
			if (descriptors == null) {
				descriptors = new ArrayList<String>();
			}
			descriptors.add(descriptor);
		}
		
		/**
		 * @param descriptors the descriptors to set
		 */
		public void setDescriptors(List<String> descriptors) {
			this.descriptors = descriptors;
		}

		/**
		 * @return The subcategories of this category.
		 */
		public List<? extends CatScoreInfoTree> getSubcats() {
			return (subcats == null) ? Collections.<CatScoreInfoTree>emptyList(): subcats;
		}
		
		public boolean addSubcat(CatScoreInfoTree subcat) {
			if (subcats == null) {
				subcats = new ArrayList<CatScoreInfoTree>();
			}
			return subcats.add(subcat);
		}
		
		/**
		 * @return The nbDescriptorMatches of this category.
		 */
		public List<Integer> getDescriptorNbMatches() {
			return (nbDescriptorMatches == null) ? Collections.<Integer>emptyList() : nbDescriptorMatches;
		}
		
		public void addDescriptorNbMatches(int nbDescriptorMatch) {
			if (nbDescriptorMatches == null) {
				nbDescriptorMatches = new ArrayList<Integer>();
			}
			nbDescriptorMatches.add(nbDescriptorMatch);
		}
		
		@Override
		public JSONable fromJSON(Object json) {
			return new CatScoreInfoTree((JSONObject)json);
		}

		@Override
		public String toJSON() {
			boolean formatted = false; // unformatted
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public Object toJSONObject() {
			JSONObject json = (JSONObject) super.toJSONObject();
			JSONArray array;
			array = new JSONArray();
			json.put("descriptors", array);
			for (String descriptor : getDescriptors()) {
				array.add(descriptor);
			}
			array = new JSONArray();
			json.put("nbDescriptorMatches", array);
			for (Integer nbDescriptorMatch : getDescriptorNbMatches()) {
				array.add(nbDescriptorMatch);
			}
			if (!getSubcats().isEmpty()) {
				array = new JSONArray();
				json.put("subcats", array);
				for (CatScoreInfoTree subcat : getSubcats()) {
					array.add(subcat.toJSONObject());
				}
			}
			return json;
		}

	}
	
	
	public class CategoryWebTableSortConfig implements JSONable {

		/**
		 * Available values of the field used to sort category web table rows.
		 */
		public enum SortFieldParamValue {
			nbSharedDocs,
			category1,
			category2, 
			NONE
		};

		/**
		 * Available values of the order used to sort category web table rows.
		 */
		public enum SortOrderParamValue {
			ascending,
			descending
		};

		/**
		 * The field used to sort category web matrix rows.
		 */
		SortFieldParamValue sortField = SortFieldParamValue.nbSharedDocs;
		/**
		 * The order used to sort category web matrix rows.
		 */
		SortOrderParamValue sortOrder = SortOrderParamValue.descending;

		public CategoryWebTableSortConfig() {
			super();
		}
		
		public CategoryWebTableSortConfig(JSONObject obj) {
			Object sortField = obj.get("sortField");
			if (sortField != null) {
				this.sortField =  SortFieldParamValue.valueOf((String)sortField);
			}
			Object sortOrder = obj.get("sortOrder");
			if (sortOrder != null) {
				this.sortOrder =  SortOrderParamValue.valueOf((String)sortOrder);
			}
		}
		
		public CategoryWebTableSortConfig(Properties props) {
			String value = props.getProperty("sortField");
			if(value != null) {
				sortField = SortFieldParamValue.valueOf(value);
			}
			value = props.getProperty("sortOrder");
			if (value != null) {
				sortOrder = SortOrderParamValue.valueOf(value);
			}
		}
		
		CategoryWebTableSortConfig(CategoryWebTableSortConfig config) {
			this.sortField = config.sortField;
			this.sortOrder = config.sortOrder;
		}

		public Properties toProperties() {
			Properties props = new Properties();
			props.setProperty("sortField", this.sortField.toString());
			props.setProperty("sortOrder", this.sortOrder.toString());
			return props;
		}

		@Override
		public JSONable fromJSON(Object json) {
			return new CategoryWebTableSortConfig((JSONObject) json);
		}

		@Override
		public Object toJSONObject() {
			JSONObject obj = new JSONObject();
			obj.put("sortField", this.sortField.toString());
			obj.put("sortOrder", this.sortOrder.toString());
			return obj;
		}

		@Override
		public String toJSON() {
			boolean formatted = false; // unformatted
			try {
				JSONObject obj = (JSONObject) toJSONObject();
				return obj.serialize(formatted);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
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
	 * Scores the category trees loaded by the category builder over the uploaded document set.
	 * @return the number of documents in the corpus and statistics relative to their scoring results.
	 * @throws InteractiveScoringAPIException
	 */
	public ScoreCategoriesResult scoreCategories(String indexingSession,
			ScoreConfig scoreConfig, String modelId) throws InteractiveScoringAPIException;

	/**
	 * Get the number of documents that were scored.
	 */
	public int getNbDocuments();
	
	/**
	 * Computes the category score statistics (document hits including and excluding descendants)
	 * for the given categories.
	 * @param modelId The model identifier
	 * @param categoryIds a collection of category identifiers
	 * @return a list of category scoring information objects.
	 * The i'th object of the list corresponds to the i'th category id of the collection. 
	 * @throws InteractiveScoringAPIException
	 */
	List<CatScoreInfoTree> getCategoryScoresFromIds(String modelId, Collection<String> categoryIds) throws InteractiveScoringAPIException;

	/**
	 * Computes the category score statistics (document hits including and excluding descendants)
	 * for the given category trees.
	 * @param modelId The model identifier
	 * @param categoryTrees a list of category trees as computed by the category builder
	 * @return a list of category scoring information objects.
	 * The i'th object of the list corresponds to the i'th category tree. 
	 * @throws InteractiveScoringAPIException
	 */
	List<CatScoreInfoTree> getCategoryScoresFromTrees(String modelId, List<CategoryInfo> categoryTrees) throws InteractiveScoringAPIException;


	/**
	 * Computes the category web information object for the category pairs
	 * built from the outer product of categoryIds with itself.
	 * This is computed only for pairs for which the category identifier of the first member of the pair is 
	 * lexicographically smaller than the category identifier of the second member, and only for pairs for which 
	 * both category identifiers are in the parameter categoryIds.
	 * @param modelId The model identifier
	 * @param sortConfig Sort configuration for paging
	 * @param categoryIds The identifiers of the category whose category web information is requested
	 * @param pageSize The required page size
	 * @param pageNumber The required page number. Page numbers start at zero.
	 * @return A page of category web information objects for the object pairs in the requested page.
	 * @throws InteractiveScoringAPIException
	 */
	PagedResult<CategoryWebTableRow> getCategoryWebInfoForCategories(String modelId,
			CategoryWebTableSortConfig sortConfig, List<String> categoryIds, int pageSize,
			int pageNumber) throws InteractiveScoringAPIException;


	/**
	 * Computes the category web information object for the descriptor/category pairs from the
	 * descriptorIds outer products with categoryId.
	 * @param modelId The model identifier
	 * @param sortConfig Sort configuration for paging
	 * @param categoryId The category id
	 * @param descriptorIds The identifiers of the descriptors whose category web information is requested
	 * @param pageSize The required page size
	 * @param pageNumber The required page number. Page numbers start at zero.
	 * @return A page of descriptor/category web information objects for the descriptor/category pairs in the requested page.
	 * @throws InteractiveScoringAPIException
	 */
	PagedResult<CategoryWebTableRow> getCategoryWebInfoForDescriptors(String modelId,
			CategoryWebTableSortConfig sortConfig, String categoryId, List<String> descriptorIds,
			int pageSize, int pageNumber) throws InteractiveScoringAPIException;
}

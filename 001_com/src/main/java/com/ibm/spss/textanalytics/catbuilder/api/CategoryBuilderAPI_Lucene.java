package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Doc_DocId;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryStoreUIDGenerator;
import com.ibm.spss.textanalytics.catbuilder.TestRuleResult;
import com.ibm.spss.textanalytics.catbuilder.frequency.CategoryBuilder_byFrequency;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuilder_MR;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryImportSPSSMLHandler;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryStoreTools;
import com.ibm.spss.textanalytics.catbuilder.mr.Category_MR;
import com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder;
import com.ibm.spss.textanalytics.catbuilder.similarity.CategoryBuilder_bySimilarity;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorsMode;
import com.ibm.spss.textanalytics.category.RulesParser;
import com.ibm.spss.textanalytics.docflag.DocFlagAPI;
import com.ibm.spss.textanalytics.docflag.DocFlagWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.NbDocStats;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReader;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.MapUtils;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDocBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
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
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;

/**
 * Category API backed by Lucene.
 * Implements the CategoryBuilderAPI: getting, editing, creating and building categories.
 */
public class CategoryBuilderAPI_Lucene extends CategoryStoreTools implements CategoryBuilderAPI
{
    private static final Logger logger = LogManager.getLogger (CategoryBuilderAPI_Lucene.class.getName ());

	/**
	 * Has a fast path for callers that only need counts: when the config asks for no descriptors,
	 * ids, subcats, annotations, codes or parent id and has no sort, it answers from index
	 * statistics without loading the root tree. Any other config falls through to a full
	 * getCategory on "__ROOT__".
	 */
	public CategoryInfo getRootCategory (String repository, GetCategoriesConfig config) throws CategoryAPIException
	{
		if (!config.showDescriptors() && !config.showNbDescriptors() && !config.showNbDescriptorsR() &&
            !config.showSubcats()     && !config.showSubcatIds()      && !config.showId() && !config.showNbAnnotationsR() && !config.showParentId() && !config.showNbCodesR() &&
			config.sortField == CategorySortConfig.SortFieldParamValue.NONE)
		{
		    // The bare category starts with both subcategory counts at zero, and that is what a
		    // caller gets when no index exists or the store holds only the root.
		    CategoryInfo cat = new CategoryInfo ();
		    cat.setNbSubcats(0);
		    cat.setNbSubcatsR(0);
            try
            {
                if (!categoryStoreIndexExists (repository))
                {
                    return cat;
                }
                
            	createReader (repository);
				int nbCategories = indexReader.getNbCategories();
				// getNbCategories includes the root itself, so a count of 0 or 1 means there is no
				// user category.
				if (nbCategories <= 1)
				{
				    return cat;
				}
				int nbSubcatsR = nbCategories - 1; // Do not count the root category itself
				cat.setNbSubcatsR(nbSubcatsR);
				// For example a store with root plus one category gives nbCategories 2, so
				// nbSubcatsR is 1 and the one category must be top level, which skips the
				// top-level count query.
				if (nbSubcatsR==1)
				{
				    // Only one top level category exists: the total number is also 1
					cat.setNbSubcats(1);
					return cat;
				}
				// With two or more categories some may be nested, so the number of direct children
				// of the root is asked from the index separately; for root plus A with child B
				// this gives 1 while nbSubcatsR is 2.
				int nbTopLevelCats = indexReader.getNbTopLevelCategories_v2();
				cat.setNbSubcats(nbTopLevelCats);
            	close();
            }
			catch (StorageException e)
			{
				error ("Cannot get category statistics " + e.getMessage(), e);
			}

			return cat;
		}

		return getCategory (repository, "__ROOT__", config); // The root category
	}


	/**
	 * Loads one category with its subtree down to the depth the config allows, starting at depth
	 * 0. The repository is stored into the caller's config, because later steps read it from
	 * there. Returns null when the index does not exist.
	 */
	public CategoryInfo getCategory (String repository, String catUID, GetCategoriesConfig config) throws CategoryAPIException
	{
		CategoryInfo cat = null;
		try
		{
		    config.setRepository (repository);
            if (!categoryStoreIndexExists (repository))
            {
                return cat;
            }
            
            createReader (repository);
			
			cat = categoryTreeContents (catUID, config, 0);
		}
		catch (StorageException e)
		{
			error ("Cannot retrieve category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			// Both readers are closed here because categoryTreeContents may use the document match
			// reader besides the category index reader.
			close();
            closeDocumentMatchReader();
		}

        // Concept types are attached after the readers are closed; the single category is wrapped
        // in a one-element list because addTypesForDescriptors works on lists.
        if (config.showConceptTypes)
        {
            List<CategoryInfo> cats = new ArrayList<CategoryInfo>(1);
            cats.add (cat);
            addTypesForDescriptors (repository, cats);
        }
		
		return cat;
	}


	/**
	 * Top-level categories are the direct children of the root, so this reuses the subcategory
	 * pager with "__ROOT__" as parent.
	 */
	public PagedResult<CategoryInfo> getCategories (String repository, GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException
	{
	    // We do not have category paths, so we can just go the subcategories of root
	    config.setRepository (repository);
	    
	    return getSubcategories (repository, "__ROOT__", config, _pageNum, _perPage);
	}


	/**
	 * Loads the given categories, each with its subtree, and returns one page of them. The total
	 * in the result is the number of ids given, not the number found.
	 */
	public PagedResult<CategoryInfo> getCategories (String repository, List<String> catUIDs, GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException
	{
        config.setRepository (repository);

        List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
        PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(catUIDs.size(), _perPage, _pageNum, PagedResult.lastPageNum(_perPage, catUIDs.size()));
        result.setList (categories);

        // setUpSorting returns null when no sort field is set; doSort then selects the simple
        // positional paging below.
        ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting(config);
        boolean doSort = topCats != null;

        try
        {
            if (!categoryStoreIndexExists (repository))
            {
                return result;
            }
            
            createReader (repository);

            // For page 3 with 10 per page, indexOfFirstItem is 20 and maxItems is 30, so positions
            // 20 to 29 are returned.
            int maxItems = _perPage * _pageNum;
            int indexOfFirstItem = (_pageNum-1) * _perPage;
            if (catUIDs==null || catUIDs.isEmpty())
            {
                return result;
            }
            for (int i=0; i<catUIDs.size(); i++)
            {
                String catUID = catUIDs.get (i);

                // Without sorting an id's position decides whether it is on the page, so ids
                // before the page are skipped unloaded and the loop stops after the page; with
                // sorting every id must be loaded, because its rank is known only after comparing.
                if (!doSort)
                {
                    if (i < indexOfFirstItem)
                    {
                        continue;
                    }
                    else
                    if (i >= maxItems)
                    {
                        break;
                    }
                }

                CategoryInfo cat = categoryTreeContents (catUID, config, 0); // Current depth level: top level
                if (doSort)
                {
                    // handleSort keeps only the best maxItems categories seen so far, which is all
                    // a page up to maxItems can need.
                    handleSort(topCats, cat, i, maxItems);
                }
                else
                {
                	categories.add (cat);
                }
            }

            if (doSort)
            {
                // The sorted set holds at most maxItems entries; dropping the first
                // indexOfFirstItem of them leaves the requested page, for example entries 21 to 30
                // for page 3 of 10.
                int k = 0;
                for (AbstractCategory topCat : topCats)
                {
                    if (++k > indexOfFirstItem)
                    {
                        categories.add ((CategoryInfo)topCat);
                    }
                }
            }

            if (config.showConceptTypes)
            {
                addTypesForDescriptors (repository, categories);
            }
        }
        catch (StorageException e)
        {
            error ("Cannot retrieve categories: " + e.getMessage(), e);
        }
        finally
        {
            close();
        }

        return result;

	}

    /**
     * Pages through the given ids and loads each category with indexReader.getCategory only,
     * without subtree contents, sorting or concept types. The result carries 0 as its total, while
     * its last-page number comes from the number of ids.
     */
    public PagedResult<CategoryInfo> getCategoriesLite (String repository, List<String> catUIDs,int _pageNum, int _perPage) throws CategoryAPIException
    {
        List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
        PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, catUIDs.size()));
        result.setList (categories);

        try
        {
            if (!categoryStoreIndexExists (repository))
            {
                return result;
            }
            
            createReader (repository);

            int maxItems = _perPage * _pageNum;
            int indexOfFirstItem = (_pageNum-1) * _perPage;
            if (catUIDs==null || catUIDs.isEmpty())
            {
                return result;
            }
            for (int i=0; i<catUIDs.size(); i++)
            {
                if (i < indexOfFirstItem)
                {
                    continue;
                }
                else
                if (i >= maxItems)
                {
                    break;
                }
                String catUID = catUIDs.get (i);
                CategoryInfo cat = indexReader.getCategory (catUID);

                categories.add (cat);
            }
        }
        catch (StorageException e)
        {
            error ("Cannot retrieve categories: " + e.getMessage(), e);
        }
        finally
        {
            close();
        }

        return result;

    }

    

    /**
     * Builds the container for sorted paging, or returns null when the sort field is null or NONE.
     * Sorting by nbDescriptorsR turns on showNbDescriptorsR in the caller's config so that the
     * counts the comparator reads are filled in. A descending order wraps the comparator with
     * Collections.reverseOrder. The set treats categories that compare equal as one element, so
     * two categories tied on the sort key are stored once.
     */
    private ConcurrentSkipListSet<AbstractCategory> setUpSorting(GetCategoriesConfig config)
    {
        CategorySortConfig.SortFieldParamValue sortField = config.getSortField();
        CategorySortConfig.SortOrderParamValue sortOrder = config.getSortOrder();

        if (config.getSortField() == CategorySortConfig.SortFieldParamValue.nbDescriptorsR)
        {
            config.setShowNbDescriptorsR (true);
        }

        ConcurrentSkipListSet<AbstractCategory> topCats = null;
        Comparator<AbstractCategory> comparator = AbstractCategory.BY_NAME;
        if (sortField != null && sortField != CategorySortConfig.SortFieldParamValue.NONE) 
        {
            comparator = getSortFieldComparator(sortField);
            if (sortOrder == CategorySortConfig.SortOrderParamValue.descending)
            {
                comparator = Collections.reverseOrder(comparator);
            }
            topCats = new ConcurrentSkipListSet<AbstractCategory>(comparator);
        }
        return topCats;
    }

    /**
     * Maps each supported sort field to a static comparator of AbstractCategory; any other value,
     * including NONE, throws UnsupportedOperationException, which setUpSorting avoids by filtering
     * NONE before calling.
     */
    private Comparator<AbstractCategory> getSortFieldComparator(CategorySortConfig.SortFieldParamValue sortField)
    {
        Comparator<AbstractCategory> comparator = null;
        switch (sortField)
        {
            case name: comparator = AbstractCategory.BY_NAME;
                       break;
            case nbDescriptorsR: comparator = AbstractCategory.BY_NB_DESCRIPTORS_R;
                       break;
            case nbDescriptorsGenR: comparator = AbstractCategory.BY_NB_DESCRIPTORS_GEN_R;
                       break;
            case code:   comparator = AbstractCategory.BY_CODE;
                       break;
            case nbDocs:   comparator = AbstractCategory.BY_NB_DOCS;
                       break;
            case nbDocsR:   comparator = AbstractCategory.BY_NB_DOCSR;
                       break;
            default: throw new UnsupportedOperationException();
        }
        return comparator;
    }

    /**
     * Searches one index field for a form, anchored as config.searchAnchor asks, and returns a
     * page of matching categories with highlighted match fragments. The initial empty result is
     * what is returned when the index does not exist.
     */
    public PagedResult<CategoryInfo> searchCategories(String repository, SearchCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException
    {
        PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, 0));

        try
        {
            if (!categoryStoreIndexExists (repository))
            {
                return result;
            }
            
            createReader (repository);

            assert config.searchField != null;
            // The field defaults to "name", so any searchField value not listed in the switch
            // searches by name.
            String field = "name";
            switch (config.searchField)
            {
                case name: field = "name";  break;
                case descriptors:  field = "descriptors";  break;
                case annotation:  field = "annotation";  break;
                case label: field = "label";  break;
                case code: field = "code";  break;
                default: break;
            }
            Query q = LuceneUtils.makeAnchoredQuery (config.searchForm, config.searchAnchor, field);

            boolean showMatches = true;
            // Highlighting is on for every search; pagedQuery adds the best fragments of the
            // searched field to each category as matches.
            result = pagedQuery (q, showMatches, config, _pageNum, _perPage, field);

        }
        catch (StorageException e)
        {
            error ("Cannot retrieve categories: " + e.getMessage(), e);
        }
        finally
        {
            close();
        }

        return result;
    }


	/**
	 * Returns the direct subcategory ids of one category, or an empty list when the index or the
	 * category is missing. Storage failures here are only logged, not passed to error(...), so the
	 * caller also gets the empty list.
	 */
	public List<String> getSubcategories(String repository, String catUID) throws CategoryAPIException
	{
		List<String> result = new ArrayList<String>();

		try
		{
            if (!categoryStoreIndexExists (repository))
            {
                return result;
            }
            
            createReader (repository);
			
		    Doc_DocId doc_docId = indexReader.getCategoryDoc (catUID);
		    if (doc_docId==null)
		    {
		    	errorCategoryNotFound (catUID);
		    	return result;
		    }
			return indexReader.getSubcatIds(doc_docId.doc);
		}
		catch (StorageException e)
		{
			logger.error ("Unable to get subcats for category : " + e.getMessage(), e);
		}
		finally
		{
			close();
		}

		return result;
	}
	
	
	/**
	 * Like getSubcategories above but asks the reader for subcat ids by UID directly, without the
	 * index-exists check or the category lookup.
	 */
	public List<String> getSubcategories2(String repository, String catUID) throws CategoryAPIException
	{
		List<String> result = new ArrayList<String>();

		try
		{
			createReader (repository);
			return indexReader.getSubcatIds(catUID);
		}
		catch (StorageException e)
		{
			error ("Unable to get subcats for category : " + e.getMessage(), e);
		}
		finally
		{
			close();
		}

		return result;
	}


	/**
	 * Pages the subcategories of a category from its full list of subcat ids, loading each child
	 * at depth 1. A null child is skipped without advancing the position counter, so positions
	 * count only children that load.
	 */
	public PagedResult<CategoryInfo> getSubcategories_v1(String repository, String catUID, GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException
	{
		List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
		PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,0));
		result.setList (categories);

		ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting (config);
		boolean doSort = topCats != null;

		try
		{
            if (!categoryStoreIndexExists (repository)) // Shortcut
            {
                return result;
            }
            
            createReader (repository);
		    Doc_DocId doc_docId = indexReader.getCategoryDoc (catUID);
		    if (doc_docId==null)
		    {
		    	errorCategoryNotFound (catUID);
		    	return result;
		    }
			List<String> subCatIds = indexReader.getSubcatIds(doc_docId.doc);
			// The result is rebuilt once the number of subcategories is known so that its
			// last-page number is right; the same categories list is attached again.
			result = new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,subCatIds.size()));
			result.setList (categories);

			int maxItems = _perPage * _pageNum;
			int indexOfFirstItem = (_pageNum-1) * _perPage;

			int i=0;
			for (String subCatIdStr : subCatIds)
			{
				if (!doSort)
				{
	                if (i < indexOfFirstItem)
	                {
                        i++;
	                    continue;
	                }
					else
					if (i >= maxItems)
					{
						break;
					}
				}
				
				CategoryInfo subCat = categoryTreeContents (subCatIdStr, config, 1); // Top level is "0", so subcats are at level "1"
				if (subCat==null)
				{
					continue;
				}
				if (doSort)
				{
					handleSort(topCats, subCat, i, maxItems);
				}
				else
				{
					categories.add (subCat);
				}
				i++;
			}
		}
		catch (StorageException e)
		{
			error ("Unable to get subcats for category : " + e.getMessage(), e);
		}
		finally
		{
			close();
		}


		if (doSort)
		{
	        int i=0;
			for (AbstractCategory topCat : topCats)
	        {
	        	i++;
	        	// _perPage*(_pageNum-1) equals indexOfFirstItem, so this skips the entries before
	        	// the requested page in the sorted set.
	        	if (i <= _perPage * (_pageNum-1))
	        	{
	        		continue;
	        	}
	            categories.add ((CategoryInfo)topCat);
	        }
		}

		return result;
	}


	/**
	 * Main subcategory pager: takes the count of children from the index for the total and last
	 * page, then walks an iterator of already loaded Doc_DocId entries so that each child needs no
	 * separate lookup by id. Sorting, when configured, works as in getCategories; concept types
	 * are added after close().
	 */
	public PagedResult<CategoryInfo> getSubcategories (String repository, String catUID, GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException
	{
		List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
		PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,0));
		result.setList (categories);

		ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting (config);
		boolean doSort = topCats != null;

		int maxItems = _perPage * _pageNum;
		int indexOfFirstItem = (_pageNum-1) * _perPage;

		try
		{
            if (!categoryStoreIndexExists (repository)) // Shortcut
            {
                return result;
            }
            
            createReader (repository);
		    Doc_DocId doc_docId = indexReader.getCategoryDoc (catUID);
		    if (doc_docId==null)
		    {
		    	errorCategoryNotFound (catUID);
		    	return result;
		    }
		    // A category without children returns the empty result with total 0 before any
		    // iterator is created.
		    int maxSubcats = indexReader.getNbSubcats(doc_docId.doc);
		    if (maxSubcats==0)
		    {
		    	return result;
		    }
			Iterator<Doc_DocId> subcatDocs = indexReader.getSubcats(catUID);
			result = new PagedResult<CategoryInfo>(maxSubcats, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,maxSubcats));
			result.setList (categories);

			// i is the child's position in index order; skipped children before the page advance
			// it, while children that fail to load do not.
			int i=0;
			while (subcatDocs.hasNext()) 
			{
				Doc_DocId subCatDoc = subcatDocs.next();
				if (!doSort)
				{
	                if (i < indexOfFirstItem)
	                {
                        i++;
	                    continue;
	                }
					else
					if (i >= maxItems)
					{
						break;
					}
				}
				
				// The Doc_DocId overload of categoryTreeContents reuses the document the iterator
				// already loaded.
				CategoryInfo subCat = categoryTreeContents (subCatDoc, config, 1); // Top level is "0", so subcats are at level "1"
				if (subCat==null)
				{
					continue;
				}
				if (doSort)
				{
					handleSort(topCats, subCat, i, maxItems);
				}
				else
				{
					categories.add (subCat);
				}
				i++;
			}
		}
		catch (StorageException e)
		{
			error ("Unable to get subcats for category : " + e.getMessage(), e);
		}
		finally
		{
			close();
		}

		if (doSort)
		{
			int i=0;
			for (AbstractCategory topCat : topCats)
	        {
	            if (++i <= indexOfFirstItem)
	            {
	                continue;
	            }
	            categories.add ((CategoryInfo)topCat);
	        }
		}

        if (config.showConceptTypes)
        {
            addTypesForDescriptors (repository, categories);
        }

		return result;
	}
	
	
	/**
	 * Subcategory pager that needs no count of the children: the page count in the result is
	 * derived from a fixed 10000 items and the total is 0.
	 */
	public PagedResult<CategoryInfo> getSubcategories_v3(String repository, String catUID, GetCategoriesConfig config, int _pageNum, int _perPage) 
	throws CategoryAPIException
	{
		List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
		PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,0));
		result.setList (categories);

		ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting (config);
		boolean doSort = topCats != null;
		
		int maxItems = _perPage * _pageNum;
		int indexOfFirstItem = (_pageNum-1) * _perPage;

		int fakeMaxSize = 10000;
		result = new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,fakeMaxSize));

		try
		{
            if (!categoryStoreIndexExists (repository)) // Shortcut
            {
                return result;
            }
            
            createReader (repository);

			Iterator<Doc_DocId> subcatDocs = indexReader.getSubcats(catUID);
			
			// In the sorted case every child is loaded, the whole list is sorted with the set's
			// comparator and a clamped slice is returned; with 25 children, page 3 of 10 gives
			// indices 20 to 25, five items, and page 4 gives 25 to 25, an empty list.
			if (doSort)
			{
				while (subcatDocs.hasNext()) 
				{
					Doc_DocId subCatDoc = subcatDocs.next();
					CategoryInfo subCat = categoryTreeContents (subCatDoc, config, 1); // Top level is "0", so subcats are at level "1"
					categories.add (subCat);
				}
				Collections.sort (categories, topCats.comparator());
				// subList returns a view backed by the categories list, so the returned page
				// shares storage with the full list.
				result.setList(categories.subList(Math.min(indexOfFirstItem, categories.size()), Math.min(indexOfFirstItem+_perPage, categories.size())));
				return result;
			}

			// Unsorted case: children before the page are skipped by position and the loop stops
			// once the page is full.
			result.setList (categories);
			
			int i=0;
			while (subcatDocs.hasNext()) 
			{
				Doc_DocId subCatDoc = subcatDocs.next();
				if (!doSort)
				{
	                if (i < indexOfFirstItem)
	                {
                        i++;
	                    continue;
	                }
					else
					if (i >= maxItems)
					{
						break;
					}
				}

				CategoryInfo subCat = categoryTreeContents (subCatDoc, config, 1); // Top level is "0", so subcats are at level "1"
				if (subCat==null)
				{
					continue;
				}
				if (doSort)
				{
					handleSort(topCats, subCat, i, maxItems);
				}
				else
				{
					categories.add (subCat);
				}
				i++;
			}
		}
		catch (StorageException e)
		{
			error ("Unable to get subcats for category : " + e.getMessage(), e);
		}
		finally
		{
			close();
		}

		if (doSort)
		{
			int i=0;
			for (AbstractCategory topCat : topCats)
	        {
	        	i++;
	        	if (i <= _perPage * (_pageNum-1))
	        	{
	        		continue;
	        	}
	            categories.add ((CategoryInfo)topCat);
	        }
		}
		

		return result;
	}


	/**
	 * Caller positions below maxItems are always added; after that a candidate replaces the
	 * current last entry only if it sorts before it, so the set stays at maxItems. For example
	 * with maxItems 3 holding A, C, D, a candidate B at position 3 makes compare(D,B) positive, so
	 * D is removed and the set becomes A, B, C.
	 */
	private void handleSort(ConcurrentSkipListSet<AbstractCategory> topCats, AbstractCategory cat, int i, int maxItems)
	{
		// Always add, but store only the first max-items and remove last when exceeding
		if(i<maxItems)
		{
			// Always add first entries
			topCats.add (cat);
		}
		else
		{
			AbstractCategory lastCat = topCats.last ();
			if (topCats.comparator().compare(lastCat,cat) > 0) // Does the new cat come before in sorted order ? 
			{
				// Keep only maxitems
				topCats.remove (lastCat);
				topCats.add (cat);
			}
		}
	}


	/**
	 * Computes page information for the children of a category without requesting a real page.
	 * With _pageNum -1 and 10 per page, maxItems is -10 and indexOfFirstItem is -20, so in the
	 * unsorted path the loop stops at the first child and the result carries only the child count
	 * and the last-page number.
	 */
	public PagedResult<CategoryInfo> getPagenums (String repository, String catUID, GetCategoriesConfig config, int _perPage) throws CategoryAPIException
	{
		List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
		int _pageNum = -1;
		PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,0));
		result.setList (categories);

		ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting (config);
		boolean doSort = topCats != null;

		int maxItems = _perPage * _pageNum;
		int indexOfFirstItem = (_pageNum-1) * _perPage;

		try
		{
			createReader (repository);
		    Doc_DocId doc_docId = indexReader.getCategoryDoc (catUID);
		    if (doc_docId==null)
		    {
		    	errorCategoryNotFound (catUID);
		    	return result;
		    }
		    int maxSubcats = indexReader.getNbSubcats(doc_docId.doc);
			Iterator<Doc_DocId> subcatDocs = indexReader.getSubcats(catUID);
			// The total and last page here come from the index's child count, which is the useful
			// part of this method's result.
			result = new PagedResult<CategoryInfo>(maxSubcats, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,maxSubcats));
			result.setList (categories);

			int i=0;
			while (subcatDocs.hasNext()) 
			{
				Doc_DocId subCatDoc = subcatDocs.next();
				if (!doSort)
				{
	                if (i < indexOfFirstItem)
	                {
                        i++;
	                    continue;
	                }
					else
					if (i >= maxItems)
					{
						break;
					}
				}
				
				CategoryInfo subCat = categoryTreeContents (subCatDoc, config, 1); // Top level is "0", so subcats are at level "1"
				if (subCat==null)
				{
					continue;
				}
				if (doSort)
				{
					handleSort(topCats, subCat, i, maxItems);
				}
				else
				{
					categories.add (subCat);
				}
				i++;
			}
		}
		catch (StorageException e)
		{
			error ("Unable to get subcats for category : " + e.getMessage(), e);
		}
		finally
		{
			close();
		}


		if (doSort)
		{
			int i=0;
			for (AbstractCategory topCat : topCats)
	        {
	            if (++i <= indexOfFirstItem)
	            {
	                continue;
	            }
	            categories.add ((CategoryInfo)topCat);
	        }
		}


		return result;
	}


	/**
	 * Returns one page of a category's descriptor strings wrapped as DescriptionString. The total
	 * in the result is 0; only the last-page number reflects the descriptor count.
	 */
	public PagedResult<DescriptionString> getDescriptors(String repository, String catUID, int _pageNum, int _perPage) throws CategoryAPIException
	{
		List<DescriptionString> descs = new ArrayList<DescriptionString>(); // Empty list rather than null list
    	PagedResult<DescriptionString> result = new PagedResult<DescriptionString>(0,_perPage,_pageNum,0);
    	result.setList(descs);

        try
        {
            if (!categoryStoreIndexExists (repository))
            {
                return result;
            }
            
            createReader (repository);
        	
	        Doc_DocId doc_docId = indexReader.getCategoryDoc (catUID);
	        if (doc_docId==null)
	        {
	        	errorCategoryNotFound (catUID);
		    	return result;
	        }

	        // ord is the index of the first descriptor on the page.
	        int ord = (_pageNum-1) * _perPage;
	        List<String> descriptors = indexReader.getDescriptors (doc_docId.doc);

	        result = new PagedResult<DescriptionString>(0,_perPage, _pageNum, PagedResult.lastPageNum(_perPage,descriptors.size()));
	        result.setList(descs);

	        // i counts every descriptor seen and k those emitted; with 8 descriptors, page 2 and 3
	        // per page, indices 0 to 2 are skipped, 3 to 5 are emitted, and index 6 stops the loop
	        // once k has reached 3.
	        int i = 0;
	        int k = 0;
	        for (String descriptor : descriptors)
	        {
	        	if (i++ < ord)
	        	{
	        		continue;
	        	}
	        	if (k++ >= _perPage)
	        	{
	        		break;
	        	}
	            descs.add (new DescriptionString (descriptor));
	        }

        }
        catch (StorageException e)
        {
            error ("Unable to get descriptors for category : " + e.getMessage(), e);
        }
        finally
        {
        	close();
        }
        

    	return result;


	}


	/**
	 * Flattens each listed category into a single category and returns them. flatten collects the
	 * ids of the absorbed descendants into catsToDelete, and those are deleted in one call after
	 * all categories are written. The root cannot be flattened; the CategoryAPIException thrown
	 * for it is not caught by the StorageException handler, so it reaches the caller after close()
	 * runs.
	 */
	public List<CategoryInfo> flattenCategories 
	(
			String repository, 
			List<String> catUIDs
	) 
	throws CategoryAPIException
	{
		List<CategoryInfo> categories = new ArrayList<CategoryInfo>();

		try
		{
            if (!categoryStoreIndexExists (repository))
            {
                return categories;
            }
            
			createReader (repository);

			Set<String> catsToDelete = new HashSet<String>();
			for (String catUID : catUIDs)
			{
				if(isRootId(catUID)){ throw new CategoryAPIException("Can't flatten root category"); }
				
				CategoryInfo topCat = new CategoryInfo();
				flatten (catUID, topCat, 0, catsToDelete);
				// Each flattened category gets its own writer, update and commit, so it is stored
				// before the next one is flattened from the index.
				createWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
				writer.update (topCat, true);
				commit();
				writer.close();
				// The field is cleared after closing so that it does not keep referring to a
				// closed writer.
				writer = null;
				categories.add (topCat);
			}
			if (!catsToDelete.isEmpty())
			{
				// Deleting goes through the public delete, which opens and closes its own store
				// access.
				delete (repository, catsToDelete);
			}
		}
		catch (StorageException e)
		{
			error ("Could not flatten categories: " + e.getMessage(), e);
		}
		finally
		{
			close();
		}

		return categories;
	}


	/**
	 * Reparents categories under the given targets. Null or empty parentIds moves all of them to
	 * the root; a single parent receives all of them; otherwise the i-th category moves under the
	 * i-th parent.
	 */
	public List<CategoryInfo> moveCategories 
	(
			String repository, 
			List<String> catUIDs,
			List<String> parentIds
	) 
	throws CategoryAPIException
	{

		List<CategoryInfo> categories = new ArrayList<CategoryInfo>();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			if (parentIds == null || parentIds.isEmpty())
			{
				categories = move (catUIDs, "__ROOT__");
				return categories;
			}
			// && binds tighter than ||, so this rejects a count mismatch only when more than one
			// parent is given, and rejects an empty category list; 3 categories with 2 parents is
			// an error, with 1 parent it is a batch move, with 3 parents it is a pairwise move.
			if (catUIDs.size() != parentIds.size() && parentIds.size()>1 || catUIDs.size() == 0)
			{
				error ("Number of target category ids does not match number of categories to move", null);
				return categories;
			}
			if (parentIds.size() == 1)
			{
				categories = move (catUIDs, parentIds.get(0));
				return categories;
			}

			for (int i=0; i<catUIDs.size(); i++)
			{
				String targetParentId = parentIds.size() == 1 ? parentIds.get (0) : parentIds.get (i);
				CategoryInfo cat = move (catUIDs.get(i), targetParentId);
				categories.add (cat);
			}
		}
		catch (StorageException e)
		{
			error ("Coud not move categories: " + e.getMessage(), e);
		}
		finally
		{
			close();
		}

		return categories;
	}


	/**
	 * Merges sibling categories under a new parent: every id must exist and all must share one
	 * parent, then a new "New Category..." sibling is created and the listed categories are moved
	 * into it. Returns the new category re-read from the index so that its subcat ids include the
	 * moved ones, or null on a missing category, non-siblings or a storage error.
	 */
	public CategoryInfo mergeToNewCategory 
	(
			String repository, 
			List<String> catUIDs
	) 
	throws CategoryAPIException
	{
		CategoryInfo mergedCat;
		String mergedCatId; 

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			Set<String> toMerge = new HashSet<String>();
			
            String parentId = null;
            for (String catUID : catUIDs)
            {
            	CategoryInfo parentCat = indexReader.getCategory (catUID);
            	if (parentCat == null)
            	{
            		logger.error ("Category with UID " + catUID + " does not exist");
            		return null;
            	}
                String currentParentId = parentCat.getParentId();
                // parentId is null before the first category, so the first category's parent
                // becomes the reference that the others must equal.
                if (parentId != null && !parentId.equals(currentParentId))
                {
                        error ("Categories are not siblings: " + catUIDs, null);
                        return null;
                }
                parentId = currentParentId;
        	}

            // The reader and writer are closed here because createCategory and moveCategories each
            // open and close their own.
            close();
            mergedCat = createCategory (repository, parentId);
        	mergedCatId = mergedCat.getId();
        	
        	List<String> parentIds = new ArrayList<String>();
        	parentIds.add (mergedCatId);
            List<CategoryInfo> result = moveCategories (repository, catUIDs, parentIds);
            if (result==null)
            {
            	return null;
            }
            // The store is opened again only to read the merged category after the move has been
            // written.
            createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, false);
            mergedCat = indexReader.getCategory (mergedCatId);
		}
		catch (StorageException e)
		{
			error ("Unable to merge: " + e.getMessage(), e);
			return null;
		}
        finally
        {
        	close();
        }
		
		return mergedCat;
	}


	/**
	 * Creates one category from separate fields with a name-clash check under its parent. The
	 * inherited helper takes label before code, the reverse of this method's parameter order.
	 */
	public CategoryInfo createCategory 
	(
			String repository, 
			String name, 
			String code, 
			String parentId, 
			String label, 
			String annotation, 
			List<String> descriptors
	) 
	throws CategoryAPIException
	{
        CategoryInfo createdCat = null;
        boolean checkForNameClash = true;
        try 
        {
        	createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
        	createdCat = createCategory (name, checkForNameClash, parentId, label, code, annotation, descriptors);
        }
        catch (StorageException e)
        {
            error ("Unable to create the category:" + e.getMessage(), e);
            return createdCat;
        }
        finally
        {	
        	close();
        }
		
		return createdCat;
	}


    /**
     * Opening the writer with OpenMode.CREATE replaces any existing index, so this discards all
     * categories and writes a fresh root category, which is returned. delete with no ids and
     * clearStore both rely on that.
     */
    public CategoryInfo createCategoryStore(String repository) throws CategoryAPIException
    {
        CategoryInfo cat = null;
        try
        {
        	ensureCategoryStoreExists (repository);
            createWriter (repository, IndexWriterConfig.OpenMode.CREATE);
            cat = writer.createRootCategory();
        }
        catch (StorageException e)
        {
            error ("Unable to create the Root category:" + e.getMessage(), e);
            return cat;
        }
        finally
        {
            close();
        }
        
        return cat;
    }


	/**
	 * Creates one category through createCategories and returns the first created one, or null if
	 * none was created. With an inverted descriptors mode several categories may be created, and
	 * only the first is returned.
	 */
	public CategoryInfo createCategory (String repository, CategoryInfo categoryToCreate) throws CategoryAPIException
	{
	    if (categoryToCreate.getParentId()==null)
	    {
	    }
	    List<CategoryInfo> categories = createCategories (repository, Arrays.asList(categoryToCreate));
	    return (categories==null || categories.isEmpty()) ? null : categories.get(0);
	}


	/**
	 * Creates categories and returns those actually written. A single category with one of the
	 * inverted descriptors modes is first expanded into categories generated from all concepts,
	 * type patterns or concept patterns of the repository. When all categories share one parent
	 * the batch path createCategoriesWithSameParent is used; otherwise each is validated and
	 * written separately.
	 */
	public List<CategoryInfo> createCategories (String repository, List<CategoryInfo> categoriesToCreate) throws CategoryAPIException
    {
        List<CategoryInfo> createdCategories = new ArrayList<CategoryInfo>();

        try
        {
            if (categoriesToCreate.size () == 1)
            {
                DescriptorsMode mode = categoriesToCreate.get (0).getDescriptorsMode ();
                if (mode == DescriptorsMode.INVERTED_CONCEPT || mode == DescriptorsMode.INVERTED_CONCEPT_PER_CAT)
                {
                    categoriesToCreate = prepareCategoriesForAllConcepts (repository, categoriesToCreate.get (0));
                }
                else
                if (mode == DescriptorsMode.INVERTED_TYPE_PATTERN || mode == DescriptorsMode.INVERTED_TYPE_PATTERN_PER_CAT)
                {
                    categoriesToCreate = prepareCategoriesForAllTypePatterns (repository, categoriesToCreate.get (0));
                }
                else
                if (mode == DescriptorsMode.INVERTED_CONCEPT_PATTERN || mode == DescriptorsMode.INVERTED_CONCEPT_PATTERN_PER_CAT)
                {
                    categoriesToCreate = prepareCategoriesForAllConceptPatterns (repository, categoriesToCreate.get (0));
                }
            }

            // lastParentId ends as the common parent only if every category has the same one;
            // parents A, A, B reset it to null and break. An empty list also leaves it null and
            // reaches the per-category path, which then writes nothing.
            String lastParentId = null;
            for (CategoryInfo cat : categoriesToCreate)
            {
                String parentId = cat.getParentId();
                if (lastParentId != null && !parentId.equals(lastParentId))
                {
                    lastParentId = null;
                    break;
                }
                lastParentId = parentId;
            }

            if (lastParentId != null)
            {
                return createCategoriesWithSameParent (repository, lastParentId, categoriesToCreate);
            }

            createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

            for (CategoryInfo cat : categoriesToCreate)
            {
                // Categories with no name, no existing parent or a name clash under their parent
                // are skipped and left out of the returned list.
                if (hasMissingNameError (cat))
                {
                    continue;
                }
			
                String parentId = cat.getParentId();
                CategoryInfo parent = getParentCategory (cat);
                if (parent==null)
                {
                    continue;
                }

                if (hasNameClash (cat))
                {
                    continue;
                }

                writer.writeOrUpdateCategoryTree (cat, indexReader.getCategory(parentId));
                createdCategories.add (cat);
            }
        }
        catch (StorageException e)
        {
            error ("Unable to create categories:" + e.getMessage(), e);
        }
        finally
        {
            close();
        }

        return createdCategories;
    }

    /**
     * Expands a template category into categories over every type pattern in the TLA index, read
     * unsorted with Integer.MAX_VALUE as the limit. The template's descriptors act as a list of
     * patterns to leave out; they are compared with the bracketed form. In the PER_CAT mode each
     * pattern becomes its own category named after it; in INVERTED_TYPE_PATTERN mode one category
     * holds them all.
     */
    private List<CategoryInfo> prepareCategoriesForAllTypePatterns (String repository, CategoryInfo categoryInfo) throws StorageException
    {
        List<CategoryInfo> newCategoriesToCreate = new ArrayList<CategoryInfo>();

        TLAReaderLucene tlaReader = new TLAReaderLucene ();
        tlaReader.setStoragePath (repository);
        tlaReader.open();
        Set<String> deselectedDescriptors = new HashSet<String>();
        for (String deselectedDescriptor : categoryInfo.getDescriptors()) { deselectedDescriptors.add (deselectedDescriptor); }
        TLATopMostFreqConfig config = new TLATopMostFreqConfig ();
        config.setSortKind (TopMostFreqConfig.SortKind.NONE);
        config.setSearchKind (TopMostFreqConfig.SearchKind.TYPE);
        List<TLAInfo> typePatterns = tlaReader.getTopMostFreq (config, Integer.MAX_VALUE, 1).getList();
        List<String> descriptors = new ArrayList<String>();
        for (TLAInfo typePattern : typePatterns)
        {
            String typePatternForm = typePattern.getFancyTypePattern();
            // A pattern of a single type gets "+<>" appended before bracketing, so single-type and
            // multi-type patterns reach DescriptorExpr.wrapWithSquareBrackets in the same pattern
            // form.
            if (typePattern.getTypes().size()==1)
            {
                typePatternForm +="+<>"; // Single-type pattern
            }
            typePatternForm = DescriptorExpr.wrapWithSquareBrackets (typePatternForm);
            if (deselectedDescriptors.contains(typePatternForm))
            {
                continue;
            }
            if (categoryInfo.getDescriptorsMode() == DescriptorsMode.INVERTED_TYPE_PATTERN_PER_CAT)
            {
                CategoryInfo newCategory = new CategoryInfo (categoryInfo, false); // Category without id, so that it is created
                newCategory.setName (typePatternForm);
                newCategory.addDescriptor (typePatternForm);
                newCategoriesToCreate.add (newCategory);
            }
            else
            {
                descriptors.add (typePatternForm);
            }
        }
        tlaReader.close();
        if (categoryInfo.getDescriptorsMode() == DescriptorsMode.INVERTED_TYPE_PATTERN)
        {
            CategoryInfo newCategory = new CategoryInfo (categoryInfo, false); // Category without id, so that it is created
            newCategory.setDescriptors (descriptors);
            newCategoriesToCreate.add (newCategory);
        }
        return newCategoriesToCreate;
    }


    /**
     * Same expansion as for type patterns but over term patterns of the TLA index, with "+."
     * appended to single-term patterns and INVERTED_CONCEPT_PATTERN modes selecting one category
     * per pattern or one for all.
     */
    private List<CategoryInfo> prepareCategoriesForAllConceptPatterns (String repository, CategoryInfo categoryInfo) throws StorageException
    {
        List<CategoryInfo> newCategoriesToCreate = new ArrayList<CategoryInfo>();

        TLAReaderLucene tlaReader = new TLAReaderLucene ();
        tlaReader.setStoragePath (repository);
        tlaReader.open();
        Set<String> deselectedDescriptors = new HashSet<String>();
        for (String deselectedDescriptor : categoryInfo.getDescriptors()) { deselectedDescriptors.add (deselectedDescriptor); }
        TLATopMostFreqConfig config = new TLATopMostFreqConfig ();
        config.setSortKind (TopMostFreqConfig.SortKind.NONE);
        config.setSearchKind (TopMostFreqConfig.SearchKind.TERM);
        List<TLAInfo> conceptPatterns = tlaReader.getTopMostFreq (config, Integer.MAX_VALUE, 1).getList();
        List<String> descriptors = new ArrayList<String>();
        for (TLAInfo conceptPattern : conceptPatterns)
        {
            String conceptPatternForm = conceptPattern.getFancyTermPattern();
            if (conceptPattern.getTerms().size()==1)
            {
                conceptPatternForm +="+."; // Single-term pattern
            }
            conceptPatternForm = DescriptorExpr.wrapWithSquareBrackets (conceptPatternForm);
            if (deselectedDescriptors.contains(conceptPatternForm))
            {
                continue;
            }
            if (categoryInfo.getDescriptorsMode() == DescriptorsMode.INVERTED_CONCEPT_PATTERN_PER_CAT)
            {
                CategoryInfo newCategory = new CategoryInfo (categoryInfo, false); // Category without id, so that it is created
                newCategory.setName (conceptPatternForm);
                newCategory.addDescriptor (conceptPatternForm);
                newCategoriesToCreate.add (newCategory);
            }
            else
            {
                descriptors.add (conceptPatternForm);
            }
        }
        tlaReader.close();
        if (categoryInfo.getDescriptorsMode() == DescriptorsMode.INVERTED_CONCEPT_PATTERN)
        {
            CategoryInfo newCategory = new CategoryInfo (categoryInfo, false); // Category without id, so that it is created
            newCategory.setDescriptors (descriptors);
            newCategoriesToCreate.add (newCategory);
        }
        return newCategoriesToCreate;
    }


    /**
     * Same expansion over lead terms from the extraction index, opened through the shared
     * extractionReader field. Term forms are used without brackets, and in
     * INVERTED_CONCEPT_PER_CAT mode each is added with addDescriptorAsTerm.
     */
    private List<CategoryInfo> prepareCategoriesForAllConcepts (String repository, CategoryInfo categoryInfo) throws StorageException
	{
		List<CategoryInfo> newCategoriesToCreate = new ArrayList<CategoryInfo>();

		createExtractionReader (repository);
		Set<String> deselectedConcepts = new HashSet<String>();
		for (String deselectedConcept : categoryInfo.getDescriptors()) { deselectedConcepts.add (deselectedConcept); }
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig ();
		config.setSortKind (TopMostFreqConfig.SortKind.NONE);
		List<TermInfo> leadTerms = extractionReader.getTopMostFreq (config, Integer.MAX_VALUE, 1).getList();
		List<String> descriptors = new ArrayList<String>();
		for (TermInfo leadterm : leadTerms)
		{
			String leadTermForm = leadterm.getForm();
			if (deselectedConcepts.contains(leadTermForm))
			{
				continue;
			}
			if (categoryInfo.getDescriptorsMode() == DescriptorsMode.INVERTED_CONCEPT_PER_CAT)
			{
				CategoryInfo newCategory = new CategoryInfo (categoryInfo, false); // Category without id, so that it is created 
				newCategory.setName (leadTermForm);
				newCategory.addDescriptorAsTerm (leadTermForm);
				newCategoriesToCreate.add (newCategory);
			}
			else
			{
				descriptors.add (leadTermForm);
			}
		}
		closeExtractionReader();
        if (categoryInfo.getDescriptorsMode() == DescriptorsMode.INVERTED_CONCEPT)
        {
        	CategoryInfo newCategory = new CategoryInfo (categoryInfo, false); // Category without id, so that it is created  
        	newCategory.setDescriptors(descriptors);
        	newCategoriesToCreate.add (newCategory);
        }
		return newCategoriesToCreate;
	}

	
	/**
	 * Creates a child with a generated default name; a null or empty parent id means the root. The
	 * name number is one more than the highest number found in sibling names matching
	 * NEW_CATEGORY_NAME_PATTERN, and 0 is written as no number.
	 */
	public CategoryInfo createCategory (String repository, String parentId) throws CategoryAPIException
	{
		if (parentId==null || parentId.isEmpty())
		{
			parentId = "__ROOT__";
		}
        CategoryInfo createdCat = null;
		
		try
		{
			
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
		
			int maxNewCatNameNumber = -1;
			for (String subcatName : indexReader.getSubcategoryNames(parentId))
			{
				Matcher matcher = NEW_CATEGORY_NAME_PATTERN.matcher(subcatName);
				if (!matcher.matches())
				{
					continue;
				}
				String number = matcher.group (1);
				// A match whose group is null or empty counts as 0; a group too large for int
				// makes Integer.parseInt throw NumberFormatException, which the StorageException
				// handler does not catch.
				int num = (number == null || number.isEmpty()) ? 0 : Integer.parseInt (number);
				if (num > maxNewCatNameNumber)
				{
					maxNewCatNameNumber = num;
				}
			}
			
			// With no matching siblings the maximum stays -1 and becomes 0, giving "New Category";
			// matched numbers 0 and 2 give "New Category3".
			maxNewCatNameNumber ++;
			String newCatName = "New Category" + (maxNewCatNameNumber == 0 ? "" : maxNewCatNameNumber);
			boolean checkForNameClash = false;
			createdCat = createCategory (newCatName, checkForNameClash, parentId, null, null, null, null);
		}
		catch (StorageException e)
		{
			error ("Unable to create category:" + e.getMessage(), e);
			return createdCat;
		}
		finally
		{
			close();
		}

		return createdCat;

	}


	/**
	 * Writes a whole category bean over the stored one; the id must be set. A missing name or a
	 * name clash returns the bean without writing.
	 */
	public CategoryInfo updateCategory (String repository, CategoryInfo cat) throws CategoryAPIException
	{
		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
			assert cat.getId() != null && !cat.getId().isEmpty();
            if (hasMissingNameError (cat))
            {
                return cat;
            }
            if (hasNameClash (cat))
            {
                return cat;
            }            
			writer.update (cat, true);
		}
		catch (StorageException e)
		{
			error ("Unable to update category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}

		return cat;
	}


	/**
	 * Updates the given fields of a stored category; a null field leaves the stored value, while a
	 * null or empty name is rejected before the lookup. The descriptor count is set from the
	 * argument, 0 when it is null, and the subcategory count from the stored subcat ids. Errors
	 * come back as a category carrying MISSING_CATEGORY_NAME or CATEGORY_NOT_FOUND.
	 */
	public CategoryInfo updateCategory 
	(
			String repository, 
			String catUID, 
			String name, 
			String code, 
			String label, 
			String annotation, 
			List<String> descriptors
	) 
	throws CategoryAPIException
	{
		CategoryInfo cat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
			if(name==null || name.isEmpty()){
				cat.setError (AbstractCategory.Error.MISSING_CATEGORY_NAME);
				logger.error ("Missing category name: " + cat.getId());
				return cat;
			}
			cat = indexReader.getCategory (catUID);
			if (cat==null)
			{
				errorCategoryNotFound (catUID);
				cat = new CategoryInfo(name);
				cat.setError (AbstractCategory.Error.CATEGORY_NOT_FOUND);
				return cat;
			}
			
			cat.setNbDescriptors (descriptors==null ? 0 : descriptors.size());
			int nbSubcats = cat.getSubcatIds()==null ? 0 : cat.getSubcatIds().size();
			cat.setNbSubcats (nbSubcats);

			if (name != null)
			{
			    cat.setName (name);
	            // The clash check runs after the new name is set on the bean, and a clash returns
	            // before anything is written.
	            if (hasNameClash (cat))
	            {
	            	close();
	                return cat;
	            }
			}
			if (label != null)
			{
			    cat.setLabel (label);
			}
			if (code != null)
			{
			    cat.setCode (code);
			}
			if (annotation != null)
			{
			    cat.setAnnotation (annotation);
			}
			if (descriptors != null)
			{
			    cat.setDescriptors (descriptors);
			}

			writer.update (cat, true);
						
		}
		catch (StorageException e)
		{
			error ("Unable to update category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}

		
		
		
		return cat;

	}


	/**
	 * Appends the given descriptors to the end of a category's descriptor list and writes it. A
	 * missing category returns null.
	 */
	public CategoryInfo addDescriptors (String repository, String catUID, List<String> descriptors) throws CategoryAPIException
	{
		CategoryInfo cat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
	
			cat = indexReader.getCategory (catUID);
			if (cat==null)
			{
				errorCategoryNotFound (catUID);
				return cat;
			}

			cat.getDescriptors().addAll (descriptors);

		    writer.update (cat, true);
		}
		catch (StorageException e)
		{
			error ("Unable to update category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}


		return cat;
	}


	/**
	 * Inserts the given descriptors at index i of the category's descriptor list through
	 * CategoryInfo.addDescriptors.
	 */
	public CategoryInfo addDescriptors (String repository, String catUID, int i, List<String> descriptors) throws CategoryAPIException
	{
		CategoryInfo cat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			cat = indexReader.getCategory (catUID);
			if (cat==null)
			{
				errorCategoryNotFound (catUID);
				return cat;
			}

			cat.addDescriptors (i, descriptors);

		    writer.update (cat, true);
		}
		catch (StorageException e)
		{
			error ("Unable to update category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}


		return cat;
	}


	/**
	 * Removes every occurrence of the given descriptors from the category and writes it back.
	 */
	public CategoryInfo removeDescriptors (String repository, String catUID, List<String> descriptors) throws CategoryAPIException
	{
		CategoryInfo cat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			cat = indexReader.getCategory (catUID);
			if (cat==null)
			{
				errorCategoryNotFound (catUID);
				return cat;
			}

            cat.getDescriptors().removeAll (descriptors);

		    writer.update (cat, true);
		}
		catch (StorageException e)
		{
			error ("Unable to update category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}


		return cat;
	}


	/**
	 * Moves descriptors from one category to another: each side is marked modified only when its
	 * list changed, then both are written. Returns the source category, or null when the target is
	 * missing.
	 */
	public CategoryInfo moveDescriptors (String repository, String catUID, List<String> descriptors, String targetCatUID) throws CategoryAPIException
	{
		CategoryInfo cat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			cat = indexReader.getCategory (catUID);
			if (cat==null)
			{
				errorCategoryNotFound (catUID);
				return cat;
			}
			
			CategoryInfo targetCat = indexReader.getCategory (targetCatUID);
			if (targetCat==null)
			{
				errorCategoryNotFound (targetCatUID);
				return targetCat;
			}

            if (cat.getDescriptors().removeAll (descriptors)) { cat.setModified(); }
            if (targetCat.getDescriptors().addAll (descriptors)) { targetCat.setModified(); }

            writer.update (cat, true);
            writer.update (targetCat, true);
		}
		catch (StorageException e)
		{
			error ("Unable to update category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}


		return cat;
	}


	/**
	 * Renames a category and replaces its label and annotation with the arguments, null ones
	 * included. The clash check runs only when the name changes and the category has a parent. A
	 * missing category comes back as a new bean with the requested id and CATEGORY_NOT_FOUND.
	 */
	public CategoryInfo renameCategory (String repository, String catUID, String name, String label, String annotation) throws CategoryAPIException
	{
		CategoryInfo cat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			cat = indexReader.getCategory (catUID);
			if (cat==null)
			{
				errorCategoryNotFound (catUID);
				cat = new CategoryInfo();
				cat.setId (catUID);
				cat.setError (AbstractCategory.Error.CATEGORY_NOT_FOUND);
				return cat;
			}

			String currentName = cat.getName();
			cat.setName (name);
			if (!name.equals(currentName))
			{
				String parentId = cat.getParentId();
				if (parentId != null)
				{
                    if (hasNameClash (cat))
                    {
                        return cat;
                    }
				}
			}			
			
			cat.setName (name);
            cat.setLabel (label);
            cat.setAnnotation (annotation);

		    writer.update (cat, true);
		}
		catch (StorageException e)
		{
			error ("Unable to rename category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}


		return cat;
	}


	/**
	 * Sets the code of one category and writes it; a missing category returns null.
	 */
	public CategoryInfo setCategoryCode(String repository, String catUID, String code) throws CategoryAPIException
	{
		CategoryInfo cat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			cat = indexReader.getCategory (catUID);
			if (cat==null)
			{
				errorCategoryNotFound (catUID);
				return cat;
			}

			cat.setCode (code);

		    writer.update (cat, true);
		}
		catch (StorageException e)
		{
			error ("Unable to update category: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}


		return cat;
	}

	/**
	 * Attaches existing categories under catUID. An id is taken only if it is not already a child,
	 * exists, and its name does not clash with a child of the new parent; rejected ids are logged
	 * and skipped. The accepted ids are added to the parent bean and reparented through move.
	 */
	public CategoryInfo addSubcategories (String repository, String catUID, List<String> subcatIds) throws CategoryAPIException
	{
		CategoryInfo parentCat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			parentCat = indexReader.getCategory (catUID);
			if (parentCat==null)
			{
				errorCategoryNotFound (catUID);
				return parentCat;
			}
			
			List<String> toAdd = new ArrayList<String>();
			for (String subcatId : subcatIds)
			{
				if (!parentCat.getSubcatIds().contains (subcatId))
				{
					CategoryInfo subcat = indexReader.getCategory (subcatId);
					if (subcat==null)
					{
						logger.error ("Subcategory "+subcatId+" not found");
						continue;
					}
				
                    AbstractCategory.Error error = checkForNameClash (catUID, subcat.getName());
                    if (error!=null)
                    {
                        logger.error ("Subcategory "+subcat.getName()+" has same name as existing subcategory");
                        continue;
                    }
				
					toAdd.add (subcatId);
				}
			}

            parentCat.getSubcatIds().addAll (toAdd);
            parentCat.setModified();

			move (toAdd, parentCat.getId());
		}
		catch (StorageException e)
		{
			error ("Unable to update category: " + e.getMessage(), e);
			return parentCat;
		}
		finally
		{
			close();
		}

		return parentCat;
	}


	/**
	 * Removes the listed children from the category's subcat list, deletes those categories from
	 * the store, then writes the parent.
	 */
	public CategoryInfo removeSubcategories (String repository, String catUID, List<String> subcatIds) throws CategoryAPIException
	{
		CategoryInfo cat = new CategoryInfo ();

		try
		{
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

			cat = indexReader.getCategory (catUID);
			if (cat==null)
			{
				errorCategoryNotFound (catUID);
				return cat;
			}

            cat.getSubcatIds().removeAll (subcatIds);

            deleteCategories (repository, subcatIds);

            // The writer is recreated if it is null after deleteCategories, so the update below
            // has one to write with.
            if (writer == null) { createWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND); }
            writer.update (cat, true);
		}
		catch (StorageException e)
		{
			error ("Unable to remove subCategories: " + e.getMessage(), e);
			return cat;
		}
		finally
		{
			close();
		}
			

		return cat;
	}


	/**
	 * Deletes the listed categories; a null or empty list clears the whole store and recreates the
	 * root instead. A missing index makes this do nothing. Storage errors are rethrown with the
	 * message only.
	 */
	public void delete(String repository, Collection<String> catUIDs) throws CategoryAPIException
	{

		try
		{
            if (!categoryStoreIndexExists (repository))
            {
                return;
            }
			if (catUIDs == null || catUIDs.isEmpty())
			{
				createCategoryStore (repository);
			}
			else
			{
	            deleteCategories (repository, catUIDs);
			}
		}
		catch (StorageException e)
		{
			throw new CategoryAPIException ("Unable to delete all categories:" + e.getMessage());
		}
		finally
		{
			close();
		}
	}
	
	
	/**
	 * Clearing is the same as recreating the store with only a root category.
	 */
	public CategoryInfo clearStore (String repository) throws CategoryAPIException
	{
		return createCategoryStore(repository);
	}


	/**
	 * Extends existing category trees with the build tools and returns the trees that changed, or
	 * undoes the last build or extend when the params ask for it. A backup is written before any
	 * change so that undo can restore it. All failures are logged and rethrown as
	 * CategoryAPIException.
	 */
	public List<CategoryInfo> extendCategories (String repository, CategoryParams params, List<String> catUIDs) throws CategoryAPIException
	{
	   List<CategoryInfo> extendedCategories = new ArrayList<CategoryInfo>();

	   if (params.isUndoBuildOrExtend())
       {
           undoBuildOrExtend (repository);
	       return extendedCategories; // no output categories, since no new category has been created
       }
	   
       // The assertion runs only when assertions are enabled; it requires the params to ask for
       // extending or generalizing.
       assert params.wantToExtend() || params.wantToGeneralize();
       GetCategoriesConfig config = new GetCategoriesConfig();
       config.setShowSubcatIds(false);
       config.setShowSubcats(true);
       
	   try
	   {
           CategoryBuildTools categoryBuildTools = new CategoryBuildTools (repository); 
           CategoryBuildContext context  = categoryBuildTools.getContext ();
           context.setParams (params);

           // Type names are normalised and the params set on the context before buildLinks, since
           // the links are built from the context's params.
           fixAllowedTypeNames (params);
           context.buildLinks();
           
           createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
           writer.backup();
           
           if (catUIDs==null)
           {
               catUIDs = new ArrayList<String>();
           }
           if (catUIDs.isEmpty())
           {
               // No ids given: extend all non-root categories
               Iterator<CategoryInfo> catIt = indexReader.getCategories();
               while (catIt.hasNext())
               {
                   CategoryInfo cat = catIt.next();
                   if (cat.isRoot())
                   {
                       continue;
                   }
                   catUIDs.add (cat.getId());
               }
           }
           
           for (int i=0; i<catUIDs.size(); i++)
           {
               String catUID = catUIDs.get (i);
               assert !catUID.equals ("__ROOT__"); // Cannot build/extend starting from the root category 
              
               CategoryInfo cat = categoryTreeContents (catUID, config, 0); // Current depth level: top level
               if (cat==null)
               {
            	   logger.warn ("Couldn't find category with id:" + catUID);
            	   continue;
               }

               Category_MR initialCatTree = new Category_MR (cat); // Wrap category_MR around the category bean
               
               Category_MR extendedCatTree = categoryBuildTools.extendCategory (initialCatTree);

               if (extendedCatTree==null)
               {
            	   // Nothing was built or extended
            	   continue;
               }

               // Only trees in which some category was created or modified are written back and
               // returned.
               if (extendedCatTree.hasBeenModifiedOrCreatedR()) // If any new or modified category
               {
                   CategoryInfo extendedCatTreeAsInfo = extendedCatTree.toCategoryInfo();
                   extendedCategories.add (extendedCatTreeAsInfo);
                   updateCategoryTree (extendedCatTreeAsInfo);
               }
           }

           context.close();
       }
	   catch (StorageException e)
	   {
		   error ("Storage exception: " + e.getMessage(), e);
		   throw new CategoryAPIException (e);
	   }
	   catch (CategoryBuilderException e)
	   {
	       error ("Can't build " + e.getMessage(), e);
	       throw new CategoryAPIException (e);
	   }
       catch (DescriptorParseException e)
       {
           error ("Error when parsing category description: " + e.getMessage(), e);
           throw new CategoryAPIException (e);
       }
       catch (Exception e)
       {
           error ("Error during extendCategories: " + e.getMessage(), e);
           throw new CategoryAPIException (e);
       }
	   finally
	   {
		   close();
	   }

	   logger.debug ("extendCategories completed.extendedCategories="+extendedCategories);
	   
	   return extendedCategories;
	}


	/**
	 * Builds categories under the root and returns build statistics. The number of existing
	 * top-level categories is passed to the builder through params; a null root leads to creating
	 * a fresh store first.
	 */
	public BuildCategoriesResult buildCategories(String repository, CategoryParams params) throws CategoryAPIException
	{
	    GetCategoriesConfig config = new GetCategoriesConfig (); // Just to get root category
	    CategoryInfo rootCategory = getRootCategory (repository, config);
	    int nbTopLevelCats = 0;
	    if (rootCategory==null) // Index may not exist
	    {
	        // Create a store for the root category, so that it can get an id 
	        rootCategory = createCategoryStore (repository);
	    }
	    else
	    {
	        nbTopLevelCats = rootCategory.getNbSubcats();
	    }
	    
        params.setNbTopLevelCats(nbTopLevelCats); // Number of existing top level categories
	    return buildCategories (repository, rootCategory, params);
	}

	
    /**
     * Builds one category tree for a single term and type under the root and writes it. Returns
     * the built tree, or null when nothing was built or building failed. The build tools are
     * closed on both normal returns.
     */
    public CategoryInfo buildCategories( String repository, CategoryBuilderAPI.CategoryParams params, String term, String termType) throws CategoryAPIException
    {
        CategoryInfo treeWithIds = null;
        fixAllowedTypeNames (params);
        GetCategoriesConfig config = new GetCategoriesConfig (); // Just to get root category
        CategoryInfo rootCategory = getRootCategory (repository, config);
        if (rootCategory==null) // Index may not exist
        {
            // Create a store for the root category, so that it can get an id 
            rootCategory = createCategoryStore (repository);
        }
        try
        {
            Category_MR parent = new Category_MR (rootCategory);
            
            CategoryBuildTools categoryBuildTools = new CategoryBuildTools (repository);
            
            createWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            Category_MR catTree = categoryBuildTools.buildCategoryFromTerm (params, parent, term, termType);
            if (catTree==null)
            {
            	categoryBuildTools.close();
                return treeWithIds;
            }
            writer.writeOrUpdateCategoryTree (catTree, rootCategory);
            categoryBuildTools.close();
            return catTree.toCategoryInfo();
        }
        catch (StorageException e1)
        {
            error ("Unable to build categories" + e1.getMessage(), e1);
            return treeWithIds;
        }
        catch (CategoryBuilderException e)
        {
            error ("Unable to build categories" + e.getMessage(), e);
            return treeWithIds;
        }
        catch (DescriptorParseException e)
        {
            error ("Unable to build categories" + e.getMessage(), e);
            return treeWithIds;
        }
        finally
        {
            close();
        }
    }




	/**
	 * Runs one build strategy and writes its output: frequency or concept-model building, which
	 * expects the root as start category, similarity-only building, or the default builder
	 * starting from startCategory. A backup is written first so that undo can restore the previous
	 * store. Returns a (0,0) result when nothing was serialized and null on storage or build
	 * errors.
	 */
	BuildCategoriesResult buildCategories (String repository, CategoryInfo startCategory, CategoryParams params) throws CategoryAPIException
	{
		logger.debug ("buildCategories with params="+params);
		assert startCategory.getId() != null;
		try
		{
		    if (params.isUndoBuildOrExtend())
            {
                undoBuildOrExtend (repository);
                return new BuildCategoriesResult (0,0);
            }
		    
            // Also provides the category build context
            CategoryBuilder_MR categoryBuilder = new CategoryBuilder_MR (repository); 
			createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
			writer.backup();
			
			int nbCategoriesSerialized = -1;
            if (params.createCategoriesByFrequency() || params.createCategoriesForConceptModel())
            {
            	// Build by frequency, starting from the root category
            	if (!startCategory.isRoot())
            	{
            	    error ("The start category for building categories by frequency must be the root category", null);
            	}
            	
				CategoryBuildContext context = categoryBuilder.getContext();
	            CategoryBuilder_byFrequency freqBuilder = new CategoryBuilder_byFrequency (context);
	            nbCategoriesSerialized = freqBuilder.buildCategories (params);
	            context.close();
	        }
            else
            if (params.similarityAlgorithm() && !params.inclusionAlgorithm() && !params.semanticsAlgorithm())
            {
            	// Build only based on similarity links
            	logger.debug ("buildCategories by similarity links only");
                CategoryBuilder_bySimilarity similarityBuilder = new CategoryBuilder_bySimilarity (categoryBuilder.getContext());
                nbCategoriesSerialized = similarityBuilder.build_BySimilarity (params);
            	categoryBuilder.getContext().close();
            }
			else
			{
			    fixAllowedTypeNames (params);
			    nbCategoriesSerialized = categoryBuilder.buildCategories (params, startCategory);
				categoryBuilder.close();
			}

			// A serialized count below 1, including the initial -1, means nothing changed and the
			// store is left as it was.
			if (nbCategoriesSerialized < 1)
			{
				// Nothing changed
				return new BuildCategoriesResult (0,0);
			}
			
			return writeSerializedCategoriesToCategoryStore (repository, params, startCategory);
			
		}
		catch (StorageException e)
		{
		    error ("Can't open category store: " + e.getMessage(), e);
		    return null;
		}
        catch (CategoryBuilderException e)
        {
            error ("Build error: " + e.getMessage(), e);
            return null;
        }
		finally
		{
			close();
		}
        
	}

    
    /**
     * Generalizes the descriptors of each listed category tree. When at least one descriptor is
     * generalized, the tree is rebuilt, the old tree is deleted and the new one is written under
     * the old parent. Returns the input ids of the categories that were replaced.
     */
    public List<String> generalizeCategories (String repository, CategoryParams params, List<String> catUIDs) throws CategoryAPIException
	{
		List<String> generalizedCatIds = new ArrayList<String>();

		GetCategoriesConfig config = new GetCategoriesConfig();
		config.setShowSubcatIds(false);
		config.setShowSubcats(true);
		
		CategoryBuildTools categoryBuildTools = null;
		try
		{
		    categoryBuildTools = new CategoryBuildTools (repository);
			
			createReader (repository);
			createWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

			if (catUIDs==null || catUIDs.isEmpty())
			{
				return generalizedCatIds;
			}
			for (int i=0; i<catUIDs.size(); i++)
			{
				String catUID = catUIDs.get (i);
				CategoryInfo cat = categoryTreeContents (catUID, config, 0); // Current depth level: top level
	            if (cat==null)
	            {
	                logger.warn ("Couldn't find category with id:" + catUID);
	                continue;
	            }

				Category_MR initialCatTree = new Category_MR (cat); // wrap a internal category_MR around the category bean
				initialCatTree.getIdsR();
                // The term link reader is opened for each category and closed in both branches
                // below, so it is not kept open across categories.
                categoryBuildTools.getContext().openTermLinkReader();
                int nbDescriptorsGeneralized = categoryBuildTools.generalize (initialCatTree);
                if (nbDescriptorsGeneralized > 0)
                {
                    Category_MR generalizedTree = initialCatTree; 
                    categoryBuildTools.getContext().closeTermLinkReader();
                    
                    // Fixup category tree after generalization (May contain new categories with different subtrees)
                    Category_MR generalizedCatTree = categoryBuildTools.reBuildCategoryTreeAfterBuild (generalizedTree);
    
                    if (generalizedCatTree != null)
                    {
                        generalizedCatIds.add (catUID);
                        List<String> deleteCatUIDs = new ArrayList<String>();
                        deleteCatUIDs.add (cat.getId());
                        
                        deleteCategories (repository, deleteCatUIDs);
    
                        // Replace the old tree by the generalized one
                        writeOrUpdateCategoryTree (generalizedCatTree, cat.getParentId());
                    }
                }
                else
                {
                    categoryBuildTools.getContext().closeTermLinkReader();
                }
			}
            
			categoryBuildTools.close();
			// Setting the tools to null after closing keeps the finally block from closing them a
			// second time; on an exception the finally block closes them and only logs a failure
			// to close.
			categoryBuildTools = null;
		}
		catch (StorageException e)
		{
			error ("Cannot generalize categories: " + e.getMessage(), e);
			return generalizedCatIds;
		}
		catch (CategoryBuilderException e)
		{
			error ("Cannot generalize categories: " + e.getMessage(), e);
			return generalizedCatIds;
		}
		catch (DescriptorParseException e)
        {
			error ("Cannot generalize categories: " + e.getMessage(), e);
			return generalizedCatIds;
        }
		finally
		{
			close();
			if (categoryBuildTools != null)
			{
				try { categoryBuildTools.close(); } catch (Exception e) { logger.error ("Cannot close build tools: " + e.getMessage(), e); }
			}
		}		

		return generalizedCatIds;
	}
	

	/**
	 * Runs the query over the whole index, up to Integer.MAX_VALUE hits, and builds one page of
	 * categories, each loaded at depth 0 with its subtree. With showMatches the best fragments of
	 * the searched field, up to 10 per hit, are highlighted and added as matches. The total comes
	 * from totalHits; the result is null if the search throws before it is created.
	 */
	private PagedResult<CategoryInfo> pagedQuery (Query q, boolean showMatches, SearchCategoriesConfig config, int _pageNum, int _perPage, String fieldName) throws CategoryAPIException
    {
        List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
        PagedResult<CategoryInfo> foundCategories = null;

        ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting(config);
        boolean doSort = topCats != null;

        try
        {
            TopDocs hits = indexReader.getIndexSearcher().search (q, Integer.MAX_VALUE);
            int totalHits = (int)hits.totalHits.value;
            foundCategories = new PagedResult<CategoryInfo>(totalHits, _perPage, _pageNum, PagedResult.lastPageNum(_perPage,totalHits));
            foundCategories.setList (categories);

            int maxItems = _perPage * _pageNum;
            int indexOfFirstItem = (_pageNum-1) * _perPage;
            
            ScoreDoc[] scoreDocs = hits.scoreDocs;
            
            SimpleHTMLFormatter htmlFormatter = new SimpleHTMLFormatter();
            Highlighter highlighter = new Highlighter (htmlFormatter, new QueryScorer(q));
            Analyzer analyzer = new StandardAnalyzer(); 

            for (int i=0; i<scoreDocs.length; i++) 
            {
                // When sorting, every hit must be loaded and ranked, so positional skipping
                // applies only without a sort.
                if (!doSort) // Must consume all docs to sort them
                {
                    if (i < indexOfFirstItem)
                    {
                        continue;
                    }
                    else
                    if (i >= maxItems)
                    {
                        break;
                    }
                }

                ScoreDoc scoreDoc = scoreDocs[i];
                int docId = scoreDoc.doc;
                // Integer.MAX_VALUE is Lucene's DocIdSetIterator.NO_MORE_DOCS value, so such an
                // entry is not a real document.
                if (docId == Integer.MAX_VALUE)
                {
                    continue;
                }

                Document doc = indexReader.getIndexReader().document (docId);

                Doc_DocId doc_docId = new Doc_DocId();
                doc_docId.doc = doc;
                doc_docId.docId = docId;
                
                AbstractCategory cat = categoryTreeContents (doc_docId, config, 0);
                if (doSort)
                {
                    handleSort(topCats, cat, i, maxItems);
                }
                else
                {
                    categories.add ((CategoryInfo)cat);
                }

                if (showMatches)
                {
                    String text = doc.get (fieldName);
                    TokenStream tokenStream = TokenSources.getAnyTokenStream (indexReader.getIndexReader(), docId, fieldName, analyzer);
                    // Fragments with a score of 0 contain no query term and are not added as
                    // matches.
                    TextFragment[] frag = highlighter.getBestTextFragments(tokenStream, text, false, 10);
                    for (int j = 0; j < frag.length; j++)
                    {
                        if ((frag[j] != null) && (frag[j].getScore() > 0))
                        {
                            ((CategoryInfo)cat).addMatch (frag[j].toString ());
                        }
                    }
                }
            }
            if (doSort)
            {
                int k = 0;
                for (AbstractCategory topCat : topCats)
                {
                    if (++k > indexOfFirstItem)
                    {
                        categories.add ((CategoryInfo)topCat);
                    }
                }
            }
        }
        catch (IOException e)
        {
            error ("Unable to search for " + q.toString() + ":" + e.getMessage(), e);
        }
        catch (InvalidTokenOffsetsException e)
        {
            error ("Unable to search for " + q.toString() + ":" + e.getMessage(), e);
        }

        if (doSort && foundCategories != null)
        {
            // The page list is sorted again with the same comparator once it is filled.
            Collections.sort (foundCategories.getList(), topCats.comparator());
        }

        return foundCategories;
    }

    
    /**
     * Gives every category a code, numbering top-level categories in the configured sort order
     * from 1 and letting autogenerateCodeR number each subtree. Top-level categories are read
     * 10000 per page; the rank keeps counting across pages, so a category on page 2 gets a rank
     * after all of page 1.
     */
    public void autogenerateCategoryCodes(String repository, CategorySortConfig sortConfig) throws CategoryAPIException
    {
        GetCategoriesConfig config = new GetCategoriesConfig();
        config.setSortField (sortConfig.getSortField());
        config.setSortOrder (sortConfig.getSortOrder());
        config.setShowDescriptors (true);
        config.setShowSubcats (true);
        config.setShowNbDescriptorsR (false);
        int _pageNum = 1, _perPage = 10000;
        // lastPage comes from the first page's result; if it reports 3, the loop runs for pages 1,
        // 2 and 3.
        int lastPage = -1; // Must be set at first iteration
        int topLevelCatRank = 1;

        try
        {
            do
            {
                PagedResult<CategoryInfo> topLevelCats = getCategories (repository, config, _pageNum, _perPage);
                lastPage = topLevelCats.getLastPage();
                // getCategories opens and closes its own reader, so the reader and writer are
                // opened only after it returns, and close() at the end of each page commits that
                // page's writes.
                createReaderWriter (repository, IndexWriterConfig.OpenMode.APPEND, true);
                for (CategoryInfo topLevelCat : topLevelCats.getList())
                {
                    topLevelCat.autogenerateCodeR (topLevelCatRank ++);
                    writeOrUpdateCategoryTree (topLevelCat, "__ROOT__");
                }
                close();
            } while (++_pageNum<=lastPage);
        }
        catch (StorageException e)
        {
            throw new CategoryAPIException (e);
        }
        finally
        {
            close();
        }
    }


    /**
     * Exports categories as SPSSML through ScorerSPSSMLBuilder; a missing index yields an empty
     * string.
     */
    public String exportCategories
    (
            String repository, 
            ExportCategoriesConfig exportParams, 
            String linguisticResourcesSPSSML,
            int _pageNum, int _perPage
    ) 
    throws CategoryAPIException
    {
        try
        {
            if (!categoryStoreIndexExists (repository))
            {
                return "";
            }
        }
        catch (StorageException e)
        {
           throw new CategoryAPIException (e); 
        }
        
        ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder(); 
        return spssmlBuilder.exportCategoriesToSPSSML (repository, exportParams, linguisticResourcesSPSSML, _pageNum, _perPage);
    }
    
    /**
     * Holds the two parts of a name split at its last path separator; both parts default to the
     * empty string.
     */
    static class PrefixAndSuffix
    {
        String prefix = ""; // Can be the empty string
        String suffix = "";
        
        public String getPrefix  () { return prefix.toString(); } // Can be the empty string
        public String getSuffix () { return suffix.toString(); }
    }
    
    /**
     * Splits at the last separator; with '/', "a/b/c" gives "a/b" and "c", "/c" gives "" and "c",
     * and "c" gives "" and "c".
     */
    static PrefixAndSuffix getPrefixAndSuffix (String name, char pathSeparator)
    {
        PrefixAndSuffix ps = new PrefixAndSuffix ();
        int i = name.lastIndexOf (pathSeparator);
        if (i==-1)
        {
            ps.suffix = name;
        }
        else
        if (i==0)
        {
            ps.suffix = name.substring (1);
        }
        else
        {
            ps.prefix = name.substring (0, i);
            ps.suffix = name.substring (i+1);
        }
        
        return ps;
    }
    
    /**
     * Returns the part before the last separator, or "" when there is no separator, the separator
     * is last, or the next character is one of ! & | ( ) [ ], which marks a logical expression;
     * with '/', "Food/Fruit" gives "Food" and "a/(b" gives "".
     */
    static String getPrefix (String name, char pathSeparator)
    {
        int i = name.lastIndexOf (pathSeparator);
        if (i<0)
        {
            return "";
        }
        if (i+1>=name.length())
        {
            return "";
        }
        char c = name.charAt (i+1);
        if (c=='!' || c=='&' || c=='|' || c=='(' || c==')' || c=='[' || c==']')
        {
            return ""; // Logical expression: no prefix
        }
        return name.substring (0, i);
    }
    
    /**
     * Returns the part after the last separator, or "" when there is no separator or it is the
     * last character; unlike getPrefixAndSuffix, a name without separator gives "" here, not the
     * whole name.
     */
    static String getSuffix (String name, char pathSeparator)
    {
        int i = name.lastIndexOf (pathSeparator);
        if (i<0 || i+1==name.length())
        {
            return "";
        }
        return name.substring (i+1);
    }
	
    
    /**
     * Gives a category and all its descendants new UIDs and links each child to its new parent's
     * id, recursing depth first; getSubcats must not return null.
     */
    private void setCategoryTreeIds(CategoryInfo catInfo, String parentId)
    {
        String catId = CategoryStoreUIDGenerator.makeUID();
        catInfo.setId (catId);
        catInfo.setParentId (parentId);
        catInfo.setSubcatIds (null); // the subcats' new ids are added as they are written
        for (CategoryInfo subCatInfo : catInfo.getSubcats())
        {
            setCategoryTreeIds (subCatInfo, catId);
        }
    }


    /**
     * Imports categories from text that is tried as JSON first, then as the SPSSML format of
     * version 18 or later, then as the legacy SPSSML format. With overwriting on, an existing
     * store is cleared before anything is read. Document flags found in SPSSML are written to the
     * doc flag index before the categories are created.
     */
    public List<CategoryInfo> importCategories 
    (
            String repository, 
            ImportCategoriesConfig importParams, 
            String spssml 
    ) 
    throws CategoryAPIException
    {
        if (importParams.isOverwriteExistingCategories())
        {
            try
            {
                if (categoryStoreIndexExists (repository))
                {
                    clearStore(repository);
                }
            }
            catch (StorageException e)
            {
                throw new CategoryAPIException ("Unable to delete existing categories: " + e);
            }
        }
        
        List<CategoryInfo> categoriesToCreate = new ArrayList<CategoryInfo>();
        
        try 
        {
            // Try first interpreting as JSON and if failing, then check if XML = SPSSML format
            JSONObject object = (JSONObject) JSON.parse (spssml);
            
            // The JSON object is read as one virtual category whose children are the top-level
            // categories; each child tree gets fresh ids under "__ROOT__" so that nothing collides
            // with existing ids.
            CategoryInfo taxonomy = new CategoryInfo (object); // Virtual top level taxonomy category, representing the actual taxonomy with the ROOT Category
            for (CategoryInfo catInfo : taxonomy.getSubcats()) 
            {
                setCategoryTreeIds (catInfo, "__ROOT__");
                categoriesToCreate.add (catInfo); // Top level ones
            }
            
            return createCategories (repository, categoriesToCreate);
        }
        catch (IOException e) 
        {
            // Not JSON: continue with SPSSML
        }
        catch (DescriptorParseException e) 
        {
            throw new CategoryAPIException (e);
        }
        finally
        {
            close();
        }
        
        // Unless the legacy format is requested, the newer handler is tried first; its
        // SPSSMLFormatException falls through to the legacy parser.
        boolean v18format = !importParams.isLegacyFormat();
        if (v18format)
        {
            // XML format version 18.0+
            try
            {
                CategoryImportSPSSMLHandler handler = new CategoryImportSPSSMLHandler (importParams);
                handler.loadFromSpssml (spssml);
                Set<String> completeDocIds = handler.getFlaggedDocIds(DocFlagAPI.DocFlags.COMPLETE);
                Set<String> importantDocIds = handler.getFlaggedDocIds(DocFlagAPI.DocFlags.IMPORTANT);
                // The doc flag index is written only when there is at least one complete or
                // important document id.
                if (!completeDocIds.isEmpty() || !importantDocIds.isEmpty())
                {
                    ensureCategoryStoreExists (repository);
                    DocFlagWriterLucene docFlagWriter = new DocFlagWriterLucene (repository);
                    docFlagWriter.open (false);
                    docFlagWriter.writeFlags (completeDocIds, importantDocIds);
                    docFlagWriter.close();
                }
                List<Category_MR> importedTopLevelCats = handler.getImportedCategoriesAsCategorMR();
                return createCategoriesWithMerge (repository, importParams, importedTopLevelCats);
            }
            catch (CategoryImportSPSSMLHandler.SPSSMLFormatException e) 
            {
                v18format = false;
            }
            catch (StorageException e) 
            {
                throw new CategoryAPIException (e);
            }
            catch (DescriptorParseException e) 
            {
                throw new CategoryAPIException (e);
            }
            catch (CategoryBuilderException e) 
            {
                throw new CategoryAPIException (e);
            }
        }
        
        // Legacy v17_v18 format
        
        char pathSeparator = importParams.getFlatCatPathSeparator();
        SPSSMLRawBean spssmlBean;
        // This local BufferedReader over the SPSSML text has the same name as the inherited
        // indexReader field and hides it until the end of this method.
        BufferedReader indexReader = new BufferedReader (new StringReader (spssml));
        SPSSMLXercesReader spssmlxercesreader = new SPSSMLXercesReader (SPSSMLXercesReader.DescriptorRefMode.IDREF);
        spssmlBean = new SPSSMLRawBean ();
        Set<String> completeDocIds = new HashSet<String>();
        Set<String> importantDocIds = new HashSet<String>();
        try 
        {
            spssmlxercesreader.readSPSSML (indexReader, spssmlBean);

            List<SPSSMLTextModelBean> textModelBeans = spssmlBean.getTextModels();
            for (SPSSMLTextModelBean textmodelBean : textModelBeans) 
            {
                // Read DOCFLAGS and CATEGORIES at the same time
                for (SPSSMLLexGroupBean lexGroup : textmodelBean.getLexGroups())
                {
                    // Lex groups are dispatched on their role: the two doc flag roles supply
                    // document ids, and TAXONOMY supplies flat categories whose names may be
                    // paths.
                    if (lexGroup.getRole().equals ("DOC_FLAGS_COMPLETE"))
                    {
                        List<SPSSMLDocBean> docs = lexGroup.getDocs();
                        for (SPSSMLDocBean doc : docs)
                        {
                            completeDocIds.add (doc.getId());
                        }
                    }
                    else
                    if (lexGroup.getRole().equals ("DOC_FLAGS_IMPORTANT"))
                    {
                        List<SPSSMLDocBean> docs = lexGroup.getDocs();
                        for (SPSSMLDocBean doc : docs)
                        {
                            importantDocIds.add (doc.getId());
                        }
                    }
                    else
                    if (lexGroup.getRole().equals ("TAXONOMY"))
                    {
                        // Import all imported categories including subcategories, based on their names
                        
                        ArrayDeque<Category_MR> stack = new ArrayDeque<Category_MR>();
                        
                        // First convert all categories, skipping force-ins and force-outs unless requested
                        Map<String,String> path2name = new HashMap<String,String>();
                        
                        List<Category_MR> importedCategories = new ArrayList<Category_MR>();
                        for (SPSSMLCategoryBean categoryBean : lexGroup.getCategories())
                        {
                            Category_MR importedCategory = Category_MR.fromSPSSML (categoryBean);
                            if (!importParams.includeForceInsOuts && importedCategory.isForceInOrOut())
                            {
                                continue;
                            }
                            String importedCatName = importedCategory.getName();
                            String importedCatPrefix = getPrefix (importedCatName, pathSeparator);
                            // Category hierarchy is rebuilt from path names with a stack of open
                            // ancestors; with '/', the sequence "A", "A/B", "A/B/C", "A/D" pushes
                            // A, puts A/B under A, puts A/B/C under A/B, then pops back to A and
                            // puts A/D under it.
                            if (importedCatPrefix.isEmpty()) // No path separator or at the end
                            {
                                // Top level
                                while (!stack.isEmpty()) { stack.pop(); }
                                stack.push (importedCategory);
                                
                                importedCategories.add (importedCategory);
                            }
                            else
                            {
                                String importedCatSuffix = getSuffix (importedCatName, pathSeparator);
                                assert !importedCatSuffix.isEmpty();
                                // Path names are kept on the categories while the tree is built,
                                // because the stack matches full path names, and are replaced by
                                // their last segment afterwards through path2name.
                                if (!importedCatSuffix.equals(importedCatName))
                                {
                                    // Path was used as name in SPSSML, rename it to its last suffix
                                    path2name.put (importedCatName, importedCatSuffix);
                                }
                                
                                // Find the parent we must stack it under, pop the stack if its name does not match
                                while (!stack.isEmpty() && !stack.peek().getName().equals (importedCatPrefix))
                                {
                                    stack.pop();
                                }
                                Category_MR parentCat = stack.peek();
                                if (parentCat != null)
                                {
                                    parentCat.addSubcat (importedCategory);
                                    stack.push (importedCategory);
                                }
                                else
                                {
                                    // No parent, start a new stack
                                    while (!stack.isEmpty()){ stack.pop(); }
                                    stack.push (importedCategory);
                                    
                                    importedCategories.add (importedCategory);
                                }
                            }
                        }

                        int nbDescriptorsImportedSoFar = 0;
                        for (Category_MR importedCat : importedCategories)
                        {
                            CategoryInfo importedCategoryInfo = importedCat.toCategoryInfo();
                            replacePathByNameR (importedCategoryInfo, path2name);
                            
                            int nbDescriptorsInThisTree = importedCategoryInfo.getNbDescriptorsR();
                            // Top-level trees are accepted in order while the running descriptor
                            // total stays within the limit; with a maximum of 100 and trees of 40,
                            // 50 and 20 descriptors, the first two are taken (90) and the third
                            // would make 110.
                            if (nbDescriptorsImportedSoFar + nbDescriptorsInThisTree > importParams.getMaxDescriptorsInTaxonomy())
                            {
                                // Ignore this big top level category and all remaining top level ones
                                break;
                            }
                            nbDescriptorsImportedSoFar += nbDescriptorsInThisTree;

                            categoriesToCreate.add (importedCategoryInfo); // Top level ones
                        }
                    }
                }
            }
            indexReader.close();

            if (!completeDocIds.isEmpty() || !importantDocIds.isEmpty())
            {
                ensureCategoryStoreExists (repository);
                DocFlagWriterLucene docFlagWriter = new DocFlagWriterLucene (repository);
                docFlagWriter.open (false);
                docFlagWriter.writeFlags (completeDocIds, importantDocIds);
                docFlagWriter.close();
            }

            logger.debug ("v17_18 format ==> Import nb categories: "+categoriesToCreate.size());
            
            return createCategories (repository, categoriesToCreate);
        }
        catch (SPSSMLHelperException e) 
        {
            throw new CategoryAPIException (e);
        }
        catch (DescriptorParseException e) 
        {
            throw new CategoryAPIException (e);
        }
        catch (IOException e) 
        {
            throw new CategoryAPIException (e);
        }
        catch (StorageException e) 
        {
            throw new CategoryAPIException (e);
        }
        finally
        {
            close();
        }
    }
    
    
    /**
     * Writes imported top-level trees under the root, merging each with an existing root child of
     * the same name when merging is on. The assertion requires merging on and overwriting off, so
     * the existing-name case always merges when assertions hold. The old trees that were merged
     * are deleted only after close() has committed the new trees and the root's updated child
     * list.
     */
    private List<CategoryInfo> createCategoriesWithMerge
    (   
        String repository,
        ImportCategoriesConfig importConfig,
        List<Category_MR> categoryTrees
    )
    throws StorageException, CategoryAPIException, DescriptorParseException, CategoryBuilderException
    {
        CategoryParams params = new CategoryParams();
        
        
        logger.info ("Start Import Categories in repository: "+repository);
        assert importConfig.isMergeDuplicates() && !importConfig.isOverwriteExistingCategories();
        params.setMergeCategories (importConfig.isMergeDuplicates());
        
        List<CategoryInfo> catsCreated = new ArrayList<CategoryInfo>();
        
        GetCategoriesConfig     config = new GetCategoriesConfig();
        CategoryInfo startCategory = getRootCategory(repository, config);
        if (startCategory==null) // Index may not exist
        {
            startCategory = createCategoryStore (repository);
        }
        String startCategoryId = startCategory.getId();
        
        List<String> categoryTreesToDelete = new ArrayList<String>(); // catUIDs to delete if merged to existing category
        createReaderWriter (repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
        for (Category_MR categoryTree : categoryTrees)
        {
            String categoryName = categoryTree.getName();
            CategoryInfo existingCategory = indexReader.getSubcatNamed (startCategoryId, categoryName);
            if (existingCategory!=null)
            {
                if (params.isMergeCategories())
                {
                    // Merge the entire existing category tree into the imported one
                    CategoryInfo existingCategoryTree = categoryTreeContents (existingCategory.getId(), config, 0);
                    
                    Category_MR existingCategoryTree_MR = new Category_MR (existingCategoryTree);
                    // The existing tree is merged into the imported one, so the imported tree is
                    // what gets written, and the existing one is deleted afterwards.
                    categoryTree.merge (existingCategoryTree_MR, params);
                    categoryTreesToDelete.add (existingCategoryTree_MR.getId()); // Deleted once all others have been merged
                }
                else
                {
                    // Keep the existing category
                    continue;
                }
            }
            writer.writeOrUpdateCategoryTree (categoryTree, startCategoryId);
            startCategory.addSubcatId (categoryTree.getId());
            catsCreated.add (categoryTree.toCategoryInfo());
        }
        // The root is written once after the loop with all new child ids added by addSubcatId.
        writer.update (startCategory);
        close(); // Commit writes

        deleteCategories (repository, categoryTreesToDelete);
        
        return catsCreated;
    }

    
    /**
     * Replaces a category's name by its mapped short name and recurses into all subcategories;
     * names not in the map stay as they are.
     */
    private void replacePathByNameR (CategoryInfo cat, Map<String, String> path2name)
    {
        String currentNameOrPath = cat.getName();
        String name = path2name.get (currentNameOrPath);
        if (name!=null)
        {
            cat.setName (name);
        }
        for (CategoryInfo subCat : cat.getSubcats())
        {
            replacePathByNameR (subCat, path2name);
        }
    }
	
    
    /**
     * Looks up the type of each lead term in a separate extraction reader opened for this call and
     * returns the reader's list.
     */
    public List<String> getTypes (String repository, List<String> leadTerms) throws CategoryAPIException  
    {
        List<String> types = new ArrayList<String>(leadTerms.size());
        ExtractionReaderLucene termReader = new ExtractionReaderLucene ();
        try
        {
            termReader.setStoragePath (repository);
            termReader.open();
            types = termReader.getLeadTermType (leadTerms);
            termReader.close();
            return types;
        }
        catch (StorageException e) 
        {
            throw new CategoryAPIException (e);
        }
    }

	
    /**
     * When patterns are used, turns each single allowed type name into a pattern by appending
     * "_+_<>", so "Person" becomes "Person_+_<>" while "Person_+_Location" is kept. Running it
     * twice changes nothing, since every name contains "_+_" after the first run.
     */
    private void fixAllowedTypeNames(CategoryParams params)
    {
        if (params.usePatterns())
        {
            List<String> cleanedAllowedTypeNames = new ArrayList<String>();
            for (String allowedTypeName : params.getAllowedTypeNames())
            {
                if (!allowedTypeName.contains ("_+_"))
                {
                    // Single type name: make it a pattern
                    cleanedAllowedTypeNames.add (allowedTypeName += "_+_<>"); 
                }
                else
                {
                    cleanedAllowedTypeNames.add (allowedTypeName);
                }
            }
            params.setAllowedTypeNames (cleanedAllowedTypeNames);
        }
    }


    /**
     * Restores the backup taken before the last build or extend; the writer is closed first
     * because the restore replaces the index it writes. Returns the result of restore, which the
     * callers here ignore.
     */
    private boolean undoBuildOrExtend (String repository) throws CategoryAPIException
    {
        try
        {
            createWriter (repository, IndexWriterConfig.OpenMode.APPEND);
            if (writer==null)
            {
               writer = new CategoryWriterLucene (repository);
            }
            writer.close(); // Close before restoring the backup
            return writer.restore();
        }
        catch (StorageException e)
        {
            throw new CategoryAPIException (e);
        }
    }


    /**
     * Field initializers run in order, so the cache below is created with the size set here, 500;
     * changing this field later does not resize the existing map.
     */
    public boolean USE_DESCRIPTOR_DOCID_CACHE = true;
    public int     MAX_DESCRIPTOR_DOCID_CACHE_SIZE = 500;
    /**
     * Caches the document ids matched by each descriptor, least recently used entries dropped
     * beyond the size limit.
     */
    private Map<String,Set<String>> descriptorDocIdCache = MapUtils.createLRUMap (MAX_DESCRIPTOR_DOCID_CACHE_SIZE);

    public boolean USE_CATSCOREINFOTREECACHE = false;
    public int     MAX_CATSCOREINFOTREECACHE_SIZE = 500;
    /**
     * Caches scored category trees by category id when USE_CATSCOREINFOTREECACHE is on, which it
     * is not by default.
     */
    private Map<String,CategoryInfo> categoryTreeScoreCache = MapUtils.createLRUMap (MAX_CATSCOREINFOTREECACHE_SIZE);

    private DocumentMatchReader documentMatchReader;
    private ExtractionReaderLucene extractionReader;
    
    /**
     * Opens the extraction reader only once; later calls reuse the open instance until
     * closeExtractionReader clears it.
     */
    private void createExtractionReader (String repository) throws StorageException
    {
        if (extractionReader==null)
        {
            extractionReader = new ExtractionReaderLucene();
            extractionReader.setStoragePath (repository);
            extractionReader.open();
        }
    }
    
    /**
     * The field is cleared only when the reader was open, so a closed reader object stays in the
     * field.
     */
    private void closeExtractionReader () throws StorageException
    {
        if (extractionReader!=null && extractionReader.isOpen())
        {
            extractionReader.close();
            extractionReader = null;
        }
    }
    
    
    /**
     * The reader object is created once and reused, but open() is called on every call.
     */
    public void createDocumentMatchReader(String repository) throws StorageException {
        if (documentMatchReader==null){
            documentMatchReader = new DocumentMatchReaderLucene(repository);
        }
        documentMatchReader.open(); 
    }

    /**
     * Close failures are swallowed, and the instance is kept so that createDocumentMatchReader can
     * open it again.
     */
    public void closeDocumentMatchReader()
    {
        if (documentMatchReader == null) { return; }
        if (!documentMatchReader.isOpen()) { return; }
        try {documentMatchReader.close();} catch (StorageException e){}
    }
    
  /**
   * Returns document counts for the three special ids "__ROOT__", "__UNCAT__" and "__NOCON__"; any
   * other id yields an empty CategoryInfo without id or count. "__ROOT__" gets the non-empty
   * document count, "__UNCAT__" the count of documents without extracted concepts, and "__NOCON__"
   * the value of calculateNbUncategorizedDocs. The extraction reader is opened lazily and left
   * open.
   */
  private CategoryInfo getCategoryStatistics(String repository, String catId) throws StorageException {
      CategoryInfo result = new CategoryInfo();
      NbDocStats nbDocStats = null;
      if(catId.equals("__ROOT__") || catId.equals("__UNCAT__") || catId.equals("__NOCON__")){
          if(this.extractionReader==null){
              this.extractionReader = new ExtractionReaderLucene();
              this.extractionReader.setStoragePath(repository);
              this.extractionReader.open();
          }
          nbDocStats = this.extractionReader.getNbDocStats();
          if(catId.equals("__ROOT__")){
              result.setId(catId);
              result.setNbDocs(nbDocStats.getNbNonEmptyDocs());
          }
          else
          if(catId.equals("__UNCAT__")){
              result.setId(catId);
              result.setNbDocs(nbDocStats.getNbNoConceptsExtractedDocs());
          }
          else
          if(catId.equals("__NOCON__")){
              int nbUncategorized = calculateNbUncategorizedDocs(repository, nbDocStats.getNbNonEmptyDocs());
              result.setId(catId);
              result.setNbDocs(nbUncategorized);
          }
      }
      return result;
  }

  
    /**
     * @param repository
     * @param catTree
     * @param matchingDocIds - must not be null. Empty set will be populated with any docIds that match this tree
     * @return the category tree with its matching doc ids set
     * @throws StorageException
     */
    @SuppressWarnings("unused")
	private CategoryInfo getCategoryTreeScoreR(String repository, CategoryInfo catTree, Set<String> matchingDocIds) throws StorageException
    {
        // Collects the document ids of a tree in post order: children first, then the category's
        // own documents, then the union. The document match reader must already be open, since it
        // is used for descriptors without being created here. A null tree gives an empty category
        // and leaves matchingDocIds unchanged.
        if (catTree==null)
        {
            return new CategoryInfo();
        }

        String catId = catTree.getId();

        if (USE_CATSCOREINFOTREECACHE)
        {
            CategoryInfo cachedResult = categoryTreeScoreCache.get (catId);
            if (cachedResult != null)
            {
                return cachedResult; // catTree will have docId info set
            }
        }
        
        Set<String> matchingDocIdsForSubTree = new HashSet<String>();
        
        // 1. Collect all doc ids matching in the subtrees of the subcategories
        for (CategoryInfo subCat : catTree.getSubcats())
        {
        	Set<String> matchingDocIdsForSubcat = new HashSet<String>();
            getCategoryTreeScoreR (repository, subCat, matchingDocIdsForSubcat);
            matchingDocIdsForSubTree.addAll (matchingDocIdsForSubcat);
        }

        Set<String> matchingDocIdsForCategory = new HashSet<String>();
        
        // The extraction reader is opened for forced categories so that userDocId2taDocId can map
        // user document ids to TA ids.
        if (catTree.isForceInOrOut())
        {
            createExtractionReader (repository);
        }

        // 2. Collect the doc ids matching this category itself
        if (catTree.isForceInLeaf())
        {
            String forcedInDocId = catTree.getDocId();
            String taDocId = userDocId2taDocId (forcedInDocId);
            matchingDocIdsForCategory.add (taDocId);
        }
        else
        if (catTree.isForceInContainer())
        {
            // Do not get docs from descriptors
        }
        else
        if (catTree.isForceOutLeaf())
        {
            String forcedOutDocId = catTree.getDocId();
            String taDocId = userDocId2taDocId (forcedOutDocId);
            matchingDocIdsForCategory.add (taDocId);
        }
        else
        if (catTree.isForceOutContainer())
        {
            // Do not get docs from descriptors
        }
        else
        {
            // An ordinary category matches the union of the documents of its descriptors; the
            // per-descriptor counts are recorded on the category whether they come from the cache
            // or the reader, and a null list from the reader counts as 0.
            List<String> docIdsForDescriptor;
            for (String descriptor : catTree.getDescriptors())
            {
            	Set<String> docIds = null;
            	if (USE_DESCRIPTOR_DOCID_CACHE)
            	{
            		docIds = descriptorDocIdCache.get (descriptor);
            	}
            	if (docIds==null)
            	{
            	    docIdsForDescriptor = documentMatchReader.getDocIdsForDescriptor(descriptor);
            		if (docIdsForDescriptor==null)
            		{
            			docIdsForDescriptor = new ArrayList<String>();
            		}
                    catTree.addNbDocsPerDescriptor (docIdsForDescriptor.size());
            		matchingDocIdsForCategory.addAll (docIdsForDescriptor);
	            	if (USE_DESCRIPTOR_DOCID_CACHE)
    	        	{
    	        		docIds = descriptorDocIdCache.put (descriptor, new HashSet<String>(docIdsForDescriptor));
        	    	}
            	}
            	else
            	{
                    catTree.addNbDocsPerDescriptor (docIds.size());
            		matchingDocIdsForCategory.addAll (docIds);
            	}
            }
        }
                
        // 3. Remove all force-outs
        if (!catTree.isForceInOrOut())
        {
	        Set<String> forcedOutDocIds = catTree.getForcedOutDocIds();
	        if (!forcedOutDocIds.isEmpty())
	        {
	        	Set<String> forcedOutTaDocIds = new HashSet<String>(forcedOutDocIds.size());
	        	for (String userDocId : forcedOutDocIds)
	        	{
	        		String taDocId = userDocId2taDocId (userDocId);
	        		forcedOutTaDocIds.add (taDocId);
	        	}
	           matchingDocIdsForCategory.removeAll (forcedOutTaDocIds);
	        }
        }
            
        // 4. Combine the doc ids of this category with those of its subtrees
        matchingDocIdsForSubTree.addAll (matchingDocIdsForCategory);
        
        // Example: descriptors matching {1,2} and {2,3}, a forced-out document 3 and a child
        // matching {4} give {1,2} for the category and {1,2,4} for the subtree, which is added to
        // the caller's set unless this is a forced-out container.
        if (!catTree.isForceOutContainer())
        {
            // Keep doc-ids for this cat only if this not a forced-out category
            // Child force-outs take precedence over ancestor force-ins 
            matchingDocIds.addAll (matchingDocIdsForSubTree);
        }
        catTree.addMatchingDocsIds (matchingDocIdsForSubTree); // Remember set of all descendant docids for this category
        
        if (USE_CATSCOREINFOTREECACHE)
        {
            categoryTreeScoreCache.put (catId, catTree);
        }
        
        return catTree;
    }
    
    
    /**
     * Without an open extraction reader the user document id is returned unchanged.
     */
    private String userDocId2taDocId (String userDocId) throws StorageException
    {
        // Map the user doc id to its TA doc id when the extraction reader is open
        String taDocId = userDocId;
        if (extractionReader!=null && extractionReader.isOpen())
        {
            taDocId = extractionReader.getLeadTermReader().getTADocIdFromUserDocId (userDocId);
        }
        return taDocId;
    }


    private int calculateNbUncategorizedDocs (String repository, int nbNonEmptyDocs) throws StorageException
    {
        // Not calculated
        return -1;
    }

    
    /**
     * Checks the syntax of a rule text in one pass and reports the parser's error code, its
     * English message and the error offset.
     */
    @Override
    public TestRuleResult testRule (String repository, String ruleText) throws CategoryAPIException 
    {
        TestRuleResult result = new TestRuleResult ();
        
        // Null or empty text is reported at offset 0 with error code 8 and its message, without
        // running the parser.
        if (ruleText==null ||  ruleText.isEmpty())
        {
            result.setErrorCode (8);
            result.setErrorOffset (0);
            result.setErrorMessage (RulesParser.getErrorMessage_en (8));
            return result;
        }
        
        RulesParser rulesParser = new RulesParser();
        int errorCode = rulesParser.onePassSyntaxCheck (ruleText);
        result.setErrorCode (errorCode);
        result.setErrorMessage (RulesParser.getErrorMessage_en (errorCode));
        result.setErrorOffset (rulesParser.getParseErrorOffset());

        return result;
    }

}

/*
 * Sets each term's in-category and in-rule flags by looking them up in a category index opened
 * over the repository. open() must run first: it builds the reader and its flags cache.
 * addCategoryFlagsToTermInfo leaves the TermInfo unchanged while either is null, which includes
 * before open, after close, or after a failed open.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;

public class InCategoryFlagManager
{
	private CategoryReaderLucene categoryReader = null;
	private CategoryReaderLucene.InCategoryFlagsCache inCategoryFlagsCache = null;
	private boolean isTypeIndex = false;
	private String repository;
	
	public InCategoryFlagManager(String repository, boolean isTypeIndex)
	{
		this.repository = repository;
		this.isTypeIndex = isTypeIndex;
	}
	
	public void open() throws StorageException
	{
		openCategoryReader(repository);
	}
	
	public void close() throws StorageException
	{
		closeCategoryReader();
	}
	
	public void addCategoryFlagsToTermInfo(TermInfo termInfo) throws StorageException 
	{
		if (categoryReader != null && inCategoryFlagsCache != null) 
		{
			String term = termInfo.getForm();
			// In case of TypeIndex, only type will be checked
			// In case of TermIndex, first form will be checked and if not present, type will be checked 
			String type = '<'+termInfo.getType()+'>';
			boolean termInCategory = false;
			boolean termInRule = false;
			if (isTypeIndex)
			{
				termInfo.setDescriptor(inCategoryFlagsCache.isInCategory(type));
				termInfo.setInCategoryRule(inCategoryFlagsCache.isInRule(type));
			}
			else
			{
				termInCategory = inCategoryFlagsCache.isInCategory(term);
				termInRule = inCategoryFlagsCache.isInRule(term);
				// Each flag falls back to the type on its own, so a form found only in a rule can
				// still take its category flag from its type.
				if (!termInCategory)
					termInCategory = inCategoryFlagsCache.isInCategory(type);
				if (!termInRule)
					termInRule = inCategoryFlagsCache.isInRule(type);
				termInfo.setDescriptor(termInCategory);
				termInfo.setInCategoryRule(termInRule);
			}
		}
	}	
		
	private void openCategoryReader(String repository) throws StorageException 
	{
		categoryReader = new CategoryReaderLucene(repository);
		try
		{
			categoryReader.open();
			inCategoryFlagsCache = categoryReader.new InCategoryFlagsCache();
		} 
		catch (StorageException e) 
		{
			// A failed open is not rethrown; with the reader null, later flag lookups are skipped.
			categoryReader = null;
		}
	}
	
	private void closeCategoryReader() throws StorageException 
	{
		if (categoryReader != null)
		{
			categoryReader.close();
			// Clearing both fields makes a second close do nothing and stops further lookups.
			categoryReader = null;
			inCategoryFlagsCache = null;
		}
	}
}

/*
 * Decides which descriptors are still unused by user categories in a repository, acting as a
 * DescriptorFilter. init must run first: when startFromUnused is set, it reads up to
 * MAX_DESCRIPTOR_CACHE_SIZE descriptors from a Lucene category reader and parses them into a set
 * of term and type leaves. isValid rejects any descriptor found in that set or, when the cache may
 * be incomplete, in the store itself.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDescriptorManager implements DescriptorFilter {

	private static final Logger logger = LogManager.getLogger(UserDescriptorManager.class.getName());
	
	private CategoryReaderLucene catReader = null;
	private boolean searchForDescriptorsInStore = false;
	/**
	 * Caps how many descriptors init reads into the cache; a nonpositive value skips the cache so
	 * lookups rely on the store alone.
	 */
	int MAX_DESCRIPTOR_CACHE_SIZE = 5000;
	private Set<String> descriptorCache  = null;
	private CategoryBuilderAPI.CategoryParams categoryParams = null;
	private String repository = null;
	private DescriptorParser descriptorParser = null;
	
	public static final boolean PARSE_RULES = true;

	public UserDescriptorManager(String repository, CategoryBuilderAPI.CategoryParams categoryParams) {
		this.categoryParams = categoryParams;
	    this.repository = repository;
	    this.descriptorParser = new DescriptorParser();
	}
	
	public void init() throws StorageException {
	    // Without startFromUnused the cache stays null, so isUserDescriptor returns false for
	    // every descriptor.
	    if ( !  categoryParams.startFromUnused()) {
	    	searchForDescriptorsInStore = false;
	    	return;
	    }
	    if (MAX_DESCRIPTOR_CACHE_SIZE > 0) {
	    	if (catReader == null) {
	    		catReader = new CategoryReaderLucene(repository);
	    	}
	    	catReader.open();
	    	
	    	Set<String> descriptors = catReader.getDescriptors(MAX_DESCRIPTOR_CACHE_SIZE);

	    	if (PARSE_RULES) {
	    		Set<String> leaves = new HashSet<String>();
				try {
					// A parse failure ends this loop, and the leaves gathered before it still
					// become the cache.
					for (String descriptor : descriptors) {
						parseDescriptor(descriptor, leaves);
					}
				} catch (DescriptorParseException e) {
					logger.warn("UserDescriptorManager init: error while parsing descriptors"+ leaves);
				}
				descriptorCache = leaves;
			}
	    	else {
	    		descriptorCache = descriptors; 
	    	}
	    	
	    	// A full cache may be truncated, so keep the store for further lookups
	    	searchForDescriptorsInStore = (descriptors.size() >= MAX_DESCRIPTOR_CACHE_SIZE);
	    	// With exactly 5000 descriptors read, the reader stays open for store lookups; with
	    	// 4999, the cache holds them all and the reader is closed and cleared.
	    	if ( !  searchForDescriptorsInStore) {
	    		catReader.close();
	    		catReader = null;
	    	}
	    	logger.debug("UserDescriptorManager init: searchForDescriptorsInStore is "+searchForDescriptorsInStore+" (descriptorCache cache="+ descriptorCache.size()+")");
	    }
	    else {
	    	searchForDescriptorsInStore = true;
	    }
	}

	@Override
	protected void finalize() {
		if (catReader != null) {
			try {
				catReader.close();
			} catch (StorageException e) {
				logger.warn("UserDescriptorManager: impossible to close catReader");
			}
		}
	}
	private void parseDescriptor(String rule, Set<String> leaves)
			throws DescriptorParseException {
		DescriptorExpr expr = descriptorParser.parse(rule);
		// Single terms, types and TL expressions are stored whole, while compound rules add only
		// their term and type leaves.
		if (expr.isTerm() || expr.isType() || expr.isTL()) {
		
			leaves.add(expr.toString());
		}
		else {
			Set<String> terms = new HashSet<String>();
			Set<String> types = new HashSet<String>();
			expr.getLeavesByKindR(terms, types);
			leaves.addAll(terms);
			leaves.addAll(types);
		}
	
	}

	public boolean isUserDescriptor(String descriptor) throws StorageException {
		if (descriptorCache != null && descriptorCache.contains(descriptor)) {
			return true;
		}
		if (searchForDescriptorsInStore) {
			
			// Reopens the reader when its index reader is absent before querying for an exact
			// match.
			if (catReader.getIndexReader() == null) {
				catReader.open();
			}
			return catReader.isDescriptor(Anchor.EXACT, descriptor);
		}
		else {
			return false;
		}
	}

	@Override
	public boolean isValid(String descriptor) {
		if (categoryParams.startFromUnused()) {
			try {
				// A descriptor already used by a user category is invalid; a storage failure
				// counts the descriptor as valid.
				return !isUserDescriptor(descriptor);
			} catch (StorageException e) {
				e.printStackTrace();
				return true;
			}
		}
		else {
			return true;
		}
	}
	
}

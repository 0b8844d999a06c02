/*
 * Holds configuration that adds to the inherited sort, search and count settings a set of accepted
 * type patterns, a filter query and two flags for including term and flattened term patterns. An
 * empty type-pattern set puts no limit on patterns, so isValidTypePattern accepts anything.
 * initFromProperties and toProperties move these settings to and from Properties, storing the type
 * patterns as one comma-joined string.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class TLATopMostFreqConfig extends TopMostFreqConfig {

	private Set<String> typePatterns;

	private String filterQuery = null;
	
	private boolean includeTermPatterns = false;
	private boolean includeFlattenTermPatterns = false;


	public TLATopMostFreqConfig() {
		typePatterns = new HashSet<String>();
	}
	
	/**
	 * Copy-like constructor.
	 * @param config 
	 */
	public TLATopMostFreqConfig(TLATopMostFreqConfig config) {
		// Runs the no-argument constructor first, then copies the type patterns into a new
		// HashSet, so later edits to either config's set do not reach the other.
		this();
		setSortKind(config.getSortKind());
		setSortOrder(config.getSortOrder());
		setSearchKind(config.getSearchKind());
		setMaxNbD(config.getMaxNbD());
		setMinNbD(config.getMinNbD());
		setMinNbOcc(config.getMinNbOcc());
		typePatterns = new HashSet<String>(config.getTypePatterns());
		filterQuery = config.getFilterQuery();
		includeTermPatterns = config.isIncludeTermPatterns();
		includeFlattenTermPatterns = config.isIncludeFlattenTermPatterns();
	}
	
	public boolean isValidTypePattern(String typePattern) {
		// An empty set means no restriction, so for example "a_+_b" is valid when no pattern was
		// ever added.
		if(typePatterns.isEmpty()){
			return true;
		}
		return typePatterns.contains(typePattern);
	}
	
	public Set<String> getTypePatterns() {
		return typePatterns;
	}

	public void addTypePattern(String typePattern) {
		this.typePatterns.add(typePattern);
	}

	/**
	 * Replaces the current type patterns with the given single one.
	 * @param typePattern
	 */
	public void setTypePattern(String typePattern) {
		this.typePatterns.clear();
		addTypePattern(typePattern);
	}

	public void setTypePatterns(Set<String> typePatterns) {
		// Keeps the caller's set itself rather than a copy, so later changes the caller makes to
		// that set show through here.
		this.typePatterns = typePatterns;
	}

	/**
	 * Extracts the first item in the Set of type patterns, if it exists.
	 * @return a type pattern (the first one in the set), or null if the set is empty
	 */
	public String getTypePattern() {
		if(typePatterns.isEmpty()){
			return null;
		}
		// HashSet has no defined iteration order, so with several patterns the one returned can be
		// any of them.
		return typePatterns.iterator().next();
	}
	
	public String getFilterQuery() {
		return filterQuery;
	}

	public void setFilterQuery(String filterQuery) {
		this.filterQuery = filterQuery;
	}

	public boolean isIncludeFlattenTermPatterns() {
		return includeFlattenTermPatterns;
	}

	public void setIncludeFlattenTermPatterns(boolean includeFlattenTermPatterns) {
		this.includeFlattenTermPatterns = includeFlattenTermPatterns;
	}

	public boolean isIncludeTermPatterns() {
		return includeTermPatterns;
	}

	public void setIncludeTermPatterns(boolean includeTermPatterns) {
		this.includeTermPatterns = includeTermPatterns;
	}

	@Override
	public String toString(){
		String s = super.toString() + ", TypePattern form=" + getTypePattern() + 
				", includeTermPatterns=" + isIncludeTermPatterns() + 
				", includeFlattenTermPatterns=" + isIncludeFlattenTermPatterns();
		return s;
	}
	
	@Override
	public void initFromProperties(Properties props){
		super.initFromProperties(props);
		
		String stypePatterns = props.getProperty("typePatterns");
		
		if(stypePatterns != null && !stypePatterns.isEmpty()){
			// Adds to any patterns already held rather than replacing them; "a,b" yields "a" and
			// "b", and spaces around commas are kept.
			this.typePatterns.addAll(Arrays.asList(stypePatterns.split(",")));
		}
		
		this.filterQuery = props.getProperty("filterQuery");
		// Boolean.parseBoolean gives false for a missing property or any text other than "true" in
		// any case.
		this.includeTermPatterns = Boolean.parseBoolean(props.getProperty("includeTermPatterns"));
		this.includeFlattenTermPatterns = Boolean.parseBoolean(props.getProperty("includeFlattenTermPatterns"));
		
	}
	
	
	public Properties toProperties(){
		Properties props = new Properties();
		super.toProperties(props);

		String stypePatterns = "";
		// Joins with commas, the separator initFromProperties splits on; an empty set is written
		// as "".
		for(String typePattern : this.typePatterns){
			if(!stypePatterns.isEmpty()){
				stypePatterns += ",";
			}
			stypePatterns += typePattern;
		}
		
		props.setProperty("typePatterns", stypePatterns);
		// Properties does not accept null values, so the query is written only when one is set.
		if(this.filterQuery != null){
			props.setProperty("filterQuery", this.filterQuery);
		}
		props.setProperty("includeTermPatterns", Boolean.toString(this.includeTermPatterns));
		props.setProperty("includeFlattenTermPatterns", Boolean.toString(this.includeFlattenTermPatterns));
		
		return props;
	}	
	
}

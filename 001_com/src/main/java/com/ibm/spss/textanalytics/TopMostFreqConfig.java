/*
 * Holds the filter, sort and search settings for a most-frequent-terms listing: document-count
 * bounds, a minimum occurrence count, a sort kind and order, and a search string with case and
 * whole-match switches. getSearchPattern turns the search settings into a Pattern that
 * TermInfo.matchesSearchPattern can apply. initFromProperties and toProperties copy every field
 * through a Properties object, using enum names and fixed keys.
 */
package com.ibm.spss.textanalytics;

import java.util.Properties;
import java.util.regex.Pattern;

public class TopMostFreqConfig {

	public enum SortKind {
		BY_GLOBAL_FREQ, BY_DOC_FREQ, BY_IN_CATEGORY_OR_RULE, BY_TYPE, BY_CONCEPT, BY_TL_TYPE1, BY_TL_TYPE2, BY_TL_TYPE3, BY_TL_TYPE4, BY_TL_TYPE5, BY_TL_TYPE6, BY_TL_CONCEPT1, BY_TL_CONCEPT2, BY_TL_CONCEPT3, BY_TL_CONCEPT4, BY_TL_CONCEPT5, BY_TL_CONCEPT6, NONE
	};

	public enum SortOrder {
		ASCENDING, DESCENDING, NONE
	};

	public enum SearchKind {
		TERM, TYPE
	}

	private SearchKind searchKind;
	private SortOrder sortOrder;
	private SortKind sortKind;
	private int minNbD;
	private int maxNbD;
	private int minNbOcc;

	private String searchString = "";
	private boolean caseSensitiveSearch = false;
	private boolean entireSearch = false;

	/**
	 * The defaults are a term search sorted by global frequency, descending. Document-count bounds
	 * of 0 to Integer.MAX_VALUE and a minimum of 0 occurrences filter nothing out.
	 */
	protected TopMostFreqConfig() {
		setSearchKind(SearchKind.TERM);
		sortKind = SortKind.BY_GLOBAL_FREQ;
		sortOrder = SortOrder.DESCENDING;
		minNbD = 0;
		maxNbD = Integer.MAX_VALUE;
		minNbOcc = 0;
	}

	public void setSearchKind(SearchKind searchKind) {
		this.searchKind = searchKind;
	}

	public SearchKind getSearchKind() {
		return searchKind;
	}

	public int getMaxNbD() {
		return maxNbD;
	}

	public void setMaxNbD(int maxNbD) {
		this.maxNbD = maxNbD;
	}

	public void setMinNbD(int docFreqThreshold) {
		minNbD = docFreqThreshold;
	}

	public int getMinNbD() {
		return minNbD;
	}

	public void setMinNbOcc(int termFreqThhreshold) {
		this.minNbOcc = termFreqThhreshold;
	}

	public int getMinNbOcc() {
		return minNbOcc;
	}

	public SortKind getSortKind() {
		return sortKind;
	}

	public void setSortKind(SortKind sortKind) {
		this.sortKind = sortKind;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setCaseSensitiveSearch(boolean caseSensitiveSearch) {
		this.caseSensitiveSearch = caseSensitiveSearch;
	}

	public boolean getCaseSensitiveSearch() {
		return caseSensitiveSearch;
	}

	public void setEntireSearch(boolean entireSearch) {
		this.entireSearch = entireSearch;
	}

	public boolean getEntireSearch() {
		return entireSearch;
	}

	/**
	 * An empty search string yields null rather than a pattern. Without entireSearch the string is
	 * wrapped, so "bank" becomes "^.*bank.*$" and a full match succeeds for "riverbank". The
	 * string itself is used as a regular expression, so characters such as "." or "*" keep their
	 * regex meaning. CASE_INSENSITIVE alone folds only US-ASCII letters.
	 */
	public Pattern getSearchPattern() {
		Pattern searchPattern = null;
		if (searchString.length() != 0) {
			String regexString = searchString;
			if (!entireSearch)
				regexString = "^.*" + searchString + ".*$";
			if (caseSensitiveSearch)
				searchPattern = Pattern.compile(regexString);
			else
				searchPattern = Pattern.compile(regexString,
						Pattern.CASE_INSENSITIVE);

		}
		return searchPattern;
	}

	@Override
	public String toString() {
		return "TopMostFreqConfig [searchKind=" + searchKind
				+ ", sortOrder=" + sortOrder + ", sortKind=" + sortKind
				+ ", minNbD=" + minNbD + ", maxNbD=" + maxNbD + ", minNbOcc="
				+ minNbOcc + ", searchString=" + searchString
				+ ", caseSensitiveSearch=" + caseSensitiveSearch
				+ ", entireSearch=" + entireSearch + "]";
	}

	/**
	 * Every key must be present and valid. The enum keys need the exact constant name, as
	 * toProperties writes it. A missing number key makes Integer.parseInt throw, while a missing
	 * or unrecognized boolean reads as false.
	 */
	public void initFromProperties(Properties props) {
		searchKind = SearchKind.valueOf(props.getProperty("searchKind"));
		sortKind = SortKind.valueOf(props.getProperty("sortKind"));
		sortOrder = SortOrder.valueOf(props.getProperty("sortOrder"));
		minNbD = Integer.parseInt(props.getProperty("minNbD"));
		maxNbD = Integer.parseInt(props.getProperty("maxNbD"));
		minNbOcc = Integer.parseInt(props.getProperty("minNbOcc"));
		searchString = props.getProperty("searchString");
		caseSensitiveSearch = Boolean.parseBoolean(props.getProperty("caseSensitiveSearch"));
		entireSearch = Boolean.parseBoolean(props.getProperty("entireSearch"));
	}

	/**
	 * Writes into the given Properties and returns that same object; the keys match those read by
	 * initFromProperties.
	 */
	public Properties toProperties(Properties props) {
		props.setProperty("searchKind", searchKind.name());
		props.setProperty("sortOrder", sortOrder.name());
		props.setProperty("sortKind", sortKind.name());
		props.setProperty("minNbD", Integer.toString(minNbD));
		props.setProperty("maxNbD", Integer.toString(maxNbD));
		props.setProperty("minNbOcc", Integer.toString(minNbOcc));
		props.setProperty("searchString", searchString);
		props.setProperty("caseSensitiveSearch",
				Boolean.toString(caseSensitiveSearch));
		props.setProperty("entireSearch", Boolean.toString(entireSearch));
		return props;
	}

}

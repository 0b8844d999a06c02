/*
 * Holds one page of JSONable items with the counters that place it among all pages. It converts to
 * and from a JSON object with the keys totalElem, totalRootElem, pageNum, perPage, lastPage,
 * searchResults and items. Items are rebuilt by creating a blank instance of the given class and
 * calling its fromJSON, and are written through each item's toJSONObject. lastPageNum derives the
 * page count when a constructor is not given one.
 */
package com.ibm.spss.textanalytics;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PagedResult<T extends JSONable> {

	private int totalElem; // total of elements available on all pages
	// In hierarchical results where only root terms are paginated,
	// totalRootElem is the number of the root elements
	private int totalRootElem;
	private int pageNum;
	private int perPage;
	private int lastPage;
	// for hierarchical results this is a search result:
	// list of the indexes of the first level that match
	private List<Integer> searchResults = new ArrayList<Integer>();
	private List<T> list; 
	Class<T> clazz;

	{
		// The initializer runs before every constructor body, so the two int constructors start
		// with an empty list and totalRootElem -1.
		totalRootElem = -1; // default: not a hierarchical thesaurus result -> use totalElem
		list = new ArrayList<T>();
	}

	public PagedResult(int totalElem, int perPage, int pageNum, int lastPage) {
		this.totalElem = totalElem;
		this.pageNum = pageNum;
		this.perPage = perPage;
		this.lastPage = lastPage;
	}

	@SuppressWarnings("unchecked")
	public PagedResult(Class<T> clazz, JSONObject json) {
		// These four keys must be present as Long values: a missing key fails on intValue, and
		// another numeric type fails the cast. totalRootElem and searchResults are optional and
		// accept any Number.
		this.totalElem = ((Long) json.get("totalElem")).intValue();
		this.pageNum = ((Long) json.get("pageNum")).intValue();
		this.lastPage = ((Long) json.get("lastPage")).intValue();
		this.perPage = ((Long) json.get("perPage")).intValue();
		Object rootElem = json.get("totalRootElem");
		if (rootElem != null) {
			this.totalRootElem = ((Number) rootElem).intValue();
		}
		JSONArray results = (JSONArray) json.get("searchResults");
		if (results != null) {
			for (Object index : results) {
				this.searchResults.add(((Number) index).intValue());
			}
		}
		
		// items must be present. An item whose class cannot be instantiated is printed and
		// skipped, so the list can be shorter than the array. The object kept is the one fromJSON
		// returns.
		JSONArray array = (JSONArray) json.get("items");
		this.list = new ArrayList<T>();
		for (Object item : array) {
			JSONObject itemJson = (JSONObject) item;
			try {
				T jsonable = clazz.newInstance();
				T obj = (T) jsonable.fromJSON(itemJson);
				this.list.add(obj);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Needs an accessible no-argument constructor; otherwise it prints the error and returns null.
	 */
	T createContents(Class<T> clazz) {
		try {
			return clazz.newInstance();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return null;
	}


	public PagedResult(int totalElem, int perPage, int pageNum) {
		this.totalElem = totalElem;
		this.pageNum = pageNum;
		this.perPage = perPage;
		this.lastPage = PagedResult.lastPageNum(perPage, totalElem);
	}
	
	/**
	 * Ceiling of nbItems / perPage, with a floor of one page. With perPage 10, 25 items give 3
	 * pages and 20 give 2, while 0 or 1 items, or perPage below 1, give 1. Comparing the double
	 * quotient with the truncated one detects a remainder. This overload casts nbItems to int
	 * before dividing.
	 */
	public static int lastPageNum(int perPage, long nbItems) {
		if (perPage < 1) return 1;
		if (nbItems <= 1) return 1;
		int iVal = (int)nbItems / perPage;
		double fVal = ((double)nbItems / (double)perPage);
		return (fVal > (double)iVal) ? iVal + 1 : iVal;
	}

	/**
	 * Same rule for an int count.
	 */
	public static int lastPageNum(int perPage, int nbItems) {
		if (perPage < 1) return 1;
		if (nbItems <= 1) return 1;
		int iVal = (int)(nbItems / perPage);
		double fVal = ((double)nbItems / (double)perPage);
		return (fVal > (double)iVal) ? iVal + 1 : iVal;
	}

	public void setTotalElem(int totalElem) {
		this.totalElem = totalElem;
	}

	public int getTotalElem() {
		return totalElem;
	}

	public int getTotalRootElem() {
		return totalRootElem;
	}

	public void setTotalRootElem(int totalRootElem) {
		this.totalRootElem = totalRootElem;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getPerPage() {
		return perPage;
	}

	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}

	public int getLastPage() {
		return lastPage;
	}

	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}

	public List<T> getList() {
		return list;
	}

	public void setList(List<T> list) {
		this.list = list;
	}

	public List<Integer> getSearchResults() {
		return searchResults;
	}

	public void setSearchResults(List<Integer> searchResults) {
		this.searchResults = searchResults;
	}

	@Override
	public String toString() {
		return "PagedResult [totalElem=" + totalElem + ", pageNum="
				+ pageNum + ", perPage=" + perPage + ", lastPage=" + lastPage
				+ ", list=" + list + ", searchResults=" + searchResults + "]";
	}

	public Object toJSONObject() {
		JSONObject json = new JSONObject();
		
		json.put("totalElem", this.totalElem);
		// Written only when positive, so the -1 default and 0 are both left out and read back as
		// -1.
		if (this.totalRootElem > 0) {
			json.put("totalRootElem", this.totalRootElem);			
		}
		json.put("pageNum", this.pageNum);
		json.put("perPage", this.perPage);
		json.put("lastPage", this.lastPage);

		JSONArray array = new JSONArray();
		// searchResults is always written, as an empty array when there are none, while null items
		// are skipped below.
		json.put("searchResults", array);
		for (Integer item : this.searchResults) {
			array.add(item);
		}

		array = new JSONArray();
		json.put("items", array);
		for ( T item : this.list ) {
			if (item != null) {
				array.add(item.toJSONObject());
			}
		}
		return json;
	}

	public String toJSON() {
		// Returns null after printing the error if serialization fails.
		JSONObject json = (JSONObject) toJSONObject();
		try {
			return json.serialize(false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

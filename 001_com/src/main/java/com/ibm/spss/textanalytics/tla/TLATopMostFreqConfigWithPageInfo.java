/*
 * Adds paging to a TLATopMostFreqConfig: a page number, a page size and a total element count,
 * carried through the same Properties round trip as the base settings.
 */
package com.ibm.spss.textanalytics.tla;

import java.util.Properties;

public class TLATopMostFreqConfigWithPageInfo extends TLATopMostFreqConfig {
	
	/**
	 * -1 marks a value that has not been set.
	 */
	int pageNum = -1;
	int maxPerPage = -1;
	int totalNbElements = -1;
	
	/**
	 * Shared key name, so other code can read the total element count from the Properties.
	 */
	public final static String TOTALNBELEMENTS_KEY = "totalNbElements";

	public TLATopMostFreqConfigWithPageInfo(TLATopMostFreqConfig config) {
		super(config);
	}
	
	@Override
	public Properties toProperties(){
		Properties props = super.toProperties();
		props.setProperty("pageNum", Integer.toString(this.pageNum));
		props.setProperty("maxPerPage", Integer.toString(this.maxPerPage));
		// Values are written as decimal strings, so unset values appear as "-1".
		props.setProperty(TOTALNBELEMENTS_KEY, Integer.toString(this.totalNbElements));
		return props;
	}
	
	
	@Override
	public void initFromProperties(Properties props){
		super.initFromProperties(props);
		// Integer.valueOf throws NumberFormatException on a missing or non-numeric value, so all
		// three keys must be present, as toProperties writes them.
		this.pageNum = Integer.valueOf(props.getProperty("pageNum"));
		this.maxPerPage = Integer.valueOf(props.getProperty("maxPerPage"));
		this.totalNbElements = Integer.valueOf(props.getProperty(TOTALNBELEMENTS_KEY));
	}
	

	public int getPageNum() {
		return pageNum;
	}
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getMaxPerPage() {
		return maxPerPage;
	}
	public void setMaxPerPage(int maxPerPage) {
		this.maxPerPage = maxPerPage;
	}
	
	public int getTotalNbElements(){
		return totalNbElements;
	}
	
	public void setTotalNbElements(int totalNbElements){
		this.totalNbElements = totalNbElements;
	}
}

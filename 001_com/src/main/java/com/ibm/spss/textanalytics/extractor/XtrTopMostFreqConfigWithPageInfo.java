/*
 * Adds a page number, a page size and a total element count to an XtrTopMostFreqConfig, and
 * carries them through the parent's Properties round trip. All three start at -1, including when
 * the object is built from an existing configuration.
 */
package com.ibm.spss.textanalytics.extractor;

import java.util.Properties;

public class XtrTopMostFreqConfigWithPageInfo extends XtrTopMostFreqConfig {
	int pageNum = -1;
	int maxPerPage = -1;
	int totalNbElements = -1;
	public static final String TOTALNBELEMENTS_KEY  = "totalNbElements";

	public XtrTopMostFreqConfigWithPageInfo(XtrTopMostFreqConfig config) {
		super(config);
	}

	@Override
	public Properties toProperties(){
		Properties props = super.toProperties();
		props.setProperty("pageNum", Integer.toString(pageNum));
		props.setProperty("maxPerPage", Integer.toString(maxPerPage));
		props.setProperty(TOTALNBELEMENTS_KEY, Integer.toString(totalNbElements));

		return props;
	}
	
	@Override
	public void initFromProperties(Properties props) {
		super.initFromProperties(props);
		pageNum = Integer.valueOf(props.getProperty("pageNum"));
		maxPerPage = Integer.valueOf(props.getProperty("maxPerPage"));
		totalNbElements = Integer.valueOf(props.getProperty(TOTALNBELEMENTS_KEY));
		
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

	public int getTotalNbElements() {
		return totalNbElements;
	}

	public void setTotalNbElements(int totalNbElements) {
		this.totalNbElements = totalNbElements;
	}
	
	
}

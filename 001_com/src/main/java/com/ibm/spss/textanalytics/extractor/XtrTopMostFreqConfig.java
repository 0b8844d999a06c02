package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 
 * Specific configuration for extractor
 * <ul>
 * 	<li> List of types wanted for extraction
 * 	<li> Search form and search anchor to filter results
 * </ul>
 *
 */
public class XtrTopMostFreqConfig extends TopMostFreqConfig implements Serializable {
	private List<String> ltypes;
	private String searchForm;
	private Anchor searchFormAnchor;
	
	public XtrTopMostFreqConfig(){
		ltypes = new ArrayList<String>();
		searchFormAnchor = Anchor.EXACT;
		searchForm = "";
	}
	
	
	
	public XtrTopMostFreqConfig(XtrTopMostFreqConfig config) {
		this.setSortKind(config.getSortKind());
		this.setSortOrder(config.getSortOrder());
		this.setSearchKind(config.getSearchKind());
		this.setMaxNbD(config.getMaxNbD());
		this.setMinNbD(config.getMinNbD());
		this.setMinNbOcc(config.getMinNbOcc());
		this.ltypes = config.getTypes();
		this.searchFormAnchor = config.getSearchFormAnchor();
		this.searchForm = config.getSearchForm();
	}
	
	
	/**
	 * @param ltypes of extraction
	 */
	public void setTypes(List<String> ltypes){
		this.ltypes = ltypes;
	}
	
	/**
	 * @return the list of types in wanted for extraction
	 */
	public List<String> getTypes(){
		return ltypes;
	} 
	
	/**
	 * @param types to be added to extraction
	 */
	public void addTypes(String types){
		this.ltypes.add(types);
	} 
	
	/**
	 * @param searchForm used to filter results
	 */
	public void setSearchForm(String searchForm){
		this.searchForm = searchForm;
	}
	
	/**
	 * @return the searchForm used to filter results
	 */
	public String getSearchForm(){
		return searchForm;
	}
	
	/**
	 * @param searchFormAnchor used to filter results
	 */
	public void setSearchFormAnchor(Anchor searchFormAnchor){
		this.searchFormAnchor = searchFormAnchor;
	}
	
	/**
	 * @return the searchFormAnchor used to filter results
	 */
	public Anchor getSearchFormAnchor(){
		return searchFormAnchor;
	}
	
	/**
	 * @return a string representation of the XtrTopMostFreqConfig
	 */
	@Override
	public String toString(){
		String s = super.toString()  +
					", Search form=" + this.getSearchForm() +
					", Search anchor=" + this.getSearchFormAnchor() +
					", Types =" + this.getTypes();
		return s;				
	}


	@Override
	public void initFromProperties(Properties props) {
		super.initFromProperties(props);
		searchForm = props.getProperty("searchForm");
		searchFormAnchor = Anchor.valueOf(props.getProperty("searchFormAnchor"));
		String stypes = props.getProperty("ltypes");
		if(stypes!=null && !stypes.isEmpty())
			ltypes.addAll(Arrays.asList(stypes.split(",")));
		
	}

	public Properties toProperties(){
		Properties props = new Properties();
		super.toProperties(props);
		props.setProperty("searchForm", searchForm);
		props.setProperty("searchFormAnchor", searchFormAnchor.name());
		String types = "";
		for(String type:ltypes){
			if(!types.isEmpty())
				types=types+",";
			types = types + type;
		}
		props.setProperty("ltypes", types);
		
		return props;
	}

}

package com.ibm.spss.textanalytics.scoring;

/**
 * One row of the docMatch index: a document matched by a category (catId, catPath)
 * or by a descriptor (desc, descIsRule), with its term and TL matches.
 */
public class DocMatchRecordInfo extends DocMatchInfo {

	private String catId;
	private String catPath;
	private String desc;
	private String descIsRule;

	public String getCatId() {
		return catId;
	}
	public void setCatId(String catId) {
		this.catId = catId;
	}
	public void setCatPath(String catPath) {
		this.catPath = catPath;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setDescIsRule(String descIsRule) {
		this.descIsRule = descIsRule;
	}
}

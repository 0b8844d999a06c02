/*
 * Models one category of a tree and writes it as a nested XML-like category element, together with
 * its descriptor groups and subcategories. Callers fill the string and int properties through
 * setters and add children with addDescriptors and addCategory. write then appends the opening tag
 * with its non-empty attributes, then each descriptors group, then each subcategory by recursion,
 * then the closing tag. The child lists are handed out and replaced by reference, so changes made
 * through a returned list show up in later output.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

@Copyright(value="\r\n\r\nLicensed Materials - Property of IBM\r\n\r\nIBM SPSS Products: Text Analytics\r\n\r\n(C) Copyright IBM Corp. 2003, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with IBM Corp.\r\n\r\n")
public class SPSSMLCategoryBean {


	public static final String ID_PREFIX = "cat";

	protected String creationTime = "";
	protected String name = "";
	protected String modificationTime = "";
	protected String id = "";
	protected String docId = "";
	protected String sort = "";
	/**
	 * Null by default, unlike the other strings. write emits it under the name sel only when it is
	 * non-null and non-empty.
	 */
	protected String extendSubCategories = null;
	protected int validated;
	protected int userDefinedParent;
	/**
	 * write emits displayLabel only when it is positive, so both this default of -1 and 0 leave it
	 * out of the output.
	 */
	protected int displayLabel = -1;

	protected int nbD = 0;

	/**
	 * Written in insertion order, and all of them come before any subcategory.
	 */
	protected List<SPSSMLDescriptorsBean> descriptorss = new ArrayList<SPSSMLDescriptorsBean>();
	protected List<SPSSMLCategoryBean> categorys = new ArrayList<SPSSMLCategoryBean>();


	protected String annotation = "";
	protected String code = "";
	protected String label = "";
	protected int selected = 0;


	public void addCategory (SPSSMLCategoryBean b)  {
		categorys.add(b);
	}
	public void addDescriptors (SPSSMLDescriptorsBean b)  {
		descriptorss.add(b);
	}

	public String getCreationTime() {
		return creationTime;
	}
	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAnnotation() {
		return annotation;
	}
	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}
	public String getSort() {
		return sort;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}
	public int isValidated() {
		return validated;
	}
	public void setValidated(int validated) {
		this.validated = validated;
	}
	public int isSelected() {
		return selected;
	}
	public void setSelected(int selected) {
		this.selected = selected;
	}

	public List<SPSSMLDescriptorsBean> getDescriptorss() {
		return descriptorss;
	}

	/**
	 * Stores the given list itself, so later changes the caller makes to it affect this bean.
	 * write iterates the list, so it needs it to be non-null.
	 */
	public void setDescriptorss(List<SPSSMLDescriptorsBean> descriptorss) {
		this.descriptorss = descriptorss;
	}

	public List<SPSSMLCategoryBean> getCategorys() {
		return categorys;
	}

	public void setCategorys(List<SPSSMLCategoryBean> category) {
		this.categorys = category;
	}

	public String getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(String modificationTime) {
		this.modificationTime = modificationTime;
	}

	public int getUserDefinedParent() {
		return userDefinedParent;
	}

	public void setUserDefinedParent(int userDefinedParent) {
		this.userDefinedParent = userDefinedParent;
	}


	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public void setNbD(int nbD) {
		this.nbD = nbD;
	}

	public int getNbD() {
		return nbD;
	}

	public String getExtendSubCategories() {
		return extendSubCategories;
	}

	public void setExtendSubCategories(String extendSubCategories) {
		this.extendSubCategories = extendSubCategories;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getDisplayLabel() {
		return displayLabel;
	}

	public void setDisplayLabel(int displayLabel) {
		this.displayLabel = displayLabel;
	}

	/**
	 * Attributes come out in a fixed order, and string attributes are skipped when null or empty.
	 * Most values pass through XMLUtils.encodeHTMLCharacters, but creationTime, modificationTime
	 * and the integers are appended as they stand.
	 */
	public void write(StringBuffer buf){

		buf.append("<category");
		if (getId()!=null && getId().length()>0){
			buf.append(" id=\"" + XMLUtils.encodeHTMLCharacters(getId()) + "\"");
		}
		if (getDocId()!=null && getDocId().length()>0){
			buf.append(" docId=\"" + XMLUtils.encodeHTMLCharacters(getDocId()) + "\"");
		}
		if (getSort()!=null && getSort().length()>0){
			buf.append(" sort=\"" +  XMLUtils.encodeHTMLCharacters(getSort()) + "\"");
		}
		if (getCode()!=null && getCode().length()>0){
			// The code property goes out under the attribute name iCode.
			buf.append(" iCode=\"" + XMLUtils.encodeHTMLCharacters(getCode()) + "\"");
		}
		if (getName()!=null && getName().length()>0){
			buf.append(" name=\"" + XMLUtils.encodeHTMLCharacters(getName()) + "\"");
		}
		if (getExtendSubCategories()!=null && getExtendSubCategories().length()>0){
			buf.append(" sel=\"" + XMLUtils.encodeHTMLCharacters(getExtendSubCategories()) + "\"");
		}
		if (getLabel()!=null && getLabel().length()>0){
			buf.append(" label=\"" + XMLUtils.encodeHTMLCharacters(getLabel()) + "\"");
		}

		if (getDisplayLabel()>0){
			buf.append(" displayLabel=\"" + getDisplayLabel() + "\"");
		}

		if (getAnnotation()!=null && getAnnotation().length()>0){
			String annotation =  getAnnotation();

			// Each line break is written as the two characters \n
			String annotationWithLB = annotation.replaceAll("[\\n\\r]", "\\\\n");
		
			// The regex replaces each CR and each LF separately before encoding, so a CRLF pair
			// becomes two escapes: "a\r\nb" turns into a, backslash, n, backslash, n, b.
			buf.append(" annotation=\"" + XMLUtils.encodeHTMLCharacters(annotationWithLB) + "\"");
		}


		if (getCreationTime()!=null && getCreationTime().length()>0){
			buf.append(" creationTime=\"" + getCreationTime()+ "\"");
		}


		if (getModificationTime()!=null && getModificationTime().length()>0){
			buf.append(" modificationTime=\"" + getModificationTime()+ "\"");
		}

		if (getUserDefinedParent()>0){
			buf.append(" userDefinedParent=\"" + getUserDefinedParent()+ "\"");
		}


		// The tag is always closed with a separate end tag, even when both child lists are empty,
		// so it is never self-closing.
		buf.append(">\n");

		for (SPSSMLDescriptorsBean descriptors : this.descriptorss){
			descriptors.write(buf);
		}

		// Recurses once per level of depth with no visited check, so the category tree must not
		// contain cycles.
		for (SPSSMLCategoryBean subCat : this.categorys){
			subCat.write(buf);
		}

		buf.append("</category>\n");

	}

	public String toString(){
		StringBuffer buf = new StringBuffer();
		write(buf);
		return buf.toString();
	}

}

/*
 * Parses a text field definition into a tag, separator, type name and frequency threshold. Static
 * helpers walk an SPSSML bean tree from text services to parameter groups to params, only under
 * the EXTRACTOR service. getStructuredTextFields returns every val of the textFields params in the
 * documentProcessor group. getStructuredModeTypes instead reads each such param's single value,
 * parses it with init and keeps the non-empty type names. getDocumentType returns the DocumentType
 * value from the DocumentSettings group, or "1" when none is found.
 */
package com.ibm.spss.spssml;

import com.qualara.rosetta.spssml.SPSSMLParamBean;
import com.qualara.rosetta.spssml.SPSSMLParametersBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLValBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one parsed definition; when init finds no match, threshold stays 1, type name stays empty,
 * and tag and sep stay null.
 */
public class SpssmlStructuredTextElem {
	
	private String tag;
	private int freqThreshold = 1;
	private String sep;
	private String typeName = "";
	
	// Parses a definition of the form "tag:" + optional separator + type name + optional threshold
	public void init(String inputDef) {

		// Example: "title:-Heading5" gives tag "title:", sep "-", typeName "Heading" and threshold
		// 5. The separator is at most one non-letter character, and the type name cannot contain
		// digits.
		Pattern pattern = Pattern.compile("^([^:]+):([^\\p{L}]?)([^0-9]*)([0-9]*)$");

		Matcher matcher = pattern.matcher(inputDef);
		
		if (matcher.matches()) {
			this.tag = matcher.group(1)+":";
			this.sep = matcher.group(2);
			this.typeName = matcher.group(3);
			
			try {
				// An empty digit group, or a digit run too large for int, throws
				// NumberFormatException and leaves the previous threshold in place.
				setFreqThreshold(Integer.parseInt(matcher.group(4)));
			} catch (NumberFormatException ex) {
				// Dont care
			}
		}
	}
	
	public String getTypeName() {
		return typeName;
	}
	public int getFreqThreshold() {
		return freqThreshold;
	}
	public void setFreqThreshold(int freqThreshold) {
		this.freqThreshold = freqThreshold;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getSep() {
		return sep;
	}
	public void setSep(String sep) {
		this.sep = sep;
	}
	
	public static List<String> getStructuredModeTypes(SPSSMLRawBean bean) {
		ArrayList<String> result = new ArrayList<String>();
		
		// The bean collections are iterated as Object and cast to the expected bean type.
		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			
			if (textServiceBean.getName().equals("EXTRACTOR")) {
				for (Object parameterObj : textServiceBean.getParameterss()) {
					SPSSMLParametersBean parameterBean = (SPSSMLParametersBean) parameterObj;
					
					if (parameterBean.getName().equals("documentProcessor")) {
						for (Object paramObj : parameterBean.getParams()) {
							SPSSMLParamBean paramBean = (SPSSMLParamBean) paramObj;

							if (paramBean.getName().equals("textFields")) {
								// Reads a single value with getVal, whereas
								// getStructuredTextFields reads every val through getVals.
								String textField = paramBean.getVal();
								String typeName = getStructuredTypeName(textField);
								// Empty type names, which come from values that do not match the
								// definition pattern, are not added.
								if (typeName != null && !typeName.isEmpty()) result.add(typeName);
							}
						}
					}
				}
			}
		}
		return result;
	}

	public static String getDocumentType(SPSSMLRawBean bean) {

		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			
			if (textServiceBean.getName().equals("EXTRACTOR")) {
				for (Object parameterObj : textServiceBean.getParameterss()) {
					SPSSMLParametersBean parameterBean = (SPSSMLParametersBean) parameterObj;

					if (parameterBean.getName().equals("DocumentSettings")) {
						for (Object paramObj : parameterBean.getParams()) {
							SPSSMLParamBean paramBean = (SPSSMLParamBean) paramObj;

							if (paramBean.getName().equals("DocumentType")) {
								// The first DocumentType found in traversal order wins.
								return paramBean.getVal();
							}
						}
					}
					
				}
			}
		}
		// Default returned when no EXTRACTOR service holds a DocumentType param.
		return "1";
	}

	public static List<String> getStructuredTextFields(SPSSMLRawBean bean) {
		ArrayList<String> result = new ArrayList<String>();
		
		for (Object textServiceObj : bean.getTextServices()) {
			SPSSMLTextServiceBean textServiceBean = (SPSSMLTextServiceBean) textServiceObj;
			
			if (textServiceBean.getName().equals("EXTRACTOR")) {
				for (Object parameterObj : textServiceBean.getParameterss()) {
					SPSSMLParametersBean parameterBean = (SPSSMLParametersBean) parameterObj;
					
					if (parameterBean.getName().equals("documentProcessor")) {
						for (Object paramObj : parameterBean.getParams()) {
							SPSSMLParamBean paramBean = (SPSSMLParamBean) paramObj;

							if (paramBean.getName().equals("textFields")) {
								List<SPSSMLValBean> lVals = paramBean.getVals();
								for (SPSSMLValBean val : lVals) {
									String textField = val.getV();
									result.add(textField);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Uses a throwaway instance so that the pattern parsing in init is reused.
	 */
	private static String getStructuredTypeName(String textField) {
		SpssmlStructuredTextElem elem = new SpssmlStructuredTextElem();
		elem.init(textField);
		
		return elem.getTypeName();
	}
}

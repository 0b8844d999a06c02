package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@Copyright("\r\n" + 
		"\r\n" + 
		"Licensed Materials - Property of Example Corp\r\n" + 
		"\r\n" + 
		"Example Products: Text Analytics\r\n" + 
		"\r\n" + 
		"(C) Copyright Example Corp. 2003, 2011\r\n" + 
		"\r\n" + 
		"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" + 
		"Schedule Contract with Example Corp.\r\n" + 
		"\r\n")
public class SPSSMLTextServiceBean {
	public static final String CLASSIFIER = "CLASSIFIER";
	public static final String EXTRACTOR = "EXTRACTOR";

	protected String name;
	protected List<SPSSMLParametersBean> parameterss = new ArrayList<SPSSMLParametersBean>();
	protected List<SPSSMLTypesBean> typess = new ArrayList<SPSSMLTypesBean>();
	protected List<SPSSMLReportBean> reports = new ArrayList<SPSSMLReportBean>();
	protected List<SPSSMLDefGroupBean> defGroups = new ArrayList<SPSSMLDefGroupBean>();
	protected List<SPSSMLLexGroupBean> lexGroups = new ArrayList<SPSSMLLexGroupBean>();

	/**
	 * Add a <b link="tt" title="SPSSMLReportBean">SPSSMLReportBean</b>
	 * @param b the <b link="tt" title="SPSSMLReportBean">SPSSMLReportBean</b>
	 * to add
	 */
	public void addReport(SPSSMLReportBean b) {
		reports.add(b);
	}

	/**
	 * Add a <b link="tt" title="SPSSMLLexGroupBean">SPSSMLLexGroupBean</b>
	 * @param b the <b link="tt" title="SPSSMLLexGroupBean">SPSSMLLexGroupBean</b>
	 * to add
	 */
	public void addLexGroup(SPSSMLLexGroupBean b) {
		lexGroups.add(b);
	}

	/**
	 * Add a <b link="tt" title="SPSSMLDefGroupBean">SPSSMLDefGroupBean</b>
	 * @param b the <b link="tt" title="SPSSMLDefGroupBean">SPSSMLDefGroupBean</b>
	 * to add
	 */
	public void addDefGroup(SPSSMLDefGroupBean b) {
		defGroups.add(b);
	}

	/**
	 * Add a <b link="tt" title="SPSSMLParametersBean">SPSSMLParametersBean</b>
	 * @param b the <b link="tt" title="SPSSMLParametersBean">SPSSMLParametersBean</b>
	 * to add
	 */
	public void addParameters(SPSSMLParametersBean b) {
		parameterss.add(b);
	}

	/**
	 * Add a <b link="tt" title="SPSSMLTypesBean">SPSSMLTypesBean</b>
	 * @param b the <b link="tt" title="SPSSMLTypesBean">SPSSMLTypesBean</b>
	 * to add
	 */
	public void addTypes(SPSSMLTypesBean b) {
		typess.add(b);
	}

	/**
	 * Get a <b link="tt" title="java.util.List">list</b> of
	 * <b link="tt" title="SPSSMLParametersBean">SPSSMLParametersBean</b>s
	 * @return a <b link="tt" title="java.util.List">list</b> of
	 * <b link="tt" title="SPSSMLParametersBean">SPSSMLParametersBean</b>s
	 */
	public List<SPSSMLParametersBean> getParameterss() {
		return parameterss;
	}

	/**
	 * Set a <b link="tt" title="java.util.List">list</b> of
	 * <b link="tt" title="SPSSMLParametersBean">SPSSMLParametersBean</b>s
	 * @param parameterss a <b link="tt" title="java.util.List">list</b> of
	 * <b link="tt" title="SPSSMLParametersBean">SPSSMLParametersBean</b>s
	 */
	public void setParameterss(List<SPSSMLParametersBean> parameterss) {
		this.parameterss = parameterss;
	}

	/**
	 * Get a <b link="tt" title="java.util.List">list</b> of
	 * <b link="tt" title="SPSSMLTypesBean">SPSSMLTypesBean</b>s
	 * @return list of SPSSMLTypesBean
	 */
	public List<SPSSMLTypesBean> getTypess() {
		return typess;
	}

	/**
	 * Set a <b link="tt" title="java.util.List">list</b> of
	 * <b link="tt" title="SPSSMLTypesBean">SPSSMLTypesBean</b>s
	 * @param types a <b link="tt" title="java.util.List">list</b> of
	 * <b link="tt" title="SPSSMLTypesBean">SPSSMLTypesBean</b>s
	 */
	public void setTypess(List<SPSSMLTypesBean> types) {
		this.typess = types;
	}

	/**
	 * Get a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLDefGroupBean">SPSSMLDefGroupBean</b>s 
	 * @return a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLDefGroupBean">SPSSMLDefGroupBean</b>s 
	 */
	public List<SPSSMLDefGroupBean> getDefGroups() {
		return defGroups;
	}

	/**
	 * Get a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLDefGroupBean">SPSSMLDefGroupBean</b>s
	 * with a specified role and name
	 * @param role a specified <b link="tt" title="java.lang.String">role</b>
	 * @param name a specified <b link="tt" title="java.lang.String">name</b>
	 * @return a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLDefGroupBean">SPSSMLDefGroupBean</b>s with
	 * a specified role and name
	 */
	public List<SPSSMLDefGroupBean> getDefGroups(String role, String name) {
		List<SPSSMLDefGroupBean> result = new ArrayList<SPSSMLDefGroupBean>();

		for (Iterator<SPSSMLDefGroupBean> iter = this.defGroups.iterator(); iter.hasNext();) {
			SPSSMLDefGroupBean defGroup = iter.next();
			if (role == null || defGroup.getRole().equals(role)) {
				// role is matched

				if (name == null || defGroup.getName().equals(name)) {
					// name is matched
					result.add(defGroup);
				}
			}
		}

		return result;
	}

	/**
	 * Get a list of 
	 * <b link="tt" title="SPSSMLLexGroupBean">SPSSMLLexGroupBean</b>s
	 * with a specified role and lang
	 * @param role a specified role
	 * @param lang a specified language
	 * @return a list of 
	 * <b link="tt" title="SPSSMLLexGroupBean">SPSSMLLexGroupBean</b>s
	 * with a specified role and lang
	 */
	public List<SPSSMLLexGroupBean> getLexGroups(String role, String lang) {
		List<SPSSMLLexGroupBean> result = new ArrayList<SPSSMLLexGroupBean>();

		for (Iterator<SPSSMLLexGroupBean> iter = this.lexGroups.iterator(); iter.hasNext();) {
			SPSSMLLexGroupBean lexGroup = iter.next();
			if (role == null || lexGroup.getRole().equals(role)) {
				// role is matched

				if (lang == null || lexGroup.getLang().equals(lang)) {
					// lang is matched
					result.add(lexGroup);
				}
			}
		}

		return result;
	}

	/**
	 * Set a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLDefGroupBean">SPSSMLDefGroupBean</b>s
	 * @param defGroups a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLDefGroupBean">SPSSMLDefGroupBean</b>s
	 */
	public void setDefGroups(List<SPSSMLDefGroupBean> defGroups) {
		this.defGroups = defGroups;
	}

	/**
	 * Get the list of 
	 * <b link="tt" title="SPSSMLLexGroupBean">SPSSMLLexGroupBean</b>s
	 * @return the list of 
	 * <b link="tt" title="SPSSMLLexGroupBean">SPSSMLLexGroupBean</b>s
	 */
	public List<SPSSMLLexGroupBean> getLexGroups() {
		return lexGroups;
	}

	/**
	 * Set a <b link="tt" title="java.util.List">list</b> of 
	 * <b link="tt" title="SPSSMLLexGroupBean">SPSSMLLexGroupBean</b>s
	 * @param lexGroups a <b link="tt" title="java.util.List">list</b> of 
	 * <b link="tt" title="SPSSMLLexGroupBean">SPSSMLLexGroupBean</b>s
	 */
	public void setLexGroups(List<SPSSMLLexGroupBean> lexGroups) {
		this.lexGroups = lexGroups;
	}

	/**
	 * Get the name of this
	 * <b link="tt" title="SPSSMLTextServiceBean">SPSSMLTextServiceBean</b>
	 * @return the name of this
	 * <b link="tt" title="SPSSMLTextServiceBean">SPSSMLTextServiceBean</b>
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this
	 * <b link="tt" title="SPSSMLTextServiceBean">SPSSMLTextServiceBean</b>
	 * @param name the new name of this
	 * <b link="tt" title="SPSSMLTextServiceBean">SPSSMLTextServiceBean</b>
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Get the list of 
	 * <b link="tt" title="SPSSMLReportBean">SPSSMLReportBean</b>s
	 * @return the list of 
	 * <b link="tt" title="SPSSMLReportBean">SPSSMLReportBean</b>s
	 */
	public List<SPSSMLReportBean> getReports() {
		return reports;
	}

	/**
	 * Set a <b link="tt" title="java.util.List">list</b>
	 * of <b link="tt" title="SPSSMLReportBean">SPSSMLReportBean</b>s
	 * @param reports a <b link="tt" title="java.util.List">list</b>
	 * of <b link="tt" title="SPSSMLReportBean">SPSSMLReportBean</b>s
	 */
	public void setReports(List<SPSSMLReportBean> reports) {
		this.reports = reports;
	}

	/**
	 * Write this 
	 * <b link="tt" title="SPSSMLTextServiceBean">SPSSMLTextServiceBean</b>
	 * @param buf StringBuffer to write to
	 */
	public void write(StringBuffer buf) {
		write(buf, new HashSet<String>());
	}

	/**
	 * Write this
	 * <b link="tt" title="SPSSMLTextServiceBean">SPSSMLTextServiceBean</b>
	 * @param buf StringBuffer to write to
	 * @param excludedRoles roles to exclude
	 */
	public void write(StringBuffer buf, Set<String> excludedRoles) {
		buf.append("<textService name=\"" + getName() + "\">\n");
		writeChildren(buf, excludedRoles);
		buf.append("</textService>\n");
	}

	/**
	 * Write all the children of this SPSSMLTextServiceBean
	 * children are: ParametersBean, TypesBean, DefGroupBean, LexGroupBean
	 * @param buf StringBuffer to write to
	 */
	public void writeChildren(StringBuffer buf) {
		for (Iterator<SPSSMLParametersBean> i = getParameterss().iterator(); i.hasNext();) {
			SPSSMLParametersBean parametersBean = i.next();
			parametersBean.write(buf);
		}
		for (Iterator<SPSSMLTypesBean> i = getTypess().iterator(); i.hasNext();) {
			SPSSMLTypesBean typesBean = i.next();
			typesBean.write(buf);
		}
		for (Iterator<SPSSMLDefGroupBean> i = getDefGroups().iterator(); i.hasNext();) {
			SPSSMLDefGroupBean defGroup = i.next();
			defGroup.write(buf);
		}
		for (Iterator<SPSSMLLexGroupBean> i = getLexGroups().iterator(); i.hasNext();) {
			SPSSMLLexGroupBean lexGroup = i.next();
			lexGroup.write(buf);
		}
	}

	/**
	 * Write all the children of this SPSSMLTextServiceBean
	 * children are: ParametersBean, TypesBean, DefGroupBean, LexGroupBean
	 * @param buf StringBuffer to write to
	 * @param excludedRoles roles to exclude
	 */
	public void writeChildren(StringBuffer buf, Set<String> excludedRoles) {
		for (Iterator<SPSSMLParametersBean> i = getParameterss().iterator(); i.hasNext();) {
			SPSSMLParametersBean parametersBean = i.next();
			parametersBean.write(buf);
		}
		for (Iterator<SPSSMLTypesBean> i = getTypess().iterator(); i.hasNext();) {
			SPSSMLTypesBean typesBean = i.next();
			typesBean.write(buf);
		}
		for (Iterator<SPSSMLDefGroupBean> i = getDefGroups().iterator(); i.hasNext();) {
			SPSSMLDefGroupBean defGroup = i.next();

			if (excludedRoles.contains(defGroup.getRole())) {
				continue;
			}
			defGroup.write(buf);
		}
		for (Iterator<SPSSMLLexGroupBean> i = getLexGroups().iterator(); i.hasNext();) {
			SPSSMLLexGroupBean lexGroup = i.next();
			if (excludedRoles.contains(lexGroup.getRole())) {
				continue;
			}
			lexGroup.write(buf);
		}
	}
}

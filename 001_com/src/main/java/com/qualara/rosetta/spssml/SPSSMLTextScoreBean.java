package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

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
public class SPSSMLTextScoreBean {
	protected List<SPSSMLLexGroupBean> lexGroups = new ArrayList<SPSSMLLexGroupBean>();
	protected SPSSMLIndexBean index;

	/**
	 * Get the <b link="tt" title="SPSSMLIndexBean">index</b>
	 * @return the <b link="tt" title="SPSSMLIndexBean">index</b>
	 */
	public SPSSMLIndexBean getIndex() {
		return index;
	}

	/**
	 * Set the <b link="tt" title="SPSSMLIndexBean">index</b>
	 * @param b the new <b link="tt" title="SPSSMLIndexBean">index</b>
	 */
	public void setIndex(SPSSMLIndexBean b) {
		this.index = b;
	}

	/**
	 * Add a <b link="tt" title="SPSSMLLexGroupBean">lex group</b>
	 * @param b the new <b link="tt" title="SPSSMLLexGroupBean">lex group</b>
	 */
	public void addLexGroup(SPSSMLLexGroupBean b) {
		lexGroups.add(b);
	}

	/**
	 * Get the <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLLexGroupBean">lex groups</b>
	 * @return the <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLLexGroupBean">lex groups</b>
	 */
	public List<SPSSMLLexGroupBean> getLexGroups() {
		return lexGroups;
	}

	/**
	 * Set the <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLLexGroupBean">lex groups</b>
	 * @param lexGroups a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLLexGroupBean">lex groups</b>
	 */
	public void setLexGroups(List<SPSSMLLexGroupBean> lexGroups) {
		this.lexGroups = lexGroups;
	}

	/**
	 * Write but actually doesn't
	 * @param buf StringBuffer to write to
	 */
	public void write(StringBuffer buf) {
	}
}

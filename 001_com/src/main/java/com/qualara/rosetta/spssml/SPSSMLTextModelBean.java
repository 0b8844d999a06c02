package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.Iterator;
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
public class SPSSMLTextModelBean {
	protected String role = "";
	protected SPSSMLViewBean view = new SPSSMLViewBean();
	protected int nbTermsOccTotal = 0;
	protected int nbTermsSeen = 0;
	private boolean ontologyLinksAvailable = false;

	public List<SPSSMLLexGroupBean> lexGroups = new ArrayList<SPSSMLLexGroupBean>();
	public List<SPSSMLIndexBean> indexs = new ArrayList<SPSSMLIndexBean>();

	/**
	 * Add a <b link="tt" title="SPSSMLLexGroupBean">lex group</b>
	 * @param b the new <b link="tt" title="SPSSMLLexGroupBean">lex group</b>
	 */
	public void addLexGroup(SPSSMLLexGroupBean b) {
		lexGroups.add(b);
	}

	/**
	 * Add a <b link="tt" title="SPSSMLIndexBean">index</b>
	 * @param b the new <b link="tt" title="SPSSMLIndexBean">index</b>
	 */
	public void addIndex(SPSSMLIndexBean b) {
		indexs.add(b);
	}

	/**
	 * Get the <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLIndexBean">indexs</b>
	 * @return the <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLIndexBean">indexs</b>
	 */
	public List<SPSSMLIndexBean> getIndexs() {
		return indexs;
	}

	/**
	 * Set a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLIndexBean">indexs</b>
	 * @param indexes a <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLIndexBean">indexs</b>
	 */
	public void setIndexs(List<SPSSMLIndexBean> indexes) {
		this.indexs = indexes;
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
	 * @param lexGroups <b link="tt" title="java.util.List">list</b> of <b link="tt" title="SPSSMLLexGroupBean">lex groups</b>
	 */
	public void setLexGroups(List<SPSSMLLexGroupBean> lexGroups) {
		this.lexGroups = lexGroups;
	}

	/**
	 * Get the <b link="tt" title="java.lang.String">role</b> of this
	 * text model
	 * @return the <b link="tt" title="java.lang.String">role</b> of this
	 * text model
	 */
	public String getRole() {
		return role;
	}

	/**
	 * Set the <b link="tt" title="java.lang.String">role</b> of this
	 * text model
	 * @param role the new <b link="tt" title="java.lang.String">role</b>
	 * of this text model
	 */
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Get the <b link="tt" title="SPSSMLViewBean">view</b>
	 * @return the <b link="tt" title="SPSSMLViewBean">view</b>
	 */
	public SPSSMLViewBean getView() {
		return view;
	}

	/**
	 * Set the <b link="tt" title="SPSSMLViewBean">view</b>
	 * @param view the new <b link="tt" title="SPSSMLViewBean">view</b>
	 */
	public void setView(SPSSMLViewBean view) {
		this.view = view;
	}

	/**
	 * Get the total number of term occurrences
	 * @return the total number of term occurrences
	 */
	public int getNbTermsOccTotal() {
		return nbTermsOccTotal;
	}

	/**
	 * Set the total number of term occurrences
	 * @param nbTermsOccTotal the new total number of term occurrences
	 */
	public void setNbTermsOccTotal(int nbTermsOccTotal) {
		this.nbTermsOccTotal = nbTermsOccTotal;
	}

	/**
	 * Get the number of terms seen
	 * @return the number of terms seen
	 */
	public int getNbTermsSeen() {
		return nbTermsSeen;
	}

	/**
	 * Set the number of terms seen
	 * @param nbTermsSeen the new number of terms seen
	 */
	public void setNbTermsSeen(int nbTermsSeen) {
		this.nbTermsSeen = nbTermsSeen;
	}

	/**
	 * Is ontology links available
	 * @return are ontology links available
	 */
	public boolean isOntologyLinksAvailable() {
		return ontologyLinksAvailable;
	}

	/**
	 * Set if ontology links are available
	 * @param ontologyLinks 0 if no ontology links are available, any other value if they are
	 */
	public void setOntologyLinksAvailable(int ontologyLinks) {
		if (ontologyLinks == 0) {
			this.ontologyLinksAvailable = false;
		} else {
			this.ontologyLinksAvailable = true;
		}
	}

	/**
	 * Write this text model
	 * @param buf StringBuffer to write to
	 */
	public void write(StringBuffer buf) {
		buf.append("<textModel");
		if (getRole() != null && getRole().length() > 0)
			buf.append(" role=\"" + getRole() + "\"");

		buf.append(" nbTermsSeen=\"" + getNbTermsSeen() + "\"");
		buf.append(" nbTermsOccTotal=\"" + getNbTermsOccTotal() + "\"");
		buf.append(">\n");

		SPSSMLViewBean viewBean = getView();
		viewBean.write(buf);

		for (Iterator<SPSSMLLexGroupBean> iter = getLexGroups().iterator(); iter.hasNext();) {
			SPSSMLLexGroupBean lexGroup = iter.next();
			lexGroup.write(buf);
		}

		for (Iterator<SPSSMLIndexBean> iter = getIndexs().iterator(); iter.hasNext();) {
			SPSSMLIndexBean index = iter.next();
			index.write(buf);
		}

		buf.append("</textModel>\n");
	}
}

/*
 * Holds an index summary: a list of SPSSMLFileBean entries, a list of SPSSMLMatchBean entries,
 * document and segment counters, and a role string. The counters are only stored and returned;
 * none is computed from the lists. write serializes a small part of this state as an empty index
 * element.
 */
package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

@Copyright("\r\n\r\n" +
		   "Licensed Materials - Property of Examplesoft\r\n" +
		   "\r\n" +
		   "Examplesoft Products: Text Analytics\r\n" +
		   "\r\n" +
		   "(C) Copyright Examplesoft Corp. 2003, 2011\r\n" +
		   "\r\n" +
		   "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
		   "Schedule Contract with Examplesoft Corp.\r\n" +
		   "\r\n")
public class SPSSMLIndexBean {
	
	protected   List<SPSSMLFileBean> files = new ArrayList<SPSSMLFileBean>();
	protected   List<SPSSMLMatchBean> matches = new ArrayList<SPSSMLMatchBean>();

	protected   int    nbFiles       = 0;
	protected   int    nbDocsSeen    = 0;
	protected   int    nbSegsSeen    = 0;

	protected   int    nbDocsSkipped = 0;
	/**
	 * Has no initializer, so it starts at Java's default of 0, like the explicitly zeroed
	 * counters.
	 */
	protected   int    nbDocsTotal;
	protected   int    nbDocsUncategorized = 0;
	protected   int    nbDocsUncategorizable = 0;
	/**
	 * With the empty default, write leaves out the role attribute.
	 */
	protected   String role = "";

	public List<SPSSMLFileBean> getFiles()
	{
		return files;
	}
	/**
	 * Replaces the list reference itself, so later addFile calls append to the caller's list.
	 */
	public void setFiles(List<SPSSMLFileBean> f)
	{
	   files = f;
	}
	public void addFile(SPSSMLFileBean b)
	{
	   files.add(b);
	}

	/**
	 * @return the matches
	 */
	public List<SPSSMLMatchBean> getMatches() {
		return matches;
	}
	/**
	 * @param m the matches to set
	 */
	public void setMatches(List<SPSSMLMatchBean> m) {
		this.matches = m;
	}
	/**
	 * @param matchBean
	 */
	public void addMatch(SPSSMLMatchBean matchBean) {
		matches.add(matchBean);
	
	}
    public int getNbFiles() 
    {
		return nbFiles;
    }

    public void setNbFiles(int i_) 
    {
		nbFiles = i_;
    }

    public int getNbDocsSeen() 
    {
		return nbDocsSeen;
    }

    public void setNbDocsSeen(int i_) 
    {
		nbDocsSeen = i_;
    }

	public int getNbSegsSeen()
	{
		return nbSegsSeen;
	}

	public void setNbSegsSeen(int i_)
	{
		nbSegsSeen = i_;
	}

    public int getNbDocsSkipped() 
    {
		return nbDocsSkipped;
    }

    public void setNbDocsSkipped(int i_) 
    {
		nbDocsSkipped = i_;
    }

    public String getRole() 
    {
		return role;
    }

    public void setRole(String s_) 
    {
		role = s_;
    }
    /**
     * @return the nbDocsTotal
     */
    public int getNbDocsTotal() {
        return nbDocsTotal;
    }
    /**
     * @param nbDocsTotal the nbDocsTotal to set
     */
    public void setNbDocsTotal(int nbDocsTotal) {
        this.nbDocsTotal = nbDocsTotal;
    }

	public int getNbDocsUncategorized() {
		return nbDocsUncategorized;
	}
	
	/**
	 * Whatever the parameter is called, this assigns nbDocsUncategorized; nbDocsUncategorizable is
	 * changed only by setNbDocsUncategorizable.
	 */
	public void setNbDocsUncategorized(int nbDocsUncategorizable) {
		this.nbDocsUncategorized = nbDocsUncategorizable;
	}

	public int getNbDocsUncategorizable() {
		return nbDocsUncategorizable;
	}
	
	public void setNbDocsUncategorizable(int nbDocsUncategorizable) {
		this.nbDocsUncategorizable = nbDocsUncategorizable;
	}

    /**
     * Writes only three attributes. role is HTML-encoded and left out when null or empty, while
     * nbDocsTotal and nbDocsSkipped are always written, even at 0. Files, matches and the other
     * counters do not appear, and the element has no children. For example, role r with 10 total
     * and 2 skipped gives <index role="r" nbDocsTotal="10" nbDocsSkipped="2">, a newline, then
     * </index>.
     */
    public void write(StringBuffer buf) {
        buf.append("<index");
        if(getRole()!=null && getRole().length()>0)
            buf.append(" role=\""+ XMLUtils.encodeHTMLCharacters(getRole()) +"\"");
        buf.append(" nbDocsTotal=\"" + getNbDocsTotal() + "\"");
        buf.append(" nbDocsSkipped=\"" + getNbDocsSkipped() + "\"");
        buf.append(">\n");
        buf.append("</index>\n");
    }

}

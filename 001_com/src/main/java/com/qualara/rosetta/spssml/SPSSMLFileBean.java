/*
 * Holds one input file's record: its documents in insertion order, the path, fpath and enc
 * strings, and a count of skipped documents, all through plain accessors.
 */
package com.qualara.rosetta.spssml;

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
public class SPSSMLFileBean {
	
	protected   List<SPSSMLDocBean> docs = new ArrayList<SPSSMLDocBean>();
	
	protected   String path  = "";
	protected   String fpath = "";
	protected   String enc   = "";

	/**
	 * Only stored here; adding documents does not change it.
	 */
	protected   int    nbDocsSkipped = 0;

	public List<SPSSMLDocBean> getDocs()
	{
		return docs;
	}

	/**
	 * Swaps in the given list itself, so addDoc afterwards writes into the caller's list.
	 */
	public void setDocs(List<SPSSMLDocBean> l_)
	{
		docs = l_;
	}

	public void addDoc(SPSSMLDocBean b_)
	{
		docs.add(b_);
	}

	public String getEnc()
	{
		return enc;
	}

	public void setEnc(String s_)
	{
		enc = s_;
	}

	public String getFpath()
	{
		return fpath;
	}

	public void setFpath(String s_)
	{
		fpath = s_;
	}

	public int getNbDocsSkipped()
	{
		return nbDocsSkipped;
	}

	public void setNbDocsSkipped(int i_)
	{
		nbDocsSkipped = i_;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String s_)
	{
		path = s_;
	}
}

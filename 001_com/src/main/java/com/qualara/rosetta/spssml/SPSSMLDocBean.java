/*
 * Holds the data for one document of SPSSML output: identifiers, languages, text with its offset
 * and length, an error code, a no-concept flag and a list of SPSSMLSegBean segments. Every field
 * is set and read through plain accessors; no method checks or derives any value.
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
public class SPSSMLDocBean {
	
	protected   String           tpath     = "";
	protected   String           srcLang   = "";
	protected   String           lang      = "";
	/**
	 * Starts as null, unlike the other strings, which start empty, so readers of getExtracId must
	 * allow for null.
	 */
	protected   String           extracId  = null;
	protected   String           text      = "";
	protected   String			 id        = "";
	protected   int              offset    = 0;
	protected   int              len       = 0;
	protected   int              error     = 0;
	protected   boolean			 hasNoConcept = false;
	
	protected   List<SPSSMLSegBean> segs = new ArrayList<SPSSMLSegBean>();

	public int getError()
	{
		return error;
	}

	public void setError(int i_)
	{
		error = i_;
	}
	
	public String getLang()
	{
		return lang;
	}

	public void setLang(String s_)
	{
		lang = s_;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int i_)
	{
		len = i_;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int i_)
	{
		offset = i_;
	}

	public List<SPSSMLSegBean> getSegs()
	{
		return segs;
	}

	/**
	 * Replaces the list reference itself, so later addSeg calls append to the caller's list; after
	 * a null argument, addSeg throws NullPointerException.
	 */
	public void setSegs(List<SPSSMLSegBean> l_)
	{
		segs = l_;
	}
	
	public void addSeg(SPSSMLSegBean b_)
	{
		segs.add(b_);
	}

	public String getSrcLang()
	{
		return srcLang;
	}

	public void setSrcLang(String s_)
	{
		srcLang = s_;
	}

	public String getTpath() 
	{
		return tpath;
	}

    public void setTpath(String tpath) 
    {
		this.tpath = tpath;
    }

    public String getExtracId() 
    {
		return extracId;
    }

    public void setExtracId(String extracID) 
    {
		extracId = extracID;
    }

    public String getText() {
		return text;
    }

    public void setText(String text) {
		this.text = text;
    }

    public String getId() {
		return id;
    }

    public void setId(String id) {
		this.id = id;
    }

    public boolean getHasNoConcept() {
		return hasNoConcept;
    }

    public void setHasNoConcept(boolean hasNoConcept) {
        this.hasNoConcept = hasNoConcept;
    }    
}

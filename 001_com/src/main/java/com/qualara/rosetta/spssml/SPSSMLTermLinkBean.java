package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

/**
 * Bean for the tlnk element.
 */
public class SPSSMLTermLinkBean
{
	
	
	/** the source term */
	protected String srcTerm;

	protected String trgTerm;

    protected int value = -1; 
    
    protected int nbD = -1; 
	
	/**
	 * Constructor.
	 */
	public SPSSMLTermLinkBean(String a_srcTerm
			                , String a_trgTerm
			                , int a_value
			                , int a_nbD)
	{	
		srcTerm = a_srcTerm;
		trgTerm = a_trgTerm;
		value = a_value;
		nbD = a_nbD;
	}
	
	
	    
    /**
     * Get the srcTerm attribute.  
     * @return The srcTerm attribute.
     */

    public String getSrcTerm()
    {
        return srcTerm;
    } 
    
    
    /**
     * Set the srcTerm attribute.
     * @param a_srcTerm The srcTerm attribute.
     */

    public void setSrcTerm(String a_srcTerm)
    {

        srcTerm = a_srcTerm;
    } 
    
    
    /**
     * Get the trgTerm attribute.  
     * @return The trgTerm attribute.
     */

    public String getTrgTerm()
    {
        return trgTerm;
    } 
    
    
    /**
     * Set the trgTerm attribute.
     * @param a_trgTerm The trgTerm attribute.
     */

    public void setTrgTerm(String a_trgTerm)
    {

        trgTerm = a_trgTerm;
    }    
    
    
    /**
     * Get the value attribute.  
     * @return The value attribute.
     */

    public int getValue()
    {
        return value;
    } 
    
    
    /**
     * Set the value attribute.
     * @param a_value The value attribute.
     */

    public void setValue(int a_value)
    {

        value = a_value;
    }    
    
   
    /**
     * Get the nbD attribute.  
     * @return The nbD attribute.
     */

    public int getNbD()
    {
        return nbD;
    } 
    
    
    /**
     * Set the nbD attribute.
     * @param a_nbD The nbD attribute.
     */

    public void setNbD(int a_nbD)
    {

        nbD = a_nbD;
    }   

       
	
	public void write(StringBuffer buf)
	{
		buf.append("<tlnk");

        buf.append(" src=\"" + SPSSMLUtils.encodeHTMLCharacters(srcTerm) + "\"");
        buf.append(" trg=\"" + SPSSMLUtils.encodeHTMLCharacters(trgTerm) + "\"");
		buf.append(" value=\"" + Integer.toString(getValue()) + "\"");
		buf.append(" nbD=\"" + Integer.toString(getNbD()) + "\"");

		buf.append("/>\n");

	}

	
}

package com.qualara.rosetta.spssml;

import com.ibm.spss.textanalytics.utils.SPSSMLUtils;

/**
 * Bean for the <tm element.
 */

@Copyright
(
                "\r\n\r\n" +
                "Licensed Materials - Property of IBM\r\n" +
                "\r\n" +
                "IBM SPSS Products: Text Analytics\r\n" +
                "\r\n" +
                "(C) Copyright IBM Corp. 2003, 2011\r\n" +
                "\r\n" +
                "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n" +
                "Schedule Contract with IBM Corp.\r\n" +
                "\r\n"
)
/*
 * Attributes written for the tm element:
f	normalized form
l	link to parent
kwa	Key word anchor to where this term occurs in the text.
inf	Inflection information
nbD	count of documents where that term occurs
occ	count of that term occurrence  
 */
public class SPSSMLTermBean implements Comparable<SPSSMLTermBean>
{
    /** to be set for terms that have been created from the projects engines */
    public String serverId = "";

    /** the ServerIdRef associated with this term */
    public String serverIdref = "";

    /** string representing the parts of speech of the term */
    public String poses = "";

    /** normalized form */
    public String f = "";

    /** id attribute */
    protected String id;

    /** attribute that indicates the term has been used by some proximity condition */
    protected String used = "0";

    protected String keyWordAnchor = null;
    protected String inflected = null;

    /**
     * attribute indicating the term is real extracted term.
     **/
    protected boolean isExtracted = true;

    /** link to the parent term */
    public SPSSMLTermBean l = null;

    /*** int representing number of characters from the begin ***/
    public int sn = 0;

    /**
     * Frequency of occurrence of the term in a collection of documents (global)
     */
    public int gNbD = 0;

    /** number of occurrence of the term in the collection of document (global) */
    public int gOcc = 0;
    /**
     * number of terms that form a phrase. (0 means it may apply to non-phrasal terms as well as phrases). For example "car" would have idx=1 and "red
     * car" would have idx=2
     */
    public int idx = 1;

    /** is the term is pseudo term */
    public boolean isPseudoTerm = false;

    /** nbD and Occ values */
    public SPSSMLCorpusOccurrenceAttGroupBean corpusAtt = new SPSSMLCorpusOccurrenceAttGroupBean();

    /** used for Java designer temp variable */
    private transient Object term;

    /*
     * Start of get/set methods
     */

    /**
     * Set the id attribute.
     * @param a_id The ID.
     */

    public void setId(String a_id)
    {
        id = a_id;

    }

    /**
     * Return the id attribute.
     * @return The id attribute.
     */

    public String getId()
    {
        return id;
    }

    /**
     * Set the nbD attribute.
     * @param a_nbD The nbD value.
     */

    public void setNbD(int a_nbD)
    {
        corpusAtt.setNbD(a_nbD);
    }

    /**
     * Return the nbD attribute.
     * @return The nbD attribute.
     */

    public int getNbD()
    {
        return corpusAtt.getNbD();
    }

    /**
     * Set the occ attribute.
     * @param a_occ The occ value.
     */
    public void setOcc(int a_occ)
    {
        corpusAtt.setOcc(a_occ);

    }

    /**
     * Get the occ attribute.
     * @return The Occ attribute.
     */
    public int getOcc()
    {
        return corpusAtt.getOcc();
    }

    /**
     * Return the normalized form.
     * @return The normalized form.
     */

    public String getF()
    {
        return f;
    }

    /**
     * Set the normalized form.
     * @param a_f The normalized form.
     */

    public void setF(String a_f)
    {
        f = a_f;
    }

    /**
     * set the sn value
     * @param a_sn The SN value
     */
    public void setSn(int a_sn)
    {
        sn = a_sn;
    }

    /**
     * @return Returns the l.
     */

    public SPSSMLTermBean getL()
    {
        return l;
    }

    /**
     * @param a_l The l to set.
     */

    public void setL(SPSSMLTermBean a_l)
    {
        l = a_l;
    }

    /**
     * @return Returns the poses.
     */

    public String getPoses()
    {
        return poses;
    }

    /**
     * @param a_poses The poses to set.
     */

    public void setPoses(String a_poses)
    {
        poses = a_poses;
    }

    /**
     * Set the gOcc attribute.
     * @param a_gOcc The gOcc attribute.
     */
    public void setgOcc(int a_gOcc)
    {
        gOcc = a_gOcc;
    }

    /**
     * Return the gOcc attribute.
     * @return The gOcc attribute.
     */

    public int getgOcc()
    {
        return gOcc;
    }

    /**
     * Set the gNbD attribute.
     * @param a_gNbD The gNbD attribute.
     */

    public void setgNbD(int a_gNbD)
    {
        gNbD = a_gNbD;
    }

    /**
     * Return the gNbD attribute.
     * @return The gNbD attribute.
     */

    public int getgNbD()
    {
        return gNbD;
    }

    public void setIdx(int a_idx)
    {
        idx = a_idx;
    }

    public int getIdx()
    {
        return idx;
    }

    /** 
     * Return the serverId attribute
     * @return String
     */

    public String getServerId()
    {
        return serverId;
    }

    /**
     * Set the serverId attribute
     */
    public void setServerId(String a_serverID)
    {
        serverId = a_serverID;
    }

    /** 
     * Return the serverIdref attribute
     * @return String
     */

    public String getServerIdref()
    {
        return serverIdref;
    }

    /**
     * set the serverIdref attribute
     */
    public void setServerIdref(String a_serverIdRef)
    {
        serverIdref = a_serverIdRef;
    }

    /**
     * return true if this is a pseudo term, used to keep metadata along with the term itself
     * @return boolean
     */
    public boolean isPseudoTerm()
    {
        return isPseudoTerm;
    }

    /**
     * set pseudo term; to be used along with metadata
     * @param a_pseudoTerm
     */
    public void setPseudoTerm(boolean a_pseudoTerm)
    {
        isPseudoTerm = a_pseudoTerm;
    }

    /** indicates the term is real extracted term
     * @return the isExtracted
     */
    public boolean isExtracted()
    {
        return isExtracted;
    }

    /**
     * @param a_isExtracted the isExtracted to set
     */
    public void setExtracted(boolean a_isExtracted)
    {
        isExtracted = a_isExtracted;
    }

    /**
     * @return the term
     */
    public Object getTerm()
    {
        return term;
    }

    /**
     * @param a_term the term to set
     */
    public void setTerm(Object a_term)
    {
        term = a_term;
    }

    /**
     * Return whether the term was used in a proximity match
     * @return String
     */
    public String getUsed()
    {
        return used;
    }

    /**
     * mark this term as being used in a proximity condition
     */
    public void setUsed(String a_used)
    {
        used = a_used;
    }

    /**
     * Return the portion of the original token that was used to anchor the match
     * @return String
     */
    public String getKeyWordAnchor()
    {
        return keyWordAnchor;
    }

    /**
     * Set the portion of the original token that was used to anchor the match
     * @param a_keyWordAnchor
     */
    public void setKeyWordAnchor(String a_keyWordAnchor)
    {
        keyWordAnchor = a_keyWordAnchor;
    }

    /**
     * @return Returns the inflected.
     */

    public String getInflected()
    {
        return inflected;
    }

    /**
     * @param a_inflected The inflected to set.
     */
    public void setInflected(String a_inflected)
    {
        inflected = a_inflected;
    }

    public void write(StringBuffer buf)
    {
        buf.append("<tm");

        if (getId() != null && getId().length() > 0)
            buf.append(" id=\"" + getId() + "\"");

        if (getF() != null && getF().length() > 0)
            buf.append(" f=\"" + SPSSMLUtils.encodeHTMLCharacters(getF()) + "\"");

        if (getL() != null)
            buf.append(" l=\"" + getL().getId() + "\"");

        if (getgNbD() != 1)
            buf.append(" gNbD=\"" + getgNbD() + "\"");

        if (getgOcc() != 1)
            buf.append(" gOcc=\"" + getgOcc() + "\"");

        if (getNbD() != 1)
            buf.append(" nbD=\"" + getNbD() + "\"");

        if (getOcc() != 1)
            buf.append(" occ=\"" + getOcc() + "\"");
        if(getIdx() == 0) buf.append( " idx=\"0\"");

        if (getPoses() != null && getPoses().length() > 0)
            buf.append(" poses=\"" + getPoses() + "\"");

        if (getUsed() != null && getUsed().equalsIgnoreCase("1"))
            buf.append(" used=\"" + getUsed() + "\"");

        if (getKeyWordAnchor() != null && getKeyWordAnchor().length() > 0)
            buf.append(" kwa=\"" + getKeyWordAnchor() + "\"");

        if (getInflected() != null)
            buf.append(" inf=\"" + getInflected() + "\"");
        
        buf.append("/>\n");
    }


    /**
     * implement compareTo interface ; used for sorting
     */
    @Override
    public int compareTo(SPSSMLTermBean anotherTerm)
    {
        return f.compareTo(anotherTerm.f);
    }
}

package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean for the tv element.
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

public class SPSSMLTermVectorBean
{
    /** The arity value. */
    protected int arity = 0;

    /** The occ value. */
    protected int occ = 1;

    /** The nbD value. */
    protected int nbD = 1;

    /** the id attribute */
    protected String id = "";

    /** The value attribute. */
    protected int value = 0;

    /** The list of tm beans that indicate the terms appearing in the vector. */
    protected List<SPSSMLTermBean> tms = new ArrayList<SPSSMLTermBean>();

    /* Flag to indicate that the tuple has been used by some category */
    protected boolean isUsedInCategory = false;

    /*
     * Start of get/set methods
     */

    public void addTm(SPSSMLTermBean a_tmBean)
    {
        tms.add(a_tmBean);
    }

    /**
     * Return the arity attribute
     * @return The arity attribute.
     */

    public int getArity()
    {
        return arity;
    }

    /**
     * Set the arity attribute.
     * @param a_arity The arity attribute.
     */

    public void setArity(int a_arity)
    {
        arity = a_arity;
    }

    /**
     * Return the value attribute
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
     * @return Returns the tms.
     */
    public List<SPSSMLTermBean> getTms()
    {
        return tms;
    }

    /**
     * @param a_terms The tms to set.
     */
    public void setTms(List<SPSSMLTermBean> a_terms)
    {
        tms = a_terms;
    }

    /**
     * Get the occ attribute.  
     * @return The occ attribute.
     */

    public int getOcc()
    {
        return occ;
    }

    /**
     * Set the occ attribute.
     * @param a_occ The occ attribute.
     */

    public void setOcc(int a_occ)
    {
        occ = a_occ;
    }

    /**
     * Return the nbD attribute.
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

    /**
     * Return the id attribute
     * @return The id attribute.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Set the id attribute.
     * @param a_id The id attribute.
     */
    public void setId(String a_id)
    {
        id = a_id;
    }

    /**
     * Return whether the vector is used in a category
     * @return True or false.
     */
    public boolean isUsedInCategory()
    {
        return isUsedInCategory;
    }

    /**
     * Set whether the vector is used in a category.
     * @param a_isUsedInCategory The flag.
     */
    public void setUsedInCategory(boolean a_isUsedInCategory)
    {
        isUsedInCategory = a_isUsedInCategory;
    }

    public void write(StringBuffer buf)
    {
        buf.append("<tv");

        if (getId() != null && getId().length() > 0)
            buf.append(" id=\"" + getId() + "\"");

        List<SPSSMLTermBean> tms = getTms();

        if (tms.size() > 0)
        {
            buf.append(" ts=\"");

            for (int j = 0; j < tms.size(); j++)
            {
                SPSSMLTermBean tb = tms.get(j);

                if (j > 0)
                    buf.append(" ");

                buf.append(tb.getId());
            }

            buf.append("\"");
        }

        if (getOcc() > 0)
            buf.append(" occ=\"" + getOcc() + "\"");

        if (getNbD() > 0)
            buf.append(" nbD=\"" + getNbD() + "\"");

        if (isUsedInCategory())
            buf.append(" used=\"" + 1 + "\"");

        buf.append("/>\n");

    }
}

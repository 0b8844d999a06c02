package com.qualara.rosetta.spssml;

/**
 * <pre>
 * Contains one t element for every term occurring within this 
 * context (segment).
 * Attributes of the t element indicate where there are null (no 
 * value available), supplied (by inference), or apparent (direct 
 * match in the text) within the segment
 * </pre>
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
// t element
public class SPSSMLTBean extends AbstractSPSSMLOcurrencePointerBean
{
    /** reference to the actual term instance */
    protected SPSSMLTermBean tm = null;

    /**
     * @return the tm
     */

    public SPSSMLTermBean getTm()
    {
        return tm;
    }

    /**
     * @param a_tm the tm to set
     */

    public void setTm(SPSSMLTermBean a_tm)
    {
        tm = a_tm;
    }
}

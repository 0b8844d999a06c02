/*
 * Holds a reference to a term bean, gives the term's F value as its user-facing form, and writes
 * itself as one self-closing td element. The write method emits the term's id plus each inherited
 * attribute only when it is set.
 */
package com.qualara.rosetta.spssml;

/**
 * Bean associated with the <td< pair.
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
public class SPSSMLTermDescriptorBean extends AbstractSPSSMLDescriptorBean
{
    public static final String ID_PREFIX = "t";

    /** reference to SPSSMLTermBean */
    public SPSSMLTermBean t = null;

    /**
     * Return the t attribute.
     * @return The t attribute.
     */
    public SPSSMLTermBean getT()
    {
        return t;
    }

    public void setT(SPSSMLTermBean t)
    {
        this.t = t;
    }

    /**
     * append the User form of this descriptor
     * @param a_sb
     */
    public void toUserForm(StringBuilder a_sb)
    {
        SPSSMLTermBean termBean = getT();
        // With no term, nothing is appended and the builder is left unchanged.
        if(termBean != null)
        {
            String termForm = termBean.getF();
            a_sb.append(termForm);
        }
    }

    /**
     * return the User form of this descriptor
     * @return String
     */
    public String toUserForm()
    {
        SPSSMLTermBean termBean = getT();
        // Returns an empty string rather than null when no term is attached.
        if(termBean == null)        
            return "";

        String termForm = termBean.getF();
        return termForm;
    }


    @Override
    public void write(StringBuffer buf)
    {
        buf.append("<td");

        if (getT() != null)
            buf.append(" t=\"" + getT().getId() + "\"");

        if (getBoolStat() != null && getBoolStat().length() > 0)
            buf.append(" boolStat=\"" + getBoolStat() + "\"");

        // Zero or negative counts are omitted, so an unset count and 0 serialize the same way.
        if (getUnique() > 0)
            buf.append(" unique=\"" + getUnique() + "\"");

        if (getLocked() > 0)
            buf.append(" locked=\"" + getLocked() + "\"");

        if (getOcc() > 0)
            buf.append(" occ=\"" + getOcc() + "\"");

        if (getW() > 0)
            buf.append(" w=\"" + getW() + "\"");

        // Self-closing and newline-terminated, giving one descriptor per line.
        buf.append("/>\n");
    }
}

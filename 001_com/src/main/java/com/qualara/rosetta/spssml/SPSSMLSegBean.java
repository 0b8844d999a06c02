package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * SPSSML segment bean.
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

public class SPSSMLSegBean
{
    /** attribute holding the number of context words of the segment */
    protected int nbW = 0;

    /** attribute holding the number of times this segment occurs */
    protected int tmOcc = 0;

    /**
     * c - contains list of c (categories). These categories directly match this segment.
     */
    protected List<SPSSMLCBean> cs = new ArrayList<SPSSMLCBean>();

    /**
     * r - contains list of r (relationships) in the segment.
     */
    protected List<SPSSMLRBean> rs = new ArrayList<SPSSMLRBean>();

    /**
     * t - contains one t element for every term occurring within this context (segment). Attributes of the t element indicate where there are null (no value
     * available), supplied (by inference), or apparent (direct match in the text) within the segment
     */
    protected List<SPSSMLTBean> ts = new ArrayList<SPSSMLTBean>();

    /**
     * y - contains one y element for every type occurring within this context (segment).
     */
    protected List<SPSSMLYBean> ys = new ArrayList<SPSSMLYBean>();

    /** more than one match can be found in same segment */
    protected List<SPSSMLMatchBean> matches = new ArrayList<SPSSMLMatchBean>();

    /*
     * Start of get/set methods
     */

    public int getNbW()
    {
        return nbW;
    }

    public void setNbW(int a_nbW)
    {
        nbW = a_nbW;
    }

    /**
     * @return Returns the cs.
     */

    public List<SPSSMLCBean> getCs()
    {
        return cs;
    }

    /**
     * @param a_cs The cs to set.
     */

    public void setCs(List<SPSSMLCBean> a_cs)
    {
        cs = a_cs;
    }

    /**
     * Add a C to cs.
     * @param a_cBean The C object.
     */
    public void addC(SPSSMLCBean a_cBean)
    {
        cs.add(a_cBean);
    }

    /**
     * @return Returns the matches.
     */

    public List<SPSSMLMatchBean> getMatches()
    {
        return matches;
    }

    /**
     * @param a_matches The matches to set.
     */

    public void setMatches(List<SPSSMLMatchBean> a_matches)
    {
        matches = a_matches;
    }

    /**
     * Add a Match to matches.
     * @param a_matchBean The Match object.
     */

    public void addMatch(SPSSMLMatchBean a_matchBean)
    {
        matches.add(a_matchBean);
    }

    /**
     * @return Returns the rs.
     */

    public List<SPSSMLRBean> getRs()
    {
        return rs;
    }

    /**
     * @param a_rs The rs to set.
     */

    public void setRs(List<SPSSMLRBean> a_rs)
    {
        rs = a_rs;
    }

    /**
     * Add a R to rs.
     * @param a_rBean The R object.
     */
    public void addR(SPSSMLRBean a_rBean)
    {
        rs.add(a_rBean);
    }

    /**
     * @return Returns the ts.
     */

    public List<SPSSMLTBean> getTs()
    {
        return ts;
    }

    /**
     * @param a_ts The ts to set.
     */

    public void setTs(List<SPSSMLTBean> a_ts)
    {
        ts = a_ts;
    }

    /**
     * Add a T to ts.
     * @param a_tBean The t object.
     */
    public void addT(SPSSMLTBean a_tBean)
    {
        ts.add(a_tBean);
    }

    /**
     * @return Returns the ys.
     */

    public List<SPSSMLYBean> getYs()
    {
        return ys;
    }

    /**
     * @param a_ys The ys to set.
     */

    public void setYs(List<SPSSMLYBean> a_ys)
    {
        ys = a_ys;
    }

    /**
     * Add a Y to ys.
     * @param a_yBean The y object.
     */
    public void addY(SPSSMLYBean a_yBean)
    {
        ys.add(a_yBean);
    }

    /**
     * @return the tmOcc
     */
    public int getTmOcc()
    {
        return tmOcc;

    }

    /**
     * @param a_tmOcc the tmOcc to set
     */
    public void setTmOcc(int a_tmOcc)
    {
        tmOcc = a_tmOcc;
    }

}

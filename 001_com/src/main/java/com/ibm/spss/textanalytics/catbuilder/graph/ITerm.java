/*
 * Extends BoolLeaf with component and concept counts and a comparator that orders terms by
 * component count.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.catbuilder.BoolLeaf;

import java.util.Comparator;

public interface ITerm extends BoolLeaf
{

    public int getNbComponents(); 
    public int getNbConcepts();
    
    public void setNbComponents(int nbComponents);
       
    @Override
    public String getForm();    
    
    
    public static final Comparator<ITerm> ASC_NB_COMPS_COMPARATOR = new Comparator <ITerm> ()
    { 
        @Override
        public int compare (ITerm o1, ITerm o2)
        {
            int f = o1.getNbComponents();
            int s = o2.getNbComponents();
            
            // Terms with 2 and 5 components give -3, so terms with fewer components sort first.
            return f-s;
        }
    };
    
}

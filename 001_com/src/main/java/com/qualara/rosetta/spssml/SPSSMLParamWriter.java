/*
 * Builds one string by joining the getXML output of each parameter bean, in array order.
 */
package com.qualara.rosetta.spssml;

public class SPSSMLParamWriter {
    
    /**
     * doParam is passed unchanged to every bean to choose its tag name; an empty array yields an
     * empty string.
     */
    public static String convertToXML(SPSSMLParamBean[] params, boolean doParam ){
        StringBuffer str = new StringBuffer();
        
        for(int i=0; i<params.length; i++){
            
            SPSSMLParamBean p = params[i];
            
            String s = p.getXML(doParam);
            
            str.append(s);
        }
        
        return str.toString();
    }
}

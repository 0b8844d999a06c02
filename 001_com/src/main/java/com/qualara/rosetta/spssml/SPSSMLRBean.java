/*
 * Extends AbstractSPSSMLOcurrencePointerBean with one term vector reference, which stays null
 * until setTv is called.
 */
package com.qualara.rosetta.spssml;

public class SPSSMLRBean extends AbstractSPSSMLOcurrencePointerBean{
	protected SPSSMLTermVectorBean tv=null;

	
    public SPSSMLTermVectorBean getTv(){
        return this.tv;
    }
    
    
    public void setTv(SPSSMLTermVectorBean tv){
        this.tv=tv;
    }
        
    


}

package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;

import java.util.List;
import java.util.Set;

/**
 *  
 * Rest API that returns localMap for a term
 *
 */
public interface Links_REST_API {
    //optional request param, hence all fields withing can be null or optional
    public static class LocalConceptMapParams {
       
        //to define the term of interest
        String                   srcTerm              ; 
        
        //filters on the link type property
        Set<LinkType>            linkTypes            ;  
        
        //filters on the target term
        Set<String>              targetTermTypes      ; 
        int                      ivalueThreshold      ; 
        LinkValueType            linkValueType        ;  // SIMILARITY,  NBOCC
        
        ExtractionFilter   currentExtractionFilter   ;  
    }
    
    public static enum LinkValueType{
        SIMILARITY,
        NBOCC
    }
    
    

    public static class ExtractionFilter {
        int minNbOcc ;
        int minNbDocc  ;
        Set<String> types ; 
        String matchText     ;
    }
    
    
    //returned results    
    public static class LocalConceptMap {
        //ordered terms 
        List<LinkInfo> sortedLinks;
        int _pageNum;
        int _perPage;
        int _lastPage;
        
        //filters echoed back
        LocalConceptMapParams params;
    }    
    
    
    
    
    /**
     * gives only selected terms from its , link map 
     * 
     * @param term
     * @param filterParams 
     * @param pageNum 
     * @param perPage
     * @return
     */
    LocalConceptMap getLinks(String term, LocalConceptMapParams filterParams, int pageNum, int perPage );
 
   
}

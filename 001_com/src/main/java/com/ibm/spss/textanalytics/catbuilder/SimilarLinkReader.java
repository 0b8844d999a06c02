package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;

import java.util.List;
import java.util.Set;

/**
 * Interface to read similarity links on underlying storage system
 * 
 */
public interface SimilarLinkReader extends LinkReader {
    public Set<String> getSimilarTerms(String term) throws StorageException ;

    /**
     * @return similar terms of term up to the given depth
     */
    public List<String> getSimilarTerms(String term, int depth) throws StorageException ;
    public List<String> getSimilarTermsClosure(String term, int minDepth, int maxDepth) throws StorageException ;
    public List<String> getSimilarTerms(String term, int minDepth, int maxDepth) throws StorageException ;
    
    public List<String> getSimilarTermShortestCycle(String term, int minDepth, int maxDepth);
}

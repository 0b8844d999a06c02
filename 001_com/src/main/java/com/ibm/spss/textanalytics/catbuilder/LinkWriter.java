package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;

/**
 * Interface to write links on underlying storage system
 * 
 * @see  {@link com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene}
 */
public interface LinkWriter {
 
    public void open() throws StorageException;
    public void openForAppend()  throws StorageException ;
    public void close()  throws StorageException;
    
    public void commit()  throws StorageException;

	/**
     * write link
     * 
     *@param linkInfo : link to write
     **/
    public void write(LinkInfo linkInfo) throws StorageException ;
    
    /**
     * write one link in repository
     * 
     *@param srcTerm : source term
     *@param linkType : link type (like 'HAS_SPE' ...)
     *@param iValue : information value of link
     *@param trgTerm : target term
     **/
    public void write(String srcTerm, LinkType linkType, int iValue, String trgTerm) throws StorageException ;

    /**
     * write one link in repository 
     * 
     *@param srcTerm : source term
     *@param linkType : link type (like 'HAS_SPE' ...)
     *@param iValue : information value of link
     *@param nbLinks : weight of link
     *@param trgTerm : target term
     **/
    public void write(String srcTerm, LinkType linkType, int iValue, int nbLinks , String trgTerm) throws StorageException ;

    /**
     * write one link in repository
     * 
     *@param srcTerm : source term
     *@param srcTermType : source term type 
     *@param linkType : link type (= 'HAS_CAT'  for descriptors)
     *@param nbDescriptors : number of descriptors
     *@param nbLinks : weight of link
     *@param trgTerm : target term
     *@param trgTermType : target term type
     **/
    public void write(String srcTerm, String srcTermType, LinkType linkType, int nbDescriptors , int nbLinks , String trgTerm, String trgTermType) throws StorageException ;

     /**
     * @param srcTerm : source term
     * @param srcTermType : source term type 
     *@param linkType : link type (= 'HAS_CAT'  for descriptors)
     *@param trgTerm : target term
     *@param trgTermType : target term type 
     **/
    public void write(String srcTerm, String srcTermType, LinkType linkType, String trgTerm, String trgTermType) throws StorageException ;

    /**
     * unlink  two terms
     * 
     *@param srcTerm : source term
     *@param linkType : link type (like LinkType.HAS_SPE)
     * @param trgTerm : target term
     **/
    public void delete(String srcTerm, LinkType linkType, String trgTerm) throws StorageException ;
    
    public void deleteAll() throws StorageException  ;
}

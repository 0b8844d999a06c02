/*
 * Stores SerializedCategory objects as HAS_CAT links through a LinkWriterLucene, in the
 * "serializedcat" directory unless another name is given. The top term and its type are passed as
 * the link's source and the serialized tree as its target. open, openForAppend and close are
 * forwarded to the link writer.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;

/**
 *   
 * writes serialized categories into a Lucene index
 */
public class SerializedCategoryWriter {
    private LinkWriterLucene linkWriter = null;

    public SerializedCategoryWriter(String storagePath) throws StorageException{
        linkWriter = new LinkWriterLucene(storagePath, "serializedcat");
    }

    public SerializedCategoryWriter(String storagePath, String dirName) throws StorageException{
        linkWriter = new LinkWriterLucene(storagePath, dirName);
    }

    public void write(SerializedCategory cat) throws StorageException {
           // The descriptor count is passed in the link-value position.
           int linkValue = cat.getNbDescriptorsR() ;
           // Fixed at -1 for every category written; no link count is tracked here.
           int nbLinks = -1 ;
            linkWriter. 
                   write(cat.getTopTerm(), cat.getTopTermType(), LinkType.HAS_CAT,
                         linkValue, nbLinks, cat.getSerializedCategoryTree(), "");
    }

    public void close() throws StorageException {
        linkWriter.close();
    }

    public void open() throws StorageException {
        linkWriter.open();
    }

    public void openForAppend() throws StorageException {
        linkWriter.openForAppend();
    }
    
}

/*
 * Reads serialized category trees back from a link index under a repository, in the directory
 * named "serializedcat" unless another name is given. Every call goes to a LinkReaderLucene: open
 * and close are forwarded unchanged, and iterator() fetches the HAS_CAT links and wraps each one
 * as a SerializedCategory.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;

import java.util.Iterator;

/**
 *  reads record of Lucene 'serializedcat' index that stores serialized category trees
 * */
public class SerializedCategoryReader {
    LinkReaderLucene  linkReader = null ;

    
    /**
     * Constructor
     * @param repository path of CB repository
     * @throws StorageException
     */
    public SerializedCategoryReader(String repository) throws StorageException{
        linkReader = new LinkReaderLucene(repository, "serializedcat");
    }

    public SerializedCategoryReader(String repository, String dirName) throws StorageException{
         linkReader = new LinkReaderLucene(repository, dirName);
    }


    
    public void open() throws StorageException {
        linkReader.open();
    }
    
    public void close() throws StorageException {
        linkReader.close();
    }

    public Iterator<SerializedCategory> iterator() throws StorageException {
        // The links are fetched once, when iterator() is called; iteration afterwards only walks
        // this link iterator.
        final Iterator<LinkInfo> linkIterator = linkReader.getLinks(LinkType.HAS_CAT);
        return new Iterator<SerializedCategory>(){

            @Override
            public boolean hasNext() {
                return linkIterator.hasNext();
            }

            @Override
            public SerializedCategory next() {
                // Each call builds a new SerializedCategory from the next link, so results are
                // produced one at a time and no list of them is kept.
                return new SerializedCategory(linkIterator.next());
            }

            @Override
            public void remove() {
                // Records cannot be removed through this view.
                throw new UnsupportedOperationException();
            }
            
        };
    }

}

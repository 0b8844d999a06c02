package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.util.List;
import java.util.Set;

public interface DocumentMatchReader {

    public static class CatIdWithPath {
        String catId;
        String path;

        CatIdWithPath(String catId, String path) {
            this.catId = catId;
            this.path = path;
        }

        public String getCatId() {
            return catId;
        }

        public String getPath() {
            return path;
        }
    }


    public abstract void close() throws StorageException;

    public abstract void open() throws StorageException;

    public abstract boolean isOpen();

    /**
     * Ensure the index is open.
     * 
     * @throws StorageException
     *             if the index could not be opened
     */
    public abstract void ensureOpen() throws StorageException;

    public abstract List<String> getCatIds() throws StorageException;

    /**
     * For a given descriptor, returns the list of document ids which match it.
     * 
     * @param tl
     *            the descriptor
     * @return a list of ids, each id corresponding to a document whose content
     *         matched the descriptor.
     * @throws StorageException
     */
    public abstract List<String> getDocIdsForDescriptor(String tl) throws StorageException;

    /**
     * For a given category id, returns the list of document ids which match it.
     * 
     * @param catId
     *            the category id
     * @return a list of ids, each id corresponding to a document whose content
     *         matched the category.
     * @throws StorageException
     */
    public abstract List<String> getDocIdsForCategory(String catId) throws StorageException;

    /**
     * For a given document id, returns the list of descriptors detected in the
     * text.
     * 
     * @param docId
     *            the document id
     * @return a list of descriptor strings
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract List<String> getDescsForDoc(String docId) throws StorageException;

    /**
     * For a given document id, returns the list of matching category ids.
     * 
     * @param docId
     *            the document id
     * @return a list of category ids
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract List<String> getCatIdsForDoc(String docId) throws StorageException;

    /**
     * For a given document id, returns the list of matching category ids.
     * 
     * @param docId
     *            the document id
     * @return a list of CatIdWithPath. Each id is associated with the full
     *         category name
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract List<CatIdWithPath> getCatIdWithPathsForDoc(String docId) throws StorageException;

    /**
     * For a given document id, returns the list of descriptor strings
     *
     * @param docId
     *            the document id
     * @return a list of descriptor strings associated with the document
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract List<String> getDescriptorsForDoc(String docId) throws StorageException;

    /**
     * For a given category id, returns the list of matching document ids and
     * for each one of them the list of matching descriptors
     * 
     * @param catId
     *            the category id
     * @return a list of {@link DocMatchInfo} associating the document with its
     *         list of descriptors
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract List<DocMatchInfo> getDocMatchesForCategory(String catId) throws StorageException;

    /**
     * For a given descriptor, returns the list of matching documents with
     * their associated descriptors
     * 
     * @param descriptor
     *            the descriptor
     * @return a list of {@link DocMatchInfo} associating the document with its
     *         list of descriptors
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract List<DocMatchInfo> getDocMatchesForDescriptor(String descriptor) throws StorageException;

    /**
     * For a given document id, returns the list of matching category ids with
     * their associated descriptors
     * 
     * @param docId
     *            the document id
     * @param catIds
     *            the category ids to consider
     * @return a {@link DocMatchInfo} associating the document with its list of
     *         descriptors
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract DocMatchInfo getDocMatchInfoForCategories(String docId, Set<String> catIds) throws StorageException;

    /**
     * For a given document id, returns the list of descriptors that matched a
     * category from the set of categories
     * 
     * @param docId
     *            the document id
     * @param descriptors
     *            the descriptors
     * @return a {@link DocMatchInfo} associating the document with its list of
     *         descriptors
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract DocMatchInfo getDocMatchInfoForDescriptors(String docId, Set<String> descriptors)
            throws StorageException;

    /**
     * For a given category, returns the number of documents matching it.
     * 
     * @param catInfo
     *            the category info
     * @return the number of matching documents for the category
     * @throws StorageException
     *             in case of a storage exception
     */
    public abstract int getMatchingDocsForCategory(CategoryInfo catInfo) throws StorageException;

    /**
     * Returns the set of document ids.
     * 
     * @return the set of document ids
     * @throws StorageException
     *             in case of a storage exception
     */

     public Set<String> getDocIds() throws StorageException;

    /**
     * Returns the number of document ids.
     * 
     * @return the number of document ids
     * @throws StorageException
     *             in case of a storage exception
     */

     public long getNbDocIds() throws StorageException;

    /**
     * Performs checks on doc match index. Typically used to ensure that there is no doc id
     * matching more than one document
     * @throws StorageException
     *             if the check failed
     */
     public void checkDocMatchIndex() throws StorageException;


}

package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * A DataDisplayAPI to enable applications to do the following for a given
 * extraction
 * <ul>
 * <li>find all documents matching a search term or descriptor
 * <li>find all documents assigned to a particular category
 * <li>find all documents mapped to a particular term
 * <li>find all documents mapped to a particular type
 * <li>display the text of a document, color coded if so desired
 * <li>find all concepts in a given document
 * <li>find all TLs in a given document
 * <li>persistent flags on user selected documents
 * </ul>
 */
public interface DataDisplayAPI {

    /**
     * Category id to represent All Documents.
     */
    public static final String ALLDOCUMENTS_CATEGORY_ID = "__ROOT__";
    /**
     * Category path to represent All Documents.
     */
    public static final String ALLDOCUMENTS_CATEGORY_PATH = "";
    /**
     * Category id to represent Uncategorized Documents.
     */
    public static final String UNCATEGORIZED_CATEGORY_ID = "__UNCAT__";
    /**
     * Category path to represent Uncategorized Documents.
     */
    public static final String UNCATEGORIZED_CATEGORY_PATH = "__UNCAT__";

    /**
     * Category id to represent Documents for which no concepts were extracted.
     */
    public static final String NOCONCEPTSEXTRACTED_CATEGORY_ID = "__NOCON__";
    /**
     * Category path to represent Documents for which no concepts were extracted.
     */
    public static final String NOCONCEPTSEXTRACTED_CATEGORY_PATH = "__NOCON__";

    /**
     * A Data Display Sort Configuration that specifies how to sort a set of
     * retrieved documents
     * 
     */
    public static class DataDisplaySortConfig {

        /**
         * enumeration describing field to sort on
         */
        public static enum Field {
            /** sort by document */
            document, /** sort by user document */
            documentUserId, /** sort by document id */
            documentId, /** sort by category */
            category, /** sort by number of categories */
            nbCategory, /** sort by relevance */
            relevance, /** sort by document flags */
            documentFlag, /** no need to sort */
            NONE
        }

        /**
         * enumeration describing sort order
         */
        public static enum Order {
            /** sort in ascending order */
            ascending, /** sort in descending order */
            descending
        }

        /** field to sort on */
        Field sortField = Field.NONE;
        /** direction of sort */
        Order sortOrder = Order.descending;

        /**
         * get sort field
         * 
         * @return sort field
         */
        public Field getSortField() {
            return sortField;
        }

        /**
         * set sort field
         * 
         * @param sortField
         *        sort field to set
         */
        public void setSortField(Field sortField) {
            this.sortField = sortField;
        }

        /**
         * get sort order
         * 
         * @return sort order
         */
        public Order getSortOrder() {
            return sortOrder;
        }

        /**
         * set sort order
         * 
         * @param sortOrder
         *        sort order to set
         */
        public void setSortOrder(Order sortOrder) {
            this.sortOrder = sortOrder;
        }
    }

    /**
     * A DataDisplayConfig to influence the behavior of the
     * getMatchingDocInfoForXXX methods, <br>
     * Adds DD-specific options beyond the DocSearch options
     * 
     */

    public static class DataDisplayConfig extends DataDisplaySortConfig implements JSONable {

        /** enumeration to specify a logical operator */
        public static enum Operator {
            /** operator to perform a logical or */
            OR, /** operator to perform a logical and */
            AND
        }

        /** if true show category names on GUI */
        boolean showCategories = true;
        /**
         * If true then check the syntax of descriptors in
         * incoming search queries. If syntax of descriptor uncorrect,
         * information about this will be provided in DocInfoWithCats
         * getDescriptorSyntaxStatusCodes, getDescriptorSyntaxErrorOffsets,
         * getDescriptorSyntaxErrorMessages
         */

        boolean checkDescriptorSyntax = false;
        /** if true then show relevance */
        boolean showRelevance = true;
        /** if true then show flags that may be assigned to a document */
        boolean showDocumentFlags = true;
        /** enumeration specifying OR or AND logical operators */
        Operator operator = Operator.OR;

        /**
         * Default constructor
         */
        public DataDisplayConfig() {
        }

        /**
         * get flag indicating whether descriptor syntax is checked during
         * incoming search queries.
         * 
         * @return flag indicating whether descriptor syntax is checked during
         * incoming search queries.
         */
        public boolean isCheckDescriptorSyntax() {
            return checkDescriptorSyntax;
        }

        /**
         * set flag indicating whether descriptor syntax is checked during
         * incoming search queries
         * 
         * @param checkDescriptorSyntax
         *        indicating whether descriptor syntax is checked during
         *        incoming search queries
         */
        public void setCheckDescriptorSyntax(boolean checkDescriptorSyntax) {
            this.checkDescriptorSyntax = checkDescriptorSyntax;
        }

        /**
         * get flag indicating whether category names are to be shown
         * 
         * @return flag indicating whether category names are to be shown
         */
        public boolean isShowCategories() {
            return showCategories;
        }

        /**
         * set flag indicating whether category names are to be shown
         * 
         * @param showCategories
         *        true if category names are to be shown
         */
        public void setShowCategories(boolean showCategories) {
            this.showCategories = showCategories;
        }

        /**
         * get logical operator to use
         * 
         * @return logical operator
         */
        public Operator getOperator() {
            return operator;
        }

        /**
         * return whether using a logical OR
         * 
         * @return true if conditions are joined by a logical OR
         */
        public boolean isOR() {
            return operator == Operator.OR;
        }

        /**
         * set logical operator to use
         * 
         * @param operator
         *        logical operator to use
         */
        public void setOperator(Operator operator) {
            this.operator = operator;
        }

        /**
         * get flag indicating whether document flags are to be shown
         * 
         * @return
         *         true if document flags are to be shown
         */
        public boolean isShowDocumentFlags() {
            return showDocumentFlags;
        }

        /**
         * set flag indicating whether document flags are to be shown
         * 
         * @param showDocumentFlags
         *        true if document flags are to be shown
         */
        public void setShowDocumentFlags(boolean showDocumentFlags) {
            this.showDocumentFlags = showDocumentFlags;
        }

        /**
         * get flag indicating whether relevance information is to be shown
         * 
         * @return flag indicating whether relevance information is to be shown
         */
        public boolean isShowRelevance() {
            return showRelevance;
        }

        /**
         * set flag indicating whether relevance is to be shown
         * 
         * @param showRelevance
         *        true if relevance is to be shown
         */
        public void setShowRelevance(boolean showRelevance) {
            this.showRelevance = showRelevance;
        }

        /**
         * Convenience method to initialize a configuration from the props
         * 
         * @param props
         *        properties containing initialization information
         */
        public DataDisplayConfig(Properties props) {
            String b = props.getProperty("operator");
            if (b != null) {
                operator = Operator.valueOf(b);
            }
            b = props.getProperty("showCategories");
            if (b != null) {
                showCategories = Boolean.parseBoolean(b);
            }
            b = props.getProperty("showRelevance");
            if (b != null) {
                showRelevance = Boolean.parseBoolean(b);
            }
            b = props.getProperty("showDocumentFlags");
            if (b != null) {
                showDocumentFlags = Boolean.parseBoolean(b);
            }
            b = props.getProperty("sortField");
            if (b != null) {
                sortField = Field.valueOf(b);
            }
            b = props.getProperty("sortOrder");
            if (b != null) {
                sortOrder = Order.valueOf(b);
            }
        }

        /**
         * Convenience method to initialise a configuration from the
         * corresponding JSON object
         * 
         * @param props
         *        properties containing initialization information
         */
        public DataDisplayConfig(JSONObject props) {
            operator = Operator.valueOf((String) (props.get("operator")));
            showCategories = Boolean.parseBoolean((String) (props.get("showCategories")));
            showRelevance = Boolean.parseBoolean((String) (props.get("showRelevance")));
            showDocumentFlags = Boolean.parseBoolean((String) (props.get("showDocumentFlags")));
            sortField = Field.valueOf((String) (props.get("sortField")));
            sortOrder = Order.valueOf((String) (props.get("sortOrder")));
            checkDescriptorSyntax = Boolean.parseBoolean((String) (props.get("checkDescriptorSyntax")));
        }

        /**
         * generate a properties object corresponding to this
         * configuration
         * 
         * @return a properties object corresponding to this configuration
         */
        public Properties toProperties() {
            Properties props = new Properties();
            props.setProperty("operator", operator.toString());
            props.setProperty("showCategories", Boolean.toString(showCategories));
            props.setProperty("showRelevance", Boolean.toString(showRelevance));
            props.setProperty("showDocumentFlags", Boolean.toString(showDocumentFlags));
            props.setProperty("sortField", sortField.toString());
            props.setProperty("sortOrder", sortOrder.toString());
            return props;
        }

        @Override
        public JSONable fromJSON(Object json) {
            return new DataDisplayConfig((JSONObject) json);
        }

        @Override
        public String toJSON() {
            JSONObject json = (JSONObject) toJSONObject();
            try {
                return json.serialize(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Object toJSONObject() {
            JSONObject props = new JSONObject();
            props.put("showCategories", Boolean.toString(showCategories));
            props.put("checkDescriptorSyntax", Boolean.toString(checkDescriptorSyntax));
            props.put("showRelevance", Boolean.toString(showRelevance));
            props.put("showDocumentFlags", Boolean.toString(showDocumentFlags));
            props.put("operator", operator.toString());
            props.put("sortField", sortField.toString());
            props.put("sortOrder", sortOrder.toString());
            return props;
        }
    }

    /**
     * Do a data display search based on a number of categories
     * 
     * @param extractionId
     *        extraction Id for which search is to be executed
     * @param config
     *        a configuration specifying how the search is to be executed
     * @param categoryIds
     *        ids of categories to start search in
     * @param start
     *        the position to start at
     * @param count
     *        number of results desired
     * @param luceneIndexReader
     *        IndexReader object only supplied in full Lucene index mode,
     *        otherwise pass null.
     * @return a PagedResult object containing the matching documents and pointing to
     *         additional ones if any
     * @throws DataDisplayAPIException
     *         Exception thrown on internal error
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String extractionId,
            DataDisplayConfig config,
            List<String> categoryIds,
            int start, int count, ExtractionIndexReaderLucene luceneIndexReader)
            throws DataDisplayAPIException;

    /**
     * Do a data display search based on a descriptor
     * 
     * @param extractionId
     *        extraction to search
     * @param config
     *        configuration to use during search
     * @param descriptor
     *        descriptor to apply
     * @param categoryIds
     *        list of category ids to limit search to
     * @param start
     *        the position to start at
     * @param count
     *        number of results desired
     * @param luceneIndexReader
     *        IndexReader object only supplied in full Lucene index mode,
     *        otherwise pass null
     * @return a PagedResult object containing the matching documents and pointing to
     *         additional ones if any
     * @throws DataDisplayAPIException
     *         Exception thrown on internal error
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String extractionId,
            DataDisplayConfig config,
            String descriptor,
            List<String> categoryIds,
            int start, int count, ExtractionIndexReaderLucene luceneIndexReader)
            throws DataDisplayAPIException;

    /**
     * Do a data display search based on a number of terms
     * 
     * @param extractionId
     *        extraction to search
     * @param config
     *        configuration to use during search
     * @param terms
     *        terms to apply
     * @param startIndex
     *        the position to start at
     * @param count
     *        maximum number of results desired
     * @return a PagedResult object containing the matching documents and pointing to
     *         additional ones if any
     * @throws DataDisplayAPIException
     *         Exception thrown on internal error
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String extractionId,
            DataDisplayConfig config,
            Collection<String> terms, int startIndex, int count) throws DataDisplayAPIException;

    /**
     * Do a data display search based on a number of types
     * 
     * @param extractionId
     *        extraction to search
     * @param config
     *        configuration to use during search
     * @param types
     *        types to apply
     * @param startIndex
     *        the position to start at. Should remain
     *        constant between a start of a search until the last result set
     *        returned by this method indicates that there are no more
     *        result pages available.
     * @param count
     *        maximum number of results desired
     * @return a PagedResult object containing the matching documents and pointing to
     *         additional ones if any
     * @throws DataDisplayAPIException
     *         Exception thrown on internal error
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String extractionId,
            DataDisplayConfig config,
            Collection<String> types, int startIndex, int count) throws DataDisplayAPIException;

    /**
     * Do a data display search based on a number of TL terms
     * 
     * @param extractionId
     *        extraction to search
     * @param config
     *        configuration to use during search
     * @param tlTerms
     *        terms to apply
     * @param startIndex
     *        the position to start at. Should remain
     *        constant between a start of a search until the last result set
     *        returned by this method indicates that there are no more
     *        result pages available.
     * @param count
     *        maximum number of results desired
     * @return a PagedResult object containing the matching documents and pointing to
     *         additional ones if any
     * @throws DataDisplayAPIException
     *         Exception thrown on internal error
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String extractionId,
            DataDisplayConfig config,
            Collection<String> tlTerms, int startIndex, int count) throws DataDisplayAPIException;

    /**
     * Do a data display search based on a number of TL types
     * 
     * @param extractionId
     *        extraction to search
     * @param config
     *        configuration to use during search
     * @param tlTypes
     *        tl types to apply
     * @param startIndex
     *        the position to start at. Should remain
     *        constant between a start of a search until the last result set
     *        returned by this method indicates that there are no more
     *        result pages available.
     * @param count
     *        maximum number of results desired
     * @return a PagedResult object containing the matching documents and pointing to
     *         additional ones if any
     * @throws DataDisplayAPIException
     *         Exception thrown on internal error
     */
    PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTypes(String extractionId,
            DataDisplayConfig config,
            Collection<String> tlTypes, int startIndex, int count) throws DataDisplayAPIException;

    /**
     * getDocumentTextForCategories can be used to locate occurences
     * of descriptors that are part of categories and present in a document.
     * Some of those occurrences may be categorization related.
     * 
     * @param extractionId
     *        the extraction to check
     * @param categoryIds
     *        ids of the categories for which occurrences should be marked
     *        the category ids should be the unique identified of the category
     *        as reported in the category list
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     * <p>
     * each occurrence will be wrapped in an mr xml tag with three author fields
     * <ul>
     * <li>cats - comma separated list of ids of categories whose descriptor matches this occurrence
     * <li>relation - indicator for AND relationship (not used)
     * <li>role - role this occurrence plays: match, concept, tl
     * </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForCategories(String extractionId,
            List<String> categoryIds,
            int docIndex) throws DataDisplayAPIException;

    /**
     * getDocumentTextForCategories can be used assign a list of descriptors that are part
     * of categories and present in a document.
     * Some of those occurrences may be categorization related.
     * All descriptors related to the given categories will be highlighted
     * 
     * @param extractionId
     *        the extraction to check
     * @param categoryIds
     *        ids of the categories for which occurrences should be marked
     *        the category ids should be the unique identified of the category
     *        as reported in the category list
     * @param docIndex
     *        index of the document within the output.
     * @param highlight
     *        if true descriptors will be wrapped before output
     *        by <mr role="match" cats="(list of categories)"></mr>
     *        If false no highlighting information is included
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - comma separated list of ids of categories whose descriptor matches this occurrence
     *         <li>relation - indicator for AND relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */

    @Deprecated
    String getDocumentTextForCategories(String extractionId,
            List<String> categoryIds,
            int docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * getDocumentTextForCategories can be used assign a list of descriptors that are part
     * of categories and present in a document.
     * Some of those occurrences may be categorization related.
     * All descriptors related to the given categories will be highlighted
     * 
     * @param extractionId
     *        the extraction to check
     * @param categoryIds
     *        ids of the categories for which occurrences should be marked
     *        the category ids should be the unique identified of the category
     *        as reported in the category list
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - comma separated list of ids of categories whose descriptor matches this occurrence
     *         <li>relation - indicator for AND relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForCategories(String extractionId,
            List<String> categoryIds,
            long docIndex) throws DataDisplayAPIException;

    /**
     * getDocumentTextForCategories can be used assign a list of descriptors that are part
     * of categories and present in a document.
     * Some of those occurrences may be categorization related.
     * All descriptors related to the given categories will be highlighted
     * 
     * @param extractionId
     *        the extraction to check
     * @param categoryIds
     *        ids of the categories for which occurrences should be marked
     *        the category ids should be the unique identified of the category
     *        as reported in the category list
     * @param docIndex
     *        index of the document within the output.
     * @param highlight
     *        if true output is marked up with match tags with category attributes
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - comma separated list of ids of categories whose descriptor matches this occurrence
     *         <li>relation - indicator for AND relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForCategories(String extractionId,
            List<String> categoryIds,
            long docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForDescriptors to obtain the text for a document
     * at a given index.
     * <p>
     * The descriptors are parsed
     * and fragments matching fragments of the descriptor are highlighted. A
     * descriptor consisting of one word may match words like babbling,
     * dribbling, etc assuming stemming is enabled. A descriptor consisting of multiple words and a
     * star at the end, e.g. stock exch * may match stock exchange, stock
     * exchanges, stock exchange1, etc. Stemming affect this too.
     * 
     * @param extractionId
     *        the extraction to check
     * @param descriptors
     *        descriptors to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - comma separated list of ids of categories whose descriptor matches this occurrence
     *         <li>relation - indicator for AND relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForDescriptors(String extractionId,
            List<String> descriptors,
            int docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForDescriptors to obtain the text for a document
     * at a given index.
     * <p>
     * The descriptors are parsed
     * and fragments matching fragments of the descriptor are highlighted. A
     * descriptor consisting of one word may match words like babbling,
     * dribbling, etc assuming stemming is enabled. A descriptor consisting of
     * multiple words and a star at the end, e.g. stock exch * may match stock
     * exchange, stock exchanges, stock exchange1, etc. Stemming affect this
     * too.
     * 
     * @param extractionId
     *        the extraction to check
     * @param descriptors
     *        descriptors to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        if true descriptors will be wrapped before output
     *        by <mr role="match" cats="(list of categories)"></mr>
     *        If false no highlighting information is included
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - comma separated list of ids of categories whose descriptor matches this occurrence
     *         <li>relation - indicator for AND relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForDescriptors(String extractionId,
            List<String> descriptors,
            int docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForDescriptors to obtain the text for a document
     * at a given index.
     * <p>
     * The descriptors are parsed
     * and fragments matching fragments of the descriptor are highlighted. A
     * descriptor consisting of one word may match words like babbling,
     * dribbling, etc assuming stemming is enabled. A descriptor consisting of
     * multiple words and a star at the end, e.g. stock exch * may match stock
     * exchange, stock exchanges, stock exchange1, etc. Stemming affect this
     * too.
     * 
     * @param extractionId
     *        the extraction to check
     * @param descriptors
     *        descriptors to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - comma separated list of ids of categories whose descriptor matches this occurrence
     *         <li>relation - indicator for AND relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForDescriptors(String extractionId,
            List<String> descriptors,
            long docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForDescriptors to obtain the text for a document
     * at a given index.
     * <p>
     * The descriptors are parsed
     * and fragments matching fragments of the descriptor are highlighted. A
     * descriptor consisting of one word may match words like babbling,
     * dribbling, etc assuming stemming is enabled. A descriptor consisting of
     * multiple words and a star at the end, e.g. stock exch * may match stock
     * exchange, stock exchanges, stock exchange1, etc. Stemming affect this
     * too.
     * 
     * @param extractionId
     *        the extraction to check
     * @param descriptors
     *        descriptors to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        set to true produces highlighted output
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - comma separated list of ids of categories whose descriptor matches this occurrence
     *         <li>relation - indicator for AND relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForDescriptors(String extractionId,
            List<String> descriptors,
            long docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTerms to obtain the text for a document
     * at a given index.
     * <p>
     * The terms are parsed
     * and fragments matching fragments term are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param terms
     *        terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForTerms(String extractionId,
            List<String> terms,
            int docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTerms to obtain the text for a document
     * at a given index.
     * <p>
     * The terms are parsed
     * and fragments matching fragments term are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param terms
     *        terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        if true terms will be wrapped before output
     *        by <mr role="match" cats="(list of categories)"></mr>
     *        If false no highlighting information is included
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForTerms(String extractionId,
            List<String> terms,
            int docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTerms to obtain the text for a document
     * at a given index.
     * <p>
     * The terms are parsed
     * and fragments matching fragments term are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param terms
     *        terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForTerms(String extractionId,
            List<String> terms,
            long docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTerms to obtain the text for a document
     * at a given index.
     * <p>
     * The terms are parsed
     * and fragments matching fragments term are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param terms
     *        terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        set to true produces highlighted output
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForTerms(String extractionId,
            List<String> terms,
            long docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTLTerms to obtain the text for a document
     * at a given index.
     * <p>
     * The TL terms are parsed
     * and fragments matching fragments term are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param tlTerms
     *        TL terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForTLTerms(String extractionId,
            List<String> tlTerms,
            int docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTLTerms to obtain the text for a document
     * at a given index.
     * <p>
     * The TL terms are parsed
     * and fragments matching fragments term are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param tlTerms
     *        TL terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        if true TL terms will be wrapped before output
     *        by <mr role="match" cats="(list of categories)"></mr>
     *        If false no highlighting information is included
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForTLTerms(String extractionId,
            List<String> tlTerms,
            int docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTLTerms to obtain the text for a document
     * at a given index.
     * <p>
     * The TL terms are parsed
     * and fragments matching fragments term are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param tlTerms
     *        TL terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForTLTerms(String extractionId,
            List<String> tlTerms,
            long docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTLTerms to obtain the text for a document
     * at a given index.
     * <p>
     * The TL terms are parsed
     * and fragments matching fragments term are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param tlTerms
     *        TL terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        set to true produces highlighted output
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForTLTerms(String extractionId,
            List<String> tlTerms,
            long docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTypes to obtain the text for a document
     * at a given index.
     * <p>
     * The types are parsed
     * and matching fragments are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param terms
     *        types to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForTypes(String extractionId,
            List<String> terms,
            int docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTypes to obtain the text for a document
     * at a given index.
     * <p>
     * The types are parsed
     * and matching fragments are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param terms
     *        types to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        if true matches will be wrapped before output
     *        by <mr role="match" cats="(list of categories)"></mr>
     *        If false no highlighting information is included
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForTypes(String extractionId,
            List<String> terms,
            int docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTypes to obtain the text for a document
     * at a given index.
     * <p>
     * The types are parsed
     * and matching fragments are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param terms
     *        types to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForTypes(String extractionId,
            List<String> terms,
            long docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTypes to obtain the text for a document
     * at a given index.
     * <p>
     * The types are parsed
     * and matching fragments are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param terms
     *        types to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        set to true produces highlighted output
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForTypes(String extractionId,
            List<String> terms,
            long docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTLTypes to obtain the text for a document
     * at a given index.
     * <p>
     * The TL Type terms are parsed
     * and matching fragments are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param tlTypes
     *        TL type terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForTLTypes(String extractionId,
            List<String> tlTypes,
            int docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTLTypes to obtain the text for a document
     * at a given index.
     * <p>
     * The TL Type terms are parsed
     * and matching fragments are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param tlTypes
     *        TL type terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        set to true produces highlighted output
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    @Deprecated
    String getDocumentTextForTLTypes(String extractionId,
            List<String> tlTypes,
            int docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTLTypes to obtain the text for a document
     * at a given index.
     * <p>
     * The TL Type terms are parsed
     * and matching fragments are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param tlTypes
     *        TL type terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForTLTypes(String extractionId,
            List<String> tlTypes,
            long docIndex) throws DataDisplayAPIException;

    /**
     * use getDocumentTextForTLTypes to obtain the text for a document
     * at a given index.
     * <p>
     * The TL Type terms are parsed
     * and matching fragments are highlighted.
     * 
     * @param extractionId
     *        the extraction to check
     * @param tlTypes
     *        TL type terms to be highlighted
     * @param docIndex
     *        index of the document within the output.
     *        The index is positive and starts from 1
     * @param highlight
     *        set to true produces highlighted output
     * @return the text of the document for a given index
     *         <p>
     *         each occurrence will be wrapped in an mr xml tag with three author fields
     *         <ul>
     *         <li>cats - empty list of categories
     *         <li>relation - indicator for OR relationship (not used)
     *         <li>role - role this occurrence plays: match, concept, tl
     *         </ul>
     * @throws DataDisplayAPIException
     *         if an error happens
     */
    String getDocumentTextForTLTypes(String extractionId,
            List<String> tlTypes,
            long docIndex, boolean highlight) throws DataDisplayAPIException;

    /**
     * return a list of term info objects visible in the document
     * 
     * @param extractionId
     *        extraction id for which query is to be executed
     * @param docIndex
     *        position of the document in the stream of ids, caller needs to keep track
     * @return a list of term info objects visible in the document
     * @throws DataDisplayAPIException
     *         exception thrown on internal error
     */
    @Deprecated
    List<TermInfo> getConceptsInDoc(String extractionId, int docIndex) throws DataDisplayAPIException;

    /**
     * return a list of term info objects visible in the document
     * 
     * @param extractionId
     *        extraction id for which query is to be executed
     * @param docIndex
     *        position of the document in the stream of ids, caller needs to keep track
     * @return a list of term info objects visible in the document
     * @throws DataDisplayAPIException
     *         exception thrown on internal error
     */
    List<TermInfo> getConceptsInDoc(String extractionId, long docIndex) throws DataDisplayAPIException;

    /**
     * return a list of tla info objects visible in the document
     * 
     * @param extractionId
     *        extraction id for which query is to be executed
     * @param docIndex
     *        position of the document in the stream of ids, caller needs to keep track
     * @return a list of tla info objects visible in the document
     * @throws DataDisplayAPIException
     *         exception thrown on internal error
     */
    @Deprecated
    List<TLAInfo> getTLsInDoc(String extractionId, int docIndex) throws DataDisplayAPIException;

    /**
     * return a list of tla info objects visible in the document
     * 
     * @param extractionId
     *        extraction id for which query is to be executed
     * @param docIndex
     *        position of the document in the stream of ids, caller needs to keep track
     * @return a list of tla info objects visible in the document
     * @throws DataDisplayAPIException
     *         exception thrown on internal error
     */
    List<TLAInfo> getTLsInDoc(String extractionId, long docIndex) throws DataDisplayAPIException;

    /**
     * flag a document as interesting.
     * 
     * @param extractionId
     *        extraction id for which query is to be executed
     * @param docid
     *        document id to flag
     * @param flg
     *        string containing information for use by client
     * @throws DataDisplayAPIException
     *         exception thrown on internal error
     */
    void markDocument(String extractionId, String docid, String flg) throws DataDisplayAPIException;

    /**
     * flag the documents in a list as interesting.
     * 
     * @param extractionId
     *        extraction Id to use
     * @param docid
     *        list of id's of document to flag
     * @param flg
     *        string containing information for use by client
     * @throws DataDisplayAPIException
     *         exception thrown on internal error
     */
    void markDocuments(String extractionId, List<String> docid, String flg) throws DataDisplayAPIException;

    /**
     * clear all flags
     * 
     * @param extractionId
     *        extraction to use
     * @throws DataDisplayAPIException
     *         exception thrown on internal error
     */

    void clearFlags(String extractionId) throws DataDisplayAPIException;
}

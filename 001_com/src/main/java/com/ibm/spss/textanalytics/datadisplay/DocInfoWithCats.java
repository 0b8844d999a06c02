package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.JSONable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A specialization of the docinfo bringing back category information
 * 
 * class is mutable
 * 
 */
public class DocInfoWithCats extends DocInfo {

    public static final Comparator<DocInfoWithCats> BY_NB_CATS_ASCENDING = new BY_NB_CATS();

    public static final Comparator<DocInfoWithCats> BY_NB_CATS_DESCENDING = Collections.reverseOrder(new BY_NB_CATS());

    static class BY_NB_CATS implements Comparator<DocInfoWithCats> {

        /**
         * default asc sort on num categories, paths and finally passed docids
         */
        public int compare(DocInfoWithCats o1, DocInfoWithCats o2) {
            final int size1 = o1.getMatchedCategoryIds() == null ? 0 : o1.getMatchedCategoryIds().size();
            final int size2 = o2.getMatchedCategoryIds() == null ? 0 : o2.getMatchedCategoryIds().size();
            int cmp = size1 < size2 ? -1 : size1 == size2 ? 0 : 1;
            if (cmp != 0) {
                return cmp;
            }
            final String paths1 = o1.getMatchedCategoryPaths() == null ? "" : o1.getMatchedCategoryPaths().toString();
            final String paths2 = o2.getMatchedCategoryPaths() == null ? "" : o2.getMatchedCategoryPaths().toString();
            cmp = paths1.compareTo(paths2);
            if (cmp != 0) {
                return cmp;
            }
            return o1.getDocId().compareTo(o2.getDocId());
        }

    }

    private List<String> matchedCategoryIds = null;
    private List<String> matchedCategoryPaths = null;
    private List<String> matchedCategoryForceFlags = null;
    private List<Integer> descriptorSyntaxStatusCodes = null;
    private List<Integer> descriptorSyntaxErrorOffsets = null;
    private List<String> descriptorSyntaxErrorMessages = null;
    private String relevance = "-";
    private String relevantCategoryId = "";

    /**
     * create an empty DocInfoWithCats
     */
    public DocInfoWithCats() {
        super();
    }

    /**
     * retrieve a DocInfoWithCats from the corresponding json object
     * 
     * @param obj
     *        contains DocInfoWithCats serialized as json object
     */
    public DocInfoWithCats(JSONObject obj) {
        super(obj);

        JSONArray matchingCatIds = (JSONArray) obj.get("matchedCategoryIds");
        if (matchingCatIds != null) {
            for (Object matchingCatId : matchingCatIds) {
                if (matchingCatId != null) {
                    this.addMatchedCategoryId((String) matchingCatId);
                }
            }
        }

        JSONArray matchedCategoryPaths = (JSONArray) obj.get("matchedCategoryPaths");
        if (matchedCategoryPaths != null) {
            for (Object matchedCatPath : matchedCategoryPaths) {
                if (matchedCatPath != null) {
                    this.addMatchedCategoryPath((String) matchedCatPath);
                }
            }
        }

        JSONArray matchedCategoryForceFlags = (JSONArray) obj.get("matchedCategoryForceFlags");
        if (matchedCategoryForceFlags != null) {
            for (Object matchedCatForceFlag : matchedCategoryForceFlags) {
                if (matchedCatForceFlag != null) {
                    this.addMatchedCategoryForceFlag((String) matchedCatForceFlag);
                }
            }
        }

        JSONArray descriptorSyntaxStatusCodesArray = (JSONArray) obj.get("descriptorSyntaxStatusCodes");
        if (descriptorSyntaxStatusCodesArray != null) {
            for (Object descriptorSyntaxStatusCode : descriptorSyntaxStatusCodesArray) {
                if (descriptorSyntaxStatusCode != null) {
                    this.addDescriptorSyntaxStatusCode(((Long) descriptorSyntaxStatusCode).intValue());
                }
            }
        }
        JSONArray descriptorSyntaxErrorOffsetsArray = (JSONArray) obj.get("descriptorSyntaxErrorOffsets");
        if (descriptorSyntaxErrorOffsetsArray != null) {
            for (Object offset : descriptorSyntaxErrorOffsetsArray) {
                if (offset != null) {
                    this.addDescriptorSyntaxErrorOffset(((Long) offset).intValue());
                }
            }
        }
        JSONArray descriptorSyntaxErrorMessagesArray = (JSONArray) obj.get("descriptorSyntaxErrorMessages");
        if (descriptorSyntaxErrorMessagesArray != null) {
            for (Object message : descriptorSyntaxErrorMessagesArray) {
                if (message != null) {
                    this.addDescriptorSyntaxErrorMessage((String) message);
                }
            }
        }

        Object val = obj.get("relevance");
        if (val != null) {
            this.relevance = (String) val;
        }
        val = obj.get("relevantCategoryId");
        if (val != null) {
            this.relevantCategoryId = (String) val;
        }
    }

    /**
     * construct a DocInfoWithCats
     * 
     * @param rank
     *        rank of document
     * @param docid
     *        UUID of document
     * @param userDocid
     *        user ID of document
     * @param snippet
     *        best snippet within document
     */
    public DocInfoWithCats(int rank, String docid, String userDocid, String snippet) {
        super(rank, docid, userDocid, snippet);
    }

    /**
     * construct a DocInfoWithCats from a base docinfo object
     * 
     * @param docInfo
     *        source data to initialize from
     */
    public DocInfoWithCats(DocInfo docInfo) {
        super(docInfo.getRank(), docInfo.getDocid(), docInfo.getUserDocid(), docInfo.getBesthl());
        setDocumentFlag(docInfo.getDocumentFlag());
    }

    /**
     * return doc id
     * 
     * @return doc id
     */
    public String getDocId() {
        return docid;
    }

    /**
     * return snippet
     * 
     * @return snippet
     */
    public String getSnippet() {
        return besthl;
    }

    /**
     * return list of matched category ids for this object
     * 
     * @return list of matched category ids for this object
     */
    public List<String> getMatchedCategoryIds() {
        return matchedCategoryIds;
    }

    /**
     * return list of matched category paths for this object
     * 
     * @return list of matched category paths for this object
     */
    public List<String> getMatchedCategoryPaths() {
        return matchedCategoryPaths;
    }

    /**
     * return the matched category path at a given index
     * 
     * @param i
     *        index at which to return matched category path at
     * @return the matched category path at a given index
     */
    public String getMatchedCategoryPath(int i) {
        return matchedCategoryPaths.get(i);
    }

    /**
     * return list of matched category force flags for this object
     * 
     * @return list of matched category force flags for this object
     */
    public List<String> getMatchedCategoryForceFlags() {
        return matchedCategoryForceFlags;
    }

    /**
     * return the matched category force flag at a given index
     * 
     * @param i
     *        index at which to return matched category force flag at
     * @return the matched category force flag at a given index
     */
    public String getMatchedCategoryForceFlag(int i) {
        return matchedCategoryForceFlags.get(i);
    }

    /**
     * return the matched category id at a given index
     * 
     * @param i
     *        index at which to return matched category id
     * @return the matched category id at a given index
     */
    public String getMatchedCategoryId(int i) {
        return matchedCategoryIds.get(i);
    }

    /**
     * add a matched category id to this object
     * 
     * @param matchedCatId
     *        matched category id to add
     * @return always true
     */
    public boolean addMatchedCategoryId(String matchedCatId) {
        if (this.matchedCategoryIds == null) {
            this.matchedCategoryIds = new ArrayList<String>();
        }
        return this.matchedCategoryIds.add(matchedCatId);
    }

    /**
     * add a matched category force flag to this object
     * 
     * @param flag
     *        flag to add
     * @return always true
     */
    public boolean addMatchedCategoryForceFlag(String flag) {
        if (this.matchedCategoryForceFlags == null) {
            this.matchedCategoryForceFlags = new ArrayList<String>();
        }
        return this.matchedCategoryForceFlags.add(flag);
    }

    /**
     * set list of matched category ids for this object
     * 
     * @param matchedCategoryIds
     *        applicable category ids
     */
    public void setMatchedCategoryIds(List<String> matchedCategoryIds) {
        this.matchedCategoryIds = matchedCategoryIds;
    }

    /**
     * set list of matched category paths for this object
     * 
     * @param matchedCategoryPaths
     *        applicable category paths
     */
    public void setMatchedCategoryPaths(List<String> matchedCategoryPaths) {
        this.matchedCategoryPaths = matchedCategoryPaths;
    }

    /**
     * add a matched category path to this object
     * 
     * @param matchedCatPath
     *        matched category path to add
     * @return always true
     */
    public boolean addMatchedCategoryPath(String matchedCatPath) {
        if (this.matchedCategoryPaths == null) {
            this.matchedCategoryPaths = new ArrayList<String>();
        }
        return this.matchedCategoryPaths.add(matchedCatPath);
    }

    /**
     * set snippet
     * 
     * @param snippet
     *        to set
     */
    public void setSnippet(String snippet) {
        besthl = snippet;
    }

    /**
     * return relevance value
     * 
     * @return relevance value
     */
    public String getRelevance() {
        return relevance;
    }

    /**
     * set relevance
     * 
     * @param relevance
     *        to set
     */
    public void setRelevance(String relevance) {
        this.relevance = relevance;
    }

    /**
     * return relevant category id
     * 
     * @return relevant category id
     */
    public String getRelevantCategoryId() {
        return relevantCategoryId;
    }

    /**
     * set relevant category id
     * 
     * @param relevantCategoryId
     *        relevant category id to set
     */
    public void setRelevantCategoryId(String relevantCategoryId) {
        this.relevantCategoryId = relevantCategoryId;
    }

    /**
     * return list of offsets of Lucene query syntax errors 
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check
     * @return list of offsets of Lucene query syntax errors
     */
    public List<Integer> getDescriptorSyntaxErrorOffsets() {
        return descriptorSyntaxErrorOffsets;
    }
    /**
     * set list of offsets of Lucene query syntax errors
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check
     * @param descriptorSyntaxErrorOffsets
     */
    public void setDescriptorSyntaxErrorOffsets(List<Integer> descriptorSyntaxErrorOffsets) {
        this.descriptorSyntaxErrorOffsets = descriptorSyntaxErrorOffsets;
    }

    /**
     * return list of status codes for Lucene query syntax checker
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check
     * @return list of status codes for Lucene query syntax checker
     */
    public List<Integer> getDescriptorSyntaxStatusCodes() {
        return descriptorSyntaxStatusCodes;
    }

    /**
     * return list of error messages returned from Lucene query syntax checker
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check 
     * @return list of error messages returned from Lucene query syntax checker
     */
    public List<String> getDescriptorSyntaxErrorMessages() {
        return descriptorSyntaxErrorMessages;
    }

    /**
     * set list of error messages returned from Lucene query syntax checker
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check  
     * @param descriptorSyntaxErrorMessages
     */
    public void setDescriptorSyntaxErrorMessages(List<String> descriptorSyntaxErrorMessages) {
        this.descriptorSyntaxErrorMessages = descriptorSyntaxErrorMessages;
    }
    /**
     * set list of Lucene query syntax checker status codes
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check 
     * @param descriptorSyntaxStatusCodes
     */
    public void setDescriptorSyntaxStatusCodes(List<Integer> descriptorSyntaxStatusCodes) {
        this.descriptorSyntaxStatusCodes = descriptorSyntaxStatusCodes;
    }

    /**
     * add a status code for the Lucene query syntax checker
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check 
     * @param code
     * @return boolean
     */
    public boolean addDescriptorSyntaxStatusCode(Integer code) {
        if (descriptorSyntaxStatusCodes == null) {
            descriptorSyntaxStatusCodes = new ArrayList<Integer>();
        }
        return descriptorSyntaxStatusCodes.add(code);
    }
    /**
     * add an offset for the Lucene query syntax checker
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check  
     * @param offset
     * @return boolean
     */
    public boolean addDescriptorSyntaxErrorOffset(Integer offset) {
        if (descriptorSyntaxErrorOffsets == null) {
            descriptorSyntaxErrorOffsets = new ArrayList<Integer>();
        }
        return descriptorSyntaxErrorOffsets.add(offset);
    }
    /**
     * add an error message for the Lucene query syntax checker
     * Note: set checkDescriptorSyntax in DataDisplayConfig to true 
     * if you want to enable this check 
     * @param message
     * @return boolean
     */
    public boolean addDescriptorSyntaxErrorMessage(String message) {
        if (descriptorSyntaxErrorMessages == null) {
            descriptorSyntaxErrorMessages = new ArrayList<String>();
        }
        return descriptorSyntaxErrorMessages.add(message);
    }
    /**
     * restore a DocInfoWithCats from a corresponding JSONable
     * 
     * @param json
     *        JSON data
     * @return corresponding DocInfoWithCats
     */
    @Override
    public JSONable fromJSON(Object json) {
        return new DocInfoWithCats((JSONObject) json);
    }

    /**
     * serialize object to JSON format
     */
    @Override
    public String toJSON() {
        return super.toJSON();
    }

    /**
     * serialize object to JSON object
     */
    @Override
    public Object toJSONObject() {
        JSONObject json = (JSONObject) super.toJSONObject();

        JSONArray matchedCatIds = new JSONArray();
        json.put("matchedCategoryIds", matchedCatIds);
        if (matchedCategoryIds != null) {
            for (String catId : matchedCategoryIds) {
                if (catId != null) {
                    matchedCatIds.add(catId);
                }
            }
        }

        JSONArray matchedCatPaths = new JSONArray();
        json.put("matchedCategoryPaths", matchedCatPaths);
        if (matchedCategoryPaths != null) {
            for (String catPath : matchedCategoryPaths) {
                if (catPath != null) {
                    matchedCatPaths.add(catPath);
                }
            }
        }

        JSONArray matchedCatForceFlags = new JSONArray();
        json.put("matchedCategoryForceFlags", matchedCatForceFlags);
        if (matchedCategoryForceFlags != null) {
            for (String forceFlag : matchedCategoryForceFlags) {
                matchedCatForceFlags.add(forceFlag);
            }
        }
        JSONArray descriptorSyntaxStatusCodeArray = new JSONArray();
        json.put("descriptorSyntaxStatusCodes", descriptorSyntaxStatusCodeArray);
        if (descriptorSyntaxStatusCodes != null) {
            for (Integer statusCode : descriptorSyntaxStatusCodes) {
                descriptorSyntaxStatusCodeArray.add(statusCode);
            }
        }
        JSONArray descriptorSyntaxErrorOffsetsArray = new JSONArray();
        json.put("descriptorSyntaxErrorOffsets", descriptorSyntaxErrorOffsetsArray);
        if (descriptorSyntaxErrorOffsets != null) {
            for (Integer offset : descriptorSyntaxErrorOffsets) {
                descriptorSyntaxErrorOffsetsArray.add(offset);
            }
        }
        JSONArray descriptorSyntaxErrorMessagesArray = new JSONArray();
        json.put("descriptorSyntaxErrorMessages", descriptorSyntaxErrorMessagesArray);
        if (descriptorSyntaxErrorMessages != null) {
            for (String message : descriptorSyntaxErrorMessages) {
                descriptorSyntaxErrorMessagesArray.add(message);
            }
        }
        json.put("relevance", this.relevance);
        json.put("relevantCategoryId", this.relevantCategoryId);

        return json;
    }

    /**
     * Return hash code. comparison based on docid
     * 
     * @return hash code
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((docid == null) ? 0 : docid.hashCode());
        return result;
    }

    /**
     * Compare equality. comparison based on docid
     * 
     * @param obj
     *        object to compare with
     * @return true if objects are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DocInfoWithCats other = (DocInfoWithCats) obj;
        if (docid == null) {
            if (other.docid != null) {
                return false;
            }
        } else if (!docid.equals(other.docid)) {
            return false;
        }
        return true;
    }

    /**
     * return string representation of object for debug purposes
     * 
     * @return string representation of object for debug purposes
     */
    @Override
    public String toString() {
        return "DocInfoWithCats [matchedCategoryIds=" + matchedCategoryIds + ", matchedCategoryPaths=" + matchedCategoryPaths
                + ", matchedCategoryForceFlags=" + matchedCategoryForceFlags + ", relevance=" + relevance + ", relevantCategoryId="
                + relevantCategoryId + ", rank=" + rank + ", docid=" + docid + ", userDocid=" + userDocid + ", besthl=" + besthl
                + ", documentFlag=" + documentFlag + "]";
    }

}

/*
 * Holds one category tree as a serialized string, with the top term and type it belongs to and an
 * integer descriptor count. The link-based constructor copies a HAS_CAT link into these fields:
 * the source term and type become the top term and type, the target term becomes the tree, and the
 * integer value becomes the count. The tree is parsed only when toCategoryInfo calls
 * CategoryInfo.deserialize.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.io.IOException;

/**
 *   
 * serialized category tree with its top term
 */
public class SerializedCategory {
    
    String topTerm = null ;
	String topTermType = null ;
    String serializedCategoryTree = null;
    /**
     * Stays -1 until a constructor or setter supplies a count.
     */
    int nbDescriptorsR = -1 ;

    public SerializedCategory(String topTerm, String topTermType, int nbDescriptorsR, String serializedCategoryTree) {
        this.topTerm = topTerm;
        this.topTermType = topTermType;
        this.serializedCategoryTree = serializedCategoryTree;
        this.nbDescriptorsR = nbDescriptorsR;
    }
    
    public SerializedCategory(LinkInfo linkInfo) {
        // The link type is checked only when assertions are enabled; without them, a link of any
        // type is copied the same way.
        assert linkInfo.getLinkType() == LinkType.HAS_CAT ;
        this.topTerm = linkInfo.getSourceTerm();
        this.topTermType = linkInfo.getSourceType();
        this.serializedCategoryTree = linkInfo.getTargetTerm();
        this.nbDescriptorsR = linkInfo.getiValue() ;
    }
    
    public String getTopTerm() {
        return topTerm;
    }

    public void setTopTerm(String topTerm) {
        this.topTerm = topTerm;
    }

    public String getTopTermType() {
        return topTermType;
    }

    public void setTopTermType(String topTermType) {
        this.topTermType = topTermType;
    }

    public String getSerializedCategoryTree() {
        return serializedCategoryTree;
    }

    public void setSerializedCategoryTree(String serializedCategoryTree) {
        this.serializedCategoryTree = serializedCategoryTree;
    }

    public int getNbDescriptorsR() {
        return nbDescriptorsR;
    }

    public void setNbDescriptorsR(int nbDescriptorsR) {
        this.nbDescriptorsR = nbDescriptorsR;
    }
    
    public CategoryInfo toCategoryInfo() throws IOException, DescriptorParseException { 
        return CategoryInfo.deserialize(serializedCategoryTree);
    }
    
    /**
     * Works from the tree string alone, with no instance needed. Both forms pass the IOException
     * and DescriptorParseException from deserialize up to the caller uncaught.
     */
    public static CategoryInfo toCategoryInfo(String serializedCategoryTree) throws IOException, DescriptorParseException { 
        return CategoryInfo.deserialize(serializedCategoryTree);
    }

}

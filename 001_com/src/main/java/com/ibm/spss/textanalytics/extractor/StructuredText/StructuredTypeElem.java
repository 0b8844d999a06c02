/*
 * Describes a typed span of text: its surface form, its type name, and two position pairs, one in
 * the source text and one in the cleansed text. The constructor supplies all six values at once,
 * and each can be changed later through its own setter. The two pairs are stored independently, so
 * nothing keeps them in step when one of them is changed.
 */
package com.ibm.spss.textanalytics.extractor.StructuredText;

public class StructuredTypeElem{
    
    // a StructuredTypeElem represents a typed range (for discovered types)
    // Its positions (start, end) are given in both the source text coordinates and the CleansedText coordinates

    private  String form;
    private int start;
    private int end;
   
    /**
     * Each argument is stored directly in its field. Nothing checks that start is at most end, or
     * that the cleansed pair relates to the source pair.
     */
    public StructuredTypeElem(String form, String typeName, int start, int end, int cleansedStart, int cleansedEnd){
        this.form=form;
        this.typeName=typeName;
        this.start=start;
        this.end=end;
        this.cleansedStart=cleansedStart;
        this.cleansedEnd=cleansedEnd;
    }
    public String getForm() {
        return form;
    }
    public void setForm(String form) {
        this.form = form;
    }
    public int getStart() {
        return start;
    }
    public void setStart(int start) {
        this.start = start;
    }
    public int getEnd() {
        return end;
    }
    public void setEnd(int end) {
        this.end = end;
    }
    
    /**
     * It is declared among the methods, but the constructor assigns it like the other fields, so
     * its position in the class body makes no difference.
     */
    private String typeName;
    
    public void setTypeName(String typeName) {
        this.typeName=typeName;
    }
    public String getTypeName() {
        return this.typeName;
    }
    public int getCleansedStart() {
        return cleansedStart;
    }
    
    public void setCleansedStart(int cleansedStart) {
        this.cleansedStart = cleansedStart;
    }
    
    public int getCleansedEnd() {
        return cleansedEnd;
    }
    
    public void setCleansedEnd(int cleansedEnd) {
        this.cleansedEnd = cleansedEnd;
    }
    /**
     * Set only by the constructor or by setCleansedStart and setCleansedEnd. These positions index
     * the cleansed text, so they can differ from start and end for the same span.
     */
    private int cleansedStart;
    private int cleansedEnd;
    @Override
    public String toString() {
        return "StructuredTypeElem [form=" + form + ", start=" + start + ", end=" + end + ", typeName=" + typeName
                + ", cleansedStart=" + cleansedStart + ", cleansedEnd=" + cleansedEnd + "]";
    }
    
   
 }

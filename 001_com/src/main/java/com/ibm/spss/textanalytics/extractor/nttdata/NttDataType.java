/*
 * Holds the settings of one extraction type (numeric id, display name, semicolon-separated
 * part-of-speech codes, sensibility, estimation and annotation strings, and an emotion flag) as a
 * mutable bean. Each instance also owns its own SuffixToSensoPosConverter, created in the
 * constructor, which the XML reader fills and NttDataTypes queries.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

public class NttDataType {

    private int typeid;
    /**
     * The XML reader sets this to true for every type it builds.
     */
    private boolean isSelected;
    private int color;
    private String name;
    /**
     * Semicolon-separated codes such as "1;2"; NttDataTypes indexes the type under each code, and
     * a null or empty value makes the type the default one.
     */
    private String poses;
    private String sensibility;
    private String estimation;
    private String annotation;
    /**
     * Set to true by the XML reader when the enclosing types element has the role "emotion".
     */
    private boolean isSense;

    /**
     * Root of this type's suffix tree; the reader grows it from nested term and kana elements, and
     * NttDataTypes.getSenzoPosFromName reads it.
     */
    private SuffixToSensoPosConverter converter;

    public NttDataType() {
        super();
        // A fresh converter per instance keeps suffix trees of different types apart.
        converter = new SuffixToSensoPosConverter();
    }

    public int getTypeid() {
        return this.typeid;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPoses() {
        return this.poses;
    }

    public void setPoses(String poses) {
        this.poses = poses;
    }

    public String getSensibility() {
        return this.sensibility;
    }

    public void setSensibility(String sensibility) {
        this.sensibility = sensibility;
    }

    public String getEstimation() {
        return this.estimation;
    }

    public void setEstimation(String estimation) {
        this.estimation = estimation;
    }

    public String getAnnotation() {
        return this.annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public boolean isSense() {
        return this.isSense;
    }

    public void setSense(boolean isSense) {
        this.isSense = isSense;
    }

    public SuffixToSensoPosConverter getConverter() {
        return this.converter;
    }

    public void setConverter(SuffixToSensoPosConverter converter) {
        this.converter = converter;
    }

    @Override
    public String toString() {
        // The converter is rendered through its own toString.
        return "NttDataType [typeid=" + this.typeid + ", isSelected=" + this.isSelected + ", color=" + this.color + ", name=" + this.name
                + ", poses=" + this.poses + ", sensibility=" + this.sensibility + ", estimation=" + this.estimation + ", annotation="
                + this.annotation + ", isSense=" + this.isSense + ", converter=" + this.converter + "]";
    }

}

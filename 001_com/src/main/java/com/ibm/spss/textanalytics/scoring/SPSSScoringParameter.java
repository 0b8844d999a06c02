package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class manage the various scoring options:
 * 1) Scoring must be saved as Fields or Records
 * 2) Flags or Counts must be used for Fields
 * 3) Field names must be prefixed or suffixed
 * 4) All those scoring options can be saved in a properties file with
 * name scoring.properties
 */
public class SPSSScoringParameter {
    
    /*
        scoring.properties example file:
        ===============================
        interactive=false
        language=en
        model_type=Concept
        scoring_mode=Fields
        add_as=Prefix
        true_value=T
        false_value=F
        category_codes=NotUsed
        category_path=Full
        excluded_subcategories_descriptors=RollUpToParent
        field_values=Flags
        extension_category=Category_
        extension_concept=Concept_
        fix_punctuation=true
        score_only_lowest_level_category=true
        debug_on=false
        selected_categories=Email,Address,National ID,Bank Details,Plate Details
        
        #documentation of all options:
        ===============================
        #interactive => can be true or false
        #language => language code ("en", "fr"...)
        #model_type => Concept, Categories
        #scoring_mode => Fields, Records
        #true_value => Textual value (maybe "yes", "true"...)
        #false_value => Textual value (maybe "no", "false"...)
        #add_as => Prefix, Suffix
        #field_values => Flags, Counts
        #extension_concept => "Concept_", "ScoreConcept"...
        #extension_category => "Category_", "ScoreCategory"...
        #score_only_lowest_level_category => can be true or false
        #fix_punctuation => can be true or false
        #debug_on => can be true or false
        #category_codes => NotUsed, FieldNameExtension, PrefixToCategoryName (default: NotUsed)
                                              PrefixToCategoryName => must also give the code of each selected category
        #category_path => Full, Abbreviated, BottomLevel (default: Full)
        #excluded_subcategories_descriptors => Ignore, RollUpToParent (default: Ignore)
        #selected_categories => scored categories: empty means all categories (no categories filter)
                                               :: characters as separation between code and category name (code::category)
    */
    public static final String SCORING_PROPERTIES_FILE = "scoring.properties";
    
    /**
     * Values read from the file are compared with these by compareTo, so they must match exactly,
     * including case.
     */
    public String MODEL_TYPE_CONCEPT    = "Concept";
    public String MODEL_TYPE_CATEGORIES = "Categories";
    public String SCORING_MODE_FIELDS   = "Fields";
    public String SCORING_MODE_RECORDS  = "Records";
    public String FIELD_VALUES_FLAGS    = "Flags";
    public String FIELD_VALUES_COUNTS   = "Counts";
    public String ADD_AS_PREFIX         = "Prefix";
    public String ADD_AS_SUFFIX         = "Suffix";
    
    public String CATEGORY_CODES_NOT_USED                   = "NotUsed";
    public String CATEGORY_CODES_FIELD_NAME_EXTENSION       = "FieldNameExtension";
    public String CATEGORY_CODES_PREFIX_TO_CATEGORY_NAME    = "PrefixToCategoryName";
    
    public String CATEGORY_PATH_FULL            = "Full";
    public String CATEGORY_PATH_ABBREVIATED     = "Abbreviated";
    public String CATEGORY_PATH_BOTTOM_LEVEL    = "BottomLevel";
    
    public String EXCLUDED_SUBCATEGORIES_DESCRIPTORS_IGNORE           = "Ignore";
    public String EXCLUDED_SUBCATEGORIES_DESCRIPTORS_ROLLUP_TO_PARENT = "RollUpToParent";
    
    //parameters that are saved into scoring.properties file
    private String language;
    private boolean bInteractiveScoring;
    private String modelType;
    private String scoringMode;
    private String fieldValues;
    private String trueValue;
    private String falseValue;
    private String concept_fieldNameExtension;
    private String category_fieldNameExtension;
    private String addAs;
    private boolean fixPunctuation;
    private boolean scoreOnlyLowestLevelCategory;
    private boolean debugOn;
    private String categoryCodes;
    private String categoryPath;
    private String excludedSubcategoriesDescriptors;
    
    private HashMap<String, String> selectedCategoriesCodes;
    
    //textual unity and paragraph size limits
    private String textualUnity;
    private int minCharInParagraph;
    private int maxCharInParagraph;
    
    //two constructors
    /**
     * Constructor
     */
    public SPSSScoringParameter() {
        language                        = "en";
        bInteractiveScoring             = false;
        modelType                       = MODEL_TYPE_CONCEPT;
        scoringMode                     = SCORING_MODE_FIELDS;
        fieldValues                     = FIELD_VALUES_FLAGS;
        falseValue                      = "F";
        trueValue                       = "T";
        concept_fieldNameExtension      = "Concept_";
        category_fieldNameExtension     = "Category_";
        addAs                           = ADD_AS_PREFIX;
        fixPunctuation                  = true;
        scoreOnlyLowestLevelCategory    = true;
        debugOn                         = false;
        categoryCodes                   = CATEGORY_CODES_NOT_USED;
        categoryPath                    = CATEGORY_PATH_FULL;
        excludedSubcategoriesDescriptors= EXCLUDED_SUBCATEGORIES_DESCRIPTORS_IGNORE;
        
        // null means no category filter. Only setSelectedCategories creates the map.
        selectedCategoriesCodes         = null;
        
        // "1" is not paragraph mode; isParagraphMode is true only for exactly "0".
        textualUnity = "1";
        minCharInParagraph = 1;
        maxCharInParagraph = 300;
    }

    /**
     * Load parameters from file
     *
     * @param inifilepath Path of the properties file.
     */
    public SPSSScoringParameter(String inifilepath) {    
        // Starts from the defaults, so keys that are absent from the file keep their default
        // values.
        this();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inifilepath), "UTF8") );
            String nextLine= null;
            while((nextLine = br.readLine()) != null){
                // Only lines whose first character is "#" count as comments. An indented "#" line
                // still goes through the split.
                if(nextLine.startsWith("#"))
                    continue;
                // Only lines with exactly one "=" and a non-empty value are applied. String.split
                // drops trailing empty parts, so "key=" yields one part and is skipped. A value
                // that contains "=" yields three parts, and the whole line is skipped.
                String [] values = nextLine.split("=");
                if(values.length == 2){
                    String key = values[0].trim();
                    String entry = values[1].trim();
                    setKeyEntry(key, entry);
                }
               
            }
            
        } catch (FileNotFoundException e) {
            // A missing or unreadable file leaves the defaults from this() in place, and the
            // constructor still returns normally.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }//end constructor
    
    /**
     * Keys match case-insensitively, but values are stored as given, and the is... tests compare
     * them case-sensitively. So "model_type=concept" makes both isConceptModel and isCategoryModel
     * return false. Boolean options become true only for "true" in any case; anything else sets
     * false. para_min and para_max go through Integer.parseInt, whose NumberFormatException is not
     * caught here or in the file constructor. Unknown keys are ignored.
     */
    public void setKeyEntry(String key, String entry){
        
        if(key.compareToIgnoreCase("interactive") == 0)
            setInteractiveScoring(entry.compareToIgnoreCase("true") == 0);
        else if(key.compareToIgnoreCase("language") == 0)
            setLanguage(entry);
        else if(key.compareToIgnoreCase("model_type") == 0)
            setModelType(entry);
        else if(key.compareToIgnoreCase("scoring_mode") == 0)
            setScoringMode(entry);
        else if(key.compareToIgnoreCase("add_as") == 0)
            setAddAs(entry);
        else if(key.compareToIgnoreCase("true_value") == 0)
            setTrueValue(entry);
        else if(key.compareToIgnoreCase("false_value") == 0)
            setFalseValue(entry);
        else if(key.compareToIgnoreCase("category_codes") == 0)
            setCategoryCodes(entry);
        else if(key.compareToIgnoreCase("category_path") == 0)
            setCategoryPath(entry);
        else if(key.compareToIgnoreCase("excluded_subcategories_descriptors") == 0)
            setExcludedSubcategoriesDescriptors(entry);
        else if(key.compareToIgnoreCase("field_values") == 0)
            setFieldValues(entry);
        else if(key.compareToIgnoreCase("extension_category") == 0)
            setCategoryFieldNameExtension(entry);
        else if(key.compareToIgnoreCase("extension_concept") == 0)
            setConceptFieldNameExtension(entry);
        else if(key.compareToIgnoreCase("fix_punctuation") == 0)
            setFixPunctuation(entry.compareToIgnoreCase("true") == 0);        
        else if(key.compareToIgnoreCase("score_only_lowest_level_category") == 0)
            setScoreOnlyLowestLevelCategory(entry.compareToIgnoreCase("true") == 0);
        else if(key.compareToIgnoreCase("debug_on") == 0)
            setDebug(entry.compareToIgnoreCase("true") == 0);
        else if(key.compareToIgnoreCase("selected_categories") == 0)
            setSelectedCategories(entry);
        else if(key.compareToIgnoreCase("unity") == 0 || key.compareToIgnoreCase("textual_unity") == 0)
            setTextualUnity(entry);
        else if(key.compareToIgnoreCase("para_min") == 0)
            setMinCharInParagraph(Integer.parseInt(entry));
        else if(key.compareToIgnoreCase("para_max") == 0)
            setMaxCharInParagraph(Integer.parseInt(entry));
                
    }   

    /**
     * Save this parameterization in a file.
     * Create "scoring.properties" file.
     * 
     * @param pathname  Folder where properties file is saved.
     */
    public void save(String pathname) {
        try {
            // The file is always named scoring.properties inside the given folder, and an existing
            // file is overwritten. The keys written are names that setKeyEntry accepts, so a saved
            // file can be loaded back. Textual unity and paragraph limits are not written, so a
            // reloaded file gets their defaults.
            String filename = pathname + "/"+SCORING_PROPERTIES_FILE;
            File propertiesFile = new File(filename);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(propertiesFile), "UTF8"));
            
            //save here in the file
            writer.write("interactive="          + (isInteractiveScoring()?"true":"false")              + "\n");
            writer.write("language="             + getLanguage()                                        + "\n");
            writer.write("model_type="           + getModelType()                                       + "\n");
            writer.write("scoring_mode="         + getScoringMode()                                     + "\n");
            writer.write("add_as="               + getAddAs()                                           + "\n");
            writer.write("true_value="           + getTrueValue()                                       + "\n");
            writer.write("false_value="          + getFalseValue()                                      + "\n");
            writer.write("category_codes="       + getCategoryCodes()                                   + "\n");
            writer.write("category_path="        + getCategoryPath()                                    + "\n");
            writer.write("excluded_subcategories_descriptors="
                                                 + getExcludedSubcategoriesDescriptors()                + "\n");
            writer.write("field_values="         + getFieldValues()                                     + "\n");
            writer.write("extension_category="   + getCategoryFieldNameExtension()                      + "\n");
            writer.write("extension_concept="    + getConceptFieldNameExtension()                       + "\n");
            writer.write("fix_punctuation="      + (isFixPunctuationEnabled()?"true":"false")           + "\n");
            writer.write("score_only_lowest_level_category="
                                                 + (isScoreOnlyLowestLevelCategoryEnabled()?"true":"false")     + "\n");
            writer.write("debug_on="             + (isDebugEnabled()?"true":"false")                    + "\n");
            
            writer.write("selected_categories="   );
            // With no filter (null), the line stays "selected_categories=" with no value. The
            // loader skips such a line, so reloading keeps the filter null. An empty non-null map
            // is written the same way, and it also reloads as null.
            if(selectedCategoriesCodes != null){
                // The written order follows HashMap iteration, not the order in which the
                // categories were given.
                Iterator it = selectedCategoriesCodes.keySet().iterator();
                int ii=0;
                while(it.hasNext()){
                    if(ii!=0)
                        writer.write(",");
                    ii++;
                    String category = (String)it.next();
                    String code = selectedCategoriesCodes.get(category);
                    // Categories selected without a code are stored with "" and written as the
                    // bare name, so they reload the same way.
                    if(code.isEmpty()){
                        writer.write(category);
                    }
                    else {
                        //same code::category order as read by setSelectedCategories
                        writer.write(code+"::"+category);
                    }
                }
                writer.write("\n");
            }
            // Any failure is only printed, so callers cannot tell whether the file was written.
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
        
    /**
     * Language code can be 2 digits only (English, French, German...) or more (Chinese)
     * @param language 2 digits code (or more for Chinese)
     */
    public void setLanguage(String language){
        this.language = language;
    }
    
    /**
     * Language code is 2 digits only for English, French, German...,
     * may be more for asian languages
     * @return language code
     */
    public String getLanguage(){
        return language;
    }

    
    /**
     * Set interactive scoring
     * @param interactive
     */
    public void setInteractiveScoring(boolean interactive){
        this.bInteractiveScoring = interactive;
    }
    
    /**
     * Is this scoring interactive or not?
     * @return true is scoring is done interactively
     */
    public boolean isInteractiveScoring(){
        return this.bInteractiveScoring;
    }

    /**
     * Set model type to concept or category
     * @param modelType "Concept" or "Categories"
     */
    public void setModelType(String modelType){
        this.modelType = modelType;
    }
    
    /**
     * Are we scoring with a Concept model?
     * @return true if scoring with a Concept model
     */
    public boolean isConceptModel(){
        // Exact, case-sensitive match; a null modelType throws NullPointerException. The other
        // is... tests behave the same way for their fields.
        return (modelType.compareTo(MODEL_TYPE_CONCEPT) == 0);
    }
    
    /**
     * Are we scoring with a Categories model?
     * @return true if scoring with a Categories model
     */
    public boolean isCategoryModel(){
        return (modelType.compareTo(MODEL_TYPE_CATEGORIES) == 0);
    }
    
    public String getModelType(){
        return modelType;
        
    }//end getModelType
    
    /**
     * Set scoring mode to fields or records
     * @param scoringMode "Fields" or "Records"
     */
    public void setScoringMode(String scoringMode){
        this.scoringMode = scoringMode;
    }
    
    /**
     * Is this scoring saving scored concepts in fields?
     * @return true if scoring saves concept in fields
     */
    public boolean isScoringAsFields(){
        return (scoringMode.compareTo(SCORING_MODE_FIELDS) == 0);
    }
    
    /**
     * Is this scoring saving scored concepts in records?
     * @return true if scoring saves concept in records
     */
    public boolean isScoringAsRecords(){
        return (scoringMode.compareTo(SCORING_MODE_RECORDS) == 0);
    }
    
    public String getScoringMode(){
        return scoringMode;
        
    }//end getScoringMode
    
    
    /**
     * If saving scored concepts as fields, can be binary or counts
     * @param fieldValues "Flags" or "Counts"
     */
    public void setFieldValues(String fieldValues){
        this.fieldValues = fieldValues;
    }
    
    /**
     * If saving scored concepts as fields, are fields binary?
     * @return true if field are saved as flags (binary)
     */
    public boolean isFieldAsFlags(){
        return (fieldValues.compareTo(FIELD_VALUES_FLAGS) == 0);
    }
    
    /**
     * If saving scored concepts as fields, are fields storing counts?
     * @return true if field are saved as counts
     */
    public boolean isFieldAsCounts(){
        return (fieldValues.compareTo(FIELD_VALUES_COUNTS) == 0);
    }
    
    public String getFieldValues(){
        return fieldValues;        
    }
    
    public void setTrueValue(String trueValue){
        this.trueValue = trueValue;
    }
    
    public String getTrueValue(){
        return trueValue;
    }
    
    public void setFalseValue(String falseValue){
        this.falseValue = falseValue;
    }
    
    public String getFalseValue(){
        return falseValue;
    }
    
    public void setConceptFieldNameExtension(String fieldNameExtension){
        this.concept_fieldNameExtension = fieldNameExtension;
    }
    
    public String getConceptFieldNameExtension(){
        return concept_fieldNameExtension;
    }
    
    public void setCategoryFieldNameExtension(String fieldNameExtension){
        this.category_fieldNameExtension = fieldNameExtension;
    }
    
    public String getCategoryFieldNameExtension(){
        return category_fieldNameExtension;
    }
    
    public String getFieldNameExtension(){
        // Any model type other than exactly "Concept" uses the category extension.
        if(isConceptModel())
            return concept_fieldNameExtension;
        else
            return category_fieldNameExtension;
    }  
    
    
    /**
     * If saving scored concepts as fields, add extension as a prefix or as a suffix?
     * @param addAs "Prefix" or "Suffix"
     */
    public void setAddAs(String addAs){
        this.addAs = addAs;
    }
    
    /**
     * If saving scored concepts as fields, add a prefix to the field names?
     * @return true if adding a prefix
     */
    public boolean addAsPrefix(){
        return (addAs.compareTo(ADD_AS_PREFIX) == 0);
    }
    
    /**
     * If saving scored concepts as fields, add a suffix to the field names?
     * @return true if adding a suffix 
     */
    
    public boolean addAsSuffix(){
        return (addAs.compareTo(ADD_AS_SUFFIX) == 0);
    }
    
    public String getAddAs(){
        return addAs;
    }
    
    
    /**
     * Should we clean punctuation?
     * @param fixPunctuation true if punctuation is cleaned
     */
    public void setFixPunctuation(boolean fixPunctuation){
        this.fixPunctuation = fixPunctuation;
    }
    
    public boolean isFixPunctuationEnabled(){
        return fixPunctuation;
    }
    
    /**
     * If scoring a category model, do we score the category at lowest level?
     * @param scoreOnlyLowestLevelCategory true if only the lowest level category is scored
     */
    public void setScoreOnlyLowestLevelCategory(boolean scoreOnlyLowestLevelCategory){
        this.scoreOnlyLowestLevelCategory = scoreOnlyLowestLevelCategory;
    }
    
    public boolean isScoreOnlyLowestLevelCategoryEnabled(){
        return scoreOnlyLowestLevelCategory;
    }

    /**
     * Set debug mode
     * @param debugOn true if debug mode is on
     */
    public void setDebug(boolean debugOn){
        this.debugOn = debugOn;
    }

    /**
     * Is debug mode on?
     * @return true if debug mode is on
     */
    public boolean isDebugEnabled(){
        return this.debugOn;
    }
    
    /**
     * Category codes can be NotUsed, FieldNameExtension or PrefixToCategoryName
     * @param categoryCodes "NotUsed", "FieldNameExtension" or "PrefixToCategoryName"
     */
    public void setCategoryCodes(String categoryCodes){
        this.categoryCodes = categoryCodes;
    }
    /**
     * Get the codes associated with categories:
     * CATEGORY_CODES_NOT_USED, CATEGORY_CODES_FIELD_NAME_EXTENSION or CATEGORY_CODES_PREFIX_TO_CATEGORY_NAME
     * @return category codes usage
     */
    public String getCategoryCodes(){
        return this.categoryCodes;
    }
    
    /**
     * Category path can be full, abbreviated or bottomLevel
     * @param categoryPath "Full", "Abbreviated" or "BottomLevel"
     */
    public void setCategoryPath(String categoryPath){
        this.categoryPath = categoryPath;
    }
    
    /**
     * Get the category path: Full, Abbreviated or BottomLevel
     * @return category path
     */
    public String getCategoryPath(){
        return this.categoryPath;
    }
    
    /**
     * if the subcategories descriptors are excluded from scoring, they may be
     * ignored completely, or partially rolled up to a parent descriptor (the
     * parent category)
     * @param excludedSubcategoriesDescriptors can be RollUpToParent or Ignore
     */
    public void setExcludedSubcategoriesDescriptors(String excludedSubcategoriesDescriptors){
        this.excludedSubcategoriesDescriptors = excludedSubcategoriesDescriptors;
    }
    
    public boolean ignoreExcludedSubcategoriesDescriptors(){
        return(excludedSubcategoriesDescriptors.compareTo(EXCLUDED_SUBCATEGORIES_DESCRIPTORS_IGNORE) == 0);
    }
    /**
     * Get the excluded categories: can be ignored or rolled up
     * @return handling of excluded subcategories descriptors
     */
    public String getExcludedSubcategoriesDescriptors(){
        return this.excludedSubcategoriesDescriptors;
    }
    
    
    /**
     * List of categories that will be scored (those categories and all their
     * hierarchical subcategories).
     * format: cat1,cat2,cat3
     * @param selectedCategories list of categories
     */
    public void setSelectedCategories(String selectedCategories){
        // Splits on commas through StringUtil.splitWithEscape.
        List<String> lSelectedCategories = StringUtil.splitWithEscape(selectedCategories, ',');
        setSelectedCategories( lSelectedCategories );
    }
    
    public void setSelectedCategories(List<String> lSelectedCategories){
        // Each call replaces the whole selection. The map is keyed by category name with the code
        // as value, so a repeated name keeps the last code. Entries are trimmed: "Email" maps to
        // "", "C1::Email" maps "Email" to "C1", and an entry with more than one "::" is dropped.
        selectedCategoriesCodes = new HashMap<String, String>();
        for(int ii=0; ii<lSelectedCategories.size(); ii++){
            String elem = lSelectedCategories.get(ii).trim();
            String [] subElems = elem.split("::");
            if(subElems.length == 1)
                selectedCategoriesCodes.put(elem, "");
            else if(subElems.length == 2)
                selectedCategoriesCodes.put(subElems[1], subElems[0]);
        }
    }
    
    public int getNbSelectedCategories(){
        // -1 means no filter was set, so every category is selected. This differs from 0, an empty
        // selection, which selects nothing.
        return selectedCategoriesCodes==null?-1:selectedCategoriesCodes.size();
    }
    
    public boolean isSelectedCategory(String categoryName){
        // A null map means no filter, so every category counts as selected.
        if(selectedCategoriesCodes == null)
            return true;
        else
            return selectedCategoriesCodes.containsKey(categoryName);
    }
    
    /**
     * Returns the internal map itself. Changes made through it alter this selection and what save
     * writes.
     */
    public HashMap<String, String> getSelectedCategoriesCodes(){
        return selectedCategoriesCodes;
    }
    
    public String getCategoryCode(String categoryName){
        // Returns null both when there is no filter and when the category is not selected. Returns
        // "" when the category was selected without a code.
        if(selectedCategoriesCodes == null)
            return null;
        else{
            return selectedCategoriesCodes.get(categoryName);
        }
    }
    
    /**
     * Builds the name under which a concept or category is written. For a Concept model only
     * Fields mode changes the name: "Email" with extension "Concept_" becomes "Concept_Email" as a
     * prefix or "EmailConcept_" as a suffix. For a Category model in Fields mode, the extension is
     * the category code when codes are PrefixToCategoryName, and the category extension otherwise.
     * In Records mode the path is shortened first, and then the code may be put in front.
     */
    public String getOutputCategoryName(String categoryName){
        String outputCategoryName = categoryName;
        if( isConceptModel() ){
            //add the field name extension if writing as fields
            if(isScoringAsFields()){
                if(addAsPrefix())
                    outputCategoryName = getFieldNameExtension()+categoryName;
                else
                    outputCategoryName = categoryName+getFieldNameExtension();                
            }    
        } else{
            //add extension or category code to the field name
            if(isScoringAsFields()){
                String extension;
                // Any categoryCodes value other than PrefixToCategoryName, including
                // FieldNameExtension and NotUsed, falls back to the category field name extension.
                if(categoryCodes.compareTo(CATEGORY_CODES_PREFIX_TO_CATEGORY_NAME) == 0)
                    extension = getCategoryCode(categoryName);
                else
                    extension = getFieldNameExtension();
                // A category without a code (not selected, or selected without "::") keeps its
                // bare name. So does one whose extension is empty.
                if( extension == null || extension.length() == 0)
                    return outputCategoryName;  //return full category name if no extension is found
                // Any addAs value other than exactly "Prefix" is treated as a suffix here.
                if(addAsPrefix())
                    outputCategoryName = extension+categoryName;
                else
                    outputCategoryName = categoryName+extension;                
            }
            else{
                //handle category path
                String hierarchicalCategoryName = categoryName;
                // Levels are separated by "/", so "Contact/Email/Work" gives three levels.
                // Abbreviated turns this into ".../.../Work", BottomLevel into "Work", and Full
                // keeps it as is.
                String [] pathTree = categoryName.split("/");
                if(categoryPath.compareTo(CATEGORY_PATH_ABBREVIATED) == 0){
                    hierarchicalCategoryName = "";
                    for(int ii=0; ii<pathTree.length-1; ii++)
                        hierarchicalCategoryName += ".../";
                    hierarchicalCategoryName += pathTree[pathTree.length-1];
                }
                else if(categoryPath.compareTo(CATEGORY_PATH_BOTTOM_LEVEL) == 0){
                    hierarchicalCategoryName = pathTree[pathTree.length-1];
                }
                
                //apply category code to category names if any
                outputCategoryName = hierarchicalCategoryName;
                if(categoryCodes.compareTo(CATEGORY_CODES_PREFIX_TO_CATEGORY_NAME) == 0){
                    // The code is looked up by the full, unshortened name, because the selection
                    // map is keyed that way. With code "07", the abbreviated example becomes
                    // "07.../.../Work", with no separator. addAs is not consulted in this branch.
                    String extension = getCategoryCode(categoryName);
                    if( extension == null || extension.length() == 0)
                        return outputCategoryName;  //return category name without code if no code is found
                    outputCategoryName = extension+hierarchicalCategoryName;                    
                }
            }
        }
        
        return outputCategoryName;
        
    }//end getOutputCategoryName
    
    
    //minimum number of characters in a paragraph
    public int getMinCharInParagraph(){
       return minCharInParagraph;     
    }
    
    public void setMinCharInParagraph(int iMinCharInParagraph){
       minCharInParagraph = iMinCharInParagraph;     
    }
    public int getMaxCharInParagraph(){
       return maxCharInParagraph;     
    }
    
    public void setMaxCharInParagraph(int iMaxCharInParagraph){
       maxCharInParagraph = iMaxCharInParagraph;
    }
    
    public String getTextualUnity(){
        return textualUnity;
    }
    
    public void setTextualUnity(String textualUnity){
        this.textualUnity = textualUnity;
    }
    
    public boolean isParagraphMode(){
        return textualUnity.equals("0");
    }

}//end class

/*
 * Holds the conversion options (languages and six boolean switches) and can compare one extraction
 * parameter between an original and a changed SPSSML document. setOrigSpssml and setChangedSpssml
 * each load a document into their own ExtractionSettingsHelper. hasChanged compares the two only
 * after both have been loaded; until then it reports every parameter as changed.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.InputStream;

/**
 * A bean holding converter settings.
 */
public class ConverterSettings {

  /**
   * Null after the no-argument constructor until setLanguages is called.
   */
  String[] languages;
  boolean convertTLA;
  boolean typingEnabled;
  boolean extractNonLing;
  boolean extractUniterms;
  boolean useUppercaseAlgo;
  boolean accomodatePunctuationError;
  /**
   * Both helpers stay null until the matching setter loads an SPSSML stream, and hasChanged tests
   * for that null.
   */
  ExtractionSettingsHelper origXtrSettingsHelper = null;
  ExtractionSettingsHelper changedXtrSettingsHelper = null;
  
  /**
   * The useNonLing argument sets the extractNonLing field.
   */
  public ConverterSettings(String[] languages, boolean convertTLA, boolean typingEnabled, boolean useNonLing, boolean extractUniterms, boolean useUppercaseAlgo, boolean accomodatePunctuationError) {
    super();
    this.languages = languages;
    this.convertTLA = convertTLA;
    this.typingEnabled = typingEnabled;
    this.extractNonLing = useNonLing;
    this.extractUniterms = extractUniterms;
    this.useUppercaseAlgo = useUppercaseAlgo;
    this.accomodatePunctuationError = accomodatePunctuationError;
  }

  /**
   * By default every option is enabled.
   */
  public ConverterSettings() {
    // languages is not assigned here and stays null.
    convertTLA = true;
    typingEnabled = true;
    extractNonLing = true;
    extractUniterms = true;
    useUppercaseAlgo = true;
    accomodatePunctuationError = true;
  }

  public String[] getLanguages() {
    return languages;
  }

  public void setLanguages(String[] languages) {
    this.languages = languages;
  }

  public boolean isConvertTLA() {
    return convertTLA;
  }

  public void setConvertTLA(boolean convertTLA) {
    this.convertTLA = convertTLA;
  }

  public boolean isTypingEnabled() {
    return typingEnabled;
  }

  public void setTypingEnabled(boolean typingEnabled) {
    this.typingEnabled = typingEnabled;
  }

  public boolean isExtractNonLing() {
    return extractNonLing;
  }

  public void setExtractNonLing(boolean useNonLing) {
    this.extractNonLing = useNonLing;
  }

  public boolean isExtractUniterms() {
    return extractUniterms;
  }

  public void setExtractUniterms(boolean extractUniterms) {
    this.extractUniterms = extractUniterms;
  }

  public boolean isUseUppercaseAlgo() {
    return useUppercaseAlgo;
  }

  public void setUseUppercaseAlgo(boolean useUppercaseAlgo) {
    this.useUppercaseAlgo = useUppercaseAlgo;
  }

  public boolean isAccomodatePunctuationError() {
    return accomodatePunctuationError;
  }

  public void setAccomodatePunctuationError(boolean accomodatePunctuationError) {
    this.accomodatePunctuationError = accomodatePunctuationError;
  }

  /**
   * Each call replaces the helper with a new one, so loading again discards the earlier settings.
   */
  public void setOrigSpssml(InputStream spssmlInputStream) throws SPSSMLHelperException {
	  origXtrSettingsHelper = new ExtractionSettingsHelper();
	  origXtrSettingsHelper.loadFromSpssml(spssmlInputStream);
  }
  
  public void setChangedSpssml(InputStream spssmlInputStream) throws SPSSMLHelperException {
	  changedXtrSettingsHelper = new ExtractionSettingsHelper();
	  changedXtrSettingsHelper.loadFromSpssml(spssmlInputStream);
  }
  
  /**
   * Rules: if either document is unloaded, the result is true. If both values are null, or only
   * the changed value is null, the result is false. If only the original value is null, it is
   * true. Otherwise the result is true exactly when the strings differ, for example "a" versus "b"
   * gives true and "a" versus "a" gives false.
   */
  public boolean hasChanged(ExtractionSettingsHelper.ParamName paramName){
	  if(changedXtrSettingsHelper == null || origXtrSettingsHelper == null){
		  return true;
	  }
	  String origParam = origXtrSettingsHelper.getParam(paramName);
	  String changedParam = changedXtrSettingsHelper.getParam(paramName);
	  if(origParam == null && changedParam == null){
		  return false;
	  }
	  // A parameter absent from the changed document counts as unchanged even when the original
	  // had a value.
	  if(changedParam == null){
		  return false;
	  }
	  if(origParam == null){
		  return true;
	  }
	  if(origParam.equals(changedParam)){
		  return false;
	  }else{
		  return true;
	  }
			  
  }
 
  
}

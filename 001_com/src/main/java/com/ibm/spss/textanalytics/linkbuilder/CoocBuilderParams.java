/*
 * Holds the tunable settings for building co-occurrence links, such as language, support
 * thresholds, measure, text unit, window and link limits, each starting at a default and changed
 * through plain getters and setters. The nested enums give the allowed choices for corpus level,
 * measure and window unit. No setter checks its value, so ranges and consistency between fields
 * are left to whoever reads them.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.TextUnit;

import java.util.HashSet;
import java.util.Set;

public class CoocBuilderParams {
	String language = "en";
	 /**
	  * The stored string is converted to a Language on every call, so a value passed to
	  * setLanguage is only checked here and not when it is set.
	  */
	 Language getLanguage() {
		return Language.valueOf(language);
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	 /**
	  * These enums are package-private, so code outside this package can call the public getters
	  * and setters that use them but cannot name their types.
	  */
	 enum CorpusLevel { FILE_LEVEL, DOC_LEVEL, SEG_LEVEL, AUTO_LEVEL }
	 enum CoocMeasure { COWORD, DICE }
	 enum CoocWindowUnit { CHARACTERS, TERMS, NONE }
	 
	 Set<String> eExcludedCoocTypeNames = new HashSet<String>();
	 boolean bComputeTermSimilarity = false;
	int iMinCoocSupport = 2;
	/**
	 * The copy is taken once at construction, so a later setiMinCoocSupport call leaves this at 2
	 * unless setiMinSetCoocSupport is also called.
	 */
	int iMinSetCoocSupport = iMinCoocSupport; // default equal to iMinCoocSupport
	 
	float iMinCoocSupportPercent = -1;
	/**
	 * Starts at the largest int, the loosest possible cap.
	 */
	int iMaxCoocSupport = Integer.MAX_VALUE;
	float iMaxCoocSupportPercent = -1;
	CoocMeasure eCoocMeasure = CoocMeasure.COWORD;
	TextUnit eCoocTextUnit = TextUnit.DOCUMENT;
	int iMinCoocValue = 30;
	CoocWindowUnit eCoocWindowUnit = CoocWindowUnit.CHARACTERS;
	int iCoocWindowSize = 80;
	int iMinLinkValue = 20;
	/**
	 * This returns the same field as getiMinLinkValue.
	 */
	public int getMinLinkValue() {
		return iMinLinkValue;
	}
	int iMaxConceptsForCoocs = 10000000;
	 
	/**
	 * Returns the stored set itself, so adding to it changes these params directly.
	 */
	public Set<String> geteExcludedCoocTypeNames() {
		return eExcludedCoocTypeNames;
	}
	/**
	 * Stores the caller's set by reference, so later changes made through the caller's reference
	 * show up here.
	 */
	public void seteExcludedCoocTypeNames(Set<String> eExcludedCoocTypeNames) {
		this.eExcludedCoocTypeNames = eExcludedCoocTypeNames;
	}
	public boolean isbComputeTermSimilarity() {
		return bComputeTermSimilarity;
	}
	public void setbComputeTermSimilarity(boolean bComputeTermSimilarity) {
		this.bComputeTermSimilarity = bComputeTermSimilarity;
	}
	public int getiMinCoocSupport() {
		return iMinCoocSupport;
	}
	public void setiMinCoocSupport(int iMinCoocSupport) {
		this.iMinCoocSupport = iMinCoocSupport;
	}
	public int getiMinSetCoocSupport() {
		return iMinSetCoocSupport;
	}
	public void setiMinSetCoocSupport(int iMinSetCoocSupport) {
		this.iMinSetCoocSupport = iMinSetCoocSupport;
	}
	public float getiMinCoocSupportPercent() {
		return iMinCoocSupportPercent;
	}
	public void setiMinCoocSupportPercent(float iMinCoocSupportPercent) {
		this.iMinCoocSupportPercent = iMinCoocSupportPercent;
	}
	public int getiMaxCoocSupport() {
		return iMaxCoocSupport;
	}
	public void setiMaxCoocSupport(int iMaxCoocSupport) {
		this.iMaxCoocSupport = iMaxCoocSupport;
	}
	public float getiMaxCoocSupportPercent() {
		return iMaxCoocSupportPercent;
	}
	public void setiMaxCoocSupportPercent(float iMaxCoocSupportPercent) {
		this.iMaxCoocSupportPercent = iMaxCoocSupportPercent;
	}
	public CoocMeasure geteCoocMeasure() {
		return eCoocMeasure;
	}
	public void seteCoocMeasure(CoocMeasure eCoocMeasure) {
		this.eCoocMeasure = eCoocMeasure;
	}
	public TextUnit geteCoocTextUnit() {
		return eCoocTextUnit;
	}
	public void seteCoocTextUnit(TextUnit eCoocTextUnit) {
		this.eCoocTextUnit = eCoocTextUnit;
	}
	public int getiMinCoocValue() {
		return iMinCoocValue;
	}
	public void setiMinCoocValue(int iMinCoocValue) {
		this.iMinCoocValue = iMinCoocValue;
	}
	public CoocWindowUnit geteCoocWindowUnit() {
		return eCoocWindowUnit;
	}
	public void seteCoocWindowUnit(CoocWindowUnit eCoocWindowUnit) {
		this.eCoocWindowUnit = eCoocWindowUnit;
	}
	public int getiCoocWindowSize() {
		return iCoocWindowSize;
	}
	public void setiCoocWindowSize(int iCoocWindowSize) {
		this.iCoocWindowSize = iCoocWindowSize;
	}
	public int getiMinLinkValue() {
		return iMinLinkValue;
	}
	public void setiMinLinkValue(int iMinLinkValue) {
		this.iMinLinkValue = iMinLinkValue;
	}
	public int getiMaxConceptsForCoocs() {
		return iMaxConceptsForCoocs;
	}
	public void setiMaxConceptsForCoocs(int iMaxConceptsForCoocs) {
		this.iMaxConceptsForCoocs = iMaxConceptsForCoocs;
	}
	
}

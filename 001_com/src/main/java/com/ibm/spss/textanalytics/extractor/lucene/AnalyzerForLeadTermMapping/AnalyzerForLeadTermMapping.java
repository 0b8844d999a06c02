package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import com.ibm.spss.textanalytics.lucene.ListAnalyzer;

/**
 * Analyzer of the follow term fields (term, type, nboccs) of the leadterm mapping index: the i-th follow of each field
 * gets the same position, which LeadTermMappingReaderLucene uses to pair a follow term with its type and count.
 */
public class AnalyzerForLeadTermMapping extends ListAnalyzer {
}

/*
 * Runs one document at a time through the operator graph held by the shared TextAnalyzerSystemT
 * and groups the returned output views by view name. Each addAnalysis call builds a document tuple
 * with a label and language-tagged text, executes the graph, and appends each returned view's
 * tuples under its name. Successive calls therefore accumulate results. getResult wraps the
 * accumulated map with the most recent language and applier.
 */
package com.ibm.spss.textanalytics.extractor.systemt;

import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.util.lang.LangCode;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.DocAnalyzer;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.StructuredText.StructuredTextApplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SystemT doc analyzer Implementation
 */
public class DocAnalyzerSystemT extends DocAnalyzer {
    // Member Variables
    private TextAnalyzerSystemT textAnalyzer;
    private String docLang = null;
    /**
     * Maps an output view name to the tuple lists returned for it; each addAnalysis call appends
     * one entry for every view name that execution returned.
     */
    private Map<String, List<TupleList>> multimap = new HashMap<String, List<TupleList>>();
    private StructuredTextApplier structuredTextApplier;

    /**
     * Constructor
     * 
     * @param ta
     */
    public DocAnalyzerSystemT(TextAnalyzerSystemT ta) {
        textAnalyzer = ta;
    }
    
    @Override
    public void addAnalysis(String docId, String docLang, String cleansedtext, StructuredTextApplier structuredTextApplier) 
      throws ExtractorException {
        
       super.addAnalysis(cleansedtext);
       
       // Language and applier are overwritten on every call, so getResult reflects only the last
       // document's values.
       this.docLang = docLang;
       this.structuredTextApplier = structuredTextApplier; 
       
       //set doc labels, ID, and content
       Tuple docTuple = textAnalyzer.getDocumentSchema().createTup();
       // The text goes into schema field 1 with its language code and the docId label into field
       // 0, the field order fixed by TextAnalyzerSystemT.
       textAnalyzer.getTextSetter().setVal(docTuple, cleansedtext, LangCode.strToLangCode(docLang));
       textAnalyzer.getLabelSetter().setVal(docTuple, docId);
       
       //put text into container and run extraction
       Map<String, TupleList> systemTResult;
       try {
           // If execute throws, nothing is appended to multimap and the cause is rethrown wrapped
           // in ExtractorException.
           systemTResult = textAnalyzer.getOpGraph().execute(docTuple, null, null);
           addSystemTResult(systemTResult);
       } catch (Exception e) {
           throw new ExtractorException(e);
       }
    }
        
    @Override
    public XtrResult getResult() {
        // The result receives this analyzer's own map reference and the analyzer itself.
        return new XtrResultSystemT(docLang, multimap, structuredTextApplier, this);
    }
    
    private void addSystemTResult(Map<String, TupleList> systemTResult) {
        // A null execution result leaves the accumulated views unchanged.
        if (systemTResult==null) return;
        
        for (String key: systemTResult.keySet()) {
            // For example, two documents each returning view "A" leave multimap holding "A" mapped
            // to a two-element list, in call order.
            if (multimap.containsKey(key)) {
                List<TupleList> x = multimap.get(key);
                x.add(systemTResult.get(key));
            } else {
                List<TupleList> x = new ArrayList<TupleList>();
                x.add(systemTResult.get(key));
                multimap.put(key, x);
            }            
        }
    }
}

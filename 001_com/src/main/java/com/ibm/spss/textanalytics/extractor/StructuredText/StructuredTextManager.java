package com.ibm.spss.textanalytics.extractor.StructuredText;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructuredTextManager {

    // After script being initialized StructuredTextManager is used in 2 steps
    //    1) getting minFreq information while reading settings
    //    2) switching cleansed text and computing offsets while processing on document
    // Both steps are gathered Below
    
    // The list of StrcuturedTextElem, one per line of the text fields definition
    private List<StructuredTextElem> lStructuredTextElems=null;
   

    private boolean processTypeElems;

    public StructuredTextManager(){}
    
    public void init(boolean processTypeElems, String vals){
        
        this.processTypeElems=processTypeElems;
        for (String val : vals.split("\n")){
            if (lStructuredTextElems==null)
                lStructuredTextElems=new ArrayList<StructuredTextElem>();
            StructuredTextElem structuredTextElem= new StructuredTextElem();
            structuredTextElem.init(val);
            if (structuredTextElem.getTag()!=null)
                lStructuredTextElems.add(structuredTextElem);
        }
        
    }

    public List<StructuredTextElem> getlStructuredTextElems() {
        return lStructuredTextElems;
    }
        
    public Map<String,Integer> getTypeToThreshold(InputStream inputSpssmlStream) throws ExtractorException{
        // used to get freq threshold for Typed Elements

        try {
            Map<String,Integer> result = new HashMap<String,Integer>();
    
            ExtractionSettingsHelper xtrSettingsHelper = new ExtractionSettingsHelper();
            xtrSettingsHelper.loadFromSpssml(inputSpssmlStream);
            String textFields=xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.textFields);

            if (textFields==null)
                return result; // no need for threshold

            init(true, textFields);
            if (lStructuredTextElems==null)
                return result;

            for (StructuredTextElem structuredTextElem : lStructuredTextElems){
                if (!structuredTextElem.getTypeName().isEmpty()){
                    result.put(structuredTextElem.getTypeName(), structuredTextElem.getFreqThreshold());
                }
            }
            return result;
        } catch (SPSSMLHelperException e) {
            throw new ExtractorException(e);       
        }
    }
    
    public boolean isProcessTypeElems() {
        return processTypeElems;
    }
    
    
    public void setProcessTypeElems(boolean processTypeElems) {
        this.processTypeElems = processTypeElems;
    }


}

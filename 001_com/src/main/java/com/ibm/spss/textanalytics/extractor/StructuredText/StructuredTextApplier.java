package com.ibm.spss.textanalytics.extractor.StructuredText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class StructuredTextApplier {

        /**
         * a StrucutredApplier is used to apply structured processing on a document
         * Basic Idea: start with disjoint input text chunks (ie chunks without overlap, but chunks may touch)
         *             Apply chunk-level processing (eg typed processing)
         *             Concatenate the chunks
         *             Use some matching functions during document processing to check validity of a match wrt StrucuturedText processing
         */


        private StructuredTextManager structuredTextManager;
        private String docText;       // the initial docText, or empty when no structured text element is defined
        
        
        private boolean CLEANSED_TEXT_OPTION = true; // if true, then CleansedText will be actually build and sent back with offset corresponding to CleansedText
                                                           // if false, then the initial text will be send back  (but getTextChunks and getTypedElements will take into account cleansed text)


        private String cleansedText = null;
        private List<StructuredTextChunk> ltextchunks;
        private List<StructuredTypeElem> ltypelems;
        
        public StructuredTextApplier(){}

        public StructuredTextApplier(StructuredTextManager structuredTextManager, String docText ){
            
            this.structuredTextManager=structuredTextManager;
            this.docText=docText;
            ltextchunks = new ArrayList<StructuredTextChunk>();
            ltypelems = new ArrayList<StructuredTypeElem>();
            // With no element list, docText is kept and cleansedText stays null, so the raw text
            // is processed.
            if (structuredTextManager.getlStructuredTextElems()==null){
                return;
            }
            // With an empty list, the text to process becomes "" and no chunks or typed elements
            // are produced.
            if (structuredTextManager.getlStructuredTextElems().isEmpty()){
                this.docText="";
                return;
            }
            
            for (StructuredTextElem structuredTextElem : structuredTextManager.getlStructuredTextElems()){
                for (StructuredTextChunk structuredTextChunk : structuredTextElem.getTextChunk(docText))
                    ltextchunks.add(structuredTextChunk);
            }

            // chunks are ordered by their start offset in the document
            Comparator<StructuredTextChunk> sorter=
                    new Comparator<StructuredTextChunk>() {
                        private int ord(StructuredTextChunk sc1, StructuredTextChunk sc2){
                            return sc1.getStart()-sc2.getStart();
                        }
                        @Override
                        public int compare(StructuredTextChunk arg0, StructuredTextChunk arg1) {
                            return ord(arg0, arg1);
                        }
                        
                    };

            // Sorting by start offset keeps the cleansed text in document order, whatever the
            // order of the elements.
            Collections.sort(ltextchunks,sorter);
            
            int cleansedStartOffset=0;
            for (StructuredTextChunk structuredTextChunk : ltextchunks){
                // each chunk is preceded by a ":" prefix in the cleansed text
                structuredTextChunk.setCleansedStartOffset(cleansedStartOffset+1);
                // Typed elements are built only after the cleansed start is set, because their
                // cleansed offsets are computed from it.
                if (structuredTextManager.isProcessTypeElems()){
                    StructuredTextElem structuredTextElem=structuredTextChunk.getStructuredTextElem();
                    // We are looking for typed elements
                    // Is the corresponding text field a typed field ?
                    if (!structuredTextElem.getTypeName().isEmpty()){
                        for (StructuredTypeElem structuredTypeElem : structuredTextElem.getTypedElements(structuredTextChunk)){
                            ltypelems.add(structuredTypeElem);
                        }
                    }                    
                }
                // prefix ":" + chunk text + "\n\n" separator
                cleansedStartOffset+=1+structuredTextChunk.getLength()+2;
            }
            StringBuffer sbuffer= new StringBuffer();
            if (CLEANSED_TEXT_OPTION){
                for (StructuredTextChunk structuredTextChunk : ltextchunks){
                    sbuffer.append(":");
                    // Only the chunk body goes into the cleansed text; the tags and any text
                    // outside the chunks are dropped.
                    sbuffer.append(docText.substring(structuredTextChunk.getStart(), structuredTextChunk.getEnd()));
                    sbuffer.append("\n\n");
                }
                cleansedText=sbuffer.toString();
            }
                        
        }
        
        public String getTextToProcess(){
            // cleansedText is null when no elements were defined, so docText (possibly "") is
            // returned.
            if (CLEANSED_TEXT_OPTION && cleansedText!=null)
                return cleansedText;
            else
                return docText;
        }

        public Iterator<StructuredTypeElem> getTypedElements(){
            return ltypelems.iterator();
        }
        
        public Iterator<StructuredTextChunk> getTextChunks(){
            return ltextchunks.iterator();
        }
        
        public boolean isValidMatch(int beginOffset, int endOffset){
            // Without structured elements, no match is restricted.
            if (structuredTextManager.getlStructuredTextElems()==null || structuredTextManager.getlStructuredTextElems().isEmpty()){
                return true;
            }
 
            // In cleansed mode every match is accepted, even one that spans two concatenated
            // chunks.
            if (CLEANSED_TEXT_OPTION){
                // TODO: an option to check that the match is not crossing over concatenated boundary  (probably the same as the function used in getTextChunks()
                return true;
            }
            
            // A match is valid only if it lies wholly inside one chunk, in original document
            // offsets.
            for (StructuredTextChunk structuredTextChunk : ltextchunks){
                if (beginOffset>=structuredTextChunk.getStart() && endOffset<=structuredTextChunk.getEnd())
                    return true;   
            }
            
            return false;
            
        }

}

package com.ibm.spss.textanalytics.extractor.StructuredText;

import com.ibm.spss.spssml.SpssmlStructuredTextElem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StructuredTextElem extends SpssmlStructuredTextElem {

    /**
     * a StrucutredtextElem represents the <structuredtext> attributes
     *
     * Additionnal functions are provided by getTypedElements and getTextChunk
     */

    List<StructuredTypeElem> getTypedElements(StructuredTextChunk chunk){
        // chunk is the chunk of text in the current StructuredTextElem
        // return typed elements for this chunk and Structured Text
        
        // in this function, the chunk/elem used for computing type elements is this
        
        
        List<StructuredTypeElem> result=new ArrayList<StructuredTypeElem>();
        StructuredTypeElem structuredTypeElem;
        if (this.getTypeName()==null || this.getTypeName().isEmpty())
            return result;
        String text=chunk.getText();
        String regex = this.getSep();
        /**  JAVA vs C# equivalent issue regarding split method when regex with more than one char as input string (here "\\r\\n" ) :
         *  JAVA does interpret a pattern as a regex of more than one char
         *  C# does not interpret a pattern string (with more than one char) as a regex, but arrays its char
         */
        String[] elems=regex.isEmpty() ? new String[]{text} : text.split(regex);
        int currentOffset=0;
        int searchFrom=0;
        for (String elem : elems){
            // split drops the separators, so each piece is found again in order. Moving searchFrom
            // past it maps repeated identical pieces to successive positions.
            currentOffset=text.indexOf(elem, searchFrom);
            searchFrom=currentOffset+elem.length();
            // Blank pieces are skipped only after searchFrom has moved, so later pieces are still
            // located correctly.
            if (elem.trim().isEmpty())
                continue;
            // The text is flattened and trimmed, but the offsets cover the untrimmed piece.
            // Example: chunk start 100, cleansed start 1, piece at 4 of length 6 gives [104,110)
            // and [5,11).
            structuredTypeElem=new StructuredTypeElem(elem.replace("\r\n", " ").replace("\n"," ").trim(), this.getTypeName(), 
                                                                                                                                              currentOffset+chunk.getStart(),  
                                                                                                                                              currentOffset+chunk.getStart()+elem.length(),
                                                                                                                                              currentOffset+chunk.getCleansedStartOffset(),
                                                                                                                                              currentOffset+chunk.getCleansedStartOffset()+elem.length());
            result.add(structuredTypeElem);
        }
        return result;
    }

            
    List<StructuredTextChunk> getTextChunk(String doc){
        // this this is the current elem for which tag is tested

        List<StructuredTextChunk> result=new ArrayList<StructuredTextChunk>();

        // A line that starts with text free of ':' and ends in ':' begins the next field, so the
        // current chunk ends at that newline.
        Pattern pattern = Pattern.compile("\n[^\n:]+:"); 
        int currentOffset=0;
        int end=0;
        while(currentOffset < doc.length()-1){
            int start=doc.indexOf(this.getTag(),currentOffset);
            if (start <0)
                return result;
            // The match offset is relative to the text after the tag, so the tag start and length
            // are added back.
            String s=doc.substring(start+this.getTag().length());
            // find the next one
            Matcher matcher = pattern.matcher(s);
            if (matcher.find()){
                end=start+this.getTag().length()+matcher.start();
            }
            else{
                // With no further field label, the chunk runs to the end of the document.
                end=doc.length();
            }
            String textChunk = doc.substring(start+this.getTag().length(), end);
            result.add(new StructuredTextChunk(this, textChunk,start+this.getTag().length(), end));
            // The search resumes after this chunk, so a tag found inside a chunk's own text is
            // never taken as a new chunk.
            currentOffset=end;
        }
        return result;
    }
    
}

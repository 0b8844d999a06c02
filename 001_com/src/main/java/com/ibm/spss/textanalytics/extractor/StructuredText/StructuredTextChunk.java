/*
 * Holds one piece of source text tied to a StructuredTextElem, together with its start and end
 * positions and an offset into the cleansed text. The constructor sets every field except the
 * cleansed offset, which is assigned later through its setter. The length is worked out from the
 * positions, not from the text string, so start, end and text must be kept consistent by whoever
 * sets them.
 */
package com.ibm.spss.textanalytics.extractor.StructuredText;

public class StructuredTextChunk {

        // by nature a StructuredTextChunk starts immediatley after the indicator
        // and ends immediatley before next indicator;


        private int start;
        private int end;
        private String text;
        /**
         * Not set by the constructor, so it stays 0 until setCleansedStartOffset is called.
         */
        private int cleansedStartOffset;   // usefull to compute offset in the cleansed text
        StructuredTextElem structuredTextElem;

        public StructuredTextChunk(StructuredTextElem structuredTextElem, String text, int start, int end){
            this.structuredTextElem=structuredTextElem;
            this.start=start;
            this.end=end;
            this.text=text;
        }

        public StructuredTextElem getStructuredTextElem() {
            return structuredTextElem;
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
        
        public int getCleansedStartOffset() {
            return cleansedStartOffset;
        }
        public void setCleansedStartOffset(int cleansedStartOffset) {
            this.cleansedStartOffset = cleansedStartOffset;
        }
        
        @Override
        public String toString() {
            return "StructuredTextChunk [start=" + start + ", end=" + end + ", text=" + text + ", cleansedStartOffset="
                    + cleansedStartOffset + "]";
        }
        /**
         * Worked out as end minus start, so start 10 and end 25 give 15. It never reads text, so
         * calling setStart or setEnd changes the length while text stays the same.
         */
        public int getLength(){
            return end-start;
        }
        public String getText() {
            return text;
        }
        
        
        
    }

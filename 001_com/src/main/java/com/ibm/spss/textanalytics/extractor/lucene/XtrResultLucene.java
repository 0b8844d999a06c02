/*
 * Adapts a list of TermInfo concepts and a list of TLAInfo term patterns to the XtrResult
 * iteration API. Both lists come in through the constructor and are shared by reference with the
 * inner iterator classes, which read them only when a getter creates an iterator. A getter whose
 * source list is null returns an iterator over a new empty list, so an instance made with the
 * no-argument constructor produces no records. Each call to next builds a new record from one
 * source item, so nothing is cached between passes.
 */
package com.ibm.spss.textanalytics.extractor.lucene;

import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.NonLingRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLARecordMultiSlots;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XtrResultLucene extends XtrResult {

	private static final Logger log = LogManager.getLogger(XtrResultLucene.class.getName()); 

	/**
	 * Null means there are no concepts. getXtrRecords tests for null before creating
	 * XtrRecordIterator, whose constructor calls concepts.iterator() directly.
	 */
	private List<TermInfo> concepts = null;
	private List<TLAInfo> termPatterns = null;

	public XtrResultLucene(List<TermInfo> concepts, List<TLAInfo> termPatterns) {
		this.concepts = concepts;
		this.termPatterns = termPatterns;
	}
	
	public XtrResultLucene() {
	}
	
    // Basic API
	
	@Override
	public Iterator<XtrRecordApi> getXtrRecords() {
		// Without this guard, the XtrRecordIterator constructor would throw a NullPointerException
		// when it dereferences concepts.
		if (concepts == null) {
			return new ArrayList<XtrRecordApi>().iterator();
		}
		return new XtrRecordIterator();
	}

	@Override
    public Iterator<TLARecord> getTLARecords() {
		// Needed because the TLARecordIterator constructor calls termPatterns.iterator() without
		// checking for null.
		if (termPatterns == null) {
			return new ArrayList<TLARecord>().iterator(); 
		}
		return new TLARecordIterator();
    }

    @Override
    public Iterator<XtrRecordApi> getTLAConcepts() {
		if (termPatterns == null) {
			return new ArrayList<XtrRecordApi>().iterator();
		}
		return new TLAConceptsIterator();
    }

    @Override
    public Iterator<NonLingRecord> getNonLingRecords() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Iterator<String> getTokenRecords() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Iterator<String> getSentenceRecords() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public DocSummary getDocSummary() {
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public String getDetaggedText() {
        // Returns null rather than text, so callers must handle a missing value.
        return null;
    }
    
    /**
     * A non-static inner class, so it reads the enclosing instance's concepts field. It takes that
     * list's iterator once, at construction.
     */
    public class XtrRecordIterator implements Iterator<XtrRecordApi> {

        private Iterator<TermInfo> lterms = null;

        XtrRecordIterator() {
            lterms = concepts.iterator();
        }
        
        @Override
        public boolean hasNext() {
            return lterms.hasNext();
        }

        @Override
        public XtrRecord next() {
            TermInfo termInfo = lterms.next();
            // A new record is built for each term, so the occurrence count raised by
            // incrementNbOccs covers only this single term.
            XtrRecord record = new XtrRecord();
            //TODO - term needs its unstemmed version of the word in the event it is stemmed
            record.setConcept(termInfo.getForm());
            // The same form is used for both concept and lead, so the two match in every record
            // produced here.
            record.setLead(termInfo.getForm());
            record.setTypeName(termInfo.getType());
            // The offsets are copied unchanged from the TermInfo, in whatever coordinates it uses.
            record.setOffsetBegin(termInfo.getStartOffset());
            record.setOffsetEnd(termInfo.getEndOffset());
            record.incrementNbOccs();
            return record;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not implemented");
        }
    }	
    
    public class TLARecordIterator implements Iterator<TLARecord> {

        private Iterator<TLAInfo> ltlas = null;

        
        TLARecordIterator() {
            ltlas = termPatterns.iterator();
        }

        
        @Override
        public boolean hasNext() {
            return ltlas.hasNext();
        }

        @Override
        public TLARecord next() {
            TLAInfo tlaInfo = ltlas.next();
            // The output rank is passed as a string, so a rank of 3 becomes "3". The slot loop
            // reads the terms and types lists at the same index, so the types list needs at least
            // as many entries as the terms list. Each slot is added with both positions set to 0.
            TLARecord record = new TLARecordMultiSlots(tlaInfo.getPatternSetName(),tlaInfo.getName(),tlaInfo.getText(),tlaInfo.getStartOffset(),
            		tlaInfo.getEndOffset(),String.valueOf(tlaInfo.getOutputRank()));
            // Process all slots
            for (int ii = 0; ii < tlaInfo.getTerms().size(); ii++) {
            	//TODO: stemmed vs unstemmed and negated
            	// slot positions are set to 0
                record.addSlot((String)tlaInfo.getTerms().get(ii),(String)tlaInfo.getTypes().get(ii),0,0);
            }
            return record;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not implemented");
        }
    	
    }
    
    public class TLAConceptsIterator implements Iterator<XtrRecordApi> {

        TLAConceptsIterator() {           
        }
        
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public XtrRecordApi next() {
            XtrRecord result = new XtrRecord();
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not implemented");
        }
    	
    }
}

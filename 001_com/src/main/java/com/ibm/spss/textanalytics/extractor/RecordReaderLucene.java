/*
 * Wraps an ExtractionReaderLucene opened on a repository path and turns its DocumentRecord
 * iterator into RecordLucene objects, one per getNextRecord call. The store is opened in the
 * constructor, so init's path and encoding are not used here. Storage errors are printed rather
 * than thrown. When the iterator runs out, the reader is closed and null is returned, so callers
 * loop until they get null.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.StorageException;

import java.io.BufferedReader;
import java.util.Iterator;

public class RecordReaderLucene implements RecordReader {

    BufferedReader br = null;
    Iterator<DocumentRecord> documentRecordIterator = null;
    ExtractionReaderLucene reader = null;

    public RecordReaderLucene(String repository) {
        try {
            reader = new ExtractionReaderLucene();
            reader.setStoragePath(repository);
            reader.open();
            documentRecordIterator = reader.getDocumentRecords();
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init(String path, String encoding) {
    }

    @Override
    public RecordLucene getNextRecord() {

        if (documentRecordIterator.hasNext()) {
            DocumentRecord documentRecord = documentRecordIterator.next();
            // The record id is the document rank written as a decimal string, and the document's
            // empty flag is passed through unchanged.
            RecordLucene recordLucene = new RecordLucene(Integer.toString(documentRecord.getDocRank()),
                    documentRecord.getDocText(), documentRecord.isEmpty());

            recordLucene.setUserDocId(documentRecord.getUserDocId());
            return recordLucene;
        } else {
            // End of data: the reader is closed here, before null signals that no records are
            // left.
            try {
                reader.close();
            } catch (StorageException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public int getNbRecords() {
        // The count comes from the live documents reported by the lead term reader, not from the
        // iterator.
        return reader.getLeadTermReader().getNbLiveDocs();
    }

    public void close() {
        try {
            reader.close();
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Contract for sources that hand out records one at a time and report how many there are.
 */
package com.ibm.spss.textanalytics.extractor;

public interface RecordReader {
    public void init(String path, String encoding);

    public int getNbRecords();

    public Record getNextRecord();
}

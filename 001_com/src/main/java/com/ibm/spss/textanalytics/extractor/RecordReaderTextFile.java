/*
 * Reads a text file line by line in the given encoding and makes each line a Record whose id is a
 * running counter. init must run before getNextRecord, because it creates the reader.
 * getNextRecord returns null at end of file and also after a read error.
 */
package com.ibm.spss.textanalytics.extractor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class RecordReaderTextFile implements RecordReader {

    BufferedReader br = null;
    /**
     * Next id to hand out; it is incremented after each line, so ids run 0, 1, 2 and so on.
     */
    int id = 0;

    @Override
    public void init(String filename, String encoding) {
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    filename), encoding));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Record getNextRecord() {
        try {
            String nextLine;

            if ((nextLine = br.readLine()) == null) {
                return null;
            }

            return new Record(String.valueOf(id++), nextLine);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public int getNbRecords() {
        // No count is computed, so 0 is returned whatever the file holds.
        return 0;
    }

}

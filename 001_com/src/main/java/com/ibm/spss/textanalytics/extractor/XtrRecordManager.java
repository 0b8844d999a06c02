/*
 * Reads rows through a CSVParser and turns each row into an XtrRecord. Call initFromCsvFile before
 * getNext. Each getNext call then fills one row into the same XtrRecord object and returns it,
 * until the parser yields null.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.utils.CSVParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class XtrRecordManager {

	private XtrRecord currentRecord;
	private CSVParser csvparser;
	
	public XtrRecordManager(){
		currentRecord = new XtrRecord();
		csvparser = new CSVParser();
	}
	public void initFromCsvFile(String path){
		try {
			csvparser.open(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public XtrRecord getNext(){
		List<String> lfields = null;
		try {
			lfields = csvparser.next();
			// At end of input the parser is closed and null is returned.
			if(lfields == null){
				csvparser.close();
				return null;
			}
			String[] fields = lfields.toArray(new String[lfields.size()]);
			// A row with fewer than nine fields gets defaults (offsets of -1, zero counts, empty
			// strings) instead of an error.
			if(fields.length>=9){
				currentRecord.init(
						fields[0] /* concept */, 
						fields[1] /* offsetBegin */, 
						fields[2] /* offsetEnd */, 
						fields[3] /* lang */,
						fields[4] /* nbOccs */, 
						fields[5] /* typeName */, 
						fields[6] /* lead */, 
						fields[7] /* isFullySubstitued */, 
						fields[8] /* docids */);
				
				// Only a row of exactly ten fields sets the key from its tenth field.
				if (fields.length == 10) {
					currentRecord.setKey(fields[9]);
				}
					
			}
			else {
				currentRecord.init(
						"", /* concept */
						"-1", /* offsetBegin */
						"-1" /* offsetEnd */, 
						"", /* lang */
						"0" /* nbOccs */, 
						"0" /* typeName */, 
						"" /* lead */, 
						"0", /* isFullySubstitued */ 
						"0" /* docids */);
			}
			return currentRecord;
		} catch (IOException e) {
			e.printStackTrace();
			// On a read error, the record is returned as it was last filled.
			return currentRecord;
		}
	}
	
}

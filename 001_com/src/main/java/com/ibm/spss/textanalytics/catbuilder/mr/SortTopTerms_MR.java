/*
 * Re-keys each record with the number of its specific terms and sorts records so the largest
 * counts come first, while reduce passes its records on unchanged.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SortTopTerms_MR extends AbstractMRSimulator {

	public SortTopTerms_MR() {
		super();
		// Sort records by descending numeric key
		setSortComparator( new Comparator<String>() {
			public int compare(String object1, String object2) {
				String [] fields1 = object1.split("\t");
				String key1 = fields1[0];

				String [] fields2 = object2.split("\t");
				String key2 = fields2[0];

				// Subtracting key1 from key2 gives descending order: keys 3 and 5 give 5 - 3 = 2,
				// so the record keyed 5 sorts first. Equal numbers fall through to a descending
				// string comparison.
				int cmp = Integer.parseInt(key2) - Integer.parseInt(key1);
				if (cmp != 0) {
					return cmp;
				}
				return key2.compareTo(key1);
			}
		});

	}

	@Override
	public List<String> map(List<String> inputRecords) {

		List<String> output = new ArrayList<String>();
		
		for (String inputRecord : inputRecords) {
			// The record is parsed and rebuilt by the RecordMR type from
			// CountRecursiveTermClosure_MR, so fields other than the key keep their layout.
			CountRecursiveTermClosure_MR.RecordMR r = new CountRecursiveTermClosure_MR.RecordMR(inputRecord);

			int nbSpeTerms = r.getSpecifics().length;
			r.setKey(Integer.toString(nbSpeTerms));
		
			output.add(r.toRecordString());
		}
		
		return output;
	}

	@Override
	public List<String> reduce(List<String> records) {
		List<String> outputRecords = new ArrayList<String>(records);
		return outputRecords;
	}

}

package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.grouping.Dictionary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TermGroupingHelper {

	public static final char KEY_SEPARATOR_CHAR = '.';
	public static final String PERSON_TYPENAME = "Person";
	public static final String UNKNOWN_TYPENAME = "Unknown";
	
	/**
	 * Re-organizes records within a homogeneous collection of chunk records in accordance to the name
	 * grouping rule : "Chunks of style 'Unknown' can join Chunks of style 'Person', unless this 
	 * bumps Bill Thunknown to Bill Gates".
	 * 
	 * @param sameKeyRecords - a homogeneous collection of chunk records
	 * @param dict - the dictionary
	 * @return a potentially different grouping of the collection of chunk records 
	 */
	public static List<List<XtrRecord>> reProcessKeys(List<XtrRecord> sameKeyRecords, Dictionary dict) {
		List<XtrRecord> personRecords = null;
		List<XtrRecord> unknownRecords = null;
		String lastKey = null;
		List<List<XtrRecord>> outputRecords = new ArrayList<>();
		
		//
		// Copy the records
		//
		List<XtrRecord> sameKeyRecordsCopy = new ArrayList<>(sameKeyRecords.size());
		for (XtrRecord record : sameKeyRecords) sameKeyRecordsCopy.add(new XtrRecord(record));
		
		//
		// Disassemble
		//
		
		for (XtrRecord record : sameKeyRecordsCopy) {
			String key = record.getKey();
			assert(lastKey == null || key.equals(lastKey));
			
			if (record.getTypeName() != null && record.getTypeName().equals(PERSON_TYPENAME)) {
				if (personRecords == null) personRecords = new ArrayList<>();
				personRecords.add(record);
			} else if (record.getTypeName() != null && record.getTypeName().equals(UNKNOWN_TYPENAME)) {
				if (unknownRecords == null) unknownRecords = new ArrayList<>();
				unknownRecords.add(record);
			}
			lastKey = record.getKey();
		}
		
		// 
		// Apply the rules
		//
		if (personRecords == null) {
			outputRecords.add(sameKeyRecords);
			return outputRecords;
		}
		
		assert(unknownRecords == null || unknownRecords.size() == 1);
		XtrRecord unknown = null;
		if (unknownRecords != null) {
			unknown = unknownRecords.get(0);
			assert(dict.tokenize(unknown.getConcept()).size() == 1);
		}
		
		// key-to-personRecords
		Map<String, List<XtrRecord>> key2persons = new HashMap<>();
		
		// key each person record by its sorted name components
		for (XtrRecord record : personRecords) {
			List<String> personTermComponents = dict.componentizePersonNames(record.getConcept(), false /*no diacritics*/);
			
			Collections.sort(personTermComponents);
			
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < personTermComponents.size(); i++) {
				if (i > 0) sb.append(KEY_SEPARATOR_CHAR);
				sb.append(personTermComponents.get(i));
			}
			String key = sb.toString();
			record.setKey(key);
			
			List<XtrRecord> keyGroup = key2persons.get(key);
			if (keyGroup == null) {
				keyGroup = new ArrayList<>();
				key2persons.put(key, keyGroup);
			}
			keyGroup.add(record);
		}
		
		//
		// if there's just one full person name that outwits others, associate Unknown with it.
		//
		
		if (unknown != null) {
			int maxSummedNbOcc = 0;
			List<XtrRecord> maxGroup = null;
			int secondHighestSummedNbOcc = 0;
			
			for (List<XtrRecord> group : key2persons.values()) {
				int summedNbOcc = 0;
				for (XtrRecord record : group) {
					summedNbOcc += record.getNbOccs();
				}
				
				if (summedNbOcc == maxSummedNbOcc) {
					secondHighestSummedNbOcc = summedNbOcc;
				} else if (summedNbOcc > maxSummedNbOcc) {
					maxGroup = group;
					maxSummedNbOcc = summedNbOcc;
				}
			}
			if (secondHighestSummedNbOcc < maxSummedNbOcc) {
				String key = maxGroup.get(0).getKey();
				unknown.setKey(key);
				//
				// Assign the unknown record to the dominant person
				//
				personRecords.add(unknown);
			}
		}
		
		//
		// Re-aggregate records on key
		//
		
		Map<String, List<XtrRecord>> key2records = new HashMap<>();
		
		for (XtrRecord record : sameKeyRecordsCopy) {
			List<XtrRecord> keyGroup = key2records.get(record.getKey());
			if (keyGroup == null) {
				keyGroup = new ArrayList<XtrRecord>();
				key2records.put(record.getKey(), keyGroup);
			}
			keyGroup.add(record);
		}
		
		for (List<XtrRecord> group : key2records.values()) {
			outputRecords.add(group);
		}

		return outputRecords;
	}

}

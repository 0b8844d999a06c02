/*
 * Indexes an extraction result for scoring: records by lead concept, records grouped by type name,
 * the TLA records, and one delimited string of all lead concepts. getWildCardCandidates runs a
 * regular expression over that string to list the concepts that fit a wildcard pattern.
 */
package com.ibm.spss.textanalytics.scoring.spssconverter;

import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.tla.TLARecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoringXtrResult {

	/**
	 * Uses a fixed sample concept string for main, leaving the maps empty and xtrResult null.
	 */
	public ScoringXtrResult() {
		lCommaSeparatedConcepts = "\\,light\\,\\,light\\,\\,work\\,\\,work\\,small\\,\\,light\\,\\,work\\,";	
	}
	public ScoringXtrResult(XtrResult xtrResult) {
		this.xtrResult = xtrResult;
		StringBuffer sb = new StringBuffer();

		Iterator<XtrRecordApi> it = xtrResult.getXtrRecords();
		int index = 0;
		while (it.hasNext()) {
			XtrRecordApi xtrRecord = it.next();
			// A duplicate lead replaces the earlier record.
			lConceptXtrRecords.put(xtrRecord.getLead(), xtrRecord);
			// Each lead is wrapped in backslash-comma pairs; e.g. leads a and b give \,a\,\,b\,\,
			// so every concept sits between its own delimiters. With no records the string is
			// empty.
			if (index == 0) {
				sb.append("\\,");
			}
			sb.append(xtrRecord.getLead());
			sb.append("\\,");
			sb.append("\\,");
			
			List<XtrRecordApi> lTypes = lTypeXtrRecords.get(xtrRecord.getTypeName());
			if (lTypes == null) {
				lTypes = new ArrayList<XtrRecordApi>();
				lTypeXtrRecords.put(xtrRecord.getTypeName(), lTypes);
			}
			lTypes.add(xtrRecord);
			
			index++;
		}
		lCommaSeparatedConcepts = sb.toString();
		Iterator<TLARecord> itTLA = xtrResult.getTLARecords();
		while (itTLA.hasNext()) {
			TLARecord tlaRecord = itTLA.next();
			lTLARecords.add(tlaRecord);
		}
	}
	public XtrRecordApi getResultForConcept(String concept) {
		return lConceptXtrRecords.get(concept);
	}
	public List<XtrRecordApi> getResultForType(String type) {
		return lTypeXtrRecords.get(type);
	}
	public ArrayList<TLARecord> getTLARecords() {
		return lTLARecords;
	}

	public List<String> getWildCardCandidates(String regexp) {
		ArrayList<String> wcCandidates = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		
		// In source, "\\\\," is the regex \\, which matches the literal backslash-comma delimiter.
		sb.append("\\\\,");
		sb.append(regexp);
		sb.append("\\\\,");

		// Widening the class [^\*\s] to also exclude comma and backslash stops a wildcard part
		// from running across a delimiter into the next concept.
		String newRegexp = sb.toString().replace("[^\\*\\s]", "[^\\*\\s\\,\\\\]");
		Pattern pattern = Pattern.compile(newRegexp);
		Matcher m = pattern.matcher(lCommaSeparatedConcepts);
		List<String> matches = new ArrayList<String>();
		while (m.find()) {
			String s = m.group();
			// Strips the two-character delimiters at both ends; e.g. the match \,b\, gives b.
			s = s.substring(2, s.length() - 2);
			wcCandidates.add(s);
		}
		return wcCandidates;
	}
	
	/**
	 * Runs getWildCardCandidates on the sample string; the results are not printed.
	 */
	public static void main(String[] args) {
		ScoringXtrResult result = new ScoringXtrResult();
		List<String> candidates = result.getWildCardCandidates("light");
		candidates = result.getWildCardCandidates("work");
		candidates = result.getWildCardCandidates("lig*");
	}
	
	private Map<String, XtrRecordApi> lConceptXtrRecords = new HashMap<String, XtrRecordApi>();
	private Map<String, List<XtrRecordApi>> lTypeXtrRecords = new HashMap<String, List<XtrRecordApi>>();
	private ArrayList<TLARecord> lTLARecords = new ArrayList<TLARecord>();
	private String	lCommaSeparatedConcepts;
	private XtrResult xtrResult;
	
	
}

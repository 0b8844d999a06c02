/*
 * Maps the last character of a term to a part-of-speech value for one numbered, named entry, using
 * two tables: one gives a simplified name and one gives a detailed numeric tag stored as text.
 * Each lookup falls back to the entry under the key "default" when the last character has no
 * entry.
 */
package com.ibm.spss.textanalytics.extractor.nttdata;

import java.util.HashMap;

public class ProjSensoPos {
	private int m_id;
	private String m_name;
	/**
	 * Keys are single trailing characters or "default"; values are decimal integers in text form,
	 * parsed by getDetailedPosTag.
	 */
	private HashMap <String , String > m_detailedposes;
	private HashMap <String,  String > m_simplifiedposes;
	
	public ProjSensoPos() {
		m_id = 0;
		m_name = "";
		m_detailedposes = new HashMap <String,  String >();
		m_simplifiedposes = new HashMap <String , String >();
	}
	public ProjSensoPos(int id, String name) {
		m_id = id;
		m_name = name;
		m_detailedposes = new HashMap <String, String >();
		m_simplifiedposes = new HashMap <String , String  >();
	}
	/**
	 * Replaces the table by reference, so later addDetailedConversion calls write into the
	 * caller's map.
	 */
	public void setDetailedConversion(HashMap <String , String > detailedposes) {
		m_detailedposes = detailedposes;
	}
	public HashMap <String  , String > getDetailedConversion() {
		return m_detailedposes;
	}
	public void addDetailedConversion(String trailing,String posTag) {
		m_detailedposes.put(trailing, posTag);
	}
	public void setSimplifiedConversion(HashMap <String, String > simplifiedposes) {
		m_simplifiedposes = simplifiedposes;
	}
	public HashMap <String, String > getSimplifiedConversion() {
		return m_simplifiedposes;
	}
	public void addSimplifiedConversion(String trailing, String posName) {
		m_simplifiedposes.put(trailing, posName);
	}
	
	public int getId() {
		return m_id;
	}
	public void setId(int id) {
		m_id = id;
	}
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Only the final character is looked up, so the term "abc" checks key "c"; sterm must be
	 * non-empty or substring throws. Returns null when neither that character nor "default" has an
	 * entry.
	 */
	public String getSimplifiedPosName(String sterm) {
		String slast = sterm.substring(sterm.length() -1);
		String spos = m_simplifiedposes.get(slast);
		if (spos != null) {
			return spos;
		}
		spos = m_simplifiedposes.get("default");
		return spos;
	}
	/**
	 * Uses the same lookup as getSimplifiedPosName but parses the stored text with
	 * Integer.valueOf, so a non-numeric value throws NumberFormatException; -1 means neither key
	 * exists.
	 */
	public int getDetailedPosTag(String sterm) {
		String slast = sterm.substring(sterm.length() -1);
		String ipos = m_detailedposes.get(slast);
		if (ipos != null) {
			return Integer.valueOf (ipos);
		}
		ipos = m_detailedposes.get("default");
		if (ipos != null) {
			return Integer.valueOf(ipos);
		}
		return -1;
	}
}

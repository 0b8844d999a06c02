/*
 * Carries only a concept, its type, its lead and its offsets. The other interface getters return
 * fixed values (0, an empty string, false or null), so code reading it through XtrRecordApi sees
 * no counts, document ids, keys or language.
 */
package com.ibm.spss.textanalytics.extractor;

public class XtrRecordLight implements XtrRecordApi{

	private String concept;
	private String typeName;
	private String lead;
	private int  offsetBegin;
	private int  offsetEnd;
	
	public XtrRecordLight() {
	}

	/**
	 * The strings are stored before parsing, so they survive a bad offset, which prints the row to
	 * standard error. Offsets that are not parsed stay at 0 on a new record, not at -1 as in
	 * XtrRecord.
	 */
	public void init(String concept, String offsetBegin,String offsetEnd,String typeName,String lead) {
		this.concept = concept;
		this.typeName = typeName;
		this.lead = lead;
		try{
			this.offsetBegin = Integer.parseInt(offsetBegin);
			this.offsetEnd = Integer.parseInt(offsetEnd);
		}catch(NumberFormatException e){
			String s = concept + "," + offsetBegin +"," + offsetEnd +","+typeName+","+(lead==null?"":lead);
			System.err.println("XtrRecord format error: "+s);
		}
	}

	public String getConcept(){
		return concept;
	}
	@Override
	public int getNbOccs() {
		return 0;
	}
	@Override
	public String getDocids() {
		return "";
	}
	@Override
	public String getTypeName() {
		return typeName;
	}
	@Override
	public String getLead() {
		return lead;
	}
	@Override
	public boolean isFullySubstitued() {
		return false;
	}
	@Override
	public String getKey() {
		return null;
	}
	@Override
	public String getLang() {
		return null;
	}
	@Override
	public int getOffsetBegin() {
		return offsetBegin;
	}
	@Override
	public int getOffsetEnd() {
		return offsetEnd;
	}
	@Override
	public boolean isInflected() {
		return false;
	}

}

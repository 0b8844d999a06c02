/*
 * Holds one extracted concept parsed from a comma separated row: init fills it from the row's
 * string columns, the mutators add to an occurrence count and a comma separated document id list,
 * and toCsv writes the columns back out in the same order. The methods that read or change the
 * count and the document ids are synchronized, so they take the record's lock. Offsets stay at -1
 * until set, and getKey reads the primary key.
 */
package com.ibm.spss.textanalytics.extractor;

public class XtrRecord implements XtrRecordApi{

	// comma separated fields, column numbers start at 0
	private String concept;        // concept - column 0: string
	private int nbOccs = 0;        // nbOccs - column 4: number of occurrences
	private String typeName;      // typeName - column 5
	private String lead;          // lead - column 6: string
	private boolean isFullySubstitued; // isFullySubstitued - column 7: 1 true, 0 false
	private String  primaryKey;
	private String  secondaryKey;
	private String  leadtermKey;
	private String  lang;          // lang - column 3: string
	private int offsetBegin = -1;  // offset begin -1 for null
	private int offsetEnd = -1;
	private boolean isInflected = false;
	/**
	 * Created on first use by init or addDocid, so a record with no document ids keeps null here
	 * and getDocids returns an empty string.
	 */
	private StringBuffer strBufDocids = null;// comma separated list of document ids

	public XtrRecord() {
	}

	/**
	 * The copy refers to the same StringBuffer of document ids as the source, so addDocid on
	 * either record changes the list both report.
	 */
	public XtrRecord(XtrRecord record) {
		this.concept = record.concept;
		this.nbOccs = record.nbOccs;
		this.strBufDocids = record.strBufDocids;
		this.typeName = record.typeName;
		this.lead = record.lead;
		this.isFullySubstitued = record.isFullySubstitued;
		this.primaryKey = record.primaryKey;
		this.secondaryKey = record.secondaryKey;
		this.lang = record.lang;
		this.offsetBegin = record.offsetBegin;
		this.offsetEnd = record.offsetEnd;
	}

	/**
	 * Arguments follow the column order toCsv writes. The strings are stored first, then the
	 * numbers are parsed in turn; a null or non-numeric value stops at that parse, prints the row
	 * to standard error and leaves later fields as they were. For example, an offsetEnd of "x"
	 * keeps the parsed offsetBegin, while offsetEnd stays -1 on a new record and no document ids
	 * are set. Only a flag that parses to 1 gives true; "0" or "2" give false.
	 */
	public void init(String concept, String offsetBegin,String offsetEnd,String lang,String nbOccs,String typeName,String lead,String isFullySubstitued,String docids) {
		try{
			this.concept = concept;
			this.typeName = typeName;
			this.lead = lead;
			this.isFullySubstitued = Integer.parseInt(isFullySubstitued)==1?true:false;
			// A key from earlier use is dropped, so toCsv omits the key column until a key is set
			// again.
			this.primaryKey = null;
			this.nbOccs = Integer.parseInt(nbOccs);
			this.lang = lang;
			this.offsetBegin = Integer.parseInt(offsetBegin);
			this.offsetEnd = Integer.parseInt(offsetEnd);
			if (docids != null && !docids.isEmpty()) {
				this.strBufDocids = new StringBuffer(docids);
			}
		}catch(NumberFormatException e){
			String s = concept + "," + offsetBegin +"," + offsetEnd +"," + lang +"," + nbOccs+","+typeName+","+(lead==null?"":lead)+","+isFullySubstitued+","+docids;
			System.err.println("XtrRecord format error: "+s);
		}
	}

	public String getConcept(){
		return concept;
	}
	public void setConcept(String concept) {
		this.concept = concept;
	}
	public synchronized int getNbOccs() { 
		return nbOccs;
	}
	public synchronized String getDocids() {
		if (strBufDocids == null)
			return "";
		return strBufDocids.toString();
	}
	@Deprecated
	public synchronized void setNbOccs(int nbOccs) {
		this.nbOccs = nbOccs;
	}

	public synchronized void incrementNbOccs() {
		this.nbOccs+=1;
	}

	/**
	 * Null or empty ids are ignored, and later ids are joined with a comma: "d1" then "d2" gives
	 * "d1,d2". A repeated id is appended again.
	 */
	public synchronized void addDocid (String docid) {
		if (docid == null || docid.isEmpty())
			return;
		if (strBufDocids == null) {
			strBufDocids = new StringBuffer(docid);
		}else{
			strBufDocids.append("," + docid);
		}
	}

	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public String getLead() {
		return lead;
	}
	public void setLead(String lead) {
		this.lead = lead;
	}
	public boolean isFullySubstitued() {
		return isFullySubstitued;
	}
	public void setFullySubstitued(boolean isFullySubstitued) {
		this.isFullySubstitued = isFullySubstitued;
	}

	/**
	 * Every value is wrapped in double quotes, and a null field prints as null, except lead, which
	 * prints empty. The primary key becomes a ninth column only when set, and document ids, the
	 * secondary key and inflection are never written.
	 */
	public String toCsv(){
		String result =	
		"\"" + concept + "\"," +
		"\"" + offsetBegin + "\"," +
		"\"" + offsetEnd + "\"," +
		"\"" + lang + "\"," +
		"\"" + nbOccs + "\"," +
		"\"" + typeName + "\"," +
		"\"" + (lead == null?"":lead) + "\"," +
		"\"" + (isFullySubstitued?"1":"0") + "\"";

		if (primaryKey != null) {
			result = result + ",\"" + primaryKey + "\"";
		}
		
		return result ;
	}

	public void incrementNbOccs(int increment) {
		nbOccs+=increment;
	}

	public void setKey(String key) {
		setPrimaryKey(key);
	}

	@Override	
	public String getKey() {
		return getPrimaryKey();
	}

	public void setPrimaryKey(String key){
		primaryKey = key;
	}
	public String getPrimaryKey(){
		return primaryKey;
	}
	
	public void setSecondaryKey(String key){
		secondaryKey = key;
	}
	public String getSecondaryKey(){
		return secondaryKey;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getLang() {
		return lang;
	}
	public int getOffsetBegin() {
		return offsetBegin;
	}
	public void setOffsetBegin(int offsetBegin) {
		this.offsetBegin = offsetBegin;
	}
	public int getOffsetEnd() {
		return offsetEnd;
	}
	public void setOffsetEnd(int offsetEnd) {
		this.offsetEnd = offsetEnd;
	}

	public boolean isInflected() {
		return isInflected;
	}

	public void setInflected(boolean isInflected) {
		this.isInflected = isInflected;
	}

	public String getLeadtermKey() {
		return leadtermKey;
	}

	public void setLeadtermKey(String leadtermKey) {
		this.leadtermKey = leadtermKey;
	}

	@Override
	public String toString() {
		return "XtrRecord [concept=" + concept +  ", typeName=" + typeName + ", lead=" + lead + ", lang=" + lang + ", offsetBegin=" + offsetBegin + ", offsetEnd=" + offsetEnd + ", isInflected=" + isInflected +"]";
	}
	
}

package com.ibm.spss.textanalytics.scoring;

import java.util.Iterator;
import java.util.List;

/**
 * Contains the scores of a document represented as a List of ScoreRecords
 */
public class ScoreDoc
{
	private Long docId;
	private List<ScoreRecord> scoreRecords;

	/**
	 * Constructor
	 * @deprecated The userDocId and docText parameters will be ignored
	 */
	@Deprecated
	public ScoreDoc(Long docId, String userDocId, String docText, List<ScoreRecord> scoreRecords)
	{
		this.docId = docId;
		this.scoreRecords = scoreRecords;
	}
	
	public ScoreDoc(Long docId, List<ScoreRecord> scoreRecords)
	{
		this.docId = docId;
		this.scoreRecords = scoreRecords;
	}

	/** 
	 * @return the id of the scored document
	 */
	public Long getDocId()
	{
		return docId;
	}
	
	public void setDocId(Long docId)
	{
		this.docId = docId;
	}
	
	/** 
	 * @deprecated This method now returns an empty string
	 * @return an empty string
	 */
	@Deprecated
	public String getUserDocId()
	{
		return "";
	}
	
	/**
	 * @deprecated This method is now a no-op
	 */
	@Deprecated
	public void setUserDocId(String userDocId)
	{
	}
	
	/** 
	 * @deprecated This method now returns an empty string
	 * @return an empty string
	 */
	@Deprecated
	public String getDocText()
	{
		return "";
	}
	
	/**
	 * @deprecated This method is now a no-op
	 */
	@Deprecated
	public void setDocText(String docText)
	{
	}

	/** 
	 * @return a list containing the scores of the document
	 */
	public List<ScoreRecord> getScoreRecords()
	{
		return scoreRecords;
	}
	
	public void setScoreRecords(List<ScoreRecord> scoreRecords)
	{
		this.scoreRecords = scoreRecords;
	}

	/** 
	 * @return the iterator to access to the ScoreRecords 
	 */
	public Iterator<ScoreRecord> getScoreRecordsIterator()
	{
		return scoreRecords.iterator();
	}

	@Override
	public String toString() {
		return "ScoreDoc [docId=" + docId + ", scoreRecords=" + scoreRecords + "]";
	}


}

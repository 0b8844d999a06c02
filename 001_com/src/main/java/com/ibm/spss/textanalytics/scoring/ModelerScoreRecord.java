/*
 * One output row as an ordered list of string values, appended in the column order that
 * ModelerScoreResult.getDataModel gives; getFields returns the live list.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;

public class ModelerScoreRecord {

	public ModelerScoreRecord()
	{
	}

	public void addField(String field)
	{
		lFields.add(field);
	}
	
	public ArrayList<String> getFields()
	{
		return lFields;
	}
	
	
	private ArrayList<String> lFields = new ArrayList<>();
}

/*
 * Names the ways document text can be ordered: by text, by user id or by Lucene document number,
 * each ascending or descending, or not at all.
 */
package com.ibm.spss.textanalytics;

public enum DocTextSort
{
	AtoZ
	, ZtoA
	,userID_AtoZ
	,userID_ZtoA
	,luceneDocNum_ascending
	,luceneDocNum_descending
	,NONE
	;
	
}

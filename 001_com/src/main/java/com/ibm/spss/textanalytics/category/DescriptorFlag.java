/*
 * Lists six descriptor kinds, one of them ERROR, with no behaviour attached.
 */
package com.ibm.spss.textanalytics.category;

public enum DescriptorFlag
{
	CONCEPT,
	TYPE,
	TYPE_PATTERN,
	CONCEPT_PATTERN,
	RULE,
	ERROR;
}

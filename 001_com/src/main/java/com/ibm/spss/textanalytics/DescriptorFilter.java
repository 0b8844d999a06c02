package com.ibm.spss.textanalytics;

/** 
 * Implementors select the descriptors (terms or types) they accept as
 * valid filtered descriptors.
 */
public interface DescriptorFilter
{
	boolean isValid(String descriptor);

}

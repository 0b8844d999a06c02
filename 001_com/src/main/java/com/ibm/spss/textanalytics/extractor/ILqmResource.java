/*
 * An empty class with no fields or methods of its own.
 */
package com.ibm.spss.textanalytics.extractor;

public class ILqmResource
{
}

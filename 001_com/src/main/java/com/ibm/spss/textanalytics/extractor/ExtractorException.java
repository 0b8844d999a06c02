/*
 * Checked exception for extraction failures, carrying either a message or a wrapped cause.
 */
package com.ibm.spss.textanalytics.extractor;

@SuppressWarnings("serial")
public class ExtractorException extends Exception
{
	public ExtractorException(String message)
	{
		super(message);
	}

	public ExtractorException(Throwable cause)
	{
		super(cause);
	}

}

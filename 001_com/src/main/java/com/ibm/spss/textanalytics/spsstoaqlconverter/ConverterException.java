/*
 * Checked exception made from either a message text or a wrapped underlying cause.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

@SuppressWarnings("serial")
public class ConverterException extends Exception
{
	public ConverterException(String message)
	{
		super(message);
	}

	public ConverterException(Throwable cause)
	{
		super(cause);
	}

}

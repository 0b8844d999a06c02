/*
 * Checked exception holding either a message or a wrapped cause, never both.
 */
package com.ibm.spss.textanalytics.parameters;

@SuppressWarnings("serial")
public class ParameterException extends Exception
{
	public ParameterException(String message)
	{
		super(message);
	}

	public ParameterException(Throwable cause)
	{
		super(cause);
	}

}

/*
 * Checked exception with no state of its own: each constructor hands its message, cause, or both
 * unchanged to Exception.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

@SuppressWarnings("serial")
public class CategoryAPIException extends Exception
{
	public CategoryAPIException(String message)
	{
		super(message);
	}

	public CategoryAPIException(Throwable cause)
	{
		super(cause);
	}

	public CategoryAPIException(String message, Throwable cause)
	{
		super(message, cause);
	}

}

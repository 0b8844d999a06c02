/*
 * Checked exception that passes a message, a cause, or both straight to Exception, adding no
 * state.
 */
package com.ibm.spss.textanalytics;

@SuppressWarnings("serial")
public class StorageException extends Exception
{
	public StorageException(String message)
	{
		super(message);
	}

	public StorageException(Throwable cause)
	{
		super(cause);
	}

	public StorageException(String message, Throwable cause)
	{
		super(message, cause);
	}

}

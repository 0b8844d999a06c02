/*
 * Checked exception whose four constructors pass the message, the cause or both straight to
 * Exception.
 */
package com.qualara.rosetta.spssml;

public class SPSSMLHelperException
	extends Exception
{
	private static final long serialVersionUID = 1L;

	public SPSSMLHelperException() 
		{
		super();
		}

	/**
	 * @param message
	 */
	public SPSSMLHelperException(String message) 
		{
		super(message);
		}

	/**
	 * @param message
	 * @param cause
	 */
	public SPSSMLHelperException(String message, Throwable cause) 
		{
		super(message, cause);
		}

	/**
	 * @param cause
	 */
	public SPSSMLHelperException(Throwable cause) 
		{
		super(cause);
		}

	}

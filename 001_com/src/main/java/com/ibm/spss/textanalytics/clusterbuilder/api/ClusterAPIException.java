/*
 * Checked exception for the cluster API, with the four standard Exception constructors passing
 * message and cause to the superclass.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

@SuppressWarnings("serial")
public class ClusterAPIException extends Exception
{
	public ClusterAPIException()
	{
		super();
	}

	public ClusterAPIException(String message)
	{
		super(message);
	}

	/**
	 * The message becomes cause.toString(), or null when cause is null.
	 */
	public ClusterAPIException(Throwable cause)
	{
		super(cause);
	}

	public ClusterAPIException(String message, Throwable cause)
	{
		super(message, cause);
	}

}

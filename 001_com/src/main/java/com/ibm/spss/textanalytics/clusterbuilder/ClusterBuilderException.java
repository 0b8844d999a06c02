/*
 * Checked exception for cluster-building failures, built with a message, a cause, both or neither.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

public class ClusterBuilderException extends Exception {
	
	public ClusterBuilderException ( String message)
	{
		super(message);
	}

	public ClusterBuilderException (Throwable cause)
	{
		super(cause);
	}

	public ClusterBuilderException ( String message, Throwable cause)
	{
		super(message, cause);
	}

	public ClusterBuilderException ()
		{
		}
}

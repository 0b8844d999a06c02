/*
 * Checked exception raised when an embedded classpath resource cannot be opened; its constructors
 * pass the message and cause straight to Exception.
 */
package com.ibm.spss.textanalytic;

public class ResourceProviderException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResourceProviderException()
    {
        super();
    }

    public ResourceProviderException(String message)
    {
        super(message);
    }

    public ResourceProviderException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ResourceProviderException(Throwable cause)
    {
        super(cause);
    }
}

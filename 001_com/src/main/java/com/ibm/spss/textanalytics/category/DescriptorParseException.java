/*
 * A checked exception, so callers must catch or declare it; its four constructors only pass the
 * message, the cause or both straight to Exception.
 */
package com.ibm.spss.textanalytics.category;

public class DescriptorParseException extends Exception
{
    public DescriptorParseException()
    {
	super();
    }
    
    public DescriptorParseException(String message, Throwable cause)
    {
	super(message, cause);
    }
    
    public DescriptorParseException(String message)
    {
	super(message);
    }
    
    public DescriptorParseException(Throwable cause)
    {
	super(cause);
    }
}

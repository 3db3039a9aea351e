package com.mideria.myIDSecurityLibrary;

/**
 * Thrown when a context of the wrong type is passed in, e.g. an Application context where an Activity is required.
 */
public class InvalidContextException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidContextException(String message)
    {
        super(message);
    }
}

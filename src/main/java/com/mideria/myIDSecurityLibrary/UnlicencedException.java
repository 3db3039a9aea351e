package com.mideria.myIDSecurityLibrary;

/**
 * Thrown when the application has not been registered with a valid licence.
 */
public class UnlicencedException extends Exception
{
    private static final long serialVersionUID = 1L;

    public UnlicencedException(String message)
    {
        super(message);
    }
}

package com.mideria.myIDSecurityLibrary;

/**
 * Thrown when a call that must run on a background worker thread is made on the main thread.
 */
public class NotRunningOnBackgroundThreadException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NotRunningOnBackgroundThreadException(String message)
    {
        super(message);
    }
}

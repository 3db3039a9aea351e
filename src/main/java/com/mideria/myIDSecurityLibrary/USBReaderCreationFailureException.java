package com.mideria.myIDSecurityLibrary;

/**
 * Reported when a USB reader could not be created for an attached device.
 */
class USBReaderCreationFailureException extends Exception
{
    private static final long serialVersionUID = 1L;

    USBReaderCreationFailureException()
    {
        super("The USB reader could not be created");
    }
}

package com.telravio.android;

/**
 * SDK exception throw from server/cloud returning with status code = 2
 */
public class TelravioAuthException extends TelravioException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor for a new Exception.
     */
    public TelravioAuthException() {
        // Unlike the message constructors, this leaves the status code at the base default,
        // SC_SDK_INTERNAL_EXCEPTION.
        super();
    }

    /**
     * Contructor for a new Exception
     * @param message  The message of the error
     */
    public TelravioAuthException(String message) {
        // The status code is fixed to SC_MESSAGE_FROM_CLOUD.
        super(message, SC_MESSAGE_FROM_CLOUD);
    }

    /**
     * Constructor for a new Exception
     * @param message    The message of the error
     * @param throwable  Throwable object
     */
    public TelravioAuthException(String message, Throwable throwable) {
        super(message, throwable, SC_MESSAGE_FROM_CLOUD);
    }
}

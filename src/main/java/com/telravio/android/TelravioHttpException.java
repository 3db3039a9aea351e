package com.telravio.android;

/**
 *
 * TelravioHttpException distinguishes the cases of http exceptions from other cases. It extends
 * {@link Exception} and has an additional status code.
 *
 */
public class TelravioHttpException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 when the message-only constructor is used. This is not a TelravioException: SDK
     * methods catch it and rethrow a TelravioException with SC_HTTP_EXCEPTION, keeping only the
     * message.
     */
    private int mStatusCode;

    /**
     * Create an exception with its status code and detail message.
     *
     * @param statusCode
     * @param message
     */
    public TelravioHttpException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    /**
     * Create an exception with its status code, detail message and Throwable object.
     *
     * @param statusCode
     * @param message
     * @param throwable
     */
    public TelravioHttpException(int statusCode, String message, Throwable throwable) {
        super(message, throwable);
        mStatusCode = statusCode;
    }

    /**
     * Create an exception with its detail message.
     *
     * @param message
     */
    public TelravioHttpException(String message) {
        // The status code is left at 0.
        super(message);
    }

    /**
     * Gets status code
     *
     * @return the status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

}

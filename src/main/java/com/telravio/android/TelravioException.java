package com.telravio.android;

/**
 * Checked SDK error that carries a status code. Constructors without a statusCode argument keep
 * SC_SDK_INTERNAL_EXCEPTION (1).
 */
public class TelravioException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Status code indicates the error happened in SDK internal */
    public static final int SC_SDK_INTERNAL_EXCEPTION = 1;
    /** Status code indicates the enum error message from server or cloud */
    public static final int SC_MESSAGE_FROM_CLOUD = 2;
    /** Status code indicates the http exception */
    public static final int SC_HTTP_EXCEPTION = 3;
    /** Status code indicates the request is not allowed */
    public static final int NOT_ALLOWED_STATUS = 4;

    /**
     * Default for every constructor without a status code. NOT_ALLOWED_STATUS (4) is also compared
     * directly with the server's fast-enroll status, so changing its value changes which server
     * status is reported as not allowed.
     */
    private int mStatusCode = SC_SDK_INTERNAL_EXCEPTION;

    /**
     * Constructor for a new default Exception.
     */
    public TelravioException() {
        super();
    }

    /**
     * Contructor for a new Exception
     * @param description  The description of the error
     */
    public TelravioException(String description) {
        super(description);
    }

    /**
     * Contructor for a new Exception
     * @param description  The description of the error
     * @param statusCode   Status code for the error
     */
    public TelravioException(String description, int statusCode) {
        super(description);
        mStatusCode = statusCode;
    }

    /**
     * Constructor for a new Exception
     * @param description  The description of the error
     * @param throwable    Throwable object
     */
    public TelravioException(String description, Throwable throwable) {
        super(description, throwable);
    }

    /**
     * Constructor for a new Exception
     * @param description  The description of the error
     * @param throwable    Throwable object
     * @param statusCode   Status code for the error
     */
    public TelravioException(String description, Throwable throwable, int statusCode) {
        super(description, throwable);
        mStatusCode = statusCode;
    }

    /**
     * @return the mStatusCode
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}

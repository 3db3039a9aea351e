package com.galnevan.android.mtk.api.smartcardio;

/**
 * Exception for errors that occur during communication with a smart card or its reader. The
 * error code is the smart card service code (0 when none applies).
 */
public class CardException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public CardException(String message) {
        this(message, null, 0);
    }

    public CardException(String message, int errorCode) {
        this(message, null, errorCode);
    }

    public CardException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * @return the smart card service error code, 0 when none applies
     */
    public int getErrorCode() {
        return errorCode;
    }
}

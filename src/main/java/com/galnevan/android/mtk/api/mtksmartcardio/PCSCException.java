package com.galnevan.android.mtk.api.mtksmartcardio;

import android.os.RemoteException;

import com.galnevan.android.mtk.smartcard.SmartCardError;

/**
 * Error reported by the smart card service, carrying its PC/SC code.
 */
final class PCSCException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * SCARD_F_COMM_ERROR: the service could not be reached.
     */
    private static final int SCARD_F_COMM_ERROR = 0x80100013;

    final int code;

    PCSCException(int code) {
        super(String.format("PC/SC error 0x%08x", code));
        this.code = code;
    }

    PCSCException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Reports a failed call to the service.
     */
    static void throwIt(RemoteException e) throws PCSCException {
        throw new PCSCException(SCARD_F_COMM_ERROR, "Smart card service call failed", e);
    }

    /**
     * Throws when the service reported an error.
     */
    static void throwIf(SmartCardError error) throws PCSCException {
        if (error.isError()) {
            throw new PCSCException(error.getCode(), error.getMessage(), null);
        }
    }
}

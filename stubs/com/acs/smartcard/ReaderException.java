// Stand-in for the ACS smart card reader library (com.acs.smartcard, not served): CCID over USB.
package com.acs.smartcard;

/**
 * Reported by the reader when a command fails.
 */
public class ReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReaderException(String message) {
        super(message);
    }
}

// Stand-in for the ACS smart card reader library (com.acs.smartcard, not served): CCID over USB.
package com.acs.smartcard;

/**
 * Reported when the card does not answer the reset.
 */
public class UnresponsiveCardException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public UnresponsiveCardException(String message) {
        super(message);
    }
}

// Stand-in for the ACS smart card reader library (com.acs.smartcard, not served): CCID over USB.
package com.acs.smartcard;

/**
 * Reported when the card was removed from the slot.
 */
public class RemovedCardException extends ReaderException {

    private static final long serialVersionUID = 1L;

    public RemovedCardException(String message) {
        super(message);
    }
}

package com.mideria.myIDSecurityLibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;
import com.acs.smartcard.RemovedCardException;
import com.acs.smartcard.UnresponsiveCardException;

// This is the ACR38-specific implementation
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
final class ACR38USBReader extends USBReader implements Reader.OnStateChangeListener {
    // This class is only interested in slot 0
    private static final int SLOT_NUMBER = 0;
    private static final String ACR38_NAME = "ACS ACR38 USB Reader";
    /**
     * Number of extra cold-reset attempts after an unresponsive card. With 2, power-up is tried at
     * most three times: one warm reset, then two cold resets.
     */
    private static final int UNRESPONSIVE_CARD_RESET_LIMIT = 2;

    private Reader _acsReader = null;

    /**
     * The Reader is shared with ACR38Monitor. This class opens and closes it and installs itself
     * as its state listener.
     */
    public ACR38USBReader(Context context, Reader acsReader, String usbReaderDeviceName) {
        super(context, usbReaderDeviceName);

        _name = ACR38_NAME;
        _acsReader = acsReader;
    }

    // Given the contents of the supplied byte array, deduce whether or not the card's protocol is T0 (1) or T1 (2)
    private int deduceProtocol(byte[] atr) {
        // Stays T0 when the ATR is shorter than 2 bytes or T0 signals no TD1 (bit 0x80 clear).
        int cardsProtocol = Reader.PROTOCOL_T0;
        // Check to see whether the ATR has any T-planes (the minimum length for a valid ATR is 2 (TS & T0)):
        if ((atr.length > 1) && ((atr[1] & 0x80) == 0x80)) {
            // Check TD1's nibble:
            int indexOfTD = 2;
            // Each interface byte TA1, TB1, TC1 that is present (T0 bits 0x10, 0x20, 0x40) moves
            // TD1 one byte further. For example, T0 = 0xB0 means TA1 and TB1 are present, so TD1
            // is at index 4.
            if ((atr[1] & 0x10) == 0x10){
                ++indexOfTD;
            }
            if ((atr[1] & 0x20) == 0x20){
                ++indexOfTD;
            }
            if ((atr[1] & 0x40) == 0x40){
                ++indexOfTD;
            }
            // Only bit 0x01 of TD1's protocol nibble is tested, so any odd protocol number yields
            // T1.
            int td1 = atr[indexOfTD];
            if ((td1 & 0x01) == 0x01) {
                cardsProtocol = Reader.PROTOCOL_T1;
            }
            // Check whether TA2 is present
            if ((td1 & 0x10) == 0x10) {
                // This may override the above deduction
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "TA2 is present, the protocol setting may be wrong!");
            }
        }

        return cardsProtocol;
    }

    // A card is present in slot 0 unless the reader reports it absent; a failing query counts as absent
    private boolean isCardPresent() {
        try {
            return _acsReader.getState(SLOT_NUMBER) != Reader.CARD_ABSENT;
        } catch (Exception e) {
            return false;
        }
    }

    // The card is open once it has been powered up and has an ATR
    private boolean isCardOpen() {
        return _acsReader.getAtr(SLOT_NUMBER) != null;
    }

    /**********
     Overrides
     **********/

    // USBReader overrides

    @Override
    public void closeReader() {
        // Closes the shared Reader only when it is open, then unregisters it, drops this listener
        // and marks the reader UNAVAILABLE.
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering ACR38USBReader closeReader");

        // Close the USB reader
        if (_acsReader.isOpened()) {
            _acsReader.close();
        }

        registerClosedReader();

        // Remove the reader's overriding of the Reader.OnStateChangeListener
        _acsReader.setOnStateChangeListener(null);

        // Set the reader state to be unavailable
        _readerState = ReaderStates.UNAVAILABLE;

        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Exiting ACR38USBReader closeReader");
    }

    @Override
    public int establishSourceConnection() {
        // Status code  Description
        // 0            The identity source is not present
        // 1            The identity source has not been initialised
        // 2            A brand new identity source has been inserted
        // 3            A connection is already open to the identity source
        // 4            Powering up identity source failed

        int statusCode = 2;

        switch (_readerState) {
            case UNINITIALISED:
                statusCode = 1;
                break;
            case AVAILABLE:
                // Examine the state of the card in slot #0:
                if (isCardOpen()) {
                    statusCode = 3;
                } else if (isCardPresent()) {
                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Card is present but not yet open");

                    // Power up the card, it gets some retries:
                    int retries = 0;
                    // A success sets retries to 0, which ends the loop. Each
                    // UnresponsiveCardException increments it and repeats with a cold reset. Any
                    // other exception returns 4 at once.
                    do {
                        // Reset the card. On the first attempt we specify a warm reset and on all
                        // subsequent attempts, a cold reset:
                        int action = retries > 0 ? Reader.CARD_COLD_RESET : Reader.CARD_WARM_RESET;

                        try {
                            byte[] atr = _acsReader.power(SLOT_NUMBER, action);

                            // Get the card's protocol for interest:
                            int protocol = _acsReader.getProtocol(SLOT_NUMBER);
                            // _isT0 is updated only here, and only when the reader reports no
                            // negotiated protocol and accepts the deduced one.
                            if (protocol == Reader.PROTOCOL_UNDEFINED) {
                                protocol = deduceProtocol(atr);
                                int activeProtocol = _acsReader.setProtocol(SLOT_NUMBER, protocol);
                                if (activeProtocol == protocol) {
                                    MyIDSecurityLibraryPrivate.log(Log.INFO, "Protocol set to " + (protocol == Reader.PROTOCOL_T0 ? "T0" : "T1"));
                                    _isT0 = (protocol == Reader.PROTOCOL_T0);
                                } else {
                                    MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to set protocol to " + (protocol == Reader.PROTOCOL_T0 ? "T0" : "T1"));
                                }
                            }

                            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "ATR: " + toHexString(atr));

                            retries = 0;
                        } catch (UnresponsiveCardException e) {
                            MyIDSecurityLibraryPrivate.log(Log.WARN, "Card failed to respond to warm reset");

                            if (retries >= UNRESPONSIVE_CARD_RESET_LIMIT) {
                                MyIDSecurityLibraryPrivate.log(Log.WARN, "Remove card and try again");
                                statusCode = 4;
                                return statusCode;
                            }
                            MyIDSecurityLibraryPrivate.log(Log.INFO, "Retrying power up warm reset");
                            ++retries;
                        } catch (Exception e) {
                            MyIDSecurityLibraryPrivate.log(Log.WARN, "Reset error " + e.toString());
                            statusCode = 4;
                            return statusCode;
                        }
                    } while (retries > 0);

                    // Examine the state of the card again
                    statusCode = isCardOpen() ? 3 : 4;
                } else {
                    statusCode = 0;
                }
                break;
            default:
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "establishCardConnection: reader state is unavailable");
                break;
        }

        return statusCode;
    }

    @Override
    public byte[] getATR() {
        return _acsReader.getAtr(SLOT_NUMBER);

    }

    // Reader.OnStateChangeListener implementation

    // Called by the ACS reader when the state of a slot changes
    @Override
    public void onStateChange(int slotNumber, int prevState, int currState) {

        // Only slot 0 is handled. Only transitions to or from CARD_ABSENT count; changes between
        // non-absent states are ignored.
        if (slotNumber == SLOT_NUMBER) {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Enter onStateChange " + prevState + " " + currState);

            if (prevState == Reader.CARD_ABSENT && currState != Reader.CARD_ABSENT) {

                MyIDSecurityLibraryPrivate.log(Log.INFO, "Detected card insertion");

                detectedCardInsertion();

            } else if (prevState != Reader.CARD_ABSENT && currState == Reader.CARD_ABSENT) {

                MyIDSecurityLibraryPrivate.log(Log.INFO, "Detected card removal");

                detectedCardRemoval();
            }
        }
    }

    @Override
    public void openReader(UsbDevice device) {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering ACR38USBReader openReader");

        // Open the USB reader
        if (!_acsReader.isOpened()) {
            // The shared Reader is opened only when it is not already open.
            _acsReader.open(device);
        }

        registerOpenedReader(2);

        // Set the Reader.OnStateChangeListener so that we are notified of USB reader events (e.g. card insertion/removal)
        _acsReader.setOnStateChangeListener(this);

        // Set the reader state to be available
        _readerState = ReaderStates.AVAILABLE;

        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Exiting ACR38USBReader openReader");
    }

    /**************************
     Protected methods
     **************************/

    @Override
    protected void powerDownReader() {
        // Power-down is attempted only when a card is present. Failures are logged, not
        // propagated.
        if (isCardPresent()) {
            try {
                MyIDSecurityLibraryPrivate.log(Log.INFO, "Powering down card");
                _acsReader.power(SLOT_NUMBER, Reader.CARD_POWER_DOWN);
            } catch (Exception e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "Powering down causes exception: " + e.toString());
            }
        }
    }

    @Override
    public byte[] sendAPDU(byte[] sendBytes) {
        byte[] returnValue = null;

        // An empty command returns null without touching the reader.
        if (sendBytes.length == 0) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "Empty data to send");
        } else {
            // Buffer for the response
            byte[] receivedBytes = new byte[300];

            try {
                if (!isCardOpen()) {
                    MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to send APDU command because card is not opened");
                    return null;
                }

                int state = _acsReader.getState(SLOT_NUMBER);
                // A state other than CARD_SPECIFIC is only logged, and the command is still sent.
                if (state != Reader.CARD_SPECIFIC) {
                    MyIDSecurityLibraryPrivate.log(Log.WARN, "Reader state is not 'Specific' (" + state + ")");
                }
                int receiveLength = _acsReader.transmit(SLOT_NUMBER, sendBytes, sendBytes.length, receivedBytes, receivedBytes.length);
                // A zero-length response is returned as null, the same as a failure.
                if (receiveLength != 0) {
                    returnValue = new byte[receiveLength];
                    System.arraycopy(receivedBytes, 0, returnValue, 0, returnValue.length);
                }
            } catch (RemovedCardException removedCardException) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR,  "Failed to send APDU command: " + removedCardException.toString());

                // After a card removal a cold reset is attempted. Its failure is ignored, and null
                // is still returned.
                try {
                    // Try to recover with a cold reset:
                    _acsReader.power(SLOT_NUMBER, Reader.CARD_COLD_RESET);
                } catch (ReaderException readerException) {
                }
            } catch (Exception exception) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "Failed to send APDU command: " + exception.toString());
            }
        }

        return returnValue;
    }
}

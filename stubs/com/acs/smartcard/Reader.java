// Stand-in for the ACS smart card reader library (com.acs.smartcard, not served): CCID over USB.
package com.acs.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

/**
 * Drives an ACS USB reader through the CCID protocol: bulk messages for power, parameters and
 * APDU exchange, and a polling thread that reports card insertion and removal.
 */
public class Reader {

    /** Slot states */
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_POWERED = 3;
    public static final int CARD_SPECIFIC = 5;

    /** Power actions */
    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_COLD_RESET = 1;
    public static final int CARD_WARM_RESET = 2;

    /** Protocols */
    public static final int PROTOCOL_UNDEFINED = 0;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private static final int ACS_VENDOR_ID = 0x072F;
    private static final int TIMEOUT_MS = 5000;
    private static final int POLL_INTERVAL_MS = 500;

    public interface OnStateChangeListener {
        void onStateChange(int slotNumber, int prevState, int currState);
    }

    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface ccidInterface;
    private UsbEndpoint bulkOut;
    private UsbEndpoint bulkIn;
    private byte sequence = 0;
    private byte[] atr;
    private int protocol = PROTOCOL_UNDEFINED;
    private int lastState = CARD_ABSENT;
    private OnStateChangeListener listener;
    private Thread pollThread;

    public Reader(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * @return true for an ACS device with a CCID (smart card class) interface
     */
    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == ACS_VENDOR_ID && findCcidInterface(device) != null;
    }

    public synchronized boolean isOpened() {
        return connection != null;
    }

    public synchronized void open(UsbDevice device) {
        if (connection != null) {
            throw new IllegalStateException("The reader is already open");
        }
        UsbInterface iface = findCcidInterface(device);
        if (iface == null) {
            throw new IllegalArgumentException("The device is not supported");
        }
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOut = ep;
                } else {
                    bulkIn = ep;
                }
            }
        }
        UsbDeviceConnection newConnection = usbManager.openDevice(device);
        if (newConnection == null || bulkIn == null || bulkOut == null || !newConnection.claimInterface(iface, true)) {
            if (newConnection != null) {
                newConnection.close();
            }
            throw new IllegalArgumentException("The device cannot be opened");
        }
        connection = newConnection;
        ccidInterface = iface;
        atr = null;
        protocol = PROTOCOL_UNDEFINED;
        lastState = CARD_ABSENT;

        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pollSlot();
            }
        }, "ReaderPoll");
        pollThread.start();
    }

    public void close() {
        Thread thread;
        synchronized (this) {
            if (connection == null) {
                return;
            }
            connection.releaseInterface(ccidInterface);
            connection.close();
            connection = null;
            atr = null;
            protocol = PROTOCOL_UNDEFINED;
            thread = pollThread;
            pollThread = null;
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    public synchronized void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Powers the card down or resets it.
     *
     * @return the ATR after a reset, an empty array after power down
     */
    public synchronized byte[] power(int slot, int action) throws ReaderException {
        if (action == CARD_POWER_DOWN) {
            exchange(0x63, slot, new byte[3], null);
            atr = null;
            protocol = PROTOCOL_UNDEFINED;
            return new byte[0];
        }
        if (action == CARD_COLD_RESET) {
            exchange(0x63, slot, new byte[3], null);
        }
        // Power on with automatic voltage selection; on an active card this is a warm reset
        atr = exchange(0x62, slot, new byte[3], null);
        protocol = PROTOCOL_UNDEFINED;
        return atr.clone();
    }

    /**
     * The slot argument is ignored here and in getProtocol: one ATR and one protocol are kept for
     * the whole reader, whereas the ACS library tracks them per slot of a multi-slot reader.
     */
    public synchronized byte[] getAtr(int slot) {
        return (atr != null) ? atr.clone() : null;
    }

    public synchronized int getProtocol(int slot) {
        return protocol;
    }

    /**
     * Sets the protocol parameters for the powered card.
     *
     * @return the protocol now in use, PROTOCOL_UNDEFINED when it could not be set
     */
    public synchronized int setProtocol(int slot, int preferredProtocol) throws ReaderException {
        // Only an exact PROTOCOL_T1 gets T=1 parameters; any other value, including the combined
        // mask PROTOCOL_T0 | PROTOCOL_T1 (3) that the ACS library accepts to let it choose, gets
        // the T=0 parameters and is then stored and returned unchanged. The same fixed parameters
        // are sent whatever the ATR offers.
        byte[] specific = new byte[3];
        byte[] parameters;
        if (preferredProtocol == PROTOCOL_T1) {
            specific[0] = 1;
            // Fi/Di default, LRC, default guard time, BWI/CWI, no clock stop, IFSC 32, NAD 0
            parameters = new byte[]{0x11, 0x10, 0x00, 0x4D, 0x00, 0x20, 0x00};
        } else {
            specific[0] = 0;
            // Fi/Di default, direct convention, default guard time, WI 10, no clock stop
            parameters = new byte[]{0x11, 0x00, 0x00, 0x0A, 0x00};
        }
        try {
            exchange(0x61, slot, specific, parameters);
        } catch (RemovedCardException e) {
            throw e;
        } catch (ReaderException e) {
            return PROTOCOL_UNDEFINED;
        }
        protocol = preferredProtocol;
        return protocol;
    }

    public synchronized int getState(int slot) throws ReaderException {
        return readState(slot);
    }

    /**
     * Sends an APDU to the card.
     *
     * @return the number of response bytes written into receiveBuffer
     */
    public synchronized int transmit(int slot, byte[] sendBuffer, int sendLength, byte[] receiveBuffer, int receiveLength) throws ReaderException {
        byte[] response = exchange(0x6F, slot, new byte[3], Arrays.copyOf(sendBuffer, sendLength));
        if (response.length > receiveLength) {
            throw new ReaderException("The response does not fit the receive buffer");
        }
        System.arraycopy(response, 0, receiveBuffer, 0, response.length);
        return response.length;
    }

    private static UsbInterface findCcidInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return iface;
            }
        }
        return null;
    }

    /**
     * Queries the slot (PC_to_RDR_GetSlotStatus) and maps the ICC status to a slot state.
     */
    private int readState(int slot) throws ReaderException {
        int iccStatus;
        try {
            exchange(0x65, slot, new byte[3], null);
            iccStatus = lastIccStatus;
        } catch (RemovedCardException e) {
            iccStatus = 2;
        }
        switch (iccStatus) {
            case 0:
                return (protocol != PROTOCOL_UNDEFINED) ? CARD_SPECIFIC : CARD_POWERED;
            case 1:
                return CARD_PRESENT;
            default:
                atr = null;
                protocol = PROTOCOL_UNDEFINED;
                return CARD_ABSENT;
        }
    }

    private int lastIccStatus;

    /**
     * Sends one CCID command and returns the data of its response. Time extension requests are
     * waited out.
     */
    private byte[] exchange(int messageType, int slot, byte[] specific, byte[] data) throws ReaderException {
        if (connection == null) {
            throw new ReaderException("The reader is not open");
        }
        int dataLength = (data != null) ? data.length : 0;
        byte seq = sequence++;
        byte[] command = new byte[10 + dataLength];
        command[0] = (byte) messageType;
        command[1] = (byte) dataLength;
        command[2] = (byte) (dataLength >> 8);
        command[3] = (byte) (dataLength >> 16);
        command[4] = (byte) (dataLength >> 24);
        command[5] = (byte) slot;
        command[6] = seq;
        System.arraycopy(specific, 0, command, 7, 3);
        if (dataLength > 0) {
            System.arraycopy(data, 0, command, 10, dataLength);
        }
        if (connection.bulkTransfer(bulkOut, command, command.length, TIMEOUT_MS) != command.length) {
            throw new ReaderException("Sending to the reader failed");
        }

        byte[] buffer = new byte[10 + 65538];
        while (true) {
            int read = connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT_MS);
            if (read < 10) {
                throw new ReaderException("No response from the reader");
            }
            if (buffer[6] != seq) {
                continue;
            }
            int status = buffer[7] & 0xff;
            int commandStatus = (status >> 6) & 0x03;
            lastIccStatus = status & 0x03;
            if (commandStatus == 2) {
                // Time extension requested
                continue;
            }
            if (commandStatus == 1) {
                int error = buffer[8] & 0xff;
                if (lastIccStatus == 2) {
                    throw new RemovedCardException("No card in the slot");
                }
                if (error == 0xFE) {
                    throw new UnresponsiveCardException("The card did not respond");
                }
                throw new ReaderException(String.format("Reader error 0x%02X", error));
            }
            int length = (buffer[1] & 0xff) | ((buffer[2] & 0xff) << 8) | ((buffer[3] & 0xff) << 16) | ((buffer[4] & 0xff) << 24);
            length = Math.min(length, read - 10);
            return Arrays.copyOfRange(buffer, 10, 10 + length);
        }
    }

    /**
     * Polls slot 0 and tells the listener about each change of state.
     */
    private void pollSlot() {
        // State changes are found only by polling slot 0 every 500 ms, so other slots are never
        // reported and a change can take up to that long to arrive; the listener is called on this
        // poll thread.
        while (!Thread.currentThread().isInterrupted()) {
            int prevState;
            int currState;
            OnStateChangeListener currentListener;
            synchronized (this) {
                if (connection == null) {
                    return;
                }
                try {
                    currState = readState(0);
                } catch (ReaderException e) {
                    currState = lastState;
                }
                prevState = lastState;
                lastState = currState;
                currentListener = listener;
            }
            if (prevState != currState && currentListener != null) {
                currentListener.onStateChange(0, prevState, currState);
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}

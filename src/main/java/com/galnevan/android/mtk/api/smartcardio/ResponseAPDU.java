package com.galnevan.android.mtk.api.smartcardio;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents a card response Application Protocol Data Unit (APDU)
 * returned from a smart card.
 * <p/>
 * <p/> Both binary and logical views of the same data are available.
 */
public final class ResponseAPDU implements Serializable {

    private static final long serialVersionUID = -3046208246857580997L;

    private byte[] apdu = new byte[0];

    /**
     * Constructs a ResponseAPDU from a byte array containing the response body and
     * the trailer bytes (SW1, SW2).
     *
     * @param apdu a byte array containing the response body and the trailer bytes
     *             (SW1, SW2). The APDU passed in is not cloned, so subsequent
     *             changes to it affect this ResponseAPDU instance.
     * @throws IllegalArgumentException if the byte array is less than 2 bytes long.
     */
    public ResponseAPDU(byte[] apdu) {
        // The two trailer bytes SW1 and SW2 must be present, because every accessor indexes from
        // the end. A null array throws NullPointerException here.
        if (apdu.length < 2) {
            throw new IllegalArgumentException("Response must be at least 2 bytes");
        }
        // This stores the caller's array itself, so later outside changes affect all accessors and
        // equality.
        this.apdu = apdu;
    }

    /**
     * Two <code>ResponseAPDU</code> objects are equal if their encoded bytes are
     * identical.
     */
    public boolean equals(Object rapdu) {
        // Equality compares all bytes, body and status word, which agrees with hashCode.
        return this == rapdu || rapdu instanceof ResponseAPDU
                && Arrays.equals(((ResponseAPDU) rapdu).getBytes(), apdu);
    }

    /**
     * Returns the binary representation of this R-APDU.
     *
     * @return the binary representation of this R-APDU
     */
    public byte[] getBytes() {
        return apdu.clone();
    }

    /**
     * Returns a copy of the data bytes in the response body.
     *
     * @return a copy of the data bytes in the response body.
     */
    public byte[] getData() {
        // The body is everything except the last two bytes. A 2-byte response gives an empty
        // array, not null.
        byte[] data = new byte[apdu.length - 2];
        System.arraycopy(apdu, 0, data, 0, data.length);
        return data;
    }

    /**
     * Returns the number of data bytes in the response body (Nr) (== the length of
     * getData()).
     *
     * @return the number of data bytes in the response body (Nr).
     */
    public int getNr() {
        return apdu.length - 2;
    }

    /**
     * Returns the SW1 SW2 status word as an unsigned short value.
     *
     * @return the status word SW1 SW2 as an unsigned short value
     */
    public int getSW() {
        // SW1 is the high byte. For example, 0x90 0x00 gives 0x9000 (36864). Masking keeps the
        // result unsigned.
        return (apdu[apdu.length - 2] & 0xFF) << 8
                | (apdu[apdu.length - 1] & 0xFF);
    }

    /**
     * Returns the SW1 status byte as an unsigned byte value.
     * <p/>
     * <p/>
     * This value is the first status byte (SW1) returned by the card. Only the
     * lower 8 bits of the int are used and this int represents the unsigned byte
     * range.
     *
     * @return the status byte SW1
     */
    public int getSW1() {
        // Without the mask, 0x90 would read as -112.
        return (0xFF & apdu[apdu.length - 2]);
    }

    /**
     * Returns the SW2 status byte as an unsigned byte value.
     * <p/>
     * <p/>
     * This value is the second status byte (SW2) returned by the card. Only the
     * lower 8 bits of the int are used and this int represents the unsigned byte
     * range.
     *
     * @return the status byte SW2
     */
    public int getSW2() {
        return (0xFF & apdu[apdu.length - 1]);
    }

    /**
     * Returns an interger hash code for this R-APDU. The hash code is calculated
     * using all the bytes of the R-APDU.
     */
    public int hashCode() {
        return Arrays.hashCode(apdu);
    }

    /**
     * Returns a text representation of this R-APDU. The exact format is
     * unspecified.
     */
    public String toString() {
        String hex;
        if (apdu == null) {
            hex = "";
        } else {
            hex = new String();
            for (int i = 0; i < apdu.length; i++) {
                // Each byte is printed as two uppercase hex digits followed by a space, so the
                // text ends with a space.
                hex += String.format("%02X", apdu[i]) + " ";
            }
        }

        return hex;
    }
}

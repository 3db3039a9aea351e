package com.galnevan.android.mtk.api.smartcardio;

import com.galnevan.android.mtk.smartcard.CardATR;

import java.io.Serializable;
import java.util.Arrays;

/**
 * This class represents a card's Answer-to-Reset (ATR). <p/> This implementation uses {@link com.galnevan.android.mtk.smartcard.CardATR}.
 * <code>ATR</code> objects are immutable.
 */
public final class ATR implements Serializable {

    private static final long serialVersionUID = 2586317576182780925L;

    private CardATR atr;

    /**
     * Constructs an <code>ATR</code> object from a byte array containing the
     * complete ATR.
     *
     * @param atr a byte array containing the complete ATR.
     */
    public ATR(byte[] atr) {
        // The ATR object answers every later call through this wrapper, so equality, hashing and
        // text all follow its array() view.
        this.atr = new CardATR(atr);
    }

    /**
     * Two <code>ATR</code> objects are equal when they contain the same byte
     * arrays.
     */
    public boolean equals(Object atr) {
        if (!(atr instanceof ATR)) {
            return false;
        } else if (this == atr) {
            return true;
        } else {
            // Equality is by the full ATR byte content, and it agrees with hashCode, which hashes
            // the same array.
            if (Arrays.equals(this.atr.array(), ((ATR) atr).getBytes())) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Return a new byte array containing the complete ATR.
     *
     * @return a new byte array containing the complete ATR.
     */
    public byte[] getBytes() {
        // This returns a copy, so callers cannot change the bytes that equals and hashCode depend
        // on.
        return atr.array().clone();
    }

    /**
     * Return a new byte array containing the historical bytes of the ATR.
     *
     * @return a new byte array containing the historical bytes of the ATR.
     */
    public byte[] getHistoricalBytes() {
        return atr.getHistoricalBytes().clone();
    }

    /**
     * Returns an interger hash code for this ATR. The hash code is calculated
     * using all the bytes of the ATR.
     */
    public int hashCode() {
        return Arrays.hashCode(atr.array());
    }

    /**
     * Returns a text representation of this ATR. The exact format is unspecified.
     */
    public String toString() {
        String hex;
        if (atr == null) {
            hex = "";
        } else {
            hex = new String();
            byte[] atrBytes = atr.array();
            for (int i = 0; i < atrBytes.length; i++) {
                // Each byte becomes two uppercase hex digits and a space. For example, {0x3B,
                // 0x8F} gives "3B 8F ", with a trailing space.
                hex += String.format("%02X", atrBytes[i]) + " ";
            }
        }

        return hex;
    }
}

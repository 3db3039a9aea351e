package com.galnevan.android.mtk.api.smartcardio;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class represents a Command Application Protocol Data Unit (APDU) sent
 * to a smart card for execution.
 */
public final class CommandAPDU implements Serializable {

    private static final long serialVersionUID = -4828626900774651997L;

    private byte[] apdu = new byte[0];
    private int cla = 0;
    private int ins = 0;
    private int p1 = 0;
    private int p2 = 0;
    private int Lc = 0;
    private int dataOffset = 0;
    private int Le = 0;

    /**
     * Constructs a CommandAPDU from the four header bytes.
     *
     * @param cla the value of the CLA byte in the command APDU.
     * @param ins the value of the INS byte in the command APDU.
     * @param p1  the value of the P1 byte in the command APDU.
     * @param p2  the value of the P2 byte in the command APDU.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2) {
        this(cla, ins, p1, p2, null, 0, 0, 0);
    }

    /**
     * Constructs a CommandAPDU from the four header bytes and a value for Ne.
     *
     * @param cla the value of the CLA byte in the command APDU.
     * @param ins the value of the INS byte in the command APDU.
     * @param p1  the value of the P1 byte in the command APDU.
     * @param p2  the value of the P2 byte in the command APDU.
     * @param le  the value of Ne for this APDU.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, int le) {
        this(cla, ins, p1, p2, null, 0, 0, le);
    }

    /**
     * Constructs a CommandAPDU from the four header bytes and the data bytes.
     *
     * @param cla  the value of the CLA byte in the command APDU.
     * @param ins  the value of the INS byte in the command APDU.
     * @param p1   the value of the P1 byte in the command APDU.
     * @param p2   the value of the P2 byte in the command APDU.
     * @param data a byte array containing the data bytes in the command APDU.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        this(cla, ins, p1, p2, data, 0, getDataLength(data), 0);
    }

    /**
     * Constructs a CommandAPDU from the four header bytes, the data bytes and a
     * value for Ne.
     *
     * @param cla  the value of the CLA byte in the command APDU.
     * @param ins  the value of the INS byte in the command APDU.
     * @param p1   the value of the P1 byte in the command APDU.
     * @param p2   the value of the P2 byte in the command APDU.
     * @param data a byte array containing the data bytes in the command APDU.
     * @param le   the value of Ne for this APDU.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
        this(cla, ins, p1, p2, data, 0, getDataLength(data), le);
    }

    /**
     * Constructs a CommandAPDU from the four header bytes and specified data
     * bytes.
     *
     * @param cla        the value of the CLA byte in the command APDU.
     * @param ins        the value of the INS byte in the command APDU.
     * @param p1         the value of the P1 byte in the command APDU.
     * @param p2         the value of the P2 byte in the command APDU.
     * @param data       an array containing data bytes.
     * @param dataOffset the data offset in the array.
     * @param dataLength the number of data bytes in the array.
     * @throws IllegalArgumentException if data is null while dataLength is
     *                                  non-zero.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int dataOffset, int dataLength) {
        this(cla, ins, p1, p2, data, dataOffset, dataLength, 0);
    }

    /**
     * Constructs a CommandAPDU from the four header bytes and specified data
     * bytes and a value for Ne.
     *
     * @param cla        the value of the CLA byte in the command APDU.
     * @param ins        the value of the INS byte in the command APDU.
     * @param p1         the value of the P1 byte in the command APDU.
     * @param p2         the value of the P2 byte in the command APDU.
     * @param data       an array containing data bytes.
     * @param dataOffset the data offset in the buffer.
     * @param dataLength the number of data bytes in the buffer.
     * @param le         the value of Ne for this APDU.
     * @throws IllegalArgumentException if data is null while dataLength is
     *                                  non-zero.
     */
    public CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int dataOffset,
                       int dataLength, int le) {

        // The buffer holds 4 header bytes, one P3 byte (plus two length bytes in extended form)
        // and the data. Trailing bytes hold Le, but only when both data and Le are given.
        boolean extended = dataLength > 255 || le > 256;
        int hdr = extended ? 7 : 5;
        if (le != 0 && dataLength != 0) {
            this.apdu = new byte[hdr + dataLength + (extended ? 2 : 1)];
        } else {
            this.apdu = new byte[hdr + dataLength];
        }
        // Each value is cast to a byte, so only its low 8 bits are kept.
        this.apdu[0] = (byte) cla;
        this.apdu[1] = (byte) ins;
        this.apdu[2] = (byte) p1;
        this.apdu[3] = (byte) p2;

        // This check comes before any copy, so null data with a non-zero length throws
        // IllegalArgumentException and never reaches arraycopy.
        if (dataLength != 0 && data == null) {
            throw new IllegalArgumentException(
                    "data cannot be null if dataLength is non-zero");
        }
        if (dataLength != 0 && le == 0) {
            // Only Nc exist

            if (extended) {
                this.apdu[5] = (byte) (dataLength >> 8);
                this.apdu[6] = (byte) dataLength;
            } else {
                this.apdu[4] = (byte) dataLength;
            }
            System.arraycopy(data, dataOffset, this.apdu, hdr, dataLength);
        } else if (dataLength == 0 && le != 0) {
            // Only Ne exist

            if (extended) {
                this.apdu[5] = (byte) (le >> 8);
                this.apdu[6] = (byte) le;
            } else {
                this.apdu[4] = (byte) le;
            }
        } else if (dataLength != 0 && le != 0) {
            // Both Nc and Ne exist

            if (extended) {
                this.apdu[5] = (byte) (dataLength >> 8);
                this.apdu[6] = (byte) dataLength;
                this.apdu[this.apdu.length - 2] = (byte) (le >> 8);
            } else {
                this.apdu[4] = (byte) dataLength;
            }
            System.arraycopy(data, dataOffset, this.apdu, hdr, dataLength);
            this.apdu[this.apdu.length - 1] = (byte) le;
        }

        // This runs only after the bytes are built, so constructed APDUs get the same field values
        // as decoded ones.
        parseAPDU();
    }

    /**
     * Constructs a CommandAPDU by decoding its binary representation from a
     * <code>ByteBuffer</code>.
     *
     * @param buffer a byte buffer that contains an encoded command APDU from the
     *               current position to the limit.
     * @throws IllegalArgumentException if the encoded APDU is not valid.
     */
    public CommandAPDU(ByteBuffer buffer) {
        // This copies the bytes from position to limit without moving the buffer's position.
        // buffer.array() needs an accessible backing array, so direct or read-only buffers throw.
        this.apdu = new byte[buffer.remaining()];
        System.arraycopy(buffer.array(), buffer.arrayOffset() + buffer.position(), this.apdu, 0,
                buffer.remaining());
        parseAPDU();

    }

    /**
     * Constructs a CommandAPDU by decoding its binary representation from a byte
     * array. The array is not copied.
     *
     * @param apdu a byte array containing an encoded command APDU.
     * @throws IllegalArgumentException if the encoded APDU is not valid.
     */
    public CommandAPDU(byte[] apdu) {
        // The array is not copied. Later changes to the caller's array show up in getBytes, equals
        // and hashCode, but not in the fields parsed here.
        this.apdu = apdu;
        parseAPDU();
    }

    /**
     * Constructs a CommandAPDU by decoding its binary representation from a byte
     * array.
     *
     * @param apdu   a byte array containing an encoded command APDU.
     * @param offset offset in the buffer of the first apdu byte.
     * @param length length in the buffer of the apdu bytes.
     * @throws IllegalArgumentException if the encoded APDU is not valid.
     */
    public CommandAPDU(byte[] apdu, int offset, int length) {
        // Only the given slice is copied, so the stored APDU starts at index 0.
        this.apdu = new byte[length];
        System.arraycopy(apdu, offset, this.apdu, 0, length);
        parseAPDU();
    }

    /*
     * Returns the length of the data section of an APDU, will return
     * zero when there is no data.
     */
    private static int getDataLength(byte[] data) {
        if (data == null) {
            return 0;
        } else {
            return data.length;
        }
    }

    /*
     * Validates the APDU, throws an IllegalArgumentException for invalid/incomplete
     * APDUs and sets the private fields Lc, Le, data offset etc.
     */
    private void parseAPDU() {
        // Fewer than 4 bytes cannot hold CLA, INS, P1 and P2.
        if (this.apdu.length < 4) {
            throw new IllegalArgumentException("An APDU is at least 4 bytes long");
        }

        this.cla = apdu[0] & 0xFF;
        this.ins = apdu[1] & 0xFF;
        this.p1 = apdu[2] & 0xFF;
        this.p2 = apdu[3] & 0xFF;

        if (apdu.length == 4) {
            Lc = 0;
            Le = 0;
        } else {
            // The mask gives P3 in the range 0..255 instead of a negative byte value.
            int p3 = apdu[4] & 0xFF;

            // Exactly 5 bytes means P3 is a short Le, and 0 stands for 256.
            if (apdu.length == 5) { // Ne Case 2S, p3 = length
                if (p3 == 0) {
                    Le = 256;
                } else {
                    Le = p3;
                }
            } else if (p3 != 0) { // Nc Case 3S
                if (apdu.length == 5 + p3) {
                    Lc = p3;
                    dataOffset = 5;
                } else if (apdu.length == 5 + p3 + 1) { // Nc Case 4S, p3 = Nc
                    // Short APDU Case 4S
                    Lc = p3;
                    dataOffset = 5;
                    byte tmp = apdu[apdu.length - 1];
                    if (tmp == 0) {
                        Le = 256;
                    } else {
                        // The mask keeps Le unsigned, so 0xF0 gives 240, not -16.
                        Le = tmp & 0xFF;
                    }
                } else {
                    throw new IllegalArgumentException(
                            "Incomplete/Invalid APDU. p3 = " + p3
                                    + " apdu length = "
                                    + apdu.length);
                }
            } else { // Extended length p3 == 0

                // With P3 0 and more than 5 bytes, the form is extended, which needs two more
                // length bytes at indexes 5 and 6.
                if (apdu.length < 7) {
                    throw new IllegalArgumentException(
                            "Incomplete/Invalid APDU. p3 = " + p3
                                    + " apdu length = "
                                    + apdu.length);
                }

                // Exactly 7 bytes means case 2E, with a two-byte Le and no data.
                if (apdu.length == 7) { // Extended Length Ne-long,
                    // Extended Length Case 2E
                    if (apdu[4] != 0) {
                        throw new IllegalArgumentException(
                                "Incomplete/Invalid APDU. C5 = " + apdu[4]
                                        + " apdu length = " + apdu.length);
                    }
                    // Bytes 5 and 6 form a big-endian number. For example, 0x01 0x00 gives 256,
                    // and 0x00 0x00 stands for 65536.
                    int tmp = ((0xFF & apdu[5]) << 8) | (0xFF & apdu[6]);
                    if (tmp == 0) {
                        Le = 65536;
                    } else {
                        Le = tmp;
                    }
                } else { // Extended Length Nc-long

                    if (apdu[4] != 0) {
                        throw new IllegalArgumentException(
                                "Incomplete/Invalid APDU. C5 = " + apdu[4]
                                        + " apdu length = " + apdu.length);
                    }
                    int tmp = ((0xFF & apdu[5]) << 8) | (0xFF & apdu[6]);
                    // An extended Lc of zero is rejected, because data must follow it here.
                    if (tmp == 0) {
                        throw new IllegalArgumentException(
                                "Incomplete/Invalid APDU. Lc = 0 apdu length = "
                                        + apdu.length);
                    }

                    // Case 3E has exactly 7+Nc bytes, and case 4E adds a two-byte Le at the end.
                    // For example, Nc=256 needs 263 or 265 bytes.
                    if (apdu.length == 7 + tmp) { // Extended Length
                        // Case 3E
                        dataOffset = 7;
                        Lc = tmp;
                    } else if (apdu.length == 7 + tmp + 2) { //
                        // Extended Length
                        // Case 4E
                        dataOffset = 7;
                        Lc = tmp;
                        // The last two bytes are read as a big-endian Le, where 0x0000 means
                        // 65536.
                        tmp = ((0xFF & apdu[apdu.length - 2]) << 8)
                                | (0xFF & apdu[apdu.length - 1]);
                        if (tmp == 0) {
                            Le = 65536;
                        } else {
                            Le = tmp;
                        }
                    } else {
                        // Any other length cannot be matched to Nc and is rejected.
                        throw new IllegalArgumentException(
                                "Invalid APDU");

                    }
                }
            }
        }
    }

    /**
     * Two <code>CommandAPDU</code> objects are equal if their encoded bytes are
     * identical.
     */
    public boolean equals(Object apdu) {
        if (this == apdu) {
            return true;
        }
        if (!(apdu instanceof CommandAPDU)) {
            return false;
        }

        // getBytes returns a copy, so the comparison is on the full encoded bytes, matching
        // hashCode.
        byte[] externalAPDU = ((CommandAPDU) apdu).getBytes();

        if (Arrays.equals(externalAPDU, this.apdu)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the binary representation of this C-APDU.
     *
     * @return the binary representation of this C-APDU
     */
    public byte[] getBytes() {
        return apdu.clone();
    }

    /**
     * Returns the CLA value of this C-APDU.
     *
     * @return the CLA value of this C-APDU
     */
    public int getCLA() {
        return this.cla;
    }

    /**
     * Returns a copy of the data bytes in this C-APDU.
     *
     * @return a copy of the data bytes or null if getNc() is 0.
     */
    public byte[] getData() {
        byte[] data;
        // No data gives null rather than an empty array.
        if (this.Lc == 0) {
            data = null;
        } else {
            data = new byte[this.Lc];
            // This returns a copy, so callers cannot change the stored APDU through the result.
            System.arraycopy(this.apdu, this.dataOffset, data, 0, Lc);
        }
        return data;
    }

    /**
     * Returns the INS value of this C-APDU.
     *
     * @return the INS value of this C-APDU
     */
    public int getINS() {
        return this.ins;
    }

    /**
     * Returns the Nc value of this C-APDU.
     *
     * @return the Nc value of this C-APDU
     */
    public int getNc() {
        return this.Lc;
    }

    /**
     * Returns the Ne value of this C-APDU.
     *
     * @return the Ne value of this C-APDU
     */
    public int getNe() {
        return this.Le;
    }

    /**
     * Returns the P1 value of this C-APDU.
     *
     * @return the P1 value of this C-APDU
     */
    public int getP1() {
        return this.p1;
    }

    /**
     * Returns the P2 value of this C-APDU.
     *
     * @return the P2 value of this C-APDU
     */
    public int getP2() {
        return this.p2;
    }

    /**
     * Returns an interger hash code for this C-APDU. The hash code is calculated
     * using all the bytes of the C-APDU.
     */
    public int hashCode() {
        return Arrays.hashCode(apdu);
    }

    /**
     * Returns a text representation of this C-APDU. The exact format is
     * unspecified.
     */
    public String toString() {
        String hex;
        if (apdu == null) {
            hex = "";
        } else {
            hex = new String();
            for (int i = 0; i < apdu.length; i++) {
                hex += String.format("%02X", apdu[i]) + " ";
            }
        }

        return hex;
    }
}

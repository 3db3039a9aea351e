/*
 * Converts between byte arrays and strings of two hex digits per byte, written in upper case on
 * output.
 */
package com.mideria.util;

public class HexUtils {

    public static StringBuffer toHex(byte[] body) {
        StringBuffer buffer = new StringBuffer();
        if (body != null) {
            for (int i = 0, k = body.length; i < k; i++) {
                // Adding 0x100 forces three hex digits so the substring keeps a zero-padded pair:
                // byte 5 gives 105 and then 05, and byte -1 masks to 0xFF, gives 1ff and then FF.
                buffer.append(Integer.toHexString(0x0100 + (body[i] & 0x00FF)).substring(1, 3).toUpperCase());
            }
        }
        return buffer;
    }

    public static byte[] fromHex(String hex) {
        byte[] output = null;
        // Null, single-character or odd-length input, and any pair that is not hex, yield null.
        if (hex != null && hex.length() > 1 && hex.length() % 2 == 0) {
            int count = hex.length();
            output = new byte[count / 2];
            char[] buffer = hex.toCharArray();

            try {
                for (int i = 0; i < count; i += 2) {
                    StringBuffer sb = new StringBuffer(2);
                    sb.append(buffer[i]).append(buffer[i + 1]);
                    output[i / 2] = (byte) Integer.parseInt(sb.toString(), 16);
                }
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                output = null;
            }
        }
        return output;
    }
}

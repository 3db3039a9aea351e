package com.telravio.directcontrol.otp;

import java.util.Locale;

import org.apache.commons.codec.binary.Base32;

/**
 * Decodes the Base32 (RFC 4648) secrets of OTP accounts. Case, spaces, hyphens and trailing
 * padding are ignored.
 */
public final class Base32String {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Thrown when the secret holds a character outside the Base32 alphabet.
     */
    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }

    private Base32String() {
    }

    public static byte[] decode(String encoded) throws DecodingException {
        if (encoded == null) {
            throw new DecodingException("null secret");
        }
        String cleaned = encoded.trim().replaceAll("[\\s-]+", "").toUpperCase(Locale.US);
        // Trailing padding is optional in otpauth secrets.
        int end = cleaned.length();
        while (end > 0 && cleaned.charAt(end - 1) == '=') {
            end--;
        }
        cleaned = cleaned.substring(0, end);
        if (cleaned.isEmpty()) {
            return new byte[0];
        }
        for (int i = 0; i < cleaned.length(); i++) {
            if (ALPHABET.indexOf(cleaned.charAt(i)) < 0) {
                throw new DecodingException("Illegal character: " + cleaned.charAt(i));
            }
        }
        return new Base32().decode(cleaned);
    }
}

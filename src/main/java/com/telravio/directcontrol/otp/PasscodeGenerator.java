package com.telravio.directcontrol.otp;

import java.security.GeneralSecurityException;

/**
 * Computes HOTP/TOTP response codes (RFC 4226 dynamic truncation) from a moving factor, using the
 * HMAC given by the signer.
 */
public class PasscodeGenerator {
    /**
     * Computes the HMAC of the moving factor.
     */
    public interface Signer {
        byte[] sign(byte[] data) throws GeneralSecurityException;
    }

    private static final int[] DIGITS_POWER = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000
    };

    private final Signer mSigner;
    private final int mCodeLength;

    public PasscodeGenerator(Signer signer, int digits) {
        mSigner = signer;
        mCodeLength = digits;
    }

    /**
     * @param state the moving factor: the counter for HOTP, the round for TOTP
     * @return the code, left-padded with zeros to the configured number of digits
     */
    public String generateResponseCode(long state) throws GeneralSecurityException {
        // The moving factor is signed as 8 bytes, most significant first.
        byte[] value = new byte[8];
        for (int i = 7; i >= 0; i--) {
            value[i] = (byte) (state & 0xff);
            state >>>= 8;
        }
        byte[] hash = mSigner.sign(value);
        if (hash == null || hash.length < 20) {
            throw new GeneralSecurityException("invalid signature");
        }
        // Dynamic truncation: the low 4 bits of the last byte pick the offset of 4 bytes, whose
        // top bit is dropped.
        int offset = hash[hash.length - 1] & 0xf;
        int truncated = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        int code = truncated % DIGITS_POWER[mCodeLength];
        StringBuilder result = new StringBuilder(Integer.toString(code));
        while (result.length() < mCodeLength) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}

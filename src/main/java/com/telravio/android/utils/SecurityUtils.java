package com.telravio.android.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Digest helpers. Results are lowercase hex strings.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * For example, the bytes of "abc" give "a9993e364706816aba3e25717850c26c9cd0d89d".
     */
    public static String sha1(byte[] data) {
        return DigestUtils.sha1Hex(data);
    }

    public static String sha512(byte[] data) {
        return DigestUtils.sha512Hex(data);
    }
}

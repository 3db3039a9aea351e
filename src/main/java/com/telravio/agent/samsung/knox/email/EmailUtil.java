/*
 * Holds only a log tag and a private constructor that blocks instantiation.
 */
package com.telravio.agent.samsung.knox.email;

/**
 * Email util
 */

public final class EmailUtil {
    private static final String TAG = "EmailUtil";

    private EmailUtil() {
    }
}

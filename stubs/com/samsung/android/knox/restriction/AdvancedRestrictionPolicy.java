// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.restriction;

/**
 * Trusted boot verification and CC mode switches kept in memory.
 */
public class AdvancedRestrictionPolicy {

    /** CC mode states as the callers read them. */
    private static final int CC_MODE_OFF = 0;
    private static final int CC_MODE_ENABLED = 4;

    private static boolean sOdeTrustedBootVerification;
    private static boolean sCCMode;

    public boolean enableODETrustedBootVerification(boolean enable) {
        synchronized (AdvancedRestrictionPolicy.class) {
            sOdeTrustedBootVerification = enable;
        }
        return true;
    }

    public boolean isODETrustedBootVerificationEnabled() {
        synchronized (AdvancedRestrictionPolicy.class) {
            return sOdeTrustedBootVerification;
        }
    }

    public boolean setCCMode(boolean enable) {
        synchronized (AdvancedRestrictionPolicy.class) {
            sCCMode = enable;
        }
        return true;
    }

    public int getCCModeState() {
        synchronized (AdvancedRestrictionPolicy.class) {
            return sCCMode ? CC_MODE_ENABLED : CC_MODE_OFF;
        }
    }
}

// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

/**
 * Device-wide restrictions, kept in memory. Until set, new admins may install, CC mode and
 * trusted boot verification are off. Whether the device supports CC mode is a fact of the device:
 * the start sets it, false until then.
 */
public class AdvancedRestrictionPolicy {
    public static boolean sCCModeSupported;

    private static boolean sNewAdminPrevented;
    private static boolean sCCMode;
    private static boolean sODETrustedBootVerification;

    public boolean preventNewAdminInstallation(boolean prevent) {
        synchronized (AdvancedRestrictionPolicy.class) {
            sNewAdminPrevented = prevent;
        }
        return true;
    }

    public boolean isNewAdminInstallationEnabled(boolean showMessage) {
        synchronized (AdvancedRestrictionPolicy.class) {
            return !sNewAdminPrevented;
        }
    }

    public boolean isCCModeSupported(boolean showMessage) {
        return sCCModeSupported;
    }

    /** Refused where the device doesn't support CC mode. */
    public boolean setCCMode(boolean enable) {
        synchronized (AdvancedRestrictionPolicy.class) {
            if (enable && !sCCModeSupported) {
                return false;
            }
            sCCMode = enable;
            return true;
        }
    }

    public boolean isCCModeEnabled(boolean showMessage) {
        synchronized (AdvancedRestrictionPolicy.class) {
            return sCCMode;
        }
    }

    public boolean enableODETrustedBootVerification(boolean enable) {
        synchronized (AdvancedRestrictionPolicy.class) {
            sODETrustedBootVerification = enable;
        }
        return true;
    }

    public boolean isODETrustedBootVerificationEnabled() {
        synchronized (AdvancedRestrictionPolicy.class) {
            return sODETrustedBootVerification;
        }
    }
}

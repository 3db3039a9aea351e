/*
 * Shared string keys for security policies, plus integer flags that select which memory a device
 * wipe clears.
 */
package com.telravio.directcontrol.security;

public final class SecurityPolicyConstants {

    public static final String REBOOT_BANNER_ENABLED = "RebootBannerEnabled";
    public static final String ALLOW_DEBUG_LOGGING = "AllowDebugLogging";
    public static final String ENCRYPT_INTERNAL_STORAGE = "EncryptInternalStorage";
    public static final String ENCRYPT_EXTERNAL_STORAGE = "EncryptExternalStorage";
    public static final String SIM_CARD_LOCK = "SIMLockPin";
    public static final String SIM_REMOVAL_AUDIT = "EnableSimRemovalAudit";

    // Flags for device wipe.
    public static final int WIPE_INTERNAL_MEMORY = 1;
    public static final int WIPE_EXTERNAL_MEMORY = 2;
    /**
     * OR of the two bits, 1 | 2 = 3, which SecurityPolicyManager.wipeDevice documents as wiping
     * both internal memory and the SD card.
     */
    public static final int WIPE_INTERNAL_EXTERNAL_MEMORY = WIPE_INTERNAL_MEMORY|WIPE_EXTERNAL_MEMORY;

    private SecurityPolicyConstants() {}
}

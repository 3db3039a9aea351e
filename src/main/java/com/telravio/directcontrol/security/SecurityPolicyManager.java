package com.telravio.directcontrol.security;

import com.telravio.directcontrol.utilities.SimplePolicyObject;

/**
 * Device security operations, implemented for SAFE and native Android and chosen by
 * SecurityPolicyManagerFactory. Methods taking a SimplePolicyObject read the wanted state from its
 * value. The controller passes String.valueOf(false), i.e. "false", to disable. The getRequire*
 * methods report whether encryption is enforced, not whether storage is encrypted. The controller
 * only calls the matching setRequire*(false) when they return true. wipeDevice flags are the
 * WIPE_* constants from SecurityPolicyConstants and may be OR-ed, e.g. 1 | 2 = 3.
 */
public interface SecurityPolicyManager {
    /**
     * Wipe the device
     * @param flags 
     *            wipeType:
     *            1 = Wipe internal memory
     *            2 = Wipe SD card
     *            3 = Wipe internal memory and SD card
     * @return  true - success, false-fail
     */
    boolean wipeDevice(int flags);

    /**
     * Enable or disable reboot banner
     * @param obj policy value: true - enable reboot banner,
     *                          false - disable reboot banner
     * @return  true - success, false-fail
     */
    boolean enableRebootBanner(SimplePolicyObject obj);

    /**
     * Enable debug logging.
     * @param obj policy value: false - disable, true - enable
     */
    void allowDebugLogging(SimplePolicyObject obj);

    /**
     * Set Internal Storage encryption
     * @param bEncrypt true - requires encryption on internal storage, false- not
     * @return true if encryption configured successfully, false otherwise.
     */
    boolean setInternalStorageEncryption(boolean bEncrypt);

    /**
     * Encrypt internal storage with password policy
     * @param bEncrypt true - requires encryption on internal storage, false- not encrypted
     * @return true if encryption is requested successfully, false otherwise. Note
     * that even success result is returned, it does not guarantee
     * encryption.
     */
    boolean requestInternalStorageEncryption(boolean bEncrypt);

    /**
     * Check whether Internal Storage is encrypted
     * @return true - encrypted, false-not encrypted
     */
    boolean isInternalStorageEncrypted();

    /**
     * Set Internal Storage encryption status and corresponding policy
     * @param policy to compliance check
     */
    boolean checkInternalStorageEncryptionStatus(SimplePolicyObject policy);

    /**
     * Set external storage encryption
     * @param bEncrypt true - requires encryption on external storage, false- not
     * @return true if encryption configured successfully, false otherwise.
     */
    boolean setExternalStorageEncryption(boolean bEncrypt);

    /**
     * Check whether External Storage is encrypted
     * @return true - encrypted, false-not encrypted
     */
    boolean isExternalStorageEncrypted();

    /**
     * Set external storage encryption status and corresponding policy
     * @param policy to compliance check
     */
    boolean checkExternalStorageEncryptionStatus(SimplePolicyObject policy);

    /**
     * Set SIM card lock
     * @param policy to compliance check
     */
    boolean setSIMlock(SimplePolicyObject policy);

    /**
     * Remove SIM lock.
     * @return true if successfully reset, false otherwise.
     */
    boolean resetSIMLock();

    /**
     * Set record SIM removal event
     * @param policy to compliance check
     */
    boolean enableSimRemovalAudit(SimplePolicyObject policy);

    /**
     * Check whether Reboot Banner is enabled.
     * @return true - enabled, false - disabled.
     */
    boolean isRebootBannerEnabled();

    /**
     * Whether storage card has been enforced for encryption.
     * @return true - encryption enforced, false otherwise.
     */
    boolean getRequireExternalStorageCardEncryption();

    /**
     * Whether encryption on internal storage has been enforced
     * @return true - enforced, false otherwise.
     */
    boolean getRequireInternalStorageEncryption();

    /**
     * Require encryption on external storage
     * @param enforcement true - enforce encryption on external storage, false otherwise.
     * @return true if success, false otherwise.
     */
    boolean setRequireExternalStorageCardEncryption(boolean enforcement);

    /**
     * Require encryption on internal storage
     * @param enforcement true - enforce encryption on internal storage, false otherwise.
     * @return true if success, false otherwise.
     */
    boolean setRequireInternalStorageEncryption(boolean enforcement);
}

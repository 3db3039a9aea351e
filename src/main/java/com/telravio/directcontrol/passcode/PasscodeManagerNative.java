/*
 * Implements PasscodeManager on the standard Android DevicePolicyManager, acting as the DAReceiver
 * device admin component. A lazily created singleton looks up the policy service and the admin
 * component once, from the application context. The policy setters and getters pass that component
 * to the matching DevicePolicyManager call. The token methods run only on Android O or later, and
 * operations with no mapping here return false, 0 or null. checkPasswordCompliance combines the
 * password expiration time with the sufficiency check, and reset drops the singleton so the next
 * getInstance builds a fresh one.
 */
package com.telravio.directcontrol.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;

import java.util.List;
import java.util.Map;

public final class PasscodeManagerNative implements PasscodeManager {

    private static final String TAG = "PasscodeManagerNative";
    /**
     * Device policy service, fetched once in the constructor and reused by every policy call.
     */
    private DevicePolicyManager mDPM;
    /**
     * Admin component for DAReceiver. Per-admin policies are set and read under this component.
     */
    private ComponentName mDeviceAdmin;

    private PasscodeManagerNative() {
        mDPM = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(TelravioApplication.getAppInstance(), DAReceiver.class);
    }

    private static PasscodeManagerNative mInstance = null;
    /**
     * Creates the instance on first use. reset() clears it so that the next call builds a new one.
     */
    public static PasscodeManagerNative getInstance() {
        if (mInstance == null) {
            mInstance = new PasscodeManagerNative();
        }
        return mInstance;
    }

    public boolean lockNow() {
        Context appContext = TelravioApplication.getAppInstance();
        // A client running as profile owner would otherwise lock only its profile. From N on, the
        // parent-profile instance locks the whole device; getParentProfileInstance exists only
        // from N, hence the version check.
        if (AfwUtils.isClientProfileOwner(appContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final DevicePolicyManager parentDpm = mDPM.getParentProfileInstance(DAReceiver.getComponentName(appContext));
            if (parentDpm != null)
                parentDpm.lockNow();
        } else {
            mDPM.lockNow();
        }

        return true;
    }

    /**
     * Passes an empty password, which clears the lock credential. The flag stops other admins from
     * resetting it again until the user has entered it. Returns the platform's success flag.
     */
    public boolean resetPassword() {
        return mDPM.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
    }

    public boolean setResetPasswordToken(byte[] token) {
        boolean ret = false;
        // The token APIs were added in API 26, so older devices return false without calling the
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ret = mDPM.setResetPasswordToken(mDeviceAdmin, token);
        }
        return ret;
    }

    public boolean resetPasswordWithToken(String password, byte[] token, int flags) {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ret = mDPM.resetPasswordWithToken(mDeviceAdmin, password, token, flags);
        }
        return ret;
    }

    public boolean isResetPasswordTokenActive() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ret = mDPM.isResetPasswordTokenActive(mDeviceAdmin);
        }
        return ret;
    }

    /**
     * Returns true as soon as the system screen is launched. It does not wait for the user to set
     * a new password.
     */
    public boolean enforcePwdChange() {
        // Open the system screen so the user changes the password manually.
        Intent it = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        // Required because the activity is started from the application context rather than from
        // an Activity. Without it, startActivity throws.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TelravioApplication.getAppInstance().getApplicationContext().startActivity(it);
        return true;
    }
    
    /**
     * The DevicePolicyManager setters return void, so true here only means the call did not throw.
     * A value of 0 milliseconds removes the limit.
     */
    public boolean setMaximumTimeToLock(long milliseconds) {
        mDPM.setMaximumTimeToLock(mDeviceAdmin, milliseconds);
        return true;
    }

    public long getMaximumTimeToLock() {
        return mDPM.getMaximumTimeToLock(mDeviceAdmin);
    }

    public boolean setPasswordQuality(int quality) {
        mDPM.setPasswordQuality(mDeviceAdmin, quality);
        return true;
    }

    public int getPasswordQuality() {
        int quality = mDPM.getPasswordQuality(mDeviceAdmin);
        return quality;
    }

    public boolean setPasswordMinimumLength(int length) {
        mDPM.setPasswordMinimumLength(mDeviceAdmin, length);
        return true;
    }

    public int getPasswordMinimumLength() {
        return mDPM.getPasswordMinimumLength(mDeviceAdmin);
    }

    /**
     * The parameter is a number of failed attempts, not a length. A value of 0 turns off wipe on
     * failed attempts.
     */
    public boolean setMaximumFailedPasswordsForWipe(int length) {
        mDPM.setMaximumFailedPasswordsForWipe(mDeviceAdmin, length);
        return true;
    }

    public int getMaximumFailedPasswordsForWipe() {
        return mDPM.getMaximumFailedPasswordsForWipe(mDeviceAdmin);
    }

    /**
     * Returns the absolute expiry time of the current password in milliseconds since the epoch, or
     * 0 if no expiry is set. checkPasswordCompliance relies on this.
     */
    public long getPasswordExpiration() {
        return mDPM.getPasswordExpiration(mDeviceAdmin);
    }

    /**
     * Timeout is in milliseconds, and 0 means passwords never expire.
     */
    public boolean setPasswordExpirationTimeout(long timeout) {
        mDPM.setPasswordExpirationTimeout(mDeviceAdmin, timeout);
        return true;
    }

    public long getPasswordExpirationTimeout() {
        long timeout = mDPM.getPasswordExpirationTimeout(mDeviceAdmin);
        return timeout;
    }

    /**
     * A value of 0 turns off the history check against earlier passwords.
     */
    public boolean setPasswordHistoryLength(int length) {
        mDPM.setPasswordHistoryLength(mDeviceAdmin, length);
        return true;
    }

    public int getPasswordHistoryLength() {
        int length = mDPM.getPasswordHistoryLength(mDeviceAdmin);
        return length;
    }

    /**
     * The platform enforces the per-character-class minimums in this and the next setters only
     * when the password quality is complex.
     */
    public boolean setPasswordMinimumLetters(int length) {
        mDPM.setPasswordMinimumLetters(mDeviceAdmin, length);
        return true;
    }

    public boolean setPasswordMinimumLowerCase(int length) {
        mDPM.setPasswordMinimumLowerCase(mDeviceAdmin, length);
        return true;
    }

    public boolean setPasswordMinimumNonLetter(int length) {
        mDPM.setPasswordMinimumNonLetter(mDeviceAdmin, length);
        return true;
    }

    public boolean setPasswordMinimumNumeric(int length) {
        mDPM.setPasswordMinimumNumeric(mDeviceAdmin, length);
        return true;
    }

    public boolean setPasswordMinimumSymbols(int length) {
        mDPM.setPasswordMinimumSymbols(mDeviceAdmin, length);
        return true;
    }

    public int getPasswordMinimumSymbols() {
        int num = mDPM.getPasswordMinimumSymbols(mDeviceAdmin);
        LogUtil.debug(TAG, "getPasswordMinimumSymbols-" + num);
        return num;
    }

    public boolean setPasswordMinimumUpperCase(int length) {
        mDPM.setPasswordMinimumUpperCase(mDeviceAdmin, length);
        return true;
    }

    /**
     * Takes no admin argument. It checks the current password against the combined requirements of
     * all active admins.
     */
    public boolean isActivePasswordSufficient() {
        return mDPM.isActivePasswordSufficient();
    }

    /**
     * No DevicePolicyManager call backs this or the feature methods below that return constants.
     * Each one has no side effect.
     */
    public boolean setPasswordChangeTimeout(int timeout) {
        return false;
    }

    public int getPasswordChangeTimeout() {
        return 0;
    }

    public boolean reboot() {
        return false;
    }

    public boolean setRequiredPasswordPattern(String regex) {
        return false;
    }

    public boolean deleteAllRestrictions() {
        return false;
    }

    /**
     * Returns null, not an empty string.
     */
    public String getRequiredPwdPatternRestrictions(boolean isRestrictedByAll) {
        return null;
    }

    public boolean setMaximumCharacterOccurrences(int value) {
        return false;
    }

    public int getMaximumCharacterOccurences() {
        return 0;
    }

    public boolean setMaximumNumericSequenceLength(int length) {
        return false;
    }

    public int getMaximumNumericSequenceLength() {
        return 0;
    }

    public boolean setForbiddenStrings(List<String> list) {
        return false;
    }

    public List<String> getForbiddenStrings(boolean isRestrictedByAll) {
        return null;
    }

    public boolean setScreenLockPatternVisibilityEnabled(boolean enable) {
        return false;
    }

    public boolean isScreenLockPatternVisibilityEnabled() {
        return false;
    }

    public boolean setMaximumFailedPasswordsForDeviceDisable(int num) {
        return false;
    }

    public int getMaximumFailedPasswordsForDeviceDisable() {
        return 0;
    }

    public boolean setMaximumCharacterSequenceLength(int length) {
        return false;
    }

    public int getMaximumCharacterSequenceLength() {
        return 0;
    }

    public boolean setMinimumCharacterChangeLength(int length) {
        return false;
    }

    public int getMinimumCharacterChangeLength() {
        return 0;
    }

    public boolean setPasswordVisibilityEnabled(boolean allow) {
        return false;
    }

    public boolean isPasswordVisibilityEnabled() {
        return false;
    }

    public boolean excludeExternalStorageForFailedPasswordsWipe(boolean exclude) {
        return false;
    }

    public boolean isExternalStorageForFailedPasswordsWipeExcluded() {
        return false;
    }

    /**
     * With an expiry time of 1000 and a current time of 2000, the password counts as expired and
     * the result is false. With an expiry time of 0, expiry is ignored and the result depends only
     * on whether the active password is sufficient.
     */
    public boolean checkPasswordCompliance() {
        LogUtil.debug(TAG, "checkPasswordCompliance-->begin");
        boolean result = false;
        long timeout = getPasswordExpiration();
        long currentTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "timeout=" + timeout + ", currentTime=" + currentTime);

        boolean passwordExpired;
        // Any value of 0 or below is treated as no expiry set.
        if (timeout > 0) {
            if ((timeout - currentTime) > 0) {
                passwordExpired = false;
            } else {
                passwordExpired = true;
            }
        } else {
            passwordExpired = false;              //0 means passwordExpirationDate have not been set yet
        }
        LogUtil.debug(TAG, "passwordExpired=" + passwordExpired);

        // An expired password returns false at once, without checking sufficiency.
        if (!passwordExpired) {
            result = isActivePasswordSufficient();
            LogUtil.debug(TAG, "isActivePasswordSufficient=" + result);
        }

        LogUtil.debug(TAG, "checkPasswordCompliance-->end, result=" + result);
        return result;
    }

    public boolean setBiometricAuthenticationEnabled(int bioAuth, boolean enable) {
        return false;
    }

    public boolean isBiometricAuthenticationEnabled(int bioAuth) {
        return false;
    }

    public Map<Integer, String> getSupportedBiometricAuthentications() {
        return null;
    }

    /**
     * Any caller still holding the old instance keeps using it. Only later getInstance calls get
     * the new instance, which looks up the service and admin component again.
     */
    public static void reset() {
        mInstance = null;
    }
}

/*
 * Applies and reads the device screen-lock password policy through one shared PasscodeManagerSAFE
 * instance. Settings such as quality, minimum length, lock timeout, expiration and wipe threshold
 * go straight to the platform DevicePolicyManager for the DAReceiver admin component. The
 * remaining settings go to the remote agent service, looked up again on every call, and some of
 * those calls also need a minimum KnoxVersionUtil level. Agent-backed methods log a
 * RemoteException and return false, 0 or null when the service is missing or the call fails, so
 * callers cannot tell a failure from a stored value of 0. enforcePwdChange and
 * checkPasswordCompliance share the preference flag PREF_NEED_ENFORCE_PWD_GP_CHANGED: a successful
 * enforce clears it, and while it is true the compliance check reports non-compliant.
 */
package com.telravio.directcontrol.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.SamsungAgentManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Final class with a private constructor, so getInstance is the only way to get an instance.
 */
public final class PasscodeManagerSAFE implements PasscodeManager {
    private static final String TAG = "PasscodeManagerSAFE";

    /**
     * Holds the one shared instance. It stays null until the first getInstance call and is never
     * reset afterwards.
     */
    private static PasscodeManagerSAFE mInstance = null;
    /**
     * Set once in the constructor from the application's system services. Every direct platform
     * call below goes through it.
     */
    private DevicePolicyManager mDPM;
    /**
     * Names this app's DAReceiver as the device admin. It is passed to every admin-scoped
     * DevicePolicyManager call, and the platform rejects those calls with a SecurityException
     * unless this component is an active admin.
     */
    private ComponentName mDeviceAdmin;

    private static final long ONE_DAY_IN_MILLISECOND = 1000 * 60 * 60 * 24;
    private static final long ONE_SECOND_IN_MILLISECOND = 1000;

    /**
     * Runs only from getInstance. It reads TelravioApplication.getAppInstance() twice, so the
     * application object must already exist.
     */
    private PasscodeManagerSAFE() {
        LogUtil.debug(TAG, "PasscodeManagerSAFE-Begin");
        mDPM = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdmin = new ComponentName(TelravioApplication.getAppInstance(), DAReceiver.class);
        LogUtil.debug(TAG, "PasscodeManagerSAFE-end");
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls share one instance.
     * TelravioApplication.getAppInstance() must already be non-null when the first call is made.
     */
    public static synchronized PasscodeManagerSAFE getInstance() {
        if (null == mInstance) {
            mInstance = new PasscodeManagerSAFE();
        }
        return mInstance;
    }

    /**
     * Looks the service up on each call instead of caching it, so a service that becomes available
     * or is lost after construction is seen by the next call. The result may be null, and every
     * caller checks for that before use.
     */
    private ISAFEAgentService getAgentService() {
        return SamsungAgentManager.getInstance().getAgentService();
    }

    @Override
    public boolean lockNow() {
        // Returns true without checking anything, because DevicePolicyManager.lockNow returns
        // nothing. A SecurityException from the platform reaches the caller instead of turning
        // into false.
        mDPM.lockNow();
        return true;
    }

    @Override
    public boolean resetPassword() {
        boolean ret = false;
        try {
            // RESET_PASSWORD_REQUIRE_ENTRY asks the platform to make the user enter the new
            // password before unlocking. Only IllegalArgumentException is caught and turned into
            // false after logging; any other exception reaches the caller.
            ret = mDPM.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        }
        catch (IllegalArgumentException e) {
            LogUtil.warning(TAG, e);
        }
        return ret;
    }

    @Override
    public boolean setResetPasswordToken(byte[] token) {
        boolean ret = false;
        // Below API level 26 the platform method does not exist, so the call is skipped and false
        // is returned. A false result can therefore mean either an old platform or a platform
        // refusal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O added this new API.
            ret = mDPM.setResetPasswordToken(mDeviceAdmin, token);
        }
        return ret;
    }

    @Override
    public boolean resetPasswordWithToken(String password, byte[] token, int flags) {
        boolean ret = false;
        // Same API level 26 gate as setResetPasswordToken. On older platforms the password and
        // token are never passed on, and the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O added this new API.
            ret = mDPM.resetPasswordWithToken(mDeviceAdmin, password, token, flags);
        }
        return ret;
    }

    @Override
    public boolean isResetPasswordTokenActive() {
        boolean ret = false;
        // On platforms below API level 26 this reports false, the same value as an inactive token.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O added this new API.
            ret = mDPM.isResetPasswordTokenActive(mDeviceAdmin);
        }
        return ret;
    }

    @Override
    public boolean enforcePwdChange() {
        LogUtil.debug(TAG, "enforcePwdChange-Begin");
        boolean ret = false;

        // When the service is null, the flag is left as it is and false is returned.
        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.enforcePwdChange();
                // The flag is cleared only after the agent reports success. Until then
                // checkPasswordCompliance keeps answering false even when the active password
                // meets policy.
                if(ret) {
                    TelravioPreferenceUtils.putBoolean("PREF_NEED_ENFORCE_PWD_GP_CHANGED", false);
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "enforcePwdChange-end " + "ret: " + ret);
        return ret;
    }

    @Override
    public boolean setMaximumTimeToLock(long milliseconds) {
        LogUtil.debug(TAG, "setMaximumTimeToLock-Begin " + "milliseconds: " + milliseconds);

        // The value is in milliseconds and is passed through unchanged; per the platform, 0 means
        // no limit set by this admin. The method always returns true, because the platform setter
        // returns nothing.
        mDPM.setMaximumTimeToLock(mDeviceAdmin, milliseconds);

        LogUtil.debug(TAG, "setMaximumTimeToLock-end");
        return true;
    }

    @Override
    public long getMaximumTimeToLock() {
        LogUtil.debug(TAG, "getMaximumTimeToLock-begin");

        // Reads the limit stored for this admin component only, as opposed to the aggregate over
        // all admins that the null-admin form of the platform call would give.
        long num = mDPM.getMaximumTimeToLock(mDeviceAdmin);

        LogUtil.debug(TAG, "getMaximumTimeToLock-end " + "num: " + num);
        return num;
    }

    @Override
    public boolean setPasswordQuality(int quality) {
        // The quality is expected to be one of the DevicePolicyManager PASSWORD_QUALITY constants.
        // An out-of-range value is reported by the platform as an exception, not through the
        // always-true result.
        mDPM.setPasswordQuality(mDeviceAdmin, quality);
        return true;
    }

    @Override
    public int getPasswordQuality() {
        int quality = mDPM.getPasswordQuality(mDeviceAdmin);
        return quality;
    }
    
    @Override
    public boolean setPasswordMinimumLength(int length) {
        mDPM.setPasswordMinimumLength(mDeviceAdmin, length);
        return true;
    }

    @Override
    public int getPasswordMinimumLength() {
        return mDPM.getPasswordMinimumLength(mDeviceAdmin);
    }

    @Override
    public boolean setMaximumFailedPasswordsForWipe(int num) {
        // Like the other direct setters, this returns true however the platform handles the value.
        // Only an exception signals failure.
        mDPM.setMaximumFailedPasswordsForWipe(mDeviceAdmin, num);
        return true;
    }

    @Override
    public int getMaximumFailedPasswordsForWipe() {
        return mDPM.getMaximumFailedPasswordsForWipe(mDeviceAdmin);
    }

    @Override
    public boolean setPasswordExpirationTimeout(long timeout) {
        LogUtil.debug(TAG, "setPasswordExpirationTimeout-Begin " + "timeout: " + timeout);

        // The timeout is in milliseconds, and per the platform 0 turns expiration off. The
        // absolute expiry time that results is read back through getPasswordExpiration.
        mDPM.setPasswordExpirationTimeout(mDeviceAdmin, timeout);

        LogUtil.debug(TAG, "setPasswordExpirationTimeout-end");
        return true;
    }

    @Override
    public long getPasswordExpirationTimeout() {
        LogUtil.debug(TAG, "getPasswordExpirationTimeout-Begin");

        // Returns the configured timeout length, not the expiry moment; checkPasswordCompliance
        // uses getPasswordExpiration for the moment.
        long timeout = mDPM.getPasswordExpirationTimeout(mDeviceAdmin);

        LogUtil.debug(TAG, "timeout: " + timeout);
        LogUtil.debug(TAG, "getPasswordExpirationTimeout-End");
        return timeout;
    }


    @Override
    public boolean setPasswordHistoryLength(int length) {
        LogUtil.debug(TAG, "setPasswordHistoryLength-Begin " + "length: " + length);

        boolean ret = false;

        // This is the pattern used by every agent-backed setter below: fetch the service, call it
        // inside try, log a RemoteException, and fall back to false.
        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.setPasswordHistory(length);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setPasswordHistoryLength-end");
        return ret;
    }

    @Override
    public int getPasswordHistoryLength() {
        LogUtil.debug(TAG, "getPasswordHistoryLength-Begin");

        // Stays 0 when the service is null or the call throws, so a caller cannot tell "no history
        // policy" from "agent unreachable".
        int length = 0;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                length = sas.getPasswordHistory();
                LogUtil.debug(TAG, "length: " + length);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getPasswordHistoryLength-end");
        return length;
    }

    @Override
    public boolean setPasswordMinimumLetters(int num) {
        mDPM.setPasswordMinimumLetters(mDeviceAdmin, num);
        return true;
    }

    @Override
    public boolean setPasswordMinimumLowerCase(int num) {
        mDPM.setPasswordMinimumLowerCase(mDeviceAdmin, num);
        return true;
    }

    @Override
    public boolean setPasswordMinimumNonLetter(int num) {
        mDPM.setPasswordMinimumNonLetter(mDeviceAdmin, num);
        return true;
    }

    @Override
    public boolean setPasswordMinimumNumeric(int num) {
        mDPM.setPasswordMinimumNumeric(mDeviceAdmin, num);
        return true;
    }

    @Override
    public boolean setPasswordMinimumSymbols(int num) {
        LogUtil.debug(TAG, "setPasswordMinimumSymbols-begin " + "length: " + num);

        boolean ret = false;

        ISAFEAgentService sas = getAgentService();
        // Negative counts are rejected here, before the service is even looked up for use, and
        // false is returned. This is the only setter with a local range check.
        if (num >= 0 && sas != null) {
            try {
                ret = sas.setMinPasswordComplexChars(num);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setPasswordMinimumSymbols-end");
        return ret;
    }

    @Override
    public int getPasswordMinimumSymbols() {
        LogUtil.debug(TAG, "getPasswordMinimumSymbols-begin");

        // Stays 0 when the service is missing or the call fails.
        int num = 0;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                num = sas.getMinPasswordComplexChars();
                LogUtil.debug(TAG, "num: " + num);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getPasswordMinimumSymbols-end");
        return num;
    }

    @Override
    public boolean setPasswordMinimumUpperCase(int num) {
        mDPM.setPasswordMinimumUpperCase(mDeviceAdmin, num);
        return true;
    }

    @Override
    public boolean setPasswordChangeTimeout(int num) {
        LogUtil.debug(TAG, "setPasswordChangeTimeout-begin " + "timeout: " + num);

        boolean ret = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.setPasswordChangeTimeout(num);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setPasswordChangeTimeout-end " + "result: " + ret);
        return ret;
    }

    @Override
    public int getPasswordChangeTimeout() {
        LogUtil.debug(TAG, "getPasswordChangeTimeout-begin");

        int ret = 0;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.getPasswordChangeTimeout();
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getPasswordChangeTimeout-end " + "result: " + ret);
        return ret;
    }
    
    @Override
    public boolean reboot() {
        LogUtil.debug(TAG, "reboot-begin");

        boolean ret = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                // The null argument is handed to the agent's reboot as it is. Whether a reboot
                // then happens is decided by the agent, and this method only returns its boolean.
                ret = sas.reboot(null);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getPasswordChangeTimeout-end " + "result: " + ret);
        return ret;
    }

    @Override
    public boolean setRequiredPasswordPattern(String pattern) {
        LogUtil.debug(TAG, "setRequiredPasswordPattern-begin " + "regex: " + pattern);

        boolean ret = false;

        // The pattern string is logged at debug level, then forwarded unchanged to the agent,
        // which defines how it is matched against passwords.
        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.setRequiredPasswordPattern(pattern);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setRequiredPasswordPattern-end " + "result: " + ret);
        return ret;
    }

    @Override
    public boolean deleteAllRestrictions() {
        LogUtil.debug(TAG, "deleteAllRestrictions-begin");

        boolean ret = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                // A single agent call that clears the restrictions held by the agent. It returns
                // false without side effects if the service is unavailable.
                ret = sas.deleteAllRestrictions();
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "deleteAllRestrictions-end " + "result: " + ret);
        return ret;
    }

    @Override
    public String getRequiredPwdPatternRestrictions(boolean returnAll) {
        LogUtil.debug(TAG, "getRequiredPwdPatternRestrictions-begin " + "allAdmins: " + returnAll);

        // Starts as null and stays null when the service is missing or throws, so callers must
        // handle a null pattern.
        String pattern = null;
        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                // returnAll is passed straight to the agent, which decides whether restrictions
                // from other admins are merged in.
                pattern = sas.getRequiredPwdPatternRestrictions(returnAll);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getRequiredPwdPatternRestrictions-end " + "result: " + pattern);
        return pattern;
    }

    @Override
    public boolean setMaximumCharacterOccurrences(int num) {
        LogUtil.debug(TAG, "setMaximumCharacterOccurrences-begin " + "count: " + num);

        boolean ret = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.setMaximumCharacterOccurrences(num);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setMaximumCharacterOccurrences-end " + "result: " + ret);
        return ret;
    }

    @Override
    public int getMaximumCharacterOccurences() {
        LogUtil.debug(TAG, "getMaximumCharacterOccurences-begin");

        // Stays 0 on a null service or a RemoteException.
        int ret = 0;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.getMaximumCharacterOccurences();
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getMaximumCharacterOccurences-end " + "result: " + ret);
        return ret;
    }

    @Override
    public boolean setMaximumNumericSequenceLength(int length) {
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-begin " + "length: " + length);

        boolean ret = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.setMaximumNumericSequenceLength(length);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-end " + "result: " + ret);
        return ret;
    }

    @Override
    public int getMaximumNumericSequenceLength() {
        LogUtil.debug(TAG, "getMaximumNumericSequenceLength-begin");

        // Stays 0 on a null service or a RemoteException.
        int ret = 0;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ret = sas.getMaximumNumericSequenceLength();
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getMaximumNumericSequenceLength-end " + "result: " + ret);
        return ret;
    }

    @Override
    public boolean setForbiddenStrings(List<String> forbiddenStrings) {
        LogUtil.debug(TAG, "setForbiddenStrings-begin");

        boolean ret = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                // The list is passed across the process boundary as given, and the agent's boolean
                // is returned.
                ret = sas.setForbiddenStrings(forbiddenStrings);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setForbiddenStrings-end " + "result: " + ret);
        return ret;
    }

    @Override
    public List<String> getForbiddenStrings(boolean returnAll) {
        LogUtil.debug(TAG, "setForbiddenStrings-begin");

        // Null is returned when the service is missing or the call fails, not an empty list, so
        // callers must check for null before iterating.
        List<String> strings = null;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                strings = sas.getForbiddenStrings(returnAll);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getForbiddenStrings-end " + "result: " + strings);
        return strings;
    }

    @Override
    public boolean setScreenLockPatternVisibilityEnabled(boolean enable) {
        LogUtil.debug(TAG, "setScreenLockPatternVisibilityEnabled-begin");

        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                result = sas.setScreenLockPatternVisibilityEnabled(enable);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setScreenLockPatternVisibilityEnabled-end result: " + result);
        return result;
    }

    @Override
    public boolean isScreenLockPatternVisibilityEnabled() {
        LogUtil.debug(TAG, "isScreenLockPatternVisibilityEnabled-begin");

        // Stays false when the service is unavailable, the same as a disabled setting.
        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                result = sas.isScreenLockPatternVisibilityEnabled();
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "isScreenLockPatternVisibilityEnabled-end result: " + result);
        return result;
    }

    @Override
    public boolean setMaximumFailedPasswordsForDeviceDisable(int num) {
        LogUtil.debug(TAG, "setMaximumFailedPasswordsForDeviceDisable-begin" + " num: " + num);

        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                // The count goes to the agent unchanged. Unlike setPasswordMinimumSymbols, no
                // local range check is applied.
                result = sas.setMaximumFailedPasswordsForDeviceDisable(num);
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setMaximumFailedPasswordsForDeviceDisable-end result: " + result);
        return result;
    }

    @Override
    public int getMaximumFailedPasswordsForDeviceDisable() {
        LogUtil.debug(TAG, "getMaximumFailedPasswordsForDeviceDisable-begin");

        int result = 0;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                result = sas.getMaximumFailedPasswordsForDeviceDisable();
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getMaximumFailedPasswordsForDeviceDisable-end result: " + result);
        return result;
    }

    @Override
    public boolean setMaximumCharacterSequenceLength(int length) {
        LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-begin" + " length: " + length);

        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                // ADevice.getInstance is called with the application context before the version
                // check, and its return value is not kept.
                ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // Below the level checked by isKnox10OrPlus, the service is not called and false
                // is returned. The null-service check comes before this gate, so both paths
                // produce the same false.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = sas.setMaximumCharacterSequenceLength(length);
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-end result: " + result);
        return result;
    }

    @Override
    public int getMaximumCharacterSequenceLength() {
        LogUtil.debug(TAG, "getMaximumCharacterSequenceLength-begin");

        int result = 0;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // Same gate as the setter: below the required level, 0 is returned without calling
                // the agent.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = sas.getMaximumCharacterSequenceLength();
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getMaximumCharacterSequenceLength-end result: " + result);
        return result;
    }

    @Override
    public boolean setMinimumCharacterChangeLength(int length) {
        LogUtil.debug(TAG, "setMinimumCharacterChangeLength-begin" + " length: " + length);

        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // The version gate is checked inside try, after the service lookup. A missing
                // service, an old version and a remote failure therefore all yield false.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = sas.setMinimumCharacterChangeLength(length);
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setMinimumCharacterChangeLength-end result: " + result);
        return result;
    }

    @Override
    public int getMinimumCharacterChangeLength() {
        LogUtil.debug(TAG, "getMinimumCharacterChangeLength-begin");

        int result = 0;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // Returns 0 when the version gate fails, the service is missing, or the call
                // throws.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = sas.getMinimumCharacterChangeLength();
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "getMinimumCharacterChangeLength-end result: " + result);
        return result;
    }

    @Override
    public boolean setPasswordVisibilityEnabled(boolean visible) {
        LogUtil.debug(TAG, "setPasswordVisibilityEnabled-begin" + " allow: " + visible);

        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // Gated like the other methods that check isKnox10OrPlus, with false for every
                // unsupported or failed case.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = sas.setPasswordVisibilityEnabled(visible);
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "setPasswordVisibilityEnabled-end result: " + result);
        return result;    
    }

    @Override
    public boolean isPasswordVisibilityEnabled() {
        LogUtil.debug(TAG, "isPasswordVisibilityEnabled-begin");

        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // On unsupported versions this reports false, the same value as "visibility
                // disabled".
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = sas.isPasswordVisibilityEnabled();
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "isPasswordVisibilityEnabled-end result: " + result);
        return result;
    }

    @Override
    public boolean excludeExternalStorageForFailedPasswordsWipe(boolean exclude) {
        LogUtil.debug(TAG, "excludeExternalStorageForFailedPasswordsWipe-begin" + " enable: " + exclude);

        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // The exclude flag reaches the agent only when the service exists and the version
                // gate passes; otherwise false is returned.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = sas.excludeExternalStorageForFailedPasswordsWipe(exclude);
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "excludeExternalStorageForFailedPasswordsWipe-end result: " + result);
        return result;
    }

    @Override
    public boolean isExternalStorageForFailedPasswordsWipeExcluded() {
        LogUtil.debug(TAG, "isExternalStorageForFailedPasswordsWipeExcluded-begin");

        boolean result = false;

        ISAFEAgentService sas = getAgentService();
        if (sas != null) {
            try {
                ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
                // Returns false, meaning "not excluded", whenever the gate fails or the agent is
                // unreachable.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = sas.isExternalStorageForFailedPasswordsWipeExcluded();
                }
            } catch (RemoteException re) {
                LogUtil.error(TAG, re.getMessage());
            }
        }
        LogUtil.debug(TAG, "isExternalStorageForFailedPasswordsWipeExcluded-end result: " + result);
        return result;
    }
    
    @Override
    public boolean isActivePasswordSufficient() {
        // Asks the platform whether the current password meets the combined policy of all active
        // admins. checkPasswordCompliance relies on this check.
        return mDPM.isActivePasswordSufficient();
    }
    
    @Override
    public long getPasswordExpiration() {
        // Returns the absolute time in milliseconds when the password expires for this admin.
        // checkPasswordCompliance compares it with System.currentTimeMillis().
        return mDPM.getPasswordExpiration(mDeviceAdmin);
    }
    
    /**
     * To indicate whether the current device is compliant
     * @return true if device is compliant. Otherwise return false
     */
    @Override
    public boolean checkPasswordCompliance() {
        LogUtil.debug(TAG, "checkPasswordCompliance-->begin");
        boolean result = false;
        // The check runs in three steps: expiry, then sufficiency, then the enforce-change flag.
        // Each later step can only keep or lower the result, never raise a false to true.
        long timeout = getPasswordExpiration();
        long currentTime = System.currentTimeMillis();
        LogUtil.debug(TAG, "timeout=" + timeout + ", currentTime=" + currentTime);
        // If the device password is never set, then timeout is 0. So we should check the timeout > 0  
        boolean passwordExpired = false;
        if (timeout > 0) {
            // Equal times count as expired. For example, timeout=5000 and currentTime=5000 gives
            // 0, which is <= 0, so the result stays false. With timeout=9000 and currentTime=5000
            // the difference is 4000, so the password is not expired and the sufficiency check
            // runs.
            passwordExpired = (timeout - currentTime <= 0);
        }
        LogUtil.debug(TAG, "passwordExpired="+passwordExpired);
        if(!passwordExpired){
            // Sufficiency is only asked for when the password has not expired, so an expired
            // password returns false without querying the platform.
            result = isActivePasswordSufficient();
            LogUtil.debug(TAG, "isActivePasswordSufficient="+result);
        }
            
        // Check whether enforce password change and password policy is set or not
        if(result){
            // Read only after the first two checks pass, so a true flag turns an otherwise
            // compliant device into non-compliant. enforcePwdChange clears the flag once the agent
            // accepts the change request.
            boolean needEnforcePasswordPolicyChanged = TelravioPreferenceUtils.getBoolean("PREF_NEED_ENFORCE_PWD_GP_CHANGED", false);
            LogUtil.debug(TAG, "enforcePasswordPolicyChanged="+needEnforcePasswordPolicyChanged);
            if(needEnforcePasswordPolicyChanged){
                // If this is true, user need change password.
                result = false;
            }
        }

        LogUtil.debug(TAG, "checkPasswordCompliance-->end, result=" + result);
        return result;
    }

    @Override
    public boolean setBiometricAuthenticationEnabled(int authentication, boolean enable) {
        LogUtil.debug(TAG, "setBiometricAuthenticationEnabled-begin");
        boolean result = false;

        // Unlike the earlier version-gated methods, this checks the version before looking up the
        // service. On older versions the agent is never consulted, and a debug line records that
        // the operation is unsupported.
        ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
        // Biometric control needs the level checked by isKnox21OrPlus. Below it, false is returned
        // for every authentication type.
        if (KnoxVersionUtil.isKnox21OrPlus()) {
            ISAFEAgentService sas = getAgentService();
            if (sas != null) {
                try {
                    // The authentication value is an integer type code forwarded to the agent
                    // unchanged. Valid codes are those listed by
                    // getSupportedBiometricAuthentications.
                    result = sas.setBiometricAuthenticationEnabled(authentication, enable);
                } catch (RemoteException re) {
                    LogUtil.error(TAG, re.getMessage());
                }
            }
        } else {
            LogUtil.debug(TAG, "device does not support this operation setBiometricAuthenticationEnabled");
        }
        LogUtil.debug(TAG, "setBiometricAuthenticationEnabled-end result: " + result);
        return result;
    }

    @Override
    public boolean isBiometricAuthenticationEnabled(int authentication) {
        LogUtil.debug(TAG, "isBiometricAuthenticationEnabled-begin");
        boolean result = false;

        ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
        // Same isKnox21OrPlus gate as the setter. Below it this answers false, which callers
        // cannot tell from "disabled".
        if (KnoxVersionUtil.isKnox21OrPlus()) {
            ISAFEAgentService sas = getAgentService();
            if (sas != null) {
                try {
                    result = sas.isBiometricAuthenticationEnabled(authentication);
                } catch (RemoteException re) {
                    LogUtil.error(TAG, re.getMessage());
                }
            }
        } else {
            LogUtil.debug(TAG, "device does not support this operation isBiometricAuthenticationEnabled");
        }
        LogUtil.debug(TAG, "isBiometricAuthenticationEnabled-end result: " + result);
        return result;
    }

    @Override
    public Map<Integer, String> getSupportedBiometricAuthentications() {
        // Starts as an empty map, so callers get an empty map, not null, when the version is too
        // old, the service is missing, or the remote call throws.
        Map<Integer, String> supportMap = new HashMap<Integer, String>();

        ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
        // This query needs the higher level checked by isKnox22OrPlus, so on a device that passes
        // the 2.1 check but not the 2.2 check, the enable methods work while this still returns an
        // empty map.
        if (KnoxVersionUtil.isKnox22OrPlus()) {
            ISAFEAgentService sas = getAgentService();
            if (sas != null) {
                try {
                    // The service's map replaces the empty default, so the caller gets whatever
                    // the agent returns, including null if it returns null.
                    supportMap = sas.getSupportedBiometricAuthentications();
                } catch (RemoteException re) {
                    LogUtil.error(TAG, "getSupportedBiometricAuthentications: " + re);
                }
            }
        }
        return supportMap;
    }
}

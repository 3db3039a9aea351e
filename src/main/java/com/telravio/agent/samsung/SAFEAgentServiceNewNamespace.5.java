package com.telravio.agent.samsung;
import com.telravio.agent.samsung.utils.DAUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.List;

/**
 * Thin wrapper over the Knox policy objects. Each method checks ensureCallerPermission, makes one
 * Knox call, and turns a SecurityException into a false result. All public methods are
 * synchronized on this instance, so calls from different threads run one at a time. A false result
 * can mean the permission check failed, Knox threw SecurityException, or Knox itself returned
 * false. Other runtime exceptions are not caught and reach the caller.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
	private final static String TAG = "SAFEAgentServiceNewNamespace";

	/**
	 * Must be non-null before any method gets past the permission check, since every method
	 * dereferences it without a null check.
	 */
	private EnterpriseDeviceManager mEDM;

    @Override
	public synchronized boolean isPasswordVisibilityEnabled() {
        LogUtil.debug(TAG, "isPasswordVisibilityEnabled-begin");
        // When the check fails, the Knox call is skipped and false is returned unchanged.
        boolean result = ensureCallerPermission();
        if (result) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
            	result = passwordPolicy.isPasswordVisibilityEnabled();
            	LogUtil.warning(TAG, "passwordPolicy.isPasswordVisibilityEnabled() success : " + result);
            } catch (SecurityException se) {
            	// Only SecurityException is mapped to false; anything else thrown by Knox
            	// propagates out of this synchronized method.
            	result = false;
            	LogUtil.warning(TAG, "SecurityException: " + se);
            }
        }
        LogUtil.debug(TAG, "isPasswordVisibilityEnabled-end");
        return result;
    }

    @Override
	public synchronized boolean isScreenLockPatternVisibilityEnabled() {
        LogUtil.debug(TAG, "isScreenLockPatternVisibilityEnabled-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.isScreenLockPatternVisibilityEnabled();
				LogUtil.warning(TAG, "passwordPolicy.isScreenLockPatternVisibilityEnabled() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "isScreenLockPatternVisibilityEnabled-end");
        return result;
	}

	/**
	 * The Knox reboot call gives no result here, so true only means the permission check passed
	 * and the call did not throw. The success log therefore always prints true.
	 */
	@Override
	public synchronized boolean reboot(String reason) {
        LogUtil.debug(TAG, "reboot-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				passwordPolicy.reboot(reason);
				LogUtil.warning(TAG, "passwordPolicy.reboot() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "reboot-end");
        return result;
	}

	/**
	 * The list is forwarded as given, with no null or empty check here; how Knox treats those is
	 * up to Knox.
	 */
	@Override
	public synchronized boolean setForbiddenStrings(List<String> patterns) {
        LogUtil.debug(TAG, "setForbiddenStrings-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setForbiddenStrings(patterns);
				LogUtil.warning(TAG, "passwordPolicy.setForbiddenStrings() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setForbiddenStrings-end");
        return result;

	}

	/**
	 * The limit is forwarded unchecked; any range enforcement (zero, negative) happens inside
	 * Knox, which reports rejection through its return value.
	 */
	@Override
	public synchronized boolean setMaximumCharacterOccurrences(int maxOccurrences) {
        LogUtil.debug(TAG, "setMaximumCharacterOccurrences-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMaximumCharacterOccurrences(maxOccurrences);
				LogUtil.warning(TAG, "passwordPolicy.setMaximumCharacterOccurrences() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMaximumCharacterOccurrences-end");
        return result;
	}

	@Override
	public synchronized boolean setMaximumCharacterSequenceLength(int maxSequenceLength) {
        LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMaximumCharacterSequenceLength(maxSequenceLength);
				LogUtil.warning(TAG, "passwordPolicy.setMaximumCharacterSequenceLength() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-end");
        return result;
	}

	/**
	 * The count is forwarded unchecked; the result is Knox's own return value.
	 */
	@Override
	public synchronized boolean setMaximumFailedPasswordsForDeviceDisable(int num) {
        LogUtil.debug(TAG, "setMaximumFailedPasswordsForDeviceDisable-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMaximumFailedPasswordsForDeviceDisable(num);
				LogUtil.warning(TAG, "passwordPolicy.setMaximumFailedPasswordsForDeviceDisable() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMaximumFailedPasswordsForDeviceDisable-end");
        return result;
	}

	@Override
	public synchronized boolean setMaximumNumericSequenceLength(int maxSequenceLength) {
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMaximumNumericSequenceLength(maxSequenceLength);
				LogUtil.warning(TAG, "passwordPolicy.setMaximumNumericSequenceLength() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-end");
        return result;
	}

	@Override
	public synchronized boolean setMinimumCharacterChangeLength(int minimumLength) {
        LogUtil.debug(TAG, "setMinimumCharacterChangeLength-begin, length =" + minimumLength);
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setMinimumCharacterChangeLength(minimumLength);
				LogUtil.warning(TAG, "passwordPolicy.setMinimumCharacterChangeLength() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setMinimumCharacterChangeLength-end");
        return result;
	}

	/**
	 * The value is passed to Knox as seconds, matching the parameter name; it is not converted or
	 * range-checked here.
	 */
	@Override
	public synchronized boolean setPasswordChangeTimeout(int timeoutSeconds) {
        LogUtil.debug(TAG, "setPasswordChangeTimeout-begin, timeout=" + timeoutSeconds);
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setPasswordChangeTimeout(timeoutSeconds);
				LogUtil.warning(TAG, "passwordPolicy.setPasswordChangeTimeout() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setPasswordChangeTimeout-end");
        return result;
	}

	@Override
	public synchronized boolean setRequiredPasswordPattern(String passwordPattern) {
        // The full pattern string is written to the debug log.
        LogUtil.debug(TAG, "setRequiredPasswordPattern-begin, regex=" + passwordPattern);
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setRequiredPasswordPattern(passwordPattern);
				LogUtil.warning(TAG, "passwordPolicy.setRequiredPasswordPattern() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setRequiredPasswordPattern-end");
        return result;
	}

	@Override
	public synchronized boolean setScreenLockPatternVisibilityEnabled(boolean enabled) {
        LogUtil.debug(TAG, "setScreenLockPatternVisibilityEnabled-begin, enable=" + enabled);
		boolean result = ensureCallerPermission();
		if (result) {
			PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
			try {
				result = passwordPolicy.setScreenLockPatternVisibilityEnabled(enabled);
				LogUtil.warning(TAG, "passwordPolicy.setScreenLockPatternVisibilityEnabled() success : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setScreenLockPatternVisibilityEnabled-end");
        return result;
	}

	/**
	 * The encryption get/set calls that take DAUtils.getActiveDA(mContext) are scoped to that
	 * admin component. The value is fetched fresh on every call, so a change of active admin is
	 * picked up without restarting.
	 */
	@Override
	public synchronized boolean getRequireDeviceEncryption() {
        LogUtil.debug(TAG, "getRequireDeviceEncryption-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				result = securityPolicy.getRequireDeviceEncryption(DAUtils.getActiveDA(mContext));
				LogUtil.debug(TAG, "getRequireDeviceEncryption: " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "getRequireDeviceEncryption-end");
        return result;
	}

	/**
	 * Any return value of the Knox setter is ignored. True means only that the permission check
	 * passed and no SecurityException was thrown, not that the policy took effect.
	 */
	@Override
	public synchronized boolean setRequireStorageCardEncryption(boolean encrypt) {
        LogUtil.debug(TAG, "setRequireStorageCardEncryption-begin " + "encrypt: " + encrypt);
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				securityPolicy.setRequireStorageCardEncryption(DAUtils.getActiveDA(mContext), encrypt);
				LogUtil.debug(TAG, "securityPolicy.setRequireStorageCardEncryption");
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setRequireStorageCardEncryption-begin");
        return result;
	}

	@Override
	public synchronized boolean getRequireStorageCardEncryption() {
        LogUtil.debug(TAG, "getRequireStorageCardEncryption-begin");
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				result = securityPolicy.getRequireStorageCardEncryption(DAUtils.getActiveDA(mContext));
				LogUtil.debug(TAG, "getRequireStorageCardEncryption: " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "getRequireStorageCardEncryption-end");
        return result;
	}

	/**
	 * As with the storage-card setter, the Knox return value is ignored, and true means only that
	 * the call completed without SecurityException.
	 */
	@Override
	public synchronized boolean setRequireDeviceEncryption(boolean encrypt) {
        LogUtil.debug(TAG, "setRequireDeviceEncryption-begin " + "encrypt: " + encrypt);
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				securityPolicy.setRequireDeviceEncryption(DAUtils.getActiveDA(mContext), encrypt);
				LogUtil.debug(TAG, "setRequireDeviceEncryption");
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setRequireDeviceEncryption-end");
        return result;
	}

	/**
	 * Unlike the device and storage-card variants, this call takes no admin component. True means
	 * only that the call did not throw.
	 */
	@Override
	public synchronized boolean setInternalStorageEncryption(boolean encrypt) {
        LogUtil.debug(TAG, "setInternalStorageEncryption-begin " + "encrypt: " + encrypt);
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				securityPolicy.setInternalStorageEncryption(encrypt);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setInternalStorageEncryption-end");
        return result;
	}

	/**
	 * Returns the separate encrypted flag, not result. A permission failure and a
	 * SecurityException both yield false, which cannot be told apart from "not encrypted". The
	 * SecurityException branch does not reset anything, because encrypted is still false at that
	 * point.
	 */
	@Override
	public synchronized boolean isInternalStorageEncrypted() {
        LogUtil.debug(TAG, "isInternalStorageEncrypted-begin");
		boolean result = ensureCallerPermission();
		boolean encrypted = false;
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				encrypted = securityPolicy.isInternalStorageEncrypted();
			} catch (SecurityException se) {
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
			LogUtil.debug(TAG, "securityPolicy.isInternalStorageEncrypted: " + encrypted);
            LogUtil.debug(TAG, "isInternalStorageEncrypted-End");
		}
		return encrypted;
	}

	/**
	 * True means only that the Knox call completed without SecurityException; it does not confirm
	 * that encryption has started or finished.
	 */
	@Override
	public synchronized boolean setExternalStorageEncryption(boolean encrypt) {
        LogUtil.debug(TAG, "setExternalStorageEncryption-begin " + "encrypt: " + encrypt);
		boolean result = ensureCallerPermission();
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				securityPolicy.setExternalStorageEncryption(encrypt);
                LogUtil.debug(TAG, "securityPolicy.setExternalStorageEncryption");
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
        LogUtil.debug(TAG, "setExternalStorageEncryption-end");
        return result;
	}

	/**
	 * Same reporting rule as isInternalStorageEncrypted. False covers "not encrypted", "permission
	 * check failed" and "SecurityException", with no way for the caller to tell them apart.
	 */
	@Override
	public synchronized boolean isExternalStorageEncrypted() {
        LogUtil.debug(TAG, "isExternalStorageEncrypted-begin");
		boolean result = ensureCallerPermission();
		boolean encrypted = false;
		if (result) {
			DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
			try {
				encrypted = securityPolicy.isExternalStorageEncrypted();
			} catch (SecurityException se) {
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
			LogUtil.debug(TAG, "securityPolicy.isExternalStorageEncrypted: " + encrypted);
		}
		LogUtil.debug(TAG, "isExternalStorageEncrypted-End");
		return encrypted;
	}

	/**
	 * For the restriction calls, the result is Knox's own return value, so false can also come
	 * from Knox declining the change.
	 */
	@Override
	public synchronized boolean allowBluetooth(boolean allow) {
		LogUtil.debug(TAG, "allowBluetooth--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowBluetooth(allow);
				LogUtil.debug(TAG, "allowBluetooth : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowBluetooth--->end");
		return result;
	}

	/**
	 * Follows the same pattern as allowBluetooth: gate first, then one RestrictionPolicy call with
	 * SecurityException mapped to false.
	 */
	@Override
	public synchronized boolean allowGoogleCrashReport(boolean allow) {
		LogUtil.debug(TAG, "allowGoogleCrashReport--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowGoogleCrashReport(allow);
				LogUtil.debug(TAG, "allowGoogleCrashReport: " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowGoogleCrashReport--->end");
		return result;
	}

	@Override
	public synchronized boolean allowOTAUpgrade(boolean allow) {
		LogUtil.debug(TAG, "allowOTAUpgrade--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowOTAUpgrade(allow);
				LogUtil.debug(TAG, "allowOTAUpgrade : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowOTAUpgrade--->end");
		return result;
	}

	/**
	 * The flag is forwarded unchanged; whether a false value blocks writes immediately or only
	 * later is decided by Knox.
	 */
	@Override
	public synchronized boolean allowSDCardWrite(boolean allow) {
		LogUtil.debug(TAG, "allowSDCardWrite--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowSDCardWrite(allow);
				LogUtil.debug(TAG, "allowSDCardWrite: " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowSDCardWrite--->end");
		return result;
	}

	@Override
	public synchronized boolean allowSettingsChanges(boolean allow) {
		LogUtil.debug(TAG, "allowSettingsChanges--->Begin " + "enable: " + allow);
		boolean result = ensureCallerPermission();
		if (result) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				result = restrictionPolicy.allowSettingsChanges(allow);
				LogUtil.debug(TAG, "allowSettingsChanges : " + result);
			} catch (SecurityException se) {
				result = false;
				LogUtil.warning(TAG, "SecurityException: " + se);
			}
		}
		LogUtil.debug(TAG, "allowSettingsChanges--->end");
		return result;
	}
}

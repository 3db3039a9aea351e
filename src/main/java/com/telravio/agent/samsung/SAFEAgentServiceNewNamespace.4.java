package com.telravio.agent.samsung;
import com.telravio.agent.samsung.utils.DAUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Knox policy calls made through the EnterpriseDeviceManager held in mEDM. Every method first
 * calls ensureCallerPermission and touches mEDM only when that returns true. A SecurityException
 * from the policy layer is logged and turned into the method's failure value instead of being
 * thrown to the caller.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
    /**
     * Every method dereferences this once the permission check passes, so it must be set before
     * any of them can succeed.
     */
    private EnterpriseDeviceManager mEDM;

    @Override
    public void removeAllTelravioCertificate(final String aliasPrefix) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAllTelravioCertificate-begin aliasPrefix: " + aliasPrefix);
        if (ensureCallerPermission()) {
            final CertificateProvisioning certificateProvisioning = mEDM.getCertificateProvisioning();
            try {
                // The argument 7 is passed to the keystore query unchanged. Each entry it returns
                // carries its own keystore, which is used again for the delete.
                List<CertificateInfo> infoList = certificateProvisioning.getCertificatesFromKeystore(7);
                for (final CertificateInfo info : infoList) {
                    // StringUtils.startsWith is null-safe: a null alias never matches a non-null
                    // prefix. A null prefix matches only a null alias.
                    if (StringUtils.startsWith(info.getAlias(), aliasPrefix)) {
                        // Passing the entry's own keystore removes the certificate from the store
                        // it was listed in, not from a fixed one. A false result is logged and the
                        // loop moves on to the next entry.
                        final boolean result = certificateProvisioning.deleteCertificateFromKeystore(
                                info, info.getKeystore());
                        LogUtil.info("SAFEAgentServiceNewNamespace",
                                String.format("deleteCertificateFromKeystore alias %s from keystore %d and result is %b",
                                        info.getAlias(), info.getKeystore(), result));
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            LogUtil.debug("SAFEAgentServiceNewNamespace", "getCertificatesFromKeystore-end");
        }
    }

    @Override
    public synchronized String getSafeDeviceId() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getEnterpriseSdkVer-begin");
        String deviceId = null;
        if (ensureCallerPermission()) {
            final ExchangeAccountPolicy exchangeAccountPolicy = mEDM.getExchangeAccountPolicy();
            try {
                deviceId = exchangeAccountPolicy.getDeviceId();
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
            if (deviceId != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", " Device Id:" + deviceId);
            } else {
                LogUtil.debug("SAFEAgentServiceNewNamespace", " Device Id is NULL");
            }
        }
        return deviceId;
    }

    @Override
    public synchronized boolean setPasswordLockDelay(final int time) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordLockDelay-Begin time: " + time);
        boolean retVal = ensureCallerPermission();
        if (retVal) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                retVal = passwordPolicy.setPasswordLockDelay(time);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordLockDelay: " + retVal);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                retVal = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordLockDelay-end");
        return retVal;
    }

    @Override
    public synchronized int getPasswordLockDelay() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordLockDelay-begin");
        int retVal = 0;
        if (ensureCallerPermission()) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                retVal = passwordPolicy.getPasswordLockDelay();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordLockDelay: " + retVal);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordLockDelay-end");
        return retVal;
    }

    @Override
    public synchronized boolean setPasswordExpires(final int value) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordExpires-Begin value: " + value);
        boolean result = ensureCallerPermission();
        if (result) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                // The expiry is set for the admin component returned by DAUtils.getActiveDA, so
                // the value is tied to whichever admin is active at call time.
                passwordPolicy.setPasswordExpires(DAUtils.getActiveDA(mContext), value);
            } catch (SecurityException e) {
                result = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordExpires-end");
        return result;
    }

    @Override
    public synchronized int getPasswordExpires() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordExpires-Begin");
        int days = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                days = passwordPolicy.getPasswordExpires(DAUtils.getActiveDA(mContext));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.getPasswordExpires: in days: " + days);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordExpires-end");
        return days;
    }

    @Override
    public synchronized boolean setPasswordVisibilityEnabled(final boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordVisibilityEnabled-Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.setPasswordVisibilityEnabled(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordVisibilityEnabled, success : " + success);
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordVisibilityEnabled-end");
        return success;
    }

    @Override
    public synchronized boolean setPasswordHistory(final int value) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHistory-Begin value: " + value);
        boolean data = ensureCallerPermission();
        if (data) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                passwordPolicy.setPasswordHistory(DAUtils.getActiveDA(mContext), value);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setPasswordHistory");
            } catch (SecurityException e) {
                data = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPasswordHistory-end");
        return data;
    }

    @Override
    public synchronized int getPasswordHistory() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordHistory-Begin");
        int historyValue = 0;
        if (ensureCallerPermission()) {
            PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                historyValue = passwordPolicy.getPasswordHistory(DAUtils.getActiveDA(mContext));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.getPasswordHistory: " + historyValue);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordHistory-end");
        return historyValue;
    }

    @Override
    public synchronized boolean setMinPasswordComplexChars(final int size) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinPasswordComplexChars-begin size: " + size);
        boolean result = ensureCallerPermission();
        if (result) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                passwordPolicy.setMinPasswordComplexChars(DAUtils.getActiveDA(mContext), size);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.setMinPasswordComplexChars");
            } catch (SecurityException e) {
                result = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setMinPasswordComplexChars-end");
        return result;
    }

    @Override
    public synchronized int getMinPasswordComplexChars() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinPasswordComplexChars-begin");
        int size = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                size = passwordPolicy.getMinPasswordComplexChars(DAUtils.getActiveDA(mContext));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "passwordPolicy.getMinPasswordComplexChars: " + size);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinPasswordComplexChars-end");
        return size;
    }

    @Override
    public synchronized boolean enforcePwdChange() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enforcePwdChange-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.enforcePwdChange();
                if (success) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.enforcePwdChange() succeeded");
                }
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enforcePwdChange-end");
        return success;
    }

    @Override
    public synchronized boolean addRequiredPasswordPattern(final String value) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addRequiredPasswordPattern-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.setRequiredPasswordPattern(value);
                if (success) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.addRequiredPasswordPattern() succeeded");
                }
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addRequiredPasswordPattern-end");
        return success;
    }

    @Override
    public synchronized boolean deleteAllRestrictions() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteAllRestrictions-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.deleteAllRestrictions();
                if (success) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.deleteAllRestrictions() succeeded");
                }
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "deleteAllRestrictions-end");
        return success;
    }

    @Override
    public synchronized boolean excludeExternalStorageForFailedPasswordsWipe(final boolean exclude) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "excludeExternalStorageForFailedPasswordsWipe-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.excludeExternalStorageForFailedPasswordsWipe(exclude);
                if (success) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.excludeExternalStorageForFailedPasswordsWipe() succeeded");
                }
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "excludeExternalStorageForFailedPasswordsWipe-end");
        return success;
    }

    @Override
    public synchronized List<String> getForbiddenStrings(final boolean isAll) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getForbiddenStrings-begin");
        List<String> list = null;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                list = passwordPolicy.getForbiddenStrings(isAll);
                if (list != null) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getForbiddenStrings() succeeded");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getForbiddenStrings-end");
        return list;
    }

    @Override
    public synchronized int getMaximumCharacterOccurences() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterOccurences-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMaximumCharacterOccurences();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumCharacterOccurences() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterOccurences-end");
        return number;
    }

    @Override
    public synchronized int getMaximumCharacterSequenceLength() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterSequenceLength-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMaximumCharacterSequenceLength();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumCharacterSequenceLength() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumCharacterSequenceLength-end");
        return number;
    }

    @Override
    public synchronized int getMaximumFailedPasswordsForDeviceDisable() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumFailedPasswordsForDeviceDisable-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMaximumFailedPasswordsForDeviceDisable();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumFailedPasswordsForDeviceDisable() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumFailedPasswordsForDeviceDisable-end");
        return number;
    }

    @Override
    public synchronized int getMaximumNumericSequenceLength() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumNumericSequenceLength-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMaximumNumericSequenceLength();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMaximumNumericSequenceLength() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMaximumNumericSequenceLength-end");
        return number;
    }

    @Override
    public synchronized int getMinimumCharacterChangeLength() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinimumCharacterChangeLength-begin");
        int number = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                number = passwordPolicy.getMinimumCharacterChangeLength();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getMinimumCharacterChangeLength() number : " + number);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getMinimumCharacterChangeLength-end");
        return number;
    }

    @Override
    public synchronized int getPasswordChangeTimeout() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordChangeTimeout-begin");
        int timeout = 0;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                timeout = passwordPolicy.getPasswordChangeTimeout();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getPasswordChangeTimeout() timeout : " + timeout);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getPasswordChangeTimeout-end");
        return timeout;
    }

    @Override
    public synchronized String getRequiredPwdPatternRestrictions(final boolean isAll) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getRequiredPwdPatternRestrictions-begin");
        String pattern = null;
        if (ensureCallerPermission()) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                pattern = passwordPolicy.getRequiredPwdPatternRestrictions(isAll);
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.getRequiredPwdPatternRestrictions() pattern : " + pattern);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getRequiredPwdPatternRestrictions-end");
        return pattern;
    }

    @Override
    public synchronized boolean isExternalStorageForFailedPasswordsWipeExcluded() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isExternalStorageForFailedPasswordsWipeExcluded-begin");
        boolean success = ensureCallerPermission();
        if (success) {
            final PasswordPolicy passwordPolicy = mEDM.getPasswordPolicy();
            try {
                success = passwordPolicy.isExternalStorageForFailedPasswordsWipeExcluded();
                LogUtil.warning("SAFEAgentServiceNewNamespace", "passwordPolicy.isExternalStorageForFailedPasswordsWipeExcluded() success : " + success);
            } catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isExternalStorageForFailedPasswordsWipeExcluded-end");
        return success;
    }
}

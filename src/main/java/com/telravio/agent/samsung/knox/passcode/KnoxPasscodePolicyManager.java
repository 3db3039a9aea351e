/*
 * Reads the received passcode policy and pushes each setting onto the Knox 1.0 container password
 * policy, calling a setter only when the value read back from the container differs. applyPolicy
 * walks the settings in a fixed order, maps a received -1 to 0, and collects a per-setting result
 * map plus total and success counters that go out in one notification at the end. Applying a
 * non-empty forbidden-string list, raising the complex-character minimum, or finding the active
 * password insufficient sets a stored flag asking for a container password change.
 * enforcePasswordChange asks the container to force that change directly.
 */
package com.telravio.agent.samsung.knox.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.DAUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.sec.enterprise.knox.ContainerPasswordPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.HashMap;
import java.util.List;

/**
 *
 * Knox passcode policy implementation for Samsung Knox 1.0
 *
 */
public final class KnoxPasscodePolicyManager extends AbstractKnoxPasscodePolicyManager<Knox1Manager> {

    public KnoxPasscodePolicyManager(Knox1Manager knoxManager) {
        super(knoxManager);
    }

    /**
     * Every step reads the current container value and writes only on a difference, so re-running
     * with an unchanged policy writes nothing and notifies with total 0. A SecurityException from
     * any call jumps to the catch, which skips the remaining settings, the flag and
     * setPolicyApplied, and sends a plain failure notification instead of the counters.
     */
    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply passcode policy.");

        KnoxPasscodePolicy policy = (KnoxPasscodePolicy) getPolicy();
        try {
            // The active device admin component is passed to the setters that take one; the others
            // act on the container policy alone.
            ComponentName deviceAdmin = DAUtils.getActiveDA(SamsungAgent.getApp());
            EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
            ContainerPasswordPolicy passwordPolicy = ecm.getPasswordPolicy();
            int total = 0;//statistics data, record number of policy items.
            int successCount = 0;//statistics data, record number of successfully applied policy items.
            HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
            // Stays 0 unless a positive complex-character minimum later raises it to
            // PASSWORD_QUALITY_COMPLEX.
            int requiredPasswordQuality = 0;
            // Set when an applied change could leave the current container password short of the
            // new rules; read at the end to decide on the forced-change flag.
            boolean enforcePasswordPolicyChanged = false;

            List<String> receivedForbiddenStrings = policy.getForbiddenStrings();
            List<String> appliedForbiddenStrings =  passwordPolicy.getForbiddenStrings(true);
            printList("receivedForbiddenStrings:", receivedForbiddenStrings);
            // The setter runs only when isSameList reports a difference between the received list
            // and the one read from the container.
            if(!isSameList(receivedForbiddenStrings, appliedForbiddenStrings)) {
                boolean result = passwordPolicy.setForbiddenStrings(receivedForbiddenStrings);
                LogUtil.debug(TAG, "actually setForbiddenStrings: result="+result);
                statusDetails.put("knox_passcode_forbidden_string", result);
                // Both branches of the ternary increment, so total counts every attempted setting
                // while successCount counts only those whose setter returned true; for example
                // three attempts with one failure give total 3 and successCount 2. The same
                // pattern repeats for each counted setting below.
                total = (result==true) ? ++total:++total;
                successCount = (result==true) ? ++successCount:successCount;
                // Only a successful write of a non-empty list raises the flag; clearing the list
                // to null or empty leaves the flag as it was.
                enforcePasswordPolicyChanged = (result==true) && receivedForbiddenStrings != null && receivedForbiddenStrings.size() >0 ? true : enforcePasswordPolicyChanged;
            }

            // setMinimumPasswordLength
            int minPasswordLength = (policy.getPasswordMinLength()==-1)?0:policy.getPasswordMinLength();
            // This setter returns nothing, so the step is counted as a success whenever it runs.
            if (minPasswordLength != passwordPolicy.getPasswordMinimumLength(deviceAdmin)) {
                passwordPolicy.setPasswordMinimumLength(deviceAdmin, minPasswordLength);
                LogUtil.debug(TAG, "setPasswordMinimumLength:"+minPasswordLength);
                statusDetails.put("knox_passcode_min_length", true);
                total++;
                successCount++;
            }

            // setMaximumCharacterOccurrences
            int maxCharacterOcurrences = (policy.getMaxCharOccurance()==-1)?0:policy.getMaxCharOccurance();
            if (maxCharacterOcurrences != passwordPolicy.getMaximumCharacterOccurences()) {
                boolean result = passwordPolicy.setMaximumCharacterOccurrences(maxCharacterOcurrences);
                LogUtil.debug(TAG, "actually setMaximumCharacterOccurrences:"+maxCharacterOcurrences + " result="+result);
                statusDetails.put("knox_passcode_max_char_occur", result);
                total = (result==true) ? ++total:++total;
                successCount = (result==true) ? ++successCount:successCount;
            }

            // setMaximumCharacterSequenceLength
            int maxCharSequenceLength = (policy.getMaxCharSequenceLength()==-1)?0:policy.getMaxCharSequenceLength();
            if (maxCharSequenceLength != passwordPolicy.getMaximumCharacterSequenceLength()) {
                boolean result = passwordPolicy.setMaximumCharacterSequenceLength(maxCharSequenceLength);
                LogUtil.debug(TAG, "actually setMaximumCharacterSequenceLength:" + maxCharSequenceLength +" result=" + result);
                statusDetails.put("knox_passcode_max_char_seq_len", result);
                total = (result==true) ? ++total:++total;
                successCount = (result==true) ? ++successCount:successCount;
            }

            // setMaximumFailedPasswordsForDeviceDisable
            int maxFailedPasswordAttempts = (policy.getMaxFailedPasswordAttempts()==-1)?0:policy.getMaxFailedPasswordAttempts();
            // This limit is read and set per device admin, unlike the occurrence and sequence
            // limits above.
            if (maxFailedPasswordAttempts != passwordPolicy.getMaximumFailedPasswordsForDeviceDisable(deviceAdmin)) {
                boolean result = passwordPolicy.setMaximumFailedPasswordsForDeviceDisable(deviceAdmin, maxFailedPasswordAttempts);
                LogUtil.debug(TAG, "actually setMaximumFailedPasswordsForDeviceDisable:"+maxFailedPasswordAttempts + " result="+result);
                statusDetails.put("knox_passcode_max_attempt", result);
                total = (result==true) ? ++total:++total;
                successCount = (result==true) ? ++successCount:successCount;
            }

            // setMaximumNumericSequenceLength
            int maxNumericalSequenceLength = (policy.getMaxNumericalSequenceLength()==-1)?0:policy.getMaxNumericalSequenceLength();
            if (maxNumericalSequenceLength != passwordPolicy.getMaximumNumericSequenceLength()) {
                boolean result = passwordPolicy.setMaximumNumericSequenceLength(maxNumericalSequenceLength);
                LogUtil.debug(TAG, "actually setMaximumNumericSequenceLength:"+maxNumericalSequenceLength + " result="+result);
                statusDetails.put("knox_passcode_max_num_seq_len", result);
                total = (result==true) ? ++total:++total;
                successCount = (result==true) ? ++successCount:successCount;
            }


            // setMinimumCharacterChangeLength
            int minPasswordChangeLength = (policy.getMinPasswordChangeLength()==-1)?0:policy.getMinPasswordChangeLength();
            if (minPasswordChangeLength != passwordPolicy.getMinimumCharacterChangeLength()) {
                boolean result = passwordPolicy.setMinimumCharacterChangeLength(minPasswordChangeLength);
                LogUtil.debug(TAG, "actually setMinimumCharacterChangeLength:" + minPasswordChangeLength + " result:" +result);
                statusDetails.put("knox_passcode_min_char_change_len", result);
                total = (result==true) ? ++total:++total;
                successCount = (result==true) ? ++successCount:successCount;
            }

            // setMinimumComplexCharacters
            int minPasswordComplexChars = (policy.getMinPasswordComplexChars()==-1)?0:policy.getMinPasswordComplexChars();
            // The current value is kept because the flag below depends on the direction of the
            // change, not just on a difference.
            int currentMinCompleChars = passwordPolicy.getMinPasswordComplexChars(deviceAdmin);
            LogUtil.debug(TAG, "currentMinCompleChars: " + currentMinCompleChars + " minPasswordComplexChars required: " + minPasswordComplexChars);
            if (minPasswordComplexChars != currentMinCompleChars) {
                passwordPolicy.setMinPasswordComplexChars(deviceAdmin, minPasswordComplexChars);
                // Only an increase raises the flag: going from 1 to 3 sets it, while going from 3
                // to 1 changes the container but leaves the flag untouched. This step is neither
                // counted in total nor recorded in statusDetails.
                enforcePasswordPolicyChanged = minPasswordComplexChars > currentMinCompleChars ? true : enforcePasswordPolicyChanged;
                LogUtil.debug(TAG, "actually setMinPasswordComplexChars:" + minPasswordComplexChars);
            }

            // setPasswordExpires
            int passwordExpires = (policy.getPasswordExpireDays()==-1)?0:policy.getPasswordExpireDays();
            // Expiry here and history below are written without a result value; they are recorded
            // as true in statusDetails but not counted in total or successCount.
            if (passwordExpires != passwordPolicy.getPasswordExpires(deviceAdmin)) {
                passwordPolicy.setPasswordExpires(deviceAdmin, passwordExpires);
                LogUtil.debug(TAG, "actually setPasswordExpires:" + passwordExpires );
                statusDetails.put("knox_passcode_pwd_expired", true);
            }

            // PasswordHistory
            int passwordHistory = (policy.getPasswordHistory()==-1)?0:policy.getPasswordHistory();
            if (passwordHistory != passwordPolicy.getPasswordHistory(deviceAdmin)) {
                passwordPolicy.setPasswordHistory(deviceAdmin, passwordHistory);
                LogUtil.debug(TAG, "actually setPasswordHistory:" + passwordHistory);
                statusDetails.put("knox_passcode_pwd_history", true);
            }

            //setMaximumTimeToLock
            int passwordLockDelaySeconds = (policy.getPasswordLockDelaySeconds()==-1)?0:policy.getPasswordLockDelaySeconds();
            // The received value is passed unchanged to setMaximumTimeToLock, with -1 mapped to 0
            // as elsewhere.
            if (passwordLockDelaySeconds != passwordPolicy.getMaximumTimeToLock(deviceAdmin)) {
                boolean result = passwordPolicy.setMaximumTimeToLock(deviceAdmin, passwordLockDelaySeconds);
                LogUtil.debug(TAG, "actually setMaximumTimeToLock:" + passwordLockDelaySeconds + " result=" + result);
                statusDetails.put("knox_passcode_lock_delay", result);
                total = (result==true) ? ++total:++total;
                successCount = (result==true) ? ++successCount:successCount;
            }

            // IsPasswordVisibilityEnabled
            Boolean enablePasswordVisibility = policy.isEnablePasswordVisibility() == null ? true : policy.isEnablePasswordVisibility();
            if (enablePasswordVisibility != passwordPolicy.isPasswordVisibilityEnabled()) {
                boolean result = passwordPolicy.setPasswordVisibilityEnabled(enablePasswordVisibility);
                LogUtil.debug(TAG, "actually setPasswordVisibilityEnabled:" + enablePasswordVisibility +" result=" + result);
                statusDetails.put("knox_passcode_visibility", result);
                total = (result==true) ? ++total:++total;
                successCount = (result==true) ? ++successCount:successCount;
            }

            // setPasswordQuality
            int passwordQuality = policy.getPasswordQuality();//Telravio cloud policy
            int currentPasswordQuality = passwordPolicy.getPasswordQuality(deviceAdmin);
            // As with the other settings, -1 becomes 0 before the complex-character requirement is
            // applied.
            passwordQuality = passwordQuality == -1 ? 0 : passwordQuality;
            if (minPasswordComplexChars > 0) {//non-default value(0)  of setMinPasswordComplexChars API has impact to PasswordQuality
                requiredPasswordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            }
            LogUtil.debug(TAG, "currentQuality: " + currentPasswordQuality + " requiredQuality " + requiredPasswordQuality + " cloudQuality:" + passwordQuality);
            // The applied quality is the larger of the received value and the requirement from the
            // complex-character minimum: a received 0 with a minimum of 2 complex characters
            // becomes PASSWORD_QUALITY_COMPLEX.
            passwordQuality = passwordQuality < requiredPasswordQuality ? requiredPasswordQuality : passwordQuality;
            if (passwordQuality != currentPasswordQuality) {
                passwordPolicy.setPasswordQuality(deviceAdmin, passwordQuality);
                statusDetails.put("knox_passcode_pwd_quality", true);
            } else {
                // Reached whenever the computed quality already equals the current one, including
                // when no complex-character requirement applies.
                LogUtil.debug(TAG, "Password quality is set by more restrictive value:" + requiredPasswordQuality);
            }

            // isActivePasswordSufficient
            boolean isActivePwdSufficient = passwordPolicy.isActivePasswordSufficient();
            LogUtil.debug(TAG, "isActivePwdSufficient:" + isActivePwdSufficient + ", enforcePasswordPolicyChanged=" + enforcePasswordPolicyChanged);
            if (!isActivePwdSufficient || enforcePasswordPolicyChanged) {
                // The flag is only ever set to true here; nothing in this method clears it.
                TelravioPreferenceUtils.putBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", true);
            }
            // Marked applied even if some setters returned false; the per-setting outcomes travel
            // in the notification.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_passcode", total, successCount, statusDetails);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply password policy. \n" + e);
            KnoxNotificationUtils.notify("knox_passcode", false);
        }
    }

    /**
     * Fetches the container password policy afresh and returns the boolean from enforcePwdChange
     * unchanged.
     */
    @Override
    public boolean enforcePasswordChange() {
        EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
        ContainerPasswordPolicy passwordPolicy = ecm.getPasswordPolicy();
        return passwordPolicy.enforcePwdChange();
    }

}

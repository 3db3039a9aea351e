/*
 * Pushes a container passcode policy into the Knox container's two password-policy objects: the
 * basic one for length, quality, expiry, history and lock time, and the extended one for forbidden
 * strings, character rules, failed attempts, visibility and fingerprint. Each setting follows the
 * same path: an unset value is mapped to a no-limit value, compared with what the container holds,
 * and written only when it differs. Written settings add a key to a status map and bump the change
 * and applied counters. Whether anything changed, and whether a new rule can invalidate the user's
 * current password, decides if a password-change flag is stored before the policy is marked
 * applied and a notification is sent.
 */
package com.telravio.agent.samsung.knox.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.DAUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PasscodePolicyManager for Knox 2.X
 */
public final class Knox2PasscodePolicyManager extends AbstractKnoxPasscodePolicyManager<AbstractNewKnoxManager> {

    /**
     * The manager passed here is what getKnoxManger() returns later to reach the container manager
     * and container id.
     */
    public Knox2PasscodePolicyManager(AbstractNewKnoxManager knoxManager)
    {
        super(knoxManager);
    }

    /**
     * Applies the received passcode policy to the Knox container.
     */
    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply passcode policy.");
        // Only SecurityException is caught below, so a policy of another type fails here with an
        // uncaught ClassCastException.
        final KnoxPasscodePolicy policy = (KnoxPasscodePolicy) getPolicy();
        try {
            // This admin component is passed to every basic-policy call that takes one, so reads
            // and writes refer to the same admin.
            ComponentName deviceAdmin = DAUtils.getActiveDA(SamsungAgent.getApp());

            KnoxContainerManager ecm = getKnoxManger().getKnoxContainerManager();
            BasePasswordPolicy basicPasswordPolicy = ecm.getBasePasswordPolicy();
            PasswordPolicy passwordPolicy =ecm.getPasswordPolicy();

            // Apply policy parameters
            boolean result;
            int policyParam;
            // A key is added only when its setting is written, except the quality key below, which
            // is added whenever the policy quality is not below the required floor.
            HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
            // policyChangeCount counts settings that differed from the container;
            // policyAppliedCount counts those whose write reported success.
            int policyChangeCount =0;
            int policyAppliedCount = 0;
            // Gates the isActivePasswordSufficient query at the end; if nothing was written, the
            // current password is assumed to still satisfy the policy.
            boolean isPolicyChange = false; // means any policy change
            // Floor for the quality step: it stays 0 unless a complex-character minimum is
            // enforced, which raises it to PASSWORD_QUALITY_COMPLEX.
            int requiredPasswordQuality = 0, passwordQuality;
            // Set only when a successfully applied rule can reject the existing password, for
            // example a non-empty forbidden list or a positive sequence limit.
            boolean enforcePasswordChange = false;
            // forbidden strings
            List<String> strList = policy.getForbiddenStrings();
            List<String> currentStrList = passwordPolicy.getForbiddenStrings(true);
            printList("receivedForbiddenStrings:", strList);

            // A differing empty or null list is still written, which clears the rule, but only a
            // non-empty list sets enforcePasswordChange.
            if (!isSameList(strList,currentStrList)) {
                isPolicyChange = true;
                result = passwordPolicy.setForbiddenStrings(strList);
                LogUtil.debug(TAG,"actually setForbiddenStrings: result=" + result);
                statusDetails.put("knox_passcode_forbidden_string", result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                	if (strList != null && strList.size() > 0) {
                		enforcePasswordChange = true;
                	}
                }
            }

            // Password minimum length - belong to basePasswordPolicy change
            result = true;
            policyParam = policy.getPasswordMinLength();

            // Mapping -1 to 0 means an unset field removes an existing limit; for example, a
            // container minimum of 8 and an unset policy value give 0 != 8, so the minimum is set
            // to 0.
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }
            if (policyParam != basicPasswordPolicy.getPasswordMinimumLength(deviceAdmin)) {
                isPolicyChange = true;
                // The setter's outcome is not read, so result keeps the true assigned above and
                // the status and applied count record success.
                basicPasswordPolicy.setPasswordMinimumLength(deviceAdmin, policyParam);
                LogUtil.debug(TAG,"setPasswordMinimumLength:" + policyParam);
                statusDetails.put("knox_passcode_min_length", result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                }
            }

            // maxCharOccurance - max number of same characters
            result = true;
            policyParam = policy.getMaxCharOccurance();
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }
            if (policyParam != passwordPolicy.getMaximumCharacterOccurences()) {
                isPolicyChange = true;
                result = passwordPolicy.setMaximumCharacterOccurrences(policyParam);
                LogUtil.debug(TAG,"actually setMaximumCharacterOccurrences:" + policyParam + " result=" +  result);
                statusDetails.put("knox_passcode_max_char_occur", result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                	// Only a positive limit forces a password change; writing 0 removes the limit
                	// and cannot make the current password invalid.
                	if (policyParam > 0) {
                		enforcePasswordChange = true;
                	}
                }
            }

            // maxCharSequenceLength
            result = true;
            policyParam = policy.getMaxCharSequenceLength();
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }
            if (policyParam != passwordPolicy.getMaximumCharacterSequenceLength()) {
                isPolicyChange = true;
                result = passwordPolicy.setMaximumCharacterSequenceLength(policyParam);
                LogUtil.debug(TAG, "actually setMaximumCharacterSequenceLength:" + policyParam + " result=" + result);
                statusDetails.put("knox_passcode_max_char_seq_len",  result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                	if (policyParam > 0) {
                		enforcePasswordChange = true;
                	}
                }
            }

            // maxFailedPasswordAttempts
            result = true;
            policyParam = policy.getMaxFailedPasswordAttempts();
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }
            // Unlike the character rules, this limit never sets enforcePasswordChange.
            if (policyParam != passwordPolicy.getMaximumFailedPasswordsForDeviceDisable()) {
                isPolicyChange = true;
                result = passwordPolicy.setMaximumFailedPasswordsForDeviceDisable(policyParam);
                LogUtil.debug(TAG, "actually setMaximumFailedPasswordsForDeviceDisable:" + policyParam + " result=" + result);
                statusDetails.put("knox_passcode_max_attempt", result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                }
            }

            // maxNumericalSequenceLength
            result = true;
            policyParam = policy.getMaxNumericalSequenceLength();
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }
            if (policyParam != passwordPolicy.getMaximumNumericSequenceLength()) {
                isPolicyChange = true;
                result = passwordPolicy.setMaximumNumericSequenceLength(policyParam);
                LogUtil.debug(TAG, "actually setMaximumNumericSequenceLength:" + policyParam + " result=" + result);
                statusDetails.put("knox_passcode_max_num_seq_len", result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                	if (policyParam > 0) {
                		enforcePasswordChange = true;
                	}
                }
            }

            // minPasswordChangeLength
            result = true;
            policyParam = policy.getMinPasswordChangeLength();
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }
            if (policyParam != passwordPolicy.getMinimumCharacterChangeLength()) {
                isPolicyChange = true;
                result = passwordPolicy.setMinimumCharacterChangeLength(policyParam);
                LogUtil.debug(TAG, "actually setMinimumCharacterChangeLength:" + policyParam + " result:" + result);
                statusDetails.put("knox_passcode_min_char_change_len", result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                }
            }

            // minPasswordComplexChars
            policyParam = policy.getMinPasswordComplexChars();
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }
            // Besides the comparison, the current value decides enforcement: raising the minimum
            // from 2 to 4 forces a change, while lowering it from 4 to 2 does not.
            int currentMinCompleChars = passwordPolicy.getMinPasswordComplexChars(deviceAdmin);
            LogUtil.debug(TAG,"currentMinCompleChars: " + currentMinCompleChars + " minPasswordComplexChars required: " + policyParam);
            if (policyParam !=  currentMinCompleChars) {
                passwordPolicy.setMinPasswordComplexChars(deviceAdmin, policyParam);
				if (policyParam > currentMinCompleChars) {
					enforcePasswordChange =true;
				}
                // No status entry is recorded for this setting
                LogUtil.debug(TAG, "actually setMinPasswordComplexChars:" + policyParam);
            }

            // MinPasswordComplexChars
            if (policyParam != 0 ) {
                // set passwordQuality as well
                requiredPasswordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                // Quality is only raised to the COMPLEX floor, never lowered here, and the status
                // key is recorded as true even when quality was already high enough.
                passwordQuality = basicPasswordPolicy.getPasswordQuality(deviceAdmin);
                if (passwordQuality < requiredPasswordQuality) {
                    isPolicyChange =true;
                    basicPasswordPolicy.setPasswordQuality(deviceAdmin, requiredPasswordQuality);
                }
                statusDetails.put("knox_passcode_min_complex_char", true);
            }

            // passwordExpires
            long longPolicyParam;
            policyParam = policy.getPasswordExpireDays();
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }

            // Casting before multiplying keeps the product in long range: 30 days give 720 hours,
            // then 720 × 3,600,000 = 2,592,000,000 ms, which would overflow an int; 0 days give a
            // timeout of 0.
            longPolicyParam = (long) policyParam * 24;
            longPolicyParam = longPolicyParam * 60 * 60* 1000; // convert to millisecond

            if (longPolicyParam !=  basicPasswordPolicy.getPasswordExpirationTimeout(deviceAdmin))  {
                isPolicyChange = true;
                LogUtil.debug(TAG,"actually setPasswordExpires:" + longPolicyParam);
                basicPasswordPolicy.setPasswordExpirationTimeout(deviceAdmin, longPolicyParam);
                statusDetails.put("knox_passcode_pwd_expired", true);
            }

            // passwordHistory
            policyParam = policy.getPasswordHistory();
            // History is the one setting whose unset value maps to 1 rather than 0.
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 1; // not enforce
            }

            int currentPasswordHistory =  basicPasswordPolicy.getPasswordHistoryLength(deviceAdmin);
            LogUtil.debug(TAG,"currentPasswordHistory:" + currentPasswordHistory);
            if (policyParam != basicPasswordPolicy.getPasswordHistoryLength(deviceAdmin)) {
                isPolicyChange =true;
                basicPasswordPolicy.setPasswordHistoryLength(deviceAdmin, policyParam);
                LogUtil.debug(TAG,"actually setPasswordHistory:" + policyParam);
                statusDetails.put("knox_passcode_pwd_history", true);
            }

            // passwordlockdelay mapping to maximumTimeToLock
            result = true;
            policyParam = policy.getPasswordLockDelaySeconds();
            if (policyParam == KnoxPasscodePolicy.DEFAULT_VALUE) {
                policyParam = 0; // not enforce
            }
            // The container value is compared against the policy seconds converted to
            // milliseconds, for example 30 seconds becomes 30000.
            long currentLockDelaySeconds = basicPasswordPolicy.getMaximumTimeToLock(deviceAdmin);
            longPolicyParam = (long) policyParam * 1000;
            if (longPolicyParam != currentLockDelaySeconds) {
                isPolicyChange = true;
                basicPasswordPolicy.setMaximumTimeToLock(deviceAdmin, longPolicyParam);
                LogUtil.debug(TAG, "actually setMaximumTimeToLock:" + longPolicyParam + " result=" + result);
                statusDetails.put("knox_passcode_lock_delay", result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                }
            }

            // passwordvisibility
            result = true;
            Boolean boolPolicyParam =  policy.isEnablePasswordVisibility();
            // A missing visibility setting counts as enabled, and the Boolean is unboxed for the
            // comparison with the container value.
            boolPolicyParam = ( boolPolicyParam == null ? true : boolPolicyParam);
            if (boolPolicyParam != passwordPolicy.isPasswordVisibilityEnabled()) {
                isPolicyChange = true;
                result =  passwordPolicy.setPasswordVisibilityEnabled(boolPolicyParam);
                LogUtil.debug(TAG, "actually setPasswordVisibilityEnabled:" + boolPolicyParam + " result=" +result);
                statusDetails.put("knox_passcode_visibility", result);
                policyChangeCount++;
                if (result) {
                	policyAppliedCount++;
                }
            }


            // passwordQuality
            int currentQuality = basicPasswordPolicy.getPasswordQuality(deviceAdmin);
            // Read after the complex-character step, so currentQuality already reflects any raise
            // to COMPLEX made above.
            int cloudQuality = policy.getPasswordQuality();

            if (cloudQuality == KnoxPasscodePolicy.DEFAULT_VALUE) {
                cloudQuality = 0; // not enforce
            }
            LogUtil.debug(TAG,"currentQuality: " +currentQuality+ " requiredQuality "+ requiredPasswordQuality+ " cloudQuality:"+ cloudQuality);
            // With no complex-character rule the floor is 0, so any policy quality of 0 or more is
            // written on every run, including the 0 from an unset value.
            if(cloudQuality >= requiredPasswordQuality){
                try {
                    // An IllegalArgumentException for an unaccepted quality value is logged and
                    // swallowed, and the quality status key is still recorded as true.
                    basicPasswordPolicy.setPasswordQuality(deviceAdmin, cloudQuality);
                } catch(IllegalArgumentException e) {
                    LogUtil.error(TAG,"password quality is illegal ",e);
                }
                // Only raising the quality counts as a change that triggers the sufficiency check;
                // an equal or lower value does not.
                if (cloudQuality > currentQuality) {
                	isPolicyChange =true;
                }
                LogUtil.debug(TAG, "Password quality:"+ cloudQuality);
                statusDetails.put("knox_passcode_pwd_quality", true);
            } else {
                LogUtil.debug(TAG, "Password quality is set by more restrictive value:" + requiredPasswordQuality);
            }
            // Counted unconditionally, while the matching applied increment comes from the
            // fingerprint step's result, so these two steps share one pair in the counters.
            policyChangeCount++;
            if (applyFingerprint(passwordPolicy, statusDetails)) {
            	policyAppliedCount++;
    		}  
            
            boolean isActivePwdSufficient = true;
            LogUtil.debug(TAG,"Has policy changed:" + isPolicyChange);
            if (isPolicyChange) {
                // Asks the container whether the current password meets the rules just written; a
                // false answer leads to the flag below.
                isActivePwdSufficient = basicPasswordPolicy.isActivePasswordSufficient();
            }

            LogUtil.debug(TAG,"knoxAgent.getContainerId(): " + getKnoxManger().getContainerId() + "isActivePwdSufficient: " + isActivePwdSufficient + ", enforcePasswordPolicyChanged=" + enforcePasswordChange);
            // Request user to change container password provided:
            // 1: the active password of this container is insufficient to satisfy the password policy. So user needs to change
            // 2: or new policy forces us to change password
            if(!isActivePwdSufficient || enforcePasswordChange) {
            	// This stored flag is only ever set to true in this method; nothing here clears
            	// it.
            	TelravioPreferenceUtils.putBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", true);
            }
            
            // Marks the policy applied by clearing the shared passcode-changed flag, so
            // isPolicyApplied reports true.
            policy.setPolicyApplied(true);
            // The notification carries both counters and the per-setting map, so the receiver can
            // report partial success.
            KnoxNotificationUtils.notify("knox_passcode", policyChangeCount, policyAppliedCount, statusDetails);
        } catch(SecurityException ex) {
            // A SecurityException from any Knox call stops the remaining steps; settings already
            // written stay in place and the policy is not marked applied.
            LogUtil.warning(TAG,"Failed to apply password policy. \n" + ex);
            KnoxNotificationUtils.notify("knox_passcode", false);
        }
    }
    
    /**
     * Returns false only when a fingerprint write fails; below Knox 2.1, or when fingerprint is
     * unsupported, nothing is written and true is returned. From 2.2 support comes from the
     * biometric map key 1 and is reported through updateFingerprintSupport, while on 2.1 it is
     * assumed.
     */
    private boolean applyFingerprint(PasswordPolicy passwordPolicy, HashMap<String, Boolean> statusDetails) {
    	boolean result = true;
    	if (KnoxVersionUtil.isKnox21OrPlus()) {
    		boolean support = true;
    		if (KnoxVersionUtil.isKnox22OrPlus()) {
				Map<Integer, String> supportMap = passwordPolicy.getSupportedBiometricAuthentications();
				// 1 is the fingerprint biometric type
				if (supportMap != null && supportMap.containsKey(1)) {
					support = true;
				} else {
					support = false;
				}
				updateFingerprintSupport(support);
			}
			LogUtil.debug(TAG, "Is support fingerprint: " + support);
			
			if (support) {
				Boolean policyValue = ((KnoxPasscodePolicy) getPolicy()).getEnableFingerprint();
				// Only an explicit false disables fingerprint: null gives true, TRUE gives true,
				// FALSE gives false.
				boolean newPolicyValue = (policyValue != null && !policyValue) ? false : true;
				boolean localValue = passwordPolicy.isBiometricAuthenticationEnabled(1);
				if (localValue != newPolicyValue) {
					result = passwordPolicy.setBiometricAuthenticationEnabled(1, newPolicyValue);
				}
				// Logs the raw policy Boolean, which may be null, not the resolved value.
				LogUtil.debug(TAG, "applyFingerprint From " + localValue + " to " + policyValue + " result: " + result);
				// The fingerprint key is recorded only when fingerprint is supported, with true
				// when no write was needed.
				statusDetails.put("knox_passcode_fingerprint", result);
			}
    	}
		return result;
    }
    
    @Override
    public boolean enforcePasswordChange() {
        KnoxContainerManager ecm = getKnoxManger().getKnoxContainerManager();
        PasswordPolicy passwordPolicy =ecm.getPasswordPolicy();
        return passwordPolicy.enforcePwdChange();
    }
}

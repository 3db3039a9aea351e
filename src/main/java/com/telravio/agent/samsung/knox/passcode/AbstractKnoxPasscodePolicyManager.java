/*
 * Reads the passcode entries from the provider into a KnoxPasscodePolicy and stores it with
 * setPolicy, leaving application to subclasses through enforcePasswordChange and their own apply
 * logic. Helpers compare forbidden-string lists by content, log lists, and write fingerprint
 * support back to the profile policy table.
 */
package com.telravio.agent.samsung.knox.passcode;

import android.content.ContentValues;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractKnoxPasscodePolicyManager<T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T> {
    protected static final int ONE_SECOND_IN_MILLISECOND = 1000;

    protected AbstractKnoxPasscodePolicyManager(final T knoxManager) {
        super(knoxManager);
    }

    @Override
    public void loadPolicy() {
        HashMap<Integer, String> passWrdPolicyMap = KnoxProviderUtils.getPasscodePolicies();
        // With no stored entries the policy keeps all its defaults.
        if (passWrdPolicyMap.size() == 0) {
            LogUtil.debug(TAG, "No policies defined");
            setPolicy(new KnoxPasscodePolicy());
        } else {
            // Each key is optional; a missing entry leaves that field at the policy's default.
            KnoxPasscodePolicy newPolicy = new KnoxPasscodePolicy();

            //5001 POLICY_ENABLE_PASSWORD_VISIBILITY
            String visibilityValue = passWrdPolicyMap.get(5001);
            if (visibilityValue != null) {
                newPolicy.setEnablePasswordVisibility(Boolean.valueOf(visibilityValue));
            }

            //5002 POLICY_MAX_CHAR_OCCURANCE
            String maxCharOccuranceValue = passWrdPolicyMap.get(5002);
            if (maxCharOccuranceValue != null) {
                // Integer.valueOf throws NumberFormatException on non-numeric text; nothing here
                // catches it, so one bad numeric entry stops loadPolicy before setPolicy runs.
                newPolicy.setMaxCharOccurance(Integer.valueOf(maxCharOccuranceValue));

            }

            //5003 POLICY_MAX_CHAR_SEQUENCE_LENGHT
            String maxCharSequenceValue = passWrdPolicyMap.get(5003);
            if (maxCharSequenceValue != null) {
                newPolicy.setMaxCharSequenceLength(Integer.valueOf(maxCharSequenceValue));

            }

            //5004 POLICY_MAX_FAILED_PASSWORD_ATTEMPTS
            String maxFailedAttemptsValue = passWrdPolicyMap.get(5004);
            if (maxFailedAttemptsValue != null) {
                newPolicy.setMaxFailedPasswordAttempts(Integer.valueOf(maxFailedAttemptsValue));

            }

            //5005 POLICY_MAX_NUMERICAL_SEQUENCE_LENGHT
            String maxNumericalSequenceValue = passWrdPolicyMap.get(5005);
            if (maxNumericalSequenceValue != null) {
                newPolicy.setMaxNumericalSequenceLength(Integer.valueOf(maxNumericalSequenceValue));
            }

            //5006 POLICY_PASSWORD_EXPIRE_DAYS
            String expireDaysValue = passWrdPolicyMap.get(5006);
            if (expireDaysValue != null) {
                newPolicy.setPasswordExpireDays(Integer.valueOf(expireDaysValue));
            }

            //5007 POLICY_MIN_PASSWORD_COMPLEX_CHARS
            String minComplexCharsValue = passWrdPolicyMap.get(5007);
            if (minComplexCharsValue != null) {
                newPolicy.setMinPasswordComplexChars(Integer.valueOf(minComplexCharsValue));

            }

            //5008 POLICY_MIN_PASSWORD_CHANGE_LENGTH
            String minChangeLengthValue = passWrdPolicyMap.get(5008);
            if (minChangeLengthValue != null) {
                newPolicy.setMinPasswordChangeLength(Integer.valueOf(minChangeLengthValue));

            }

            //5009 POLICY_MAX_PASSWORD_HISTORY
            String historyValue = passWrdPolicyMap.get(5009);
            if (historyValue != null) {
                newPolicy.setPasswordHistory(Integer.valueOf(historyValue));

            }

            //5010 POLICY_PASSWORD_LOCK_DELAY_SECONDS
            String lockDelayValue = passWrdPolicyMap.get(5010);
            if (lockDelayValue != null) {
                newPolicy.setPasswordLockDelaySeconds(Integer.valueOf(lockDelayValue));

            }

            //5011 POLICY_FORBIDDEN_STRING
            String forbiddenStringsValue = passWrdPolicyMap.get(5011);
            // The value is JSON array text; for example a stored value of ["1234","abcd"] becomes
            // the list 1234, abcd in that order.
            if (forbiddenStringsValue != null) {
                JSONArray json;
                try {
                    json = new JSONArray(forbiddenStringsValue);
                    if (json != null) {
                        // Sized to the array length up front since every element is copied.
                        List<String> forbiddenStrs = new ArrayList<>(json.length());
                        for (int i = 0; i < json.length(); i++) {
                            forbiddenStrs.add(json.getString(i));
                        }
                        newPolicy.setForbiddenStrings(forbiddenStrs);
                    }
                } catch (JSONException e) {
                    LogUtil.error(TAG, "forbidden string in db is not a json array", e);
                }

            }

            //5012 POLICY_PASSWORD_QUALITY
            String qualityValue = passWrdPolicyMap.get(5012);
            if (qualityValue != null) {
                newPolicy.setPasswordQuality(Integer.valueOf(qualityValue));

            }

            //5013 POLICY_PASSWORD_MIN_LENGTH
            String minLengthValue = passWrdPolicyMap.get(5013);
            if (minLengthValue != null) {
                newPolicy.setPasswordMinLength(Integer.valueOf(minLengthValue));

            }

            //5014 POLICY_PASSWORD_MIN_LOWER_CASE
            String minLowerCaseValue = passWrdPolicyMap.get(5014);
            if (minLowerCaseValue != null) {
                newPolicy.setMinLowerCase(Integer.valueOf(minLowerCaseValue));

            }

            //5015 POLICY_PASSWORD_MIN_UPPER_CASE
            String minUpperCaseValue = passWrdPolicyMap.get(5015);
            if (minUpperCaseValue != null) {
                newPolicy.setMinUpperCase(Integer.valueOf(minUpperCaseValue));

            }

            //5016 POLICY_ENABLE_FINGERPRINT
            String fingerprintValue = passWrdPolicyMap.get(5016);
            if (fingerprintValue != null) {
                newPolicy.setEnableFingerprint(Boolean.valueOf(fingerprintValue));

            }
            setPolicy(newPolicy);
        }
    }

    /**
     * Compares the lists as sets: order and repeats are ignored, so a, a, b equals b, a, while a
     * list compared with null is unequal.
     */
    protected boolean isSameList(List<String> src, List<String> dest) {
        if((src == null && dest != null) || (dest == null && src != null)) {
            return false;
        }

        // Also covers both being null, which the first check lets through.
        if (src == dest) {
            return true;
        }

        // Checking containment in both directions makes this set equality; one direction alone
        // would accept a list that is only a subset.
        Set<String> srcSet = new HashSet<>(src);
        for (String s: dest) {
            if (!srcSet.contains(s)) {
                return false;
            }
        }

        Set<String> destSet = new HashSet<>(dest);
        for (String s: src) {
            if (!destSet.contains(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs the message and then each element on its own line; a null list logs just the message.
     */
    protected void printList(String msg, List<String> list) {
        LogUtil.debug(TAG, msg);
        if (list != null) {
            for (String s: list) {
                LogUtil.debug(TAG, s);
            }
        }
    }

    public abstract boolean enforcePasswordChange();

    /**
     * Records whether fingerprint unlock is supported by updating the policysupport column of rows
     * whose key is 5016 and whose profile type is 4.
     */
    public void updateFingerprintSupport(boolean isSupported) {
        ContentValues value=new ContentValues();
        value.put("policysupport", isSupported);
        int row = KnoxProviderUtils.updateProfilePolicies(value, "policykey=? AND profiletype=?",
                new String[] {String.valueOf(5016), String.valueOf(4) });
        // The returned row count is only logged; a count of 0 means no matching row was updated
        // and nothing else reacts to it.
        LogUtil.debug(TAG, "updateFingerprintSupport: " + isSupported + " row " + row);
    }
}

/*
 * Holds the status codes that subclasses return from installCert and compare credential storage
 * status against. It also holds two static checks, read from the agent database, that the
 * isSupport methods combine. Together they decide whether the TIMA keystore is both required by
 * policy and actually in effect.
 */
package com.telravio.directcontrol.certauth.zso;

import com.telravio.directcontrol.db.DBAdapter;

import java.util.HashMap;

abstract class BaseCertInstallationHelper implements ICertInstallationHelper {
    static final int KEYSTORE_NO_ERROR = 1;
    static final int KEYSTORE_LOCKED = 2;
    static final int KEYSTORE_UNINITIALIZED = 3;

    private static final String TAG = BaseCertInstallationHelper.class.getSimpleName();

    // Check whether the TIMA keystore policy is enabled in the profile policies.
    public static boolean isTimaKeyStorePolicyEnabled() {
        boolean isTimaKeyStoreEnabled = false;
        HashMap<Integer, String> policyMap = DBAdapter.getDBInstance().getProfilePolicies(26);
        String enableTimaKeyStore = policyMap.get(5801);
        if (enableTimaKeyStore != null) {
            // Boolean.valueOf gives true only for the text "true" in any letter case, so a stored
            // "1" or "yes" counts as disabled.
            isTimaKeyStoreEnabled = Boolean.valueOf(enableTimaKeyStore);
        }
        return isTimaKeyStoreEnabled;
    }

    public static boolean isTimaKeyStoreApplied() {
        boolean result = false;
        Integer isTimaKeyStoreEnabled = DBAdapter.getDBInstance().getKnoxStatuses("knox_timakeystore").get("knox_timakeystore_enable");
        // A missing status or any value other than 1 leaves the result false.
        if (isTimaKeyStoreEnabled != null && isTimaKeyStoreEnabled == 1) {
            result = true;
        }
        return result;
    }
}

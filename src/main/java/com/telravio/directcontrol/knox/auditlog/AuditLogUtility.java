/*
 * Holds the one supported audit-log policy, key 5501 named "AuditLogEnabled", and the lookups
 * derived from it: a name-to-key map, a key-to-status-key map and the payload-type entry that
 * AuditLogController uses.
 */
package com.telravio.directcontrol.knox.auditlog;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains all the audit log policy keys and their corresponding names
 */
public final class AuditLogUtility {

    private static final String ENABLE_AUDIT_LOG = "AuditLogEnabled";

    private static HashMap<Integer, String> mSupportedAuditLogPolicies = new HashMap<Integer, String>();

    private static HashMap<String, Integer> mRecognizedKeys;
    static {
        mSupportedAuditLogPolicies.put(5501, ENABLE_AUDIT_LOG);

        // Built once at class load by inverting the supported map; names must stay unique, or a
        // later entry overwrites an earlier one.
        mRecognizedKeys = new HashMap<String, Integer>();
        Iterator<Integer> keys = mSupportedAuditLogPolicies.keySet().iterator();
        while (keys.hasNext()) {
            Integer key = keys.next();
            String value = mSupportedAuditLogPolicies.get(key);
            mRecognizedKeys.put(value,key);
        }
    }

    private AuditLogUtility() {
    }

    public static HashMap<Integer, String> getSupportAuditLogPolicies () {
        // Both getters return the shared static maps themselves, so a change made by any caller is
        // seen everywhere.
        return mSupportedAuditLogPolicies;
    }

    public static HashMap<String, Integer> getRecognizedKeys() {
        return mRecognizedKeys;
    }

    public static Map<Integer,String> getPolicyKeyToStatusKeyMap() {
        // A fresh map is built on each call.
        Map<Integer, String> policyKeyToStatusKey = new HashMap<Integer,String>();
        policyKeyToStatusKey.put(5501,"knox_auditlog_enable");
        return policyKeyToStatusKey;
    }

    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String,KnoxPolicyProfile> map = new HashMap<String,KnoxPolicyProfile>();
        // The payload type maps to the profile "knox_auditlog" together with the recognized keys
        // and their status keys.
        map.put("com.telravio.mobile.auditlog.knox.payload",
                new KnoxPolicyProfile("knox_auditlog",
                                        mRecognizedKeys,
                                        getPolicyKeyToStatusKeyMap()));
        return map;
    }
}

package com.telravio.directcontrol.security;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the security profile policies stored in profile table 17: parsing, saving, applying,
 * resetting and compliance counting.
 */
public final class SecurityPolicyController extends AbstractProfileTableController {

    private static final String TAG = "SecurityPolicyController";
    // Whether security policy exists
    private boolean mDoesPolicyExist;
    // When policy is refreshed, record non-compliant security policy number
    private int mNonCompliantPolicyNumber;

    /**
     * retrieve security policy from profile
     * @param payloadDict - security policy in MDM.
     * @param policyCategory
     * @return List<SimplePolicyObject>
     */
    public List<SimplePolicyObject> getSecurityPolicies(NSDictionary payloadDict, int policyCategory) {
        LogUtil.debug(TAG, "getSecurityPolicies-begin");
        List<SimplePolicyObject> securityPolicyList = new ArrayList<>();
        HashMap<Integer, String> policyMap = SecurityPolicyManagerUltility.getSupportedSecurityPolicies();
        SimplePolicyObject simplePolicyObjectNew = null;
        Set<Map.Entry<Integer, String>> policySet = policyMap.entrySet();
        StringBuilder value = new StringBuilder();

        // Walks the supported policies. Payload keys that are not in that map are ignored.
        for (Map.Entry<Integer, String> entry : policySet) {
            if (payloadDict.objectForKey(entry.getValue()) != null) {
                NSObject object = payloadDict.objectForKey(entry.getValue());
                // The builder is reused, so it is cleared for every entry.
                value.setLength(0);

                switch (entry.getKey()) {
                    // For 105 to 108 the plist value is stored as its toString text.
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                        if (object != null) {
                            value.append(object.toString());
                        }
                        simplePolicyObjectNew = new SimplePolicyObject(entry.getKey(), policyCategory, value.toString(), false, true);
                        break;
                    case 109:
                        // SIM lock: store as json property list string.
                        if (object != null) {
                            // The SIM lock value is kept as a JSON property list string, not plain
                            // text.
                            value.append(PListUtils.toJSONPropertyList(object));
                            simplePolicyObjectNew = new SimplePolicyObject(entry.getKey(), policyCategory, value.toString(), false, true);
                        } else {
                            LogUtil.error(TAG,"object can't be null");
                        }
                        break;
                    default:
                        break;
                }

                if (simplePolicyObjectNew != null) {
                    securityPolicyList.add(simplePolicyObjectNew);
                }
            }
        }

        LogUtil.debug(TAG, "getSecurityPolicies-end");
        return securityPolicyList;
    }

    /**
     * get security policies from profile and save into db.
     * @param payload - payload from MDM policy
     * @return true/false
     */
    @Override
    public boolean savePolicy(NSDictionary payload) {
        LogUtil.debug(TAG, "saveSecurityPolicies-begin");
        // The payload must hold a "content" array. A missing key fails with NullPointerException,
        // and a non-array value fails with ClassCastException.
        NSArray contentArray = (NSArray)payload.objectForKey("content");
        NSObject[] array = contentArray.getArray();
        LogUtil.info(TAG,"the payload has number of contents: " + array.length);
        // Only the first content dictionary is used. An empty array leaves the stored and applied
        // policies untouched, and true is still returned.
        if(array.length > 0){
            NSDictionary dictInTheArray =(NSDictionary) array[0];
            List<SimplePolicyObject> objectsNew = getSecurityPolicies(dictInTheArray, 17);

            // Load sql engine
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            // clear the previous policies
            resetPolicy("com.telravio.mobile.security");
            // save the new policy into db
            dbAdapter.insertPolicyData2("profile", objectsNew);
        }

        LogUtil.debug(TAG, "saveSecurityPolicies-end");
        // Always true, whether or not anything was saved.
        return true;
    }

    /**
     * get profile from db and set policy.
     */
    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "loadPolicy-begin");
        // Load sql engine
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(17);
        for (SimplePolicyObject obj : objectArray) {
            LogUtil.debug(TAG,"policies: " + obj.mPolicyName);
            // Only 105 and 108 are applied here. Other codes are just logged.
            setSecurityPolicy(obj);
        }
        // The list is written back after applying, so any result the managers record on the
        // objects is stored.
        dbAdapter.insertPolicyData2("profile", objectArray);
        LogUtil.debug(TAG, "loadPolicy-end");
    }

    /**
     * get profile in json format to report
     * @param profile profile.
     * @param timestamp timestamp.
     * @return JSONObject
     */
    @Override
    public JSONObject getProfileToReport(NSObject profile, String timestamp) throws JSONException {
        return doGetProfileReport(profile, timestamp);
    }

    /**
     * Reset all profile security policies and delete them from db.
     *
     * @param id profile id.
     *
     */
    @Override
    public void resetPolicy(String id) {
        LogUtil.debug(TAG, "resetPolicy-begin");

        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(17);
        for (SimplePolicyObject obj : objectArray) {
            // Device settings are undone first, because the table rows are the only record of what
            // to undo.
            resetPolicy(obj);
        }

        dbAdapter.deleteProfilePoliciesInDB(17);
        LogUtil.debug(TAG,"resetPolicy-end");
    }

    /**
     * Reset all profile security policies.
     */
    @Override
    public void resetAll() {
        resetPolicy("com.telravio.mobile.security");
    }

    /**
     * whether security policy exist.
     * @return whether security policy exist.
     */
    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    /**
     * get noncompliant policy number which are not success to set.
     * @return non-compliant policy number
     */
    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }

    @Override
    protected int getDbProfileTable() {
        // This must match the literal 17 used for every table access in this class.
        return 17;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
        return SecurityPolicyManagerUltility.mRecognizedPolicyKeysCommon.get(policyId);
    }

    /**
     * wipe device
     * @param flags wipe type.
     *
     * @return true/false
     */
    public boolean wipeDevice(int flags) {
        LogUtil.debug(TAG, "wipeDevice-begin flags: " + flags);
        SecurityPolicyManager securityManager = SecurityPolicyManagerFactory.getSecurityManager();
        // The manager is picked again on each call, by device type.
        boolean result = securityManager.wipeDevice(flags);
        LogUtil.debug(TAG, "wipeDevice-end result: " + result);
        return result;
    }

    /**
     * reset policy.
     * @param obj policy.
     */
    public void resetPolicy(SimplePolicyObject obj) {
        LogUtil.debug(TAG,"resetPolicy-begin object: " + obj.mPolicyName);
        SecurityPolicyManager securityManager = SecurityPolicyManagerFactory.getSecurityManager();
        switch (obj.mPolicyName) {
            // internal storage encryption: drop the requirement if enforced
            case 105:
                // Encryption is only un-required when currently enforced. Already-encrypted
                // storage is not decrypted.
                if (securityManager.getRequireInternalStorageEncryption()) {
                    boolean result = securityManager.setRequireInternalStorageEncryption(false);
                    LogUtil.debug(TAG, "reset Required internal storage: " + result);
                }
            break;
            // external storage encryption: drop the requirement if enforced
            case 106:
                if (securityManager.getRequireExternalStorageCardEncryption()) {
                    boolean result = securityManager.setRequireExternalStorageCardEncryption(false);
                    LogUtil.debug(TAG, "reset Required external storage: " + result);
                }
            break;
            // reboot banner
            case 107:
                // This overwrites the caller's object with "false", which the manager then reads
                // to disable the banner.
                obj.mPolicyValue = String.valueOf(false);
                securityManager.enableRebootBanner(obj);
            break;
            // debug logging
            case 108:
                // Same as the banner case: the object's value becomes "false" before the call.
                obj.mPolicyValue = String.valueOf(false);
                securityManager.allowDebugLogging(obj);
            break;
            // SIM lock
            case 109:
                // SIM lock ignores the stored value and is always removed.
                securityManager.resetSIMLock();
            break;
            default: {
                LogUtil.debug(TAG, "reset policy value: " + obj.mPolicyName + ", value=" + obj.mPolicyValue);
            }
        }

        LogUtil.debug(TAG,"resetPolicy-end");
    }

    /**
     * set security policy.
     * @param policyItem policy.
     */
    private void setSecurityPolicy(SimplePolicyObject policyItem) {

        SecurityPolicyManager securityManager = SecurityPolicyManagerFactory.getSecurityManager();
        switch (policyItem.mPolicyName) {
            // internal storage encryption
            case 105:
                securityManager.checkInternalStorageEncryptionStatus(policyItem);
            break;
            // debug logging
            case 108:
                securityManager.allowDebugLogging(policyItem);
            break;
            default: {
                LogUtil.debug(TAG, "policy not found, policy=" + policyItem.mPolicyName + ", value=" + policyItem.mPolicyValue);
            }
        }

    }

    /**
     * Check current security policy compliance
     */
    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG,"checkSecurityNonCompilance-begin");

        // Both fields are cleared on every check, so counts from a previous run never carry over.
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;

        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> securityPolicyMap = dbAdapter.getProfilePoliciesSAFE(17);
        // With no stored policies, doesPolicyExist is false and the count stays 0.
        if (securityPolicyMap.size() > 0) {
            mDoesPolicyExist = true;
            for (SimplePolicyObject item : securityPolicyMap) {
                // Count only when the policy is supported but not set successfully on the device
                if (!item.mPolicySetResult && item.mPolicySupported) {
                    mNonCompliantPolicyNumber++;
                }
            }
        }
        LogUtil.info(TAG,"mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }
}

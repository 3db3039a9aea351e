/*
 * Applies, stores and checks the security policies of the safe payload, keeping them in profile
 * table 10 through the DB adapter. savePolicy turns the first dictionary of the payload's
 * "content" array into policy objects with getSecurityPolicies. It then merges them with the
 * stored rows through syncObject, resets on the device the stored keys no longer sent, and
 * rewrites the table. loadPolicy pushes each stored row to the security manager from the factory,
 * while resetPolicy turns stored policies off and empties the table. checkPolicyCompliance
 * recomputes the state that doesPolicyExist and getNonCompliantPolicyNumber report, so it must run
 * before those getters return current values.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller class for safe payload.
 */

public final class SecuritySafePolicyController extends
        AbstractProfileTableController {
    private static final String TAG = "SecuritySafePolicyController";
    /**
     * Created on the first getInstance call and returned to every later caller.
     */
    private static SecuritySafePolicyController mInstance = null;
    /**
     * This field and the next are set only by checkPolicyCompliance; until it first runs they read
     * false and 0.
     */
    private boolean mDoesPolicyExist;
    private int mNonCompliantPolicyNumber;
    
    public static SecuritySafePolicyController getInstance() {
        if (mInstance == null) {
            mInstance = new SecuritySafePolicyController();
        }
        return mInstance;
    }
    
    /**
     * @return whether the stored SIM removal audit policy is enabled
     */
    public boolean isSimRemovalAuditEnabled() {
        // Stays false when no row is stored; Boolean.valueOf gives true only for "true" in any
        // letter case, so any other stored text also reads as false.
        boolean isSimRemovalAuditEnabled = false;
        final DBAdapter adapter = DBAdapter.getDBInstance();
        // Key 410 is EnableSimRemovalAudit in SecurityPolicyManagerUltility; only the first
        // returned row is read.
        final List<SimplePolicyObject> objectArray = adapter.
                getProfilePoliciesSAFE(10, 410);

        if ((objectArray != null) && (objectArray.size() > 0)) {
            isSimRemovalAuditEnabled = Boolean.valueOf(objectArray.get(0)
                    .mPolicyValue);
        }
        LogUtil.info(
                TAG,
                "isSimRemovalAuditEnabled: "
                        + isSimRemovalAuditEnabled);
        return isSimRemovalAuditEnabled;
    }

    @Override
    public JSONObject getProfileToReport(NSObject nsOriginal, String feature) throws JSONException {
        return doGetProfileReport(nsOriginal, feature);
    }

    /**
     * Walks every supported key and builds one policy object, with the given category, for each
     * policy name present in dicPayLoad. Names absent from the payload are skipped, so an empty
     * dictionary yields an empty list. The list follows HashMap iteration order, not key order.
     */
    public List<SimplePolicyObject> getSecurityPolicies(NSDictionary dicPayLoad, int category) {
        LogUtil.debug(TAG, "getSecurityPolicies-begin");
        List<SimplePolicyObject> securityPolicyList = new ArrayList<SimplePolicyObject>();
        SimplePolicyObject simplePolicyObject = null;
        
        HashMap<Integer, String> policyMap = SecurityPolicyManagerUltility.getSupportedSecurityPolicies();
        final Set<Map.Entry<Integer, String>> policySet = policyMap.entrySet();
        // One buffer reused for all keys, cleared before each matched name's value is appended.
        final StringBuilder value = new StringBuilder();
        
        for (Map.Entry<Integer, String> elem : policySet) {
            
            if (dicPayLoad.objectForKey(elem.getValue()) != null) {
                NSObject objectPayload = null;
                objectPayload = dicPayLoad.objectForKey(elem.getValue());
                value.setLength(0);
                
                // Keys 105 to 108 and 410 store the payload object's string form, while 109
                // (SIMLockPin) stores the object converted by PListUtils.toJSONPropertyList.
                switch (elem.getKey()) {
                    case 105:
                    case 106:
                    case 107:
                    case 108:
                    case 410:
                        if(objectPayload != null) {
                            value.append(objectPayload.toString());
                        }
                        simplePolicyObject = new SimplePolicyObject(elem.getKey(), category, value.toString(), false, true);
                        break;

                    case 109:
                        if(objectPayload != null) {
                            value.append(PListUtils.toJSONPropertyList(objectPayload));
                            simplePolicyObject = new SimplePolicyObject(elem.getKey(), category, value.toString(), false, true);
                        } else {
                            LogUtil.error(TAG, "object can't be null");
                        }
                        break;

                    default:
                        break;
                }
                
                // The variable is declared outside the loop, so each matched key adds whichever
                // object the switch built last.
                if(simplePolicyObject != null) {
                    securityPolicyList.add(simplePolicyObject);
                }
                
            }
            
        }
        
        LogUtil.debug(TAG, "getSecurityPolicies-end");
        return securityPolicyList;
    }
    
    /**
     * Fails with false when the safe license is missing, before the payload is read. Otherwise it
     * returns true even when the "content" array is empty, and in that case the stored table is
     * left untouched.
     */
    @Override
    public boolean savePolicy(NSDictionary payload) {
        LogUtil.debug(TAG, "saveSecurityPolicies-begin");
        
        if (!isSafeLicensed()) {
            LogUtil.info(TAG, "the safe entitlment is false");
            return false;
        }

        NSArray arrayPayLoad = (NSArray) payload
                .objectForKey("content");
        NSObject[] profiles = arrayPayLoad.getArray();

        DBAdapter adapter = DBAdapter.getDBInstance();
        
        if(profiles.length > 0) {
            // Only the first element of "content" is used; any further profiles are ignored.
            NSDictionary dicPayload = (NSDictionary) profiles[0];
            
            List<SimplePolicyObject> objectArrayNew = getSecurityPolicies(dicPayload, 10);
            List<SimplePolicyObject> objectArrayFromDB = adapter.getProfilePoliciesSAFE(10);

            // A stored key that is also in the new payload keeps its row, takes the new value, and
            // is dropped from objectArrayNew by syncObject. A stored key that is no longer sent is
            // removed here and reset on the device. Example: stored {105,108} and new {108,109}
            // reset and drop 105, keep 108, and leave 109 to be appended next.
            for (Iterator<SimplePolicyObject> iterator = objectArrayFromDB.iterator(); iterator.hasNext();) {
                SimplePolicyObject objectInDB = iterator.next();
                if (!syncObject(objectInDB, objectArrayNew)) {
                    iterator.remove();
                    resetPolicy(objectInDB);
                }
            }
            
            // After syncing, objectArrayNew holds only keys that were not stored before, so adding
            // them creates no duplicate keys.
            objectArrayFromDB.addAll(objectArrayNew);
            // The table is cleared and rewritten with the merged list rather than updated row by
            // row.
            adapter.deleteProfilePoliciesInDB(10);
            adapter.insertPolicyData2("profile", objectArrayFromDB);
        }
        
        LogUtil.debug(TAG, "saveSecurityPolicies-end");
        return true;
    }
    
    /**
     * Pushes each stored row to the security manager and then passes the same list to
     * insertPolicyData2. Keys 105 and 108 fall to the default branch of setSecurityPolicySAFE and
     * are only logged.
     */
    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "loadSecurityPolicies-begin");
        DBAdapter adapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = adapter.getProfilePoliciesSAFE(10);
        
        for (SimplePolicyObject policies : objectArray) {
            LogUtil.debug(TAG, "policies: " + policies.mPolicyName);
            setSecurityPolicySAFE(policies);
        }
        
        adapter.insertPolicyData2("profile", objectArray);
        LogUtil.debug(TAG, "loadSecurityPolicies-begin");
    }
    
    /**
     * Resets the SIM lock when no SIM PIN policy is stored.
     */
    public void reSyncSimPinPolicy() {
        // Key 109 is the SIMLockPin key that getSecurityPolicies stores in this table.
        DBAdapter adapter = DBAdapter.getDBInstance();
        boolean hasSimPinPolicy = adapter.hasProfilePolicies(
                10,
                109);
        LogUtil.debug(TAG, "hasSimPinPolicy " + hasSimPinPolicy);
        if (!hasSimPinPolicy) {
            LogUtil.debug(TAG, "reset Sim profile");
            SecurityPolicyManager manager = SecurityPolicyManagerFactory
                    .getSecurityManager();
            manager.resetSIMLock();
        }
    }
    
    /**
     * Passes wipeFlag unchanged to the manager from the factory and returns its result.
     */
    public boolean wipeDevice(int wipeFlag) {
        LogUtil.debug(TAG, "wipeDevice-begin flags: " + wipeFlag);
        SecurityPolicyManager spmp = SecurityPolicyManagerFactory.getSecurityManager();
        boolean result = spmp.wipeDevice(wipeFlag);
        LogUtil.debug(TAG, "wipeDevice-end result: " + result);
        return result;
    }
    
    /**
     * Resets every stored row of table 10 on the device through the private resetPolicy, then
     * deletes those rows.
     */
    @Override
    public void resetPolicy(String profileUuid) {
        LogUtil.debug(TAG, "resetPolicy-begin");
        
        DBAdapter adapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = adapter.getProfilePoliciesSAFE(10);
        
        for (SimplePolicyObject policies : objectArray) {
            resetPolicy(policies);
        }
        
        adapter.deleteProfilePoliciesInDB(10);
        LogUtil.debug(TAG, "resetPolicy-end");
    }
    
    @Override
    public void resetAll() {
        // Goes through resetPolicy(String), so it resets and removes every stored safe policy in
        // table 10.
        resetPolicy("com.telravio.mobile.security.safe");
    }
    
    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }
    
    /**
     * The same table number 10 that the DB calls in this class pass as a literal.
     */
    @Override
    protected int getDbProfileTable() {
        return 10;
    }

    /**
     * Returns null for any policyId other than the safe payload identifier, the only key in
     * mRecognizedPolicyKeysSafe.
     */
    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
        return SecurityPolicyManagerUltility.mRecognizedPolicyKeysSafe.get(policyId);
    }
    
    /**
     * Turns one stored policy off on the device. Storage encryption is cleared only if it is
     * currently required, and the SIM lock is reset. For the banner, debug logging and SIM removal
     * audit, the object's own value is overwritten with "false" before it is handed to the
     * manager, so the caller's object changes as well.
     */
    private void resetPolicy(SimplePolicyObject policies) {
        LogUtil.debug(TAG, "resetPolicy-begin object: " + policies.mPolicyName);
        SecurityPolicyManager manager = SecurityPolicyManagerFactory.getSecurityManager();

        switch (policies.mPolicyName) {
            case 105:
                if (manager.getRequireInternalStorageEncryption()) {
                    boolean result = manager.setRequireInternalStorageEncryption(false);
                    LogUtil.debug(TAG, "reset Required internal storage: " + result);
                }
                break;

            case 106:
                if (manager.getRequireExternalStorageCardEncryption()) {
                    boolean result = manager.setRequireExternalStorageCardEncryption(false);
                    LogUtil.debug(TAG, "reset Required external storage: " + result);
                }
                break;

            case 107:
                policies.mPolicyValue = String.valueOf(false);
                manager.enableRebootBanner(policies);
                break;

            case 108:
                policies.mPolicyValue = String.valueOf(false);
                manager.allowDebugLogging(policies);
                break;

            case 109:
                manager.resetSIMLock();
                break;

            case 410:
                policies.mPolicyValue = String.valueOf(false);
                manager.enableSimRemovalAudit(policies);
                break;

            default:
                LogUtil.debug(TAG, "reset policy value: "
                        + policies.mPolicyName + ", value=" + policies.mPolicyValue);
                break;
        }
        
        LogUtil.debug(TAG, "resetPolicy-end");
    }

    /**
     * Applies one stored policy; only keys 106, 107, 109 and 410 are handled. Key 106 goes to an
     * external storage encryption status check rather than a setter.
     */
    private void setSecurityPolicySAFE(SimplePolicyObject policies) {
        SecurityPolicyManager manager = SecurityPolicyManagerFactory.getSecurityManager();
        switch (policies.mPolicyName) {
            case 106:
                manager.checkExternalStorageEncryptionStatus(policies);
                break;
            case 107:
                manager.enableRebootBanner(policies);
                break;

            case 109:
                manager.setSIMlock(policies);
                break;

            case 410:
                manager.enableSimRemovalAudit(policies);
                break;

            default:
                LogUtil.debug(TAG, "policy not found, policy="
                        + policies.mPolicyName + ", value=" + policies.mPolicyValue);
                break;
        }
    }

    /**
     * Returns whether objectArrayNew has a policy with the same key as objectInDB. On a match, the
     * new value is copied into objectInDB only if it differs ignoring case, so "TRUE" against
     * "true" counts as unchanged and keeps the earlier set result.
     */
    private boolean syncObject(SimplePolicyObject objectInDB,
            List<SimplePolicyObject> objectArrayNew) {
        boolean isObjectFound = false;
        for (SimplePolicyObject objectNew : objectArrayNew) {

            if (objectNew.mPolicyName == objectInDB.mPolicyName) {
                isObjectFound = true;

                if (!(objectNew.mPolicyValue).equalsIgnoreCase(objectInDB.mPolicyValue)) {
                    objectInDB.mPolicyValue = objectNew.mPolicyValue;
                    /* We need to set the result to false then set it later */
                    objectInDB.mPolicySetResult = false;
                }

                // The loop breaks right after this removal, so the for-each iterator never
                // advances over the changed list, which would throw
                // ConcurrentModificationException.
                objectArrayNew.remove(objectNew);
                break;
            }
        }
        return isObjectFound;
    }
    
    /**
     * Counts stored rows whose set result is false and that are marked supported. For example,
     * rows with (set, supported) of (false,true), (true,true) and (false,false) give 1. Both
     * fields are cleared first, so repeated calls do not accumulate, and an empty table leaves
     * them at false and 0.
     */
    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkSecurityNonCompilance-begin");
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        DBAdapter adapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> securityPolicyMap = adapter
                .getProfilePoliciesSAFE(10);
        if (securityPolicyMap.size() > 0) {
            mDoesPolicyExist = true;
            for (SimplePolicyObject policies : securityPolicyMap) {
                if (!policies.mPolicySetResult && policies.mPolicySupported) {
                    mNonCompliantPolicyNumber++;
                }
            }
        }
        LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }

    /**
     * Returns true only for the SIM lock PIN key.
     */
    @Override
    protected boolean shouldReportSubKey(String rawKey, Integer key) {
        // A null key is logged as a warning and, like any key other than 109, gives false.
        boolean shouldReport = false;
        if (key == null) {
            LogUtil.warning(TAG, "client key is null for the cloud key: " + rawKey);
        } else if (key == 109) {
            shouldReport = true;
        }
        return shouldReport;
    }
}

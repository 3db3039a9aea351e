/*
 * Applies the roaming data setting from an Android for Work roaming payload as a user restriction.
 * savePolicy maps the payload key RoamingDataEnabled to policy id 2107 and replaces the rows of
 * profile table 92 with new policy objects, first clearing restrictions for rows the payload
 * dropped. loadPolicy later applies each stored row not yet applied, through DevicePolicyManager
 * calls on the admin component. resetPolicy clears the restrictions and deletes the rows, and
 * checkPolicyCompliance caches the values read by doesPolicyExist and getNonCompliantPolicyNumber.
 */
package com.telravio.directcontrol.afw;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AfwRoamingManager extends AbstractProfileTableController {
    private final static String TAG = AfwRoamingManager.class.getSimpleName();
    /**
     * Maps payload key to policy id. The same map instance is registered as the recognized keys of
     * AFW_ROAMING_PAYLOAD_ID, so a key added here also becomes recognized for reporting.
     */
    static HashMap<String, Integer> mSupportRestriction = new HashMap<String, Integer>();
    private DevicePolicyManager mDPM;
    private ComponentName mDA;
    /**
     * Maps policy id to the string resource that describes it.
     */
    static HashMap<Integer, Integer> mKeyResourceMap = new HashMap<Integer, Integer>();
    /**
     * Maps policy id to the UserManager restriction name it controls.
     */
    private HashMap<Integer, String> mPolicyMap;
    private boolean mDoesPolicyExist;
    private int mNonCompliantPolicyNumber;

    // key = payload_id (eg.com.telravio.mobile.androidformwork.payload), value = map of policy keys
    static Map<String, Map<String, Integer>> mRecognizedPayloadPolicyKeys = new HashMap<String,  Map<String, Integer>>();
    public static final String AFW_ROAMING_PAYLOAD_ID = "com.telravio.mobile.roaming.androidforwork.payload";
    static {
        // RoamingDataEnabled
        mSupportRestriction.put("RoamingDataEnabled", 2107);
        mKeyResourceMap.put(2107, R.string.policy_enable_disable_roaming_data);

        mRecognizedPayloadPolicyKeys.put(AFW_ROAMING_PAYLOAD_ID, mSupportRestriction);
    }

    public AfwRoamingManager() {
        mDPM = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // mAppContext comes from the superclass; the admin component is needed by every
        // DevicePolicyManager restriction call below.
        mDA = DAReceiver.getComponentName(mAppContext);
        initializePolicyMap();
    }

    private void initializePolicyMap() {
        if( null == mPolicyMap){

            mPolicyMap = new HashMap<Integer, String>();
            mPolicyMap.put(2107, UserManager.DISALLOW_DATA_ROAMING );
        }
    }

    public static HashMap<String, Integer> getRecognizedPolices() {
        return mSupportRestriction;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String payloadID) {
        return mRecognizedPayloadPolicyKeys.get(payloadID);
    }

    public static HashMap<Integer, Integer> getKeyResourceMap() {
        return mKeyResourceMap;
    }

    @Override
    public boolean savePolicy(NSDictionary dicData) {
        // Nothing is stored when the client is not AFW supported, and false tells the caller the
        // payload was not saved.
        if (!mDevice.isAfwSupportedClient()) {
            LogUtil.info(TAG, "the payload is not saved as the afw profile is not created or entitlement is false");
            return false;
        }
        NSArray afwContentArray = (NSArray) dicData.objectForKey("content");
        NSObject[] afwContents = afwContentArray.getArray();
        LogUtil.info(TAG, "the afw roaming settings payload has number of content: " + afwContents.length);
        // An empty content array counts as saved and leaves the stored rows untouched.
        if (afwContents.length <= 0) {
            return true;
        }
        NSDictionary payloadDict = (NSDictionary)afwContents[0];

        List<SimplePolicyObject> policyObjectList = new ArrayList<SimplePolicyObject>();
        DBAdapter dba = DBAdapter.getDBInstance();
        // Current rows of table 92 keyed by policy id. Entries still in this map after the loop
        // belong to policies the new payload no longer carries.
        HashMap<Integer, SimplePolicyObject> policiesHash = dba.getPolicies(92);

        NSObject newObject = null;

        Set<Map.Entry<String, Integer>> policySet = AfwRoamingManager.getRecognizedPolices().entrySet();
        for (Map.Entry<String, Integer> iter : policySet) {
            newObject =  payloadDict.objectForKey(iter.getKey());
            LogUtil.debug(TAG, "Cloud key: " + iter.getKey() + " value: " + newObject);
            if(null != newObject) {
                int policyName = iter.getValue();
                SimplePolicyObject SimplePolicyObject = convertToSimplePolicyObject(policyName, newObject);
                // A matching stored row is taken out of the map so it is not cleared. E.g. stored
                // 2107 "true" that was already applied, plus a new "TRUE", keeps the applied
                // result, so loadPolicy won't apply it again.
                if (syncedPolicyObject(SimplePolicyObject, policiesHash.get(policyName))) {
                    policiesHash.remove(policyName);
                }
                policyObjectList.add(SimplePolicyObject);
            }
        }

        // Remove the recored which is not in config file
        removePolicies(policiesHash);

        // All old rows are deleted and replaced by the new list, which holds one object per
        // recognized key present in the payload. A payload without RoamingDataEnabled leaves 2107
        // in the map above, so DISALLOW_DATA_ROAMING was cleared before its row goes.
        dba.deleteProfilePoliciesInDB(92);
        dba.insertPolicyData2("profile", policyObjectList);
        return true;
    }

    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "loadRoamingPolicies-begin");
        // Without AFW client support, stored rows are left unapplied.
        if(!mDevice.isAfwSupportedClient()) {
            LogUtil.debug(TAG, "applyPolicies: Afw Roaming Policies Not supported");
        } else {
            DBAdapter dba = DBAdapter.getDBInstance();
            HashMap<Integer, SimplePolicyObject> policiesHash = dba.getPolicies(92);
            LogUtil.debug(TAG, "policies number: " + policiesHash.size());
            Collection<SimplePolicyObject> policiesCollect = policiesHash.values();
            for (SimplePolicyObject policy : policiesCollect) {
                applyPolicy(policy);
            }
            LogUtil.debug(TAG, "loadRoamingPolicies-end");
        }
    }

    @Override
    public void resetPolicy(String payloadID) {
        // payloadID is ignored; outside AFW mode neither restrictions nor rows are touched.
        if (AfwUtils.isInAfwMode(mAppContext) == false) {
            LogUtil.debug(TAG, "removePolicies: AfwRoaming Policies Not a in afw device mode");
        } else {
            DBAdapter dba = DBAdapter.getDBInstance();
            HashMap<Integer, SimplePolicyObject> policiesHash = dba.getPolicies(92);
            // Restrictions are cleared before the rows are deleted, because removePolicies needs
            // the rows to know what to clear.
            removePolicies(policiesHash);
            dba.deleteProfilePoliciesInDB(92);
        }

    }


    private void applyPolicy(SimplePolicyObject policy) {
        // Only supported rows not yet applied are tried, and the outcome is written back, so a
        // failure is tried again on the next loadPolicy and counted by checkPolicyCompliance.
        if(!policy.mPolicySetResult && policy.mPolicySupported){
            // The stored value is parsed with Boolean.valueOf, so anything other than "true" in
            // any letter case counts as false.
            policy.mPolicySetResult = enableRestriction(policy.mPolicyName, Boolean.valueOf(policy.mPolicyValue));
            LogUtil.debug(TAG, "policy applied: " + policy.mPolicySetResult);
            DBAdapter.getDBInstance().insertPolicyData2("profile", policy);
        }
    }

    public boolean enableRestriction(int restriction, boolean enable){
        boolean success = false;
        // Unsupported ids return false without touching restrictions.
        if(isPolicySupport(restriction)){
            switch (restriction) {
                // For 2107 the sense is inverted because the restriction disallows roaming: enable
                // true clears DISALLOW_DATA_ROAMING, false adds it.
                case 2107:
                    success = enable ? clearUserRestriction(mPolicyMap.get(restriction)):addUserRestriction(mPolicyMap.get(restriction));
                    break;
                // isPolicySupport accepts only 2107, so other ids are rejected before they could
                // reach this branch.
                default:
                    success = enable ? addUserRestriction(mPolicyMap.get(restriction)):clearUserRestriction(mPolicyMap.get(restriction));
                    break;
            }
        }

        return success;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean clearUserRestriction(String restriction) {
        boolean success = false;
        try {
            UserManager um = (UserManager) (TelravioApplication.getAppInstance().getSystemService(Context.USER_SERVICE));
            // The restriction is cleared only when present, and success is read back from
            // UserManager afterwards, so a restriction that was already clear counts as success.
            if (um.hasUserRestriction(restriction)) {
                mDPM.clearUserRestriction(mDA, restriction);
            }
            success = um.hasUserRestriction(restriction) ? false : true;  // two negatives make a positive.
            LogUtil.debug(TAG, "clearUserRestriction key: " + restriction + " success: " + success);
        } catch (SecurityException e) {
            // A SecurityException leaves success false.
            LogUtil.warning(TAG, "Shouldn't be here, Not supported API clearUserRestriction ");
        }
        return success;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean addUserRestriction(String restriction) {
        boolean success = false;
        try {
            UserManager um = (UserManager) (TelravioApplication.getAppInstance().getSystemService(Context.USER_SERVICE));
            // Mirrors clearUserRestriction: the restriction is added only when absent, success
            // means it is present afterwards, and a SecurityException yields false.
            if (!um.hasUserRestriction(restriction)) {
                mDPM.addUserRestriction(mDA, restriction);
            }
            success = um.hasUserRestriction(restriction);
            LogUtil.debug(TAG, "addUserRestriction key: " + restriction + " success: " + success);
        } catch (SecurityException e) {
            LogUtil.error(TAG, "addUserRestriction: " + restriction + " Failed: ", e);
        }
        return success;
    }

    private void removePolicies(HashMap<Integer, SimplePolicyObject> policiesHash) {
        Collection<SimplePolicyObject> policiesCollect = policiesHash.values();
        for (SimplePolicyObject policy : policiesCollect) {
            removePolicy(policy);
        }
    }

    @Override
    protected boolean removePolicy(SimplePolicyObject policy) {
        // Only 2107 has a restriction to clear; true is returned whether or not clearing took
        // effect.
        if (policy.mPolicySupported) {
            switch (policy.mPolicyName) {
                case 2107:
                    clearUserRestriction(mPolicyMap.get(policy.mPolicyName));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private SimplePolicyObject convertToSimplePolicyObject(int policyKey, NSObject value) {

        String policyvalue = null;

        switch (policyKey) {
            case 2107:
                // The text form of the plist value is stored; other ids leave the value null.
                policyvalue = value.toString();
                break;
            default:
                LogUtil.warning(TAG, "unsupported Key: " + policyKey);
                break;
        }

        boolean support = isPolicySupport(policyKey);
        LogUtil.debug(TAG, "policyKey: " + policyKey + " support: " + support);
        // Every new object starts with its set result false, so loadPolicy will apply it unless
        // syncedPolicyObject copies a stored result.
        SimplePolicyObject newValue = new SimplePolicyObject(
                policyKey, 92, policyvalue, false, support);

        return newValue;
    }

    private boolean isPolicySupport(int policyKey) {
        boolean isSupport = false;

        switch(policyKey) {
            case 2107:
                // Supported only on API 24 (VERSION_CODES.N) or later and when this app is device
                // owner.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                        AfwUtils.isClientDeviceOwner(TelravioApplication.getAppInstance())) {
                    isSupport = true;
                } else {
                    isSupport = false;
                }
                break;
            default:
                LogUtil.warning(TAG, "unsupported Key: " + policyKey);
                break;
        }

        return isSupport;
    }

    private boolean syncedPolicyObject(SimplePolicyObject newValue, SimplePolicyObject valueObjectDB) {
        boolean synced = false;

        // Rows match by policy id. The stored result is carried over only when the values are
        // equal ignoring case, but synced is true for any id match. A stored row whose value
        // changed is therefore left out of removePolicies, and the new object starts unapplied.
        if (newValue != null && valueObjectDB != null && newValue.mPolicyName == valueObjectDB.mPolicyName) {
            if (newValue.mPolicyValue.equalsIgnoreCase(valueObjectDB.mPolicyValue)) {
                newValue.mPolicySetResult = valueObjectDB.mPolicySetResult;
            }
            synced = true;
        }

        return synced;
    }

    @Override
    public void resetAll() {
        // The id passed here is ignored by resetPolicy.
        resetPolicy("com.telravio.mobile.roaming.androidforwork");
    }

    @Override
    public JSONObject getProfileToReport(NSObject profile, String latestChangedTimeStamp)
            throws JSONException {
        JSONObject profileToReport = doGetProfileReport(profile, latestChangedTimeStamp);
        return profileToReport;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary profile) {
        // owner
        return AfwUtils.isClientDeviceOwner(mAppContext);
    }

    @Override
    public void checkPolicyCompliance(){
        mNonCompliantPolicyNumber = 0;
        mDoesPolicyExist = false;

        boolean isAFWOwned = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
        // Outside AFW mode nothing is counted and doesPolicyExist stays false.
        if (isAFWOwned) {
            DBAdapter dba = DBAdapter.getDBInstance();
            List<SimplePolicyObject> policies = dba.getProfilePoliciesSAFE(92);
            if (policies.size() > 0) {
                mDoesPolicyExist = true;
                for (SimplePolicyObject policy: policies) {
                    // A row counts as non-compliant when it is supported but not applied; e.g. one
                    // 2107 row with set result false gives 1, while an unsupported row adds
                    // nothing.
                    if (policy.mPolicySupported == true && policy.mPolicySetResult == false) {
                        mNonCompliantPolicyNumber++;
                    }
                }
            }
        }
    }

    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    @Override
    protected int getDbProfileTable() {
        // This is the same table id used by every database read and write in this class.
        return 92;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }
}

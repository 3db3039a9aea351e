/*
 * Applies Android for Work restrictions received in a restrictions payload and keeps them in
 * policy table 32 of the local database. savePolicy maps each recognized cloud key to a numeric
 * policy code and keeps the applied flag of entries whose value is unchanged. It then reverts
 * stored entries the payload no longer names and rewrites the table. loadPolicy applies each
 * supported entry not yet applied and writes the result back, so failures are retried on the next
 * load. Codes 2102 and 2104 use cross-profile intent filters and the screen-capture setting; the
 * others use user restrictions looked up in mPolicyMap.
 */
package com.telravio.directcontrol.afw.restrictions;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.UserManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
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

public class AfwRestrictionManager extends AbstractProfileTableController {
    private final static String TAG = "AfwRestrictionManager";
    /**
     * Device policy service and the admin component that every restriction call is made for, both
     * set once in the constructor.
     */
    private DevicePolicyManager mDPM = null;
    private ComponentName mDA = null;

    /**
     * Maps codes to the UserManager restrictions handled by add and clear. 2102 and 2104 have no
     * entry, because enableRestriction and removePolicy send them to their own methods.
     */
    private HashMap<Integer, String> mPolicyMap = null;

    /**
     * Set only by checkPolicyCompliance and returned as they are by the two getters, so they stay
     * stale or zero until it runs.
     */
    private int mNonCompliantPolicyNumber;
    private boolean mDoesPolicyExist;

    private void initializePolicyMap() {
        if (mPolicyMap == null) {
            mPolicyMap = new HashMap<Integer, String>();
            mPolicyMap.put(2101, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
            mPolicyMap.put(2103, UserManager.DISALLOW_FACTORY_RESET);
            mPolicyMap.put(2106, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            mPolicyMap.put(2105, UserManager.DISALLOW_DEBUGGING_FEATURES);
        }
    }

    public AfwRestrictionManager() {
        mDPM = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        mDA = DAReceiver.getComponentName(mAppContext);

        initializePolicyMap();
    }

    @Override
    public boolean savePolicy(NSDictionary payloadDict) {
        boolean rst = false;

        // Jump out if the afw entitlement is false
        if (!mDevice.isAfwSupportedClient()) {
            LogUtil.info(TAG, "the payload is not saved as the afw profile is not created or entitlement is false");
            return rst;
        }

        NSObject[] payloadContents = ((NSArray)payloadDict.objectForKey("content")).getArray();

        LogUtil.info(TAG, "the afw restriction payload has number of content: " + payloadContents.length);
        //assume there is only one content
        if (payloadContents.length > 0) {
            // Only the first content dictionary is read. An empty content array skips all database
            // work yet still returns true.
            NSDictionary payloadContent = (NSDictionary) payloadContents[0];

            List<SimplePolicyObject> policyList = new ArrayList<SimplePolicyObject>();

            DBAdapter dba = DBAdapter.getDBInstance();
            // Existing rows are loaded before the loop so that entries the payload still names can
            // be taken out, leaving in policyDB only those to revert.
            HashMap<Integer, SimplePolicyObject> policyDB = dba.getPolicies(32);

            Set<Map.Entry<String, Integer>> policySet = AfwRestrictionUtils.getRecongizedPolices().entrySet();
            for (Map.Entry<String,Integer> policy : policySet) {

                String cloudKey = policy.getKey();
                NSObject cloudValue = payloadContent.objectForKey(cloudKey);
                LogUtil.debug(TAG, "Cloud key: " + policy.getKey() + " value: " + cloudValue);
                if (cloudValue != null) {
                    int policyKey = policy.getValue();

                    SimplePolicyObject newValue = convertToSimplePolicyObject(policyKey, cloudValue);

                    // A stored entry with the same code is dropped from the revert set whatever
                    // its value. When the values also match ignoring case, for example "true" and
                    // "TRUE", its applied flag is carried over so loadPolicy does not apply it
                    // again.
                    if(syncedPolicyObject(newValue, policyDB.get(policyKey)))
                        policyDB.remove(policyKey);

                    policyList.add(newValue);
                }
            }

            //remove useless policies
            removePolicies(policyDB);

            // Delete then insert replaces the table contents with exactly this payload's entries.
            dba.deleteProfilePoliciesInDB(32);

            dba.insertPolicyData2("profile", policyList);
        }

        rst = true;
        return rst;
    }

    /**
     * Keys not in the case list get a null value.
     */
    private SimplePolicyObject convertToSimplePolicyObject(int policyKey, NSObject cloudValue) {
        String policyvalue = null;
        switch(policyKey) {
            case 2101:
            case 2102:
            case 2103:
            case 2104:
            case 2105:
            case 2106:
                policyvalue = cloudValue.toString();
                break;
            default:
                LogUtil.warning(TAG, "unsupported Key: " + policyKey);
                break;
        }

        // Support is decided here from the OS level and owner mode and stored with the entry;
        // applyPolicy and removePolicy read this stored flag instead of checking again.
        boolean support = isPolicySupport(policyKey);

        LogUtil.debug(TAG, "policyKey: " + policyKey + " support: " + support);
        SimplePolicyObject newValue = new SimplePolicyObject(policyKey,  32, policyvalue, false, support);

        return newValue;
    }

    @Override
    public void loadPolicy() {
        if (!mDevice.isAfwSupportedClient()) {
            LogUtil.debug(TAG, "applyPolicies: AfwRestriction Policies Not supported");
            return;
        }

        // Every stored entry goes to applyPolicy, which skips those already applied or
        // unsupported.
        HashMap<Integer, SimplePolicyObject> policiesHash = DBAdapter.getDBInstance().getPolicies(32);
        LogUtil.debug(TAG, "policies number: " + policiesHash.size());
        Collection<SimplePolicyObject> policiesCollect = policiesHash.values();
        for(SimplePolicyObject policy : policiesCollect) {
            applyPolicy(policy);
        }

        LogUtil.debug(TAG, "loadRestrictionPolicies-end");
    }

    private void applyPolicy(SimplePolicyObject policy) {

        // Boolean.valueOf gives true only for the string true in any case, so any other value,
        // null included, is applied as false. The result is written back for each entry, so a
        // failed entry stays unapplied and is tried again on the next load.
        if (policy.mPolicySetResult == false && policy.mPolicySupported == true) {
            policy.mPolicySetResult = enableRestriction(policy.mPolicyName, Boolean.valueOf(policy.mPolicyValue));
            DBAdapter.getDBInstance().insertPolicyData2("profile", policy);
        }
    }

    @Override
    public void resetPolicy(String id) {
        // Gated on AFW mode rather than the entitlement check savePolicy uses, and id is not read.
        // Every stored entry is reverted before the table rows are deleted.
        boolean isOnAfwDevice= AfwUtils.isInAfwMode(mAppContext);
        if (!isOnAfwDevice) {
            LogUtil.debug(TAG, "removePolicies: AfwRestriction Policies Not a in afw device mode");
            return;
        }

        DBAdapter dba = DBAdapter.getDBInstance();
        HashMap<Integer, SimplePolicyObject> policyDB = dba.getPolicies(32);

        removePolicies(policyDB);

        dba.deleteProfilePoliciesInDB(32);
    }

    @Override
    public void resetAll() {
        // resetPolicy ignores this id, so the whole table is reverted.
        resetPolicy("com.telravio.mobile.restrictions.androidforwork");
    }

    private boolean isPolicySupport(int policyKey) {
        boolean isSupport = false;
        // 2101 and 2102 also require that the client is not device owner. All listed codes need
        // Lollipop or later, and any other code is unsupported.
        switch(policyKey) {
            case 2101:
            case 2102:
                isSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !AfwUtils.isClientDeviceOwner(TelravioApplication.getAppInstance());
                break;
            case 2103:
            case 2104:
            case 2105:
            case 2106:
                isSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
                break;
            default:
                LogUtil.warning(TAG, "unsupported Key: " + policyKey);
                break;
        }

        return isSupport;
    }

    private void removePolicies(HashMap<Integer, SimplePolicyObject> policiesHash) {
        Collection<SimplePolicyObject> policiesCollect = policiesHash.values();
        for(SimplePolicyObject policy : policiesCollect) {
            removePolicy(policy);
        }
    }

    @Override
    protected boolean removePolicy(SimplePolicyObject policy) {
        // Returns true even when nothing was reverted. Sharing from work to personal is disabled
        // for 2102, screen capture is allowed for 2104, and the user restriction is cleared for
        // the rest. Every supported code that reaches default has an mPolicyMap entry.
        if (policy.mPolicySupported) {
            switch( policy.mPolicyName) {
                case 2102:
                    enableSharingFromWorkToPersonal(false);
                    break;
                case 2104:
                    setScreenCaptureDisabled(false);
                    break;
                default:
                    clearUserRestriction(mPolicyMap.get(policy.mPolicyName));
                    break;
            }
        }

        return true;
    }


    /**
     * Returns true whenever both objects exist with the same code, even if their values differ;
     * the value comparison only decides whether the applied flag carries over.
     */
    private boolean syncedPolicyObject(SimplePolicyObject newValue, SimplePolicyObject dbValue) {
        boolean synced = false;

        if (newValue == null || dbValue == null || newValue.mPolicyName != dbValue.mPolicyName)
            return synced;

        if (newValue.mPolicyValue.equalsIgnoreCase(dbValue.mPolicyValue)) {
            newValue.mPolicySetResult = dbValue.mPolicySetResult;
        }

        return true;
    }

    public boolean enableRestriction(int policyKey, boolean enable) {

        boolean result = false;
        // Unsupported codes return false without touching the device.
        if (!isPolicySupport(policyKey)) {
            return result;
        }

        // The meaning of enable follows the cloud key. For 2102 and 2104 true permits sharing or
        // capture, so 2104 passes !enable to the disable setter. For 2105 and 2106 true permits,
        // so it clears the restriction, while for 2101 and 2103 true adds it.
        switch(policyKey) {
            case 2102:
                result = enableSharingFromWorkToPersonal(enable);
                break;
            case 2104:
                result = setScreenCaptureDisabled(!enable);
                break;
            case 2105:
            case 2106:
                if (enable) {
                    result = clearUserRestriction(mPolicyMap.get(policyKey));
                } else {
                    result = addUserRestriction(mPolicyMap.get(policyKey));
                }
                break;
            default:
                if (enable) {
                    result = addUserRestriction(mPolicyMap.get(policyKey));
                }else {
                    result = clearUserRestriction(mPolicyMap.get(policyKey));
                }
                break;
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean enableSharingFromWorkToPersonal(boolean enable) {
        LogUtil.debug(TAG, "enableSharingFromWorkToPersonal-begin enable: " + enable);
        Context context = TelravioApplication.getAppInstance();

        boolean success = false;
        // Enabling adds a filter so that ACTION_SEND intents of any MIME type sent in the managed
        // profile can resolve to activities in the parent profile.
        if (enable) {
            DevicePolicyManager manager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
                filter.addDataType("*/*");
                manager.addCrossProfileIntentFilter(DAReceiver.getComponentName(context), filter, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
                success = true;
            } catch (IntentFilter.MalformedMimeTypeException e) {
                LogUtil.error(TAG, "failed to enable sharing from work to personal", e);
            }
        } else {
            DevicePolicyManager manager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Clearing removes every cross-profile filter of the admin component, not just the
            // send filter, before AfwUtils.enableCrossProfileCommunication runs with the same
            // component. Success is reported without reading any state back.
            manager.clearCrossProfileIntentFilters(DAReceiver.getComponentName(context));
            AfwUtils.enableCrossProfileCommunication(context, DAReceiver.getComponentName(context));
            success = true;
        }

        LogUtil.debug(TAG, "enableSharingFromWorkToPersonal-end success: " + success);
        return success;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean addUserRestriction(String key) {
        boolean success = false;
        try {
            UserManager um = (UserManager) TelravioApplication.getAppInstance().getSystemService(Context.USER_SERVICE);
            // The add is skipped when the restriction already holds. Success is read back from
            // UserManager, so it is true whenever the restriction ends up set, and a
            // SecurityException leaves it false.
            if (!um.hasUserRestriction(key))
                mDPM.addUserRestriction(mDA, key);
            success = um.hasUserRestriction(key);
            LogUtil.debug(TAG, "addUserRestriction key: " + key + " success: " + success);
        } catch(SecurityException e) {
            LogUtil.error(TAG, "addUserRestriction: " + key + " Failed: ", e);
        }
        return success;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean clearUserRestriction(String key) {
        boolean success = false;
        try {
            UserManager um = (UserManager) TelravioApplication.getAppInstance().getSystemService(Context.USER_SERVICE);
            // Mirrors addUserRestriction: success means the restriction is absent afterwards, and
            // a SecurityException returns false.
            if (um.hasUserRestriction(key))
                mDPM.clearUserRestriction(mDA, key);
            success = !um.hasUserRestriction(key);
            LogUtil.debug(TAG, "clearUserRestriction key: " + key + " success: " + success);
        } catch(SecurityException e) {
            LogUtil.warning(TAG, "Shouldn't be here, Not supported API clearUserRestriction ");
        }
        return success;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean setScreenCaptureDisabled(boolean disabled) {
        boolean success = false;
        try {
            // Writes only when the current setting differs, then reads again, and returns true
            // when the final setting equals disabled.
            boolean isScreenCaptureDisabled = mDPM.getScreenCaptureDisabled(mDA);
            LogUtil.debug(TAG, "isScreenCaptureDisabled " + isScreenCaptureDisabled);
            if ( isScreenCaptureDisabled != disabled) {
                mDPM.setScreenCaptureDisabled(mDA, disabled);
            }
            success = (mDPM.getScreenCaptureDisabled(mDA) == disabled);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "setScreenCaptureDisabled ", e);
        }

        LogUtil.debug(TAG, "setScreenCaptureDisabled success: " + success);
        return  success;
    }

    public JSONObject getProfileToReport(NSObject profile, String responseIdentifier)
            throws JSONException {
        return doGetProfileReport(profile, responseIdentifier);
    }

    @Override
    protected boolean checkPrecondition(NSDictionary profile) {
        boolean isInAfw= AfwUtils.isInAfwMode(mAppContext);
        return isInAfw;
    }

    @Override
    protected int getDbProfileTable() {
        // The same table number is written literally in savePolicy, convertToSimplePolicyObject,
        // loadPolicy and resetPolicy, so all of them must change together.
        return 32;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String payloadId) {
        // Returns null for any payload id other than AFW_RESTRICTION_PAYLOAD_ID.
        return AfwRestrictionUtils.getRecongizedPolicyKeys(payloadId);
    }

    @Override
    public void checkPolicyCompliance()
    {
        // Both results are reset first, so outside AFW mode the getters report no policy and zero
        // non-compliant. An entry counts only when it is supported and not applied.
        mNonCompliantPolicyNumber = 0;
        mDoesPolicyExist = false;
        boolean isAFWOwned= AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
        if (isAFWOwned)
        {
            List<SimplePolicyObject> policyList = DBAdapter.getDBInstance().getProfilePoliciesSAFE(getDbProfileTable());
            if (policyList.size() > 0)
            {
                mDoesPolicyExist = true;
            }
            for (SimplePolicyObject object: policyList)
            {
                if (object.mPolicySupported && !object.mPolicySetResult)
                    mNonCompliantPolicyNumber ++;
            }
        }
    }

    @Override
    public boolean doesPolicyExist()
    {
        return mDoesPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber()
    {
        return mNonCompliantPolicyNumber;
    }
}

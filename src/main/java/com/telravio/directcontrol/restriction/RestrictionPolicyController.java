/*
 * Stores a profile's common restriction payload as rows of profile type 2 in the "profile" table,
 * applies those rows to the device, and counts the rows that failed to apply. savePolicy first
 * reverts and deletes any existing type-2 rows. It then maps the first content dictionary through
 * RestrictionPolicyMap's name-to-key table and inserts one row per recognised boolean setting plus
 * four metadata rows. loadPolicy reads the rows back, decides per key whether the policy is
 * supported on this device, applies the supported values through a RestrictionPolicyManager and
 * writes the flags back. checkPolicyCompliance then reloads the rows into mPoliciesInCache and
 * counts those that are supported but were not set, so it reflects the last load.
 */
package com.telravio.directcontrol.restriction;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.ProfileInfo;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage common restriction profile policies.
 * 
 */
public final class RestrictionPolicyController extends AbstractProfileTableController {

    private static final String TAG = "RestrictionPolicyController";

    /**
     * number of policy that is not compliant
     */
    private int mNonCompliantPolicyNumber;

    public RestrictionPolicyController() {
    }

    @Override
    public boolean savePolicy(NSDictionary policiesInfo) {
        LogUtil.debug(TAG, "savePolicy-begin");
        saveRestrictionProfilePayload(policiesInfo);
        LogUtil.debug(TAG, "savePolicy-end");
        return true;
    }

    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "loadRestrictionPolicies-start");
        loadCommonRestrictionPolicies();
        LogUtil.debug(TAG, "loadRestrictionPolicies-end");
    }

    @Override
    public void initialize(File savedProfile) {
        // savedProfile is ignored; the cache is filled from the DB rows of profile type 2, the
        // same number getDbProfileTable returns.
        mPoliciesInCache = mDbAdapter.getPolicies(2);
    }

    @Override
    public Map<Integer, SimplePolicyObject> getPoliciesInCache() {
        // The raw cast lets the inherited cache be returned under the SimplePolicyObject value
        // type.
        return (Map) mPoliciesInCache;
    }

    @Override
    public JSONObject getProfileToReport(NSObject profileContentNS, String UUID) throws JSONException {
        return doGetProfileReport(profileContentNS, UUID);
    }

    @Override
    public void resetPolicy(String policyID) {
        // policyID is ignored; every type-2 row is reverted and deleted.
        clearRestrictionPolicy();
    }

    @Override
    protected int getDbProfileTable() {
        return 2;
    }

    @Override
    public void resetAll() {
        resetPolicy("com.telravio.mobile.restrictions");
    }

    @Override
    public boolean doesPolicyExist() {
        // Reads only the cache, which initialize and checkPolicyCompliance refresh but savePolicy
        // and resetPolicy do not.
        return mPoliciesInCache != null ? (mPoliciesInCache.size() > 0) : false;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(final String policyId) {
        return RestrictionPolicyMap.mRecognizedPolicyKeysCommon.get(policyId);
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }

    @Override
    public void checkPolicyCompliance() {
        mNonCompliantPolicyNumber = 0;
        // The count is reset first so repeated calls do not accumulate. Example: rows (supported,
        // failed), (supported, set) and (unsupported, failed) give 1.
        mPoliciesInCache = mDbAdapter.getPolicies(2);
        if (mPoliciesInCache != null) {
            Collection<SimplePolicyObject> policyObjects = ((Map) mPoliciesInCache).values();
            for (SimplePolicyObject object : policyObjects) {
                if (object.mPolicySupported && !object.mPolicySetResult) {
                    mNonCompliantPolicyNumber += 1;
                }
            }
        }
    }

    /**
     * Save items in restriction profile.
     * 
     * @param dict Items in restriction profiles payload.
     */
    private void saveRestrictionProfilePayload(final NSDictionary dict) {
        LogUtil.debug(TAG, "saveRestrictionProfilePayload-begin");
        // With dd-plist a missing "content" key yields null here, so the next line throws.
        NSArray profilesArray = (NSArray)dict.objectForKey("content");
        NSObject[] profiles = profilesArray.getArray();
        LogUtil.info(TAG, "the common restriction payload has number of contents: " + profiles.length);
        if (profiles.length > 0) {
            // Only the first content dictionary is read; any further entries are ignored.
            NSDictionary profileContent = (NSDictionary)profiles[0];
            ProfileInfo profileInfo = new ProfileInfo(dict);
            // Old rows are reverted and deleted before the new ones are built, so a payload that
            // yields no rows still leaves the table empty.
            clearRestrictionPolicy();

            Object[][] DisableFeatureList = RestrictionPolicyMap.getPolicyMap();
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<ContentValues> valuesArray = new ArrayList<ContentValues>();
            for (int i = 0; i < DisableFeatureList.length; i ++) {
                // Each map row is a pair: the payload key name as a String, then the Integer
                // policy key stored in the DB.
                String settingName = (String)DisableFeatureList[i][0];
                int settingKey = (Integer)DisableFeatureList[i][1];
                
                if (profileContent.objectForKey(settingName) != null) {
                    LogUtil.debug(TAG, "policyName:" + settingName + "  policyKey:" + settingKey);
                    // The entry must be an NSNumber. Its boolean is stored as the text "true" or
                    // "false", which loadCommonRestrictionPolicies parses back.
                    boolean value = ((NSNumber) profileContent.objectForKey(settingName)).boolValue();
                    ContentValues values = new ContentValues();
                    values.put("policykey", settingKey);
                    values.put("policyvalue", String.valueOf(value));
                    values.put("profiletype", 2);
                    // Result false and support true are placeholders until
                    // loadCommonRestrictionPolicies applies the row and rewrites both flags.
                    values.put("policyresult", false);
                    values.put("policysupport", true);
                    valuesArray.add(values);
                }
            }
            LogUtil.debug(TAG, "valuesArray.size(): " + valuesArray.size());
            // Without any recognised setting the metadata rows are not written either.
            if (valuesArray.isEmpty()) {
                return;
            }

            // profile metadata entries
            ContentValues values22 = new ContentValues();
            // Keys 22 to 25 hold the display name, identifier, version and removal flag. Loading
            // marks them unsupported, so they are never applied or counted as non-compliant.
            values22.put("policykey", 22);
            values22.put("policyvalue", profileInfo.getDisplayName());
            values22.put("profiletype", 2);
            valuesArray.add(values22);

            ContentValues values23 = new ContentValues();
            values23.put("policykey", 23);
            values23.put("policyvalue", profileInfo.getIdentifier());
            values23.put("profiletype", 2);
            valuesArray.add(values23);

            ContentValues values24 = new ContentValues();
            values24.put("policykey", 24);
            values24.put("policyvalue", profileInfo.getVersion());
            values24.put("profiletype", 2);
            valuesArray.add(values24);

            ContentValues values25 = new ContentValues();
            values25.put("policykey", 25);
            values25.put("policyvalue", String.valueOf(profileInfo.isRemovalDisallowed()));
            values25.put("profiletype", 2);
            valuesArray.add(values25);

            // insert into database
            dbAdapter.insertPolicyData("profile", valuesArray);
        }
        LogUtil.debug(TAG, "saveRestrictionProfilePayload-end");
    }

    private void clearRestrictionPolicy() {
        LogUtil.debug(TAG, "clearRestrictionPolicy");
        // 2 is the profile type of common restrictions, as in getDbProfileTable.
        clearPolicy(2);
    }

    private void clearPolicy(int profileTable) {
        LogUtil.debug(TAG, "clearPolicy: " + profileTable);
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> policies = dbAdapter.getProfilePoliciesSAFE(profileTable);
        for(SimplePolicyObject simplePolicy : policies){
            // Each supported stored policy is set to true before its rows are deleted, because
            // after the delete its key could no longer be read. Unsupported rows, including the
            // metadata keys, are skipped.
            if(simplePolicy.mPolicySupported) {
                RestrictionPolicyMap.setPolicyValue(simplePolicy.mPolicyName, true, RestrictionPolicyMangerFactory.getInstance());
            }
        }
        // The number of deleted rows is logged next to the number read, so a mismatch shows up in
        // the log.
        int row = dbAdapter.delete("profile", "profiletype=?", new String[] { String.valueOf(profileTable) });
        LogUtil.debug(TAG, "clearPolicy size: " + policies.size() + " row deleted: " + row);
    }
    
    /**
     * Read common restriction policies from DB and apply to system
     */
    private void loadCommonRestrictionPolicies() {
        LogUtil.debug(TAG, "loadCommonRestrictionPolicies-begin");
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> commonRestrictionObjects = dbAdapter.getProfilePoliciesSAFE(2);
        Context context = TelravioApplication.getAppInstance().getApplicationContext();
        // Queried once for key 53; the key-21 branch queries again.
        boolean isSAFEDevice = SamsungAgentManager.getInstance().isSAFEDevice();
        for (SimplePolicyObject policyObject : commonRestrictionObjects) {
            LogUtil.debug(TAG, "object: " + policyObject.toString());
            // Each row starts as supported; the switch only overrides particular keys.
            policyObject.mPolicySupported = true;
            switch (policyObject.mPolicyName) {
                case 21:
                    if (!SamsungAgentManager.getInstance().isSAFEDevice()) {
                        policyObject.mPolicySupported = true;
                    }
                    // Disable on Android profile owner before M.
                    if(AfwUtils.isClientProfileOwner(context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        policyObject.mPolicySupported = false;
                    }
                    break;
                // Profile metadata entries are not applied as restrictions
                case 22:
                case 23:
                case 24:
                case 25:
                    policyObject.mPolicySupported = false;
                    break;
                case 53:
                    // Key 53 is applied only on a device-owner client or a SAFE device.
                    if (!AfwUtils.isClientDeviceOwner(context) && !isSAFEDevice) {
                        policyObject.mPolicySupported = false;
                    }
                    break;
            }
                
            RestrictionPolicyManager restrictionPolicyManager = RestrictionPolicyMangerFactory.getInstance();
            if (policyObject.mPolicySupported) {
                // Boolean.valueOf yields true only for "true", ignoring case; any other text,
                // including null, gives false.
                boolean policyValue = Boolean.valueOf(policyObject.mPolicyValue);
                // Unsupported rows keep the set result read from the DB.
                policyObject.mPolicySetResult = RestrictionPolicyMap.setPolicyValue(policyObject.mPolicyName, policyValue, restrictionPolicyManager);
            }
        }
        // Writing the updated support and result flags back is what checkPolicyCompliance later
        // reads.
        dbAdapter.insertPolicyData2("profile", commonRestrictionObjects);
        LogUtil.debug(TAG, "loadCommonRestrictionPolicies-end");
    }
}

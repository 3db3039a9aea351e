/*
 * Keeps the Google Play Store policy of profile type 24 in the database and mirrors it in an
 * in-memory cache. saveProfile and resetPolicies change the stored rows and then call updateCache.
 * updateCache reloads the value, reads its applied status and broadcasts a group-policy update so
 * that listeners can reread the getters. The controller is a lazily created singleton that loads
 * the cache in its constructor, so the getters hold data from the first getInstance call on.
 */
package com.telravio.directcontrol.knox.googleplay;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class GooglePlayController extends KnoxProfileTablePolicyController<SimplePolicyObject> {
    private static final String TAG = "GooglePlayController";
    /**
     * Created on the first getInstance call and reused by every later one.
     */
    private static GooglePlayController mInstance;

    private String mValue;
    private int mNonComplianceNumber;
    /**
     * Null when no policy is set or no status has been recorded for it.
     */
    private Integer mStatus;

    private GooglePlayController() {
        mDbAdapter = DBAdapter.getDBInstance();
        updateCache();
    }

    public static GooglePlayController getInstance() {
        if (mInstance == null) {
            mInstance = new GooglePlayController();
        }
        return mInstance;
    }

    @SuppressWarnings("resource")
    public void saveProfile(NSDictionary payloadDict) {
        // A missing "AllowPlayStore" leaves the list empty, so the save only clears the stored
        // policy.
        NSObject value = payloadDict.objectForKey("AllowPlayStore");
        ArrayList<ContentValues> plicyscv = new ArrayList<>();
        if (value != null) {
            ContentValues policyValues = new ContentValues();
            policyValues.put("policykey", 5701);
            policyValues.put("policyvalue", value.toString());
            policyValues.put("profiletype", 24);
            plicyscv.add(policyValues);
        }

        DBAdapter dBAdapter = DBAdapter.getDBInstance();
        // Deleting first keeps at most one row for policy key 5701 under profile type 24.
        dBAdapter.deleteProfilePoliciesInDB(24);
        dBAdapter.insertPolicyData("profile", plicyscv);
        updateCache();
    }

    public void resetPolicies() {
        DBAdapter.getDBInstance().deleteProfilePoliciesInDB(24);
        updateCache();
    }

    public void updateCache() {

        HashMap<Integer, String> policies = mDbAdapter.getProfilePolicies(24);
        this.mValue = policies.get(5701);
        // The count and status are reset on each reload, so a removed policy leaves no stale
        // values behind.
        this.mNonComplianceNumber = 0;
        this.mStatus = null;
        if (StringUtils.isNotBlank(this.mValue)) {
            // The status is read only when a value is set; a blank value keeps the status null and
            // the count at zero.
            this.mStatus = mDbAdapter.getKnoxStatuses("knox_googleplay").get("knox_googleplay_enable");
            // statuses 3 and 2 count as non-compliant
            if (this.mStatus != null && (mStatus == 3 || mStatus == 2)) {
                // The count can only be 0 or 1, since the profile holds a single policy.
                mNonComplianceNumber++;
            }
        }
        sendBroadcastToUpdate();
    }

    /**
     * Clears the cached fields without touching the database or broadcasting; the next updateCache
     * restores them from stored data.
     */
    public void resetCache() {
        this.mValue = null;
        this.mStatus = null;
        this.mNonComplianceNumber = 0;
    }

    public String getProfile() {
        return this.mValue;
    }

    public int getNonComplianceNumber() {
        return this.mNonComplianceNumber;
    }

    public Integer getApplyStatus() {
        return this.mStatus;
    }

    private void sendBroadcastToUpdate() {
        Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        // The extra "content type" 119 identifies this update to receivers.
        intent.putExtra("content type", 119);
        LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(intent);
    }

    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        return GooglePlayUtils.getKnoxProfileMap();
    }

    @Override
    protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String profileId) {
        // Ignores profileId and always reads profile type 24.
        return mDbAdapter.getPolicies(24);
    }

}

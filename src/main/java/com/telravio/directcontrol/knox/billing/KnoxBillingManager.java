/*
 * Keeps the split billing profile in the profile table under profile type 30 and policy key 8001,
 * and mirrors it in memory along with its stored apply status. saveProfile replaces the stored
 * row: it deletes the old rows (which refreshes the cache), turns the payload's
 * EnterpriseBillingSetting entry into JSON text, inserts it and refreshes again. updateCache reads
 * the profile text and looks up the knox_billing_setting status only when that text is not blank.
 * Each refresh ends with a local broadcast tagged 124. syncKnoxBillingPolicy asks the compliance
 * checker and, on a positive result, sets a preference flag and asks the agent service to sync
 * policy 124.
 */
package com.telravio.directcontrol.knox.billing;

import android.content.ContentValues;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages the Knox split billing profile and its apply status.
 */
public final class KnoxBillingManager extends KnoxProfileTablePolicyController<SimplePolicyObject> {
    public static final String TAG = "KnoxBillingManager";
    public static final String NAME = "Name";
    public static final String PROFILE_NAME = "ProfileName";
    public static final String APN = "APN";
    public static final String MCC = "MCC";
    public static final String MNC = "MNC";
    /**
     * JSON text of the stored billing setting, or null when no row exists under key 8001; filled
     * by updateCache.
     */
    private String mBillingProfile;
    /**
     * Apply status read from the Knox status table; null when there is no profile or no status
     * entry.
     */
    private  Integer mStatus;
    /**
     * Either 0 or 1: updateCache sets it to 1 only when a profile exists and its status is 2 or 3.
     */
    private int mNonComplianceNumber;
    private static KnoxBillingManager mInstance = null;

    /**
     * The constructor loads the cache at once, so the first getInstance call reads the database
     * and sends an update broadcast.
     */
    private KnoxBillingManager() {
        updateCache();
    }

    /**
     * Get the instance of this class. Create one if no instance exists.
     * @return The instance of this class.
     */
    public static KnoxBillingManager getInstance() {
        if(null == mInstance) {
            mInstance = new KnoxBillingManager();
        }
        return mInstance;
    }

    /**
     * Determine whether knox split billing is supported or not.
     * @return      True if knox split billing is supported, false if not.
     */
    public boolean isSplitBillingSupported() {
        return KnoxVersionUtil.isKnox22OrPlus();
    }

    /**
     * Removes every profile-table row of type 30 and then refreshes the cache, which also sends
     * the update broadcast.
     */
    public void deleteProfile() {
        mDbAdapter.deleteProfilePoliciesInDB(30);
        updateCache();
    }

    /**
     * Reset the cache
     */
    public void resetCache() {
        // Clears only the in-memory values, with no database change and no broadcast; the next
        // updateCache restores them from storage.
        mBillingProfile = null;
        mStatus = null;
        mNonComplianceNumber = 0;
    }

    /**
     * If the payload lacks EnterpriseBillingSetting, the old row is still deleted and the list
     * stays empty, so no billing row is stored afterwards.
     */
    public void saveProfile(NSDictionary payloadDict) {
        // deleteProfile runs its own updateCache, so a broadcast with no profile goes out before
        // the new row is stored.
        deleteProfile();
        ArrayList<ContentValues> newPolicies = new ArrayList<>();
        addingBillingSetting(payloadDict, newPolicies);
        mDbAdapter.insertPolicyData("profile", newPolicies);
        updateCache();
    }

    public String getProfile(){
        return mBillingProfile;
    }

    public int getNonComplianceNumber(){
        return mNonComplianceNumber;
    }

    public Integer getApplyStatus() {
        return mStatus;
    }

    public void updateCache() {
        HashMap<Integer, String> profileMap = mDbAdapter.getProfilePolicies(30);

        // A missing key gives null, which the blank check below treats like an empty value.
        mBillingProfile = profileMap.get(8001);
        mNonComplianceNumber = 0;
        // Status and count are cleared first so that values from an earlier profile do not survive
        // a refresh that finds none.
        mStatus = null;

        if (StringUtils.isNotBlank(mBillingProfile)) {

            // Statuses are grouped under knox_billing, the profile name KnoxBillingUtils
            // registers.
            Map<String, ?> statusMap = mDbAdapter.getKnoxStatuses("knox_billing");

            // The cast expects an Integer; a missing entry leaves mStatus null and the count at 0.
            mStatus = (Integer) statusMap.get("knox_billing_setting");
            // statuses 3 and 2 count as non-compliant
            if (null != mStatus && (mStatus == 3 ||
                    mStatus == 2)) {
                mNonComplianceNumber++;
            }
        }
        // Sent whether or not a profile was found, so listeners also hear about removal.
        sendBroadcastToUpdate();
    }

    /**
     * Stores the whole EnterpriseBillingSetting object as one JSON string row with profiletype 30
     * and policykey 8001, the key updateCache reads back.
     */
    private void addingBillingSetting(NSDictionary profilePayload, List<ContentValues> list) {
        NSObject obj = profilePayload.objectForKey("EnterpriseBillingSetting");
        if (obj == null) {
            LogUtil.info(TAG, "EnterpriseBilling don't exist");
        } else if (obj != null) {
            String billSeting = PListUtils.toJSONPropertyList(obj);
            ContentValues value = new ContentValues();
            value.put("profiletype", 30);
            value.put("policykey", 8001);
            value.put("policyvalue", billSeting);
            list.add(value);

        }
    }

    public void syncKnoxBillingPolicy() {
        LogUtil.debug(TAG, "syncKnoxBillingPolicy");
        int ret = PolicyCompliantChecker.checkKnoxSplitBillingPolicyNonCompliance();
        // If the agent service is not available, the flag is set but no sync request is made.
        if (ret > 0) {
            TelravioPreferenceUtils.putBoolean("KNOX_BILLING_SETTING_CHANGED", true);
            try {
                IKnoxAgentService stub = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (stub != null) {
                    stub.syncKnoxPolicy(124);
                }
            } catch (RemoteException e) {
                // A failed remote call is only logged; the preference flag set above stays true.
                LogUtil.debug(TAG, e);
            }
        }
        LogUtil.debug(TAG, "syncKnoxBillingPolicy end");
    }

    private void sendBroadcastToUpdate() {
        Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        // 124 is the same content type that syncKnoxBillingPolicy passes to the agent;
        // LocalBroadcastManager delivers only inside this app process.
        intent.putExtra("content type", 124);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        return KnoxBillingUtils.getKnoxProfileMap();
    }

    /**
     * The member id is not used; policies are selected by profile type 30 alone.
     */
    @Override
    protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String mdmMemberId) {
        return mDbAdapter.getPolicies(30);
    }

}

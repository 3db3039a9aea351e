/*
 * Persists and caches the EnableTimaKeyStore setting as policy key 5801 under profile type 26.
 * saveProfile replaces the stored row and calls updateCache, which reloads the value and the
 * status "knox_timakeystore_enable" and derives the non-compliance count. It then broadcasts a
 * local update with content type 120. The overridden hooks give the base controller its payload
 * mapping from TIMAKeyStoreUtils and its policies from the database.
 */
package com.telravio.directcontrol.knox.timakeystore;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class TIMAKeyStoreController extends KnoxProfileTablePolicyController<SimplePolicyObject> {
	private static final String TAG = "TIMAKeyStoreController";

	/* TIMAKeyStoreController to hold a static variable or cache of the policy, to avoid some
     * performance problem with frequently control reading of policy from database
	 */
	private String mValue;
	/**
	 * Either 0 or 1, as set by updateCache.
	 */
	private int mNonComplianceNumber;
	private Integer mStatus;
	private static TIMAKeyStoreController mInstance;

	private TIMAKeyStoreController() {
		updateCache();
	}

	public static TIMAKeyStoreController getInstance() {
		if(mInstance == null) {
			mInstance = new TIMAKeyStoreController();
		}
		return mInstance;
	}

	/**
	 * Clears only the in-memory fields; the database stays as it is and no broadcast is sent.
	 */
	public void resetCache() {
		mValue = null;
		mStatus = null;
		mNonComplianceNumber = 0;
	}

	public void saveProfile(NSDictionary payloadDict) {
		NSObject enableTimeKeyStore = payloadDict.objectForKey("EnableTimaKeyStore");
		ArrayList<ContentValues> policiesList = new ArrayList<>();
		String value = "";

		// When the key is absent, the list stays empty, so after the delete below nothing is
		// stored and mValue becomes null.
		if(enableTimeKeyStore != null) {
			ContentValues values = new ContentValues();
			values.put("policykey", 5801);
			value = enableTimeKeyStore.toString();
			values.put("policyvalue",value);
			values.put("profiletype", 26);
			policiesList.add(values);
		}
		// Deleting first keeps at most one stored row for profile type 26.
		mDbAdapter.deleteProfilePoliciesInDB(26);
		mDbAdapter.insertPolicyData("profile", policiesList);
		updateCache();
	}

	/**
	 * The cache is not refreshed here, so getProfile keeps the old value until updateCache runs.
	 */
	public void resetPolicies(){
		mDbAdapter.deleteProfilePoliciesInDB(26);
	}

	public String getProfile() {
		return mValue;
	}

	public int getNonComplianceNumber() {
		return mNonComplianceNumber;
	}

	public Integer getApplyStatus() {
		return mStatus;
	}

	public void updateCache() {
		HashMap<Integer, String> policyMap = mDbAdapter.getProfilePolicies(26);
		// Null when no row with key 5801 exists.
		mValue = policyMap.get(5801);

		mNonComplianceNumber = 0;

		HashMap<String, Integer> statusMap = mDbAdapter.getKnoxStatuses("knox_timakeystore");

		mStatus = statusMap.get("knox_timakeystore_enable");
		// status 3 and 2 count as not compliant
		if(mStatus != null && (mStatus == 3 || mStatus == 2)) {
			mNonComplianceNumber++;
		}
		sendBroadcastToUpdate();
	}

	//Send broadcast to inform listeners of the policy update
	private void sendBroadcastToUpdate() {
		Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
		intent.putExtra("content type", 120);
		LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(intent);
	}

	@Override
	protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
		return TIMAKeyStoreUtils.getKnoxProfileMap();
	}

	@Override
	protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String id) {
		return mDbAdapter.getPolicies(26);
	}

	@Override
	protected boolean isContainerPolicy() {
		return false;
	}
}

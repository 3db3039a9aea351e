/*
 * Persists and caches the AllowDataSync policy, and reports whether a payload's sync rules are in
 * effect. saveProfile wipes the previous profile and turns every payload item into "app|property"
 * sub-values under key 7001 (Allow true) or 7002 (otherwise). It writes them through mDbAdapter,
 * then calls updateCache. updateCache rebuilds mProfileValue from the database and broadcasts a
 * local update, so getProfile can be read without a database query. getSubPayLoadReport checks
 * each requested app/property pair against the stored sub-values and reports Pending,
 * NotSupported, NotValid, Success or Failure.
 */
package com.telravio.directcontrol.knox.syncdata;

import android.content.ContentValues;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class KnoxSyncDataManager extends BaseKnoxPolicyController {
	private static final String TAG = "KnoxSyncDataManager";
	private static KnoxSyncDataManager sInstance;

	// KnoxSyncDataManager to hold a static variable or cache of the policy, to avoid some
	// performance problem with frequently control reading of policy from database
	private HashMap<Integer, List<String>> mProfileValue;

	/**
	 * Loading the cache here means the first getInstance call already reflects stored data, and it
	 * also sends the update broadcast.
	 */
	private KnoxSyncDataManager() {
		updateCache();
	}

	public static KnoxSyncDataManager getInstance() {
		if(sInstance == null) {
			sInstance = new KnoxSyncDataManager();
		}

		return sInstance;
	}

	/**
	 * Only empties the in-memory map; database rows stay, so the next updateCache restores the
	 * content.
	 */
	public void resetCache() {
		mProfileValue.clear();
	}

	/**
	 * Removes the profile-type 29 parent rows and every sub-value row for both keys, then rebuilds
	 * the cache, which leaves an empty map and sends a broadcast.
	 */
	public void deleteProfile() {
		mDbAdapter.deleteProfilePoliciesInDB(29);
		mDbAdapter.deletePolicySubValueStatus(7001);
		mDbAdapter.deletePolicySubValueStatus(7002);
		updateCache();
	}

	public void saveProfile(NSDictionary dict) {
		this.deleteProfile(); //delete existed profile which come from previous payload

		// This list collects only the parent rows; the sub-value rows are inserted directly inside
		// getAllowDataSyncProfile.
		ArrayList<ContentValues> policies = new ArrayList<>();
		getAllowDataSyncProfile(dict, policies);
		// Runs even when the list is empty, for example when the payload has no AllowDataSync key.
		mDbAdapter.insertPolicyData("profile", policies);
		updateCache();
	}

	public HashMap<Integer, List<String>> getProfile() {
		return mProfileValue;
	}

	public int getNonComplianceNumber() {
		//NonCompliance always zero
		return 0;
	}

	public Integer getApplyStatus() {
		// Sync data is not apply profile.
		return null;
	}

	/**
	 * A fresh map is built on every call, so a map obtained earlier from getProfile keeps its old
	 * content. Null or empty lists are left out, so a key is present only when it has sub-values.
	 * Because deleteProfile also calls this, saveProfile sends two broadcasts.
	 */
	public void updateCache() {
		mProfileValue = new HashMap<>();
		List<String> allowDataSync = mDbAdapter.getPolicySubValue(7001);
		if(allowDataSync != null && !allowDataSync.isEmpty()) {
			mProfileValue.put(7001, allowDataSync);
		}

		List<String> disallowDataSync = mDbAdapter.getPolicySubValue(7002);
		if(disallowDataSync != null && !disallowDataSync.isEmpty()) {
			mProfileValue.put(7002, disallowDataSync);
		}
		sendBroadcastToUpdate();
	}

	//Send broadcast to inform listeners of the policy update
	private void sendBroadcastToUpdate() {
		Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
		// The extra separates this sender from others that use the same action; the key store
		// controller sends 120.
		intent.putExtra("content type", 123);
		LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(intent);
	}

	//get AllowDataSync profile
	private void getAllowDataSyncProfile(NSDictionary dict, List<ContentValues> policies) {
		NSObject obj = dict.objectForKey("AllowDataSync");
		//If AllowDataSync is not existed or the platform is below 2.0, insert nothing to database
		if(obj != null && isSupported()) {
			ArrayList<ContentValues> allowPolicy = new ArrayList<>();
			ArrayList<ContentValues> disAllowPolicy = new ArrayList<>();
			NSObject[] dataSyncDict = ((NSArray) obj).getArray();
			for(NSObject dataSyncItem : dataSyncDict) {
				NSDictionary dataSyncItemDict = (NSDictionary)dataSyncItem;
				NSObject allowKey = dataSyncItemDict.objectForKey("Allow");
				if(allowKey != null) {
					// Boolean.valueOf is true only for "true" in any letter case, so any other
					// Allow text files the item under the disallow key 7002.
					boolean isAllow = Boolean.valueOf(allowKey.toString());
					if(isAllow) {
						getAllowDataContentValue(7001, dataSyncItemDict, allowPolicy);
					} else {
						getAllowDataContentValue(7002, dataSyncItemDict, disAllowPolicy);
					}
				}else {
					LogUtil.debug(TAG, "AllowDataSync missing of Allow key");
				}
			}
			// Each key gets one parent row with policyvalue 0, and only if at least one sub-value
			// was collected for it. Its sub-value rows are written now, before saveProfile inserts
			// the parent rows.
			if(!allowPolicy.isEmpty()) {
				ContentValues value = new ContentValues();
				value.put("profiletype", 29);
				value.put("policykey", 7001);
				value.put("policyvalue", 0);
				policies.add(value);
				mDbAdapter.insertPolicySubValueStatus(allowPolicy);
			}
			if(!disAllowPolicy.isEmpty()) {
				ContentValues value = new ContentValues();
				value.put("profiletype", 29);
				value.put("policykey", 7002);
				value.put("policyvalue", 0);
				policies.add(value);
				mDbAdapter.insertPolicySubValueStatus(disAllowPolicy);
			}
		} else {
			LogUtil.info(TAG, "AllowDataSync not exist or not support ");
		}
	}

	/**
	 * Each entry of AppNames becomes one row with status 0, joined to the SyncProperty text by
	 * "|". If either key is missing, nothing is added.
	 */
	private void getAllowDataContentValue(int type, NSDictionary dict, List<ContentValues> values) {
		NSObject appName = dict.objectForKey("AppNames");
		NSObject propertyKey = dict.objectForKey("SyncProperty");

		if(appName != null && propertyKey != null) {
			NSObject[] appNameArray = ((NSArray) appName).getArray();
			for (NSObject item : appNameArray) {
				NSString app = (NSString) item;
				ContentValues cv = new ContentValues();
				cv.put("policykey", type);
				cv.put("policy_subvalue", app.toString()+"|"+propertyKey.toString());
				cv.put("policy_subvalue_status", 0);
				values.add(cv);
			}
		}else {
			LogUtil.debug(TAG, "getAllowDataContentValue missing of either AppNames or SyncProperty key");
		}
	}

	/**
	 * Initialize the policy report
	 *
	 * @param id           the payload id
	 * @param content      the payload content
	 * @return  payload report
	 * @throws JSONException
	 */
	@Override
	public JSONObject getSubPayLoadReport(@NonNull String id, @NonNull NSDictionary content) throws JSONException {
		JSONObject padLoad;

		// For any other id the content is ignored and a not-recognized report is returned.
		if (!StringUtils.equals(id, "com.telravio.mobile.knox.payload")) {
			padLoad = getNotRecognizedPayloadReport();
		} else {
			padLoad = initializePayloadReport(id);
			NSObject[] cloudValues = PListUtils.getArray(content, "AllowDataSync");
			// With no AllowDataSync array, the report stays as initialized and has no entry for
			// that key.
			if (cloudValues != null) {
				JSONObject result = getResultPayLoad("AllowDataSync", cloudValues);

				merge(padLoad.optJSONObject("Result"), result);
			}
		}

		return padLoad;
	}

	/**
	 * Checks run in this order: unmet precondition gives Pending, an unsupported platform gives
	 * NotSupported, then format, then matching. Stored values are read from the database, not from
	 * mProfileValue.
	 */
	private JSONObject getResultPayLoad(String cloudKey, NSObject[] cloudValues) throws JSONException {
		if (!checkKnoxPrecondition()) {
			return getFailedJson("Pending", cloudKey, "waiting precondition to meet");
		}

		if (isSupported()) {
			boolean isInvalidFormat = false;

			List<String> allowDataSync = mDbAdapter.getPolicySubValue(7001);
			List<String> disallowDataSync = mDbAdapter.getPolicySubValue(7002);

			boolean success = true;
			for (NSObject cloudValue : cloudValues) {
				// The first non-dictionary or incomplete item stops the scan, and the whole key is
				// reported NotValid even if earlier items matched.
				if (!(cloudValue instanceof NSDictionary)) {
					isInvalidFormat = true;
					break;
				}

				String syncProperty = PListUtils.getString((NSDictionary) cloudValue, "SyncProperty");
				NSObject[] appNames = PListUtils.getArray((NSDictionary) cloudValue, "AppNames");
				// A missing Allow leaves allow null, so that item is reported as an invalid format.
				NSObject allowKey = ((NSDictionary) cloudValue).objectForKey("Allow");
				Boolean allow = allowKey == null ? null : Boolean.valueOf(allowKey.toString());

				if (syncProperty == null || appNames == null || allow == null) {
					isInvalidFormat = true;
					break;
				}

				for (NSObject appName : appNames) {
					String subValue = appName.toString() + "|" + syncProperty;
					// success stays true only if every pair is in the list chosen by its Allow
					// value. For example, Allow=false requires "a|p" to be in the 7002 list. An
					// empty AppNames array leaves success unchanged.
					success &= allow ? allowDataSync.contains(subValue) : disallowDataSync.contains(subValue);
				}
			}

			if (isInvalidFormat) {
				return getFailedJson("NotValid", cloudKey, "Invalid Format");
			} else if (success) {
				return getJson("Success", cloudKey);
			} else {
				return getFailedJson("Failure", cloudKey, "Failed to apply");
			}
		} else {
			return getFailedJson("NotSupported", cloudKey, "not support");
		}
	}

	/**
	 * Support depends only on the platform version check in KnoxVersionUtil.
	 */
	private boolean isSupported() {
		return KnoxVersionUtil.isKnox20OrPlus();
	}
}

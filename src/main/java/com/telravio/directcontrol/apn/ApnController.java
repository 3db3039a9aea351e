/*
 * Keeps the device's APN list in step with the APN entries of a cloud profile, and reports how
 * well they were applied. savePolicy must run first: it parses the payload's APNSettings array
 * into mApnCloudJArray, copies stored ids onto cloud entries with matching names, and deletes from
 * the device every stored APN that the cloud no longer lists. loadPolicy then keeps, updates or
 * creates each cloud entry through ApnManager, records an isApnApplied flag on each one and writes
 * the whole list back to the policy database. getApnFromDB reads that list back as a name-keyed
 * map. Compliance counts, payload reports and reapplyDefaultAPN all take their answers from that
 * stored list.
 */
package com.telravio.directcontrol.apn;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cached policy type maps each APN name to its stored JSON entry, kept in stored order.
 */
public final class ApnController extends AbstractPolicyController<LinkedHashMap<String, JSONObject>> {

    private static final String TAG = "ApnController";

    private static final String APN_PAYLOAD_ID = "com.telravio.mobile.enterpriseapnsetting.safe.payload";
    private static final String APN_SETTINGS_POLICY_KEY = "APNSettings";
    private static final String INTERNAL_APN_SETTINGS_APPLY_STATUS = "isApnApplied";

    /**
     * Null when the factory reports no SAFE device; savePolicy, loadPolicy and removeApnSettings
     * skip all device work in that case.
     */
    private ApnManager mApnManager;
    /**
     * Hands data from savePolicy to loadPolicy: the parsed cloud APN array, with stored ids merged
     * in by name. loadPolicy clears it after use, so a repeated call without a new savePolicy does
     * nothing.
     */
    private JSONArray mApnCloudJArray;
    /**
     * Number of stored entries that isApnSettingApplied judged not applied at the last
     * checkPolicyCompliance; it stays 0 until that method runs.
     */
    private int mNonCompliantPolicyNumber;
    /**
     * Maps each accepted payload identifier to the policy keys that getPayloadsReport recognises
     * inside it.
     */
    private Map<String, Set<String>> mRecognizedPayloadPolicyKeys;

    public ApnController() {
        super();
        mRecognizedPayloadPolicyKeys = new HashMap<>();
        mApnManager = ApnManagerFactory.getInstance();

        Set<String> recognizedPolicyKeys = new HashSet<>();
        recognizedPolicyKeys.add(APN_SETTINGS_POLICY_KEY);
        // Only one payload id, with the single key APNSettings, is recognised; other keys left in
        // that payload after removeNonPolicyKeys are reported NotRecognized.
        mRecognizedPayloadPolicyKeys.put(APN_PAYLOAD_ID, recognizedPolicyKeys);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initialize(File cloudProfilePlist) {
        // The plist file is not read; the cache is rebuilt from the database, so it reflects the
        // last list that loadPolicy or reapplyDefaultAPN wrote.
        mPoliciesInCache = getApnFromDB();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean savePolicy(NSDictionary payloadDict) {
        // Becomes true as soon as the preconditions hold, even when the payload has no entries,
        // has no APNSettings key or holds JSON that fails to parse; only the null, non-SAFE or
        // unlicensed case returns false.
        boolean policySaved = false;

        if (payloadDict != null && mApnManager != null && isSafeLicensed()) {
            policySaved = true;
            NSArray payloadContents = (NSArray) payloadDict.objectForKey("content");
            NSObject[] payLoadArray = payloadContents.getArray();

            if (payLoadArray.length > 0) {

                // Only the first content entry is read; any further entries are ignored.
                NSDictionary cloudPayload = (NSDictionary) payLoadArray[0];
                NSObject apnPayLoad = cloudPayload.objectForKey(APN_SETTINGS_POLICY_KEY);

                if (apnPayLoad != null) {

                    LinkedHashMap<String, JSONObject> apnInDB = getApnFromDB();
                    // The plist array is turned into JSON text, so each APN can be handled as a
                    // JSONObject whose string form loadPolicy passes unchanged to the device
                    // manager.
                    String cloudApn = PListUtils.toJSONPropertyList(apnPayLoad);

                    try {
                        mApnCloudJArray = new JSONArray(cloudApn);
                        int cloudApnsLength = mApnCloudJArray.length();

                        for (int i = 0; i < cloudApnsLength; i++) {
                            JSONObject cloudApnSetting = mApnCloudJArray.getJSONObject(i);
                            String key = cloudApnSetting.getString("name");

                            // Matching is by name only. A matched cloud entry takes the stored
                            // device id, so loadPolicy can compare and update it instead of
                            // creating a duplicate, and the stored entry is dropped from the local
                            // map. Example: stored {A, B} and cloud {B, C} give B its stored id
                            // and leave only A in the map.
                            if (apnInDB.containsKey(key)) {
                                JSONObject jsonInDB = apnInDB.get(key);
                                long apnId = getApnId(jsonInDB);
                                cloudApnSetting.put("id", apnId);
                                apnInDB.remove(key);
                            }
                        }
                        // What is left is stored but no longer sent by the cloud, so it is deleted
                        // from the device here, before loadPolicy runs; in the example only A is
                        // deleted. If getString throws on a missing name, this deletion is
                        // skipped.
                        removeApnSettings(apnInDB);
                    } catch (JSONException e) {
                        LogUtil.error(TAG, "saveApnSettingPayLoad " + e);
                    }

                }

            }

        } else {
            LogUtil.debug(TAG, "payLoad is null or it's a non-safe device or no safe license");
        }

        return policySaved;
    }

    @Override
    public void loadPolicy() {
        if (mApnManager == null) {
            LogUtil.debug(TAG, "Skip as it's non-SAFE device");
        } else if (mApnCloudJArray != null && mApnCloudJArray.length() > 0) {
            // Read afresh, because the map in savePolicy was a local copy from which matched
            // entries had been removed.
            LinkedHashMap<String, JSONObject> apnInDB = getApnFromDB();
            JSONArray jsonToSave = new JSONArray();

            try {
                for (int i = 0; i < mApnCloudJArray.length(); i++) {
                    JSONObject cloudApnSetting = mApnCloudJArray.getJSONObject(i);
                    String key = cloudApnSetting.getString("name");
                    long newapnId;
                    if (apnInDB.containsKey(key)) {
                        JSONObject jsonInDB = apnInDB.get(key);
                        // Because savePolicy copied the stored id onto the cloud entry, an
                        // unchanged entry also matches on id, and nothing is sent to the device.
                        if (isAPNEqual(jsonInDB, cloudApnSetting)) {
                            newapnId = getApnId(cloudApnSetting);
                            LogUtil.debug(TAG, "No change in the policy:" + newapnId);
                            // The cloud copy has no isApnApplied flag, so the stored flag is
                            // carried over. Without one, compliance falls back to the id.
                            if (jsonInDB.has(INTERNAL_APN_SETTINGS_APPLY_STATUS)) {
                                cloudApnSetting.put(INTERNAL_APN_SETTINGS_APPLY_STATUS,
                                        jsonInDB.optBoolean(INTERNAL_APN_SETTINGS_APPLY_STATUS, false));
                            }
                            jsonToSave.put(cloudApnSetting);
                        } else {
                            // The cloud entry carries the stored id from savePolicy, which tells
                            // the device which APN to update. The applied flag set below comes
                            // only from that id and the default-APN step, not from syncResult.
                            boolean syncResult = mApnManager.updateApnSettings(cloudApnSetting.toString());
                            LogUtil.debug(TAG, "sync apn name: " + key + "  success " + syncResult);

                            newapnId = getApnId(cloudApnSetting);
                            applyDefaultApn(cloudApnSetting, newapnId);
                            jsonToSave.put(cloudApnSetting);
                        }
                    } else {
                        // No stored entry has this name, so the APN is created. A result of -1
                        // means creation failed; the entry is then saved with no id and no applied
                        // flag, and isApnSettingApplied counts it as not applied.
                        newapnId =  mApnManager.createApnSettings(cloudApnSetting.toString());

                        if (newapnId != -1) {
                            cloudApnSetting.put("id", newapnId);
                            applyDefaultApn(cloudApnSetting, newapnId);
                        }
                        LogUtil.debug(TAG, "create apn name: " + key + " " + newapnId);
                        jsonToSave.put(cloudApnSetting);
                    }

                }
            } catch (JSONException e) {
                LogUtil.error(TAG, "loadApnSettings: " + e);
            }

            // An item is added for every cloud entry that gets past getString, so this array is
            // empty only when the first entry throws. It holds cloud entries only, so the entries
            // deleted in savePolicy are not written back.
            if(jsonToSave.length() > 0) {
                LogUtil.debug(TAG, "Update db and UI");
                updateApnSettingsToDB(jsonToSave);
            }
            // Cleared even after a JSONException, so a failed run is not retried until savePolicy
            // runs again.
            mApnCloudJArray = null;
        } else {
            LogUtil.debug(TAG, "No policy received, loading APN settings not required");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void resetPolicy(String profileId) {
        // Deletes from the device every stored APN that has an id, then removes the stored policy
        // rows.
        LinkedHashMap<String, JSONObject> apnFromDB = getApnFromDB();

        removeApnSettings(apnFromDB);
        long deleted = mDbAdapter.deleteProfilePoliciesInDB(31);
        LogUtil.debug(TAG, "removeApnSettings: " + deleted);
    }

    @Override
    public void resetAll() {
        resetPolicy("com.telravio.mobile.enterpriseapnsetting.safe");
    }

    /**
     * -1 marks an entry that never got a device id; it is the same value createApnSettings returns
     * on failure.
     */
    private static long getApnId(JSONObject jsonObject) {
        return jsonObject.optLong("id", -1);
    }

    /**
     * Builds a name-keyed map from the JSON array stored as one string under the same fixed key
     * pair that updateApnSettingsToDB writes. It returns an empty map, never null, when nothing is
     * stored. For a duplicate name the later object wins but keeps the first position. A parse
     * error stops the loop and returns the entries read so far.
     */
    public LinkedHashMap<String, JSONObject> getApnFromDB() {
        LinkedHashMap<String, JSONObject> jsonInDBMap = new LinkedHashMap<>();
        HashMap<Integer, String> apnSettings = mDbAdapter.getProfilePolicies(31);

        String appSet = apnSettings.get(9001);
        if (appSet != null) {
            try {
                JSONArray jsonInDB = new JSONArray(appSet);
                int jsonInDBLength = jsonInDB.length();

                for (int i = 0; i < jsonInDBLength; i++) {
                    JSONObject jsonObject = jsonInDB.getJSONObject(i);
                    String key = jsonObject.getString("name");
                    jsonInDBMap.put(key, jsonObject);
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, "getApnFromDB " + e);
            }

        }

        return jsonInDBMap;
    }

    /**
     * Entries with id -1 were never created on the device, so there is nothing to delete for them.
     */
    private void removeApnSettings(LinkedHashMap<String, JSONObject> apnInDB) {
        if (mApnManager != null) {
            Set<String> names = apnInDB.keySet();
            long apnId;
            for (String name : names) {
                JSONObject jsonInDB = apnInDB.get(name);
                apnId = getApnId(jsonInDB);
                if (apnId != -1) {
                    boolean result = mApnManager.deleteApn(apnId);
                    LogUtil.debug(TAG, "delete " + apnId + " success: " + result);
                } else {
                    LogUtil.debug(TAG, "previous apply status may be fail");
                }
            }
        }
    }

    /**
     * Writes the whole array as one JSON string under the same two keys that getApnFromDB reads.
     */
    private void updateApnSettingsToDB(JSONArray jsonToSave) {
        SimplePolicyObject updateObj = new SimplePolicyObject(9001, 31,
                jsonToSave.toString(), true, true);
        mDbAdapter.insertPolicyData2("profile", updateObj);
    }

    /**
     * name and apn are compared after trimming, and MCC and MNC are compared exactly. These four
     * fields are required, so a missing one throws and counts as unequal. The other fields use
     * defaults, so a field absent on both sides compares equal. Example: stored apn "internet "
     * equals cloud "internet", but MCC "310" does not equal "310 ".
     */
    private boolean isAPNEqual(JSONObject jsonInDB, JSONObject cloudJson) {
        boolean isEqual = true;
        try {
            isEqual &=
                    jsonInDB.getString("name").trim().equals(cloudJson.getString("name").trim()) &&
                            jsonInDB.getString("apn").trim().equals(cloudJson.getString("apn").trim()) &&
                            jsonInDB.getString("MCC").equals(cloudJson.getString("MCC")) &&
                            jsonInDB.getString("MNC").equals(cloudJson.getString("MNC"));

            isEqual &=
                    jsonInDB.optLong("id", -1) == cloudJson.optLong("id", -1) &&
                            jsonInDB.optString("server").equals(cloudJson.optString("server")) &&
                            jsonInDB.optInt("port", -1) == cloudJson.optInt("port", -1) &&
                            jsonInDB.optString("proxy").equals(cloudJson.optString("proxy")) &&
                            jsonInDB.optString("mmsc").equals(cloudJson.optString("mmsc")) &&
                            jsonInDB.optString("mmsPort").equals(cloudJson.optString("mmsPort")) &&
                            jsonInDB.optString("mmsProxy").equals(cloudJson.optString("mmsProxy")) &&
                            jsonInDB.optInt("authType", -1) == cloudJson.optInt("authType", -1) &&
                            jsonInDB.optString("type").equals(cloudJson.optString("type")) &&
                            jsonInDB.optString("user").equals(cloudJson.optString("user")) &&
                            jsonInDB.optString("password").equals(cloudJson.optString("password"));

            isEqual &= jsonInDB.optBoolean("DefaultAPN", false) == cloudJson.optBoolean("DefaultAPN",
                    false);
        } catch (JSONException e) {
            LogUtil.error(TAG, "isAPNEqual: " + e);
            isEqual = false;
        }
        return isEqual;
    }

    @Override
    public JSONObject getProfileToReport(NSObject profile, String deprecatedTimestamp)
            throws JSONException {
        return doGetProfileReport(profile, deprecatedTimestamp);
    }

    @Override
    protected boolean checkPrecondition(NSDictionary profileDic) {
        return true;
    }

    /**
     * Builds one report per payload, keyed by payload id, and classes the payload as invalid, not
     * recognised or not supported, or else checks it key by key. For APNSettings the verdict comes
     * from the stored list, not from the payload: Success only if every named dictionary entry
     * maps to a stored entry that isApnSettingApplied accepts.
     */
    @Override
    protected JSONObject getPayloadsReport(NSObject[] payloadContents)
            throws JSONException {
        JSONObject payloadReports = new JSONObject();

        for (NSObject content : payloadContents) {
            String payloadId = getId(content);
            JSONObject payloadReport = initializePayloadReport(payloadId);
            // A blank id or content that is not a dictionary cannot be checked any further.
            if (StringUtils.isBlank(payloadId) || !(content instanceof NSDictionary)) {
                markInvalid(payloadReport);
            } else {
                Set<String> recongizedPolicyKeys = mRecognizedPayloadPolicyKeys.get(payloadId);
                if (recongizedPolicyKeys == null || recongizedPolicyKeys.size() <= 0) {
                    markNotRecognized(payloadReport);

                } else {
                    boolean isSupported = isPayloadSupported(payloadId);

                    if (!isSupported) {
                        markNotSupported(payloadReport);
                    } else {
                        NSDictionary contentDic = (NSDictionary) content;
                        removeNonPolicyKeys(contentDic.keySet());
                        for (String policyKey : contentDic.keySet()) {
                            if (!recongizedPolicyKeys.contains(policyKey)) {
                                payloadReport
                                        .getJSONObject("Result")
                                        .getJSONObject("NotRecognized")
                                        .put(policyKey, new JSONObject());
                            } else if (StringUtils.equals(policyKey, APN_SETTINGS_POLICY_KEY)) {
                                //check there's any APN failed to apply
                                NSObject apnPolicy = contentDic.objectForKey(APN_SETTINGS_POLICY_KEY);
                                // NotValid here, and in the check below, covers a value that is
                                // not an array, an empty array and an empty stored list, because
                                // in each case no applied state can be looked up.
                                if (apnPolicy == null || !(apnPolicy instanceof NSArray)) {
                                    payloadReport
                                            .getJSONObject("Result")
                                            .getJSONObject("NotValid")
                                            .put(policyKey, new JSONObject());
                                } else {

                                    LinkedHashMap<String, JSONObject> simPolicyInDB = getApnFromDB();
                                    NSObject[] apnArray = ((NSArray)apnPolicy).getArray();
                                    if (simPolicyInDB == null || simPolicyInDB.size() <= 0 || apnArray == null || apnArray.length <= 0) {
                                        payloadReport
                                                .getJSONObject("Result")
                                                .getJSONObject("NotValid")
                                                .put(policyKey, new JSONObject());
                                    } else {

                                        boolean isApplySuccess = true;
                                        // Entries that are not dictionaries are skipped and do not
                                        // affect the result. An entry with no name, or a name that
                                        // is not stored, makes the whole key a Failure. Example:
                                        // names A and B, where A is applied and B is stored with
                                        // id -1 and no flag, give Failure.
                                        for (NSObject apnSetting : apnArray) {
                                            if (apnSetting instanceof NSDictionary) {
                                                apnSetting = (NSDictionary) apnSetting;
                                                NSObject apnName = ((NSDictionary) apnSetting).objectForKey("name");
                                                String apnNameStr = apnName != null ? apnName.toString() : null;
                                                isApplySuccess &= isAPNApplySuccess(apnNameStr, simPolicyInDB);
                                            }
                                        }

                                        if (isApplySuccess) {
                                            payloadReport
                                                    .getJSONObject("Result")
                                                    .getJSONObject("Success")
                                                    .put(policyKey, new JSONObject());
                                        } else {
                                            payloadReport
                                                    .getJSONObject("Result")
                                                    .getJSONObject("Failure")
                                                    .put(policyKey, new JSONObject());
                                        }
                                    }
                                }

                            }
                            // Called once after the key loop, when every key of this payload has
                            // been placed in a result group.
                            markPayloadStatusByKeys(payloadReport);
                        }
                    }
                }

            }

            // A later payload with the same id replaces the earlier report.
            payloadReports.put(payloadId, payloadReport);
        }

        return payloadReports;
    }

    @Override
    public void checkPolicyCompliance() {
        // Reloads the cache first, so both doesPolicyExist and this count reflect the last stored
        // list.
        mPoliciesInCache = getApnFromDB();
        if (mPoliciesInCache != null) {
            mNonCompliantPolicyNumber = 0;
            Set<String> names = mPoliciesInCache.keySet();
            for (String name : names) {
                JSONObject apnJsonObj = mPoliciesInCache.get(name);
                if (!isApnSettingApplied(apnJsonObj)) {
                    mNonCompliantPolicyNumber++;
                }

            }
        }
    }

    /**
     * The stored flag wins when present; otherwise having a device id counts as applied. Examples:
     * {id:5} is applied, {id:5, isApnApplied:false} is not, and an entry with neither field is
     * not.
     */
    public static boolean isApnSettingApplied(@NonNull JSONObject apnJson) {
        boolean isApnSettingApplied = false;
        if (apnJson.has(INTERNAL_APN_SETTINGS_APPLY_STATUS)) {
            isApnSettingApplied = apnJson.optBoolean(INTERNAL_APN_SETTINGS_APPLY_STATUS, false);
        } else if (getApnId(apnJson) != -1) {
            isApnSettingApplied = true;
        }
        return isApnSettingApplied;
    }

    @Override
    public boolean doesPolicyExist() {
        // True while the cache from initialize or from the last compliance check holds at least
        // one APN.
        return mPoliciesInCache != null && mPoliciesInCache.size() > 0;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }

    /**
     * A null name, or a name with no stored entry, counts as not applied.
     */
    private boolean isAPNApplySuccess(String apnName, LinkedHashMap<String, JSONObject> simPolicyInDB) {
        boolean isApply = false;

        if (apnName != null) {
            JSONObject apnSetting = simPolicyInDB.get(apnName);
            if (apnSetting != null) {
                isApply = isApnSettingApplied(apnSetting);
            }
        }

        return isApply;
    }

    /**
     * Applied means the entry has a device id and, for a DefaultAPN entry, setDefaultAPN also
     * succeeded. Example: id 7 with DefaultAPN true, where setPreferredApn returns false, stores
     * false, and reapplyDefaultAPN retries it later. Without DefaultAPN, id 7 stores true.
     */
    private void applyDefaultApn(JSONObject apnSetting, long apnId) throws JSONException {
        boolean isApply;

        if (apnSetting.optBoolean("DefaultAPN", false)) {
            isApply = !(apnId == -1 || !setDefaultAPN(apnId));
            apnSetting.put(INTERNAL_APN_SETTINGS_APPLY_STATUS, isApply);
        } else {
            isApply = apnId != -1;
            apnSetting.put(INTERNAL_APN_SETTINGS_APPLY_STATUS, isApply);
        }
    }

    private boolean setDefaultAPN(long apnId) {
        boolean result = false;

        // A preferred APN that the user chose outside the stored list is left in place and counted
        // as success, so the entry is marked applied without the device being changed.
        if (isUserSetDefaultAPN()) {
            LogUtil.debug(TAG, "setDefaultAPN: user has set DefaultAPN on device, ignore policy setting.");
            result = true;

        } else {
            boolean apnSet = mApnManager.setPreferredApn(apnId);
            LogUtil.debug(TAG, "setDefaultAPN: apnId[" + apnId + "], " + apnSet);

            if (apnSet) {
                result = true;
            }
        }

        return result;
    }

    // True when the device's preferred APN is not one of the APNs stored from policy.
    private boolean isUserSetDefaultAPN() {
        boolean isDefaultApnEnabledFromDevice = false;

        try {
            String defaultApn = mApnManager.getPreferredApnSettings();
            // A null or empty reply gives false, so the policy's default APN is then set.
            if (StringUtils.isNotEmpty(defaultApn)) {
                JSONObject JsonObjDeviceSettings = new JSONObject(mApnManager.getPreferredApnSettings());
                LinkedHashMap<String, JSONObject> allApnsFromDB = getApnFromDB();

                isDefaultApnEnabledFromDevice = true;
                // Both ids use the -1 default, so a preferred APN without an id matches any stored
                // entry that also has none, giving false. A parse failure also leaves the result
                // false.
                for (JSONObject JsonObjDB : allApnsFromDB.values()) {
                    if (getApnId(JsonObjDB) == getApnId(JsonObjDeviceSettings)) {
                        isDefaultApnEnabledFromDevice = false;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, "isUserSetDefaultAPN", e);
        }

        return isDefaultApnEnabledFromDevice;
    }

    @WorkerThread
    public void reapplyDefaultAPN() {

        // Runs on the background queue. It re-reads the stored list, retries only the DefaultAPN
        // entries not yet applied, and writes back every entry, changed or not, so the stored
        // flags match the retry results.
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @RunOnBackgroundThread
            @Override
            public void run() {
                LinkedHashMap<String, JSONObject> apnInDB = getApnFromDB();

                JSONArray jsonToSave = new JSONArray();

                for (JSONObject cloudApnSetting : apnInDB.values()) {

                    boolean isDefaultAPN = cloudApnSetting.optBoolean("DefaultAPN", false);

                    // Entries that are already applied or are not default stay as they are. An
                    // entry with id -1 stays not applied, because applyDefaultApn stores false for
                    // it.
                    if (isDefaultAPN && !isApnSettingApplied(cloudApnSetting)) {

                        long apnId = getApnId(cloudApnSetting);

                        try {
                            applyDefaultApn(cloudApnSetting, apnId);
                        } catch (JSONException e) {
                            LogUtil.error(TAG, "reapplyDefaultAPN: " + e);
                        }
                    }

                    jsonToSave.put(cloudApnSetting);

                }

                // Empty only when nothing is stored, in which case nothing is written.
                if(jsonToSave.length() > 0) {
                    LogUtil.debug(TAG, "reapplyDefaultAPN => Update db and UI");
                    updateApnSettingsToDB(jsonToSave);
                }

            }
        });
    }
}

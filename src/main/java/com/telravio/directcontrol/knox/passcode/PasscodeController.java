/*
 * Turns Knox passcode plist payloads into profile-type-4 policy rows and reports, per key, how the
 * cloud values were handled. On save, each key recognized by PasscodeUtils is read from the
 * payload and converted to text by getContentValues. The old type-4 rows are then replaced, and a
 * preference flag marks the change. getSubPayLoadReport runs a separate path: it checks each key
 * of the "Passcode" dictionary in turn against the recognized keys, container ownership, the
 * stored rows and the Knox status table. The class keeps one lazily created shared instance.
 */
package com.telravio.directcontrol.knox.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PasscodeController extends BaseKnoxPolicyController {

    private static final String TAG = "PasscodeController";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PasscodeController mInstance = null;
    private ADevice mDevice;

    /**
     * Package-private, so code outside this package obtains the object only through getInstance.
     */
    PasscodeController(){
        mDevice = ADevice.getInstance(TelravioApplication.getAppInstance());
    }

    public static PasscodeController getInstance(){
        if(mInstance == null){
            mInstance = new PasscodeController();
        }
        return mInstance;
    }

    private boolean hasKnoxLicensed() {
        return Entitlement.isKnoxLicensed();
    }

    public void saveKnoxPasscodeProfilePayload(NSDictionary payload) {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        ArrayList<ContentValues> knoxPwdPolicyList = new ArrayList<>();
        // A null payload leaves the list empty, so the method still deletes all type-4 rows and
        // sets the change flag, which clears the profile.
        if (payload != null) {
            // Read before the delete below so that, without a Knox license, getContentValues can
            // carry the existing values over.
            Map<Integer, String> profilesInDB = dbAdapter.getProfilePolicies(4);
            // The loop walks the recognized keys rather than the payload's keys, so unknown
            // payload keys are dropped silently.
            Set<Map.Entry<String, Integer>> allKeyMaps = PasscodeUtils.getRecongizedKey().entrySet();
            for (Map.Entry<String, Integer> keyMap : allKeyMaps) {
                NSObject cloudPayLoad = payload.objectForKey(keyMap.getKey());
                if (cloudPayLoad != null) {
                    ContentValues cv = getContentValues(keyMap.getValue(), cloudPayLoad, profilesInDB);
                    if (cv != null) {
                        knoxPwdPolicyList.add(cv);
                    }
                }
            }
        }
        LogUtil.debug(TAG, "Number of knox password profile: " + knoxPwdPolicyList.size());
        // Deletion always happens, but the insert runs only when at least one row was built.
        dbAdapter.deleteProfilePoliciesInDB(4);
        if (knoxPwdPolicyList.size() > 0) {
            dbAdapter.insertPolicyData("profile", knoxPwdPolicyList);
        }
        // The flag is set even when no rows were written.
        notifyPasscodeChanged();
    }

    /**
     * Returns one row for a key, or null when no value applies. With a license, the cloud value is
     * converted by key. Without one, the cloud value is ignored and the previously stored value is
     * kept.
     */
    private ContentValues getContentValues(int key, NSObject cloudPayLod, Map<Integer, String> profilesInDB) {
        String value = null;
        ContentValues cv = null;
        // Stays true for every key except 5016.
        boolean support = true;
        if (hasKnoxLicensed()) {
            switch (key) {
                case 5001:
                    // A payload value of another type throws ClassCastException here; that ends
                    // saveKnoxPasscodeProfilePayload before the existing rows are deleted.
                    NSNumber visible = (NSNumber) cloudPayLod;
                    value = String.valueOf(visible.boolValue());
                    break;
                case 5002:
                case 5003:
                case 5005:
                case 5006:
                case 5007:
                case 5008:
                case 5004:
                case 5009:
                case 5010:
                    NSNumber maxOccurrences = (NSNumber) cloudPayLod;
                    value = String.valueOf(maxOccurrences.intValue());
                    break;
                case 5013:
                    NSNumber minLength = (NSNumber) cloudPayLod;
                    int minLengthValue = minLength.intValue();
                    // Older Knox caps the minimum length at 6. For example, 8 is stored as 6,
                    // while 4 stays 4.
                    if(KnoxVersionUtil.isKnox20Less()) {
                        if(minLengthValue > 6) {
                            LogUtil.debug(TAG, "knox 1.x minLength: " + minLengthValue);
                            minLengthValue = 6; //max value used for knox sdk 1.x
                        }
                    }
                    value = String.valueOf(minLengthValue);
                    break;
                case 5012:
                    NSNumber quality = (NSNumber) cloudPayLod;
                    int qualityValue = quality.intValue();
                    // Because 69632 is replaced before storing, a row written by this method never
                    // holds that value.
                    if (qualityValue == 69632) {
                        //The PASSWORD_QUALITY_FINGERPRINT was deprecated, try to fall back some quality value
                        LogUtil.debug(TAG, "password quality finger is deprecated, fall back to something");
                        qualityValue = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                    }
                    value = String.valueOf(qualityValue);
                    break;
                case 5011:
                    // Stored as JSON text; PasscodeUtils.getDisPlayForbiddenValue later parses it
                    // as a JSON array for display.
                    value = PListUtils.toJSONPropertyList(cloudPayLod);
                    break;
                case 5016:
                    if(KnoxVersionUtil.isKnox20Plus()) {
                        NSNumber fingerprintAuth = (NSNumber) cloudPayLod;
                        value = String.valueOf(fingerprintAuth.boolValue());
                    }else {
                        LogUtil.debug(TAG, "Fingerprint Not Support in: " + KnoxVersionUtil.isKnox20Plus());
                    }
                    // Set in both branches. On Knox 2.0 and later the row is stored marked
                    // unsupported; below that the value stays null, so no row is built at all.
                    support = false;
                    break;
                default:
                    LogUtil.warning(TAG, "Unknown key: " + key);
                    break;
            }
        } else {
            // Without a license, a key that had no stored row produces no row and so disappears
            // from the profile.
            if (profilesInDB.containsKey(key)) {
                value = profilesInDB.get(key);
            }
        }
        if (value != null) {
            cv = new ContentValues();
            cv.put("policykey", key);
            cv.put("policyvalue", value);
            cv.put("policysupport", support);
            cv.put("profiletype", 4);
        }

        return cv;
    }

    public void removeKnoxPasscodeProfile() {
        DBAdapter.getDBInstance().deleteProfilePoliciesInDB(4);
        notifyPasscodeChanged();
    }

    private void notifyPasscodeChanged() {
        TelravioPreferenceUtils.putBoolean("KNOX_PASSCODE_POLICY_CHANGED", true);
    }

    /**
     * Analyse passcode.
     *
     * @param id      - payload id.
     * @param content -the data which cloud pushed down.
     * @return notify cloud's status.
     */
    @Override
    public JSONObject getSubPayLoadReport(@NonNull String id, @NonNull NSDictionary content) throws JSONException {
        JSONObject payLoad;

        // Any payload id other than the Knox payload id gets the not-recognized report and no
        // per-key results.
        if (!StringUtils.equals(id, "com.telravio.mobile.knox.payload")) {
            payLoad = getNotRecognizedPayloadReport();
        } else {
            payLoad = initializePayloadReport(id);
            JSONObject result;
            // Only the "Passcode" entry is examined. When it is absent, the initialized report is
            // returned without per-key results.
            NSObject cloudValue = content.get("Passcode");
            if (cloudValue != null) {
                if (cloudValue instanceof NSDictionary) {
                    result = getResultPayLoad("Passcode", (NSDictionary) cloudValue);
                } else {
                    // A "Passcode" value that is not a dictionary yields a single NotValid result
                    // for the whole key.
                    result = getFailedJson("NotValid", "Passcode", "Can't read the passcode payLoad");
                }

                JSONObject globalResult = payLoad.getJSONObject("Result");
                merge(globalResult, result);
            }
        }
        return payLoad;
    }

    /**
     * Checks each key in order: recognized, supported, pending, stored in the database, has a
     * status name, and has a failed Knox status. The first check that fails decides the result.
     * For example, "maxFailedAttempts" maps to 5004; if the container is not owned it is reported
     * as Pending, otherwise the status under "knox_passcode_max_attempt" decides Failure or
     * Success.
     */
    private JSONObject getResultPayLoad(String cloudKey, NSDictionary cloudValue) throws JSONException {
        JSONObject result = null;
        JSONObject ret;
        Map<String, Integer> recognizedKey = PasscodeUtils.getRecongizedKey();
        Map<Integer, String> policyKeyToStatusKey = PasscodeUtils.getPolicyKeyStatusMap();
        // Both the stored rows and the status map are read once, before the loop, and reused for
        // every key.
        Map<Integer, String> policiesInDB = getPolicesFromDB();
        Map<String, Integer> knoxStatusMap = getKnoxStatusMap();
        Set<Map.Entry<String, NSObject>> entrySet = cloudValue.entrySet();
        for (Map.Entry<String, NSObject> entry : entrySet) {
            String subCloudKey = entry.getKey();
            Integer clientKey = recognizedKey.get(subCloudKey);
            if (clientKey == null) {
                ret = getFailedJson("NotRecognized", subCloudKey, "Not recognized key");
            } else if (!isSupported(clientKey)) {
                ret = getFailedJson("NotSupported", subCloudKey, "Not supported Key");
            } else if (isPending(clientKey)) {
                ret = getFailedJson("Pending", subCloudKey, "Waiting for user action");
            } else if (policiesInDB.get(clientKey) == null) {
                // A recognized key lands here when no row was saved for it. Examples are an
                // unlicensed device without an earlier value, or 5016 on Knox below 2.0.
                ret = getFailedJson("NotValid", subCloudKey, "Invalid key");
            } else {
                String statusKey = policyKeyToStatusKey.get(clientKey);
                if (statusKey != null) {
                    Integer value = knoxStatusMap.get(statusKey);
                    if (isFailedKnoxPolicy(value)) {
                        ret = getFailedJson("Failure", subCloudKey, "Failed to apply");
                    } else {
                        ret = getJson("Success", subCloudKey);
                    }
                } else {
                    ret = getFailedJson("NotValid", subCloudKey, "Invalid key, Client can't find the Key");
                }
            }
            // result starts as null and merges each key's result in turn, so an empty dictionary
            // returns null.
            result = merge(result, ret);
        }
        return result;
    }

    /**
     * Always true, so the NotSupported branch in getResultPayLoad is never taken.
     */
    public boolean isSupported(int clientKey) {
        //Auto support clientKey
        return true;
    }

    /**
     * While the container is not owned, every recognized key is reported as Pending.
     */
    public boolean isPending(int clientKey) {
        //only Check the Type Container is own.
        //When the container own is claimed. applies the policies.
        return !isContainerOwned();
    }


    /**
     * Reads the type-4 rows fresh on each call.
     */
    Map<Integer, String> getPolicesFromDB() {
        return DBAdapter.getDBInstance().getProfilePolicies(4);
    }

    Map<String, Integer> getKnoxStatusMap() {
        // Status values are read from the "knox_passcode" group, which uses the names in
        // PasscodeUtils.getPolicyKeyStatusMap.
        return DBAdapter.getDBInstance().getKnoxStatuses("knox_passcode");
    }
}

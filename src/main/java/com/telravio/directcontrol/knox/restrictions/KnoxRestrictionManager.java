/*
 * Turns a restriction payload dictionary into rows for profile type 13 in the "profile" table and
 * in the per-app sync sub-value table, and reports per-policy results afterwards. saveProfile
 * reads the values already stored for type 13 before deleteProfile clears them, and addProfile
 * then rebuilds the rows. When Knox is licensed, payload values are written. Otherwise a key is
 * kept only if it was already stored, and it keeps its old value. Most keys are also gated by a
 * KnoxVersionUtil check. checkPolicyResult handles key 5207 itself, and syncKnoxRestrictionPolicy
 * asks the agent service to re-sync when the compliance checker reports violations.
 */
package com.telravio.directcontrol.knox.restrictions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class KnoxRestrictionManager extends
        KnoxProfileTablePolicyController<SimplePolicyObject> {

    private static final String TAG = "KnoxRestrictionManager";

    /**
     * Created on the first getInstance call and reused after that; getInstance has no locking.
     */
    private static KnoxRestrictionManager sInstance = null;

    private KnoxRestrictionManager() {
        super();
    }

    public static KnoxRestrictionManager getInstance() {
        if (sInstance == null) {
            sInstance = new KnoxRestrictionManager();
        }
        return sInstance;
    }

    /**
     * The stored values must be read before deleteProfile removes them, because addProfile falls
     * back to them when Knox is unlicensed. For example, unlicensed with stored {5202:"false"}, a
     * payload with AllowCamera true stores "false". An AllowShareList entry is dropped when 5201
     * was not stored.
     */
    public void saveProfile(NSDictionary policyValues) {
        Map<Integer, String> ProfilesInDB = mDbAdapter
                .getProfilePolicies(13);
        deleteProfile();
        addProfile(policyValues, ProfilesInDB);
    }

    /**
     * Removes every type-13 profile row. It then sets status 1 on all sub-value rows of 5207 and
     * 5208, the same status addLeftOverChangeDataSync gives to pairs the new payload no longer
     * names.
     */
    public void deleteProfile() {

        String where = "profiletype" + "=?";
        String[] args = {
            String.valueOf(13)
        };
        mDbAdapter.delete("profile", where, args);
        markSubValueTableAsDelete(5207);
        markSubValueTableAsDelete(5208);
    }

    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        return KnoxRestrictionUtils.getKnoxProfileMap();
    }

    @Override
    protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String pName) {
        return mDbAdapter
                .getPolicies(13);
    }

    /**
     * Each recognised payload key adds one ContentValues with policyvalue, policykey and
     * profiletype 13. Boolean values are stored as "true"/"false" text, and list-like values as
     * JSON text from PListUtils. All rows go in with one insertPolicyData call at the end. A key
     * missing from the payload, not supported by the running Knox version, or unlicensed without a
     * stored value gets no row.
     */
    private void addProfile(NSDictionary policyDict,
            Map<Integer, String> availablePolicies) {

        ArrayList<ContentValues> policySet = new ArrayList<ContentValues>();
        // Read once and used by every key below, so all keys in one save use the same licensing
        // decision.
        boolean isKnoxLicensed = Entitlement.isKnoxLicensed();

        // add AllowShareList
        NSObject allowShareList = policyDict.objectForKey("AllowShareList");
        ContentValues cv;
        if (allowShareList != null
                && (isKnoxLicensed || availablePolicies
                        .containsKey(5201))) {
            cv = new ContentValues();
            if (isKnoxLicensed) {
                // The cast assumes the payload holds a number or boolean here; any other plist
                // type throws ClassCastException and nothing from this save is inserted.
                boolean value = ((NSNumber) allowShareList).boolValue();
                cv.put("policyvalue", String.valueOf(value));
            }
            else {
                cv.put("policyvalue", availablePolicies.get(5201));
            }
            cv.put("policykey",
                    5201);
            cv.put("profiletype",
                    13);
            policySet.add(cv);
        }
        // add allowCamera
        NSObject allowCamera = policyDict.objectForKey("AllowCamera");
        if (allowCamera != null && (isKnoxLicensed || availablePolicies.containsKey(5202))) {
            cv = new ContentValues();
            if (isKnoxLicensed) {
                boolean value = ((NSNumber) allowCamera).boolValue();
                cv.put("policyvalue", String.valueOf(value));
            }
            else {
                cv.put("policyvalue", availablePolicies.get(5202));
            }
            cv.put("policykey",
                    5202); // create
                           // camera
                           // record
            cv.put("profiletype",
                    13);
            policySet.add(cv);
        }

        // add UseSecureKeypad
        NSObject useSecureKeypad = policyDict.objectForKey("UseSecureKeypad");
        if (useSecureKeypad != null &&  (isKnoxLicensed || availablePolicies.containsKey(5203))) {
            cv = new ContentValues();
            if (isKnoxLicensed) {
                boolean value = ((NSNumber) useSecureKeypad).boolValue();
                cv.put("policyvalue", String.valueOf(value));
            }
            else {
                cv.put("policyvalue", availablePolicies.get(5203));
            }
            cv.put("policykey",
                    5203);
            cv.put("profiletype",
                    13);
            policySet.add(cv);
        }

        // add SetScreenCapture
        NSObject setScreenCapture = policyDict.objectForKey("SetScreenCapture");
        if (setScreenCapture != null) {
            // Screen capture needs Knox 2.0 or later; on older versions the key is skipped even
            // when licensed.
            boolean isKnox2o = KnoxVersionUtil.isKnox20OrPlus();
            if(isKnox2o && (isKnoxLicensed || availablePolicies.containsKey(5204))) {
                cv = new ContentValues();
                if (isKnoxLicensed) {
                    boolean value = ((NSNumber) setScreenCapture).boolValue();
                    cv.put("policyvalue", String.valueOf(value));
                    
                }
                else {
                    cv.put("policyvalue", availablePolicies.get(5204));
                }
                cv.put("policykey",
                        5204);
                cv.put("profiletype",
                        13);
                policySet.add(cv);
            }
        }

        // add AllowMoveFilesToContainer
        NSObject allowMoveFilesToContainer = policyDict
                .objectForKey("AllowMoveFilesToContainer");
        if (allowMoveFilesToContainer != null){
            boolean isKnox2o = KnoxVersionUtil.isKnox20OrPlus();
            if(isKnox2o && (isKnoxLicensed || availablePolicies.containsKey(5205))) {
                cv = new ContentValues();
                if (isKnoxLicensed) {
                    boolean value = ((NSNumber) allowMoveFilesToContainer)
                            .boolValue();
                    cv.put("policyvalue",
                            String.valueOf(value));
                }
                else {
                    cv.put("policyvalue", availablePolicies.get(5205));
                }
                cv.put("policykey",
                        5205);
                cv.put("profiletype",
                        13);
                policySet.add(cv);
            }
        }

        // add AllowMoveFilesToOwner

        NSObject allowMoveFilesToOwner = policyDict
                .objectForKey("AllowMoveFilesToOwner");
        if (allowMoveFilesToOwner != null) {
            boolean isKnox2o = KnoxVersionUtil.isKnox20OrPlus();
            if(isKnox2o && (isKnoxLicensed || availablePolicies.containsKey(5206))) {
                cv = new ContentValues();
                if (isKnoxLicensed) {
                    boolean value = ((NSNumber) allowMoveFilesToOwner)
                            .boolValue();
                    cv.put("policyvalue",
                            String.valueOf(value));
                }
                else {
                    cv.put("policyvalue", availablePolicies.get(5206));
                }
                cv.put("policykey",
                        5206);
                cv.put("profiletype",
                        13);
                policySet.add(cv);
            }
        }

        // add EnableBluetooth
        NSObject enableBluetooth = policyDict.objectForKey("EnableBluetooth");
        if (enableBluetooth != null){
            LogUtil.debug(TAG, "EnableBluetooth received");
            // Bluetooth and NFC use the 2.4-or-later check, despite the variable name.
            boolean isKnox2o = KnoxVersionUtil.isKnox24OrPlus();
            if(isKnox2o && (isKnoxLicensed || availablePolicies.containsKey(5209))) {
                cv = new ContentValues();
                if (isKnoxLicensed) {
                    boolean value = ((NSNumber) enableBluetooth)
                            .boolValue();
                    cv.put("policyvalue",
                            String.valueOf(value));
                }
                else {
                    cv.put("policyvalue", availablePolicies.get(5209));
                }
                cv.put("policykey",
                        5209);
                cv.put("profiletype",
                        13);
                policySet.add(cv);
            }
        }
        
        // add EnableNFC
        NSObject enableNFC = policyDict.objectForKey("EnableNFC");
        if (enableNFC != null) {
            LogUtil.debug(TAG, "EnableNFC received");
            boolean isKnox2o = KnoxVersionUtil.isKnox24OrPlus();
            if (isKnox2o && (isKnoxLicensed || availablePolicies.containsKey(5210))) {
                cv = new ContentValues();
                if (isKnoxLicensed) {
                    boolean value = ((NSNumber) enableNFC)
                          .boolValue();
                    cv.put("policyvalue", String.valueOf(value));
                }
                else {
                    cv.put("policyvalue", availablePolicies.get(5210));
                }
                cv.put("policykey", 5210);
                cv.put("profiletype",
                        13);
                policySet.add(cv);
            }
            
        }
        
        // add SdCardAccessWhiteList
        boolean isKnoxOneTwoOr = KnoxVersionUtil.isKnox22OrPlus();
        NSObject SdCardAccessWhiteList = policyDict.objectForKey("SdCardAccessWhiteList");
        if (SdCardAccessWhiteList != null && isKnoxOneTwoOr && (isKnoxLicensed ||availablePolicies.containsKey(5211))) {
            cv = new ContentValues();
            if (isKnoxLicensed) {
                String array = PListUtils.toJSONPropertyList(SdCardAccessWhiteList);
                LogUtil.debug(TAG, "array: " + array);
                cv.put("policyvalue", array);
            }
            else {
                cv.put("policyvalue", availablePolicies.get(5211));
            }
            cv.put("policykey", 5211);
            cv.put("profiletype", 13);
            policySet.add(cv);
        }
        
        // add AllowChangeDataSync and DisallowChangeDataSync
        getAllowChangeDataSyncProfile(policyDict, policySet);

        // add EnableUSBAccess
        boolean isKnoxTwoFiveOrPlus = KnoxVersionUtil.isKnox25OrPlus();
        NSObject enableUSBAccess = policyDict.objectForKey("EnableUSBAccess");
        // USB access needs Knox 2.5 or later and is stored as JSON text.
        if (enableUSBAccess != null && isKnoxTwoFiveOrPlus && (isKnoxLicensed ||availablePolicies.containsKey(5212))) {
            cv = new ContentValues();
            if (isKnoxLicensed) {
                String array = PListUtils.toJSONPropertyList(enableUSBAccess);
                LogUtil.debug(TAG, "array: " + array);
                cv.put("policyvalue", array);
            }
            else {
                cv.put("policyvalue", availablePolicies.get(5212));
            }
            cv.put("policykey", 5212);
            cv.put("profiletype", 13);
            policySet.add(cv);
        }
        
        // add AllowContactsSharing
        ContentValues value = getAllowContactsSharingContentValues(policyDict, availablePolicies, isKnoxLicensed);
        if (value != null) {
            policySet.add(value);
        }
        
        // add AllowOtherAdminAppInstallation
        NSObject allowOtherAdminAppInstallation = policyDict.objectForKey("AllowOtherAdminAppInstallation");
        // Needs Knox 2.0 or later; the value is stored as JSON text.
        boolean isKnox20Plus = KnoxVersionUtil.isKnox20OrPlus();
        if (allowOtherAdminAppInstallation != null && isKnox20Plus && (isKnoxLicensed ||availablePolicies.containsKey(5214))) {
            cv = new ContentValues();
            if (isKnoxLicensed) {
                String array = PListUtils.toJSONPropertyList(allowOtherAdminAppInstallation);
                LogUtil.debug(TAG, "array: " + array);
                cv.put("policyvalue", array);
            }
            else {
                cv.put("policyvalue", availablePolicies.get(5214));
            }
            cv.put("policykey", 5214);
            cv.put("profiletype", 13);
            policySet.add(cv);
        }
        
        // Rows for every key, including the 5207/5208 parent rows added by
        // getAllowChangeDataSyncProfile, are written in this one call.
        mDbAdapter.insertPolicyData("profile",
                policySet);
    }
    
    
    /**
     * Returns null when the key is absent, when Knox is below 2.7, or when unlicensed with no
     * stored 5213 value. The "isSupported: false" log is also written when the key is simply
     * absent from the payload.
     */
    private ContentValues getAllowContactsSharingContentValues(NSDictionary policyDict, Map<Integer, String> availablePolicies, boolean isKnoxLicensed) {
        ContentValues cv = null;
        NSObject allowContactsSharing = policyDict.objectForKey("AllowContactsSharing");
        if (allowContactsSharing != null  && isPolicySupported(5213)) {
            if (isKnoxLicensed || availablePolicies.containsKey(5213)) {
                cv = new ContentValues();
                if (isKnoxLicensed) {
                    String array = PListUtils.toJSONPropertyList(allowContactsSharing);
                    LogUtil.debug(TAG, "getAllowContactsSharingContentValues->array: " + array);
                    cv.put("policyvalue", array);
                }
                else {
                    cv.put("policyvalue", availablePolicies.get(5213));
                }
                cv.put("policykey", 5213);
                cv.put("profiletype", 13);
            }
        }
        else {
            LogUtil.debug(TAG, "getAllowContactsSharingContentValues->isSupported: false");
        }
        return cv;
    }
    /**
     * Reads AllowChangeDataSync as an array of dictionaries, each with an Allow flag, AppNames and
     * SyncProperty. Entries with Allow true feed key 5207 and the rest feed 5208. Each pair named
     * by the payload gets status 0, and each stored pair not named gets status 1. For example,
     * stored 5207 pairs {a|x, b|x} and one entry Allow true, AppNames [a], SyncProperty x give
     * a|x:0 and b|x:1, plus a 5207 profile row with value 0.
     */
    private void getAllowChangeDataSyncProfile(NSDictionary policyDict,
            List<ContentValues> policySet) {
        
        boolean isKnoxTwoZeroOrPlus = KnoxVersionUtil.isKnox20Plus();
        NSObject allowChangeDataSync = policyDict.objectForKey("AllowChangeDataSync");
        if (allowChangeDataSync != null && isKnoxTwoZeroOrPlus) {
            // Pairs matched by the payload are removed from these maps, so whatever remains
            // afterwards is exactly the set of leftovers.
            Map<String, Integer> allowPolicyInDb = mDbAdapter
                    .getPolicySubValueStatus(5207);
            Map<String, Integer> disallowPolicyInDb = mDbAdapter
                    .getPolicySubValueStatus(5208);
            List<ContentValues> allowPolicies = new ArrayList<ContentValues>();
            List<ContentValues> disallowPolicies = new ArrayList<ContentValues>();
            ContentValues cv;
            boolean hasAllow = false;
            boolean hasDisallow = false;
            // The value must be an NSArray of NSDictionary; any other shape throws
            // ClassCastException.
            NSObject[] array = ((NSArray)allowChangeDataSync).getArray();
            for (NSObject object : array) {
                NSDictionary policy = (NSDictionary)object;
                NSObject allowNSObj = policy.objectForKey("Allow");
                if (allowNSObj != null) {
                    boolean allow = ((NSNumber)allowNSObj).boolValue();
                    if (allow) {
                        getAllowChnageDataContentValue(5207, policy, allowPolicies, allowPolicyInDb);
                        hasAllow = true;
                    }
                    else {
                        getAllowChnageDataContentValue(5208, policy, disallowPolicies, disallowPolicyInDb);
                        hasDisallow = true;
                    }
                    
                }
                else {
                    // An entry without Allow is skipped and counts toward neither side.
                    LogUtil.debug(TAG, "AllowChangeDataSync missing of Allow key");
                }
            }
            // Leftovers are listed only for a side that had at least one payload entry. If the
            // payload has only Allow entries, stored 5208 pairs stay at the status 1 that
            // deleteProfile gave them.
            if (hasAllow) {
                addLeftOverChangeDataSync(5207, allowPolicies, allowPolicyInDb);
            }
            if (hasDisallow) {
                addLeftOverChangeDataSync(5208, disallowPolicies, disallowPolicyInDb);
            }
            // The list can still be empty if every entry on that side lacked AppNames or
            // SyncProperty and nothing was stored. In that case no parent row is added and the
            // sub-value rows are left untouched.
            if (!allowPolicies.isEmpty()) {
                cv = new ContentValues();
                cv.put("profiletype",
                        13);
                cv.put("policykey", 5207);
                cv.put("policyvalue", 0);
                policySet.add(cv);
                // Delete then insert replaces all sub-value rows of 5207 with the merged list.
                mDbAdapter.deletePolicySubValueStatus(5207);
                mDbAdapter.insertPolicySubValueStatus(allowPolicies);
            }
            if (!disallowPolicies.isEmpty()) {
                cv = new ContentValues();
                cv.put("profiletype",
                        13);
                cv.put("policykey", 5208);
                cv.put("policyvalue", 0);
                policySet.add(cv);
                mDbAdapter.deletePolicySubValueStatus(5208);
                mDbAdapter.insertPolicySubValueStatus(disallowPolicies);
            }
        }
        else {
            LogUtil.info(TAG, "AllowChangeDataSync not exist or not support, isKnox2 " + isKnoxTwoZeroOrPlus);
        }
    }

    /**
     * Adds status-0 rows for each app and removes the matched pairs from policyInDb. For example,
     * stored {"a|x", "b|x"} with AppNames [a] and SyncProperty x gives a|x with status 0 and
     * leaves b|x in policyInDb.
     */
    private void getAllowChnageDataContentValue(int policyKey, NSDictionary policy, List<ContentValues> policies, Map<String, Integer> policyInDb){
        NSObject appNameArray = policy.objectForKey("AppNames");
        NSObject syncProperty = policy.objectForKey("SyncProperty");
        if (appNameArray != null && syncProperty != null) {
            NSObject[] appNames = ((NSArray)appNameArray).getArray();
            ContentValues cv;
            for (NSObject obj : appNames) {
                NSString appName =(NSString)obj;
                // Pair keys use the form "app|property" and must match the keys stored in the
                // sub-value table for the match below to work.
                String appNameSyncProperty = appName.toString() + "|" + syncProperty.toString();
                if (policyInDb.containsKey(appNameSyncProperty)) {
                    policyInDb.remove(appNameSyncProperty);
                }
                // A repeated app name, or the same pair in two entries, gives a repeated row;
                // nothing removes duplicates here.
                cv = new ContentValues();
                cv.put("policykey", policyKey);
                cv.put("policy_subvalue", appName.toString() + "|" + syncProperty.toString());
                cv.put("policy_subvalue_status", 0);
                policies.add(cv);
            }
        }
        else {
            LogUtil.debug(TAG, "AllowChangeDataSync missing of either AppNames or SyncProperty key");
        }
    }

    /**
     * Adds status-1 rows for stored pairs that no entry of the payload named.
     */
    private void addLeftOverChangeDataSync(int policyKey, List<ContentValues> policies, Map<String, Integer> policyInDb) {
        // entries left over from the database are marked for deletion
        Set<String> changeDataSync = policyInDb.keySet();
        ContentValues cv;
        for (String value : changeDataSync) {
            cv = new ContentValues();
            cv.put("policykey", policyKey);
            cv.put("policy_subvalue", value);
            cv.put("policy_subvalue_status", 1);
            policies.add(cv);
        }
    }

    /**
     * Sets status 1 on every sub-value row with this policy key, whichever pair it holds, and logs
     * how many rows changed.
     */
    private void markSubValueTableAsDelete(int policyKey) {
        ContentValues cv = new ContentValues();
        cv.put("policy_subvalue_status", 1);
        String WHERE = "policykey" + "=?";
        String[] whereArg = {
            Integer.toString(policyKey)
        };
        long result = mDbAdapter.update("policy_subValue_table", cv, WHERE,
                whereArg);
        LogUtil.debug(TAG, "Number of item updated: " + result);
    }

    /**
     * Keys not listed in the switch, such as 5201 to 5203 and 5208, are reported as supported on
     * any version. For example, 5213 on a device below Knox 2.7 gives false.
     */
    @Override
    protected boolean isPolicySupported(int key) {
        boolean isSupported = true;

        // for Knox1o, EnableBluetooth, EnableNFC, SdCardAccessWhiteList is not supported
        switch (key)
        {
            case 5204:
            case 5205:
            case 5206:
            case 5207:
                isSupported = KnoxVersionUtil.isKnox20OrPlus();
                break;
            case 5209:
            case 5210:
                isSupported  = KnoxVersionUtil.isKnox24OrPlus();
                break;
            case 5211:
                isSupported = KnoxVersionUtil.isKnox22OrPlus();
                break;
            case 5212:
                isSupported = KnoxVersionUtil.isKnox25OrPlus();
                break;
            case 5213:
                isSupported = KnoxVersionUtil.isKnox27OrPlus();
                break;
            case 5214:
                isSupported = KnoxVersionUtil.isKnox20OrPlus();
                break;
        }


        return isSupported;
    }
    
    /**
     * Key 5207 is judged here by combining the status of both sync lists; every other key goes to
     * the parent class. With the container owned and the allow list non-empty, a failed 5207
     * status gives "Failure" even if the disallow side succeeded. If both stored lists are empty,
     * the result is "Success". If the profile has no status key for 5207 or 5208, the result is
     * "NotValid". If the container is not owned yet, the result is "Pending".
     */
    @SuppressWarnings("unchecked")
    @Override
    @NonNull protected JSONObject checkPolicyResult(int key, String policyVal, @NonNull SimplePolicyObject dbValue, @NonNull Map<String, Integer> statusMap, @NonNull KnoxPolicyProfile knoxPolicyProfile) throws JSONException {
        JSONObject jsonResult;
        if (key == 5207) {
            if (isContainerOwned()) {
                String statusKey = knoxPolicyProfile.getPolicyKeyToStatusKeyMap().get(5207);
                String disallowStatusKey =  knoxPolicyProfile.getPolicyKeyToStatusKeyMap().get(5208);
                if (statusKey != null && disallowStatusKey != null) {
                    boolean isFailed = false;
                    List<String> allowAppNames = mDbAdapter.getPolicySubValue(5207);
                    List<String> disallowAppNames = mDbAdapter.getPolicySubValue(5208);
                    if (!allowAppNames.isEmpty()) {
                        isFailed = isFailedKnoxPolicy(statusMap.get(statusKey));
                    }
                    if (!disallowAppNames.isEmpty()) {
                        // OR-assign so that a failure on either list makes the whole result fail.
                        isFailed |= isFailedKnoxPolicy(statusMap.get(disallowStatusKey));
                    }
                    if (isFailed) {
                        jsonResult = getFailedJson("Failure", policyVal, "Failed to apply");
                    }
                    else {
                        jsonResult = getJson("Success", policyVal);
                    }
                }
                else {
                    jsonResult = getFailedJson("NotValid",  policyVal, "Format incorrect");
                }
            }
            else {
                jsonResult = getFailedJson("Pending", policyVal, "Pending as container not yet created");
            }
        }
        else {
            jsonResult = super.checkPolicyResult(key, policyVal, dbValue, statusMap, knoxPolicyProfile);
        }
        return jsonResult;
    }

    /**
     * Does nothing unless the compliance checker reports at least one violation. The preference
     * flag is set before the service lookup, so it stays true even when no agent service is
     * available.
     */
    public void syncKnoxRestrictionPolicy() {
        int count = PolicyCompliantChecker.checkKnoxDeviceRestrictionPolicyNonCompliance();
        if (count > 0) {
            Context appContext = TelravioApplication.getAppInstance();
            TelravioPreferenceUtils.putBoolean("KNOX_RESTRICTION_POLICY_CHANGED", true);
    
            try {
                IKnoxAgentService agentService = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (agentService != null) {
                    LogUtil.debug(TAG, "syncKnoxRestrictionPolicy");
                    // The group-policy broadcast is sent only after this call returns; a
                    // RemoteException skips the broadcast and is only logged.
                    agentService
                            .syncKnoxPolicy(103);
                    LocalBroadcastManager.getInstance(appContext)
                            .sendBroadcast(
                                    new Intent("ACTION_GROUP_POLICY_UPDATE")
                                            .putExtra("content type",
                                                    103));
                }
            } catch (RemoteException re) {
                LogUtil.debug(TAG, re);
            }
        }
    }
}

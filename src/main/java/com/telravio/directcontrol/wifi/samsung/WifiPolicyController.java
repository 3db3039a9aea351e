/*
 * Turns a Wi-Fi restriction profile into stored per-policy rows, pushes those rows to the device
 * through a WifiPolicyManager, and reports how many were applied. savePolicy flattens each payload
 * dictionary into string-valued SimplePolicyObject entries via getWifiPolicies. It merges them
 * with the rows already in the WIFI_POLICY_PROFILE_SAFE table, resetting device settings for keys
 * that were dropped or changed, and rewrites the table. loadPolicy later reads the rows, marks
 * which ones the device version supports, applies each supported row not yet marked applied, and
 * stores the outcome. checkPolicyCompliance counts rows still unapplied into fields that
 * doesPolicyExist and getNonCompliantPolicyNumber return, so it must run before those getters.
 */
package com.telravio.directcontrol.wifi.samsung;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.WifiControlInfoSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.DBConstants;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.PolicyKeyConstants;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiPolicyController extends AbstractProfileTableController {
    private static final String TAG = "wifiPolicyController";

    public static final int POLICY_CONFIURE_SUCESS = 1;
    public static final int POLICY_CONFIURE_FAILED = 2;
    public static final int POLICY_NOT_SUPPORT = 0;


    /**
     * True after checkPolicyCompliance finds at least one stored row on a SAFE device; false
     * otherwise, and false until that method first runs.
     */
    private boolean mDoesPolicyExist;
    /**
     * Count, from the last checkPolicyCompliance, of rows that are supported but not applied; 0
     * until that method runs.
     */
    private int mNonCompliantPolicyNumber;

    /**
     * Builds one row per supported policy key present in the payload. Each row is keyed by the
     * integer from getSupportedWifiPolicies and holds the payload value as text. Supported keys
     * absent from the payload produce no row, and payload keys missing from the supported map are
     * ignored.
     */
    private List<SimplePolicyObject> getWifiPolicies(NSDictionary payload) {
        LogUtil.debug(TAG, "getWifiPolicies-begin");
        List<SimplePolicyObject> wifiPolicyList = new ArrayList<SimplePolicyObject>();
        Map<Integer, String> policyMap = WifiPolicyManagerUltility.getSupportedWifiPolicies();
        StringBuilder value = new StringBuilder();
        for (Map.Entry<Integer, String> entry : policyMap.entrySet()) {
            if (payload.objectForKey(entry.getValue()) != null) {
                NSObject obj = payload.objectForKey(entry.getValue());
                // The builder is shared across iterations, so it is cleared before each key; a key
                // whose id matches no case below is stored with this cleared text.
                value.setLength(0);
                switch (entry.getKey()) {
                    // List-valued keys must hold an NSArray of NSString, otherwise the casts throw
                    // ClassCastException out of savePolicy. Elements are joined with commas, e.g.
                    // ["Home", "Lab"] becomes "Home,Lab", which convertStringToArray later splits
                    // back into a list.
                    case PolicyKeyConstants.WIFIPOLICYSAFE_BLOCKED_NETWORK:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_WIFI_SSIDS_TO_WHITE_LIST:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_WIFI_SSIDS_TO_BLACK_LIST:
                        if (obj != null) {
                            NSObject[] arrays = ((NSArray) obj).getArray();
                            for (NSObject e : arrays) {
                                if (value.length() > 0) {
                                    value.append(",");
                                }
                                value.append(((NSString) e).toString());
                            }
                        }
                        break;
                    // Scalar booleans and integers are stored via toString; loadPolicy parses them
                    // back with Boolean.valueOf or Integer.valueOf.
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_USER_POLICY_CHANGES:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_PROMPT_CREDENTIALS_ENABLED:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_MINIMUMR_EQUIRED_SECURITY:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_TLS_CERTIFICATE_SECURITY_LEVEL:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_PASSWORD_HIDDEN:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_WIFI_AP_SETTING_USER_MODIFICATION:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_WIFI_STATE_CHANGE:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_OPEN_WIFI_AP:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_AUTOMATIC_CONNECTION_TO_WIFI:
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_USER_PROFILES:
                        if (obj != null) {
                            value.append(obj.toString());
                        }
                        break;
                    // The AP dictionary is stored as JSON text from which loadPolicy reads the
                    // SSID, SecurityType and Password fields. The new builder assigned here is
                    // cleared in turn by the next iteration.
                    case PolicyKeyConstants.WIFIPOLICYSAFE_SET_WIFI_AP_SETTING:
                        if (obj != null) {
                            NSDictionary dict = (NSDictionary) obj;
                            // the dictionary holds the AP password, so only its size is logged
                            LogUtil.debug(TAG, "payload.toJSONPropertyList() entries=" + dict.count());
                            value = new StringBuilder(PListUtils.toJSONPropertyList(dict));
                        }
                        break;
                    default:
                        break;
                }

                // Every row is tagged with the Wi-Fi SAFE profile table id, which is how
                // doSavePolicy and the database queries select these rows.
                SimplePolicyObject simplePolicyObject = new SimplePolicyObject(entry.getKey(), PolicyKeyConstants.WIFI_POLICY_PROFILE_SAFE, value.toString(), false, true);
                wifiPolicyList.add(simplePolicyObject);
                LogUtil.debug(TAG, "simplePolicyObject: " + simplePolicyObject.toString());
            }
        }
        LogUtil.debug(TAG, "getWifiPolicies-end");
        return wifiPolicyList;
    }

    /**
     * Returns false without reading the dictionary when the SAFE licence check fails. Otherwise
     * profileDict must hold a "content" NSArray whose elements are NSDictionary payloads; a
     * missing key throws NullPointerException. It returns true once every payload is processed,
     * since doSavePolicy reports no per-payload outcome.
     */
    @Override
    public boolean savePolicy(NSDictionary profileDict) {
        boolean ret = false;
        if (!isSafeLicensed()) {
            LogUtil.info(TAG, "the safe entitlment is false");
            ret = false;
        } else {
            LogUtil.debug(TAG, "saveWifiPolicies-begin");
            NSArray contentArray = (NSArray) profileDict.objectForKey("content");
            NSObject[] payloadContents = contentArray.getArray();
            LogUtil.info(TAG, "the content has number of values: " + payloadContents.length);

            // Each payload runs a full merge against the table as left by the previous iteration.
            for (NSObject payloadContent : payloadContents) {
                doSavePolicy((NSDictionary) payloadContent);
            }
            LogUtil.debug(TAG, "saveWifiPolicies-end");
            ret = true;
        }
        return ret;
    }

    /**
     * Merges one payload into the stored rows. Rows whose key is gone are reset on the device and
     * dropped. Rows whose value changed are reset and updated in place by syncObject and marked
     * unapplied, so the next loadPolicy pushes them. Keys new to the table are appended without
     * touching the device here.
     */
    private void doSavePolicy(NSDictionary payloadContent) {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> safeListInDB = dbAdapter.getProfilePoliciesSAFE(PolicyKeyConstants.WIFI_POLICY_PROFILE_SAFE);
        List<SimplePolicyObject> safeListNew = getWifiPolicies(payloadContent);
        // syncObject removes each matched entry from safeListNew, so after this loop safeListNew
        // holds only keys not yet in the table.
        for (Iterator<SimplePolicyObject> iterator = safeListInDB.iterator(); iterator.hasNext(); ) {
            SimplePolicyObject objectInDB = iterator.next();
            boolean existInPayload = syncObject(objectInDB, safeListNew);
            if (!existInPayload) {
                iterator.remove();
                resetWifiSAFEPolicy(objectInDB);
            }
        }
        safeListInDB.addAll(safeListNew);
        // The table is cleared before the merged list is inserted, so it ends up holding exactly
        // the merged set with no leftover rows for this profile.
        dbAdapter.deleteProfilePoliciesInDB(PolicyKeyConstants.WIFI_POLICY_PROFILE_SAFE);
        dbAdapter.insertPolicyData2(DBConstants.PROFILE_TABLE, safeListInDB);
    }

    /**
     * Returns without reading the table when the factory gives no manager. Only rows that are
     * supported and not yet applied are pushed. A row whose call failed therefore stays eligible
     * and is retried on the next call, while an applied row is not sent again until syncObject
     * clears its flag.
     */
    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "loadWifiPolicies-begin");
        WifiPolicyManager wifiManager = WifiPolicyManagerFactory.getWifiManager();
        if (wifiManager == null) {
            LogUtil.debug(TAG, "wifiManager is null, probably it is a non-SAFE, return...");
            return;
        }
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(PolicyKeyConstants.WIFI_POLICY_PROFILE_SAFE);

        // Must run before the loop. It recomputes the supported flag from the device version and
        // clears the applied flag of unsupported rows, and the condition below relies on both.
        checkPolicyForSupport(objectArray);
        Iterator<SimplePolicyObject> iterator = objectArray.iterator();
        while (iterator.hasNext()) {
            SimplePolicyObject object = iterator.next();
            LogUtil.debug(TAG, "object: " + object.toString());
            if ((!object.mPolicySetResult) && (object.mPolicySupported)) {
                switch (object.mPolicyName) {
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_USER_POLICY_CHANGES:
                        // Boolean.valueOf is true only for "true" in any letter case; any other
                        // stored text applies false.
                        Boolean result = wifiManager.setAllowUserPolicyChanges(Boolean.valueOf(object.mPolicyValue));
                        object.mPolicySetResult = result;
                        break;
                    case PolicyKeyConstants.WIFIPOLICYSAFE_PROMPT_CREDENTIALS_ENABLED:
                        object.mPolicySetResult = wifiManager.setPromptCredentialsEnabled(Boolean.valueOf(object.mPolicyValue));
                        break;
                    case PolicyKeyConstants.WIFIPOLICYSAFE_MINIMUMR_EQUIRED_SECURITY:
                        // Integer.valueOf throws NumberFormatException for non-numeric text; it is
                        // not caught here, so the write-back at the end of the method is skipped.
                        object.mPolicySetResult = wifiManager.setMinimumRequiredSecurity(Integer.valueOf(object.mPolicyValue));
                        break;
                    case PolicyKeyConstants.WIFIPOLICYSAFE_TLS_CERTIFICATE_SECURITY_LEVEL:
                        object.mPolicySetResult = wifiManager.setTlsCertificateSecurityLevel(Integer.valueOf(object.mPolicyValue));
                        break;
                    case PolicyKeyConstants.WIFIPOLICYSAFE_BLOCKED_NETWORK: {
                        // Every SSID in the list is attempted even after a failure, and the row
                        // counts as applied only if all calls succeed. For example, "A,B" with A
                        // accepted and B refused gives false.
                        List<String> ssidlist = convertStringToArray(object.mPolicyValue);
                        Boolean bool = true;
                        object.mPolicySetResult = true;
                        for (String blockSSID : ssidlist) {
                            bool = wifiManager.addBlockedNetwork(blockSSID);
                            object.mPolicySetResult &= bool;
                        }
                        break;
                    }
                    case PolicyKeyConstants.WIFIPOLICYSAFE_PASSWORD_HIDDEN: {
                        // For Samsung, false means hide, true means not hide.
                        // PasswordHidden true, password will show. false,
                        // password will be hidden
                        LogUtil.debug(TAG,"setPasswordHidden="+object.mPolicyValue);
                        object.mPolicySetResult = wifiManager.setPasswordHidden(!Boolean.valueOf(object.mPolicyValue));
                        break;
                    }
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_WIFI_AP_SETTING_USER_MODIFICATION:
                        object.mPolicySetResult = wifiManager.allowWifiApSettingUserModification(Boolean.valueOf(object.mPolicyValue));
                        break;
                    //#Wifi Security Restriction policy
                    case PolicyKeyConstants.WIFIPOLICYSAFE_WIFI_SSIDS_TO_WHITE_LIST: {
                        List<String> ssidlist = convertStringToArray(object.mPolicyValue);
                        // Only the list call decides the row's result; activating the SSID
                        // restriction is just logged, so a failed activation still leaves the row
                        // marked applied.
                        object.mPolicySetResult = wifiManager.addWifiSsidsToWhiteList(ssidlist);
                        boolean result1 = wifiManager.activateWifiSsidRestriction(true);
                        LogUtil.debug(TAG, "activateWifiSsidRestriction: " + result1);
                        break;
                    }
                    case PolicyKeyConstants.WIFIPOLICYSAFE_WIFI_SSIDS_TO_BLACK_LIST:
                        List<String> ssidlist = convertStringToArray(object.mPolicyValue);
                        object.mPolicySetResult = wifiManager.addWifiSsidsToBlackList(ssidlist);
                        LogUtil.debug(TAG, "addWifiSsidsToBlackList: " + object.mPolicySetResult);
                        // As with the white list, the activation result is only logged.
                        boolean result1 = wifiManager.activateWifiSsidRestriction(true);
                        LogUtil.debug(TAG, "activateWifiSsidRestriction: " + result1);
                        break;
                    //#Wifi Restriction
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_WIFI_STATE_CHANGE:
                        object.mPolicySetResult = wifiManager.setWifiStateChangeAllowed(Boolean.valueOf(object.mPolicyValue));
                        break;
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_OPEN_WIFI_AP:
                        object.mPolicySetResult = wifiManager.allowOpenWifiAp(Boolean.valueOf(object.mPolicyValue));
                        break;
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_AUTOMATIC_CONNECTION_TO_WIFI:
                        object.mPolicySetResult = wifiManager.setAutomaticConnectionToWifi(Boolean.valueOf(object.mPolicyValue));
                        break;
                    case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_USER_PROFILES:
                        object.mPolicySetResult = wifiManager.setAllowUserProfiles(Boolean.valueOf(object.mPolicyValue));
                        break;
                    case PolicyKeyConstants.WIFIPOLICYSAFE_SET_WIFI_AP_SETTING: {
                        try {
                            // The values come from the JSON written by getWifiPolicies. getString
                            // throws JSONException when SSID or SecurityType is missing; the
                            // exception is logged and the row stays unapplied for the next load. A
                            // missing Password is passed on as null.
                            JSONObject jobj = new JSONObject(object.mPolicyValue);
                            LogUtil.debug(TAG, "JSONObject=" + jobj.length());
                            String ssid = jobj.getString(WifiPolicyConstants.SSID);
                            String securityType = jobj.getString(WifiPolicyConstants.SECURITY_TYPE);
                            String pwd = jobj.optString(WifiPolicyConstants.PASSWORD, null);
                            if ((ssid != null) && (securityType != null)) {
                                object.mPolicySetResult = wifiManager.setWifiApSetting(ssid, securityType, pwd);
                            }
                        } catch (JSONException e) {
                            LogUtil.debug(TAG, e.getMessage());
                        }
                        break;
                    }

                    default:
                        LogUtil.debug(TAG, "policy not found, policy=" + object.mPolicyName + ", value="
                                        + object.mPolicyValue);
                        break;
                }
            }
        }
        // Writes the rows back so the applied and supported flags computed above are kept for
        // checkPolicyCompliance and the next load.
        dbAdapter.insertPolicyData2(DBConstants.PROFILE_TABLE, objectArray);
        LogUtil.debug(TAG, "loadWifiPolicies-begin");
    }

    /**
     * Reset individual Wifi policy for SAFE device
     */
    private void resetWifiSAFEPolicy(SimplePolicyObject object) {
        // Reverts one row's device setting to a permissive default: allow flags become true,
        // security levels become 0, and the row's listed SSIDs are removed from the block, white
        // or black lists. Rows marked unsupported are skipped, and nothing happens without a
        // manager. The call results are not recorded anywhere.
        WifiPolicyManager wifiManager = WifiPolicyManagerFactory.getWifiManager();
        if (wifiManager == null) {
            LogUtil.debug(TAG, "wifiManager is null, probably it is a non-SAFE, return...");
            return;
        }
        if ((object.mPolicySupported)) {
            switch (object.mPolicyName) {
                case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_USER_POLICY_CHANGES:
                    wifiManager.setAllowUserPolicyChanges(true);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_PROMPT_CREDENTIALS_ENABLED:
                    wifiManager.setPromptCredentialsEnabled(true);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_MINIMUMR_EQUIRED_SECURITY:
                    wifiManager.setMinimumRequiredSecurity(0);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_TLS_CERTIFICATE_SECURITY_LEVEL:
                    wifiManager.setTlsCertificateSecurityLevel(0);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_BLOCKED_NETWORK: {
                    List<String> ssidlist = convertStringToArray(object.mPolicyValue);
                    for (String blockSSID : ssidlist) {
                        wifiManager.removeBlockedNetwork(blockSSID);
                    }
                    break;
                }
                case PolicyKeyConstants.WIFIPOLICYSAFE_PASSWORD_HIDDEN: {
                    // For Samsung, false means hide, true means not hide.
                    // PasswordHidden true, password will show. false,
                    // password will be hidden
                    wifiManager.setPasswordHidden(false);
                    break;
                }
                case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_WIFI_AP_SETTING_USER_MODIFICATION:
                    wifiManager.allowWifiApSettingUserModification(true);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_WIFI_SSIDS_TO_WHITE_LIST: {
                    List<String> whiltelist = convertStringToArray(object.mPolicyValue);
                    wifiManager.removeWifiSsidsFromWhiteList(whiltelist);
                    break;
                }
                case PolicyKeyConstants.WIFIPOLICYSAFE_WIFI_SSIDS_TO_BLACK_LIST:
                    List<String> blackList = convertStringToArray(object.mPolicyValue);
                    wifiManager.removeWifiSsidsFromBlackList(blackList);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_WIFI_STATE_CHANGE:
                    wifiManager.setWifiStateChangeAllowed(true);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_OPEN_WIFI_AP:
                    wifiManager.allowOpenWifiAp(true);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_AUTOMATIC_CONNECTION_TO_WIFI:
                    wifiManager.setAutomaticConnectionToWifi(true);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_USER_PROFILES:
                    wifiManager.setAllowUserProfiles(true);
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_SET_WIFI_AP_SETTING: {
                    try {
                        JSONObject jobj = new JSONObject(object.mPolicyValue);
                        LogUtil.debug(TAG, "JSONObject()" + jobj.length());
                        jobj.getString(WifiPolicyConstants.SSID);
                        jobj.getString(WifiPolicyConstants.SECURITY_TYPE);
                        jobj.optString(WifiPolicyConstants.PASSWORD, null);
                    } catch (JSONException e) {
                        LogUtil.debug(TAG, e.getMessage());
                    }
                    break;
                }

                default:
                    LogUtil.debug(TAG, "policy not found, policy=" + object.mPolicyName + ", value="
                                    + object.mPolicyValue);
                    break;
            }
        }
    }

    /**
     * Acts only on a SAFE device. It reverts every supported stored row on the device, then
     * deletes the profile's rows from the table. On other devices the table is left as it is.
     */
    @Override
    public void resetPolicy(String id) {
        LogUtil.debug(TAG, "resetWifiSAFEPolicy-begin");
        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(PolicyKeyConstants.WIFI_POLICY_PROFILE_SAFE);
            Iterator<SimplePolicyObject> iterator = objectArray.iterator();
            while (iterator.hasNext()) {
                SimplePolicyObject object = iterator.next();
                LogUtil.debug(TAG, "object: " + object.toString());
                if (object.mPolicySupported) {
                    resetWifiSAFEPolicy(object);
                }
            }
            dbAdapter.deleteProfilePoliciesInDB(PolicyKeyConstants.WIFI_POLICY_PROFILE_SAFE);
        }
        LogUtil.debug(TAG, "resetWifiSAFEPolicy-end");
    }

    @Override
    public void resetAll() {
        // Delegates to resetPolicy, which reverts and clears the Wi-Fi SAFE table.
        resetPolicy("com.telravio.mobile.wifi.safe");
    }

    /**
     * convert the policy value to java String array
     */
    private List<String> convertStringToArray(String str) {
        // Splits stored list text on commas, e.g. "Home,Lab" gives ["Home", "Lab"]. String.split
        // drops trailing empty pieces, and a null value throws NullPointerException. The
        // Arrays.asList result is fixed-size, so callers can read it but not add or remove items.
        LogUtil.debug(TAG, "convertToStringArray--->Begin,  str=" + str);
        String[] arr = str.split(",");
        LogUtil.debug(TAG, "arr" + arr);
        List<String> array = Arrays.asList(arr);
        LogUtil.debug(TAG, "array" + array);
        LogUtil.debug(TAG, "convertToStringArray--->End");

        return array;
    }

    /**
     * Check if some API doesn't support on some KNOX version
     */
    private void checkPolicyForSupport(List<SimplePolicyObject> objectArray) {
        // The TLS certificate level row is marked supported only when isKnox25Less holds. Open AP
        // and automatic connection rows are supported only when isKnox10OrPlus holds. Every other
        // row keeps its stored flag. The flag is recomputed on each load, so a change of device
        // version can make a row eligible again.
        LogUtil.debug(TAG, "checkPolicyForSupport-begin");
        for (SimplePolicyObject object : objectArray) {
            switch (object.mPolicyName) {
                case PolicyKeyConstants.WIFIPOLICYSAFE_TLS_CERTIFICATE_SECURITY_LEVEL:
                    object.mPolicySupported = KnoxVersionUtil.isKnox25Less();
                    break;
                case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_OPEN_WIFI_AP:
                case PolicyKeyConstants.WIFIPOLICYSAFE_ALLOW_AUTOMATIC_CONNECTION_TO_WIFI:
                    object.mPolicySupported = KnoxVersionUtil.isKnox10OrPlus();
                    break;
                default:
                    break;
            }
            // Unsupported rows are forced to unapplied, and checkPolicyCompliance skips them, so
            // they are neither counted as non-compliant nor pushed.
            if (!object.mPolicySupported) {
                //If the policy doesn't support, we assume it's not license
                // issue
                object.mPolicySetResult = false;
            }
        }
        LogUtil.debug(TAG, "checkPolicyForSupport-end");
    }

    /**
     * Returns whether the stored key is in the new payload. On a value change, the old device
     * setting is reset before the new value is adopted and marked unapplied. Values are compared
     * exactly, so a change of letter case counts as a change and is reapplied.
     */
    private boolean syncObject(SimplePolicyObject objectInDB, List<SimplePolicyObject> objectArrayNew) {
        // Matching is by policy id, and resetWifiSAFEPolicy runs with the old value, so for
        // example the old SSIDs are removed before the new list replaces them. The loop breaks
        // right after removing the match from objectArrayNew. This keeps the for-each iterator
        // from advancing over a modified list and failing with ConcurrentModificationException.
        boolean find = false;
        for (SimplePolicyObject objectNew : objectArrayNew) {
            if (objectNew.mPolicyName == objectInDB.mPolicyName) {
                if (!objectNew.mPolicyValue.equals(objectInDB.mPolicyValue)) {
                    resetWifiSAFEPolicy(objectInDB);
                    objectInDB.mPolicyValue = objectNew.mPolicyValue;
                    objectInDB.mPolicySetResult = false;
                }
                objectArrayNew.remove(objectNew);
                find = true;
                break;
            }
        }
        return find;
    }

    @Override
    protected int getDbProfileTable() {
        return PolicyKeyConstants.WIFI_POLICY_PROFILE_SAFE;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
        // Returns whatever WifiPolicyManagerUltility's static table holds for the given policy id.
        return WifiPolicyManagerUltility.mRecognizedPolicyKeys.get(policyId);
    }

    @Override
    public JSONObject getProfileToReport(final NSObject profile, final String timestamp) throws JSONException {
        return doGetProfileReport(profile, timestamp);
    }

    /**
     * Recomputes both fields from the table; on a non-SAFE device or with an empty table they stay
     * false and 0. A row counts as non-compliant only when it is supported and not applied. For
     * example, rows (applied), (unsupported) and (supported, unapplied) give a count of 1.
     */
    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkPolicyCompliance-begin");
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(PolicyKeyConstants.WIFI_POLICY_PROFILE_SAFE);
            if (objectArray.size() > 0) {
                mDoesPolicyExist = true;
                for (SimplePolicyObject object : objectArray) {
                    if ((object.mPolicySetResult) || (!object.mPolicySupported))
                        continue;
                    mNonCompliantPolicyNumber++;
                }
            }
        }
        LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }

    /**
     * Reflects only the last checkPolicyCompliance call; nothing is recomputed here.
     */
    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    /**
     * Also set only by checkPolicyCompliance, so call that first for a current count.
     */
    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }

    /**
     * Returns the entry list of the first item whose admin package equals this app's package,
     * ignoring letter case, and hands back that list itself, not a copy. A null input or no match
     * gives a new empty list.
     */
    private List<String> getSSIDList(List<WifiControlInfoSAFE> wifiList) {
        List<String> ssidList = new ArrayList<>();
        if (wifiList != null) {
            String currentPackage = TelravioApplication.getAppInstance().getPackageName();
            for (WifiControlInfoSAFE wifi : wifiList) {
                if (currentPackage.equalsIgnoreCase(wifi.mAdminPackageName)) {
                    ssidList = wifi.mEntries;
                    break;
                }
            }
        }
        return ssidList;
    }
}

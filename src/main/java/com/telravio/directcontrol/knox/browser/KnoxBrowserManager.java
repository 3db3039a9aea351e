/*
 * Stores the Knox browser profile in the profile table under profile type 5, one row per
 * recognized setting, with policy keys 5101 to 5106. handleKnoxBrowserProfile reads the existing
 * rows, deletes them, then walks each dictionary in the payload's content array and builds new
 * rows. When Entitlement reports a Knox license, values come from the payload booleans; otherwise
 * a setting is kept only if it was already stored, and its old value is reused. Both handling and
 * removal end by setting the KNOX_BROWSER_POLICY_CHANGED preference to true. The base controller
 * gets the payload description from KnoxBrowserUtils.
 */
package com.telravio.directcontrol.knox.browser;

import android.content.ContentValues;
import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public  final class KnoxBrowserManager extends KnoxProfileTablePolicyController<SimplePolicyObject> {
    private final String TAG = "KnoxBrowserManager";
    /**
     * Created on the first getInstance call; the public constructor also lets callers create
     * separate instances.
     */
    private static KnoxBrowserManager sInstance;

    /**
     * Does no setup of its own; unlike the billing manager, nothing is loaded or broadcast at
     * construction.
     */
    public KnoxBrowserManager() {
    }

    /**
     * Get the instance of this class
     * @return Instance of this class
     */
    public static KnoxBrowserManager getInstance() {
        if (sInstance == null) {
            sInstance = new KnoxBrowserManager();
        }
        return sInstance;
    }

    /**
     * Expects an NSArray under content whose items are dictionaries with a type string. A missing
     * content entry fails before the delete, but a bad item fails inside the loop, after the old
     * rows are gone and before any new ones are inserted.
     */
    public void handleKnoxBrowserProfile(NSDictionary payLoadDic, Context mContext) {
        LogUtil.debug(TAG, "handleKnoxBrowserProfile-start");
        NSArray contentArray = (NSArray) payLoadDic.objectForKey("content");
        NSObject[] contentData = contentArray.getArray();
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        // Old values must be read before the delete below, because the unlicensed path can only
        // carry forward settings that were already stored.
        HashMap<Integer, String> policiesMap = dbAdapter.getProfilePolicies(5);
        ContentValues values;
        // Decides each value's source for the whole call: the payload when licensed, the stored
        // map otherwise.
        boolean isKnoxPlanB = Entitlement.isKnoxLicensed();

        //Delete the old profile to DB
        dbAdapter.delete("profile",
                "profiletype=?",
                new String[] {String.valueOf(5)});
        // Rows from all content items collect in this one list; if two items carry the same
        // setting, both rows are added.
        ArrayList<ContentValues> knoxBrowserPolicyList = new ArrayList<ContentValues>();
        //save profile
        for (NSObject eachValue : contentData) {
            NSDictionary insideProfileDict = (NSDictionary) eachValue;
            NSString knoxPayloadType = (NSString) insideProfileDict.objectForKey("type");
            StringBuilder logMsg = new StringBuilder();
            // The type is only logged; rows come from whichever setting keys an item contains,
            // whatever its type.
            logMsg.append("payloadID: ").append(knoxPayloadType.toString());
            LogUtil.debug(TAG, logMsg.toString());

            //JS
            if (insideProfileDict.objectForKey("SetJavaScriptSetting") !=null) {
                // Example: when licensed, SetJavaScriptSetting true stores policyvalue "true".
                // When unlicensed, a missing 5101 row skips the setting, and a stored "false"
                // keeps "false" even if the payload says true.
                if(isKnoxPlanB || policiesMap.containsKey(5101)) {
                    values = new ContentValues();
                    values.put("policykey", 5101);
                    String rawVal = insideProfileDict.objectForKey("SetJavaScriptSetting").toString();
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("rawVal:").append(rawVal);
                    LogUtil.debug(TAG, logBuilder.toString());
                    if (isKnoxPlanB) {
                        // The cast requires an NSNumber; its boolean is stored as the text true or
                        // false.
                        values.put("policyvalue", String.valueOf(((NSNumber)insideProfileDict.objectForKey("SetJavaScriptSetting")).boolValue()));
                    } else {
                        values.put("policyvalue", policiesMap.get(5101));
                    }
                    values.put("profiletype", 5);
                    knoxBrowserPolicyList.add(values);
                }
            }

            //AutoFill
            if (insideProfileDict.objectForKey("SetAutoFillSetting") !=null) {
                // Same licensed-or-stored rule as the JavaScript block, here for key 5102.
                if(isKnoxPlanB|| policiesMap.containsKey(5102)) {
                    values =  new ContentValues();
                    values.put("policykey", 5102);
                    String rawVal = insideProfileDict.objectForKey("SetAutoFillSetting").toString();
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("rawVal:").append(rawVal);
                    LogUtil.debug(TAG, logBuilder.toString());
                    if (isKnoxPlanB) {
                        values.put("policyvalue", String.valueOf(((NSNumber)insideProfileDict.objectForKey("SetAutoFillSetting")).boolValue()));
                    } else {
                        values.put("policyvalue", policiesMap.get(5102));
                    }
                    values.put("profiletype", 5);
                    knoxBrowserPolicyList.add(values);
                }
            }

            //ForceFraudWarning
            if (insideProfileDict.objectForKey("SetForceFraudWarningSetting") !=null) {
                // Same rule for key 5103; only the boolean is kept from the payload value.
                if(isKnoxPlanB || policiesMap.containsKey(5103)) {
                    values =  new ContentValues();
                    values.put("policykey", 5103);
                    String rawVal = insideProfileDict.objectForKey("SetForceFraudWarningSetting").toString();
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("rawVal:").append(rawVal);
                    LogUtil.debug(TAG, logBuilder.toString());
                    if (isKnoxPlanB) {
                        values.put("policyvalue", String.valueOf(((NSNumber) insideProfileDict.objectForKey("SetForceFraudWarningSetting")).boolValue()));
                    } else {
                        values.put("policyvalue", policiesMap.get(5103));
                    }
                    values.put("profiletype", 5);
                    knoxBrowserPolicyList.add(values);
                }
            }

            //Popups
            if (insideProfileDict.objectForKey("SetPopupsSetting") !=null) {
                // Same rule for key 5104.
                if(isKnoxPlanB || policiesMap.containsKey(5104)) {
                    values =  new ContentValues();
                    values.put("policykey", 5104);
                    String rawVal = insideProfileDict.objectForKey("SetPopupsSetting").toString();
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("rawVal:").append(rawVal);
                    LogUtil.debug(TAG, logBuilder.toString());
                    if (isKnoxPlanB) {
                        values.put("policyvalue", String.valueOf(((NSNumber) insideProfileDict.objectForKey("SetPopupsSetting")).boolValue()));
                    } else {
                        values.put("policyvalue", policiesMap.get(5104));
                    }
                    values.put("profiletype", 5);
                    knoxBrowserPolicyList.add(values);
                }
            }

            //Cookies
            if (insideProfileDict.objectForKey("SetCookiesSetting") !=null) {
                // Same rule for key 5105.
                if(isKnoxPlanB || policiesMap.containsKey(5105)) {
                    values =  new ContentValues();
                    values.put("policykey", 5105);
                    String rawVal = insideProfileDict.objectForKey("SetCookiesSetting").toString();
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("rawVal:").append(rawVal);
                    LogUtil.debug(TAG, logBuilder.toString());
                    if (isKnoxPlanB) {
                        values.put("policyvalue", String.valueOf(((NSNumber) insideProfileDict.objectForKey("SetCookiesSetting")).boolValue()));
                    } else {
                        values.put("policyvalue", policiesMap.get(5105));
                    }
                    values.put("profiletype", 5);
                    knoxBrowserPolicyList.add(values);
                }
            }

            //SmartCard
            if (insideProfileDict.objectForKey("SmartCardAuth") !=null) {
                // SmartCardAuth has no Set prefix but follows the same rule under key 5106.
                if(isKnoxPlanB || policiesMap.containsKey(5106)) {
                    values =  new ContentValues();
                    values.put("policykey", 5106);
                    String rawVal = insideProfileDict.objectForKey("SmartCardAuth").toString();
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("rawVal:").append(rawVal);
                    LogUtil.debug(TAG, logBuilder.toString());
                    if (isKnoxPlanB) {
                        values.put("policyvalue", String.valueOf(((NSNumber) insideProfileDict.objectForKey("SmartCardAuth")).boolValue()));
                    } else {
                        values.put("policyvalue", policiesMap.get(5106));
                    }
                    values.put("profiletype", 5);
                    knoxBrowserPolicyList.add(values);
                }
            }
        }
        // Inserted in one call after the loop, so an exception in any item leaves no type 5 rows
        // in the table.
        dbAdapter.insertPolicyData("profile", knoxBrowserPolicyList);
        // Set even when the list is empty, for example when unlicensed with no stored rows.
        TelravioPreferenceUtils.putBoolean("KNOX_BROWSER_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "handleKnoxBrowserProfile-end");

    }

    /**
     * Removes every type 5 row; mContext is not used.
     */
    public void removeKnoxBrowserProfile(Context mContext) {
        LogUtil.debug(TAG, "removeKnoxBrowserProfile-start");
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        dbAdapter.delete("profile",
                "profiletype=?",
                new String[] {String.valueOf(5)});
        TelravioPreferenceUtils.putBoolean("KNOX_BROWSER_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "removeKnoxBrowserProfile-end");
    }

    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        return KnoxBrowserUtils.getKnoxProfileMap();
    }

    @Override
    protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String mdmMemberId) {
        // The member id is not used; rows are selected by profile type 5 alone.
        return mDbAdapter.getPolicies(5);
    }
}

/*
 * Stores the application-restriction part of a Knox payload as rows in the knox_application table,
 * hands it to the Samsung agent service, and reports a result per policy type. saveProfile
 * snapshots the live rows and marks every row deleted, then inserts fresh rows from the plist
 * dictionary with status GP_STATUS_INIT; the snapshot lets an unlicensed device keep only values
 * it already held. queryApplicationPolices reads the live rows back grouped by type, and the
 * inherited controller reaches it through getPoliciesFromDB before checkPolicyResult compares them
 * with the agent's status map. The two sync methods set the policy-changed preference before
 * calling the agent.
 */
package com.telravio.directcontrol.knox.application;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyItem;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller whose value type is a list of items, so each policy type maps to every live row of
 * that type rather than to a single value.
 */
public final class KnoxApplicationManager extends KnoxProfileTablePolicyController<List<KnoxApplicationPolicyItem>> {
    private static final String TAG = "KnoxApplicationManager";
    /**
     * Created lazily by getInstance on first use and never cleared, so all callers share one
     * instance.
     */
    private static KnoxApplicationManager sInstance;

    private KnoxApplicationManager() { }

    public static KnoxApplicationManager getInstance() {
        if (sInstance == null) {
            sInstance = new KnoxApplicationManager();
        }
        return sInstance;
    }

    /**
     * Replaces the stored profile with the contents of dict in the order read, mark, rebuild,
     * insert. The live values must be collected before markProfileAsDeleted runs, because
     * afterwards the status filter would match nothing and an unlicensed device would lose every
     * value it already held. Keys absent from dict add no rows.
     */
    public void saveProfile(NSDictionary dict) {
        Set<String> disabledApps = new HashSet<>();
        Set<String> installAppWhitelistApps = new HashSet<>();
        Set<String> knoxAddHomeShortcutApps = new HashSet<>();
        Set<String> dataClearableWhitelistApps = new HashSet<>();
        Set<String> cacheClearableWhitelistApps = new HashSet<>();
        Set<String> dataClearableBlacklistApps = new HashSet<>();
        Set<String> cacheClearableBlacklistApps = new HashSet<>();
        Set<String> appInstallWhitelist = new HashSet<>();
        Set<String> appInstallBlacklist = new HashSet<>();
        Set<String> appSignatureInstallWhitelist = new HashSet<>();
        Set<String> appSignatureInstallBlacklist = new HashSet<>();
        Set<String> appUnInstallDisallowed = new HashSet<>();
        Cursor cursor = null;
        try {
            // The status is written into the SQL text; rows whose policy_status is not
            // GP_STATUS_DELETE are the ones still in force.
            final String where = "policy_status" + "<> " + KnoxApplicationUtils.GP_STATUS_DELETE;
            // use mDbAdapter.query to obtain record for further compare work
            cursor = mDbAdapter.query("knox_application", null,
                    where, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Values are bucketed by numeric type so each addProfileItemAsArray call below
                    // checks membership only against rows of its own type; a type with no case
                    // here, such as the move-to-container flag, is skipped.
                    int type = cursor.getInt(cursor.getColumnIndex("policy_type"));
                    String value = cursor.getString(cursor.getColumnIndex("policy_value"));
                    switch (type) {
                        case KnoxApplicationUtils.TYPE_DISABLED_APP:
                            disabledApps.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_INSTALL_APPLICATION_WHITELIST:
                            installAppWhitelistApps.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_ADD_HOME_SHORTCUT:
                            knoxAddHomeShortcutApps.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_DATA_CLEARABLE_WHITELIST:
                            dataClearableWhitelistApps.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_CACHE_CLEARABLE_WHITELIST:
                            cacheClearableWhitelistApps.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_DATA_CLEARABLE_BLACKLIST:
                            dataClearableBlacklistApps.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_CACHE_CLEARABLE_BLACKLIST:
                            cacheClearableBlacklistApps.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_APP_INSTALL_WHITELIST:
                            appInstallWhitelist.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_APP_INSTALL_BLACKLIST:
                            appInstallBlacklist.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_APP_SIGNATURE_INSTALL_WHITELIST:
                            appSignatureInstallWhitelist.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_APP_SIGNATURE_INSTALL_BLACKLIST:
                            appSignatureInstallBlacklist.add(value);
                            break;
                        case KnoxApplicationUtils.TYPE_APP_UNINSTALLATION_DISABLED:
                            appUnInstallDisallowed.add(value);
                            break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Every row, whatever its status, is flagged deleted but none is removed, so the old rows
        // stay in the table next to the ones inserted at the end.
        markProfileAsDeleted();
        List<ContentValues> profiles = new ArrayList<>();
        // Read once so every key is judged against the same licence state: when true all incoming
        // values are accepted, when false only values found in the snapshot survive and the
        // boolean key is dropped.
        boolean isLicenced = Entitlement.isKnoxLicensed();
        addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_DISABLED_APP, KnoxApplicationUtils.TYPE_DISABLED_APP, profiles, disabledApps, isLicenced);
        addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_INSTALL_APPLICATION_WHITELIST, KnoxApplicationUtils.TYPE_INSTALL_APPLICATION_WHITELIST, profiles, installAppWhitelistApps, isLicenced);
        addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_KNOX_ADD_HOME_SHORTCUT, KnoxApplicationUtils.TYPE_ADD_HOME_SHORTCUT, profiles, knoxAddHomeShortcutApps, isLicenced);
        addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_DATA_CLEARABLE_WHITELIST, KnoxApplicationUtils.TYPE_DATA_CLEARABLE_WHITELIST, profiles, dataClearableWhitelistApps, isLicenced);
        addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_CACHE_CLEARABLE_WHITELIST, KnoxApplicationUtils.TYPE_CACHE_CLEARABLE_WHITELIST, profiles, cacheClearableWhitelistApps, isLicenced);
        addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_DATA_CLEARABLE_BLACKLIST, KnoxApplicationUtils.TYPE_DATA_CLEARABLE_BLACKLIST, profiles, dataClearableBlacklistApps, isLicenced);
        addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_CACHE_CLEARABLE_BLACKLIST, KnoxApplicationUtils.TYPE_CACHE_CLEARABLE_BLACKLIST, profiles, cacheClearableBlacklistApps, isLicenced);
        // On versions below Knox 2.0 these keys are ignored even when dict contains them.
        boolean isKnox2 = KnoxVersionUtil.isKnox20OrPlus();
        // Knox 2.0
        if (isKnox2) {
            addProfileItemAsBoolean(dict, KnoxApplicationUtils.KEY_ALLOW_MOVE_APP_TO_CONTAINER, KnoxApplicationUtils.TYPE_ALLOW_MOVE_APP_TO_CONTAINER, profiles, isLicenced);
            addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_APP_INSTALL_WHITELIST, KnoxApplicationUtils.TYPE_APP_INSTALL_WHITELIST, profiles, appInstallWhitelist, isLicenced);
            addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_APP_INSTALL_BLACKLIST, KnoxApplicationUtils.TYPE_APP_INSTALL_BLACKLIST, profiles, appInstallBlacklist, isLicenced);
            addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_APP_SIGNATURE_INSTALL_WHITELIST, KnoxApplicationUtils.TYPE_APP_SIGNATURE_INSTALL_WHITELIST, profiles, appSignatureInstallWhitelist, isLicenced);
            addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_APP_SIGNATURE_INSTALL_BLACKLIST, KnoxApplicationUtils.TYPE_APP_SIGNATURE_INSTALL_BLACKLIST, profiles, appSignatureInstallBlacklist, isLicenced);
            addProfileItemAsArray(dict, KnoxApplicationUtils.KEY_APP_UNINSTALLATION_DISABLED, KnoxApplicationUtils.TYPE_APP_UNINSTALLATION_DISABLED, profiles, appUnInstallDisallowed, isLicenced);
        }

        // All new rows are inserted in one call with GP_STATUS_INIT; the list may be empty when
        // dict contributed nothing.
        mDbAdapter.insert("knox_application", profiles);
    }

    public void deleteProfile() {
        mDbAdapter.clear("knox_application");
    }

    public void markProfileAsDeleted() {
        ContentValues cv = new ContentValues();
        cv.put("policy_status", KnoxApplicationUtils.GP_STATUS_DELETE);
        // A null where clause updates every row; the returned count is only logged.
        long result = mDbAdapter.update("knox_application", cv, null, null);
        LogUtil.debug(TAG, "Mark knox application profile as deleted: "+result);
    }

    /**
     * Appends one row per string in the array under key, provided the value passes the licence
     * gate. With isLicenced false, type 1 and value "com.a" are kept if profilesInDB holds "com.a"
     * or "1com.a". Repeated strings in the array give repeated rows.
     */
    private void addProfileItemAsArray(NSDictionary dict, String key, int type, List<ContentValues> values, Set<String> profilesInDB, boolean isLicenced) {
        NSObject obj = dict.objectForKey(key);
        if (obj != null) {
            // The value under key must be a plist array of strings; any other type throws
            // ClassCastException here or at the element cast, which ends saveProfile before the
            // insert with every row already marked deleted.
            NSObject[] payloadArray = ((NSArray)obj).getArray();
            for (NSObject item : payloadArray) {
                NSString value = (NSString)item;
                if (isLicenced || profilesInDB.contains(value.toString())  || profilesInDB.contains(String.valueOf(type) + value.toString())) {
                    ContentValues cv = new ContentValues();
                    cv.put("policy_type", type);
                    cv.put("policy_value", value.toString());
                    cv.put("policy_status", KnoxApplicationUtils.GP_STATUS_INIT);
                    values.add(cv);
                }
            }
        }
    }

    /**
     * Unlike the array variant there is no snapshot fallback: the flag is saved only on a licensed
     * device, as the text "true" or "false". A value that is not a plist number throws
     * ClassCastException.
     */
    private void addProfileItemAsBoolean(NSDictionary dict, String key, int type, List<ContentValues> values, boolean isLicenced) {
        NSObject obj = dict.objectForKey(key);
        if (obj != null && isLicenced) {
            boolean value = ((NSNumber)obj).boolValue();
            ContentValues cv = new ContentValues();
            cv.put("policy_type", type);
            cv.put("policy_value", Boolean.toString(value));
            cv.put("policy_status", KnoxApplicationUtils.GP_STATUS_INIT);
            values.add(cv);
        }
    }

    /**
     * Runs only on Knox 2.0 or later. The preference flag is set even when no agent service is
     * bound, and a RemoteException is logged rather than rethrown.
     */
    public void updateAppInstallWhitelistForGlobalApps() {
        boolean isKnox2 = KnoxVersionUtil.isKnox20OrPlus();
        if (isKnox2) {
            TelravioPreferenceUtils.putBoolean("KNOX_APPLICATION_POLICY_CHANGED", true);
            IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (service != null) {
                try {
                    service.applyPendingPolicies();
                } catch (RemoteException e) {
                    LogUtil.warning(TAG, e);
                }
            }
        }
    }

    /**
     * Runs on any Knox version. The flag is written first; the local broadcast goes out only after
     * syncKnoxPolicy returns normally on a bound service, so a RemoteException skips it.
     */
    public void syncKnoxApplicationPolicy() {
        LogUtil.debug(TAG, "syncKnoxApplicationPolicy");
        TelravioPreferenceUtils.putBoolean("KNOX_APPLICATION_POLICY_CHANGED", true);
        try {
            IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (service != null) {
                // The same 109 code travels in the broadcast's content type extra.
                service.syncKnoxPolicy(109);
                sendBroadcastToUpdate();
            }
        } catch (RemoteException e) {
            LogUtil.debug(TAG, e);
        }
        LogUtil.debug(TAG, "syncKnoxApplicationPolicy end");
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    private void sendBroadcastToUpdate() {
        Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        intent.putExtra("content type", 109);
        LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(intent);
    }

    /**
     * Groups rows whose status is not GP_STATUS_DELETE by type, keeping cursor order within each
     * list. Rows of types 1 and 3 give a map with keys 1 and 3; a null cursor or an empty table
     * gives an empty map, never null.
     */
    Map<Integer, List<KnoxApplicationPolicyItem>> queryApplicationPolices() {
        Map<Integer, List<KnoxApplicationPolicyItem>> policies = new HashMap<>();
        final String where = "policy_status" + "<>?";
        final String[] whereArg = new String[] {
                String.valueOf(KnoxApplicationUtils.GP_STATUS_DELETE)
        };
        Cursor cursor = mDbAdapter.query("knox_application", null, where, whereArg, null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    KnoxApplicationPolicyItem item = new KnoxApplicationPolicyItem(cursor);
                    // The put below matters only for a newly created list; putting an existing
                    // list back is harmless.
                    List<KnoxApplicationPolicyItem> policy = policies.get(item.type);
                    if(policy == null) {
                        policy = new ArrayList<>();
                    }
                    policy.add(item);
                    policies.put(item.type, policy);
                } while (cursor.moveToNext());
            }
            if(!cursor.isClosed()) {
                cursor.close();
            }
        }
        return policies;
    }

    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        return KnoxApplicationUtils.getKnoxProfileMap();
    }

    /**
     * The profile type is ignored because the single table serves the only profile that
     * getKnoxProfileMap returns.
     */
    @Override
    protected Map<Integer, List<KnoxApplicationPolicyItem>> getPoliciesFromDB(String profileType) {
        return queryApplicationPolices();
    }

    /**
     * Returns Pending when no container is owned, NotValid when clientKey has no status prefix,
     * Failure when any item's status counts as failed, and Success otherwise, including for an
     * empty dbValue. Each status key is the prefix joined directly to the item value: clientKey 1
     * with value "com.a" looks up "knox_application_disabledcom.a".
     */
    @NonNull
    @Override
    protected JSONObject checkPolicyResult(int clientKey, String cloudKey, @NonNull List<KnoxApplicationPolicyItem> dbValue, @NonNull Map<String, Integer> statusMap, @NonNull KnoxPolicyProfile knoxPolicyProfile) throws JSONException {
        if (isContainerOwned()) {
            String statusMapKey = knoxPolicyProfile.getPolicyKeyToStatusKeyMap().get(clientKey);
            if (statusMapKey != null) {
                boolean isFailed = false;
                for (KnoxApplicationPolicyItem item : dbValue) {
                    // A value with no reported status makes statusMap.get return null, which is
                    // passed on to isFailedKnoxPolicy unchanged; the loop stops at the first
                    // failure.
                    if (isFailedKnoxPolicy(statusMap.get(statusMapKey + item.value))) {
                        isFailed = true;
                        break;
                    }
                }
                if (isFailed) {
                    return getFailedJson("Failure", cloudKey, "Failed to apply policy");
                } else {
                    return getJson("Success", cloudKey);
                }
            } else {
                return getFailedJson("NotValid", cloudKey, "Invalid format");
            }
        } else {
            return getFailedJson("Pending", cloudKey, "Pending container is not yet created");
        }
    }

}

/*
 * Keeps the Knox SSO app whitelist in the app_whitelist table, where each row has a source (group
 * policy or app store) and a status. Profile save and removal rewrite only group-policy rows,
 * flagging old ones deleted and inserting new ones as initial. App-store insertions and removals
 * also set a preference flag and ask the Knox agent service to apply pending policies.
 * getSubPayLoadReport checks a pushed whitelist against the stored rows and the stored knox_sso
 * status. Each row-changing method except removeSSOAppWhileUpgrade returns early when SSO is
 * unsupported.
 */
package com.telravio.directcontrol.knox;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ProfileInfo;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the Knox SSO whitelist, and asks the Knox agent service to apply it.
 */
public final class KnoxSSOManager extends BaseKnoxPolicyController {
    private static final String TAG = "KnoxSSOManager";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KnoxSSOManager sInstance;

    private KnoxSSOManager() {
    }

    public static KnoxSSOManager getInstance() {
        if (sInstance == null) {
            sInstance = new KnoxSSOManager();
        }
        return sInstance;
    }

    /**
     * Returns false only when SSO is unsupported; otherwise it returns true, even for a null
     * payload, which just leaves every group-policy row flagged deleted.
     */
    public boolean saveProfile(ProfileInfo profileInfo, NSObject payload) {
        boolean result = false;
        if (!mSamsungAgentManager.isSSOSupported()) {
            return result;
        }

        // The license flag and the current group-policy rows are read before those rows are
        // flagged deleted, and the unlicensed filter below compares against this earlier read.
        boolean knoxLicensed = Entitlement.isKnoxLicensed();
        List<WhitelistHolder> profilesInDB =  mDbAdapter.getKnoxAppWhitelist(WHITELIST_FROM_GP);
        String whereClause = "source" + "=?";
        String[] whereArgs = new String[]{Integer.toString(WHITELIST_FROM_GP)};
        ContentValues vals = new ContentValues();
        vals.put("status", WhitelistHolder.STATUS_DELETE);
        // Old group-policy rows are not removed, only flagged STATUS_DELETE; the rows inserted
        // below carry STATUS_INIT.
        mDbAdapter.update("app_whitelist", vals, whereClause, whereArgs);
        vals.clear();

        if (payload == null) {
            LogUtil.debug(TAG, "No SSO settings.");
        } else {
            // The payload must be an NSArray of NSString package names; any other type fails these
            // casts with ClassCastException.
            NSObject[] whiteList = ((NSArray) payload).getArray();
            vals = new ContentValues();
            // Without a Knox license, only packages found in the earlier group-policy rows are
            // kept; for example, with earlier rows for a and b and a pushed list of a and c, only
            // a is inserted.
            for (NSObject obj : whiteList) {
                NSString appPackageName = (NSString) obj;
                // Remove unlicensed whitelist profile item
                if (!knoxLicensed && !containsInWhitelist(profilesInDB, appPackageName.toString())) {
                    continue;
                }
                // For group-policy rows the package name also serves as the app name.
                vals.put("package_name", appPackageName.toString());
                vals.put("app_name", appPackageName.toString());
                vals.put("source", WHITELIST_FROM_GP);
                vals.put("status", WhitelistHolder.STATUS_INIT);
                mDbAdapter.insert("app_whitelist", vals);
                // vals is cleared after each insert so that one ContentValues serves every row.
                vals.clear();
            }
            // The logged count is the full pushed list length, including entries skipped for
            // licensing.
            LogUtil.info(TAG, "App whitelist profile saved. #apps:" + whiteList.length);
        }
        result = true;
        return result;
    }
    
    /**
     * Only flags group-policy rows STATUS_DELETE; it leaves app-store rows alone and, unlike the
     * app-store methods, does not call applyWhitelistPolicy.
     */
    public boolean removeProfile() {
        boolean result = false;
        if (!mSamsungAgentManager.isSSOSupported()) {
            return result;
        }
        DBAdapter dbAdapter  = DBAdapter.getDBInstance();
        String whereClause = "source" + "=?";
        String[] whereArgs = new String[] {Integer.toString(WHITELIST_FROM_GP)};
        ContentValues vals = new ContentValues();
        vals.put("status", WhitelistHolder.STATUS_DELETE);
        dbAdapter.update("app_whitelist", vals,whereClause, whereArgs);
        result = true;
        return result;
    }

    /**
     * One whitelist row as read back from the database; STATUS_INIT and STATUS_DELETE are the
     * values written to the status column.
     */
    public static class WhitelistHolder {
        public static final int STATUS_INIT = 1;
        public static final int STATUS_DELETE = 2;

        public String packageName;
        public String appName;
        public int source;
    }

    /**
     * Values of the source column; KnoxUtils.removeKnoxContainer deletes rows with source "1", the
     * app-store value.
     */
    public static final int WHITELIST_FROM_GP = 0;
    public static final int WHITELIST_FROM_APPSTORE = 1;

    public void insertWhitelistFromAppstore(String appName, String packageName) {
        if (!mSamsungAgentManager.isSSOSupported()) {
            LogUtil.info(TAG, "insertWhitelistFromAppstore no longer supported in knox3.0 device.");
            return;
        }

        // A package already whitelisted from the app store is not inserted again, but the policy
        // is still reapplied.
        boolean existed = contains(packageName, WHITELIST_FROM_APPSTORE);
        if (!existed) {
            ContentValues vals = new ContentValues();
            vals.put("app_name", appName);
            vals.put("package_name", packageName);
            vals.put("source", WHITELIST_FROM_APPSTORE);
            vals.put("status", WhitelistHolder.STATUS_INIT);
            mDbAdapter.insert("app_whitelist", vals);
        }
        applyWhitelistPolicy();
    }

    public void removeWhitelistForAppstore(String packageName) {
        if (!mSamsungAgentManager.isSSOSupported()) {
            LogUtil.info(TAG, "removeWhitelistForAppstore no longer supported in knox3.0 device.");
            return;
        }
        // Deletes only the app-store row for the package; a group-policy row for the same package
        // stays.
        String whereClause = "package_name" + "=? AND " + "source" + "=?";
        String[] whereArgs = new String[]{packageName, Integer.toString(WHITELIST_FROM_APPSTORE)};
        mDbAdapter.delete("app_whitelist", whereClause, whereArgs);
        applyWhitelistPolicy();
    }

    public void updateWhitelistForAppstore(String appName, String packageName) {
        if (!mSamsungAgentManager.isSSOSupported()) {
            LogUtil.info(TAG, "updateWhitelistForAppstore no longer supported in knox3.0 device.");
            return;
        }
        // Changes only the stored app name, and no reapply is requested.
        ContentValues vals = new ContentValues();
        vals.put("app_name", appName);
        String whereClause = "package_name" + "=? and " + "source" + "=?";
        mDbAdapter.updateColumn("app_whitelist", vals, whereClause, new String[]{packageName, Integer.toString(WHITELIST_FROM_APPSTORE)});
    }

    /**
     * Delete all SSO enabled apps from whitelist while agent updates.
     */
    public void removeSSOAppWhileUpgrade() {
        LogUtil.info(TAG, "removeSSOAppWhileUpgrade");
        // delete all items in whitelist table will be good here.
        int rowDeleted = mDbAdapter.delete("app_whitelist", null, null);
        LogUtil.info(TAG, "removeSSOAppWhileUpgrade: " + rowDeleted);
    }

    private void applyWhitelistPolicy() {
        // The flag is set before the service call, so it stays set when the service is null or the
        // remote call throws.
        TelravioPreferenceUtils.putBoolean("KNOX_SSO_POLICY_CHANGED", true);
        IKnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
        if (knoxService != null) {
            try {
                knoxService.applyPendingPolicies();
            } catch (RemoteException re) {
                LogUtil.warning(TAG, re);
            }
        }
    }

    private boolean containsInWhitelist(List<WhitelistHolder> whitelist, String packageName) {
        boolean result = false;

        // Linear scan comparing package names with equals; null holders are skipped.
        for (WhitelistHolder w : whitelist) {
            if (w == null) continue;
            if (w.packageName.equals(packageName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    private boolean contains(String packageName, int source) {
        boolean result = false;
        String whereClause = "package_name" + "=? AND " + "source" + "=?";
        String[] whereArgs = new String[] { packageName, Integer.toString(source) };
        Cursor cursor = mDbAdapter.query("app_whitelist",
                null,
                whereClause,
                whereArgs,
                null);
        // A null cursor counts as not found; otherwise the cursor is closed once its rows are
        // counted.
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }
    /**
     * Get payload report for SSO Policy
     * Handle failure and set detail error fields
     *
     * @param plistPayloadId : the id from the policy
     * @param payloadContent: the content from the policy
     * @return payload report for this policy
     */
    @NonNull
    @Override
    public JSONObject getSubPayLoadReport(@NonNull String plistPayloadId, @NonNull NSDictionary payloadContent) throws JSONException {
        JSONObject payloadReportJson = null;
        // Only the fixed Knox payload id is handled; any other id yields a not-recognized report.
        if (!StringUtils.equals(plistPayloadId,
                "com.telravio.mobile.knox.payload")) { // check if this payload is knox payload or not
            payloadReportJson = getNotRecognizedPayloadReport();
        } else {
            payloadReportJson = initializePayloadReport(plistPayloadId);
            JSONObject childPayloadJSON;
            String appWhiteListKey = "appWhitelist";
            NSObject[] cloudValueList = PListUtils.getArray(payloadContent, appWhiteListKey);
            // When the payload has no appWhitelist array, no child entry is merged into the
            // report.
            if (cloudValueList != null) {
                // Checks run in order: an unmet precondition gives Pending, missing SSO support
                // gives NotSupported, and only then are the stored rows compared.
                if (!checkKnoxPrecondition()) {
                    childPayloadJSON = getFailedJson("Pending",  appWhiteListKey, "waiting for precondition");
                } else {
                    if (!mSamsungAgentManager.isSSOSupported()){//SSO WhiteListis not supported for Knox3.0 and greater
                        childPayloadJSON = getFailedJson("NotSupported", appWhiteListKey, "SSO whitelist is not supported in Knox 3.0 device.");
                    } else {
                        List<WhitelistHolder> profilesInDB =  mDbAdapter.getKnoxAppWhitelist(WHITELIST_FROM_GP);
                        int dbListLength = profilesInDB.size();
                        int cloudValueListLen = cloudValueList.length;
                        // The pushed list passes only when its length equals the number of stored
                        // group-policy rows; the names themselves are not compared. For example, 3
                        // pushed names against 3 rows goes on to the knox_sso_whitelist status,
                        // while against 2 rows it gives NotValid.
                        if (dbListLength == cloudValueListLen) {
                            Map<String, Integer> knoxStatusMap = mDbAdapter.getKnoxStatuses("knox_sso");
                            Integer state = knoxStatusMap.get("knox_sso_whitelist");
                            if (isFailedKnoxPolicy(state)) {
                                childPayloadJSON = getFailedJson("Failure",  appWhiteListKey, "Failed to apply");
                            } else {
                                childPayloadJSON = getJson("Success", appWhiteListKey);
                            }
                        } else {
                            childPayloadJSON = getFailedJson("NotValid",  appWhiteListKey, "Invalid format");
                        }
                    }
                }
                JSONObject payLoadReport = payloadReportJson.optJSONObject("Result");//get result obj
                merge(payLoadReport, childPayloadJSON);
            }
        }
        return payloadReportJson;
    }
}

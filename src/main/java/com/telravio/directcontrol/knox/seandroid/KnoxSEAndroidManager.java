/*
 * Keeps the SEAndroid part of a received device profile in step with the local policy database,
 * then applies it through the Knox agent service and records the outcome of each policy.
 * saveProfile merges the profile into the stored rows: entries that match are updated, stored
 * entries missing from the profile are reset and dropped, and new entries are added. It also
 * raises ctxChanged when AppContext, FileContext, PropertyContext or LinuxPolicy (5304-5307) is
 * added, changed or dropped. loadSEAndroidPolicies then revokes the SELinux policy once if that
 * flag is set, pushes every supported policy not yet applied, saves the results and broadcasts a
 * refresh. resetPolicies reverts the AMS and SELinux settings and deletes the rows.
 */
package com.telravio.directcontrol.knox.seandroid;

import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongycastle.util.encoders.Base64;

public final class KnoxSEAndroidManager {

    private static final String TAG = "KnoxSEAndroidManager";

    private static KnoxSEAndroidManager sInstance;

    /**
     * Captured once in the constructor. When it is null, loadSEAndroidPolicies and resetPolicy
     * return at once, and SELinuxEnforced is stored as unsupported.
     */
    private IKnoxAgentService mKnoxAgentService;

    /**
     * Set by checkNeedRevokeSE while saveProfile runs, and read and cleared by the next
     * loadSEAndroidPolicies. It lives only in this instance, not in the database, so the revoke
     * depends on both calls happening on the same singleton.
     */
    private boolean ctxChanged;

    private KnoxSEAndroidManager() {
        mKnoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
    }

    /**
     * Lazy singleton: the agent service is looked up only on the first call and never refreshed
     * afterwards.
     */
    public static KnoxSEAndroidManager getInstance() {
        if (sInstance == null) {
            sInstance = new KnoxSEAndroidManager();
        }
        return sInstance;
    }

    /**
     * Merges the profile into the stored rows in place and writes them back. It applies nothing to
     * the device except the resets of dropped entries, so loadSEAndroidPolicies must follow for
     * the new values to take effect.
     */
    public void saveProfile(NSDictionary dict) {
        LogUtil.debug(TAG, "saveProfile");

        // 1.Get all seandroid policies from DB
        DBAdapter adapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> policiesInDB = adapter
                .getProfilePoliciesSAFE(18);

        // 2.Get all seandroid policies from new profile
        List<SimplePolicyObject> newPolicies = getSEAndroidPolicies(dict);
        // Cleared first, so that only the differences found in this profile can trigger a revoke.
        ctxChanged = false;
        Iterator<SimplePolicyObject> iteratorDB = policiesInDB.iterator();

        // 3.Compare each DB policy with received policy
        while (iteratorDB.hasNext()) {
            SimplePolicyObject dbObject = iteratorDB.next();
            // A match is removed from newPolicies, so after this loop newPolicies holds only keys
            // that had no stored row.
            if (!syncObjectifExist(dbObject, newPolicies)) {
                checkNeedRevokeSE(dbObject.mPolicyName);
                // The removal goes through the iterator because the loop is still walking
                // policiesInDB.
                iteratorDB.remove();
                // resetPolicy acts only on 5301-5303. A dropped context entry has no reset of its
                // own and relies on the revoke flagged just above.
                resetPolicy(dbObject);
            }
        }
        // Any context key appearing for the first time counts as a change. For example, a first
        // profile carrying AppContext sets ctxChanged.
        for (SimplePolicyObject newObj : newPolicies) {
            checkNeedRevokeSE(newObj.mPolicyName);
        }
        // Rows from getSEAndroidPolicies arrive with mPolicySetResult false, so load will push
        // them.
        policiesInDB.addAll(newPolicies);

        // 4.If App Context,File Context, Property Context, Linux Policy is changed, would
        // revokeSELinux policy
        if (ctxChanged) {
            for (SimplePolicyObject dbObj : policiesInDB) {
                switch (dbObj.mPolicyName) {
                case 5304:
                case 5305:
                case 5306:
                case 5307:
                    // All four are marked unapplied, not just the changed one, so each is sent
                    // again after the revoke. For example, a new FileContext also re-sends any
                    // stored AppContext, PropertyContext and LinuxPolicy.
                    dbObj.mPolicySetResult = false;
                    break;
                }
            }
        }

        // 5.Delete all old policies in DB and insert all new profiles
        adapter.deleteProfilePoliciesInDB(18);
        // The rows are replaced wholesale, and their mPolicySetResult flags decide what the next
        // load pushes.
        adapter.insertPolicyData2("profile", policiesInDB);
        LogUtil.debug(TAG, "saveProfile end");
    }

    /**
     * It can be called repeatedly: rows already marked successful are skipped, so a later call
     * retries only failures and unapplied entries.
     */
    public void loadSEAndroidPolicies() {
        LogUtil.debug(TAG, "loadSEAndroidPolicies");
        if (mKnoxAgentService == null) {
            LogUtil.debug(TAG, "loadSEAndroidPolicies, it's no a knox device");
            return;
        }
        try {
            if (ctxChanged) {
                // revoke only once per changed profile
                ctxChanged = false;
                // The flag is cleared before the call, so a RemoteException here is logged and not
                // retried. The context policies are still pushed below because saveProfile marked
                // them unapplied.
                mKnoxAgentService.revokeSELinuxPolicy();
                LogUtil.debug(TAG, "revokeSELinuxPolicy() finish");
            }
        } catch (RemoteException e) {
            LogUtil.debug(TAG, "remoteException: revokeSELinuxPolicy() fail " + e);
        }
        DBAdapter adapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> policies = adapter
                .getProfilePoliciesSAFE(18);
        for (SimplePolicyObject policy : policies) {
            try {
                // Unsupported rows, such as SELinuxEnforced on the excluded SDK version, are never
                // sent.
                if (policy.mPolicySupported && !policy.mPolicySetResult) {
                    switch (policy.mPolicyName) {
                    case 5301:// "AMSPolicyEnforced":
                        // Boolean.valueOf gives true only for "true" in any case. The setter is
                        // called only when the device differs, otherwise the row is marked done.
                        if (mKnoxAgentService.amsGetEnforce() != Boolean
                                .valueOf(policy.mPolicyValue)) {
                            policy.mPolicySetResult = mKnoxAgentService.amsSetEnforce(Boolean
                                    .valueOf(policy.mPolicyValue));
                        } else {
                            policy.mPolicySetResult = true;
                        }
                        break;
                    case 5302: {// "SELinuxEnforced":
                        LogUtil.debug(TAG, "knox SEAndroid SELinux enforced");
                        boolean value = Boolean.valueOf(policy.mPolicyValue);
                        if (value) {
                            // The device is switched only when it is not already enforcing. A
                            // false value skips the service entirely.
                            if (value != mKnoxAgentService.getSELinuxMode()) {
                                policy.mPolicySetResult = mKnoxAgentService.setSELinuxEnforcing();
                            } else {
                                policy.mPolicySetResult = true;
                            }
                        } else {
                            // SELinux is not switched to permissive here,
                            // only set it as success and record it
                            policy.mPolicySetResult = true;
                            policy.mPolicySupported = true;
                        }
                        LogUtil.debug(TAG, "setSELinuxEnforcing() == " + policy.mPolicySetResult);
                        break;
                    }
                    case 5303:// AMSLogLevel
                        // The value must parse as a decimal integer, e.g. "1" for
                        // AMS_LOGLEVEL_DENIAL_ALL. Unlike 5301, it is sent without comparing to
                        // the current level.
                        policy.mPolicySetResult = mKnoxAgentService.amsSetLogLevel(Integer
                                .valueOf(policy.mPolicyValue));
                        LogUtil.debug(TAG, "log level : " + policy.mPolicyValue);
                        break;
                    case 5304:// "AppContext":
                        // An empty value leaves the row unapplied. Otherwise the stored Base64
                        // text is decoded to bytes, and a return of 0 counts as success; the same
                        // holds for the next three cases.
                        if (!TextUtils.isEmpty(policy.mPolicyValue)) {
                            policy.mPolicySetResult = (mKnoxAgentService
                                    .setSEAppContexts(Base64.decode(policy.mPolicyValue)) == 0);
                            LogUtil.debug(TAG, "setSEAppContexts() == " + policy.mPolicySetResult);
                        }
                        break;
                    case 5305:// "FileContext":
                        if (!TextUtils.isEmpty(policy.mPolicyValue)) {
                            policy.mPolicySetResult = (mKnoxAgentService
                                    .setFileContexts(Base64.decode(policy.mPolicyValue)) == 0);
                            LogUtil.debug(TAG, "setFileContexts() == " + policy.mPolicySetResult);
                        }
                        break;
                    case 5306:// PropertyContext
                        if (!TextUtils.isEmpty(policy.mPolicyValue)) {
                            policy.mPolicySetResult = (mKnoxAgentService
                                    .setPropertyContexts(Base64.decode(policy.mPolicyValue)) == 0);
                            LogUtil.debug(TAG, "setPropertyContexts() == " + policy.mPolicySetResult);
                        }
                        break;
                    case 5307:// "LinuxPolicy":
                        if (!TextUtils.isEmpty(policy.mPolicyValue)) {
                            policy.mPolicySetResult = (mKnoxAgentService
                                    .setSELinuxPolicy(Base64.decode(policy.mPolicyValue)) == 0);
                            LogUtil.debug(TAG, "setSELinuxPolicy() == " + policy.mPolicySetResult);
                        }
                        break;
                    default:
                        break;
                    }
                }
            } catch (RemoteException e) {
                // The row is marked for retry on the next load, and the loop goes on with the
                // remaining policies.
                policy.mPolicySetResult = false;
                LogUtil.debug(TAG, "remoteException: " + policy.mPolicyName + e);
            }
        }

        // Save SEAndroid result
        adapter.insertPolicyData2("profile", policies);

        // Notify viewholder profile changed to refresh sealinux result
        Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        intent.putExtra("content type", 112);
        // A local broadcast reaches only receivers registered inside this app process.
        LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(
                intent);
        LogUtil.debug(TAG, "loadSEAndroidPolicies-end");
    }

    /**
     * The device is reverted first through resetPolicy for each stored row, and then all the rows
     * are deleted. Context entries get no device change here.
     */
    public void resetPolicies() {
        LogUtil.debug(TAG, "resetPolicies");
        DBAdapter adapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> policies = adapter
                .getProfilePoliciesSAFE(18);
        for (SimplePolicyObject policy : policies) {
            resetPolicy(policy);
        }
        // remove SEAndroid policies from DB
        adapter.deleteProfilePoliciesInDB(18);
        LogUtil.debug(TAG, "resetPolicies-end");
    }

    /**
     * Only keys present in both the supported map and the payload become rows, with the value
     * taken from NSObject.toString(). Every row starts unapplied. Iteration follows HashMap order,
     * so the order of the returned list is unspecified.
     */
    private List<SimplePolicyObject> getSEAndroidPolicies(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "getSEAndroidPolicies");
        List<SimplePolicyObject> policies = new ArrayList<SimplePolicyObject>();

        HashMap<Integer, String> supportList = KnoxSEAndroidManagerUtility
                .getSupportedSEAndroidPolicies();
        Set<Map.Entry<Integer, String>> supportListSet = supportList.entrySet();
        for (Map.Entry<Integer, String> policy : supportListSet) {
            if (payloadDict.objectForKey(policy.getValue()) != null) {
                SimplePolicyObject simplePolicyObject = null;
                NSObject value = payloadDict.objectForKey(policy.getValue());
                switch (policy.getKey().intValue()) {
                case 5301:
                case 5303:
                case 5304:
                case 5305:
                case 5306:
                case 5307:
                    simplePolicyObject = new SimplePolicyObject(policy.getKey().intValue(),
                            18, value.toString(), false,
                            true);
                    break;
                case 5302:
                    // SELinuxEnforced is unsupported on that exact SDK version. It also stays
                    // unsupported without the agent service or if the version query throws, so
                    // loading skips it.
                    boolean supported = false;
                    try {
                        if (mKnoxAgentService != null
                                && !"KNOX_ENTERPRISE_SDK_VERSION_1_0_1".equals(mKnoxAgentService.getSdkVersion())) {
                            supported = true;
                        }
                    } catch (RemoteException e) {
                        LogUtil.warning(TAG, e);
                    }
                    simplePolicyObject = new SimplePolicyObject(policy.getKey().intValue(),
                            18,
                            value.toString(), false, supported);
                    break;
                default:
                    LogUtil.debug(TAG, "getSEAndroidPolicies don't support this key "
                            + String.valueOf(policy.getKey()));
                    break;
                }
                if (simplePolicyObject != null) {
                    policies.add(simplePolicyObject);
                }
            }
        }

        LogUtil.debug(TAG, "getSEAndroidPolicies-end");
        return policies;
    }

    /**
     * The revert targets are AMS enforcement off, SELinux enforcing and log level none. The calls
     * are made against the device, whatever value was stored.
     */
    private void resetPolicy(SimplePolicyObject policy) {
        LogUtil.debug(TAG, "resetPolicy");
        if (mKnoxAgentService == null) {
            LogUtil.debug(TAG, "resetPolicy, it's a no a knox device");
            return;
        }
        try {
            switch (policy.mPolicyName) {
            case 5301:// "AMSPolicyEnforced":
                // Enforcement is turned off only when it is on, so mPolicySetResult is unchanged
                // if it was already off.
                if (mKnoxAgentService.amsGetEnforce()) {
                    policy.mPolicySetResult = mKnoxAgentService.amsSetEnforce(false);
                }
                break;
            case 5302: // "SELinuxEnforced":
                // The result of this call is not recorded in the row.
                mKnoxAgentService.setSELinuxEnforcing();
                break;
            case 5303:// "AMSLogLevel"
                policy.mPolicySetResult = mKnoxAgentService
                        .amsSetLogLevel(KnoxSEAndroidManagerUtility.AMS_LOGLEVEL_NONE);
                break;
            default:
                break;
            }
        } catch (RemoteException e) {
            LogUtil.debug(TAG, "remoteException: " + policy.mPolicyName + e);
        }
        LogUtil.debug(TAG, "resetPolicy-end");
    }

    /**
     * Returns true when newPolicies contains the same policy id. In that case it copies a
     * differing value into the stored row, marks the row unapplied, flags context changes, and
     * removes the matched entry from the caller's list.
     */
    private boolean syncObjectifExist(SimplePolicyObject objectInDB,
            List<SimplePolicyObject> objectArrayNew) {
        boolean result = false;
        for (SimplePolicyObject objectNew : objectArrayNew) {
            if (objectNew.mPolicyName == objectInDB.mPolicyName) {
                // The comparison ignores case, so "true" versus "TRUE" is not a change and keeps
                // the stored result.
                if (!objectNew.mPolicyValue.equalsIgnoreCase(objectInDB.mPolicyValue)) {
                    objectInDB.mPolicyValue = objectNew.mPolicyValue;
                    objectInDB.mPolicySetResult = false;
                    checkNeedRevokeSE(objectInDB.mPolicyName);
                }
                // Removing during the for-each is tolerated only because the loop breaks right
                // after.
                objectArrayNew.remove(objectNew);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only the ids 5304-5307 set the flag; others leave it as is, so one context change among
     * several policies is enough.
     */
    private void checkNeedRevokeSE(int key) {
        switch (key) {
        case 5304:// "AppContext"
        case 5305:// "FileContext"
        case 5306:// "PropertyContext"
        case 5307:// "LinuxPolicy"
            ctxChanged = true;
            break;
        default:
            break;
        }
    }
}

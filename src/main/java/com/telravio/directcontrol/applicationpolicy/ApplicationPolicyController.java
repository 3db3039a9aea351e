/*
 * Keeps the device's application policies in step with a plist profile payload and the local
 * policy table. savePolicy turns the payload into one SimplePolicyObject per recognized policy
 * code, reconciles it with the rows already stored (undoing removed or changed policies on the
 * device) and rewrites the table. loadPolicy later passes each supported row whose
 * mPolicySetResult is still false to applyAppPolicy, which calls the ApplicationPolicyManager from
 * the factory, and then stores the outcomes. Home-shortcut policies 816 and 817 also keep
 * per-entry status rows, which the package install and uninstall hooks and the reapply method
 * update so that only missing shortcuts are added. Reset paths undo each code on the device, and
 * checkPolicyCompliance caches the counts that doesPolicyExist and getNonCompliantPolicyNumber
 * report.
 */
package com.telravio.directcontrol.applicationpolicy;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.GenericUtil;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device changes go through the ApplicationPolicyManager from ApplicationPolicyManagerFactory; the
 * public entry points that fetch it return early, or return null, when it is null.
 */
public class ApplicationPolicyController extends AbstractProfileTableController {
    private static final String TAG = "ApplicationPolicyController";
    /**
     * Mode passed to setApplicationUninstallationMode when code 801 is undone, and stored as the
     * 801 row's new value by resetApplicationPolicySAFEForNotSupportAnyMore.
     */
    private static final int APPLICATION_UNINSTALLATION_MODE_ALLOW = 1;
    /**
     * Maps each payload key to its numeric policy code; the codes are the values the switch
     * statements below dispatch on, for example AppBlacklist is 802.
     */
    private HashMap<String, Integer> mRecognizedKeys;
    /**
     * Cached by checkPolicyCompliance and read back by doesPolicyExist; false until the first
     * check runs.
     */
    private boolean mDoesPolicyExist;
    /**
     * Number of supported rows not yet applied, as counted by the last checkPolicyCompliance run;
     * 0 before it.
     */
    private int mNonCompliantPolicyNumber;
    @SuppressWarnings("unused")
    private ADevice mDevice = ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
    /**
     * Called from the constructor, so the map is filled before getRecognizedKeys can be used. Code
     * 826 appears in the payload and support switches but has no key here.
     */
    private void initializeRecognizedKey() {
        mRecognizedKeys = new HashMap<String, Integer>();
        mRecognizedKeys.put("ApplicationNotificationMode", 822);
        mRecognizedKeys.put("AppPermissionBlackList", 824);
        mRecognizedKeys.put("SetAsManagedApp", 823);
        mRecognizedKeys.put("InstallationMode", 800);
        mRecognizedKeys.put("UninstallationMode", 801);
        mRecognizedKeys.put("AppWhitelist", 803);
        mRecognizedKeys.put("AppBlacklist", 802);
        mRecognizedKeys.put("ApplicationUninstallationDisabled", 811);
        mRecognizedKeys.put("ApplicationUninstallationEnabled", 810);
        mRecognizedKeys.put("AppSignatureBlacklist", 804);
        mRecognizedKeys.put("AppSignatureWhiteList", 805);
        mRecognizedKeys.put("ForceStopBlackList", 806);
        mRecognizedKeys.put("ForceStopWhiteList", 807);
        mRecognizedKeys.put("NotificationBlackList", 808);
        mRecognizedKeys.put("NotificationWhiteList", 809);
        mRecognizedKeys.put("ApplicationStateListEnable", 820);
        mRecognizedKeys.put("ApplicationStateListDisable", 821);
        mRecognizedKeys.put("DisableApplication", 813);
        mRecognizedKeys.put("EnableApplication", 812);
        mRecognizedKeys.put("WidgetBlackList", 814);
        mRecognizedKeys.put("WidgetWhiteList", 815);
        mRecognizedKeys.put("AddHomeShortcut", 816);
        mRecognizedKeys.put("DeleteHomeShortcut", 817);
        mRecognizedKeys.put("PermissionBlackList", 818);
        mRecognizedKeys.put("PermissionWhiteList", 819);
    }
    
    /**
     * Returns the field itself rather than a copy, so changes a caller makes to the map are seen
     * by this controller too.
     */
    public HashMap<String, Integer> getRecognizedKeys() {
        return mRecognizedKeys;
    }

    public ApplicationPolicyController() {
        super();
        initializeRecognizedKey();
    }
    
    @Override
    public JSONObject getProfileToReport(NSObject profile, String timestamp) throws JSONException {
        // Builds the report through the inherited doGetProfileReport with no handling of its own.
        return doGetProfileReport(profile, timestamp);
    }
    /**
     * Only reconciles the payload with the stored rows and touches the device for removed or
     * changed policies; new and changed values are applied later by loadPolicy, which picks rows
     * whose mPolicySetResult is false. Returns false only when isSafeLicensed fails; an empty
     * content array still returns true and leaves the table untouched.
     */
    @Override
    public boolean savePolicy(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "saveApplicationPolicies-begin");
        if(!isSafeLicensed()) {
            LogUtil.info(TAG, "the safe entitlment is false");
            return false;
        }

        // Expects content to be an NSArray whose first element is an NSDictionary; a value of
        // another shape throws ClassCastException here instead of returning false.
        NSObject[] payloadContentArray = ((NSArray) payloadDict.objectForKey("content"))
                .getArray();
        if(payloadContentArray.length > 0) {

            // Only the first dictionary is read; any further elements of content are ignored.
            NSDictionary payloadContent = (NSDictionary) payloadContentArray[0];
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            
            // Rows already stored for this table, that is, the policies applied or still pending
            // from the previous payload.
            List<SimplePolicyObject> objectArrayInDB = dbAdapter.getProfilePoliciesSAFE(12);
            // One object per policy code found in the payload, each starting with mPolicySetResult
            // false and mPolicySupported true.
            List<SimplePolicyObject> objectArrayNew = getApplicationPolicies(payloadContent);
            
            // An explicit Iterator is used so stored rows can be removed while walking the list;
            // removing through the list itself inside a for-each loop would throw
            // ConcurrentModificationException.
            Iterator<SimplePolicyObject> i = objectArrayInDB.iterator();
            while (i.hasNext()) {
                SimplePolicyObject objectInDB = i.next();
                // syncObject also consumes the matching new object and rewrites a changed value in
                // place, so after the loop objectArrayInDB holds the kept rows and objectArrayNew
                // only codes the table did not have. Example: stored 802 and 803 with payload 803
                // and 806 leaves 803 in the first list and 806 in the second, and resets 802 on
                // the device.
                if(!syncObject(objectInDB, objectArrayNew)) {//object deleted
                    i.remove();
                    // The dropped policy is undone on the device before its row disappears, since
                    // after the rewrite below nothing records what it had set.
                    resetApplicationPolicySAFE(objectInDB);
                }
            }
            
            //insert policy to db
            objectArrayInDB.addAll(objectArrayNew);
            // Clearing before the insert makes the stored table match the merged list exactly, so
            // rows dropped above do not survive.
            dbAdapter.deleteProfilePoliciesInDB(12);
            dbAdapter.insertPolicyData2("profile", objectArrayInDB);
        }
        LogUtil.debug(TAG, "saveApplicationPolicies-end");
        return true;
    }
    
    /**
     * Applies each row whose mPolicySetResult is false and whose mPolicySupported is true, then
     * stores the whole list back. Rows already applied are skipped, so running it again only
     * retries failures and new or changed values.
     */
    @Override
    public void loadPolicy()
    {
        LogUtil.debug(TAG, "loadApplicationPolicies-begin");
        ApplicationPolicyManager appManager = ApplicationPolicyManagerFactory.getApplicationPolicyManager();
        if(appManager == null){
            LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
            return;
        }
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(12);
        /* check for knox version */
        checkPolicyForSupport(objectArray);
        // checkPolicyForSupport has just rewritten the support flags: 805 becomes unsupported when
        // KnoxVersionUtil.isKnox10Less is true, and 826 always; unsupported rows are skipped here
        // and are not counted by checkPolicyCompliance.
        for (SimplePolicyObject object : objectArray) {
            LogUtil.debug(TAG, object.toString());
            
            if (object.mPolicySetResult == false) {
                if (object.mPolicySupported) {
                    applyAppPolicy(appManager, dbAdapter, object);
                }
            }
        }
        // Written back even when nothing was applied, so the flags set by checkPolicyForSupport
        // are stored too.
        dbAdapter.insertPolicyData2("profile", objectArray);
        LogUtil.debug(TAG, "loadApplicationPolicies-end");
    }
    
    /**
     * Dispatches on the policy code and records the manager's outcome in mPolicySetResult; the
     * caller persists the object. For codes handled value by value, the field ends up holding the
     * outcome of the last call in the loop, and an empty value leaves it unchanged.
     */
    protected void applyAppPolicy(ApplicationPolicyManager appManager, DBAdapter dbAdapter,
            SimplePolicyObject object) {
        switch (object.mPolicyName) {
            // Codes 800, 801 and 822 store a single number as text; Integer.valueOf throws
            // NumberFormatException if the stored text is not an integer.
            case 800: {
                object.mPolicySetResult = appManager.setApplicationInstallationMode(Integer.valueOf(object.mPolicyValue));
            } break;
            case 801: {
                object.mPolicySetResult = appManager.setApplicationUninstallationMode(Integer.valueOf(object.mPolicyValue));
            } break;
            // Codes whose stored value is a comma-joined list and whose manager call takes one
            // item at a time. Example: 802 with value com.a,com.b calls
            // addAppPackageNameToBlackList twice.
            case 802:
            case 803:
            case 804:
            case 805:
            case 811:
            case 810:
            case 813:
            case 812:
            case 824:
            case 823:{
                List<String>array = convertStringToArray(object.mPolicyValue, ",");
                // For 824 the device blacklist is first trimmed to the wanted permissions and
                // below only missing ones are added, so the blacklist ends up equal to the list,
                // compared without case. A permission already present leaves mPolicySetResult as
                // it was.
                if (824 == object.mPolicyName) {
                    removeAppPermissionsFromBlackList(appManager, array);
                }
                for (String value: array) {
                    if (802 == object.mPolicyName) {
                        object.mPolicySetResult = appManager.addAppPackageNameToBlackList(value);
                    } else if(803 == object.mPolicyName) {
                        object.mPolicySetResult = appManager.addAppPackageNameToWhiteList(value);
                    } else if(811 == object.mPolicyName) {
                        object.mPolicySetResult = appManager.setApplicationUninstallationDisabled(value);
                    } else if(810 == object.mPolicyName) {
                        object.mPolicySetResult = appManager.setApplicationUninstallationEnabled(value);
                    } else if(824 == object.mPolicyName) {
                        if (!existAppPermissionInBlackList(appManager, value)) {
                            object.mPolicySetResult = appManager.addAppPermissionToBlackList(value);
                        }
                    } else if(804 == object.mPolicyName) {
                        object.mPolicySetResult = appManager.addAppSignatureToBlackList(value);
                    } else if(805 == object.mPolicyName) {
                        object.mPolicySetResult = appManager.addAppSignatureToWhiteList(value);
                    } else if(813 == object.mPolicyName){
                        object.mPolicySetResult = appManager.setDisableApplication(value);
                    } else if(812 == object.mPolicyName){
                        object.mPolicySetResult = appManager.setEnableApplication(value);
                    } else if(823 == object.mPolicyName){
                        object.mPolicySetResult = appManager.setAsManagedApp(value);
                    }
                 }
            } break;
            case 806:
            case 807:
            case 808:
            case 809:
            case 814:
            case 815: {
                 // These manager calls take the whole list at once, so a single call decides
                 // mPolicySetResult.
                 List<String>array = convertStringToArray(object.mPolicyValue, ",");
                 if (806 == object.mPolicyName) {
                     object.mPolicySetResult = appManager.addPackagesToForceStopBlackList(array);
                 } else if (807 == object.mPolicyName) {
                     object.mPolicySetResult = appManager.addPackagesToForceStopWhiteList(array);
                 }  else if (808 == object.mPolicyName) {
                     object.mPolicySetResult = appManager.addPackagesToNotificationBlackList(array);
                 }  else if (809 == object.mPolicyName) {
                     object.mPolicySetResult = appManager.addPackagesToNotificationWhiteList(array);
                 }  else if (814 == object.mPolicyName) {
                     object.mPolicySetResult = appManager.addPackagesToWidgetBlackList(array);
                 }  else if (815 == object.mPolicyName) {
                     object.mPolicySetResult = appManager.addPackagesToWidgetWhiteList(array);
                 } 
            } break;
            // Each comma-separated entry has the form packages|permission, as built by
            // getApplicationPolicies from PkgNameList and Permission. Example: com.a, a line
            // separator, com.b, then |android.permission.CAMERA yields the permission
            // android.permission.CAMERA with packages com.a and com.b.
            case 818:
            case 819: {
                List<String> array = convertStringToArray(object.mPolicyValue, ",");
                for (String value: array) {
                    List<String> subValueArray = convertStringToArray(value, "|");
                    LogUtil.debug(TAG, "subValueArray.size(): " + subValueArray.size());
                    // Entries that do not split into exactly two parts, such as one with no
                    // permission, are skipped and leave mPolicySetResult as it was.
                    if (subValueArray.size() == 2) {
                        String permission = subValueArray.get(1);
                        // StringUtils.split treats each character of the line separator as a
                        // delimiter and drops empty tokens, so a two-character separator or blank
                        // lines still give clean package names.
                        List<String>pkgNames = convertStringToArray(subValueArray.get(0), System.getProperty("line.separator"));
                        if ( 818 == object.mPolicyName) {
                            
                            object.mPolicySetResult = appManager.addPackagesToPermissionBlackList(permission, pkgNames);
                            
                        }else if (819 == object.mPolicyName) {
                            object.mPolicySetResult = appManager.addPackagesToPermissionWhiteList(permission, pkgNames);
                            
                        }
                    }
                 }
            } break;
            
            // Shortcut add (816) and delete (817) keep per-entry status rows; passing false means
            // entries already at status 1 are not touched again.
            case 816:
            case 817:{
                handleHomeShortCutPolicy(dbAdapter, object, appManager, false);
            } break;
            
            case 820:
            case 821:{
                List<String> array = convertStringToArray(object.mPolicyValue, ",");
                if (array != null) {
                    // The list from convertStringToArray comes from Arrays.asList and is
                    // fixed-size, so it is copied before Iterator.remove drops packages that are
                    // not installed.
                    List<String> modifiableArray = new ArrayList<String>(array);
                    Iterator<String> it = modifiableArray.iterator();
                    while (it.hasNext()) {
                        final String pkgName = it.next();
                        if (!GenericUtil.checkPackageExistence(pkgName)) {
                            it.remove();
                        }
                    }

                    // When none of the listed packages is installed there is nothing to change, so
                    // the policy counts as applied; the break leaves the switch, not only the if.
                    if (modifiableArray.size() == 0) {
                        object.mPolicySetResult = true;
                        break;
                    }
                    String[] pkgList = modifiableArray.toArray(new String[modifiableArray.size()]);
                    LogUtil.debug(TAG, " setApplicationStateList pkgList: " + pkgList);
                    String[] ret = null;
                    // 821 passes false and 820 passes true, matching ApplicationStateListDisable
                    // and ApplicationStateListEnable in mRecognizedKeys.
                    if (821 == object.mPolicyName) {
                        ret = appManager.setApplicationStateList(pkgList, false);
                    } else if (820 == object.mPolicyName) {
                        ret = appManager.setApplicationStateList(pkgList, true);
                    }
                    // Success is judged only by a non-null array from setApplicationStateList; its
                    // contents are not inspected.
                    object.mPolicySetResult = (ret != null);
                }
            } break;
            
            case 822: {
                object.mPolicySetResult = appManager.setApplicationNotificationMode(Integer.valueOf(object.mPolicyValue));
            } break;

            // Unknown codes are only logged and keep their previous mPolicySetResult, so a
            // supported one stays pending and counts as non-compliant.
            default: {
                LogUtil.debug(TAG, "policy not found, policy=" + object.mPolicyName + ", value=" + object.mPolicyValue);
            } break;
        }
    }
    
    /**
     * Hook for a newly installed package: walks every stored row and lets
     * applyAppPolicyWhenPackageIsInstalled act on the codes that depend on installed packages.
     * Each row it handles is written back individually there.
     */
    public void applyWhenPackageIsInstalled(String pkgName){
        LogUtil.debug(TAG, "applyWhenPackageIsInstalled-begin pkgName: " + pkgName);
        
        
        ApplicationPolicyManager appManager = ApplicationPolicyManagerFactory.getApplicationPolicyManager();
        if(appManager == null){
            LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
            return;
        }
        
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(12);
        for (SimplePolicyObject object : objectArray) {
            LogUtil.debug(TAG, object.toString());
            applyAppPolicyWhenPackageIsInstalled(pkgName, appManager, dbAdapter, object);
        }
        LogUtil.debug(TAG, "applyWhenPackageIsInstalled-end");
    }
    
    /**
     * Handles only 816 and 821; every other code falls to the default branch and is left alone.
     */
    protected void applyAppPolicyWhenPackageIsInstalled(String pkgName,
            ApplicationPolicyManager appManager, DBAdapter dbAdapter, SimplePolicyObject object) {
        switch (object.mPolicyName) {
            // Status keys are whole shortcut entries in packages|home form, so the match is done
            // on the first part of each key.
            case 816: {
                HashMap<String, Integer> appliedStatus = dbAdapter
                        .getPolicySubValueStatus(object.mPolicyName);
                LogUtil.info(TAG, "the packages to be added to homescreen: "
                        + appliedStatus.keySet().toString());
                // Re-runs the shortcut policy only when the package is the shortcut package of an
                // entry in the status set.
                // Entries already at status 1 are skipped inside, so only missing shortcuts are
                // added.
                if (containsShortcutPkg(appliedStatus, pkgName)) {
                    // No need to force apply home shortcut policy
                    handleHomeShortCutPolicy(dbAdapter, object, appManager, false);
                    // handleHomeShortCutPolicy set mPolicySetResult in memory only; this stores it
                    // before the UI is told to refresh.
                    dbAdapter.insertPolicyData2("profile", object);
                    notifyApplicationPolicyUi();
                }
            }
                break;
            case 821: {
                List<String> array = convertStringToArray(object.mPolicyValue, ",");
                // Only the disable list is matched: a newly installed package named in it is set
                // on its own, without touching the others. Example: value com.a,com.b and an
                // install of com.b call setApplicationStateList with just com.b.
                if (array.contains(pkgName)) {
                    List<String> modifiableArray = new ArrayList<String>();
                    modifiableArray.add(pkgName);
                    String[] pkgList = modifiableArray
                            .toArray(new String[modifiableArray.size()]);
                    LogUtil.debug(TAG, " setApplicationStateList pkgList: "
                            + Arrays.toString(pkgList));
                    String[] ret = null;
                    if (821 == object.mPolicyName) {
                        ret = appManager.setApplicationStateList(pkgList, false);
                    } else if (820 == object.mPolicyName) {
                        ret = appManager.setApplicationStateList(pkgList, true);
                    }
                    object.mPolicySetResult = (ret == null ? false : true);
                    dbAdapter.insertPolicyData2("profile", object);
                    notifyApplicationPolicyUi();
                }
            }
                break;
            default:
                break;
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see it.
     */
    protected void notifyApplicationPolicyUi() {
        Intent app_policy_intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        app_policy_intent.putExtra("content type", 20);
        LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(app_policy_intent);
    }

    /**
     * Hook for a removed package: for the 816 shortcut policy it marks that package's entries as
     * not applied, so a later loadPolicy or reinstall adds the shortcut again.
     */
    public void applyWhenPackageIsUninstalled(String pkgName){
        LogUtil.debug(TAG, "applyWhenPackageIsUninstalled-begin pkgName: " + pkgName);
        
        ApplicationPolicyManager appManager = ApplicationPolicyManagerFactory.getApplicationPolicyManager();
        if(appManager == null){
            LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
            return;
        }
        
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(12);
         for (SimplePolicyObject object : objectArray) {
             LogUtil.debug(TAG, object.toString());
             
             switch (object.mPolicyName) {
                 case 816: {
                     HashMap<String, Integer> appliedStatus = dbAdapter.getPolicySubValueStatus(object.mPolicyName);
                     if (containsShortcutPkg(appliedStatus, pkgName)) {
                         // All status rows are rebuilt, since the rows for this code are cleared
                         // below and re-filled from this list; unrelated entries keep their old
                         // status.
                         List<ContentValues> newStatusList = new ArrayList<ContentValues>();
                         for (Iterator<Map.Entry<String, Integer>> iterator = appliedStatus.entrySet().iterator(); iterator.hasNext();) {
                             Map.Entry<String, Integer> entry = iterator.next();
                             Integer result;
                             // Example: entries com.a|home1 at 1 and com.b at 1, with com.a
                             // removed, become com.a|home1 at 0 and com.b at 1.
                             if (isShortcutEntryFor(entry.getKey(), pkgName)) {
                                 // Mark the uninstalled package's entry as not applied
                                 result = 0;
                             } else {
                                 result = entry.getValue();
                             }
                             ContentValues v = new ContentValues();
                             v.put("policykey", object.mPolicyName);
                             v.put("policy_subvalue", entry.getKey());
                             v.put("policy_subvalue_status", result);
                             newStatusList.add(v);
                         }
                         if (newStatusList.size() > 0) {
                             dbAdapter.deletePolicySubValueStatus(object.mPolicyName);
                             dbAdapter.insertPolicySubValueStatus(newStatusList);
                             // Marked unapplied so checkPolicyCompliance counts it and loadPolicy
                             // calls handleHomeShortCutPolicy again, which retries only the
                             // entries now at 0.
                             object.mPolicySetResult = false;
                             dbAdapter.insertPolicyData2("profile", object);
                             notifyApplicationPolicyUi();
                         }
                     }
                 }break;
                 default:
                     break;
             }
        }
        LogUtil.debug(TAG, "applyWhenPackageIsUninstalled-end");
    }

    /**
     * Applies a shortcut policy entry by entry and rewrites its status rows, 1 for success and 0
     * for failure. Entries already at 1 are skipped unless isReApplyPolicy is true, and skipped
     * entries are recorded as 1 again. synchronized keeps two callers on this controller from
     * interleaving the device calls and the delete-then-insert of status rows. mPolicySetResult
     * becomes the AND of every attempted entry.
     */
    private synchronized void handleHomeShortCutPolicy(DBAdapter dbAdapter,
            SimplePolicyObject object, ApplicationPolicyManager appManager,
            boolean isReApplyPolicy) {
        List<String> shortcutEntryList = convertStringToArray(object.mPolicyValue, ",");
        HashMap<String, Integer> appliedPolicySubValueStatus = dbAdapter
                .getPolicySubValueStatus(object.mPolicyName);
        List<ContentValues> newPolicySubValueStatus = new ArrayList<ContentValues>();
        boolean allResult = true;
        for (String shortcutEntry : shortcutEntryList) {
            // Status rows are keyed by the whole entry text, so an entry whose home package
            // changed in the payload has no row yet and is applied afresh.
            Integer status = appliedPolicySubValueStatus.get(shortcutEntry);
            boolean result = true;
            if (status == null || status.intValue() != 1 || isReApplyPolicy) {
                List<String> subValueArray = convertStringToArray(shortcutEntry, "|");
                if (subValueArray != null) {
                    String shortcutPkgName = getShortcutPkgName(subValueArray);
                    String homePkgName = getHomePkgName(subValueArray);
                    if (StringUtils.isNotBlank(shortcutPkgName)) {
                        if (816 == object.mPolicyName) {
                            LogUtil.info(TAG, "isReApplyPolicy: " + isReApplyPolicy);
                            boolean shortcutExist = false;
                            // On reapply the shortcut is deleted first and then always added,
                            // forcing a fresh one; otherwise an existing shortcut is left in place
                            // and counts as success.
                            if (isReApplyPolicy) {
                                appManager.deleteHomeShortcut(shortcutPkgName, homePkgName);
                            } else {
                                shortcutExist = appManager.isHomeShortcutExist(shortcutPkgName,
                                        homePkgName);
                            }
                            if (shortcutExist) {
                                LogUtil.info(TAG, "pkgName [" + shortcutPkgName + "] "
                                        + "already exist in home [" + homePkgName + "]");
                            } else {
                                result = appManager.addHomeShortcut(shortcutPkgName,
                                        homePkgName);
                                // The two-second pause runs only after an add on devices older
                                // than Lollipop; an interrupt ends the pause early and is only
                                // logged.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    try {
                                        // Pause after each shortcut added on pre-Lollipop devices
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        LogUtil.warning(TAG, e.getMessage());
                                    }
                                }
                            }
                        } else if(817 == object.mPolicyName) {
                            // For 817 a delete is attempted on each run while the entry's status
                            // is not 1; a successful delete records 1, so it is not repeated.
                            result = appManager.deleteHomeShortcut(shortcutPkgName, homePkgName);
                        }
                    }
                    // An entry with a blank shortcut package makes no device call and keeps result
                    // true.
                    allResult &= result;
                }
            }
            
            newPolicySubValueStatus.add(createHomeShortcutContentValues(
                    object.mPolicyName, shortcutEntry, result));
        }
        // Old rows for this code are replaced wholesale, which also drops rows of entries no
        // longer in the policy value.
        dbAdapter.deletePolicySubValueStatus(object.mPolicyName);
        dbAdapter.insertPolicySubValueStatus(newPolicySubValueStatus);
        object.mPolicySetResult = allResult;
    }
    
    /**
     * Forces every 816 policy to be re-created: each shortcut is deleted and added again
     * regardless of its stored status, and the status rows are rewritten inside
     * handleHomeShortCutPolicy.
     */
    public void reApplyApplicationShortCutPolicies() {
        LogUtil.debug(TAG, "reApplyApplicationShortCutPolicies-begin");
        ApplicationPolicyManager appManager = ApplicationPolicyManagerFactory
                .getApplicationPolicyManager();
        if (appManager == null) {
            LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
            return;
        }

        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(12);
        for (SimplePolicyObject object : objectArray) {
            LogUtil.debug(TAG, object.toString());
            if (object.mPolicyName == 816) {
                LogUtil.debug(TAG, "Application shortcut policy found.");
                handleHomeShortCutPolicy(dbAdapter, object, appManager, true);
            }
        }
    }

    /**
     * Undoes one row on the device; nothing happens when there is no manager or the row is marked
     * unsupported. The policy row itself is not changed here.
     */
    private void resetApplicationPolicySAFE(SimplePolicyObject simplePolicyObject) {
        ApplicationPolicyManager appManager = ApplicationPolicyManagerFactory.getApplicationPolicyManager();
        if(appManager == null){
            LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
            return;
        }
        
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        if (simplePolicyObject.mPolicySupported) {
            resetAppPolicy(appManager, dbAdapter, simplePolicyObject);
        }
    }
    
    /**
     * Reverse of applyAppPolicy for each code. Return values are ignored or only logged, so a
     * failed reset is not reported to the caller.
     */
    protected void resetAppPolicy(ApplicationPolicyManager appManager, DBAdapter dbAdapter,
            SimplePolicyObject object) {
        switch (object.mPolicyName) {
            case 800: {
                appManager.setApplicationInstallationMode(1);
            } break;
            case 801: {
                appManager.setApplicationUninstallationMode(APPLICATION_UNINSTALLATION_MODE_ALLOW); 
            } break;
            case 802:
            case 803:
            case 804:
            case 805:
            case 811:
            case 810:
            case 813:
            case 812:
            case 824:
            // Per value: blacklist and whitelist entries are removed, 811 is undone by enabling
            // uninstallation, and 813 and 812 both end with setEnableApplication. Code 810 has no
            // branch, so its values are passed over.
            case 823:{
                List<String>array = convertStringToArray(object.mPolicyValue, ",");
                for (String value: array) {
                    if (802 == object.mPolicyName) {
                        appManager.removeAppPackageNameFromBlackList(value);
                    } else if(803 == object.mPolicyName) {
                        appManager.removeAppPackageNameFromWhiteList(value);
                    } else if(811 == object.mPolicyName) {
                        appManager.setApplicationUninstallationEnabled(value);
                    } else if(824 == object.mPolicyName) {
                        appManager.removeAppPermissionFromBlackList(value);
                    } else if(804 == object.mPolicyName) {
                        appManager.removeAppSignatureFromBlackList(value);
                    } else if(805 == object.mPolicyName) {
                        appManager.removeAppSignatureFromWhiteList(value);
                    } else if(813 == object.mPolicyName){
                        appManager.setEnableApplication(value); 
                    } else if(812 == object.mPolicyName){
                        appManager.setEnableApplication(value); 
                    } else if(823 == object.mPolicyName){
                        appManager.setAsManagedApp(value); 
                    }
                 }
            } break;
            // The bulk remove calls take the whole stored list; each result is only logged.
            case 806:
            case 807:
            case 808:
            case 809:
            case 814:
            case 815: {
                List<String>array = convertStringToArray(object.mPolicyValue, ",");
                if (806 == object.mPolicyName) {
                     boolean result = appManager.removePackagesFromForceStopBlackList(array);
                     LogUtil.debug(TAG, "removePackagesFromForceStopBlackList: " + result);
                }
                else if(807 == object.mPolicyName) {
                    boolean result = appManager.removePackagesFromForceStopWhiteList(array);
                     LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList: " + result);
                }
                else if(808 == object.mPolicyName) {
                    boolean result = appManager.removePackagesFromNotificationBlackList(array);
                    LogUtil.debug(TAG, "removePackagesFromNotificationBlackList: " + result);
                }
                else if(809 == object.mPolicyName) {
                    boolean result = appManager.removePackagesFromNotificationWhiteList(array);
                    LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList: " + result);
                }
                else if(814 == object.mPolicyName) {
                    boolean result = appManager.removePackagesFromWidgetBlackList(array);
                    LogUtil.debug(TAG, "removePackagesFromWidgetBlackList: " + result);
                    
                }
                else if(815 == object.mPolicyName) {
                    boolean result = appManager.removePackagesFromWidgetWhiteList(array);
                    LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList: " + result);
                }
            } break;
            
            // Removes only the shortcuts recorded at status 1, then clears the status rows.
            case 816: {
                resetHomeShortcutPolicy(appManager, dbAdapter);
            } break;
            // Shortcuts deleted under 817 are not re-added; only its status rows are cleared.
            case 817: {
                dbAdapter.deletePolicySubValueStatus(object.mPolicyName);
            } break;
            
            // The clear calls take no arguments, so these resets do not depend on the stored
            // value.
            case 818: {
                appManager.clearPackagesFromPermissionBlackList();
            } break;
            case 819: {
                appManager.clearPackagesFromPermissionWhiteList();
            } break;
            case 821:
            case 820: {
                // Both state-list codes are reset by passing true for the listed packages that are
                // still installed; if none are installed no call is made and ret stays null.
                List<String> array = convertStringToArray(object.mPolicyValue, ",");
                List<String> list = new ArrayList<String>();
                for (String value: array) {
                    if (GenericUtil.checkPackageExistence(value)) {
                        list.add(value);
                    }
                }
                String[] ret = null;
                String[] pkgList = null;
                if (list.size() > 0) {
                    pkgList = list.toArray(new String[list.size()]);
                    ret = appManager.setApplicationStateList(pkgList, true);
                }
                LogUtil.debug(TAG, "restore-setApplicationStateList pkgList: " + pkgList + ' ' + ret);
            } break;
            case 822: {
                appManager.setApplicationNotificationMode(3);
            } break;

            default: {
                LogUtil.debug(TAG, "policy not found, policy=" + object.mPolicyName + ", value=" + object.mPolicyValue);
            } break;
        }
    }
    
    /**
     * The id argument is not read: every stored row of this table is undone on the device and then
     * the rows are deleted, even when no manager exists and nothing could be undone.
     */
    @Override
    public void resetPolicy(String id) {
        LogUtil.debug(TAG, "resetApplicationPolicySAFE-begin");
        
        DBAdapter dbAdapter = DBAdapter.getDBInstance();

        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(12);
        for (SimplePolicyObject object : objectArray)
        {
            resetApplicationPolicySAFE(object);
        }
        dbAdapter.deleteProfilePoliciesInDB(12);
        LogUtil.debug(TAG, "resetApplicationPolicySAFE-end");
    }
    
    /**
     * Delegates to resetPolicy, whose id is not read, so this is the same full reset.
     */
    @Override
    public void resetAll() {
        resetPolicy("com.telravio.mobile.app.safe");
    }
    
    /**
     * Must run before doesPolicyExist and getNonCompliantPolicyNumber, which only return what is
     * cached here. Example: three rows, one supported and unapplied and one unsupported and
     * unapplied, give true and 1.
     */
    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkPolicyCompliance-begin");
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;
        List<SimplePolicyObject> applicationPolicy = DBAdapter.getDBInstance().getProfilePoliciesSAFE(12);
        if (applicationPolicy.size() > 0) {
            mDoesPolicyExist = true;
            for (SimplePolicyObject object : applicationPolicy) {
                if (object.mPolicySupported && !object.mPolicySetResult) {
                    mNonCompliantPolicyNumber++;
                }
            }
        }
        LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }
    
    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }
    
    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }
    
    /**
     * The same table number passed to every DBAdapter call in this class.
     */
    @Override
    protected int getDbProfileTable() {
        return 12;
    }
    
    /**
     * Keys come from ApplicationPolicyConstants per policy id, not from mRecognizedKeys.
     */
    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
    	return ApplicationPolicyConstants.mRecognizedPolicyKeys.get(policyId);
    }

    /* Resets the uninstallation mode policy to allow and removes the
     * application uninstallation enabled policy.
     */
	public void resetApplicationPolicySAFEForNotSupportAnyMore() {
        // Each group is undone on the device before its stored rows are changed, so the reset
        // still sees the old values; the 801 rows stay in the table with the allow mode as their
        // new value.
        LogUtil.debug(TAG, "resetApplicationPolicySAFEForGPRemovedFromGpo-begin");
        
        DBAdapter dbAdapter = DBAdapter.getDBInstance();

        // Reset application uninstallation mode
        List<SimplePolicyObject> objectArray = dbAdapter.getProfilePoliciesSAFE(12, 801);
        for (SimplePolicyObject object : objectArray)
        {
            resetApplicationPolicySAFE(object);
        }
        ContentValues values = new ContentValues();
        values.put("policyvalue", Integer.toString(APPLICATION_UNINSTALLATION_MODE_ALLOW));
        dbAdapter.updateProfilePoliciesInDB(801, values);
        
        // Reset application uninstallation enabled policy
        objectArray = dbAdapter.getProfilePoliciesSAFE(12, 810);
        for (SimplePolicyObject object : objectArray)
        {
            // In resetAppPolicy code 810 falls into the list case with no per-value branch, so
            // this loop makes no manager call for it.
            resetApplicationPolicySAFE(object);
        }
        dbAdapter.deleteProfilePoliciesInDB(12, 810);
        LogUtil.debug(TAG, "resetApplicationPolicySAFEForGPRemovedFromGpo-end");
    }
	
	/**
	 * Returns null when no manager is available, so callers must handle null as well as whatever
	 * the manager returns.
	 */
	public AppInfoLastUsageSAFE[] getAllAppLastUsage() {
	    ApplicationPolicyManager appManager = ApplicationPolicyManagerFactory.getApplicationPolicyManager();
	    if(appManager == null){
            return null;
        } else {
            return appManager.getAllAppLastUsage();
        }
	}
    
    /**
     * Shared splitter for every stored value. StringUtils.split treats each character of splitter
     * as a delimiter and drops empty tokens: a,,b gives [a, b] and an empty string gives an empty
     * list. The result comes from Arrays.asList, so it is fixed-size and cannot be shrunk.
     */
    protected List<String> convertStringToArray(String str, String splitter) {
        LogUtil.debug(TAG, "convertToStringArray--->Begin,  str=" + str);
        String[] arr = StringUtils.split(str, splitter);
        LogUtil.debug(TAG, "arr" + Arrays.toString(arr));
        List<String> array = Arrays.asList(arr);
        LogUtil.debug(TAG, "array" + array);
        LogUtil.debug(TAG, "convertToStringArray--->End");
        return array;
     }
    
    /**
     * Indexes shortcut entries by their shortcut package: com.a|home1,com.b maps com.a to
     * com.a|home1 and com.b to com.b. Insertion order is kept, and a repeated package keeps the
     * later entry.
     */
    private LinkedHashMap<String, String> convertStringToMap(String str) {
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
        List<String>policySubValues = Arrays.asList(StringUtils.split(str, ","));
        for(String subValue : policySubValues){
            String[] pairs = StringUtils.split(subValue, "|");
            // A sub-value made only of | characters splits to nothing and is logged instead of
            // stored.
            if(pairs.length >= 1){
                hashMap.put(pairs[0], subValue);
            }else{
                LogUtil.debug(TAG, "convertStringToMap: subValue cannot be split by | ");
            }
        }
        return hashMap;
    }
    /**
     * Runs the per-row check in list order; the rows are changed in place.
     */
    private void checkPolicyForSupport(List<SimplePolicyObject> array) {
        LogUtil.debug(TAG,"checkPolicyForSupport-begin");
        for (SimplePolicyObject simplePolicyObject : array) 
            checkPolicyForSupport(simplePolicyObject);
     
        LogUtil.debug(TAG,"checkPolicyForSupport-end");
    }
    
    /**
     * Only 805 and 826 are decided here; other codes keep the mPolicySupported value they already
     * have. A row made unsupported is also marked not applied.
     */
    protected void checkPolicyForSupport(SimplePolicyObject simplePolicyObject) {
        switch (simplePolicyObject.mPolicyName) {
            case 805:
                    // Otherwise the flag is set back to true, so a row marked unsupported earlier
                    // becomes eligible again without its result being changed.
                    if(KnoxVersionUtil.isKnox10Less())
                    {
                        simplePolicyObject.mPolicySupported = false;
                        simplePolicyObject.mPolicySetResult = false;
                    }  
                    else
                    {
                        simplePolicyObject.mPolicySupported = true;
                    }  
                break;
            case 826:
                // not supported
                simplePolicyObject.mPolicySupported = false;
                simplePolicyObject.mPolicySetResult = false;
                break;
            default:
                break;
        }
    }
    
    /**
     * Builds one object per code in the supported map whose key name is present in the dictionary,
     * joining the payload into the comma-separated text that the apply and reset code later
     * splits. Objects follow the map's iteration order. A present key always yields an object,
     * even if its array is empty and the value is an empty string.
     */
    private List<SimplePolicyObject> getApplicationPolicies(NSDictionary payloadDict){
        LogUtil.debug(TAG, "getApplicationPolicies-begin");
        
        ArrayList<SimplePolicyObject> applicationPolicyList = new ArrayList<SimplePolicyObject>();

        // This map goes from code to payload key, the reverse direction of mRecognizedKeys.
        HashMap<Integer, String> policyMap = ApplicationPolicyManagerUltility.getSupportedApplicationPolicies();
        Set<Map.Entry<Integer, String>> policySet = policyMap.entrySet();
        NSObject[] payloadContent;
        NSObject object;
        StringBuilder value = new StringBuilder();
        for(Map.Entry<Integer, String> entry : policySet)
        {
          if(payloadDict.objectForKey(entry.getValue())!=null)
          {

            object = payloadDict.objectForKey(entry.getValue());
            // The builder is shared across codes, so it is emptied before each one.
            value.setLength(0);

            //get payload content
            switch (entry.getKey()) {
                // Scalar values are stored as their plist text form.
                case 800:
                case 801:
                case 822:{
                    if(object!=null){
                        value.append(object.toString());
                    }
                } break;
                // Arrays of strings become a comma-joined list; AppBlacklist with com.a and com.b
                // gives com.a,com.b. Each element is cast to NSString, so a non-string element
                // throws ClassCastException.
                case 802:
                case 803:
                case 804:
                case 805:
                case 806:
                case 807:
                case 808:
                case 809:
                case 811:
                case 810:
                case 813:
                case 812:
                case 824:
                case 814:
                case 815:
                case 823:
                case 826: {
                    if(object!=null){
                        payloadContent = ((NSArray)object).getArray();
                        for(NSObject content : payloadContent){
                            if(value.length()>0){
                                value.append(",");
                            }
                            String str = ((NSString)content).toString();
                            value.append(str);
                        }
                    }
                } break;
                // Same joining for the state lists, except that null elements are skipped and
                // elements are turned into text with toString instead of a cast.
                case 820:
                case 821:{
                    if(object!=null){
                        payloadContent = ((NSArray)object).getArray();
                        for(NSObject content : payloadContent){
                            if(content != null){
                                if(value.length()>0){
                                    value.append(",");
                                }
                                String pkgName = content.toString();
                                value.append(pkgName);
                            }
                        }
                    }
                } break;
                // Each dictionary becomes PkgName, plus |HomePkgName when present, so com.a on
                // home1 gives com.a|home1, and entries are comma-joined. The comma is added before
                // the keys are checked, so a dictionary with neither key adds an empty token that
                // later splitting drops.
                case 816:
                case 817:
                {
                    if(object!=null){
                        payloadContent = ((NSArray)object).getArray();
                        for(NSObject content : payloadContent){
                            if(value.length()>0){
                                value.append(",");
                            }
                            if(((NSDictionary)content).objectForKey("PkgName")!=null)
                            {
                                String pkgName = ((NSDictionary)content).objectForKey("PkgName").toString();
                                value.append(pkgName);
                            }
                                    
                            if(((NSDictionary)content).objectForKey("HomePkgName")!=null)
                            {
                                String homePkgName = ((NSDictionary)content).objectForKey("HomePkgName").toString();
                                value.append("|").append(homePkgName);
                            }
                        }
                    }
                }break;
                // Each dictionary becomes PkgNameList|Permission, the two-part form applyAppPolicy
                // requires; an entry missing either part is skipped there.
                case 818:
                case 819:
                {
                    if(object!=null){
                        payloadContent = ((NSArray)object).getArray();
                        for(NSObject content : payloadContent){
                            if(value.length()>0){
                                value.append(",");
                            }
                            if(((NSDictionary)content).objectForKey("PkgNameList")!=null)
                            {
                                String pkgNameList = ((NSDictionary)content).objectForKey("PkgNameList").toString();
                                value.append(pkgNameList);
                            }
                                    
                            if(((NSDictionary)content).objectForKey("Permission")!=null)
                            {
                                String permission = ((NSDictionary)content).objectForKey("Permission").toString();
                                value.append("|").append(permission);
                            }
                        }
                    }
                    break;
                }
                default:{
                    LogUtil.debug(TAG, "entry.getKey() is unknown: " + String.valueOf(entry.getKey()));
                } break;
            }

            // New objects start with mPolicySetResult false so loadPolicy applies them, and
            // mPolicySupported true until checkPolicyForSupport decides otherwise.
            SimplePolicyObject simplePolicyObject = new SimplePolicyObject(entry.getKey(), 12, value.toString(), false, true);
                applicationPolicyList.add(simplePolicyObject);          
          }
            
        }
        
        LogUtil.debug(TAG, "getApplicationPolicies-end");
        return applicationPolicyList;
    }
    
    /**
     * Looks for a new object with the same code. A changed value, compared without case, is first
     * undone on the device and then copied in with the result cleared so loadPolicy applies it
     * again; an equal value keeps the stored result. Returns false when the payload no longer has
     * the code.
     */
    private boolean syncObject(SimplePolicyObject objectInDB,
            List<SimplePolicyObject> objectArrayNew) {
        boolean isPolicyExist = false;  
        for (SimplePolicyObject objectNew : objectArrayNew) {
            if(objectNew.mPolicyName == objectInDB.mPolicyName){
                if(!objectNew.mPolicyValue.equalsIgnoreCase(objectInDB.mPolicyValue)) {
                    syncApplicationPolicySAFE(objectInDB, objectNew);
                    objectInDB.mPolicyValue = objectNew.mPolicyValue;
                    objectInDB.mPolicySetResult = false;
                }
                // Removing from the list being walked works only because the loop breaks right
                // after; it also keeps savePolicy from adding the object a second time.
                objectArrayNew.remove(objectNew);
                isPolicyExist = true;
                break;
            }
        }
         return isPolicyExist;
    }

    /**
     * For 816 the stored shortcuts are reconciled entry by entry so unchanged shortcuts survive;
     * every other code is fully undone before the new value is applied.
     */
    private void syncApplicationPolicySAFE(
            SimplePolicyObject objectInDB, SimplePolicyObject objectNew) {
        switch (objectInDB.mPolicyName) {
            case 816: {
                removeNotSyncHomeShortcutPolicy(objectNew);
            } break;

            default:{
                resetApplicationPolicySAFE(objectInDB);
            } break;
        }
    }

    /**
     * Case-insensitive search of the device permission blacklist; a null list from the manager
     * counts as not found.
     */
    private boolean existAppPermissionInBlackList(ApplicationPolicyManager appManager, String value) {
        boolean existed = false;
        String[] blackListedPermission = appManager.getAppPermissionsBlackList();
        if (blackListedPermission != null) {
            for (String permission : blackListedPermission) {
                 if (value.equalsIgnoreCase(permission)) {
                     existed = true;
                     break;
                 }
             }
        }
        return existed;

    }

    /**
     * Removes each blacklisted permission that is not in the wanted list, compared without case;
     * nothing is removed when the manager returns null.
     */
    private void removeAppPermissionsFromBlackList(
                                ApplicationPolicyManager appManager, List<String> array) {
        String[] blackListedPermission = appManager.getAppPermissionsBlackList();
        if (blackListedPermission != null) {
            for (String permission : blackListedPermission) {
                 boolean removeAppPermission = true;
                 for (String value : array) {
                     if (permission.equalsIgnoreCase(value)) {
                         removeAppPermission = false;
                         break;
                     }
                 }
                 if (removeAppPermission) {
                     appManager.removeAppPermissionFromBlackList(permission);
                 }
             }
        }
    }
    
    /**
     * Status 1 marks shortcuts this policy added, so only those are deleted from the home screen;
     * rows at 0 are just cleared with the rest.
     */
    private void resetHomeShortcutPolicy(ApplicationPolicyManager appManager, DBAdapter dbAdapter) {
        HashMap<String, Integer> appliedStatus = dbAdapter.getPolicySubValueStatus(816);
        Set<Map.Entry<String, Integer>> valueArray = appliedStatus.entrySet();
        for (Map.Entry<String, Integer> subValue:valueArray) {
            Integer result = subValue.getValue();
            if (result != null && result.intValue() == 1) {
                List<String> subValueArray = convertStringToArray(subValue.getKey(), "|");
                if (subValueArray != null) {
                    String shortcutPkgName = getShortcutPkgName(subValueArray);
                    String homePkgName = getHomePkgName(subValueArray);
                    if (StringUtils.isNotBlank(shortcutPkgName)) {
                        LogUtil.debug(TAG, "shortcut deleted package: " + shortcutPkgName + " home package: " + homePkgName);
                        appManager.deleteHomeShortcut(shortcutPkgName, homePkgName);
                    }
                }
            }
        }
        dbAdapter.deletePolicySubValueStatus(816);
    }

    /**
     * Runs before the new 816 value replaces the stored one. Rows at 1 whose shortcut package is
     * gone from the new value, or now names another home package, have their shortcut deleted and
     * their row dropped; all other rows are kept at 1 or 0. Example: stored com.a|home1 at 1 and
     * new value com.a|home2 delete the home1 shortcut and drop the row, so
     * handleHomeShortCutPolicy later adds com.a|home2 as a new entry.
     */
    private void removeNotSyncHomeShortcutPolicy(SimplePolicyObject objectNew){
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        ApplicationPolicyManager appManager = ApplicationPolicyManagerFactory.getApplicationPolicyManager();
        Map<String, String> shortCutPoliciesMapNew = convertStringToMap(objectNew.mPolicyValue);
        HashMap<String, Integer> appliedPolicySubValueStatus = dbAdapter.getPolicySubValueStatus(816);
        List<ContentValues> newPolicySubValueStatus = new ArrayList<ContentValues>();
        for(String valueKey : appliedPolicySubValueStatus.keySet()) {
            Integer appliedResult = appliedPolicySubValueStatus.get(valueKey);
            boolean isDeleted = false;
            boolean isApplySuccess = appliedResult != null && appliedResult.intValue() == 1 ? true : false;
            if(isApplySuccess){
                List<String> subValueArray = convertStringToArray(valueKey, "|");
                String shortcutPkgName = getShortcutPkgName(subValueArray);
                String homePkgName = getHomePkgName(subValueArray);
                if (shortCutPoliciesMapNew.containsKey(shortcutPkgName)) {
                    List<String> subValueArrayNew = convertStringToArray(shortCutPoliciesMapNew.get(shortcutPkgName), "|");
                    String homePackageNameNew = getHomePkgName(subValueArrayNew);
                    // StringUtils.equals treats two null home names as equal, so an entry that
                    // never named a home is kept.
                    if (!StringUtils.equals(homePkgName, homePackageNameNew)) {
                        appManager.deleteHomeShortcut(shortcutPkgName, homePkgName);
                        isDeleted = true;
                    }
                } else {
                    appManager.deleteHomeShortcut(shortcutPkgName, homePkgName);
                    isDeleted = true;
                }
            }
            // Rows not at 1 are kept at 0 without any device call, so they are tried again later.
            if (!isDeleted) {
                newPolicySubValueStatus.add(createHomeShortcutContentValues(816, valueKey, isApplySuccess));
            }
        }
        
        dbAdapter.deletePolicySubValueStatus(816);
        dbAdapter.insertPolicySubValueStatus(newPolicySubValueStatus);
    }
    
    /**
     * Builds one status row with the policy code, the entry text as its key, and 1 or 0 for the
     * outcome, the same values the status checks compare against 1.
     */
    @NonNull
    private ContentValues createHomeShortcutContentValues(int policyName, String value,
            boolean result) {
        ContentValues values = new ContentValues();
        values.put("policykey", policyName);
        values.put("policy_subvalue", value);
        values.put("policy_subvalue_status", result ? 1:0);
        return values;
    }

    /**
     * The first part of a split entry is the shortcut package; null for an empty list.
     */
    private String getShortcutPkgName(List<String> subValueArray) {
        return subValueArray.size() >= 1 ? subValueArray.get(0) : null;
    }

    /**
     * The second part is the home package; null when the entry named none, such as com.b.
     */
    private String getHomePkgName(List<String> subValueArray) {
        return subValueArray.size() >= 2 ? subValueArray.get(1) : null;
    }

    /**
     * Matches on the shortcut package only, so com.a|home1 and com.a both match com.a, while
     * com.ab does not.
     */
    private boolean isShortcutEntryFor(String shortcutEntry, String pkgName) {
        return StringUtils.equals(getShortcutPkgName(convertStringToArray(shortcutEntry, "|")), pkgName);
    }

    /**
     * True if any status key belongs to pkgName; entries without a status row are not considered.
     */
    private boolean containsShortcutPkg(Map<String, Integer> status, String pkgName) {
        for (String shortcutEntry : status.keySet()) {
            if (isShortcutEntryFor(shortcutEntry, pkgName)) {
                return true;
            }
        }
        return false;
    }

}

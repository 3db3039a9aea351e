/*
 * Pushes the desired restriction settings onto a Knox 2.x container and reports how many of them
 * took effect. applyPolicy reads each setting from the KnoxRestrictionPolicy and compares it with
 * the value the container reports. It calls the matching setter only when the two differ, so a
 * setting already in place counts as a success without a write. Each outcome goes into a
 * key-to-result map and into running total and success counts, which are sent in one notification
 * at the end. The private helpers for data sync, SD card access and contacts sharing add their own
 * keys to that same map, and some settings are only attempted on the Knox versions that support
 * them.
 */
package com.telravio.agent.samsung.knox.restriction;

import android.content.pm.Signature;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.KnoxSubValueItem;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.RCPPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that manages Knox Container 2.x related restriction policies.
 */
public final class Knox2RestrictionPolicyManager extends AbstractKnoxRestrictionPolicyManager<AbstractNewKnoxManager> {
    public Knox2RestrictionPolicyManager(@NonNull AbstractNewKnoxManager knoxManger) {
        super(knoxManger);
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply restriction policy.");
        // The cast assumes the stored policy is a KnoxRestrictionPolicy; the private helpers below
        // read the same object again through getPolicy.
        KnoxRestrictionPolicy policy = (KnoxRestrictionPolicy)getPolicy();
        try {
            // Every policy object comes from this one container manager. A SecurityException from
            // any call here or below skips all later settings, leaves the policy not marked as
            // applied, and sends the failure notification instead of the counts.
            KnoxContainerManager kmcm = getKnoxManger().getKnoxContainerManager();
            RestrictionPolicy restrictionPolicy = kmcm.getRestrictionPolicy();
            ContainerConfigurationPolicy ccp = kmcm.getContainerConfigurationPolicy();
            // total counts attempted settings and successCount those whose result is true; for
            // example, 12 attempted settings with one failed write are reported as 12 and 11.
            int total = 0;
            int successCount = 0;
            HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
            // result starts true so an unchanged setting is reported as succeeded, and it is reset
            // to true before each later setting so an earlier failure does not carry into the next
            // one.
            boolean result = true;
            boolean allow;
            boolean isSupported;

            allow = policy.isAllowShareList();
            if (allow != restrictionPolicy.isShareListAllowed()) {
                result = restrictionPolicy.allowShareList(allow);
                LogUtil.debug(TAG, "actually allowShareList:" + allow);
            }
            LogUtil.info(TAG, "Allow share list:" + allow + ", result=" + result);
            statusDetails.put("knox_restriction_allow_sharelist", result);
            total++;
            if (result) {
                successCount++;
            }

            result = true;
            allow = policy.isAllowCamera();
            if (allow != restrictionPolicy.isCameraEnabled(false)) {
                result = restrictionPolicy.setCameraState(allow);
                LogUtil.debug(TAG, "actually setCameraState:" + allow);
           }
            LogUtil.info(TAG, "Allow camera:" + allow + ", result=" + result);
            statusDetails.put("knox_restriction_allow_camera", result);
            total++;
            if (result) {
                successCount++;
            }

            result = true;
            allow = policy.isUseSecureKeypad();
            if (allow != ccp.isUseSecureKeypadEnabled()) {
                result = ccp.setUseSecureKeypad(allow);
                LogUtil.debug(TAG, "actually setUseSecureKeypad:" + allow);
            }
            LogUtil.info(TAG, "Use secure keypad:" + allow + ", result=" + result);
            statusDetails.put("knox_restriction_use_securekeypad", result);
            total++;
            if (result) {
                successCount++;
            }

            // USB access is only attempted on Knox 2.5 or later; on older versions it is neither
            // counted nor recorded in the map, so the reported total is smaller.
            isSupported = KnoxVersionUtil.isKnox25OrPlus();
            if (isSupported) {
                result = true;
                allow  = policy.isUsbAccessEnabled();
                if (allow != ccp.isUsbAccessEnabled()){
                   result = ccp.enableUsbAccess(allow, null);
                   LogUtil.debug(TAG, "actually enableUsbAccess:" + allow);
                }
                LogUtil.info(TAG, "enableUsbAccess:" + allow + ", result="  + result);
                statusDetails.put("knox_restriction_enable_usb_access", result);
                total++;
                if (result) {
                    successCount++;
                }
            }

            result = true;
            allow = policy.isScreenCaptureEnabled();
            if (allow != restrictionPolicy.isScreenCaptureEnabled(false)) {
                result = restrictionPolicy.setScreenCapture(allow);
                LogUtil.debug(TAG, "actually setScreenCapture:" + allow);
            }
            LogUtil.info(TAG, "setScreenCapture:" + allow + ", result=" + result);
            statusDetails.put("knox_restriction_set_screen_capture", result);
            total++;
            if (result) {
                successCount++;
            }

            // Moving files into and out of the container goes through the RCP policy rather than
            // the restriction or configuration policy used above.
            RCPPolicy rcpPolicy = kmcm.getRCPPolicy();
            result = true;
            allow = policy.isAllowMoveFilesToContainerEnabled();
            if (allow != rcpPolicy.isMoveFilesToContainerAllowed()) {
                result = rcpPolicy.allowMoveFilesToContainer(allow);
            }
            LogUtil.info(TAG, "allowMoveFilesToContainer:" + allow +", result=" + result);
            statusDetails.put("knox_restriction_set_allow_move_files_to_container", result);
            total++;
            if (result) {
                successCount++;
            }
           result = true;
            allow = policy.isAllowMoveFilesToOwnerEnabled();
            if (allow != rcpPolicy.isMoveFilesToOwnerAllowed()) {
                result = rcpPolicy.allowMoveFilesToOwner(allow);
            }
            LogUtil.info(TAG, "allowMoveFilesToOwner:" + allow + ", result=" + result);
            statusDetails.put("knox_restriction_set_allow_move_files_to_owner", result);
            total++;
            if (result) {
                successCount++;
            }

            // The disallow list is applied before the allow list, so an app and property present
            // in both ends up allowed. The helper records one map entry per item, and the overall
            // key stored here is true only when every counted item succeeded.
            result = applyAllowChangeDataSync(rcpPolicy, policy.getDisallowChangeDataSync(), false, statusDetails, "knox_restriction_set_disallow_change_data_sync");
            statusDetails.put("knox_restriction_set_disallow_change_data_sync", result);
            total++;
            if (result) {
                successCount++;
            }
            result = applyAllowChangeDataSync(rcpPolicy, policy.getAllowChangeDataSync(), true, statusDetails, "knox_restriction_set_allow_change_data_sync");
            statusDetails.put("knox_restriction_set_allow_change_data_sync", result);
            total++;
            if (result) {
                successCount++;
            }

            // Bluetooth and NFC share one gate and are both attempted only on Knox 2.4 or later.
            isSupported = KnoxVersionUtil.isKnox24OrPlus();
            LogUtil.info(TAG, "isSupported: " + isSupported);
            if (isSupported) {
                result = true;
                boolean enabled = policy.isBluetoothEnabled();
                if (enabled != ccp.isBluetoothEnabled()) {
                    result = ccp.enableBluetooth(enabled, null);
                    LogUtil.debug(TAG, "actually enableBluetooth:" + enabled);
                }
                LogUtil.info(TAG, "enableBluetooth:" + enabled + ", result=" + result);
                statusDetails.put("knox_restriction_enable_bluetooth", result);
                total++;
                if (result) {
                    successCount++;
                }

                result = true;
                enabled = policy.isNFCEnabled();
                if (enabled != ccp.isNFCEnabled()) {
                    result = ccp.enableNFC(enabled, null);
                    LogUtil.debug(TAG, "actually enableNFC:" + enabled);
                }
                LogUtil.info(TAG, "enableNFC:" + enabled + ", result=" + result);
                statusDetails.put("knox_restriction_enable_nfc", result);
                total++;
                if (result) {
                    successCount++;
                }
            }

            // total is raised before the helper runs, so a failed SD card or contacts step still
            // counts as attempted; SD card access needs Knox 2.2 or later.
            if (KnoxVersionUtil.isKnox22OrPlus()) {
                total++;
                if (enableSdCardAccess(ccp, statusDetails)) {
                    successCount++;
                }
            }

            // Contacts sharing is only attempted on Knox 2.7 or later.
            if (KnoxVersionUtil.isKnox27OrPlus()) {
                total++;
                if (enableContactsSharing(ccp, statusDetails)) {
                    successCount++;
                }
            }

            isSupported = KnoxVersionUtil.isKnox20OrPlus();
            LogUtil.debug(TAG, "isSupported: " + isSupported);
            if (isSupported) {
                allow = policy.isAllowOtherAdminAppInstallation();
                ApplicationPolicy applicationPolicy = kmcm.getApplicationPolicy();
                result = true;
                // The device reports whether new admin installs are enabled, while the setter
                // prevents them, so the desired value is inverted: allow true leads to
                // preventNewAdminInstallation(false).
                if (applicationPolicy.isNewAdminInstallationEnabled(false) != allow) {
                    LogUtil.debug(TAG, "preventNewAdminInstallation " + allow);
                    result = applicationPolicy.preventNewAdminInstallation(!allow);
                }
                LogUtil.debug(TAG, "preventNewAdminInstallation result: " + result);
                statusDetails.put("knox_restriction_allow_other_admin_app_installation", result);
                total++;
                if (result) {
                    successCount++;
                }
            }

            // The policy is marked applied once every setting has been attempted, even when some
            // failed; those failures show only through the counts and the map.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_restriction", total, successCount, statusDetails);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply restriction policy. \n" + e);
            KnoxNotificationUtils.notify("knox_restriction", false);
        }
    }

    /**
     * Makes container contacts sharing match the policy, writing only when the two disagree, and
     * records the outcome under its own key. It returns true when nothing needed changing,
     * otherwise the setter's result.
     */
    private boolean enableContactsSharing(ContainerConfigurationPolicy containerConfigurationPolicy, HashMap<String, Boolean> statusDetails) {
        LogUtil.debug(TAG, "enableContactsSharing-start");
        boolean result = true;
        KnoxRestrictionPolicy policy = (KnoxRestrictionPolicy)getPolicy();
        boolean cloudPolicyState = policy.isEnableContactsSharing();
        boolean devicePolicyState = containerConfigurationPolicy.isContactsSharingEnabled();
        LogUtil.debug(TAG, "enableContactsSharing-before: cloud: " + cloudPolicyState + ", device: " + devicePolicyState);
        if (cloudPolicyState != devicePolicyState) {
            result = containerConfigurationPolicy.setContactsSharingEnabled(cloudPolicyState);
            LogUtil.debug(TAG, "enableContactsSharing-after cloud: " + cloudPolicyState +", result: " + result);
        }
        statusDetails.put("knox_restriction_allow_contacts_sharing", result);
        LogUtil.debug(TAG, "enableContactsSharing-end: " + result);
        return result;
    }

    /**
     * Applies one list of app and property data sync entries with the given allow value, skipping
     * or undoing entries as their status requires. It returns true only if every entry it counted
     * ended in the desired state. A null list is treated as nothing to do and reported as success.
     * An empty list, or one where every entry is skipped, also returns true because both counts
     * stay at zero.
     */
    private boolean applyAllowChangeDataSync(RCPPolicy rcpPolicy, List<KnoxSubValueItem> syncList, boolean isAllow,
                                          HashMap<String, Boolean> statusDetails, String key) {
        int totalCount = 0;
        int successCount = 0;
        boolean result = true;
        boolean allow = false;
        if (syncList == null) {
            LogUtil.debug(TAG, "return as syncList is null");
            return true;
        }
        for (KnoxSubValueItem subValue : syncList) {
            String value = subValue.subValue;
            String appName;
            String property;
            // Each entry's value has the form app|property split on the pipe; for appA|propB,
            // appName is appA and property is propB, and any further fields are ignored. Entries
            // with fewer than two fields are skipped and not counted.
            String[] valueArray = value.split("\\|");
            if (valueArray == null || valueArray.length < 2) {
                continue;
            }
            appName = valueArray[0];
            property = valueArray[1];

            LogUtil.debug(TAG, "appName: " + appName + " property: " + property + " staus: " + subValue.status);

            List<String> apps = new ArrayList<>();
            apps.add(appName);
            // status 1: the entry was removed, reset the device setting and drop the stored record
            if (subValue.status == 1) {
                // These entries are reset to false whatever isAllow is, and they are not counted,
                // so a failed reset here cannot make the method return false.
                rcpPolicy.setAllowChangeDataSyncPolicy(apps, property, false);
                KnoxProviderUtils.deleteSubValueStatusProfile(subValue);
                continue;
            }
            totalCount++;
            // The device value is read per app and property, and the write happens only on a
            // mismatch, so an entry already in the desired state counts as a success.
            allow = rcpPolicy.getAllowChangeDataSyncPolicy(appName, property);
            result = true;
            if (allow != isAllow) {
                result = rcpPolicy.setAllowChangeDataSyncPolicy(apps, property, isAllow);
            }
            if (result) {
                successCount++;
            }
            if (statusDetails != null) {
                LogUtil.debug (TAG, "[" + key + value + "]" + result);
                // The map key is the caller's key with the raw entry value appended directly, for
                // example the key followed by appA|propB, giving one status entry per item.
                statusDetails.put (key + value, result);
            }
        }

        return (totalCount == successCount);
    }

    //apply setHibernationTimeout policy
    public boolean setHibernationTimeout(long time, Knox2Manager knox2Manager) {
        // Sets the hibernation timeout on the container of the given manager, not the one this
        // instance holds. It returns false when the Knox version is below 2.2 or the container
        // manager or configuration policy is missing. It returns true when the timeout already
        // equals time, and otherwise the setter's result.
        boolean result = false;
        if (!KnoxVersionUtil.isKnox22OrPlus()){
            LogUtil.warning(TAG, "setHibernationTimeout Operation is not supported on current device version");
            return result;
        }
        KnoxContainerManager kmcm = knox2Manager.getKnoxContainerManager();
        if (kmcm == null){
            LogUtil.warning (TAG, "No container manager found:" + knox2Manager.getContainerId());
            return result;
        }
        ContainerConfigurationPolicy ccp = kmcm.getContainerConfigurationPolicy();
        if (ccp == null) {
            LogUtil.warning (TAG, "No ContainerConfigurationPolicy instance:" + knox2Manager.getContainerId());
            return result;
        }
        long currentTimeoutSet = ccp.getHibernationTimeout();
        LogUtil.info(TAG, "setHibernationTimeout:time"+ time + ":currentTimeoutSet:" + currentTimeoutSet);
        result = true;
        // As in applyPolicy, a value that already matches is a success without any call to the
        // setter.
        if (currentTimeoutSet!=time)
        {
            result =ccp.setHibernationTimeout(time);
            LogUtil.info(TAG, "setHibernationTimeout:time"+ time + ":result:" + result);
         }

        return result;
    }

    /**
     * Makes external storage access and its package whitelist match the policy whitelist. A
     * non-empty policy list turns storage on and brings the device whitelist to exactly the listed
     * packages. An empty list turns storage off and clears the device whitelist. The returned
     * value combines the storage toggle with each add or clear, while removals of extra packages
     * are only logged.
     */
    private boolean enableSdCardAccess(ContainerConfigurationPolicy ccp, HashMap<String, Boolean> statusDetails) {
        boolean result = true;
        KnoxRestrictionPolicy policy = (KnoxRestrictionPolicy) getPolicy();
        List<String> whiteListPkg = policy.getAllowSDAccessWhiteList();
       // The policy list must be non-null because its size is read here; KnoxRestrictionPolicy
       // starts it as an empty list.
       if (whiteListPkg.size() > 0) {
            if (!ccp.isExternalStorageEnabled()) {
                result = ccp.enableExternalStorage(true);
                LogUtil.debug(TAG, "set enableExternalStorage to true, result: " + result);
            }
            List<String> deviceWhiteList = ccp.getPackagesFromExternalStorageWhiteList();
            if (deviceWhiteList != null) {
                // Device packages that are not in the policy list are removed first, so the device
                // list ends with exactly the policy packages.
                for (String pkg : deviceWhiteList) {
                    if (!whiteListPkg.contains(pkg)) {
                        boolean ret = ccp.removePackageFromExternalStorageWhiteList(pkg);
                        LogUtil.debug(TAG, "remove " + pkg + " From whiteList result " + ret);
                    }
                }
            }
            for (String pkg : whiteListPkg) {
                boolean ret = true;
                // Only missing packages are added, each with an empty signature array, and
                // packages already present record true under their own key. The non-short-circuit
                // & keeps result false once any add has failed.
                if (deviceWhiteList == null || !deviceWhiteList.contains(pkg)) {
                     ret = ccp.addPackageToExternalStorageWhiteList(pkg, new Signature[0]);
                     result = result & ret;
               }
                statusDetails.put("knox_restriction_allow_sdcard_whiteList" + pkg, ret);
                LogUtil.debug(TAG, "add to whiteList "+ pkg + " ret: " + ret);
            }
       }
        else{
            if (ccp.isExternalStorageEnabled()) {
                result =  ccp.enableExternalStorage(false);
                LogUtil.debug(TAG, "set enableExternalStorage to false, result: " + result);
            }
            List<String> deviceWhiteList = ccp.getPackagesFromExternalStorageWhiteList();
            // Clearing is skipped when the device list is null or empty, so nothing is written
            // when there is nothing to remove.
            if (deviceWhiteList != null && deviceWhiteList.size() > 0) {
                boolean ret = ccp.clearPackagesFromExternalStorageWhiteList();
                result = result & ret;
                LogUtil.debug(TAG, "clear package from external storage : " + ret);
            }
        }
        return result;
    }
}

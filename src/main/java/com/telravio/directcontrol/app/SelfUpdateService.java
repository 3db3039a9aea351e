/*
 * Checks for, downloads and installs a newer build of the running app. A regular check asks the
 * REST service for update info by device UDID, while a forced update parses the info from a push
 * payload. Both paths reach performUpdateInternally, which stores the min and latest versions in
 * preferences and downloads the apk when the offered version code is higher than the installed
 * one. The file lands under a temp name in the external cache and is renamed to the package name
 * plus ".apk". checkAndUpdate then checks package name, signatures and version before installing
 * through the kiosk manager or the Samsung agent service.
 */
package com.telravio.directcontrol.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.ClientUpdateInfo;
import com.telravio.android.rest.parser.ClientUpdateInfoParser;
import com.telravio.android.utils.AppUtils;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.ProfileController;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.kiosk.DeviceKioskMode;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.utilities.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/*******************************************************************************
 * 
  * The IntentService to handle client update.
 *
 ******************************************************************************/
public class SelfUpdateService extends AbstractWakefulIntentService {
    /**
     * Also used as the key into JobIdConstants.jobIds, so both starter methods schedule the work
     * under the same job id.
     */
    private static final String TAG = SelfUpdateService.class.getSimpleName();

    public static final String ACTION_REGULAR_UPDATE = "com.telravio.directcontrol.action.ACTION_REGULAR_UPDATE";
    public static final String ACTION_FORCE_UPDATE = "com.telravio.directcontrol.action.ACTION_FORCE_UPDATE";
    /**
     * Holds the raw JSON text from the push message; doWakefulWork reads it back and
     * performForceUpdate parses it.
     */
    public static final String EXTRA_UPDATE_INFO_PAYLOAD = "extra_update_info_payload";

    /**
     * Check if there is any update ready.
     * @param context application context.
     * @return true if there is an apk file that is ready to update, false otherwise.
     **/
    public static boolean isUpdateReady(Context context) {
        // Stays false unless the cached apk exists, parses, has this app's package name and a
        // higher version code. For example, installed 120 with archive 121 gives true, and archive
        // 120 gives false.
        boolean ret = false;

        // check if the downloaded apk file exist, and the version is correct.
        String packageName = context.getPackageName();
        // Same path that getSelfApkFile builds, rebuilt from the given context so it can be
        // checked without a service instance.
        File apkFile = new File(context.getExternalCacheDir(), packageName + ".apk");
        if (apkFile.exists()) {
            PackageManager pm = context.getPackageManager();
            // Flag 0 reads only basic fields such as packageName and versionCode. Signatures are
            // not compared here.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (packageInfo != null && 
                packageInfo.packageName.equals(context.getPackageName()) && 
                packageInfo.versionCode > AppUtils.getAppVersionCode(context, packageName)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Start a regular update check.
     * @param context application context.
     **/
    public static void regularUpdateCheck(Context context) {
        // The intent targets the application instance; the passed context is only handed to
        // startWakefulService.
        Intent victoryIntent = new Intent(TelravioApplication.getAppInstance(), SelfUpdateService.class);
        victoryIntent.setAction(SelfUpdateService.ACTION_REGULAR_UPDATE);
        startWakefulService(context, SelfUpdateService.class, JobIdConstants.jobIds.get(TAG), victoryIntent);
    }

    /**
     * Start a force update.
     * @param context application context.
     * @param pushMessage payload get from push message.
     **/
    public static void forceUpdate(Context context, String pushMessage) {
        Intent victoryIntent = new Intent(TelravioApplication.getAppInstance(), SelfUpdateService.class);
        victoryIntent.setAction(SelfUpdateService.ACTION_FORCE_UPDATE);
        // Carried as an extra so doWakefulWork can hand it to performForceUpdate on the worker
        // side.
        victoryIntent.putExtra(EXTRA_UPDATE_INFO_PAYLOAD, pushMessage);
        startWakefulService(context, SelfUpdateService.class, JobIdConstants.jobIds.get(TAG), victoryIntent);
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        String action = intent.getAction();
        LogUtil.info(TAG, "Received action=" + action);
        // Any action other than the force action, including a null action, falls through to a
        // regular update check.
        if (action != null && action.equals(ACTION_FORCE_UPDATE)) {
            String payLoadInfo = intent.getStringExtra(EXTRA_UPDATE_INFO_PAYLOAD);
            performForceUpdate(payLoadInfo);
        } else {
            performRegularUpdate();
        }
    }

    private void performRegularUpdate() {
        // Failures from the request or its parsing are only logged below, so a failed check simply
        // ends until the next call.
        TelravioRestService restService = RestServiceFactory.createRestService(this);
        try {
            ClientUpdateInfo clientUpdateInfo = restService.getClientUpdateInfo(
                    BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID());
            LogUtil.info(TAG, "Get client update info: " + clientUpdateInfo.status);
            // A false status means the server offers no update, so nothing is saved or downloaded.
            if (clientUpdateInfo.status) {
                performUpdateInternally(clientUpdateInfo, false);
            }
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, e);
        } catch (JSONException e) {
            LogUtil.error(TAG, e);
        } catch (IOException e) {
            LogUtil.error(TAG, e);
        }
    }

    private void performForceUpdate(String pushMessage) {
        JSONObject json;
        try {
            // A malformed payload throws JSONException, which is logged and ends the forced
            // update.
            json = new JSONObject(pushMessage);
            // Set the status as true for compatibility with ClientUpdateInfoParser#parse
            json.put("Status", true);
            ClientUpdateInfoParser parser = new ClientUpdateInfoParser();
            ClientUpdateInfo clientUpdateInfo = parser.parse(json);
            // A null parse result skips the update.
            if (clientUpdateInfo != null) {
                performUpdateInternally(clientUpdateInfo, true);
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, e);
        }
    }

    private void performUpdateInternally(ClientUpdateInfo updateInfo, boolean forceUpdate) {

        LogUtil.debug(TAG, "AppMinVersion: " + updateInfo.appMinVersion + ", AppLatestVersion: "
                + updateInfo.appLatestVersion);
        LogUtil.debug(TAG, "Apk url: " + updateInfo.appUrl);
        LogUtil.debug(TAG, "Apk version: " + updateInfo.appVersion);

        LogUtil.debug(TAG, "Current app version: " + AppUtils.getAppVersionCode(SelfUpdateService.this, getPackageName()));

        // Save the update info to preference firstly.
        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
        // Empty values are skipped, so the previously stored versions stay in preferences.
        if (!TextUtils.isEmpty(updateInfo.appMinVersion)) {
            editor.putString("AppMinVersion", updateInfo.appMinVersion);
        }
        if (!TextUtils.isEmpty(updateInfo.appLatestVersion)) {
            editor.putString("AppLatestVersion", updateInfo.appLatestVersion);
        }
        // commit writes synchronously, so the versions are stored before the download, which may
        // take long or fail.
        editor.commit();

        // For example, offered version 121 against installed 120 downloads; 120 against 120 logs
        // and skips.
        if (updateInfo.appVersion > AppUtils.getAppVersionCode(SelfUpdateService.this, getPackageName())) {
            //download Apk
            if (downloadApk(updateInfo.appUrl, updateInfo.appVersion)) {
                checkAndUpdate(forceUpdate);
            }
        } else {
            LogUtil.info(TAG, "Apk version <= current app version, skip update.");
        }
    }

    private boolean downloadApk(String url_apk, long apkVersion) {
        boolean ret = false;
        File selfApkFile = getSelfApkFile();
        // An existing cached apk is reused only when its version code equals the expected one
        // exactly. Any other version, or an unreadable file, is deleted and downloaded again.
        if (selfApkFile.exists()) {
            PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(selfApkFile.getAbsolutePath(), 0);
            if (packageInfo != null && packageInfo.versionCode == apkVersion) {
                LogUtil.info(TAG, "Local apk exists, but the version[" + packageInfo.versionCode + "] is the same as expected, skip downloading.");
                return true;
            }
            else {
                selfApkFile.delete();
                LogUtil.info(TAG, "Local apk exists, but the version[" + (packageInfo != null ? packageInfo.versionCode : "unknown") + "] is different, delete it.");
            }
        }

        // delete the temp apk file if it exists
        File tempApkFile = new File(SelfUpdateService.this.getExternalCacheDir(), getPackageName() + "_temp.apk");
        // A leftover temp file from an earlier interrupted download is removed before writing.
        if (tempApkFile.exists()) {
            tempApkFile.delete();
        }

        InputStream input = null;
        OutputStream output = null;
        LogUtil.info(TAG, "Start downloading apk file.");
        try {
            // The data goes to the temp file first, so a partial download never sits under the
            // final name that isUpdateReady and checkAndUpdate read.
            URL url = new URL(url_apk);
            URLConnection connection = url.openConnection();
            connection.connect();

            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(tempApkFile);

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            // Set only after the whole copy and the flush finish without an IOException.
            ret = true;
        } catch (IOException e) {
            LogUtil.error(TAG, e);
        } finally {
            // Both streams are closed whether or not the copy succeeded. The output is closed
            // before the rename below.
            IOUtils.closeSilently(output);
            IOUtils.closeSilently(input);
        }

        LogUtil.info(TAG, "Download apk result: " + ret);
        if (ret) {
            // The rename result becomes the return value, so a failed rename also stops
            // checkAndUpdate from running.
            ret = tempApkFile.renameTo(selfApkFile);
            LogUtil.debug(TAG, "Rename apk result: " + ret);
        } else {
            // On a failed download the partial temp file is removed, so the next attempt starts
            // clean.
            if (tempApkFile.exists()) {
                tempApkFile.delete();
            }
        }
        return ret;
    }

    /**
     * Each rejected check deletes the cached apk, so a later update cycle downloads it again
     * instead of reusing it.
     */
    private void checkAndUpdate(boolean isForcedUpdate) {
        File selfApk = getSelfApkFile();
        if (selfApk.exists()) {
            PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(selfApk.getAbsolutePath(), 0);
            if (packageInfo != null) {
                if (!packageInfo.packageName.equals(getPackageName())) {
                    LogUtil.warning(TAG, "Apk package name[" + packageInfo.packageName + "] is different from current app, should NOT perform update.");
                    selfApk.delete();
                    return;
                }

                // Rejects the archive unless its signing certificates match the installed app's,
                // compared as sets in hasSameSignatures.
                if (!hasSameSignatures(selfApk.getAbsolutePath())) {
                    LogUtil.warning(TAG, "Apk signatures are different from current app, should NOT perform update.");
                    selfApk.delete();
                    return;
                }

                // Rechecks the version against the installed app, because a reused cached file may
                // be older than or equal to the current build.
                if (packageInfo.versionCode <= AppUtils.getAppVersionCode(this, getPackageName())) {
                    LogUtil.debug(TAG, "Apk version[" + packageInfo.versionCode + "] is <= current app version, no need update.");
                    selfApk.delete();
                    return;
                }
                
                // Kiosk install is chosen only when the kiosk policy controller is a
                // DeviceKioskManager and it reports MDM kiosk mode. A missing controller or
                // another type leads to a direct install.
                boolean inKioskMDMMode = false;
                // Check the MDM mode.
                ProfileController profileController = ProfileManager.getProfileController();
                AbstractPolicyController kioskPolicyController = profileController.getPolicyController("com.telravio.mobile.kiosk");
                if (kioskPolicyController != null && (kioskPolicyController instanceof DeviceKioskManager)) {
                    inKioskMDMMode = ((DeviceKioskManager) kioskPolicyController).isMDMInKioskMode();
                }
                if (inKioskMDMMode) {
                    installApkInKioskMode(selfApk.getAbsolutePath(), isForcedUpdate);
                }
                else {
                    installApkDirectly(selfApk.getAbsolutePath());
                }
            } else {
                LogUtil.debug(TAG, "Some error during parsing apk file, delete it.");
                selfApk.delete();
            }
        }
    }

    /**
     * A forced update asks the kiosk manager to upgrade now. Otherwise it sets an upgrade timer at
     * the policy's app update time.
     */
    private void installApkInKioskMode(String apkPath, boolean isForceIntall) {
        ProfileController profileController = ProfileManager.getProfileController();
        if (isForceIntall) {
            AbstractPolicyController kioskPolicyController =
                    profileController.getPolicyController("com.telravio.mobile.kiosk");
            if (kioskPolicyController != null && (kioskPolicyController instanceof DeviceKioskManager)) {
                ((DeviceKioskManager) kioskPolicyController).upgradeKioskApp(apkPath, getPackageName(), true);
                LogUtil.info(TAG, "Update client in Kiosk MDM mode, install immediately.");
            }
        }
        else {
            // Empty unless the kiosk policy supplies a time. The log below shows an empty value as
            // "(default)".
            String appUpdateTime = "";
            AbstractPolicyController kioskPolicyController =
                    profileController.getPolicyController("com.telravio.mobile.kiosk");
            if (kioskPolicyController != null && (kioskPolicyController instanceof DeviceKioskManager)) {
                DeviceKioskMode kioskPolicy = ((DeviceKioskManager) kioskPolicyController).getKioskPolicy();
                if (kioskPolicy != null) {
                    appUpdateTime = kioskPolicy.appUpdateTime;
                }
                ((DeviceKioskManager) kioskPolicyController).setKioskAppUpgradeTimer(apkPath, getPackageName(), appUpdateTime, true);
            }
            LogUtil.info(TAG, "Update client in Kiosk MDM mode, set timer to " +
                    (appUpdateTime.equals("") ? "(default)" : appUpdateTime));
        }
    }

    /**
     * Installs through the Samsung agent service. When that service is null, nothing is installed
     * and the apk stays in the cache.
     */
    private void installApkDirectly(String apkPath) {
        LogUtil.info(TAG, "Installing client directly.");
        ISAFEAgentService service = SamsungAgentManager.getInstance().getAgentService();
        if (service != null) {
            try {
                boolean result = service.installApplication(apkPath, false);
                LogUtil.info(TAG, "Update client, result=" + result);
            } catch (RemoteException e) {
                // A failed remote call is only logged; the cached apk is left in place.
                LogUtil.error(TAG, e);
            }
        }
    }

    /**
     * Single file location shared by downloadApk and checkAndUpdate; the temp file sits beside it
     * with a "_temp" suffix.
     */
    private File getSelfApkFile() {
        return new File(SelfUpdateService.this.getExternalCacheDir(), getPackageName() + ".apk");
    }

    private boolean hasSameSignatures(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // A missing archive, or a null or empty signature array on either side, returns false,
            // so an unreadable or unsigned apk never passes.
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Set comparison ignores order and duplicates. For example, archive {A, B} against
            // installed {B, A} is equal, but {A} against {A, B} is not.
            return new HashSet<>(Arrays.asList(archiveInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(installedInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If the running package's own info cannot be found, the signatures are treated as not
            // matching.
            LogUtil.error(TAG, e);
            return false;
        }
    }
}

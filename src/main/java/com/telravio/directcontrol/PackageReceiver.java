/*
 * Reacts to package install, removal and replacement broadcasts, and to two custom container-app
 * actions, by re-running the device policies that depend on the changed package. onReceive passes
 * every broadcast to handleDefaultAction. That method does nothing unless the stored STATUS
 * preference equals the logged-in value; otherwise it queues the work on ThreadModule. The
 * background task sends container actions to handleKnox2Apps and platform actions to branches that
 * handle Knox VPN and SSO dependencies, kiosk mode, the app safe policy controller and reporting.
 * When this app itself is replaced, handleAppUpgrade runs one-time migrations gated by the
 * previously stored version code, then records the new one.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.Knox2IntentService;
import com.telravio.agent.samsung.knox.sso.AbstractKnoxSSOPolicyManager;
import com.telravio.agent.samsung.knox.vpn19.GenericVpnProfile;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.keystore.KeyStoreManagerFactory;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.PermissionUtils;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyController;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.certauth.ZsoCertProfileController;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.exchange.ExchangeManagerAFW;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.kiosk.DeviceKioskMode;
import com.telravio.directcontrol.kiosk.DeviceKioskService;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.mcm.MCMLocalAuthService;
import com.telravio.directcontrol.passcode.PasscodeManager;
import com.telravio.directcontrol.passcode.PasscodeManagerFactory;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.profile.ui.AsyncTaskController;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.umc.UMCUtils;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.FileUltility;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance fields, so each broadcast is handled on its own. All shared state lives in
 * preferences, the database and the singletons it calls.
 */
public class PackageReceiver extends BroadcastReceiver {
	private static final String TAG = "PackageReceiver";
    /**
     * Compared case-insensitively against the changed package. A fresh install or any replacement
     * of this package runs InitializeAgentService.
     */
    private static final String AGENT_PACKAGE_NAME = "com.telravio.agent.samsung";
    /**
     * Packages whose name starts with this prefix go through the container-status check before
     * anything else. When no Knox agent service is available they are dropped entirely.
     */
    private static final String CONTAINERIZED_PKG_PREFIX = "sec_container_1";
    /**
     * Minimum versionCode of this app at which handleNewKnoxLicenseModel looks for existing
     * containers.
     */
    private static final int KNOX_ACTIVATE_VERSION_CHECK = 13111;

    /**
     * Custom actions for container packages. handleDefaultAction routes both to handleKnox2Apps
     * instead of the platform package branches.
     */
    public static final String CONTAINER_APP_INSTALLED = "com.telravio.directcontrol.knox2.PACKAGE_ADDED";
    public static final String CONTAINER_APP_REMOVED = "com.telravio.directcontrol.knox2.PACKAGE_REMOVED";
    /**
     * Legacy boolean key. The 16060 upgrade step reads it, deletes it and stores its value as the
     * integer admin_lock_status.
     */
    private static final String  PREF_ADMIN_APP_LOCKED = "pref_admin_app_locked";

    /**
     * Version-code thresholds for handleAppUpgrade. A step runs only when the previously stored
     * version is strictly below its threshold, so an old version equal to a threshold skips that
     * step.
     */
    private static final int MDM_VERSONI_16080 = 16080;
    private static final int MDM_VERSION_16060 = 16060;
    private static final int MDM_VERSION_16011 = 16011;
    private static final int MDM_VERSION_16030 = 16030;
    private static final int MDM_VERSION_15020 = 15020;
    private static final int MDM_VERSION_15029 = 15029;
    private static final int MDM_VERSION_15110 = 15110;
    private static final int MDM_VERSION_16010 = 16010;
    private static final int MDM_VERSION_17030 = 17030;
    private static final int MDM_VERSION_17090 = 17090;
    private static final int MDM_VERSION_18080 = 18080;
    /**
     * A stored login URL found in this set is replaced by the resource login URL during the 15110
     * step. Set lookup is exact, so a URL differing only in case or trailing slash does not match.
     */
    private static final Set<String> SAMSUNG_EMM_POD_URLS = new HashSet<>(Arrays.asList("https://emm1.samsungknox.com/", "https://emm2.samsungknox.com/", "https://emm3.samsungknox.com/"));

	@Override
	public void onReceive(final Context context, final Intent intent) {
        // The data string is only logged here. The background task reads the package name from the
        // URI's scheme-specific part instead, which drops the package: scheme prefix.
        String action = intent.getAction();
        String packageName = intent.getDataString();
        LogUtil.info(TAG, "packageName = " + packageName + " action: " + action);
        handleDefaultAction(context, intent, action);
	}

	private void handleDefaultAction(final Context context, final Intent intent, final String action) {
        // Broadcasts that arrive while STATUS holds any other value are ignored. A missing key
        // defaults to empty and is ignored too, so not even the upgrade migrations run then.
        if (TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
            // Process the broadcast asynchronously on the thread module.
            ThreadModule.getInstance().enqueueTask(new Runnable() {
                @Override
                @RunOnBackgroundThread
                public void run() {
                    // Strips the scheme: package:com.example.app yields com.example.app, which is
                    // the form every comparison below expects.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (action.equals(CONTAINER_APP_INSTALLED) || action.equals(CONTAINER_APP_REMOVED)) {
                        LogUtil.info(TAG, "KNOX2 container app installation broadcast");
                        // Container actions bypass the prefix check and the platform branches
                        // below, so they never reach kiosk mode or the app safe controller.
                        handleKnox2Apps(context, intent, packageName);
                        // Send report when app changes
                        ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.APP_CHANGE);
                    } else {    // KNOX1 stuff
                        // Fetched once and reused both for the container check and for
                        // handleKnoxPolicyReapplyOnAppUpdate. It can be null, which each use
                        // checks.
                        IKnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
                        if (packageName.startsWith(CONTAINERIZED_PKG_PREFIX)) {
                            // check for containerized packages
                            if (knoxService != null) {
                                // A RemoteException here is only logged, and the package then
                                // falls through to the normal add, remove or replace handling.
                                try {
                                    // 93/94: container creation/removal in progress
                                    if (knoxService.getContainerStatus() == 93 ||
                                            knoxService.getContainerStatus() == 94) {
                                        LogUtil.info(TAG, "Creating/Removing container, " + packageName + ", no need to call home.");
                                        AppsManager.getInstance(context).updateDBAppStatus(packageName);
                                        // Leaves after refreshing the app status row, skipping the
                                        // report and every policy step below.
                                        return;
                                    }
                                } catch (RemoteException e) {
                                    LogUtil.warning(TAG, e);
                                }
                            } else {
                                // Without an agent service, container packages are not even
                                // recorded in the app status table.
                                return;
                            }
                        }

                        // Around an update the platform sends REMOVED and ADDED with
                        // EXTRA_REPLACING set, then REPLACED. Skipping the replacing copies means
                        // an update is handled once, in the REPLACED branch.
                        boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && !isReplacing) {
                            LogUtil.info(TAG, "Package added: " + packageName);

                            // Runs only on a fresh install of the agent; the replace branch below
                            // handles updates.
                            if (packageName.equalsIgnoreCase(AGENT_PACKAGE_NAME)) {
                                new InitializeAgentService().execute();
                            }

                            // The SSO package is matched here in its container-prefixed form. Its
                            // plain name is handled inside
                            // reapplyKnoxPolicyAfterDependencyInstalled.
                            if (packageName.equalsIgnoreCase("sec_container_1.com.telravio.sso.samsung")) {
                                if (!SamsungAgentManager.getInstance().isSSOSupported()) {
                                    LogUtil.info(TAG, "sso no longer support in knox 3.0.");
                                } else {
                                    // MCMLocalAuthService is started only when ReleaseManager
                                    // reports a release that is not the Telravio one. SSO setup
                                    // runs either way.
                                    if (!ReleaseManager.isTelravioRelease()) {
                                        Intent i = new Intent(context, MCMLocalAuthService.class);
                                        MCMLocalAuthService.startWakefulService(context, i);
                                    }
                                    LogUtil.info(TAG, "Trigger SSO setup");
                                    AbstractKnoxPolicyManager knoxPolicyManager = SamsungAgentManager.getInstance().getKnoxManager().getKnoxSSOPolicyManager();
                                    // Only the SSO subclass of policy manager is triggered. Any
                                    // other type, or null, is skipped without a log.
                                    if (knoxPolicyManager instanceof AbstractKnoxSSOPolicyManager) {
                                        ((AbstractKnoxSSOPolicyManager) knoxPolicyManager).triggerSSOSetup();
                                    }
                                }
                            }

                            // When install Google's Gmail package, give failure exchange profiles another chance to re-configure
                            if (packageName.equalsIgnoreCase("com.google.android.gm")) {
                                new ExchangeManagerAFW().reconfigeFailureExchangeProfiles();
                            }

                            // Checked for every added package; the matching logic lives in
                            // AppUtils.
                            AppUtils.checkIfVPNAppAndInstallToContainer(packageName);

                            // Sets the changed flags and applies pending Knox VPN policies when
                            // the new package is one of the listed VPN clients. For the plain SSO
                            // package it starts SSO setup instead.
                            reapplyKnoxPolicyAfterDependencyInstalled(context,packageName);

                            // Send report when app changes
                            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.APP_CHANGE);

                            // false marks a fresh install, which is what lets the default and
                            // custom kiosk branches of handleKioskMode act.
                            handleKioskMode(packageName, context, false);
                            ProfileController profileController = ProfileManager.getProfileController();
                            // The app safe controller re-evaluates its rules for the new package.
                            // Other controller types, or a missing controller, are skipped.
                            AbstractPolicyController appPolicyController = profileController.getPolicyController("com.telravio.mobile.app.safe");
                            if (appPolicyController != null && appPolicyController instanceof ApplicationPolicyController) {
                                ((ApplicationPolicyController) appPolicyController).applyWhenPackageIsInstalled(packageName);
                            }
                            reSyncKioskRestrictionPolicy(packageName);
                            // Reloaded after every non-replacing add, whatever the package.
                            profileController.loadPolicy("com.telravio.mobile.vpn.androidforwork");
                        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !isReplacing) {
                            LogUtil.info(TAG, "Package removed: " + packageName);

                            // Unlike the add branch, removal runs no kiosk-mode handling and no
                            // SSO setup. Only the listed VPN client packages trigger work in this
                            // call.
                            reapplyKnoxPolicyAfterDependencyUninstalled(packageName);

                            // Send report when app changes
                            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.APP_CHANGE);

                            ProfileController profileController = ProfileManager.getProfileController();
                            AbstractPolicyController appPolicyController = profileController.getPolicyController("com.telravio.mobile.app.safe");
                            if (appPolicyController != null && appPolicyController instanceof ApplicationPolicyController) {
                                ((ApplicationPolicyController) appPolicyController).applyWhenPackageIsUninstalled(packageName);
                            }

                            // When uninstall Google's Gmail package, give failure exchange profiles another chance to re-configure
                            if (packageName.equalsIgnoreCase("com.google.android.gm")) {
                                new ExchangeManagerAFW().reconfigeFailureExchangeProfiles();
                            }
                            reSyncKioskRestrictionPolicy(packageName);
                            // Reloaded after every non-replacing removal as well, matching the add
                            // branch.
                            profileController.loadPolicy("com.telravio.mobile.vpn.androidforwork");
                        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                            LogUtil.info(TAG, "Package replaced: " + packageName);
                            // Only this app's own replacement triggers push re-registration and
                            // the version migrations. Other replaced packages go straight on to
                            // the kiosk and policy steps.
                            if (StringUtils.equals(packageName, context.getPackageName())) {
                                if (AppUtils.isAuthenticated())
                                    PushNotificationUtil.forceReregister();
                                // Runs before the kiosk and compliance steps below, so those see
                                // the migrated preferences.
                                handleAppUpgrade(context);
                            }

                            // true means the default and custom kiosk branches are skipped,
                            // leaving only the MDM kiosk restart. The next call applies pending
                            // Knox policies after any package update, not just this app's.
                            handleKioskMode(packageName, context, true);
                            // check for policy on policy store
                            handleKnoxPolicyReapplyOnAppUpdate(knoxService);

                            // Unlike the add branch, this runs on every replacement of the agent
                            // package.
                            if (packageName.equalsIgnoreCase(AGENT_PACKAGE_NAME)) {
                                new InitializeAgentService().execute();
                            }

                            AppUtils.checkIfVPNAppAndInstallToContainer(packageName);

                            // Called after every replacement, whatever package changed.
                            AppUtils.checkIfMFAIsEnabledOnUnsupportedKNOX2Device();

                            // Send report when app changes
                            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.APP_CHANGE);

                            // check for compliance again
                            if (!PolicyCompliantChecker.checkAllPolicyCompliance()) {
                                // Checked after the report is sent, so the report reflects the
                                // update whether or not the device is compliant.
                                PolicyCompliantChecker.notifyUserNonCompliance();
                            }
                        }
                        // Reached after every platform branch, including actions that match none
                        // of them. The app status row is therefore refreshed for every broadcast
                        // that passed the container check.
                        AppsManager.getInstance(context).updateDBAppStatus(packageName);
                    }
                }
            });
        }
    }

    /**
     * As all the knox policy should be saved in policy store and need to be applied explicitly by calling applyPendingPolicies
     * handling the same here saving us each time checking the package name
     * @param knoxService
     */
    private void handleKnoxPolicyReapplyOnAppUpdate(IKnoxAgentService knoxService) {
        LogUtil.info(TAG,"handleKnoxPolicyReapplyOnAppUpdate");
        // Null when the agent service is unavailable; then nothing is applied and only a warning
        // is logged.
        if (knoxService == null) {
            LogUtil.warning(TAG,"knox service is not availbe to apply prending policies if any");
            return;
        }
        try {
            LogUtil.info(TAG,"App updated, apply pending knox policies if any");
            knoxService.applyPendingPolicies();
        } catch (RemoteException e) {
            // A failed remote call is logged and not retried.
            LogUtil.warning(TAG,e);
        }
    }

    /**
     * Install actions reapply dependent Knox VPN or SSO policies and the cert dialog suppression;
     * removal actions reapply only the VPN side. Both refresh the app status row using the
     * application instance rather than the passed context.
     */
    protected void handleKnox2Apps(Context context, Intent intent, String packageName) {
        String action = intent.getAction();
        if (action.equals(CONTAINER_APP_INSTALLED)) {
            reapplyKnoxPolicyAfterDependencyInstalled(context,packageName);
            // Only the install path re-runs the suppression; a container app removal leaves it as
            // it was.
            reApplyZsoCertDialogSuppress();
        } else if (action.equals(CONTAINER_APP_REMOVED)) {
            reapplyKnoxPolicyAfterDependencyUninstalled(packageName);
        }
        AppsManager.getInstance(TelravioApplication.getAppInstance()).updateDBAppStatus(packageName);
    }

    /**
     * The lookup key includes its trailing dot. If the lookup returns anything other than a
     * ZsoCertProfileController, including null, nothing happens.
     */
    private void reApplyZsoCertDialogSuppress() {
        ProfileController profileController = ProfileManager.getProfileController();
        AbstractPolicyController certPolicyController = profileController.getPolicyController("com.telravio.mobile.certificate.androidforwork.devicezso.");
        if (certPolicyController instanceof ZsoCertProfileController) {
            ((ZsoCertProfileController) certPolicyController).applyCertDialogSuppress();
        }
    }

    /**
     * Called from handleAppUpgrade, so daily reporting is scheduled again after this app is
     * replaced.
     */
    private void rescheduleReporting() {
        ReportingManager.getReportingInstance().scheduleDailyReporting();
    }

    /**
     * Marks KLMS as activated when this app's versionCode is at least KNOX_ACTIVATE_VERSION_CHECK,
     * the device is a Knox device and the agent already owns containers. For example, versionCode
     * 13110 skips the check, while 13111 on a Knox device with containers sets both flags true. It
     * never sets them false.
     */
    private void handleNewKnoxLicenseModel(PackageInfo currentApp) {
        LogUtil.debug(TAG,"handleNewKnoxLicenseModel ");
        try {
            if (currentApp.versionCode >= KNOX_ACTIVATE_VERSION_CHECK) {
                SamsungAgentManager man = SamsungAgentManager.getInstance();
                boolean isKNOXDevice = man.isKnoxDevice();
                if (isKNOXDevice) {
                    IKnoxAgentService iKnoxAgentService = man.getKnoxAgentService();
                    if (iKnoxAgentService != null && iKnoxAgentService.hasOwnContainers()) {
                        LogUtil.debug(TAG,"Setting licensing to true as contianer already exists");
                        KLMSUtil.markKLMSActivationState(true);
                        KLMSUtil.markKnoxWasActivated(true);
                    }
                }
            }
        } catch (RemoteException e) {
            // A failed remote call leaves both KLMS flags as they were.
            LogUtil.info(TAG,"remote exception while checking for containers");
        }
    }

    /**
     * Runs after every upgrade of this app, letting the app safe controller reset its policy
     * through resetApplicationPolicySAFEForNotSupportAnyMore. Any other controller type is
     * skipped.
     */
    private void handleGpRemovedForNotSupportAnyMore() {
        LogUtil.debug(TAG,"handleRemoveNotSupportedGp ");
        ProfileController profileController = ProfileManager.getProfileController();
        AbstractPolicyController appPolicyController = profileController.getPolicyController("com.telravio.mobile.app.safe");
        if (appPolicyController != null && appPolicyController instanceof ApplicationPolicyController) {
            ((ApplicationPolicyController) appPolicyController).resetApplicationPolicySAFEForNotSupportAnyMore();
        }
    }

    /**
     * Acts only when a kiosk policy exists and is enabled. A DEFAULT kiosk reruns
     * runProfileAsyncTaskSerially(20) on fresh installs. An MDM kiosk restarts DeviceKioskService
     * only when the changed package is this app. A CUSTOM kiosk in ERROR state reapplies itself
     * when its own kiosk package is freshly installed.
     */
    private void handleKioskMode(String packageName, Context context, boolean appReplaced) {
        ProfileController profileController = ProfileManager.getProfileController();
        AbstractPolicyController appPolicyController = profileController.getPolicyController("com.telravio.mobile.kiosk");
        if (appPolicyController != null && appPolicyController instanceof DeviceKioskManager) {
            DeviceKioskManager deviceKioskManager = (DeviceKioskManager) appPolicyController;
            DeviceKioskMode devicePolicy = deviceKioskManager.getKioskPolicy();
            if (devicePolicy != null && devicePolicy.isKioskModeEnabled) {
                if (devicePolicy.kioskType == DeviceKioskMode.KioskType.DEFAULT && !appReplaced) {
                    AsyncTaskController.getInstance().runProfileAsyncTaskSerially(20);
                } else if (devicePolicy.kioskType == DeviceKioskMode.KioskType.MDM) {
                    //For mdm kiosk there is only one case, mdm agent got upgraded then should restart kiosk service
                    if (context.getPackageName().equals(packageName)) {
                        // The explicit component sends the intent only to DeviceKioskService,
                        // carrying the package name in app_pkg_name.
                        Intent intent = new Intent("com.telravio.directcontrol.action.KIOSK_APP_UPDATED");
                        intent.putExtra("app_pkg_name", packageName);
                        intent.setComponent(new ComponentName(context, DeviceKioskService.class));
                        DeviceKioskService.startWakefulService(context, intent);
                    }
                } else if (devicePolicy.policyState.ordinal() == DeviceKioskMode.PolicyState.ERROR.ordinal()
                        && devicePolicy.kioskType.ordinal() == DeviceKioskMode.KioskType.CUSTOM.ordinal()
                        && devicePolicy.kioskPackage.equals(packageName) && !appReplaced) {
                    deviceKioskManager.reapplyCustomKioskPolicy();
                }
            }
        }
    }

    /**
     * Only the task manager package triggers a reload of the kiosk restriction policies. Every
     * other package returns at once.
     */
    private void reSyncKioskRestrictionPolicy(String packageName) {
        if (StringUtils.equalsIgnoreCase(packageName, "com.sec.android.app.taskmanager")) {
            ProfileController profileController = ProfileManager.getProfileController();
            AbstractPolicyController restrictionPolicyController = profileController.getPolicyController("com.telravio.mobile.kiosk");
            if (restrictionPolicyController != null && restrictionPolicyController instanceof DeviceKioskManager) {
                ((DeviceKioskManager) restrictionPolicyController).loadSafeKioskRestrictionPolicies();
            }
        }
    }

    /**
     * Whenever a VPN or SSO dependency is installed, the affected pending knox policies are re-applied.
     * @param context
     * @param packageName
     */
    private void reapplyKnoxPolicyAfterDependencyInstalled(Context context, String packageName) {
        // Does nothing on non-Knox devices or when the agent service is null. Packages not listed
        // below fall through every branch untouched.
        if (SamsungAgentManager.getInstance().isKnoxDevice()) {
            IKnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (knoxService != null) {
                // Each VPN branch commits its flags synchronously before calling
                // applyPendingPolicies, so they are already stored when the call is made.
                SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
                if (packageName.equalsIgnoreCase("com.mocana.vpn.android")) {
                    editor.putBoolean ("KNOX_VPN_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", true);
                    editor.commit();
                    try {
                        knoxService.applyPendingPolicies();
                    } catch (RemoteException e) {
                        LogUtil.warning(TAG,e);
                    }
                } else if (packageName.equalsIgnoreCase("com.f5.edge.client_ics") || packageName.equalsIgnoreCase("net.juniper.junos.pulse.android")
                        || packageName.equalsIgnoreCase("com.cisco.anyconnect.vpn.android.avf")) {
                    // The three clients in this branch share the generic VPN flag set, which is
                    // separate from the four flags of the first branch.
                    editor.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", true);
                    editor.commit();
                    try {
                        knoxService.applyPendingPolicies();
                    } catch (RemoteException e) {
                        LogUtil.warning(TAG,e);
                    }
                } /* SSO app installed */
                else if(packageName.equalsIgnoreCase("com.telravio.sso.samsung")){
                    // Matches the unprefixed SSO name. Setup is sent to Knox2IntentService with
                    // the SSO_SERVICE_INSTALLED action, and only while SSO is still supported.
                    if (!SamsungAgentManager.getInstance().isSSOSupported()) {
                        LogUtil.info(TAG, "We don't support sso setup for knox 3.0 or above");
                    } else {
                        LogUtil.info(TAG, "sso setup");
                        Intent intent = new Intent(context, Knox2IntentService.class);
                        intent.setAction("com.telravio.directcontrol.knox2.SSO_SERVICE_INSTALLED");
                        Knox2IntentService.startWakefulService(context, intent);
                    }
                }
            }
        }
    }

    /**
     * Whenever a VPN dependency is uninstalled, the affected pending knox policies are re-applied.
     * @param packageName
     */
    private void reapplyKnoxPolicyAfterDependencyUninstalled(String packageName) {
        // Mirrors the install counterpart but adds a fourth client to the generic branch and never
        // starts SSO setup.
        if (SamsungAgentManager.getInstance().isKnoxDevice()) {
            IKnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (knoxService != null) {
                // flag the affected VPN policies as changed and apply pending policies
                SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
                if (packageName.equalsIgnoreCase("com.mocana.vpn.android")) {
                    editor.putBoolean ("KNOX_VPN_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", true);
                    editor.commit();
                    try {
                        knoxService.applyPendingPolicies();
                    } catch (RemoteException e) {
                        LogUtil.warning(TAG,e);
                    }
                } else if (packageName.equalsIgnoreCase("com.f5.edge.client_ics") || packageName.equalsIgnoreCase("net.juniper.junos.pulse.android")
                        || packageName.equalsIgnoreCase("com.cisco.anyconnect.vpn.android.avf")
                        || packageName.equalsIgnoreCase("com.cisco.anyconnect.vpn.android.samsung43")) {
                    /*
                     * Refresh the vendor package of active cisco samsung profiles
                     */
                    if (StringUtils.equals(packageName, "com.cisco.anyconnect.vpn.android.samsung43")) {
                        // Rows with that vendor package and status 1 get vendorPackage recomputed
                        // from genericVendorPackages by their vendorType. Each row is then written
                        // back, keyed by profile_name.
                        DBAdapter db = DBAdapter.getDBInstance();
                        String selection = "vendor_pkg_name=? AND status=?";
                        String[] selectionArgs = new String[] {"com.cisco.anyconnect.vpn.android.samsung43", Integer.toString(1)};
                        Cursor cursor = db.query("genericvpn", null, selection, selectionArgs, null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                GenericVpnProfile genericVpnProfile;
                                do {
                                    genericVpnProfile = new GenericVpnProfile(cursor);
                                    genericVpnProfile.vendorPackage = AppUtils.genericVendorPackages.get(genericVpnProfile.vendorType);
                                    // selection and selectionArgs are reused for the update. The
                                    // query cursor was already built, so overwriting them does not
                                    // change what it iterates.
                                    selection = "profile_name=?";
                                    selectionArgs = new String[] {genericVpnProfile.profileName};
                                    long ret = db.update("genericvpn", genericVpnProfile.toContentValues(), selection, selectionArgs);
                                    // The update result is only logged; a zero or failed update
                                    // does not stop the loop.
                                    LogUtil.info(TAG,"db.update: "+ret);
                                } while (cursor.moveToNext());
                            }
                            // Closed after the loop, and also when the query returned no rows.
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                    // These flags are set for all four clients in this branch, not only the one
                    // whose rows were refreshed above.
                    editor.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", true);
                    editor.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", true);
                    editor.commit();
                    try {
                        knoxService.applyPendingPolicies();
                    } catch (RemoteException e) {
                        LogUtil.warning(TAG,e);
                    }
                }
            }
        }
    }

    /**
     * Runs after this app is replaced. It reads the version recorded by the previous upgrade, runs
     * every step whose threshold is above it, then stores the current version. For example, with
     * old 16030 and new 18090, the 16060, 16080, 17030, 17090 and 18080 steps run and the earlier
     * ones do not.
     */
    private void handleAppUpgrade(Context context) {
        // Update the agent apk file and reschedule reporting
        LogUtil.info(TAG, "App upgrade processing");
        SamsungAgentManager man = SamsungAgentManager.getInstance();
        // The agent apk update and the reporting reschedule run on every upgrade, before any
        // version check.
        man.updateAgentApkFile();
        rescheduleReporting();
        // A missing key yields -1, which is below every threshold, so all steps run.
        int oldversioncode = TelravioPreferenceUtils.getInt("pref_mdm_app_version", -1);
        try {
            PackageInfo currentApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // This versionCode becomes the stored version once the migrations finish.
            int currentMdmVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            // Remove the old MDM service certificate from the keystore
            if (oldversioncode < MDM_VERSION_15020) {
                // Targets the user-certificate keystore only.
                KeyStoreManagerFactory.getKeystoreInstance(context, KeyStoreManagerFactory.KEYSTORE_USE.User_Cert)
                        .removeCert("mdmServiceCertificate.key");
            }

            // Delete the leftover baidu folder when the push type is not Baidu
            if (oldversioncode < MDM_VERSION_15029 && !StringUtils.equals(PushNotificationUtil.getPushType(), "Baidu")) {
                // Without storage permission the folder stays, and the step is not retried because
                // the stored version still advances at the end.
                if (PermissionUtils.hasStoragePermission(context)) {
                    String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    final String BAIDU_FOLDER = "baidu";
                    String baidudb = sdcardPath + File.separator + BAIDU_FOLDER;
                    File file = new File(baidudb);
                    if (file.exists() && file.isDirectory()) {
                        FileUltility.deleteFolder(file);
                        LogUtil.debug(TAG, "Folder deleted");
                    }
                } else {
                    LogUtil.warning(TAG,"Missing storage permission while upgrade.");
                }
            }

            // Applies only to rebranded releases whose install type is not UMC.
            if (oldversioncode < MDM_VERSION_15110 && ReleaseManager.isSamsungRebrandedRelease() && UMCUtils.getClientInstallType() != UMCUtils.InstallType.UMC) {
                String urlFromResource = context.getString(R.string.loginpage_url);
                // Falls back to the resource URL when no LOGINURL is stored; that value is outside
                // the set, so nothing is rewritten.
                String currentLoginUrl = TelravioPreferenceUtils.getString("LOGINURL", urlFromResource);
                LogUtil.info(TAG, "currentLoginUrl login url:" + currentLoginUrl);
                if (SAMSUNG_EMM_POD_URLS.contains(currentLoginUrl)) {
                    LogUtil.info(TAG, "Login url correction required, changing it from:" + currentLoginUrl + " to:" + urlFromResource);
                    TelravioPreferenceUtils.putString("LOGINURL", urlFromResource);
                }
            }

            // enable biometric authentication for non-Samsung Rebranded release.
            if (oldversioncode < MDM_VERSION_16010 && !ReleaseManager.isSamsungRebrandedRelease()) {
                PasscodeManager manager = PasscodeManagerFactory.getPasscodeManager();
                // A null manager skips the step, and it is not retried on later upgrades.
                if (manager != null) {
                    manager.setBiometricAuthenticationEnabled(1, true);
                }
            }

            // Kibble accounts are set not to pin the production cert
            if (oldversioncode < MDM_VERSION_16011 && TelravioPreferenceUtils.getString("LOGINURL", "").contains("kibble")) {
                LogUtil.info(TAG, "Kibble users are set not use production cert for cert pinning");
                // Checks for the substring anywhere in the stored login URL, case-sensitively.
                TelravioPreferenceUtils.putBoolean("PIN_PROD_SERVER", false);
            }

            // Only sets PREF_REAPPLY_GP_NETWORK when at least one profile row has policykey 53;
            // the sync itself happens elsewhere.
            if (oldversioncode < MDM_VERSION_16030) {
                //Check if GP is configured or not
                DBAdapter db = DBAdapter.getDBInstance();

                String selection = "policykey=?";
                String[] selectionArgs = {String.valueOf(53)};
                Cursor cursor = db.query("profile", null, selection, selectionArgs, null, null ,null);
                if (cursor != null && cursor.moveToFirst()) {
                    LogUtil.info(TAG, "Perform cloud sync for 16.3 update pref set");
                    //Set as true to perform cloud sync once after upgrade is complete.
                    TelravioPreferenceUtils.putBoolean("PREF_REAPPLY_GP_NETWORK", true);
                }
                // Closed whether or not a row was found.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            // True becomes 1; false or absent becomes 0. The old key is read before it is removed,
            // so its value is carried over.
            if (oldversioncode < MDM_VERSION_16060) {
                boolean appLockState = TelravioPreferenceUtils.getBoolean(PREF_ADMIN_APP_LOCKED, false);
                TelravioPreferenceUtils.remove(PREF_ADMIN_APP_LOCKED);
                TelravioPreferenceUtils.putInt("admin_lock_status",appLockState? 1 : 0 );
            }

            if (oldversioncode < MDM_VERSONI_16080) {
                // Removes the preference outright; no replacement value is stored.
                TelravioPreferenceUtils.remove("PREF_SHOW_GROUP_VIEW");
            }

            if (oldversioncode < MDM_VERSION_17030) {
                LogUtil.info(TAG, "upgrade Client from " + oldversioncode);
                // Passes the current pin hash back through setAppPinSha1, then upgrades the OTP
                // account encryption type.
                AppUtils.setAppPinSha1(AppUtils.getAppPinSha1());
                TelravioApplication.getAppInstance().getOtpAccountManager().upgradeEncryptedType();
            }

            if (oldversioncode < MDM_VERSION_17090){
                LogUtil.info(TAG,"upgrade Client from " + oldversioncode);
                // Re-encrypts sensitive data and strips the Token field from the stored last
                // report.
                handleClientUpgradeTo179();
            }

            if (oldversioncode < MDM_VERSION_18080) {
                // Its work only takes effect below API 23.
                handleClientUpgradeTo18080();
            }
            // Written only after the gated steps complete. A step that throws skips this write, so
            // the same steps run again on the next upgrade.
            TelravioPreferenceUtils.putInt("pref_mdm_app_version",
                    currentMdmVersion);
            // Cleared after every upgrade, whatever the old version was.
            TelravioPreferenceUtils.remove("pref_all_apps_result_hash");

            //To set the new KLMS model
            handleNewKnoxLicenseModel(currentApp);
            // Runs on every upgrade, after the version-gated steps.
            handleGpRemovedForNotSupportAnyMore();
            //Update all the registered shortcuts
            AppShortcutFactory.getInstance().handleShortCutsOnAppUpdate();
        } catch (PackageManager.NameNotFoundException e) {
            // In that case no migration runs and the stored version is unchanged, although the
            // agent apk update and reporting reschedule have already happened.
            LogUtil.info(TAG, "current package cannot be found:" + context.getPackageName());
        }
    }

    /**
     * Reached when upgrading from below 17090. Re-encryption runs before the token removal.
     */
    private void handleClientUpgradeTo179() {
        AppUtils.reEncryptSensitiveData();
        removePushTokenFromLastReport();
    }

    private void handleClientUpgradeTo18080() {
        // Shortcut policies are reapplied only on devices below API 23 (M); newer devices skip
        // this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ProfileController profileController = ProfileManager.getProfileController();
            AbstractPolicyController appPolicyController = profileController.getPolicyController("com.telravio.mobile.app.safe");
            if (appPolicyController instanceof ApplicationPolicyController) {
                ((ApplicationPolicyController) appPolicyController).reApplyApplicationShortCutPolicies();
            }
        }
    }

    /**
     * Parses pref_last_report_content as JSON, removes Token if present and writes the result
     * back. The result is written back even when no Token was found. An empty value is left alone,
     * and unparsable content is logged and left unchanged.
     */
    private void removePushTokenFromLastReport() {
        LogUtil.info(TAG,"removePushTokenFromLastReport");
        String pref_last_report_content = TelravioPreferenceUtils.getString("pref_last_report_content","");
        if(! TextUtils.isEmpty(pref_last_report_content)){
            try {
                JSONObject mLastReport = new JSONObject(pref_last_report_content);
                if(mLastReport.has("Token")){
                    mLastReport.remove("Token");
                }
                TelravioPreferenceUtils.putString("pref_last_report_content",mLastReport.toString());
            } catch (JSONException e) {
                LogUtil.error(TAG,"Failed to construct the mLastReport with exception",e);
            }
        }
    }
}

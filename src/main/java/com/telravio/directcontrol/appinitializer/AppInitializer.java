/*
 * Runs app startup in one pass from startInitializing. Cipher, push component, the thread pool and
 * a global crash handler are set up first, on every call. If a crash-log send is in progress, the
 * method stops there and returns false. Otherwise it logs the version, registers workflows, starts
 * Crashlytics, seeds default preferences and handles Android-for-Work system apps. It then
 * branches on authentication: a signed-in client starts its profile, services, background OTP or
 * unenroll work, SAFE checks and location updates, while a client not signed in has its login
 * status and pod URL cleared.
 */
package com.telravio.directcontrol.appinitializer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.cipher.CipherController;
import com.telravio.android.http.CertPinningManager;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.workflow.WorkflowEngine;
import com.telravio.directcontrol.Clean;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SAFEConfigManager;
import com.telravio.directcontrol.UnenrollUtil;
import com.telravio.directcontrol.activity.SendLogActivity;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.afw.AfwSystemAppManager;
import com.telravio.directcontrol.deviceadminservices.ServiceUtil;
import com.telravio.directcontrol.enrollment.flow.EnrollmentFlow;
import com.telravio.directcontrol.enrollment.flow.LightUnenrollmentFlow;
import com.telravio.directcontrol.enrollment.flow.UnenrollmentFlow;
import com.telravio.directcontrol.otp.OtpManager;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.utilities.AppUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;

public class AppInitializer {

    private static final String TAG = "AppInitializer";


    /**
     * Returns true unless a crash-log send is already under way; in that case only the four setup
     * calls before the check have run.
     */
    public boolean startInitializing(final Context context) {
        boolean isNeedInitialize = true;
        CipherController.init(context);
        PushNotificationUtil.initComponent();
        // The thread module must be built before the enqueueTask calls further down, and the crash
        // handler is installed before the early return so a crash while logs are being sent is
        // still caught.
        setupThreadModule();
        setupCrashCatcher(context);
        if (AppUtils.isSendCrashLogInProgress(context)) {
            LogUtil.debug(TAG, "the SendLogActivity is visible, return false");
            isNeedInitialize = false;
        } else {
            logVersionInfo(context);
            registerWorkflow();
            Fabric.with(context, new Crashlytics());

            // Defaults are written only when the key is absent, so a value stored on an earlier
            // run survives a restart.
            if (!TelravioPreferenceUtils.contains("LOGINURL")) {
                TelravioPreferenceUtils.putString("LOGINURL", context.getString(R.string.loginpage_url));
            }

            if (!TelravioPreferenceUtils.contains("TRUSTALLCERTS")) {
                TelravioPreferenceUtils.putBoolean("TRUSTALLCERTS", false);
            }

            if(!TelravioPreferenceUtils.contains("DisableLocation"))
            {
                TelravioPreferenceUtils.putBoolean("DisableLocation", false);
            }

            String url = TelravioPreferenceUtils.getString("POD_URL", "");
            LogUtil.info(TAG, "KeyConstants.PREF_POD_URL=" + url);
            if (url.isEmpty()) {
                url = TelravioPreferenceUtils.getString("LOGINURL", "");
                LogUtil.info(TAG, "KeyConstants.PREF_LOGIN_URL" + url);
            }

            // store the default enabled system apps when the client is device or profile owner
            if (AfwUtils.isClientDeviceOwner(context) || AfwUtils.isClientProfileOwner(context)) {
                AfwSystemAppManager sam = AfwSystemAppManager.getInstance(context);
                sam.storeDefaultEnabledSystemAppsAtSetup();
            }

            AfwSystemAppManager.getInstance(context).enableChromeForOreo(context);


            // refresh the pinned server certificate in the background
            boolean isCerPinningEnabled = TelravioPreferenceUtils.getBoolean("ENABLE_CERT_PINNING", true);
            // Reading with a default of true means the refresh runs unless the flag was stored as
            // false.
            if (isCerPinningEnabled) {
                ThreadModule.getInstance().enqueueTask(new Runnable() {
                    @Override
                    @RunOnBackgroundThread
                    public void run() {
                        CertPinningManager.getInstance().refreshServerCert(context);
                    }
                });
            }

            //init the profile controller
            if (AppUtils.isAuthenticated()) {
                ProfileManager.getProfileController().init();
                ServiceUtil.validateAndStartDeviceAdminForegroundService(context);
                // Runs on the background pool, and only one of the two paths runs: the
                // personal-side app is unenrolled when isUnenrollRequired reports true, otherwise
                // OTP accounts are loaded.
                ThreadModule.getInstance().enqueueTask(new Runnable() {
                    @Override
                    @RunOnBackgroundThread
                    public void run() {
                        if (AfwManager.getInstance().isUnenrollRequired(context)) {
                            LogUtil.info(TAG,"Work profile exists, silently unenroll personal side app");
                            UnenrollUtil.afwPersonalappUnenrollment(context);
                        } else {
                            OtpManager.getInstance().initializeOtpAccountFromDbAndCloud();
                        }
                    }
                });


                //start checking SAFE configuration file update
                SAFEConfigManager.getInstance(context).startCheckingSAFEConfiguration();

                // move a legacy push token to the current push settings
                String token = TelravioPreferenceUtils.getString("C2DMID", null);
                // isNotBlank skips null, empty and whitespace-only tokens, and the old key is
                // removed only after the token is persisted, so a legacy token is moved once and
                // then gone.
                if (StringUtils.isNotBlank(token)) {
                    PushNotificationUtil.savePushType("Gcm");
                    PushNotificationUtil.persistToken(token);
                    TelravioPreferenceUtils.remove("C2DMID");
                }

                updateSharedPreference();

                AppUtils.checkClientOsUpdate();

                LocationController.getInstance().requestContinuousLocationUpdates();
            } else {
                // The OS update check runs in both branches.
                AppUtils.checkClientOsUpdate();

                LogUtil.info(TAG, "=== rebooted while logging in ===");
                // Clearing STATUS lets the next login start from scratch, and removing POD_URL
                // makes the lookup near the top of this method fall back to LOGINURL on the next
                // start.
                Intermediate.removeIntermediateObject("STATUS");
                TelravioPreferenceUtils.putString("STATUS", "");
                TelravioPreferenceUtils.remove("POD_URL");
            }

            TelravioPreferenceUtils.putBoolean("pref_app_exit", true);

            // clear CBE cookies on Android O when the personal side app has to be unenrolled
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && AfwManager.getInstance().isUnenrollRequired(context)) {
                LogUtil.debug(TAG, "Clean webview cookies.");
                Clean.clearCBECookies(context);
            }
        }
        return isNeedInitialize;
    }


    /*
    * setup crash catcher
    * When the application crashed will run here first
    * If the application crashed, we need to save the crash time,
    * show a dialog to user and send crash logs
    * */
    private void setupCrashCatcher(final Context context) {
        // Disables receivers before launching SendLogActivity, then ends the process; killProcess
        // followed by System.exit keeps the crashed process from carrying on in a broken state.
        Thread.UncaughtExceptionHandler handler = (thread, ex) -> {
            LogUtil.error(TAG, "Application crashed!!! \r\n" + Log.getStackTraceString(ex));
            long crashTime = System.currentTimeMillis();
            AppUtils.setAppCrashedTimestamp(crashTime);
            AppUtils.disableReceiversDuringCrash(context);

            // Start the SendLogActivity directly so the user can send the logs
            Intent intent = new Intent(context, SendLogActivity.class);
            // makeRestartActivityTask sets FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK,
            // which lets startActivity work from a non-Activity context and gives the log screen a
            // fresh task.
            intent = Intent.makeRestartActivityTask(intent.getComponent());
            context.startActivity(intent);

            Process.killProcess(Process.myPid());
            System.exit(1);
        };

        // The handler becomes the process-wide default, used by any thread that has no handler of
        // its own.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void logVersionInfo(Context context) {
        PackageInfo pInfo = null;
        try {
            // A NameNotFoundException is only logged, so startup continues without version info.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            LogUtil.info(TAG, "Application started. [VersionCode:" + pInfo.versionCode +
                    ", VersionName:" + pInfo.versionName + "]");
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, "Get app version info error.", e);
        }
    }

    /**
     * The three flows are registered with the singleton engine on every call that gets past the
     * crash-log check.
     */
    private void registerWorkflow() {
        WorkflowEngine.getInstance().registerWorkflow(new EnrollmentFlow());
        WorkflowEngine.getInstance().registerWorkflow(new UnenrollmentFlow());
        WorkflowEngine.getInstance().registerWorkflow(new LightUnenrollmentFlow());
    }

    // convert the stored knox container create flag from boolean to int
    private void updateSharedPreference() {
        LogUtil.debug(TAG, "updateSharedPreference-->Begin");
        if (TelravioPreferenceUtils.contains("KnoxContainerCreate")) {
            // True is stored back as 1 and false as 0; if reading the key as a boolean throws
            // ClassCastException, it is caught and logged and the stored value is left as it was.
            try {
                boolean createContainer = TelravioPreferenceUtils.getBoolean("KnoxContainerCreate", false);
                LogUtil.debug(TAG, "createContainer=" + createContainer);
                int newCreateContainer = 0;
                if (createContainer) {
                    newCreateContainer = 1;
                }
                TelravioPreferenceUtils.putInt("KnoxContainerCreate", newCreateContainer);
            } catch (ClassCastException ce) {
                LogUtil.debug(TAG, "convert the knox container create type from boolean to int");
            }
        }
        LogUtil.debug(TAG, "updateSharedPreference-->end");
    }
    private void setupThreadModule() {
        ThreadModule.Builder builder = new ThreadModule.Builder();
        // AsyncTask.THREAD_POOL_EXECUTOR is typed as Executor but is a ThreadPoolExecutor, so the
        // cast holds and the module is built on the shared AsyncTask pool.
        builder.withExecutor((ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR);
        ThreadModule.setSingletonInstance(builder.build());
    }

}

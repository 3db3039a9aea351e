package com.telravio.directcontrol.testing;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Sets up, before each test's Application is created, what a new device and a new app process
 * have and Robolectric doesn't give: no background work of an earlier test's app still running
 * (it is let finish, bounded, as it can't be killed), an empty platform key store
 * ({@link DeviceKeyStore}), no job work left from an earlier test ({@link SystemJobs}), no server
 * stand-in of an earlier test still serving, and the process-wide singletons that hold a device's or an app instance's state empty
 * again (Robolectric reuses one class loader, so statics outlive a test). Registered in
 * META-INF/services.
 */
public class SystemPlugin implements TestEnvironmentLifecyclePlugin {
    /**
     * class name, static field: as in a new process, a map or collection emptied, a long 0, anything
     * else set to null (the next getInstance() makes it again, for this test's app).
     */
    private static final String[][] SINGLETONS = {
            // the preferences handle, the SDK and REST client, the workflow engine, the keystore managers
            {"com.telravio.android.centrifypreference.TelravioPreferenceUtils", "sPreferences"},
            {"com.telravio.android.TelravioSDKFactory", "mSdk"},
            {"com.telravio.android.rest.RestServiceFactory", "sService"},
            {"com.telravio.android.workflow.WorkflowEngine", "sInstance"},
            {"com.telravio.android.http.CertPinningManager", "sInstance"},
            {"com.telravio.android.keystore.KeyStoreManagerFactory", "mUserCertKeyStoreManager"},
            {"com.telravio.android.keystore.KeyStoreManagerFactory", "mDerivedCredsKeyStoreManager"},
            // the device, the enrollment's in-memory status, the database
            {"com.telravio.directcontrol.ADevice", "sInstance"},
            {"com.telravio.directcontrol.Intermediate", "mTable"},
            {"com.telravio.directcontrol.db.DBAdapter", "mDbAdapter"},
            {"com.telravio.directcontrol.db.DBAdapter", "dbHelper"},
            // the policy controllers and the device-API managers, which hold the app and its system services
            {"com.telravio.directcontrol.profile.ProfileManager", "mProfileController"},
            {"com.telravio.directcontrol.passcode.PasscodeManagerNative", "mInstance"},
            {"com.telravio.directcontrol.passcode.PasscodeManagerSAFE", "mInstance"},
            {"com.telravio.directcontrol.restriction.RestrictionPolicyManagerNative", "mInstance"},
            {"com.telravio.directcontrol.restriction.RestrictionPolicyManagerSAFE", "mInstance"},
            {"com.telravio.directcontrol.security.SecurityPolicyManagerNative", "mInstance"},
            {"com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerNative", "mInstance"},
            {"com.telravio.directcontrol.SamsungAgentManager", "sInstance"},
            {"com.telravio.directcontrol.reporting.ReportingManager", "sInstance"},
            {"com.telravio.directcontrol.afw.AfwManager", "mInstance"},
            // the app store's caches and managers: the app lists, downloads, tags, icons, passwords
            {"com.telravio.directcontrol.TelravioLruCache", "mLruCache"},
            {"com.telravio.directcontrol.appstore.AppsManager", "sInstance"},
            {"com.telravio.directcontrol.applicationpolicy.AppDownloadManager", "mInstance"},
            {"com.telravio.directcontrol.appstore.AppsNotificationManager", "sInstance"},
            {"com.telravio.directcontrol.appstore.AppTagManager", "mInstance"},
            {"com.telravio.directcontrol.appstore.WebAppPasswordManager", "sInstance"},
            {"com.telravio.directcontrol.activity.view.WebImageManager", "sInstance"},
            // the authenticator and notifications: they hold the app's account manager and context
            {"com.telravio.directcontrol.otp.OtpManager", "mInstance"},
            {"com.telravio.directcontrol.command.notification.NotificationController", "mController"},
            {"com.telravio.directcontrol.TelravioNotificationManager", "sInstance"},
            // the app lock: its last PIN / fingerprint / NFC checks (a new process asks again), its prompt and observer
            {"com.telravio.directcontrol.utilities.AppLockUtil", "mLastPinValidation"},
            {"com.telravio.directcontrol.utilities.AppLockUtil", "mLastFPValidation"},
            {"com.telravio.directcontrol.utilities.AppLockUtil", "mLastNfcValidation"},
            {"com.telravio.directcontrol.utilities.AppLockUtil", "mObserver"},
            {"com.telravio.directcontrol.utilities.AppLockUtil", "mPINPrompt"},
            {"com.telravio.directcontrol.utilities.AppLockUtil", "mNfcActivity"},
            // the manifest's receivers are made (and log) before the new app's onCreate
            {"com.telravio.agent.samsung.utils.LogUtil", "sApplication"},
            // the support library's: local receivers of earlier activities, JobIntentService work
            // queued to an earlier JobScheduler, FileProvider roots in an earlier data folder
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
            {"android.support.v4.app.JobIntentService", "sClassWorkEnqueuer"},
            {"android.support.v4.content.FileProvider", "sCache"},
    };

    @Override
    public void onSetupApplicationState() {
        awaitBackgroundWork(15_000);
        DeviceKeyStore.install();
        SystemJobs.reset();
        StandInApplication.stopDevice();
        for (String[] singleton : SINGLETONS) {
            Field field = staticField(singleton[0], singleton[1]);
            if (field == null) {
                continue;
            }
            try {
                Object value = field.get(null);
                if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (field.getType() == long.class) {
                    field.setLong(null, 0L);
                } else {
                    field.set(null, null);
                }
            } catch (IllegalAccessException ignored) {
                // left as it is
            }
        }
    }

    /**
     * Waits until the pool the app runs its background work on (AsyncTask's, see
     * AppInitializer.setupThreadModule; JobIntentService work too) has nothing running or queued.
     */
    private static void awaitBackgroundWork(long timeoutMillis) {
        Field pool = staticField("android.os.AsyncTask", "THREAD_POOL_EXECUTOR");
        if (pool == null) {
            return;
        }
        try {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
            long end = System.currentTimeMillis() + timeoutMillis;
            while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (IllegalAccessException | InterruptedException ignored) {
            // goes on as it is
        }
    }

    private static Field staticField(String className, String name) {
        try {
            Field field = Class.forName(className, false, SystemPlugin.class.getClassLoader()).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}

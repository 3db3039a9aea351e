package com.telravio.directcontrol;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.appinitializer.AppInitializer;
import com.telravio.directcontrol.base.dagger2.BaseComponent;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.base.dagger2.BaseModule;
import com.telravio.directcontrol.base.dagger2.DaggerBaseComponent;
import com.telravio.directcontrol.otp.OtpAccountManager;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.utilities.AppUtils;

import org.json.JSONObject;

@SuppressWarnings("JavaDoc")
public class TelravioApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "TelravioApplication";
    public static final String FOREGROUND_CHANNEL_ID = "TELRAVIO_NOTIFICATION_CHANNEL_FOREGROUND_ID";
    public static final String CHANNEL_ID = "TELRAVIO_NOTIFICATION_CHANNEL_ID";
    public static final String PERMISSION_RECEIVE_MDM_COMPLETED = "com.telravio.directcontrol.permission.RECEIVE_MDM_COMPLETED";

    public static final String PROJECT_ID = "YOUR_PROJECT_ID";
    public static final String ACTION_MDM_COMPLETED = "ACTION_MDM_COMPLETED";
    public static final String ACTION_ENROLLMENT_UPDATE = "ACTION_ENROLLMENT_UPDATE";
    public static final String ACTION_UNENROLLMENT_CLEAN_COMPLETED = "ACTION_UNENROLLMENT_CLEAN_COMPLETED";
    public static final String ACTION_UNENROLLMENT = "ACTION_UNENROLLMENT";
    public static final String ACTION_FILTER_APP = "ACTION_FILTER_APP";
    public static final String ACTION_GROUP_POLICY_UPDATE = "ACTION_GROUP_POLICY_UPDATE";
    public static final String ACTION_MDM_FEATURE_CHANGED = "com.telravio.directcontrol.action.ACTION_MDM_FEATURE_CHANGED";
    public static final String ACTION_TENANT_STATUS_CHANGED = "com.telravio.directcontrol.action.ACTION_TENANT_STATUS_CHANGED";
    public static final String ACTION_REPORTING_ERROR = "ACTION_REPORTING_ERROR";

    /** The state of the agent as known by the activity state cycle */
    private enum AppState {
        Create,
        Start,
        Resume,
        Pause,
        Stop,
        Destroy
    }


    /** The application instance so that non-Context can reach context */
    private static TelravioApplication mApplicationInstance;
    /** Handler for running tasks on the main thread */
    private static Handler mHandler;
    /** The current activity in view */
    private static String mCurrentActivityOnStack;
    /** The current app state */
    private AppState mCurrentAppState;
    /** Count of visible activities */
    private int mVisibleActivityNumber;
    /** Receiver for screen on/off intents */
    private ScreenOnReceiver mScreenOnReceiver;
    /** Manager for all of the managed OTP accounts */
    private OtpAccountManager mOtpAccountManager;


    @Override
    public void onCreate() {
        super.onCreate();

        // Preferences must be ready before recoverPodFQDNUrl and the initializer read them.
        TelravioPreferenceUtils.init(this);

        LogUtil.setup(this, getFilesDir() + "/logs", false);

        LogUtil.info(TAG, "TelravioApplication.onCreate");
        // Set before initComponent and the initializer, since getAppInstance() returns null until
        // this line.
        mApplicationInstance = this;
        initComponent(this);

        recoverPodFQDNUrl();

        // Let's start init the handler on the uiThread
        mHandler = new Handler();

        // Let's start create the OTP account manager for all the OTP SDK
        mOtpAccountManager = new OtpAccountManager();

        // If initializing fails, the screen receiver and lifecycle callbacks are never registered.
        // The visible-activity count, foreground flag and getCurrentActivityInView then never
        // update.
        boolean initialized = getInitializer().startInitializing(mApplicationInstance);

        if (initialized) {
            // listen for the screen on/off intents
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);

            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mScreenOnReceiver = new ScreenOnReceiver();
            registerReceiver(mScreenOnReceiver, intentFilter);

            registerActivityLifecycleCallbacks(this);
        } else {
            LogUtil.debug(TAG, "Haven't handled app crash, stop application onCreate.");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate loads classes from secondary dex files.
        MultiDex.install(this);
    }

    /**
     * If we think we are getting low on memory, take some steps to reduce the amount being used:
     * unregister the screen receiver and clear the app cache.
     */
    @Override
    public void onLowMemory() {
        LogUtil.debug(TAG, "TelravioApplication.onLowMemory");
        super.onLowMemory();

        // Nulled after unregistering so a repeated low-memory call doesn't unregister twice.
        // Nothing registers the receiver again afterwards.
        if (null != mScreenOnReceiver) {
            unregisterReceiver(mScreenOnReceiver);
            mScreenOnReceiver = null;
        }

        TelravioLruCache.getInstance().onLowMemory();
    }

    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only connectivity-restored events act, and the receiver unregisters itself first, so
            // each registration sends at most one report.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if (!noConnectivity) {
                    TelravioApplication.getAppInstance().unregisterNetworkStateReceiverForReporting();

                    if (TelravioPreferenceUtils.contains("LOCAL_REPORT")) {
                        boolean state = TelravioPreferenceUtils.getBoolean("LOCAL_REPORT", false);
                        // The flag is removed before sending, so a stored error is reported only
                        // once, even if sending fails.
                        TelravioPreferenceUtils.remove("LOCAL_REPORT");

                        if (state) { // Report previous error
                            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.DAILY_REPORTING);
                        }
                    }
                }
            }
        }
    };

    /**
     * Each registration needs exactly one matching unregister. Android throws when unregistering a
     * receiver that isn't registered.
     */
    public void registerNetworkStateReceiverForReporting() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, filter);
    }

    public void unregisterNetworkStateReceiverForReporting() {
        unregisterReceiver(mNetworkStateReceiver);
    }

    // Let's complete the activity cycle methods
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // mCurrentAppState records only the latest callback from any activity, not the state of
        // one activity.
        mCurrentAppState = AppState.Create;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mCurrentAppState = AppState.Start;

        // Start/stop counting tracks visibility. Going from 0 to 1 while not already flagged as
        // foreground is the move to the foreground.
        mVisibleActivityNumber++;

        LogUtil.debug(TAG, activity.getClass().getSimpleName() + " started, activity number: " + mVisibleActivityNumber);

        // Client has been brought to the foreground from the back if this was the first activity visible and
        // the app was not already marked as being in the foreground
        if ((mVisibleActivityNumber == 1) && (!AppUtils.isAppOnForeground())) {
            LogUtil.info(TAG, "client is brought to foreground");
            AppUtils.setAppOnForeground(true);

            // Notify the receiver that app is setted to foreground
            notifyForegroundBackgroundChange("TO_FOREGROUND_ACTION");
        }

        // Only change the activity stack if we are not looking at Telravio itself
        if(!(activity instanceof Telravio)) {
            mCurrentActivityOnStack = activity.getClass().getName();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentAppState = AppState.Resume;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mCurrentAppState = AppState.Pause;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mCurrentAppState = AppState.Stop;

        mVisibleActivityNumber--;

        LogUtil.debug(TAG, activity.getClass().getSimpleName() + " Stopped, activity number: " + mVisibleActivityNumber);

        // Check to see if we are actually in the background
        if (mVisibleActivityNumber <= 0) {
            LogUtil.info(TAG, "client is put to the background");
            AppUtils.setAppOnForeground(false);

            // Notify the receiver that app is setted to background
            notifyForegroundBackgroundChange("TO_BACKGROUND_ACTION");
        }
    }

    // Only notify foreground/background changes once the user is authenticated
    private void notifyForegroundBackgroundChange(String action) {
        // Before authentication, the foreground flag still changes but no broadcast is sent.
        if (AppUtils.isAuthenticated()) {
            Intent backgroundIntent = new Intent(this, BackgroundForegroundReceiver.class);
            backgroundIntent.setAction(action);
            sendBroadcast(backgroundIntent);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mCurrentAppState = AppState.Destroy;
        // Only clear the activity stack if we are not looking at Telravio itself and it is the tracked activity
        if(!(activity instanceof Telravio) && activity.getClass().getName().equals(mCurrentActivityOnStack)) {
            mCurrentActivityOnStack = null;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.debug(TAG, "onTrimMemory " + level);
        super.onTrimMemory(level);
    }

    /**
     * Get the class name of the last started activity that is not Telravio itself.
     * @return The name of the activity currently being seen that is not Telravio itself, or null if that
     * activity has been destroyed.
     */
    public String getCurrentActivityInView() {
        return mCurrentActivityOnStack;
    }

    /**
     * Get the instance of the Telravio Application.
     * @return The Telravio Application. If it is not created this is a null value
     */
    public static TelravioApplication getAppInstance() {
        return mApplicationInstance;
    }

    /**
     * Return the handler object for the main thread. This can be used to run something on the main thread via
     * a runnable.
     * @return A handler for performing tasks on the main thread.
     */
    public static Handler getHandler() {
        return mHandler;
    }

    /**
     * Get the OtpAccountManager, this is the main class to manage the OTP accounts.
     * @return The current OtpAccountManager.
     */
    public OtpAccountManager getOtpAccountManager() {
        return mOtpAccountManager;
    }

    /**
     * The method to get the AppInitializer.
     * @return The app initializer used to initialize the app.
     */
    protected AppInitializer getInitializer() {
        // Returns a new initializer on each call. Subclasses can override it to supply their own.
        return new AppInitializer();
    }

    protected void initComponent(Context context) {
        // The component must be stored in BaseComponentHolder before the initializer runs.
        BaseComponent baseComponent = DaggerBaseComponent.builder()
                .baseModule(new BaseModule(context))
                .build();
        BaseComponentHolder.setBaseComponent(baseComponent);
    }

    /* If the pod FQDN url was stored as the JSON null string, copy the preferred pod url to the pod url */
    private void recoverPodFQDNUrl() {
        String preferredPodURL = TelravioPreferenceUtils.getString("PREFERRED_URL", "");
        LogUtil.info(TAG, "preferred  pod url" + preferredPodURL);
        String podFQDNURL = TelravioPreferenceUtils.getString("POD_URL", "");
        LogUtil.info(TAG, "pod fqdn url" + podFQDNURL);
        // JSONObject.NULL.toString() is "null". For example, POD_URL "null" with PREFERRED_URL
        // "pod-a" makes POD_URL "pod-a". An empty POD_URL is left alone.
        if (!TextUtils.isEmpty(preferredPodURL) && !preferredPodURL.equals(JSONObject.NULL.toString())
                && (!TextUtils.isEmpty(podFQDNURL)) && podFQDNURL.equals(JSONObject.NULL.toString())) {
            LogUtil.info(TAG, "Changing Pod FQDN url from " + podFQDNURL + "to " + preferredPodURL);
            TelravioPreferenceUtils.putString("POD_URL", preferredPodURL);
        }
    }
}

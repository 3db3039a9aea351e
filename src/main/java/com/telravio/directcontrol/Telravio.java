package com.telravio.directcontrol;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.app.activity.TelravioActivity;
import com.telravio.directcontrol.cache.AppCacheUtil;
import com.telravio.directcontrol.conflictclient.ConflictClientController;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.umc.UMCUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Launcher activity that routes to the login screen or the main screen depending on the login status.
 */
public class Telravio extends TelravioActivity
{
    /**
     * Logging tag; also the class name that TelravioApplication skips when tracking the activity
     * in view.
     */
    private static final String TAG = "Telravio";
    public static final String ELM_NETWORK_ERROR_TYPE = "ELM_NETWORK_ERROR";
    public static final String NETWORK_ERROR_TYPE = "NETWORK_ERROR";
    public static final String EXTRA_SSO_ENROLLMENT = "extra_sso_enrollment";

    private boolean mIsSSOEnrollment;

    /**
     * Drops behaviors 6 and 7 from the TelravioActivity base for this launcher only.
     */
    public Telravio() {
        removeBehavior(6);
        removeBehavior(7);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug(TAG, "Called onCreate(), taskId=" + getTaskId());

        // Extract the intent extras
        Intent actIntent = getIntent();

        if (actIntent != null) {
            String action = actIntent.getAction();
            LogUtil.info(TAG, "Action: " + action);

            // The afw.removed action disables the AFW alias every time, but tells the server only
            // when both Knox extras are non-blank and the secret is the one the UMC agent handed over.
            if (StringUtils.equals(action, "com.telravio.directcontrol.afw.removed")) {
                String deviceID = actIntent.getStringExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID");
                String appSecret = actIntent.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET");
                LogUtil.info(TAG, "Work profile Intent received, deviceID: " + deviceID);

                // Notify the server that the device is unenrolled
                if(StringUtils.isNoneBlank(deviceID) && StringUtils.isNoneBlank(appSecret)
                        && StringUtils.equals(appSecret, UMCUtils.getUMCSecret())) {
                    UMCUtils.notifyUnEnrolled(this, deviceID, appSecret);
                }

                AfwUtils.enableAFWAlias(this, false);
            }

            // Read only when an intent exists, so it stays false otherwise. It decides whether
            // checkForDisplay starts any screen and whether finish/onDestroy signal the SSO
            // service.
            mIsSSOEnrollment = actIntent.getBooleanExtra(EXTRA_SSO_ENROLLMENT, false);
        }

        // The log level comes from the stored preference on every launch, not only at application
        // start.
        boolean loggingEnabled = TelravioPreferenceUtils.getBoolean("ENABLE_LOGGING", false);
        LogUtil.setLogLevel(loggingEnabled);

        String status = TelravioPreferenceUtils.getString("STATUS", "");
        // Only an enrolled user sends the ONSTART report. Any other status runs the conflict
        // check, which finishes this activity if the user cancels the conflict handling.
        if(status.equals("LOGGED IN SETTINGS")) {
            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.ONSTART);
        } else {
            ConflictClientController.getInstance().checkConflict(mConflictClientObserver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch into the existing instance repeats the conflict check, whatever the status.
        super.onNewIntent(intent);
        LogUtil.debug(TAG, "Called onNewIntent(), taskId=" + getTaskId());
        ConflictClientController.getInstance().checkConflict(mConflictClientObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Routing runs on every resume, not just on create, so a status changed elsewhere is
        // picked up on return.
        this.checkForDisplay();
    }

    @Override
    public void finish() {
        super.finish();
        LogUtil.info(TAG, "Called finish()");

        // Called from both finish() and onDestroy(), so a destroy without finish still signals
        // cancellation. A second write only replaces the timestamp.
        if (mIsSSOEnrollment) {
            notifyCancelSSOService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.info(TAG, "Called onDestroy(), taskId=" + getTaskId());

        if (mIsSSOEnrollment) {
            notifyCancelSSOService();
        }
    }

    /**
     * Closes the launcher when the user cancels the conflicting-client handling.
     */
    private ConflictClientController.ConflictClientObserver mConflictClientObserver = new ConflictClientController.ConflictClientObserver() {
        @Override
        public void notifyCancel() {
            finish();
        }
    };

    // method to display the login screen or the main screen
    private void checkForDisplay()
    {
        // Determine whether to display the login screen or the main screen
        String status = TelravioPreferenceUtils.getString("STATUS","");
        LogUtil.debug(TAG, "login status: " + status);

        // The original action is kept so the login screen and the shortcut paths can act on it.
        String action = (getIntent() == null) ? null : getIntent().getAction();

        // An empty status means not logged in. The launch action is passed on so it can be handled
        // after login.
        if(status.equals("")) {
            Intent intent = new Intent(Telravio.this, LoginMfaActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (action != null) {
                intent.setAction(action);
            }

            startActivity(intent);
            finish();
        }
        else if (status.equals("LOGGED IN SETTINGS")) {

            // Save enrollment time
            TelravioPreferenceUtils.putLong("ENROLLMENT_TIME", System.currentTimeMillis());

            // During SSO enrollment no screen is started. The launcher just finishes, and finish()
            // posts the cancel timestamp.
            if (!mIsSSOEnrollment) {
                Intent intent = null;

                if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_WEBAPP_SHORTCUT_LAUNCH")) {
                    // Sync webapp shortcut from DB to cache
                    AppCacheUtil.syncWebAppsDbtoCache();
                    intent = getWebAppShortcutIntent(getIntent());
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.lightning.action.ACTION_LAUNCH_URL_SHORTCUT")) {
                    intent = getUrlShortcutIntent(getIntent());
                } else {
                    intent = new Intent(Telravio.this, MainDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }

                startActivity(intent);
            }

            // Any status other than the two known ones skips both branches. The activity then
            // stays open with nothing started.
            finish();
        } else {
            LogUtil.warning(TAG,"We should not be here due to unknown login status, status=" + status);
        }
    }

    /**
     * Forwards the shortcut's action and extras to MainDrawerActivity.
     */
    private Intent getWebAppShortcutIntent(@NonNull Intent intent) {
        Intent shortcutIntent = new Intent(Telravio.this, MainDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String action = intent.getAction();

        if (action != null) {
            shortcutIntent.setAction(action);
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            shortcutIntent.putExtras(bundle);
        }

        String currActName = TelravioApplication.getAppInstance().getCurrentActivityInView();
        // setFlags replaces CLEAR_TOP rather than adding to it. With the browser in view, only
        // BROUGHT_TO_FRONT is set.
        if (StringUtils.equals(currActName, BrowserActivity.class.getName())) {
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }

        return shortcutIntent;
    }

    private Intent getUrlShortcutIntent(@NonNull Intent intent) {
        String appName = intent.getStringExtra("EXTRA_APPLICATION_NAME");
        String appUrl = intent.getDataString();
        LogUtil.info(TAG, "startUrlBrowser name: " + appName + " url: " + appUrl);

        // The row key joins name and URL with a dash, e.g. "Mail" and "u1" give "Mail-u1". A
        // missing value shows up as the text "null".
        Intent browserIntent = new Intent(Telravio.this, BrowserActivity.class).setAction("com.telravio.directcontrol.lightning.action.ACTION_LAUNCH_URL_SHORTCUT")
                .putExtra("appName", appName)
                .putExtra("appRowKey", appName + "-" + appUrl);

        // From M on, the URL travels as the "appUrl" extra and the browser is kept out of recents.
        // Earlier versions pass it as the intent data and reorder an existing browser to the front
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            browserIntent.putExtra("appUrl", appUrl).setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        } else {
            browserIntent.setData(Uri.parse(appUrl)).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        return browserIntent;
    }

    private void notifyCancelSSOService() {
        // Cancel SSO enrollment by writing a preference which will be detected by
        // TelravioSSOService
        LogUtil.debug(TAG, "Notify TelravioSSOService to stop waiting for result");
        // Only a timestamp is written. TelravioSSOService detects the preference change.
        TelravioPreferenceUtils.putLong("CANCEL_ENROLLMENT_TIME", System.currentTimeMillis());
    }
}

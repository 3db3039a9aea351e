/*
 * Keeps a single queue of device reports and runs at most one at a time. sendReport wraps each
 * request type in a ReportingObj, may hold it back (DELAYED_LOC while location is stale,
 * DELAYED_APPS for app changes) behind a one-shot alarm to ReportingAlarmReceiver, and skips a
 * type already queued. handleReportingRequest takes the first IN_QUEUE entry, marks it PROCESSING
 * and starts ReportingService with a type-specific action and extras. A REPORTING_DONE local
 * broadcast removes that entry, saves the last reported location time and app-list hash, clears
 * the busy flag and starts the next one. executeDelayedReporting moves delayed entries back to
 * IN_QUEUE.
 */
package com.telravio.directcontrol.reporting;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.utilities.ApplicationInfoCollector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class ReportingManager {
    // timeout is in minutes
    private static final int LOCATION_UPDATE_ALARM_TIMEOUT = 1;
    /**
     * Minutes an APP_CHANGE request waits as DELAYED_APPS before its alarm releases it.
     */
    private static final int APPS_UPDATE_ALARM_TIMEOUT = 2;
    private static final int AFW_INFO_ALARM_TIMEOUT = 5;

    /**
     * Alarm actions. Every alarm PendingIntent uses request code 0 and the same receiver
     * component, so the action string alone tells them apart, and scheduling one action again
     * replaces its earlier alarm.
     */
    public static final String REPORTING_SCHEDULED_ALARM = "repotinging_manager_24_alarm";
    public static final String REPORTING_LOCATION_UPDATE_DELAY_ALARM = "repotinging_manager_location_alarm";
    public static final String REPORTING_APPS_UPDATE_DELAY_ALARM = "repotinging_manager_apps_alarm";
    public static final String REPORTING_AFW_INFO__DELAY_ALARM = "repotinging_manager_afw_info_alarm";

    /**
     * Local broadcast action that ReportingStatusReceiver listens for; receiving it ends the
     * running request and lets the next one start.
     */
    public static final String REPORTING_DONE = "repoting_done";
    /**
     * Extra key for the ReportingEventType, stored as a Serializable in both service start intents
     * and REPORTING_DONE broadcasts.
     */
    public static final String REPORTING_EVENT_TYPE = "repoting_event_type";

    /**
     * Boolean extras put only into the daily reporting bundle.
     */
    public final static String KEY_ATTESTATION_CHECK = "AttestationCheck";
    public final static String KEY_CLIENT_UPDATE_CHECK = "ClientUpdateCheck";
    public final static String KEY_LICENSE_CHECK = "LicenseCheck";
    public final static String KEY_AFW_ACCOUNT_SYNC = "AfwAccountSync";

    /**
     * Extra keys read as strings from the REPORTING_DONE intent by storeLastReportedInfo.
     */
    public final static String REPORTING_LAST_APPS_LIST_REPORTED = "repotinging_last_app_list_reported";
    public final static String REPORTING_LAST_LOCATION_TIME_REPORTED = "repotinging_last_location_time";

    private static final String TAG = "ReportingManager";

    /**
     * Request kinds. ReportingObj equality uses only this type, so sendReport never queues two
     * entries of the same type.
     */
    public enum ReportingEventType {
        ENROLLMENT, MANUAL_REFRESH, ONBOOT, ONSTART, LOCATION_ONLY, TOKEN_ONLY,
        EASID_ONLY, DAILY_REPORTING, APP_CHANGE, CONTAINER_STATE_CHANGE, CLOUD_CALL_HOME,
        AFW_INFO_ONLY, ADMIN_APP_LOCK_ONLY, GET_CLOUD_SETTING_ONLY, ADMIN_LOCATION_TRACKING_STATUS_ONLY, COMPLIANCE_REPORT, TIMEZONE_ONLY,
        DEVICE_ACTIVITIES
    }

    /**
     * IN_QUEUE entries can be picked by handleReportingRequest, PROCESSING marks the running one,
     * and the DELAYED_* states wait for the matching alarm or a LOCATION_ONLY request to release
     * them.
     */
    public enum ReportingState {
        IN_QUEUE, PROCESSING, DELAYED_LOC, DELAYED_APPS, DELAYED_AFW_INFO
    }

    /**
     * Set when a handler is started and cleared by the REPORTING_DONE callback; while it is true
     * processRequests starts nothing, which keeps requests one at a time.
     */
    private boolean mIsReportingInProgress;
    private ReportingStatusReceiver mReportingStatusReceiver;
    private IntentFilter mReportingServiceFilter;
    private Context mAppContext;
    /**
     * Synchronized list; the loops over it hold its lock, because iterating a synchronized list is
     * not atomic on its own.
     */
    private List<ReportingObj> mReportingRequestList;

    private static ReportingManager sInstance = null;

    /**
     * Hash of the last reported app list and time of the last reported location. Both are loaded
     * from preferences, updated from REPORTING_DONE extras, and used to skip reports that would
     * repeat old data.
     */
    private String mLastAppListReportedHash;
    private long mLastReportedLocationTime;

    /**
     * Creates the singleton on first use; creating it also registers the REPORTING_DONE receiver.
     */
    public static ReportingManager getReportingInstance() {
        if (sInstance == null) {
            sInstance = new ReportingManager();
        }

        return sInstance;
    }

    /**
     * Cancels the daily and delay alarms even when no instance exists, then unregisters the
     * receiver and drops the instance, so the next getReportingInstance call starts with an empty
     * queue.
     */
    public static void resetReportingInstance() {
        cancelAllAlarms();
        if ( sInstance != null ) {
            LocalBroadcastManager.getInstance(sInstance.mAppContext).unregisterReceiver(sInstance.mReportingStatusReceiver);
            sInstance = null;
        }
    }

    /**
     * Queue entry. equals and hashCode use reportingType only, so contains and remove by equality
     * ignore the state.
     */
    class ReportingObj {
        public ReportingEventType reportingType;
        public ReportingState reportingState;

        public ReportingObj(ReportingEventType type, ReportingState state) {
            this.reportingType = type;
            this.reportingState = state;
        }

        public boolean equals(Object o) {
            if (o == null || !(o instanceof ReportingObj)) {
                return false;
            }
            return reportingType.equals(((ReportingObj) o).reportingType);
        }

        public int hashCode() {
            return reportingType.hashCode();
        }

    }

    private ReportingManager() {
        mAppContext = TelravioApplication.getAppInstance();
        // Wrapped so that sendReport, the alarm path and the broadcast callback can share one
        // list.
        mReportingRequestList = Collections.synchronizedList(new ArrayList<ReportingManager.ReportingObj>());

        // The new queue is empty. Delay alarms left by an earlier instance are kept, and
        // executeDelayedReporting adds a fresh entry when one goes off.

        mLastReportedLocationTime = TelravioPreferenceUtils.getLong("pref_last_location_time_reported", 0l);
        // Both values outlive the instance, so the skip checks still work after a reset or a
        // restart.
        mLastAppListReportedHash = TelravioPreferenceUtils.getString("pref_last_apps_reported", "");
        // register broadcast for listening service callback
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mAppContext);
        mReportingStatusReceiver = new ReportingStatusReceiver();
        mReportingServiceFilter = new IntentFilter(REPORTING_DONE);
        // Registered for the life of the instance; resetReportingInstance unregisters it.
        localBroadcastManager.registerReceiver(mReportingStatusReceiver, mReportingServiceFilter);
    }

    /**
     * Holds back, drops or queues the request, then tries to start the next IN_QUEUE request,
     * which may be a different, earlier entry.
     */
    public void sendReport(ReportingEventType reportingType) {

        LogUtil.info(TAG, "Reporting Triggered: " + reportingType.toString());
        PushNotificationUtil.register();

        LocationController locationCtrl = LocationController.getInstance();
        boolean locationDisabled = locationCtrl.isLocationDisabled();
        ReportingObj reportingObj = new ReportingObj(reportingType, ReportingState.IN_QUEUE);
        // While location is disabled, LOCATION_ONLY requests are dropped and other types skip the
        // freshness check, so they are never delayed for location.
        if (locationDisabled) {
            // Skip location reports while location is disabled
            if (reportingType == ReportingEventType.LOCATION_ONLY) {
                LogUtil.info(TAG, "Do not report location as its been disbaled");
                // should not report
                return;
            }
        } else if (!locationCtrl.isLocationFresh()) {
            // If location is not fresh, need to delay call home
            reportingObj.reportingState = ReportingState.DELAYED_LOC;
            // Each stale-location request restarts the one-minute alarm. preProcessingRequest may
            // overwrite this state again, so DELAYED_LOC only holds for types it does not list.
            scheduleAlarm(REPORTING_LOCATION_UPDATE_DELAY_ALARM, LOCATION_UPDATE_ALARM_TIMEOUT);

            locationCtrl.requestLocationUpdate("com.telravio.directcontrol.action.NETWORK_LOCATION");
        }

        // do not handle the duplicate reporting request
        reportingObj = preProcessingRequest(reportingObj);
        // contains compares types only. A second MANUAL_REFRESH while one is queued or running is
        // therefore dropped, whatever its state.
        if (reportingObj != null && !mReportingRequestList.contains(reportingObj)) {
            mReportingRequestList.add(reportingObj);
        }

        processRequests();
    }

    private void processRequests() {
        // The next request starts either from the REPORTING_DONE callback or from
        // executeDelayedReporting; nothing here waits.
        if (mIsReportingInProgress || mReportingRequestList.isEmpty()) {
            LogUtil.debug(TAG,"Cancel request: isReportingInProgress=" + mIsReportingInProgress + ", reportingRequestList=" + mReportingRequestList.size());
        } else {
            LogUtil.debug(TAG,"Start processing request");
            handleReportingRequest();
        }
    }

    private ReportingObj preProcessingRequest(ReportingObj currentRequest) {
        // Sets the final state by type. The listed immediate types go to IN_QUEUE even if
        // sendReport set DELAYED_LOC; other types keep the state sendReport gave them. Example:
        // with stale location, ONBOOT stays DELAYED_LOC until the one-minute alarm or a
        // LOCATION_ONLY request, while MANUAL_REFRESH is sent at once.
        switch (currentRequest.reportingType) {
        case LOCATION_ONLY:
            // A location report is arriving, so the pending location delay alarm is no longer
            // needed.
            cancelAlarm(REPORTING_LOCATION_UPDATE_DELAY_ALARM);
            boolean isRequestQueued = false;
            synchronized (mReportingRequestList) {
                // If there are pending requests waiting for location refresh,
                // execute those pending ones instead of this one
                for (ReportingObj reportingRequest: mReportingRequestList) {
                    if (reportingRequest.reportingState == ReportingState.DELAYED_LOC) {
                        isRequestQueued = true;
                        // should switch those delayed location request to be accepted
                        reportingRequest.reportingState = ReportingState.IN_QUEUE;
                    }
                }
            }

            // The released requests will carry the location, so a separate LOCATION_ONLY report is
            // not queued.
            if (isRequestQueued) {
                // the pending requests cover this one, drop it
                currentRequest = null;
            }
            break;
        case APP_CHANGE:
            // App changes are batched. Each APP_CHANGE restarts the two-minute alarm, even when
            // its own entry is then skipped as a duplicate, so a burst of changes produces one
            // report two minutes after the last change.
            currentRequest.reportingState = ReportingState.DELAYED_APPS;
            scheduleAlarm(REPORTING_APPS_UPDATE_DELAY_ALARM, APPS_UPDATE_ALARM_TIMEOUT);
            break;
        case MANUAL_REFRESH:
        case CLOUD_CALL_HOME:
        case ENROLLMENT:
        case TOKEN_ONLY:
        case EASID_ONLY:
        case ADMIN_APP_LOCK_ONLY:
        case GET_CLOUD_SETTING_ONLY:
        case TIMEZONE_ONLY:
        case DEVICE_ACTIVITIES:
            currentRequest.reportingState = ReportingState.IN_QUEUE;
            break;
        }

        return currentRequest;
    }

    /**
     * Picks the first IN_QUEUE entry in list order and marks it PROCESSING inside the lock, so the
     * same entry cannot be picked twice. If every entry is delayed or processing, it returns
     * without setting the busy flag.
     */
    void handleReportingRequest() {
        ReportingObj processRequest = null;
        synchronized(mReportingRequestList) {
            for (ReportingObj reportingObj: mReportingRequestList) {
                if (reportingObj.reportingState == ReportingState.IN_QUEUE) {
                    processRequest = reportingObj;
                    reportingObj.reportingState = ReportingState.PROCESSING;
                    LogUtil.debug(TAG,"Get request from pending queue.");
                    break;
                }
            }

            if (processRequest == null) {
                return;
            }
        }

        // Set before dispatch, so a sendReport call made while the service is running only queues
        // its request.
        mIsReportingInProgress = true;
        switch(processRequest.reportingType) {
        case LOCATION_ONLY:
            handleOnLocationOnly(processRequest);
            break;
        case APP_CHANGE:
            handleAppChange(processRequest);
            break;
        case MANUAL_REFRESH:
            handleManualRefresh(processRequest);
            break;
        case CLOUD_CALL_HOME:
            handleCloudCallHome(processRequest);
            break;
        case ENROLLMENT:
            handleEnrollmentReporting(processRequest);
            break;
        case TOKEN_ONLY:
            handleTokenOnly(processRequest);
            break;
        case EASID_ONLY:
            handleEasIdOnly(processRequest);
            break;
        case ADMIN_APP_LOCK_ONLY:
            handleAdminAppLockOnly(processRequest);
            break;
        case GET_CLOUD_SETTING_ONLY:
            handleGetCloudSettingOnly(processRequest);
            break;
        case TIMEZONE_ONLY:
            handleReportTimeZoneOnly(processRequest);
            break;
        case DEVICE_ACTIVITIES:
            handleDeviceActivities(processRequest);
            break;
        case ONBOOT:
            handleOnBoot(processRequest);
            break;
        case ONSTART:
            handleOnStart(processRequest);
            break;
        case DAILY_REPORTING:
            handleDailyReporting(processRequest);
            break;
        case CONTAINER_STATE_CHANGE:
            handleContainerStateChange(processRequest);
            break;
        case AFW_INFO_ONLY:
            handleAFWInfoOnly(processRequest);
            break;
        case ADMIN_LOCATION_TRACKING_STATUS_ONLY:
            handleAdminLocationTrackingOnly(processRequest);
            break;
        case COMPLIANCE_REPORT:
            handleComplianceReportOnly(processRequest);
            break;
        // Reached only by a type that has no case above; clearing the flag keeps the queue from
        // staying blocked.
        default:
            mIsReportingInProgress = false;
            break;
        }

    }

    /**
     * Removes the first PROCESSING entry of the given type. The break right after remove is
     * needed, because continuing to iterate a list that has just changed would throw
     * ConcurrentModificationException.
     */
    private synchronized void removeReportingRequest(ReportingEventType processedReportingType) {
        synchronized(mReportingRequestList) {
            for (ReportingObj reportingObj: mReportingRequestList) {
                if (reportingObj.reportingType == processedReportingType && reportingObj.reportingState == ReportingState.PROCESSING) {
                    mReportingRequestList.remove(reportingObj);
                    break;
                }
            }
        }
    }

    private void handleEnrollmentReporting(ReportingObj processRequest) {
        Bundle b = new Bundle();
        // App info is always requested here, whereas ONBOOT and daily reports first check
        // isAppReportingRequired.
        b.putBoolean("ReportInstalledAppInfo", true);

        startReportingService(b, "com.telravio.directcontrol.action.CALL_HOME", processRequest);

        // once enroll is done, schedule daily reporting
        scheduleDailyReporting();
    }

    private void handleManualRefresh(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.CALL_HOME", processRequest);
    }

    private void handleOnBoot(ReportingObj processRequest) {
        Bundle b = new Bundle();
        // App info and its extra part are requested only when the current installed-app hash
        // differs from the last reported one.
        if(isAppReportingRequired()) {
            b.putBoolean("ReportInstalledAppInfo", true);
            b.putBoolean("ReportInstalledAppInfoExtra", true);
        }

        startReportingService(b, "com.telravio.directcontrol.action.CALL_HOME", processRequest);
        // start daily reporting alarm on boot
        scheduleDailyReporting();
    }

    private void handleOnStart(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.CALL_HOME", processRequest);
    }

    private void handleAdminLocationTrackingOnly(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.ADMIN_LOCATION_TRACKING_STATUS", processRequest);
    }

    private void handleComplianceReportOnly(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.REPORT_COMPLIANCE", processRequest);
    }

    private void handleOnLocationOnly(ReportingObj processRequest) {
        LocationController locationCtrl = LocationController.getInstance();
        // If the last known location is not newer than the last reported one, the service is
        // skipped and REPORTING_DONE is broadcast directly, so the callback still removes this
        // PROCESSING entry and frees the queue. Example: stored time 1000 and location time 1000
        // means skip; 1001 means report. The broadcast is delivered asynchronously, after this
        // method returns.
        String strLocationTime = (String) locationCtrl.getLastKnownLocation().get("LocationTime");
        if ( !TextUtils.isEmpty(strLocationTime))
        {
            long locationTime = Long.valueOf(strLocationTime);
            if ( locationTime <= mLastReportedLocationTime ) {
                LogUtil.debug(TAG,"Recently location was reported, need not report again the same one");
                Intent reportingDoneIntent = new Intent(REPORTING_DONE);
                reportingDoneIntent.putExtra(REPORTING_EVENT_TYPE, ReportingEventType.LOCATION_ONLY);
                LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(reportingDoneIntent);
                return;
            }
        }
        startReportingService("com.telravio.directcontrol.action.LOCATION_CALLBACK", processRequest);
    }

    private void handleTokenOnly(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.REPORT_C2DM_TOKEN", processRequest);
    }

    private void handleContainerStateChange(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.CALL_HOME", processRequest);
    }

    private void handleCloudCallHome(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.CALL_HOME", processRequest);
    }

    private void handleEasIdOnly(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.REPORT_EAS_ID", processRequest);
    }

    private void handleAFWInfoOnly(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.REPORT_AFW_INFO", processRequest);
    }

    private void handleAdminAppLockOnly(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.REPORT_ADMIN_APP_LOCK", processRequest);
    }

    private void handleGetCloudSettingOnly(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.GET_CLOUD_SETTING", processRequest);
    }

    private void handleAppChange(ReportingObj processRequest) {
        Bundle b = new Bundle();
        b.putBoolean("ReportInstalledAppInfo", true);
        startReportingService(b, "com.telravio.directcontrol.action.CALL_HOME", processRequest);
    }

    private void handleDailyReporting(ReportingObj processRequest) {
        Bundle b = new Bundle();
        if (isAppReportingRequired()) {
            b.putBoolean("ReportInstalledAppInfo", true);
            b.putBoolean("ReportInstalledAppInfoExtra", true);
        }

        // Daily reports always ask for the attestation, client update and license checks.
        b.putBoolean(KEY_ATTESTATION_CHECK, true);
        b.putBoolean(KEY_CLIENT_UPDATE_CHECK, true);
        b.putBoolean(KEY_LICENSE_CHECK, true);

        // AFW account sync is requested only while the preference flag is set.
        b.putBoolean(KEY_AFW_ACCOUNT_SYNC, TelravioPreferenceUtils.getBoolean("pref_afw_check_req", false));

        startReportingService(b, "com.telravio.directcontrol.action.CALL_HOME", processRequest);
    }

    private void handleReportTimeZoneOnly(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.ACTION_REPORT_TIMEZONE", processRequest);
    }

    private void handleDeviceActivities(ReportingObj processRequest) {
        startReportingService("com.telravio.directcontrol.action.ACTION_REPORT_DEVICE_ACTIVITIES", processRequest);
    }

    /**
     * Cancels the daily alarm and the location and apps delay alarms.
     */
    private static void cancelAllAlarms() {
        cancelAlarm(REPORTING_SCHEDULED_ALARM);
        cancelDelayAlarms();
    }

    private static void cancelDelayAlarms() {
        cancelAlarm(REPORTING_LOCATION_UPDATE_DELAY_ALARM);
        cancelAlarm(REPORTING_APPS_UPDATE_DELAY_ALARM);
    }

    /**
     * Rebuilds the intent with the same component, action and request code, so the lookup matches
     * the PendingIntent created when the alarm was scheduled. FLAG_NO_CREATE returns null when
     * none exists, and sender.cancel() invalidates the PendingIntent so later lookups also return
     * null.
     */
    private static void cancelAlarm(String action) {
        LogUtil.debug(TAG,"cancelAlarm-begin:" + action);
        TelravioApplication context = TelravioApplication.getAppInstance();
        Intent intent = new Intent(context, ReportingAlarmReceiver.class);
        intent.setAction(action);
        // FLAG_NO_CREATE: only look up an existing pending intent, never create one
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (sender != null) {
            am.cancel(sender);
            sender.cancel();
            LogUtil.info(TAG, "Cancelled Alarm:" + action);
        }
        LogUtil.debug(TAG,"cancelAlarm-end");
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm timeoutInMinutes from now. Because each action maps to one
     * PendingIntent, a new call replaces the earlier alarm. Example: APP_CHANGE at 10:00 and again
     * at 10:01 fires only once, at 10:03.
     */
    private void scheduleAlarm(String action, int timeoutInMinutes) {
        Intent startIntent = new Intent(mAppContext, ReportingAlarmReceiver.class);
        startIntent.setAction(action);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(mAppContext, 0,
                startIntent, 0);

        // Schedule the alarm, and force the device awake for this notification
        // minutes from now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, timeoutInMinutes);

        AlarmManager alarmManager = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        // first cancel any existing alarm
        alarmManager.cancel(refreshPendingIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), refreshPendingIntent);

    }

    /**
     * The interval comes from a preference, 43200000 ms (12 hours) by default. On API 23 and up a
     * one-shot alarm that may fire in idle is set; on older APIs an inexact repeating alarm is
     * set. RTC does not wake the device, so the alarm is delivered when it next wakes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void scheduleDailyReporting() {
        long frequencyInMillis = TelravioPreferenceUtils.getLong("pref_device_info_frequency",
                43200000L);
        LogUtil.info(TAG, "Daily report scheduled to " + frequencyInMillis);

        Intent i = new Intent(REPORTING_SCHEDULED_ALARM);
        i.setComponent (new ComponentName(mAppContext, ReportingAlarmReceiver.class));
        PendingIntent pi = PendingIntent.getBroadcast(mAppContext, 0, i, 0);

        AlarmManager am = (AlarmManager)mAppContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        int currentapiVersion = Build.VERSION.SDK_INT;
        LogUtil.info(TAG, "the current api level is: " + currentapiVersion);

        if ( currentapiVersion >= Build.VERSION_CODES.M ) {
            // Use if want to use alarm in Doze state
            LogUtil.debug(TAG,"we use doze alarm");
            am.setAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + frequencyInMillis, pi);
        } else {
            LogUtil.debug(TAG, "we use alarm NOT in doze");
            // Use if DON'T want to use alarm in Doze here:
            am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + frequencyInMillis,
                    frequencyInMillis, pi);
        }
    }

    private void startReportingService(String serviceAction, ReportingObj reportingObj) {
        startReportingService(null, serviceAction, reportingObj);
    }

    /**
     * The extras are copied in first, so the event type put afterwards overrides any same-named
     * key in the bundle. The event type is always added so the entry can be matched when
     * REPORTING_DONE comes back.
     */
    private void startReportingService(Bundle extra, String serviceAction, ReportingObj reportingObj) {
        Intent startReportingServiceIntent = new Intent(serviceAction);
        if (extra != null) {
            startReportingServiceIntent.putExtras(extra);
        }
        startReportingServiceIntent.putExtra(REPORTING_EVENT_TYPE, reportingObj.reportingType);
        startReportingServiceIntent.setComponent(new ComponentName(mAppContext, ReportingService.class));
        ReportingService.startWakefulService(mAppContext, startReportingServiceIntent);
    }

    /**
     * Moves every entry in delayState back to IN_QUEUE. If the queue is empty, as after a reset or
     * with a freshly built instance, it adds an IN_QUEUE entry of reportingType instead, so the
     * delayed report is still sent.
     */
    public synchronized void executeDelayedReporting(ReportingEventType reportingType, ReportingState delayState) {
        synchronized (mReportingRequestList) {
            if (mReportingRequestList.isEmpty()) {
                LogUtil.info(TAG, "Queue seems to be cleared due to app close before timer went off, add new entry and execute " + reportingType + ":" + delayState);
                ReportingObj reportingObj = new ReportingObj(reportingType, ReportingState.IN_QUEUE);
                mReportingRequestList.add(reportingObj);
            } else {
                for (ReportingObj reportingObj: mReportingRequestList) {
                    if (reportingObj.reportingState == delayState) {
                        reportingObj.reportingState = ReportingState.IN_QUEUE;
                    }
                }
            }
        }

        processRequests();
    }

    private class ReportingStatusReceiver extends BroadcastReceiver {
        public ReportingStatusReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.info(TAG, "reporting service call back=" + intent.getAction());
            // Without the event type extra no entry is removed, but the busy flag is still cleared
            // below.
            if (intent.hasExtra(REPORTING_EVENT_TYPE)) {
                ReportingEventType reportingType = (ReportingEventType) intent.getSerializableExtra(REPORTING_EVENT_TYPE);
                removeReportingRequest(reportingType);
            }

            storeLastReportedInfo(intent);

            // Cleared only after the stored values are updated, so the next request's skip checks
            // already see the new time and hash.
            mIsReportingInProgress = false;
            processRequests();
        }
    }

    /**
     * A location time of 0 and unparsable values are ignored, and the app hash is stored only when
     * non-empty. commit() writes synchronously even when nothing was put.
     */
    private void storeLastReportedInfo(Intent intent) {
        String lastLocationTimeReported = intent.getStringExtra(REPORTING_LAST_LOCATION_TIME_REPORTED);
        String lastAppListReported = intent.getStringExtra(REPORTING_LAST_APPS_LIST_REPORTED);

        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
        if ( ! TextUtils.isEmpty(lastLocationTimeReported)) {
            try {
                long lastTimeReported = Long.valueOf(lastLocationTimeReported);
                if (lastTimeReported != 0) {
                    mLastReportedLocationTime = lastTimeReported;
                    editor.putLong("pref_last_location_time_reported", lastTimeReported);
                }
            } catch (NumberFormatException e ){
                LogUtil.warning(TAG, "Number format exception when storing location time:" + lastLocationTimeReported);
            }

        }

        // store the hash of apps that we have reported
        if (!TextUtils.isEmpty(lastAppListReported)) {
            mLastAppListReportedHash = lastAppListReported;
            editor.putString("pref_last_apps_reported", mLastAppListReportedHash);
        }

        editor.commit();
    }

    /**
     * Starts as true, so a JSON error still leads to reporting app info. It returns false only
     * when the hash of the current app list equals the stored one.
     */
    private boolean isAppReportingRequired() {
        boolean isReportRequired = true;
        try {
            // external apps are not included
            JSONArray appList = ApplicationInfoCollector.getInstalledApps(false);
            String currAppListHash = ApplicationInfoCollector.getHashedAppList(appList);
            if(currAppListHash.equals(mLastAppListReportedHash)) {
                isReportRequired = false;
            }
        } catch (JSONException e) {
            LogUtil.error(TAG,"isAppReportingRequired json exception:" + e);
        }
        LogUtil.info(TAG,"isAppReportingRequired: " + isReportRequired);
        return isReportRequired;
    }

}

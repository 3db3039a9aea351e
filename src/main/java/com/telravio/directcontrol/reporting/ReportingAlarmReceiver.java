/*
 * Handles the reporting alarms. Once the client is authenticated, each broadcast is matched by its
 * action string and handed to the ReportingManager singleton as a daily report or as a delayed
 * location or app-change report.
 */
package com.telravio.directcontrol.reporting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Broadcast Receiver for the reporting alarms.
 */
public class ReportingAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "ReportingAlarmReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug(TAG, "onReceive called");
        String action = intent.getAction();
        LogUtil.info(TAG, "action received: " + action);
        if (action != null) {
            // Alarms that fire before authentication are dropped, and nothing is rescheduled.
            if (!AppUtils.isAuthenticated()) {
                LogUtil.info(TAG, "The client is not enrolled, return");
                return;
            }

            switch(action){
               case "repotinging_manager_24_alarm":
                   // The next daily alarm is rescheduled first, so it does not depend on the
                   // report call returning.
                   setAlarmInDoze();
                   ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.DAILY_REPORTING);
                   break;
               case "repotinging_manager_location_alarm":
                   // Each delayed case pairs an event type with its matching delayed state, and
                   // unknown actions fall through to default and are ignored.
                   ReportingManager.getReportingInstance().executeDelayedReporting(ReportingManager.ReportingEventType.LOCATION_ONLY, ReportingManager.ReportingState.DELAYED_LOC);
                   break;
               case "repotinging_manager_apps_alarm":
                   ReportingManager.getReportingInstance().executeDelayedReporting(ReportingManager.ReportingEventType.APP_CHANGE, ReportingManager.ReportingState.DELAYED_APPS);
                   break;
                default:
                   break;
            }
        }
    }

    /**
     * Reschedule the daily reporting alarm on API level 23 and above.
     */
    private void setAlarmInDoze() {
        int apiLevel = Build.VERSION.SDK_INT;

        LogUtil.info(TAG, "the current api level is: " + apiLevel);
        // Below API 23 this receiver does not reschedule the daily alarm.
        if (apiLevel >= Build.VERSION_CODES.M) {
            ReportingManager.getReportingInstance().scheduleDailyReporting();
        }
    }
}

package com.telravio.directcontrol.deviceadminservices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.Calendar;

/**
 * for non-AFW mode device pending intent: this polling will wake up the agent every few hours to make sure the service is still running
 */
@RequiresApi(Build.VERSION_CODES.O)
public class Polling extends BroadcastReceiver {
    private static final String TAG = Polling.class.getSimpleName();

    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 ms, which fits in int arithmetic before widening to long.
     */
    private static final long INTERVAL_IN_MILLI_SECONDS = (1000 * 60 * 60 * 3); // 3 hours
    /**
     * schedule and cancel must build the same intent and request code, or cancelAlarm cannot find
     * the PendingIntent.
     */
    private static final int REQUEST_CODE = 0;

    /**
     * schedule alarm when on non-AFW mode
     */
    public static void scheduleAlaram(Context context) {
        // we are only required to have foreground service in pure O or MDMSetting mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
                AppUtils.checkIfMDMEnabledAndNonAFWMode(context)) {
            LogUtil.info(TAG, "scheduling the alarm");

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, Polling.class);
            // FLAG_UPDATE_CURRENT reuses the existing PendingIntent, so scheduling again replaces
            // the alarm instead of adding a second one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC does not wake a sleeping device. The first run is due now, and inexact repeating
            // lets the system shift each run.
            alarmManager.setInexactRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), INTERVAL_IN_MILLI_SECONDS, alarmIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(TAG, "invoked!!");
        // Each wake restarts the foreground service, which also schedules this alarm again.
        ServiceUtil.validateAndStartDeviceAdminForegroundService(context);
    }

    /**
     * cancel the alarm
     */
    public static void cancelAlarm(Context context) {
        LogUtil.info(TAG, "cancelling the alarm");
        Intent intent = new Intent(context, Polling.class);
        // FLAG_NO_CREATE returns null if the alarm was never scheduled, so there is nothing to
        // cancel.
        PendingIntent pendingAlarm = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
        if(pendingAlarm!=null) {
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(pendingAlarm);
        }
    }
}

/*
 * Receives the location broadcasts that LocationController registers and schedules, and routes
 * each action back to the controller: fixes are reported, one-shot requests are torn down after
 * their fix or their timeout, and continuous requests stay registered.
 */
package com.telravio.directcontrol.reporting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;

public class LocationChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "LocationChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.debug(TAG, "Action received :" + action);
        if (action != null) {
            LocationController lc = LocationController.getInstance();

            // A one-shot fix arrived, so it is cancelled first; this removes its PendingIntent and
            // timeout alarm, and a later request can register again before the fix is reported.
            if (action.equals(LocationController.ACTION_GPS_LOCATION_UPDATE) || action.equals(LocationController.ACTION_NETWORK_LOCATION_UPDATE)) {
                lc.cancelLocationUpdate(action);
                lc.sendLocationUpdate(intent);
            } else if (action.equals(LocationController.ACTION_NETWORK_LOCATION_CONTINUS_UPDATE)
                    || action.equals(LocationController.ACTION_PASSIVE_LOCATION_CONTINUS_UPDATE)) {
                // Continuous updates keep their registration, and only the report is sent.
                lc.sendLocationUpdate(intent);
            } else if (action.equals(LocationController.ACTION_CANCEL_GPS_LOCATION_UPDATE)) {
                lc.cancelLocationUpdate(LocationController.ACTION_GPS_LOCATION_UPDATE);
            } else if (action.equals(LocationController.ACTION_CANCEL_NW_LOCATION_UPDATE)) {
                lc.cancelLocationUpdate(LocationController.ACTION_NETWORK_LOCATION_UPDATE);
            }
        }
    }
}

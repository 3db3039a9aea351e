/*
 * When it receives a broadcast on an authenticated device, it logs the current default time zone
 * ID and asks the ReportingManager singleton for a TIMEZONE_ONLY report, which is queued as
 * IN_QUEUE whatever the location freshness.
 */
package com.telravio.directcontrol.reporting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.TimeZone;

public class TimeZoneReceiver extends BroadcastReceiver{
    /* package */ static final String TAG = "TimeZoneReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppUtils.isAuthenticated()) {
            TimeZone tz = TimeZone.getDefault();
            LogUtil.info(TAG, "Timezone change to ID: " + tz.getID());
            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.TIMEZONE_ONLY);
        }
    }

}

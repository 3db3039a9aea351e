/*
 * Simulates a shutdown and reboot of an enrolled device. The shutdown broadcast records a shutdown
 * time, and boot schedules an alarm. Firing that alarm makes the client send an ONBOOT settings
 * report carrying the battery level, and then clear the stored shutdown time.
 */
package com.telravio.directcontrol;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** An enrolled device shut down and booted again. */
@RunWith(RobolectricTestRunner.class)
public class OnBootReceiverTest {
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        device = new StandInDevice().start();
        device.enroll();
        // The enrollment's report has been answered and its work is done.
        device.waitUntil(() -> !device.server().requests("/IosAppRest/ObtainDevSettings").isEmpty()
                && !SystemJobs.busy(), StandInDevice.TIMEOUT);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void bootSendsTheOnBootReportWhenItsAlarmFires() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The battery ran down meanwhile, so the boot report has news.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Lets the shutdown and boot receivers run before the preference is read.
        device.step();
        // A positive value shows the shutdown time was stored and was still present after boot.
        assertTrue(TelravioPreferenceUtils.getLong("PREF_SHUT_DOWN_TIME", 0) > 0);

        // The system fires the alarm the receiver set for OnBootService.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm bootAlarm = null;
        // Scans the scheduled alarms for the one whose PendingIntent targets OnBootReceiver; if
        // several match, the last one is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            ComponentName target = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (target != null && target.getClassName().equals(OnBootReceiver.class.getName())) {
                bootAlarm = alarm;
            }
        }
        assertNotNull(bootAlarm);
        shadowOf(alarms).fireAlarm(bootAlarm);

        // The report is matched on both the event and the battery level, so another settings
        // report cannot satisfy the wait.
        assertNotNull(device.awaitRequest("/IosAppRest/UpdateDevSettings",
                r -> "ONBOOT".equals(r.json().optString("ReportingEvent")) && r.json().optInt("BatteryLevel") == 57,
                StandInDevice.TIMEOUT));
        // The boot work clears the shutdown time after its report.
        assertTrue(device.waitUntil(() -> TelravioPreferenceUtils.getLong("PREF_SHUT_DOWN_TIME", -1) == 0, StandInDevice.TIMEOUT));
    }
}

/*
 * Sends broadcasts to the application under Robolectric and checks the lasting effect of each one.
 * Screen-off sets the app-exit preference, a Knox SIM change stores its change operation, and a
 * successful Knox install result for a listed app posts one notification. Each test starts from
 * the enrolled status written in the setup method and idles the main looper so the receivers run
 * before the checks.
 */
package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.knox.deviceinfo.SimChangeInfo;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screen and SIM broadcasts Android and the Samsung platform send an enrolled device,
 * delivered to the receivers the application and the manifest register.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastReceiversTest {
    private Application app;

    @Before
    public void enrolled() {
        app = RuntimeEnvironment.getApplication();
        // The state enrollment leaves behind.
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");
    }

    @Test
    public void screenOffCountsAsLeavingTheApp() {
        // Nothing locks the app while it is in use.
        assertFalse(AppUtils.isAppLocked());
        assertFalse(TelravioPreferenceUtils.contains("pref_app_exit"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The lock-on-exit check sees the app as left.
        assertTrue(TelravioPreferenceUtils.getBoolean("pref_app_exit", false));
    }

    @Test
    public void simChangeIsRecorded() {
        SimChangeInfo removed = new SimChangeInfo();
        removed.changeOperation = 1;
        // changeOperation 1 is expected back unchanged in pref_is_sim_card_removed.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.SIM_CARD_CHANGED")
                .putExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO", removed));
        shadowOf(Looper.getMainLooper()).idle();
        // The default 3 differs from the expected 1, so a receiver that never writes the
        // preference fails here.
        assertEquals(1, TelravioPreferenceUtils.getInt("pref_is_sim_card_removed", 3));
    }

    @Test
    public void knoxInstallResultStaysShown() {
        ContentValues mail = new ContentValues();
        mail.put("name", "Mail");
        mail.put("package_name", "com.example.mail");
        mail.put("status", 1);
        // A row for the package in the mobileapp table, which the install broadcast refers to by
        // package name.
        DBAdapter.getDBInstance().insert("mobileapp", mail);
        app.sendBroadcast(new Intent("com.telravio.mdm.knox.install")
                .putExtra("result", true).putExtra("packageName", "com.example.mail"));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one notification remains after the receiver has run.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}

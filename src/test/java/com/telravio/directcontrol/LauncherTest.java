/*
 * Checks two behaviours. On a fresh device, the launcher intent must open the login screen. A
 * work-profile-removed intent to the main activity must tell the UMC agent about unenrollment only
 * when it carries the same secret the agent handed over in its enroll broadcast.
 */
package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.start.StartScreen;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.umc.UMCReceiver;
import com.telravio.directcontrol.umc.UMCUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheLoginScreenOnANewDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // StartScreen.launch maps the launcher intent to the screen it would open; with no
        // enrollment, the login screen is expected.
        assertEquals(LoginMfaActivity.class, StartScreen.launch(launch).getClass());
    }

    @Test
    public void workProfileRemovalTellsTheUmcAgentOnlyWithTheSecretItHandedOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(UMCReceiver.ACTION_UMC_ENROLL).setPackage(app.getPackageName())
                .putExtra(UMCUtils.EXTRA_DEVICE_ID, "umc-1").putExtra(UMCUtils.EXTRA_APP_SECRET, "umc-secret")
                .putExtra(UMCUtils.EXTRA_UMC_PACKAGE, "com.example.umc"));
        // Idling the main looper delivers the enroll broadcast, so the device id and secret are
        // stored before the removal intent arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Intent removed = new Intent(AfwUtils.WORK_PROFILE_REMOVED).setPackage(app.getPackageName())
                .putExtra(UMCUtils.EXTRA_DEVICE_ID, "umc-1").putExtra(UMCUtils.EXTRA_APP_SECRET, "other-secret");

        // A wrong secret first: no unenrolled broadcast may have been sent at all.
        Robolectric.buildActivity(Telravio.class, removed).create();
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> UMCUtils.ACTION_UMC_UNENROLLED.equals(i.getAction())));

        // putExtra overwrites the secret on the same intent and keeps the device id. Recorded
        // broadcasts accumulate, so the negative check has to come before this positive one.
        Robolectric.buildActivity(Telravio.class, removed.putExtra(UMCUtils.EXTRA_APP_SECRET, "umc-secret")).create();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> UMCUtils.ACTION_UMC_UNENROLLED.equals(i.getAction())));
    }
}

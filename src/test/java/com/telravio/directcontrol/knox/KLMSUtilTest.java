/*
 * Checks that automatic Knox container creation on a Samsung device without the ELM licence halts
 * at the licence step. SamsungDevice.setUp and tearDown bracket the test. Preferences make the app
 * look logged in, with an automatic container creation pending. MainDrawerActivity is then
 * launched with the auto-create action, and the main looper is idled so its posted work runs.
 * After the app's scheduled system jobs run, the licence job is seen to have finished, while the
 * progress dialog stays up and no licence, Knox mode or container results.
 */
package com.telravio.directcontrol.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;
import com.telravio.directcontrol.testing.SamsungDevice;
import com.telravio.directcontrol.testing.SystemJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KLMSUtilTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        SamsungDevice.setUp(mApp);
    }

    @After
    public void tearDown() {
        SamsungDevice.tearDown();
    }

    @Test
    public void containerCreationStopsAtTheKnoxLicence() throws Exception {
        // Written before the activity is built, so they are in place when its setup runs.
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");
        TelravioPreferenceUtils.putInt("KnoxContainerCreate", 1);
        TelravioPreferenceUtils.putBoolean("KnoxContainerCreateAutomatically", true);

        Intent intent = new Intent(mApp, MainDrawerActivity.class)
                .setAction(MainDrawerActivity.ACTION_AUTO_CREATE_CONTAINER)
                .putExtra("extra_current_menu", 6);
        Robolectric.buildActivity(MainDrawerActivity.class, intent).setup();
        // Runs what the activity posted to the main looper during setup, including showing the
        // progress dialog looked for next.
        shadowOf(Looper.getMainLooper()).idle();

        // creation asks for the Knox licence first and waits for it
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog still showing; if none shows, progress stays null and the
        // message check below cannot pass.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                progress = (ProgressDialog) dialog;
            }
        }
        assertEquals(mApp.getString(R.string.klms_activation_progress_msg), shadowOf(progress).getMessage().toString());
        // Read with default true, a false result means the flag was actively cleared once creation
        // started, not merely left unset.
        assertFalse(TelravioPreferenceUtils.getBoolean("KnoxContainerCreateAutomatically", true));
        // without the ELM licence the device is no licensed Knox device: the licence work stops
        // there, and neither Knox mode nor a container comes about
        SamsungDevice.runSystemJobs();
        // finished() is compared against class names, so this proves KnoxLicenseHandlingService
        // ran to completion before the state checks.
        assertTrue(SystemJobs.finished().contains(KnoxLicenseHandlingService.class.getName()));
        // Still showing after the licence job ended: nothing dismissed the wait when the licence
        // step stopped.
        assertTrue(progress.isShowing());
        assertFalse(SamsungAgentManager.getInstance().isLicensedKnoxDevice());
        assertFalse(KLMSUtil.isKLMSModeActivated());
        assertFalse(SamsungAgentManager.getInstance().isContainerCreated());
    }
}

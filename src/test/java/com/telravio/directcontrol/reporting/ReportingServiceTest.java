/*
 * Tests what the app does after the administrator changes the enrolled device's server record.
 * setUp starts a fresh StandInDevice, enrolls it, and waits until the device has fetched its
 * settings and no system job is running. Each test then changes the record through ReportRoutes
 * and opens the app from its launch intent. It waits for the screen the server's answer leads to,
 * then checks the sign-in state and the unenroll announcement. tearDown stops the device after
 * every test.
 */
package com.telravio.directcontrol.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.TenantDisabledActivity;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.standin.ReportRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What an enrolled device does with the server's answers to its reports: the launcher is opened
 * (ONSTART report) after the administrator changed something on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingServiceTest {
    /**
     * A new device is created for each test: setUp starts and enrolls it, and tearDown stops it.
     */
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        device = new StandInDevice().start();
        // Enrolling needs the started device and its server, so it has to come after start().
        device.enroll();
        // The enrollment's report has been answered and its work is done.
        device.waitUntil(() -> !device.server().requests("/IosAppRest/ObtainDevSettings").isEmpty()
                && !SystemJobs.busy(), StandInDevice.TIMEOUT);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void openApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the launcher activity, the same way a tap on the launcher does, which sends the
        // report whose answer each test then waits for.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test
    public void deletedDeviceIsUnenrolledAndBackAtTheLoginScreen() throws Exception {
        // Marks the device's record as deleted on the server, with the message the server returns
        // to the device.
        ReportRoutes.deleteDevice(device.record(), "The device was deleted.");
        openApp();

        // waitUntil returns false on timeout instead of throwing, so assertTrue is what turns a
        // timeout into a failure.
        assertTrue(device.waitUntil(() -> device.topActivity() instanceof LoginMfaActivity, StandInDevice.TIMEOUT));
        assertFalse(AppUtils.isAuthenticated());
        // Error -2 unenrolls with the announcement.
        assertNotNull(device.awaitRequest("/IosAppRest/AnnounceUnenroll", null, StandInDevice.TIMEOUT));
        assertFalse(device.record().enrolled);
    }

    @Test
    public void terminatedDeviceIsUnenrolledWithoutAnnouncing() throws Exception {
        ReportRoutes.terminateDevice(device.record());
        openApp();

        assertTrue(device.waitUntil(() -> device.topActivity() instanceof LoginMfaActivity, StandInDevice.TIMEOUT));
        assertFalse(AppUtils.isAuthenticated());
        // Unlike the deleted case, a terminated device must send no announcement at all. The check
        // runs once the login screen is up, so the unenroll has already happened.
        assertTrue(device.server().requests("/IosAppRest/AnnounceUnenroll").isEmpty());
    }

    @Test
    public void disabledTenantShowsTheTenantDisabledScreen() throws Exception {
        ReportRoutes.disableTenant(device.record());
        openApp();

        assertTrue(device.waitUntil(() -> device.topActivity() instanceof TenantDisabledActivity, StandInDevice.TIMEOUT));
        // The tenant is disabled, the device stays enrolled.
        assertTrue(AppUtils.isAuthenticated());
    }

    @Test
    public void minimumVersionAboveTheInstalledOneOffersTheUpgrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installed versionCode, read so the required minimum is always one above it. For
        // example, an installed 5 makes the server require 6.
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        ReportRoutes.requireMinVersion(device.record(), installed + 1);
        openApp();

        String below = app.getString(R.string.mm_less_than_minimum_version);
        // The prompt appears asynchronously, so this polls until the latest showing alert shows
        // the below-minimum message.
        assertTrue(device.waitUntil(() -> upgradePrompt() != null && below.equals(upgradePrompt()), StandInDevice.TIMEOUT));
        assertTrue(device.topActivity() instanceof MainDrawerActivity);
        // The app stores the minimum it received as a string preference, so "6" in the example
        // above.
        assertEquals(String.valueOf(installed + 1), TelravioPreferenceUtils.getString("AppMinVersion", ""));
    }

    /** The message of the upgrade prompt on screen, or null. */
    private static String upgradePrompt() {
        // Robolectric keeps the most recently created dialog; this counts it only if it is an
        // AlertDialog that is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
            return null;
        }
        // The message view is looked up by the app's R.id.message. If the dialog's layout has no
        // such view, the result is null and so is the return value.
        TextView message = dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }
}

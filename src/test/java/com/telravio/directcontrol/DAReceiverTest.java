package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.directcontrol.utilities.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Unenrolling an enrolled device by removing the app as device administrator.
 */
@RunWith(RobolectricTestRunner.class)
public class DAReceiverTest {
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        device = new StandInDevice().start();
        device.enroll();
        // Waits for the settings request that follows enrollment and for background jobs to go
        // idle, so leftover enrollment work cannot race the unenroll below; the result is not
        // asserted, so a timeout here only delays the test.
        device.waitUntil(() -> !device.server().requests("/IosAppRest/ObtainDevSettings").isEmpty()
                && !SystemJobs.busy(), StandInDevice.TIMEOUT);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void removingTheDeviceAdminUnenrollsAndReturnsToTheLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // As the system does when the user deactivates the admin: admin off, DEVICE_ADMIN_DISABLED to the receiver.
        ComponentName admin = DAReceiver.getComponentName(app);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin is removed before the broadcast, so it is already inactive by the time the
        // receiver runs.
        dpm.removeActiveAdmin(admin);
        // setComponent delivers the intent explicitly to DAReceiver's component instead of relying
        // on intent-filter matching.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));

        // A null filter accepts any request to that path; the assertion fails if none arrives
        // within TIMEOUT.
        assertNotNull(device.awaitRequest("/IosAppRest/AnnounceUnenroll", null, StandInDevice.TIMEOUT));
        assertTrue(device.waitUntil(() -> device.topActivity() instanceof LoginMfaActivity, StandInDevice.TIMEOUT));
        assertFalse(AppUtils.isAuthenticated());
        assertFalse(device.record().enrolled);
        // The same empty default is passed to the read, so both a removed key and an emptied value
        // pass, while any leftover status fails.
        assertEquals("", TelravioPreferenceUtils.getString("STATUS", ""));
    }
}

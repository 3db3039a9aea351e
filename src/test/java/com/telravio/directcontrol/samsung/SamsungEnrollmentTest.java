/*
 * Signs in on a device made into a Samsung, whose enrollment reaches Knox licence activation and
 * gets it refused. It checks the failure dialog, the stored licence status and code, and that the
 * device ends up unenrolled with the server told. setUp must turn the device into a Samsung before
 * it takes the current StandInDevice. tearDown stops that device and then turns it back into a
 * device that is not a Samsung.
 */
package com.telravio.directcontrol.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.testing.SamsungDevice;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.utilities.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in on a Samsung device: the enrollment reaches its licence step, which the device refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class SamsungEnrollmentTest {
    private StandInDevice mDevice;
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Sets the maker, the Knox level and the installed agent before anything reads them during
        // sign-in.
        SamsungDevice.setUp(mApp);
        // The device whose server StandInApplication started, picked up here instead of being
        // created by the test.
        mDevice = StandInDevice.current();
    }

    @After
    public void tearDown() {
        mDevice.stop();
        // Resets the Knox level and the agent services, so the tests that follow see a device that
        // is not a Samsung.
        SamsungDevice.tearDown();
    }

    @Test
    public void theRefusedLicenceUndoesTheEnrollment() throws Exception {
        // Returns the top activity once the sign-in has settled, which here is the login screen
        // again.
        Activity top = mDevice.signInAndWait(StandInDevice.USER, StandInDevice.PASSWORD);

        assertTrue(top instanceof LoginMfaActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.enrollment_failure), String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(mApp.getString(R.string.elm_activation_failed_inavlid_key), String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals("fail", TelravioPreferenceUtils.getString("edm.intent.extra.license.status", ""));
        // The refusal's error code, 201, is stored alongside the "fail" status and goes with the
        // invalid-key message asserted above.
        assertEquals(201, TelravioPreferenceUtils.getInt("edm.intent.extra.license.errorcode", 0));
        assertFalse(ELMUtils.isELMLicenseActivated());
        // the failure branch tells the server and leaves the device unenrolled
        assertNotNull(mDevice.awaitRequest("/IosAppRest/AnnounceUnenroll", null, StandInDevice.TIMEOUT));
        assertFalse(mDevice.record().enrolled);
        assertFalse(AppUtils.isAuthenticated());
    }
}

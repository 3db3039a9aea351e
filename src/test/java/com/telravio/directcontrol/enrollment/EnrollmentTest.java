package com.telravio.directcontrol.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.telravio.android.TelravioSDKFactory;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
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

/** Enrollment through the login screen and the enrollment workflow, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class EnrollmentTest {
    private StandInDevice mDevice;

    @Before
    public void setUp() {
        mDevice = StandInDevice.current();
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void signingInWithAKnownAccountEnrollsTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity main = mDevice.enroll();

        assertEquals("LOGGED IN SETTINGS", TelravioPreferenceUtils.getString("STATUS", ""));
        assertTrue(TelravioSDKFactory.getSDK(app).isRegistered());
        assertTrue(mDevice.record().enrolled);
        assertNotNull(mDevice.awaitRequest("/IosAppRest/UpdateDevSettings",
                r -> "ENROLLMENT".equals(r.json().optString("ReportingEvent")) && mDevice.udid().equals(r.identity()),
                StandInDevice.TIMEOUT));
        assertEquals(MainDrawerActivity.class, main.getClass());
    }

    @Test
    public void aWrongPasswordShowsTheLoginErrorAndLeavesTheDeviceUnenrolled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginMfaActivity login = mDevice.openLoginScreen();
        mDevice.signIn(login, StandInDevice.USER, "not-the-password");

        assertTrue(mDevice.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), StandInDevice.TIMEOUT));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unable_to_log_in), String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("Authentication failed: wrong user name or password.", String.valueOf(shadowOf(dialog).getMessage()));
        assertFalse(AppUtils.isAuthenticated());
        assertFalse(TelravioSDKFactory.getSDK(app).isRegistered());
        assertFalse(mDevice.record().enrolled);
    }
}

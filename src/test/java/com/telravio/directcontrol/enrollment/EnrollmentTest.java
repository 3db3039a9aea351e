/*
 * Drives enrollment end to end against the test server: password sign-in, a wrong password,
 * invitation links (a link with another host is dropped, and a second use is refused), the UMC
 * agent's enroll broadcast, and a sign-in link approving a browser session. The application class
 * is StandInApplication, and setUp takes the device from StandInDevice.current() instead of
 * starting one. openLink first asserts that the link resolves to CustomSchemeActivity, then starts
 * it and steps the device so the queued work runs.
 */
package com.telravio.directcontrol.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telravio.android.TelravioSDKFactory;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.utils.CustomSchemeActivity;
import com.telravio.directcontrol.customscheme.CustomSchemeService;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.directcontrol.umc.UMCReceiver;
import com.telravio.directcontrol.umc.UMCUtils;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.standin.InvitationRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Enrollment through the login screen and the enrollment workflow, against the server stand-in;
 * the cloud's links (an invitation to enroll without a password, a browser sign-in to approve) and
 * the UMC agent's broadcast that start it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class EnrollmentTest {
    private StandInDevice mDevice;

    @Before
    public void setUp() {
        // Obtained here, not created; tearDown still stops it after each test.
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
        // The enrollment report must carry the ENROLLMENT event and this device's udid as its
        // identity.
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

        // The error dialog appears asynchronously, so the test waits until the latest dialog
        // exists and is showing before reading it.
        assertTrue(mDevice.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), StandInDevice.TIMEOUT));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unable_to_log_in), String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("Authentication failed: wrong user name or password.", String.valueOf(shadowOf(dialog).getMessage()));
        assertFalse(AppUtils.isAuthenticated());
        assertFalse(TelravioSDKFactory.getSDK(app).isRegistered());
        assertFalse(mDevice.record().enrolled);
    }

    @Test
    public void anInvitationLinkEnrollsTheInvitedUserOnceAndLinksOfOtherHostsAreIgnored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = mDevice.server().invitations().invite(StandInDevice.USER);
        // The exported activity, handed a link of another host: dropped.
        openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace(InvitationRoutes.LINK_HOST, mDevice.server().host())))
                .setClass(app, CustomSchemeActivity.class));
        assertTrue(mDevice.waitUntil(() -> !SystemJobs.busy(), StandInDevice.TIMEOUT));
        // After background work settles, no activity was opened for the dropped link.
        assertNull(mDevice.topActivity());

        openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Activity main = mDevice.awaitEnrollment();
        assertEquals(MainDrawerActivity.class, main.getClass());
        assertEquals(StandInDevice.USER, mDevice.record().user);
        // Exactly one enroll request reached the server: the dropped link made none.
        assertEquals(1, mDevice.server().requests("/mobile/FastAndroidEnrollV2").size());
        // The link's EnrollmentData parameter is JSON carrying EnrollInviteId, and the enrollment
        // report must echo that id.
        String inviteId = new JSONObject(Uri.parse(link).getQueryParameter("EnrollmentData")).getString("EnrollInviteId");
        assertNotNull(mDevice.awaitRequest("/IosAppRest/UpdateDevSettings",
                r -> inviteId.equals(r.json().optString("EnrollInviteId")), StandInDevice.TIMEOUT));

        // The same link on another new device: the server refuses the spent password.
        mDevice.closeActivities();
        // Clearing all preferences and resetting the ADevice instance makes the app start as a new
        // device; the settings are then pointed at the same server again.
        TelravioPreferenceUtils.getEditor().clear().commit();
        ADevice.resetInstance();
        StandInDevice.pointSettingsAt(mDevice.server());
        openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Here the flow ends in the failure dialog rather than the main screen, so the returned
        // activity is ignored.
        mDevice.awaitEnrollment();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Authentication failed: no valid login session.", String.valueOf(shadowOf(dialog).getMessage()));
        assertFalse(AppUtils.isAuthenticated());
    }

    @Test
    public void theUmcAgentsEnrollBroadcastWithAnInvitationEnrollsTheInvitedUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String link = mDevice.server().invitations().invite(StandInDevice.USER);
        Intent enroll = new Intent(UMCReceiver.ACTION_UMC_ENROLL).setPackage(app.getPackageName())
                .putExtra(CustomSchemeService.ENROLLMENT_DATA, Uri.parse(link).getQueryParameter("EnrollmentData"))
                .putExtra(UMCUtils.EXTRA_DEVICE_ID, "umc-1").putExtra(UMCUtils.EXTRA_APP_SECRET, "umc-secret")
                .putExtra(UMCUtils.EXTRA_UMC_PACKAGE, "com.example.umc");
        // Confirms that the first receiver resolved for this action within the app's package is
        // UMCReceiver, so the broadcast below reaches it.
        assertEquals(UMCReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(enroll, 0).get(0).activityInfo.name);

        app.sendBroadcast(enroll);

        assertEquals(MainDrawerActivity.class, mDevice.awaitEnrollment().getClass());
        assertEquals(StandInDevice.USER, mDevice.record().user);
        // The agent hears how it ended.
        Intent result = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> UMCUtils.ACTION_UMC_ENROLLMENT_RESULT.equals(i.getAction())).findFirst().get();
        // The result goes to the package the enroll broadcast named in EXTRA_UMC_PACKAGE.
        assertEquals("com.example.umc", result.getPackage());
        assertTrue(result.getBooleanExtra(UMCUtils.EXTRA_RESULT, false));
    }

    @Test
    public void aSignInLinkOnAnEnrolledDeviceApprovesTheBrowserSession() throws Exception {
        mDevice.enroll();
        String session = mDevice.server().invitations().newSsoSession();

        openLink(new Intent(Intent.ACTION_VIEW, Uri.parse(mDevice.server().invitations().ssoLink(session))));

        // approvedBy yields the udid of the device that approved the session, so the test waits
        // for it to equal this device's udid.
        assertTrue(mDevice.waitUntil(() -> mDevice.udid().equals(mDevice.server().invitations().approvedBy(session)),
                StandInDevice.TIMEOUT));
    }

    /** Opens a link as the browser hands it to Android (or another app, naming the activity): the app's activity takes it. */
    private void openLink(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The BROWSABLE category is what a browser adds to the links it opens, and NEW_TASK is
        // required to start an activity from the application context.
        intent.addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        // Fails early if any other activity would take the link.
        assertEquals(CustomSchemeActivity.class.getName(), target.activityInfo.name);
        app.startActivity(intent);
        mDevice.step();
    }
}

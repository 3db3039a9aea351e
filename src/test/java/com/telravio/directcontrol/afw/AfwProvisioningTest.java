/*
 * Sends the provisioning-complete broadcast to DAReceiver, with or without admin extras, while the
 * DevicePolicyManager shadow reports the app as device or profile owner, and checks what the app
 * does next. ManagedUsersDevice and WorkProfileApp set system state in onCreate before the
 * application's own creation runs, and ShadowClearingPolicyManager makes a null restrictions
 * bundle clear an app's restrictions. The StandInDevice tests enroll, reach Setup page rows
 * through tapSetupRow and stop the device in finally. The work-profile test imitates the new
 * profile's fresh process by clearing preferences and the ADevice instance and replaying the admin
 * extras from the app's provisioning request.
 */
package com.telravio.directcontrol.afw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.adapter.PolicyItem;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.GenericBackgroundService;
import com.telravio.directcontrol.cbe.AndroidJsInterface;
import com.telravio.directcontrol.start.StartScreen;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.standin.AfwRoutes;
import com.telravio.standin.CommandRoutes;
import com.telravio.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * AFW setup: the system's provisioning-complete call into the device admin (device owner and
 * work profile), a work profile created from the Setup page and enrolled with the server's
 * one-time password, the managed Google Play account, and app restrictions in the work profile.
 * Robolectric's DevicePolicyManager and AccountManager shadows play the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class AfwProvisioningTest {

    /** A device that supports work profiles. */
    public static class ManagedUsersDevice extends StandInApplication {
        @Override
        public void onCreate() {
            // The feature is set before super.onCreate so the application's startup already sees
            // work-profile support.
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
            super.onCreate();
        }
    }

    /** The app inside a work profile it owns (its process starts once the profile exists). */
    public static class WorkProfileApp extends ManagedUsersDevice {
        @Override
        public void onCreate() {
            // The profile owner is set before the parent's onCreate, and so before the
            // application's own creation.
            shadowOf(getSystemService(DevicePolicyManager.class)).setProfileOwner(new ComponentName(this, DAReceiver.class));
            super.onCreate();
        }
    }

    /** The platform clears an app's restrictions when given none; Robolectric's shadow only copies a bundle. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowClearingPolicyManager extends ShadowDevicePolicyManager {
        @Implementation
        @Override
        protected void setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
            // Null becomes an empty bundle, so giving no restrictions replaces any stored ones
            // with none.
            super.setApplicationRestrictions(admin, packageName, settings == null ? new Bundle() : settings);
        }
    }

    private Application mApp;
    private DevicePolicyManager mDpm;
    private ComponentName mAdmin;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mDpm = mApp.getSystemService(DevicePolicyManager.class);
        // The same component is the broadcast target and the owner set on the shadow.
        mAdmin = DAReceiver.getComponentName(mApp);
    }

    /** What the system sends the admin once it has provisioned the device or the profile. */
    private void provisioningComplete(PersistableBundle adminExtras) {
        // The explicit component delivers the broadcast to the admin receiver only.
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(mAdmin);
        // With null extras the extra is left out entirely, the case the wipe test relies on.
        if (adminExtras != null) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        }
        mApp.sendBroadcast(intent);
        // Idling runs the broadcast's delivery on the main looper before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceOwnerProvisioningStartsTheLoginWithTheProvisionedUrlAndUser() throws Exception {
        shadowOf(mDpm).setDeviceOwner(mAdmin);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("LOGINURL", "https://127.0.0.1:9/login");
        extras.putString("AFW_ADMIN_PROVISIONED_USERNAME", "ann@example.test");
        extras.putString("AFW_ADMIN_PROVISIONED_PASSSWORD", "s3cret");

        provisioningComplete(extras);

        // Lock task must allow exactly the app's own package.
        assertArrayEquals(new String[] {mApp.getPackageName()}, mDpm.getLockTaskPackages(mAdmin));
        // The activity the receiver started is launched from its intent and must be the login
        // screen.
        Activity login = StartScreen.launch(shadowOf(mApp).getNextStartedActivity());
        assertEquals(LoginMfaActivity.class, login.getClass());
        WebView page = login.findViewById(R.id.login_webview);
        assertEquals("https://127.0.0.1:9/login", shadowOf(page).getLastLoadedUrl());
        // The credentials from the admin extras are read back as JSON through the page's
        // JavaScript interface.
        JSONObject credentials = new JSONObject(((AndroidJsInterface) shadowOf(page)
                .getJavascriptInterface("AndroidJsInterface")).getCrendentials());
        assertEquals("ann@example.test", credentials.getString("username"));
        assertEquals("s3cret", credentials.getString("password"));
    }

    @Test
    public void workProfileProvisioningWithoutAdminExtrasRemovesTheProfile() {
        shadowOf(mDpm).setProfileOwner(mAdmin);

        provisioningComplete(null);

        // Without admin extras the profile is wiped once and nothing is started.
        assertEquals(1, shadowOf(mDpm).getWipeCalledTimes());
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    @Config(application = ManagedUsersDevice.class)
    public void workProfileFromTheSetupPageEnrollsInTheNewProfileWithTheServersOtp() throws Exception {
        StandInDevice device = StandInDevice.current();
        try {
            // The server's account has work profiles enabled, which puts the work-profile row on
            // the Setup page.
            device.server().account(StandInDevice.USER).workProfile = true;
            Activity main = device.enroll();
            // Personal side: the server's work-profile policy puts its action on the Setup page.
            assertTrue(tapSetupRow(device, main, R.string.afw_enable_work_profile));
            // The app hands the provisioning intent to the system, which leaves it unhandled; the
            // test picks it up there.
            assertTrue(device.waitUntil(() -> provisioningRequest(device) != null, StandInDevice.TIMEOUT));
            Intent request = provisioningRequest(device);
            // The personal side's own work has ended before the profile's app starts.
            assertTrue(device.waitUntil(() -> !SystemJobs.busy(), StandInDevice.TIMEOUT));

            // The system creates the profile with the app as its owner; the app inside starts fresh.
            device.closeActivities();
            // Clearing preferences, resetting ADevice and repointing settings at the server
            // together imitate the app starting fresh inside the new profile.
            TelravioPreferenceUtils.getEditor().clear().commit();
            ADevice.resetInstance();
            StandInDevice.pointSettingsAt(device.server());
            shadowOf(mDpm).setProfileOwner(mAdmin);
            // The admin extras are those the app put in its own request, so whatever the personal
            // side passed on reaches the profile.
            provisioningComplete(request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE));

            device.openLoginScreen();
            assertTrue(device.waitUntil(() -> AppUtils.isAuthenticated() && !(device.topActivity() instanceof LoginMfaActivity),
                    StandInDevice.TIMEOUT));
            // As the personal side's user, with the one-time password the server issued.
            List<StandInServer.Request> enrollments = device.server().requests("/mobile/FastAndroidEnrollV2");
            // The last enrollment request is the profile's own, made after the login screen
            // opened.
            StandInServer.Request last = enrollments.get(enrollments.size() - 1);
            assertNotNull(last.header("OneTimePass"));
            assertEquals(StandInDevice.USER, last.json().getString("user"));
            // The stored one-time password is gone once enrollment has used it.
            assertNull(TelravioPreferenceUtils.getString("prefs_otp", null));
        } finally {
            device.stop();
        }
    }

    @Test
    @Config(application = WorkProfileApp.class)
    public void managedGooglePlayAccountIsAddedWithTheServersToken() throws Exception {
        StandInDevice device = StandInDevice.current();
        try {
            AfwRoutes afw = device.server().afw();
            device.server().account(StandInDevice.USER).workProfile = true;
            Activity main = device.enroll();
            // Google's part: Play Store present, its authenticator adds the account for the token.
            PackageInfo playStore = new PackageInfo();
            playStore.packageName = "com.android.vending";
            playStore.applicationInfo = new ApplicationInfo();
            playStore.applicationInfo.packageName = playStore.packageName;
            playStore.applicationInfo.enabled = true;
            // Installing an enabled com.android.vending package makes Play Store present for the
            // setup.
            shadowOf(mApp.getPackageManager()).installPackage(playStore);
            AccountManager accounts = AccountManager.get(mApp);
            shadowOf(accounts).addAuthenticator("com.google");
            // The command loop's first pass has run.
            assertTrue(device.waitUntil(AppUtils::hasFirstContacted, StandInDevice.TIMEOUT));

            assertTrue(tapSetupRow(device, main, R.string.afw_setup_google_play));
            assertTrue(device.waitUntil(() -> shadowOf(accounts).peekNextAddAccountOptions() != null, StandInDevice.TIMEOUT));
            // peek waits without consuming; getNext takes the options and reads the token the app
            // passed to the authenticator.
            String token = shadowOf(accounts).getNextAddAccountOptions().getString("token");
            // The server is told which account the token produced, before the account appears on
            // the device.
            assertTrue(afw.accountAdded(token, "ann@work.example"));
            shadowOf(accounts).addAccount(new Account("ann@work.example", "com.google"));
            shadowOf(Looper.getMainLooper()).idle();

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(mApp.getString(R.string.afw_googleplay_setup_success_msg),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The server maps the token to this device's udid.
            assertEquals(device.udid(), afw.tokens.get(token));
            assertTrue(AppUtils.isAuthenticated());
            assertTrue(device.record().enrolled);
            // A successful setup wipes nothing.
            assertEquals(0, shadowOf(mDpm).getWipeCalledTimes());
        } finally {
            device.stop();
        }
    }

    @Test
    @Config(application = WorkProfileApp.class)
    public void googleAccountAddedAfterGooglePlaySetupSchedulesTheBindingCheck() throws Exception {
        StandInDevice device = StandInDevice.current();
        try {
            AfwRoutes afw = device.server().afw();
            // In this mode the server expects a Google account rather than a managed one.
            afw.accountMode = AfwRoutes.MODE_GOOGLE;
            afw.addGoogleAccounts(StandInDevice.USER, "ann@gmail.example");
            device.server().account(StandInDevice.USER).workProfile = true;
            Activity main = device.enroll();
            AccountManager accounts = AccountManager.get(mApp);
            shadowOf(accounts).addAuthenticator("com.google");
            assertTrue(device.waitUntil(AppUtils::hasFirstContacted, StandInDevice.TIMEOUT));

            assertTrue(tapSetupRow(device, main, R.string.afw_setup_google_play));
            assertTrue(device.waitUntil(() -> shadowOf(accounts).peekNextAddAccountOptions() != null, StandInDevice.TIMEOUT));
            shadowOf(accounts).addAccount(new Account("ann@gmail.example", "com.google"));
            // The account-change broadcast is sent by hand after the account is added.
            mApp.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));

            // Nothing has confirmed the binding yet, so a check with the server is scheduled.
            AlarmManager alarms = mApp.getSystemService(AlarmManager.class);
            // Polls the scheduled alarms for one whose pending intent carries the
            // AFW_APP_ACCOUNT_SYNC action.
            assertTrue(device.waitUntil(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm ->
                    GenericBackgroundService.AFW_APP_ACCOUNT_SYNC.equals(shadowOf(alarm.operation).getSavedIntent().getAction())),
                    StandInDevice.TIMEOUT));
        } finally {
            device.stop();
        }
    }

    @Test
    @Config(application = WorkProfileApp.class, shadows = ShadowClearingPolicyManager.class)
    public void appRestrictionsFromTheCommandLoopLandOnTheManagedApp() throws Exception {
        StandInDevice device = StandInDevice.current();
        try {
            device.enroll();
            // One restriction of each value type: string, bool, integer and multiselect, whose
            // value "Inbox||Sent" is expected back as the two-element array Inbox, Sent.
            String id = CommandRoutes.installProfile(device.record(), "{\"id\":\"com.telravio.mobile.application.restrictions.androidforwork.com.example.mail\","
                    + "\"name\":\"Mail settings\",\"version\":1,\"content\":[{\"id\":\"com.telravio.mobile.application.restrictions.androidforwork.payload\","
                    + "\"appPackageId\":\"com.example.mail\",\"appName\":\"Mail\",\"generatedDate\":\"2024-05-01\",\"content\":{"
                    + "\"server\":{\"Value\":\"imap.example.test\",\"Type\":\"string\"},\"sync\":{\"Value\":\"true\",\"Type\":\"bool\"},"
                    + "\"days\":{\"Value\":\"14\",\"Type\":\"integer\"},\"folders\":{\"Value\":\"Inbox||Sent\",\"Type\":\"multiselect\"}}}]}");
            // The push makes the app poll for the command; its acknowledgement is then awaited.
            device.push();
            assertTrue(device.waitUntil(() -> CommandRoutes.ack(device.record(), id) != null, StandInDevice.TIMEOUT));
            assertEquals("Acknowledged", CommandRoutes.ack(device.record(), id).getString("Status"));

            // Read back through the DevicePolicyManager for the admin and the managed app's
            // package.
            Bundle restrictions = mDpm.getApplicationRestrictions(mAdmin, "com.example.mail");
            assertEquals("imap.example.test", restrictions.getString("server"));
            assertTrue(restrictions.getBoolean("sync"));
            assertEquals(14, restrictions.getInt("days"));
            assertArrayEquals(new String[] {"Inbox", "Sent"}, restrictions.getStringArray("folders"));
        } finally {
            device.stop();
        }
    }

    /** The request to create a work profile that the app handed the system, or null. */
    private static Intent provisioningRequest(StandInDevice device) {
        // Only intents that no activity handled are searched.
        for (Intent intent : device.unhandled()) {
            if (DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Opens the Setup page from the main screen's drawer and taps the row titled title once the page shows it. */
    private static boolean tapSetupRow(StandInDevice device, Activity main, int title) {
        ListView drawer = main.findViewById(R.id.drawer_menu_list);
        // Only the drawer's laid-out children are searched, and every child titled Setup is
        // clicked since the loop does not stop at the first.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView entry = drawer.getChildAt(i).findViewById(R.id.drawer_item_title);
            if (entry != null && main.getString(R.string.drawer_menu_setup).contentEquals(entry.getText())) {
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getAdapter().getItemId(i));
            }
        }
        device.step();
        ListFragment page = (ListFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A one-element array lets the polling lambda report the matching index.
        int[] row = {-1};
        boolean shown = device.waitUntil(() -> {
            for (int i = 0; i < page.getListAdapter().getCount(); i++) {
                Object item = page.getListAdapter().getItem(i);
                // Rows are matched by PolicyItem title against the resource string; other item
                // types are skipped.
                if (item instanceof PolicyItem && main.getString(title).equals(((PolicyItem) item).title)) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }, StandInDevice.TIMEOUT);
        // If the row never appears within TIMEOUT, nothing is clicked and false is returned for
        // the caller to assert.
        if (shown) {
            page.getListView().performItemClick(null, row[0], page.getListAdapter().getItemId(row[0]));
            device.step();
        }
        return shown;
    }
}

/*
 * Verifies how the stored home-shortcut status of an app policy follows a required app being
 * removed and reinstalled on an enrolled Samsung setup. setUp enrolls, switches the environment to
 * Samsung, re-runs the profile controller's init and installs the app. Each test installs a
 * profile through the server's command routes, pushes, waits for the acknowledgment and a status
 * of 1, then hands package broadcasts to the manifest receivers through deliver. It then polls the
 * database until both the status entry and the policy row's applied flag change.
 */
package com.telravio.directcontrol.applicationpolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.testing.SamsungDevice;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.telravio.standin.CommandRoutes;
import com.telravio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** A required app's removal on an enrolled Samsung device with an app policy, as Android announces it. */
@RunWith(RobolectricTestRunner.class)
public class AppPolicyPackageRemovedTest {
    private static final String APP = "com.example.notes";
    /**
     * Used as the policy name twice: to read the per-entry status map, and to pick the policy row
     * in shortcutPolicy.
     */
    private static final int ADD_HOME_SHORTCUT = 816;
    /**
     * When the profile names a home package, the status is keyed as APP|HOME instead of the bare
     * package name.
     */
    private static final String HOME = "com.example.launcher";

    private StandInDevice mDevice;
    private StandInServer.Device mRecord;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mDevice = new StandInDevice().start();
        mDevice.enroll();
        mRecord = mDevice.record();
        mApp = RuntimeEnvironment.getApplication();
        SamsungDevice.setUp(mApp);
        // The app's start chose the policy controllers of a device that was not yet a Samsung.
        ProfileManager.getProfileController().init();
        // The app has to be present before the profile applies, or the first status would not
        // reach 1.
        installApp();
    }

    @After
    public void tearDown() {
        mDevice.stop();
        SamsungDevice.tearDown();
    }

    @Test
    public void removingTheShortcutAppMarksTheAppPolicyNotApplied() throws Exception {
        // The JSON is written with single quotes and converted to double quotes; the returned id
        // is what CommandRoutes.ack looks up.
        String profile = CommandRoutes.installProfile(mRecord, ("{'id':'com.telravio.mobile.app.safe','name':'Apps','version':1,"
                + "'content':[{'id':'com.telravio.mobile.app.safe.payload','AddHomeShortcut':[{'PkgName':'" + APP + "'}]}]}")
                .replace('\'', '"'));
        mDevice.push();
        // The payload names no home package, so the status entry is keyed by APP alone.
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(mRecord, profile) != null
                && Integer.valueOf(1).equals(shortcutStatus().get(APP)), StandInDevice.TIMEOUT));
        assertTrue(shortcutPolicy().mPolicySetResult);

        // The package leaves the package manager before the broadcast, in the same order as the
        // system, so the receivers find it gone.
        shadowOf(mApp.getPackageManager()).deletePackage(APP);
        // The data URI is package:APP, which is why deliver is used here instead of sendBroadcast.
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", APP, null))
                .putExtra(Intent.EXTRA_UID, 10123));

        // The receiver writes the status rows, then the policy row, on a background thread.
        assertTrue(mDevice.waitUntil(() -> Integer.valueOf(0).equals(shortcutStatus().get(APP))
                && !shortcutPolicy().mPolicySetResult, StandInDevice.TIMEOUT));
    }

    @Test
    public void removingAndReinstallingTheAppOfAShortcutOnAHomeRestoresItsShortcut() throws Exception {
        // The status key for a shortcut on a named home is the package and the home joined by a
        // bar.
        String entry = APP + "|" + HOME;
        String profile = CommandRoutes.installProfile(mRecord, ("{'id':'com.telravio.mobile.app.safe','name':'Apps','version':1,"
                + "'content':[{'id':'com.telravio.mobile.app.safe.payload','AddHomeShortcut':[{'PkgName':'" + APP
                + "','HomePkgName':'" + HOME + "'}]}]}").replace('\'', '"'));
        mDevice.push();
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(mRecord, profile) != null
                && Integer.valueOf(1).equals(shortcutStatus().get(entry)), StandInDevice.TIMEOUT));

        shadowOf(mApp.getPackageManager()).deletePackage(APP);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", APP, null))
                .putExtra(Intent.EXTRA_UID, 10123));
        assertTrue(mDevice.waitUntil(() -> Integer.valueOf(0).equals(shortcutStatus().get(entry))
                && !shortcutPolicy().mPolicySetResult, StandInDevice.TIMEOUT));

        // Reinstalled before ACTION_PACKAGE_ADDED is delivered, so the receiver sees the app
        // present again.
        installApp();
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", APP, null))
                .putExtra(Intent.EXTRA_UID, 10123));
        // Restoring needs both the entry back at 1 and the policy row marked applied again.
        assertTrue(mDevice.waitUntil(() -> Integer.valueOf(1).equals(shortcutStatus().get(entry))
                && shortcutPolicy().mPolicySetResult, StandInDevice.TIMEOUT));
    }

    /**
     * Robolectric registers the manifest's receivers with their actions but not their <data>
     * scheme, so sendBroadcast of a package broadcast (data package:NAME) reaches none of them:
     * the system's part, the broadcast to each receiver the manifest declares for it.
     */
    private void deliver(Intent intent) {
        // Each matching receiver runs synchronously on the test thread, but work it hands to a
        // background thread finishes later, hence the waitUntil polls after each call.
        for (BroadcastReceiver receiver : shadowOf(mApp).getReceiversForIntent(intent)) {
            receiver.onReceive(mApp, intent);
        }
    }

    private void installApp() {
        PackageInfo app = new PackageInfo();
        app.packageName = APP;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = APP;
        shadowOf(mApp.getPackageManager()).installPackage(app);
    }

    private static Map<String, Integer> shortcutStatus() {
        // Maps each shortcut entry key to its status; the tests read 1 as applied and 0 as not
        // applied.
        return DBAdapter.getDBInstance().getPolicySubValueStatus(ADD_HOME_SHORTCUT);
    }

    private static SimplePolicyObject shortcutPolicy() {
        // Returns the first stored row for this profile type whose name is the shortcut policy.
        // With no such row it throws AssertionError, so the test fails rather than reading a null.
        for (SimplePolicyObject policy : DBAdapter.getDBInstance().getProfilePoliciesSAFE(12)) {
            if (policy.mPolicyName == ADD_HOME_SHORTCUT) {
                return policy;
            }
        }
        throw new AssertionError("No home-shortcut policy stored");
    }
}

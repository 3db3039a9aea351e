package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * Unenrolling an enrolled device from the Settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UnenrollUtilTest {
    /**
     * Built and enrolled before each test and stopped after it, so each test starts from a newly
     * enrolled device.
     */
    private StandInDevice device;

    @Before
    public void setUp() throws Exception {
        // Enrolling first means the test begins from the state enrollment leaves, not from
        // preferences set by hand.
        device = new StandInDevice().start();
        device.enroll();
        // The enrollment's report has been answered and its work is done.
        device.waitUntil(() -> !device.server().requests("/IosAppRest/ObtainDevSettings").isEmpty()
                && !SystemJobs.busy(), StandInDevice.TIMEOUT);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void unenrollFromSettingsTellsTheServerAndReturnsToTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The new-task flag is required because the activity is started from the application
        // context rather than from an activity.
        app.startActivity(new Intent(app, TelravioSettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Lets the started activity come up before it is read as the top activity.
        device.step();
        TelravioSettings settings = (TelravioSettings) device.topActivity();
        // Runs any queued fragment transactions, so that fragment_container already holds the
        // preference page when it is looked up.
        settings.getFragmentManager().executePendingTransactions();
        click((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container),
                settings.getString(R.string.logout_key));
        // The tap on the logout row is expected to show this confirmation as the newest dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.logout_confirm),
                String.valueOf(((TextView) confirm.findViewById(android.R.id.message)).getText()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server must receive the unenroll announcement within TIMEOUT, or this returns null
        // and the assertion fails.
        assertNotNull(device.awaitRequest("/IosAppRest/AnnounceUnenroll", null, StandInDevice.TIMEOUT));
        assertTrue(device.waitUntil(() -> device.topActivity() instanceof LoginMfaActivity, StandInDevice.TIMEOUT));
        assertFalse(AppUtils.isAuthenticated());
        // Both the device record and the STATUS preference must show that the device is no longer
        // enrolled.
        assertFalse(device.record().enrolled);
        assertEquals("", TelravioPreferenceUtils.getString("STATUS", ""));
    }

    /** Taps the row of the preference in the page's list, as the user does. */
    private void click(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Walks every row of the list, skipping items that are not preferences, and taps only the
        // first row whose key matches.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // No row view is passed; the position and id are enough to reach the list's
                // item-click handling.
                list.performItemClick(null, i, adapter.getItemId(i));
                device.step();
                return;
            }
        }
        // Reached only when no preference row has the key.
        fail("no row " + key);
    }
}

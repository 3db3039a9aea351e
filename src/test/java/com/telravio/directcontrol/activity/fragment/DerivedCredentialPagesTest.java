package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.profile.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The derived-credential pages of an enrolled device, reached from Settings as settings.xml and
 * dc_options.xml name them, and the identity agent's QR provisioning started from its page.
 */
@RunWith(RobolectricTestRunner.class)
public class DerivedCredentialPagesTest {

    /** The state enrollment leaves (PostEnrollmentTask), with the client-security profile installed as the server's command installs it. */
    private static TelravioSettings enrolledDeviceSettings(boolean mideriaEnabled) {
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");
        ProfileManager.getProfileController().init();
        NSDictionary payload = new NSDictionary();
        payload.put("id", "com.telravio.client.security.payload");
        payload.put("EnableMideriaDerivedCredntialProvisioning", mideriaEnabled);
        NSDictionary profile = new NSDictionary();
        profile.put("id", "com.telravio.client.security");
        profile.put("content", new NSArray(payload));
        ProfileManager.getProfileController().savePolicy("com.telravio.client.security", profile);
        ProfileManager.getProfileController().getPolicyController("com.telravio.client.security").loadPolicy();

        TelravioSettings settings = Robolectric.buildActivity(TelravioSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static Fragment page(TelravioSettings settings) {
        settings.getFragmentManager().executePendingTransactions();
        return settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the row of the preference in the shown preference list. */
    private static Fragment open(TelravioSettings settings, String key) {
        PreferenceFragment shown = (PreferenceFragment) page(settings);
        Preference pref = shown.findPreference(key);
        assertNotNull(key, pref);
        ListView list = (ListView) shown.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) {
                list.performItemClick(null, i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return page(settings);
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    private static void assertNoCertificates(Fragment page, int message) {
        TextView none = (TextView) page.getView().findViewById(R.id.mideria_no_dc);
        assertTrue(none.isShown());
        assertEquals(page.getString(message), none.getText().toString());
        assertFalse(page.getView().findViewById(R.id.mideria_dc).isShown());
        assertFalse(page.getView().findViewById(R.id.mideria_progressBar).isShown());
    }

    @Test
    public void derivedCredentialPagesListNoCertificatesYet() {
        TelravioSettings settings = enrolledDeviceSettings(true);
        assertTrue(open(settings, "DERIVED_CREDENTIALS") instanceof DerivedCredentialsOptionsFragment);

        Fragment info = open(settings, "TELRAVIO_OPTION");
        assertTrue(info instanceof DerivedCredentialInfoFragment);
        assertNoCertificates(info, R.string.no_derived_creds_configured);

        settings.onBackPressed();
        Fragment mideria = open(settings, "MIDERIA_OPTION");
        assertTrue(mideria instanceof MideriaFragment);
        assertNoCertificates(mideria, R.string.no_mideria_derived_creds_configured);
    }

    @Test
    public void qrCodeProvisioningEndsAtTheLicenceCheck() {
        TelravioSettings settings = enrolledDeviceSettings(true);
        open(settings, "DERIVED_CREDENTIALS");
        Fragment mideria = open(settings, "MIDERIA_OPTION");

        shadowOf(settings).clickMenuItem(R.id.menu_mideria_add);
        shadowOf(Looper.getMainLooper()).idle();

        // The registration finds no licence, the agent refuses, and the page logs it and stays as it was.
        assertTrue(ShadowLog.getLogsForTag("com.mideria.mcm").stream()
                .anyMatch(log -> log.msg.equals("No Identity Agent Framework licence found for com.telravio.directcontrol")));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(TelravioPreferenceUtils.getBoolean("pref_is_mideria_provisioned", false));
        assertNoCertificates(mideria, R.string.no_mideria_derived_creds_configured);
    }

    @Test
    public void mideriaOptionShownOnlyWhenThePolicyEnablesIt() {
        TelravioSettings settings = enrolledDeviceSettings(false);
        PreferenceFragment options = (PreferenceFragment) open(settings, "DERIVED_CREDENTIALS");
        assertNotNull(options.findPreference("TELRAVIO_OPTION"));
        assertNull(options.findPreference("MIDERIA_OPTION"));
    }
}

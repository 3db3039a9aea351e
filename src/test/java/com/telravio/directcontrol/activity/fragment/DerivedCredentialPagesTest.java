/*
 * Drives the settings activity under Robolectric after seeding the preferences and profile
 * controller the way an enrolled device holds them, then walks the derived-credential pages by
 * clicking preference rows and inspecting the fragment left in fragment_container.
 * enrolledDeviceSettings must come before open, since open casts the current page to
 * PreferenceFragment. page flushes pending fragment transactions so each lookup sees the latest
 * replacement. The last test instead goes through StandInDevice: server commands arrive as push
 * intents to the messaging service, the test waits on preference and manager state, and each
 * listed credential is checked against the AndroidKeyStore and the CA certificate.
 */
package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.certauth.DcCertAuthInfo;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.pushnotification.DirectControlFcmListenerService;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.DerivedCredentialRoutes;

import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The derived-credential pages of an enrolled device, reached from Settings as settings.xml and
 * dc_options.xml name them, and the identity agent's QR provisioning started from its page; the
 * credentials the server asks the device for, issued by its CA, listed there until revoked.
 */
@RunWith(RobolectricTestRunner.class)
public class DerivedCredentialPagesTest {

    /** The state enrollment leaves (PostEnrollmentTask), with the client-security profile installed as the server's command installs it. */
    private static TelravioSettings enrolledDeviceSettings(boolean mideriaEnabled) {
        // Written before the activity is built, as are the policies below, because setup() runs
        // the activity's creation straight away.
        TelravioPreferenceUtils.putString("STATUS", "LOGGED IN SETTINGS");
        // The profile controller is initialised before any policy is saved into it.
        ProfileManager.getProfileController().init();
        NSDictionary payload = new NSDictionary();
        payload.put("id", "com.telravio.client.security.payload");
        // The argument decides whether the policy enables the Mideria option; the third test
        // passes false and expects MIDERIA_OPTION to be absent.
        payload.put("EnableMideriaDerivedCredntialProvisioning", mideriaEnabled);
        NSDictionary profile = new NSDictionary();
        profile.put("id", "com.telravio.client.security");
        // The payload sits in an NSArray under content, and the profile's id is the same key used
        // for savePolicy and getPolicyController below.
        profile.put("content", new NSArray(payload));
        ProfileManager.getProfileController().savePolicy("com.telravio.client.security", profile);
        // The saved profile is loaded into its policy controller before the activity is created.
        ProfileManager.getProfileController().getPolicyController("com.telravio.client.security").loadPolicy();

        TelravioSettings settings = Robolectric.buildActivity(TelravioSettings.class).setup().get();
        // Idling the main looper runs work posted during setup, so the caller sees the settled
        // first page.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static Fragment page(TelravioSettings settings) {
        // Clicks commit fragment replacements asynchronously; without flushing them,
        // findFragmentById could still return the previous page.
        settings.getFragmentManager().executePendingTransactions();
        return settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the row of the preference in the shown preference list. */
    private static Fragment open(TelravioSettings settings, String key) {
        // The cast requires the shown page to be a PreferenceFragment, so open cannot be chained
        // from a non-preference page without going back first.
        PreferenceFragment shown = (PreferenceFragment) page(settings);
        Preference pref = shown.findPreference(key);
        // Passing the key as the message makes a missing preference fail with its key named.
        assertNotNull(key, pref);
        ListView list = (ListView) shown.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Adapter items are the Preference objects themselves, so the row is found by identity and
        // its index is passed to performItemClick.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) {
                // No row view is passed; the click is dispatched by position and item id.
                list.performItemClick(null, i, rows.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return page(settings);
            }
        }
        // Reached when the fragment has the preference but the list adapter has no row for it.
        throw new AssertionError(key + " is not shown");
    }

    /**
     * Passes only when the empty-state text is shown with the given string resource and both the
     * list and the progress bar are hidden.
     */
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

        // Returns to the options page; without it the next open would cast the info fragment to
        // PreferenceFragment and fail.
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

        // The activity shadow dispatches the add item of the options menu, which the shown Mideria
        // page handles.
        shadowOf(settings).clickMenuItem(R.id.menu_mideria_add);
        shadowOf(Looper.getMainLooper()).idle();

        // The registration finds no licence, the agent refuses, and the page logs it and stays as it was.
        assertTrue(ShadowLog.getLogsForTag("com.mideria.mcm").stream()
                .anyMatch(log -> log.msg.equals("No Identity Agent Framework licence found for com.telravio.directcontrol")));
        // No activity started, the provisioned flag still false and the empty list unchanged show
        // the refusal left no trace.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(TelravioPreferenceUtils.getBoolean("pref_is_mideria_provisioned", false));
        assertNoCertificates(mideria, R.string.no_mideria_derived_creds_configured);
    }

    @Test
    public void mideriaOptionShownOnlyWhenThePolicyEnablesIt() {
        // With the policy flag false, only the first option may be listed.
        TelravioSettings settings = enrolledDeviceSettings(false);
        PreferenceFragment options = (PreferenceFragment) open(settings, "DERIVED_CREDENTIALS");
        assertNotNull(options.findPreference("TELRAVIO_OPTION"));
        assertNull(options.findPreference("MIDERIA_OPTION"));
    }

    @Test
    public void credentialsTheServerIssuesAreListedUntilOneIsRevoked() throws Exception {
        StandInDevice device = StandInDevice.current();
        device.enroll();
        assertTrue(device.dailyReport());   // the app has read the server's version (18.2)
        DerivedCredentialRoutes dc = device.server().derivedCredentials();
        String subject = "CN=" + StandInDevice.USER + ",O=Stand-in";
        // Three requests: RSA 2048, ECC 256 and one with key type NOKEY; only two are expected to
        // become in-progress requests below.
        deliver(dc.ask(device.udid(), "Wi-Fi", subject, "RSA", 2048, "SHA256withRSA", false));
        deliver(dc.ask(device.udid(), "VPN", subject, "ECC", 256, "SHA256withECDSA", true));
        deliver(dc.ask(device.udid(), "Mail", subject, "NOKEY", 2048, "SHA256withRSA", false));
        // every command acknowledged, and the two requests sent (the app keeps them as in progress)
        assertTrue(device.waitUntil(() -> device.record().clientCommands.isEmpty()
                && TelravioPreferenceUtils.getString("pref_dc_inprogress_request_ids", "").split(",").length == 2, StandInDevice.TIMEOUT));
        // Each acknowledgement, including the one for the NOKEY request, must carry Status
        // Acknowledged.
        assertTrue(device.record().clientAcks.stream().allMatch(ack -> "Acknowledged".equals(ack.optString("Status"))));

        // A second report lets the app collect the issued certificates; the wait ends once the
        // manager holds two entries.
        assertTrue(device.dailyReport());
        assertTrue(device.waitUntil(() -> DerivedCredentialManager.getInstance().getCertAuthInfoLst().size() == 2, StandInDevice.TIMEOUT));
        // The settings activity is built only after the credentials exist, so the page lists them
        // on creation.
        TelravioSettings settings = Robolectric.buildActivity(TelravioSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        open(settings, "DERIVED_CREDENTIALS");
        X509Certificate ca = device.server().ca().caCertificate();
        // Expected names follow the order in which the requests were delivered.
        assertEquals(Arrays.asList("Wi-Fi", "VPN"), issuedCertificates(open(settings, "TELRAVIO_OPTION"), ca));

        // Wi-Fi is revoked on the server; the next report must drop it, leaving one entry in the
        // manager.
        dc.revoke(device.udid(), "Wi-Fi");
        assertTrue(device.dailyReport());
        assertTrue(device.waitUntil(() -> DerivedCredentialManager.getInstance().getCertAuthInfoLst().size() == 1, StandInDevice.TIMEOUT));
        // Going back and reopening the page rebuilds its list from the manager's current entries.
        settings.onBackPressed();
        assertEquals(Arrays.asList("VPN"), issuedCertificates(open(settings, "TELRAVIO_OPTION"), ca));
        device.stop();
    }

    /** The names the page lists; each row's key is in the device's key store with a certificate the CA issued for it. */
    private static List<String> issuedCertificates(Fragment page, X509Certificate ca) throws Exception {
        // The info page reuses the mideria_dc list id for its certificate rows.
        ListView list = (ListView) page.getView().findViewById(R.id.mideria_dc);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore takes no stream or password, so load(null) is the required call
        // before reading entries.
        store.load(null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view is built for each position, with no view to recycle, to read the
            // shown name.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.dc_cert_name)).getText().toString());
            // Each adapter item is a DcCertAuthInfo whose alias names a private-key entry; a
            // missing entry makes getEntry return null and the next line fail.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store.getEntry(((DcCertAuthInfo) list.getItemAtPosition(i)).getAlias(), null);
            X509Certificate cert = (X509Certificate) entry.getCertificate();
            // verify throws unless the CA's key signed this certificate.
            cert.verify(ca.getPublicKey());
            // The algorithm follows the certificate's key: the ECC 256 request yields an EC key
            // and SHA256withECDSA, the RSA one SHA256withRSA.
            String algorithm = "SHA256with" + ("EC".equals(cert.getPublicKey().getAlgorithm()) ? "ECDSA" : "RSA");
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(entry.getPrivateKey());
            // No data is fed with update, so the signature is over an empty message; verifying it
            // with the certificate's public key proves the stored private key matches the
            // certificate.
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(cert.getPublicKey());
            assertTrue(verifier.verify(signature));
        }
        return names;
    }

    /** Delivers a push as Firebase does: the app's messaging service gets MESSAGING_EVENT with the data. */
    private static void deliver(Map<String, String> data) {
        // The intent carries a from extra plus one string extra per data entry, and is addressed
        // to the app's listener service class.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setClass(RuntimeEnvironment.getApplication(), DirectControlFcmListenerService.class).putExtra("from", "standin-sender");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        // Creating the service and calling startCommand with flags 0 and start id 1 runs its start
        // handling synchronously on the test thread.
        Robolectric.buildService(DirectControlFcmListenerService.class, intent).create().startCommand(0, 1);
    }
}

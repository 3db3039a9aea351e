/*
 * Drives profile installs on a device that is not a Samsung, without the command loop: each test
 * turns a JSON profile into a plist dictionary, stores it, hands it to a fresh ProfileController
 * through savePolicy, then calls loadPolicy to apply the stored profiles. The effects are read
 * back from Robolectric's shadow DevicePolicyManager and WifiManager. Each test also reads the
 * per-profile report from getProfileToReport. setUp must register the admin component and call
 * init before the first install. The cases cover password rules, camera restriction, Wi-Fi (plain,
 * accented and unsupported EAP), profiles served only on Samsung devices, unknown ids and empty
 * payload lists.
 */
package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.dd.plist.JSONPropertyListParser;
import com.dd.plist.NSDictionary;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.profile.ProfileProvider;
import com.telravio.directcontrol.utilities.ProfileUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Profiles on a device that is not a Samsung, as the command loop installs them: stored, handed by
 * the ProfileController to the controller the device's mode registers, applied, and reported.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileControllerTest {
    /**
     * The application Robolectric creates for each test; the same instance is passed to the
     * controller, the system services and ProfileUtils.
     */
    private Application mApp;
    private DevicePolicyManager mDpm;
    /**
     * DAReceiver's component, made an active admin in setUp; every DevicePolicyManager read below
     * asks for the values set for this admin.
     */
    private ComponentName mAdmin;
    /**
     * A new controller per test, so no registered controller or saved policy carries over from one
     * test to the next.
     */
    private ProfileController mController;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mDpm = mApp.getSystemService(DevicePolicyManager.class);
        mAdmin = DAReceiver.getComponentName(mApp);
        // The shadow has to see the component as an active admin before the controllers set
        // password or camera policy for it.
        shadowOf(mDpm).setActiveAdmin(mAdmin);
        // The provider's device profile decides which controllers the ProfileController registers,
        // which is why the Samsung-only profiles below go unrecognized here.
        mController = new ProfileController(mApp, new ProfileProvider(BaseComponentHolder.getBaseComponent().getDeviceProfile()));
        // Runs before any install, so savePolicy finds the registered controllers.
        mController.init();
    }

    @Test
    public void passcodeProfileSetsTheDevicePasswordRules() throws Exception {
        assertTrue(install("{'id':'com.telravio.mobile.passcode','name':'Passcode','version':1,'content':[{'id':'com.telravio.mobile.passcode.payload',"
                + "'minLength':6,'requireAlphanumeric':true,'maxFailedAttempts':8,'maxInactivity':5}]}"));

        // minLength 6 sets the minimum length, requireAlphanumeric sets alphanumeric quality, and
        // maxFailedAttempts 8 sets the wipe threshold.
        assertEquals(6, mDpm.getPasswordMinimumLength(mAdmin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, mDpm.getPasswordQuality(mAdmin));
        assertEquals(8, mDpm.getMaximumFailedPasswordsForWipe(mAdmin));
        // maxInactivity is in minutes and the platform takes milliseconds: 5 × 60 × 1000 = 300000.
        assertEquals(5 * 60 * 1000L, mDpm.getMaximumTimeToLock(mAdmin));
        // The user hasn't set a password that meets the rules yet: not compliant, not all applied.
        assertEquals(1, mController.getNonCompliantPolicyNumber());
        assertEquals("PartiallyApplied", report("com.telravio.mobile.passcode").getString("Status"));

        // With the password now reported sufficient and no reinstall, the count and the status
        // both change, so the report is worked out from the current compliance each time it is
        // asked for.
        shadowOf(mDpm).setActivePasswordSufficient(true);
        assertEquals(0, mController.getNonCompliantPolicyNumber());
        assertEquals("Applied", report("com.telravio.mobile.passcode").getString("Status"));
    }

    @Test
    public void restrictionProfileDisablesTheCamera() throws Exception {
        assertTrue(install("{'id':'com.telravio.mobile.restrictions','name':'Restrictions','version':1,'content':[{'id':'com.telravio.mobile.restrictions.payload',"
                + "'allowCamera':false,'AllowFactoryReset':false}]}"));

        assertTrue(mDpm.getCameraDisabled(mAdmin));
        // The payload's Result sorts its keys into buckets such as Success and NotSupported, so a
        // single payload can be partly applied.
        JSONObject result = report("com.telravio.mobile.restrictions").getJSONObject("Payloads")
                .getJSONObject("com.telravio.mobile.restrictions.payload").getJSONObject("Result");
        assertTrue(result.getJSONObject("Success").has("allowCamera"));
        // Blocking factory reset takes a device owner, which this device's client is not.
        assertTrue(result.getJSONObject("NotSupported").has("AllowFactoryReset"));
    }

    @Test
    public void aPayloadWithNothingAppliedIsReportedNotApplied() throws Exception {
        // Blocking factory reset takes a device owner, so no key of this payload can be applied.
        assertTrue(install("{'id':'com.telravio.mobile.restrictions','name':'Restrictions','version':1,'content':[{'id':'com.telravio.mobile.restrictions.payload',"
                + "'AllowFactoryReset':false}]}"));

        // The status is checked at the payload level here; the other tests read the profile-level
        // Status.
        assertEquals("NotApplied", report("com.telravio.mobile.restrictions").getJSONObject("Payloads")
                .getJSONObject("com.telravio.mobile.restrictions.payload").getString("Status"));
    }

    @Test
    public void wifiProfileConfiguresTheNetwork() throws Exception {
        assertTrue(install("{'id':'com.telravio.mobile.wifi.office','name':'Office','version':1,'content':[{'id':'com.telravio.mobile.wifi',"
                + "'type':'com.telravio.wifi.managed','SSID_STR':'Office','EncryptionType':'WPA','Password':'secret123'}]}"));

        // Reading from the shadow WifiManager shows the network was really added, not just
        // recorded in the report.
        List<WifiConfiguration> networks = mApp.getSystemService(WifiManager.class).getConfiguredNetworks();
        assertEquals(1, networks.size());
        // WifiConfiguration keeps a plain-text SSID and pre-shared key inside double quotes, so
        // the raw values come back quoted.
        assertEquals("\"Office\"", networks.get(0).SSID);
        assertEquals("\"secret123\"", networks.get(0).preSharedKey);
        assertEquals("Applied", report("com.telravio.mobile.wifi.office").getString("Status"));
    }

    @Test
    public void wifiProfileWithAnAccentedNameIsStoredAndReported() throws Exception {
        // the Base64 form of this id, the stored file's name, holds a '/'
        assertTrue(install("{'id':'com.telravio.mobile.wifi.Chloé','name':'Chloé','version':1,'content':[{'id':'com.telravio.mobile.wifi',"
                + "'type':'com.telravio.wifi.managed','SSID_STR':'Chloé','EncryptionType':'WPA','Password':'secret123'}]}"));

        // Reading the report back proves the profile was stored and found again under its id
        // despite the accented character.
        assertEquals("Applied", report("com.telravio.mobile.wifi.Chloé").getString("Status"));
    }

    @Test
    public void eapFastWifiProfileIsReportedPendingInsteadOfStoppingTheLoad() throws Exception {
        assertTrue(install("{'id':'com.telravio.mobile.wifi.lab','name':'Lab','version':1,'content':[{'id':'com.telravio.mobile.wifi',"
                + "'type':'com.telravio.wifi.managed','SSID_STR':'Lab','EncryptionType':'WPA','Password':'secret123',"
                + "'EAPClientConfiguration':{'AcceptEAPTypes':[43],'UserName':'alice'}}]}"));

        // No network is added, yet install still returned true and the report below lists the SSID
        // under Pending rather than failing.
        assertEquals(0, mApp.getSystemService(WifiManager.class).getConfiguredNetworks().size());
        // the platform has no setting for EAP-FAST: the network waits, and the load goes on
        assertTrue(report("com.telravio.mobile.wifi.lab").getJSONObject("Payloads").getJSONObject("com.telravio.mobile.wifi")
                .getJSONObject("Result").getJSONObject("Pending").has("SSID_STR"));
    }

    @Test
    public void profilesThatOnlySamsungDevicesServeAreReportedNotSupported() throws Exception {
        // Seven profile ids; each is recognized only by controllers registered on a Samsung
        // device.
        String[] ids = {"com.telravio.profile.vpn.corp", "com.telravio.mobile.enterpriseapnsetting.safe", "com.telravio.mobile.bluetooth.safe",
                "com.telravio.mobile.roaming.safe", "com.telravio.mobile.kiosk", "com.telravio.mobile.app.safe",
                "com.telravio.mobile.email.imap.safe.work"};
        for (String id : ids) {
            // savePolicy returns false for each of them, because no controller here takes it.
            assertFalse(id, install("{'id':'" + id + "','name':'n','version':1,'content':[{'id':'" + id + ".payload'}]}"));
        }
        // An id that no controller knows, used to tell NotRecognized apart from NotSupported
        // below.
        install("{'id':'com.example.unknown','name':'n','version':1,'content':[{'id':'x'}]}");

        for (String id : ids) {
            // Every one of the seven is still stored and listed in the report with NotSupported
            // and NotApplied, not dropped.
            assertEquals(id, "NotSupported", report(id).getString("FailureCode"));
            assertEquals(id, "NotApplied", report(id).getString("Status"));
        }
        assertEquals("NotRecognized", report("com.example.unknown").getString("FailureCode"));
    }

    @Test
    public void aProfileWithoutPayloadsChangesNothingAndIsReportedNotValid() throws Exception {
        // The content list is empty, so no payload reaches the restrictions controller.
        install("{'id':'com.telravio.mobile.restrictions','name':'Restrictions','version':1,'content':[]}");

        // The camera keeps its default state, which shows that nothing was applied.
        assertFalse(mDpm.getCameraDisabled(mAdmin));
        assertEquals("NotApplied", report("com.telravio.mobile.restrictions").getString("Status"));
        assertEquals("NotValid", report("com.telravio.mobile.restrictions").getString("FailureCode"));
    }

    /** Installs a profile as the command loop does: stored, saved by its controller, then the policies loaded. */
    private boolean install(String json) throws Exception {
        // Single quotes in the test JSON become double quotes before parsing. This also changes
        // any quote inside a value, so the test profiles contain none.
        NSDictionary profile = JSONPropertyListParser.parse(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Stored first, as the command loop does; the report is built from the stored profiles,
        // which is why unrecognized ids still show up in it.
        ProfileUtils.saveProfile(mApp, profile);
        boolean recognized = mController.savePolicy(profile.objectForKey("id").toString(), profile);
        // Loads and applies the stored policies after every save, so each assertion sees the
        // effect right away.
        mController.loadPolicy();
        return recognized;
    }

    private JSONObject report(String profileId) {
        // optJSONObject gives null for an id missing from the report, so the caller's next get
        // fails with a NullPointerException.
        return mController.getProfileToReport().optJSONObject(profileId);
    }
}

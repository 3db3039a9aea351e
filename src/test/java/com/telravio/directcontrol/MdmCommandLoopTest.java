package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.CommandRoutes;
import com.telravio.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The server's commands on an enrolled device that is not a Samsung: the stand-in queues them, a
 * push starts the command loop (MdmRetrieveService), which runs them on the device and acks them.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmCommandLoopTest {
    /**
     * minLength 6 and requireAlphanumeric are expected to become a minimum length of 6 and
     * alphanumeric password quality for the admin.
     */
    private static final String PASSCODE = "{'id':'com.telravio.mobile.passcode','name':'Passcode','version':1,'content':[{"
            + "'id':'com.telravio.mobile.passcode.payload','minLength':6,'requireAlphanumeric':true}]}";

    private StandInDevice mDevice;
    private StandInServer.Device mRecord;
    private Application mApp;
    private DevicePolicyManager mDpm;
    private ComponentName mAdmin;

    @Before
    public void setUp() throws Exception {
        mDevice = new StandInDevice().start();
        // The server tells the device its version in the report answers: one whose reports list the profiles.
        mDevice.record().settings.put("CloudVersionInfo", "{\"Version\":\"18.2\"}");
        mDevice.enroll();
        mRecord = mDevice.record();
        mApp = RuntimeEnvironment.getApplication();
        mDpm = mApp.getSystemService(DevicePolicyManager.class);
        mAdmin = DAReceiver.getComponentName(mApp);
    }

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void profilesAndDeviceLockReachTheDeviceAndTheNextReportSaysApplied() throws Exception {
        // installProfile queues the command and returns its id; every command here is queued
        // before the single push.
        String passcode = CommandRoutes.installProfile(mRecord, json(PASSCODE));
        String restrictions = CommandRoutes.installProfile(mRecord, json("{'id':'com.telravio.mobile.restrictions','name':'Restrictions',"
                + "'version':1,'content':[{'id':'com.telravio.mobile.restrictions.payload','allowCamera':false}]}"));
        String wifi = CommandRoutes.installProfile(mRecord, json("{'id':'com.telravio.mobile.wifi.office','name':'Office','version':1,"
                + "'content':[{'id':'com.telravio.mobile.wifi','type':'com.telravio.wifi.managed','SSID_STR':'Office','EncryptionType':'WPA',"
                + "'Password':'secret123'}]}"));
        String lock = CommandRoutes.deviceLock(mRecord);
        String enforce = CommandRoutes.enforcePasswordChange(mRecord);

        // Waits on enforce, the last command queued, and the loop below then checks that all five
        // were acknowledged.
        push(enforce);

        for (String id : new String[] {passcode, restrictions, wifi, lock, enforce}) {
            assertEquals("Acknowledged", CommandRoutes.ack(mRecord, id).getString("Status"));
        }
        assertEquals(6, mDpm.getPasswordMinimumLength(mAdmin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC, mDpm.getPasswordQuality(mAdmin));
        assertTrue(mDpm.getCameraDisabled(mAdmin));
        WifiConfiguration network = mApp.getSystemService(WifiManager.class).getConfiguredNetworks().get(0);
        // WifiManager keeps SSIDs wrapped in double quotes, so Office comes back as "Office".
        assertEquals("\"Office\"", network.SSID);
        assertTrue(mApp.getSystemService(KeyguardManager.class).isDeviceLocked());

        // Set before the report, so the current password counts as meeting the passcode rules when
        // statuses are gathered.
        shadowOf(mDpm).setActivePasswordSufficient(true);
        assertTrue(mDevice.dailyReport());
        assertEquals("Applied", CommandRoutes.profileStatus(mRecord, "com.telravio.mobile.passcode").getString("Status"));
        assertEquals("Applied", CommandRoutes.profileStatus(mRecord, "com.telravio.mobile.restrictions").getString("Status"));
        assertEquals("Applied", CommandRoutes.profileStatus(mRecord, "com.telravio.mobile.wifi.office").getString("Status"));
    }

    @Test
    public void malformedProfilesAreAcknowledgedAndNotApplied() throws Exception {
        // One raw payload that is not a valid profile, and one profile whose content list is
        // empty; both are expected to be acknowledged and not applied.
        String notCms = CommandRoutes.installRawProfile(mRecord, "bm90IGEgcHJvZmlsZQ==");
        String noPayloads = CommandRoutes.installProfile(mRecord, json("{'id':'com.telravio.mobile.restrictions','name':'Restrictions',"
                + "'version':1,'content':[]}"));

        // Waits on the command queued second, after the raw one.
        push(noPayloads);

        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, notCms).getString("Status"));
        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, noPayloads).getString("Status"));
        // With no payloads nothing is set, so the camera stays enabled.
        assertFalse(mDpm.getCameraDisabled(mAdmin));
        assertTrue(mDevice.dailyReport());
        // Only the restrictions id is checked, because the raw payload carries no profile id the
        // test knows.
        JSONObject status = CommandRoutes.profileStatus(mRecord, "com.telravio.mobile.restrictions");
        assertEquals("NotApplied", status.getString("Status"));
        assertEquals("NotValid", status.getString("FailureCode"));
    }

    @Test
    public void clearPasscodeResetsThePasswordAndKeepsTheProfileRules() throws Exception {
        CommandRoutes.installProfile(mRecord, json(PASSCODE));
        String clear = CommandRoutes.clearPasscode(mRecord, null);

        push(clear);

        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, clear).getString("Status"));
        // An empty last-set password shows the reset, while the minimum length of 6 from PASSCODE
        // still stands.
        assertEquals("", shadowOf(mDpm).getLastSetPassword());
        assertEquals(6, mDpm.getPasswordMinimumLength(mAdmin));
    }

    @Test
    public void eraseDeviceWipesAndLeavesTheRestOfTheBatch() throws Exception {
        String erase = CommandRoutes.eraseDevice(mRecord);
        String lock = CommandRoutes.deviceLock(mRecord);

        push(erase);

        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, erase).getString("Status"));
        // Exactly one wipe. The lock queued after the erase has no ack and the device stays
        // unlocked, which shows erase ends the batch.
        assertEquals(1, shadowOf(mDpm).getWipeCalledTimes());
        assertNull(CommandRoutes.ack(mRecord, lock));
        assertFalse(mApp.getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void removingTheManagementProfileUnenrollsTheDevice() throws Exception {
        String remove = CommandRoutes.removeProfile(mRecord, "com.telravio.MDM");

        push(remove);

        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, remove).getString("Status"));
        // Unenrollment follows the ack, so the test polls until STATUS leaves the logged-in value.
        assertTrue(mDevice.waitUntil(() -> !"LOGGED IN SETTINGS".equals(TelravioPreferenceUtils.getString("STATUS", "")),
                StandInDevice.TIMEOUT));
    }

    /** Starts the command loop as a push does, and runs the device until the command is acked. */
    private void push(String cmdUid) {
        // Read before the push so the second wait can detect a change; -1 stands for never
        // written.
        long done = TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1);
        mDevice.push();
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(mRecord, cmdUid) != null, StandInDevice.TIMEOUT));
        // and until the loop has finished its post-processing
        mDevice.waitUntil(() -> TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1) != done, 10_000);
    }

    private static String json(String text) {
        // Turns every single quote into a double quote, so no profile text here may contain a
        // literal apostrophe.
        return text.replace('\'', '"');
    }
}

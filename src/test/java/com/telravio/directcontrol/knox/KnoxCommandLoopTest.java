/*
 * Drives Knox server commands through the device's command loop on an enrolled Samsung device
 * whose licence was refused. queue appends a command with a fresh cmdUid and the device's UDID to
 * the server record; push triggers the loop and waits for that command's ack. The test queues a
 * licence command and then a container command, and pushes until the container is acked. It
 * expects both commands acked, the enforcement preference set, and the licence job finished
 * without asking the server for a key. A removal of the MDM profile must then make the device
 * request the KLMS licence key.
 */
package com.telravio.directcontrol.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;
import com.telravio.directcontrol.testing.SamsungDevice;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.standin.CommandRoutes;
import com.telravio.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** The server's Knox commands on an enrolled Samsung device whose licence was refused. */
@RunWith(RobolectricTestRunner.class)
public class KnoxCommandLoopTest {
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
    }

    @After
    public void tearDown() {
        mDevice.stop();
        SamsungDevice.tearDown();
    }

    @Test
    public void knoxCommandsAreAckedUnlicensedAndUnenrollAsksForTheKeysToDeactivate() throws Exception {
        // Precondition: the device starts unlicensed, so any later change comes from the commands,
        // not from setup.
        assertFalse(SamsungAgentManager.getInstance().isLicensedKnoxDevice());
        String license = queue(new JSONObject().put("operation", "GetKnoxLicenseKey")
                .put("EnforcementEnabled", true).put("LicenseLevelChangeType", "Upgrade"));
        String container = queue(new JSONObject().put("operation", "CreateKnoxContainer"));

        // Only the container command, queued second, is awaited; the licence ack is then read
        // without waiting, which holds when the loop handles queued commands in order.
        push(container);

        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, license).getString("Status"));
        assertEquals("Acknowledged", CommandRoutes.ack(mRecord, container).getString("Status"));
        // Read with default false, so true means the licence command stored the enforcement
        // setting.
        assertTrue(TelravioPreferenceUtils.getBoolean("PREF_ENFORCE_LICENSING_CHECK", false));
        // the licence activation starts and stops at its licence check, before asking the server
        assertTrue(mDevice.waitUntil(() -> SystemJobs.finished().contains(KnoxLicenseHandlingService.class.getName()),
                StandInDevice.TIMEOUT));
        // Checked only after the licence job finished, so no request from that job can arrive
        // after this check.
        assertTrue(mDevice.server().requests("/IosAppRest/GetLicenseKey").isEmpty());
        assertFalse(KLMSUtil.isKLMSModeActivated());

        // unenrolling a Knox device deactivates its licence with the keys the server gives
        String remove = CommandRoutes.removeProfile(mRecord, "com.telravio.MDM");
        push(remove);
        // assertNotNull fails if no GetLicenseKey request reaches the server within TIMEOUT; the
        // request must ask for the KLMSLicenseKey config key.
        StandInServer.Request keys = mDevice.awaitRequest("/IosAppRest/GetLicenseKey", null, StandInDevice.TIMEOUT);
        assertNotNull(keys);
        assertEquals("KLMSLicenseKey", keys.param("configKey"));
    }

    /**
     * A random UUID lets each command's ack be found by id; put returns the same JSONObject, so
     * both fields are set before the command is appended to the record's queue.
     */
    private String queue(JSONObject command) throws Exception {
        String id = UUID.randomUUID().toString();
        mRecord.commands.add(command.put("cmdUid", id).put("UDID", mRecord.udid));
        return id;
    }

    /** Starts the command loop as a push does, and runs the device until the command is acked. */
    private void push(String cmdUid) {
        // push returns only once the server has an ack for cmdUid, or fails the test after
        // TIMEOUT.
        mDevice.push();
        assertTrue(mDevice.waitUntil(() -> CommandRoutes.ack(mRecord, cmdUid) != null, StandInDevice.TIMEOUT));
    }
}

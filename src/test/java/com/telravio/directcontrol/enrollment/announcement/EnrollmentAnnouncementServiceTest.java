/*
 * Checks what happens after the user answers "unenroll" on an enrollment announcement.
 * answerUnenroll sends the notification-click broadcast with the negative action and an
 * AnnouncementMessage naming another device and its AfwMode. ProfileOwner leads to a
 * RemoveDeviceProfile request, a RemoveProfile command queued for the other device, and a success
 * toast; DeviceOwner leads to WipeDevice and an EraseDevice command. setUp enrolls, waits for
 * background jobs, installs the announcement routes, and registers the other device as the same
 * user's enrolled device.
 */
package com.telravio.directcontrol.enrollment.announcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.telravio.directcontrol.R;
import com.telravio.directcontrol.notification.AnnouncementMessage;
import com.telravio.directcontrol.notification.NotificationClickReceiver;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.testing.SystemJobs;
import com.telravio.standin.AnnouncementRoutes;
import com.telravio.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The cloud's announcement that another device of the user enrolled: the user answers "unenroll it"
 * on the notification, and the device asks the server to remove (or, in device-owner mode, wipe) it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentAnnouncementServiceTest {
    private StandInDevice device;
    private StandInServer.Device other;

    @Before
    public void setUp() throws Exception {
        device = new StandInDevice().start();
        device.enroll();
        // Waiting for enrollment's background jobs keeps their requests from mixing with the ones
        // this test awaits.
        device.waitUntil(() -> !SystemJobs.busy(), StandInDevice.TIMEOUT);
        AnnouncementRoutes.install(device.server());
        // The server record whose id the announcement names as DeviceId.
        other = device.server().device("other-device");
        other.user = StandInDevice.USER;
        other.enrolled = true;
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void unenrollAnswerRemovesTheOtherDevicesProfile() throws Exception {
        answerUnenroll("ProfileOwner");
        assertNotNull(device.awaitRequest("/mobile/RemoveDeviceProfile", r -> "other-device".equals(r.param("deviceId")), StandInDevice.TIMEOUT));
        // The wait result is not asserted; if no toast arrives, the equality check below fails
        // instead.
        device.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5_000);
        // peek reads the head of the other device's command queue without removing it.
        assertTrue(other.commands.peek().toString().contains("\"RemoveProfile\""));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.announcement_toast_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceOwnerModeWipesTheOtherDevice() throws Exception {
        answerUnenroll("DeviceOwner");
        assertNotNull(device.awaitRequest("/mobile/WipeDevice", r -> "other-device".equals(r.param("deviceId")), StandInDevice.TIMEOUT));
        // The wipe command may be queued after the request is seen, so the test waits for the
        // queue to become non-empty before peeking.
        device.waitUntil(() -> !other.commands.isEmpty(), 5_000);
        assertTrue(other.commands.peek().toString().contains("\"EraseDevice\""));
    }

    /** The user taps the announcement's negative (unenroll) button. */
    private void answerUnenroll(String afwMode) throws Exception {
        AnnouncementMessage message = new AnnouncementMessage("EnrollmentAnnouncement",
                new JSONObject().put("DeviceId", "other-device").put("AfwMode", afwMode).toString(), "2026-12-19T18:00:00Z");
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app; NEGATIVE is the announcement's unenroll button.
        app.sendBroadcast(new Intent(NotificationClickReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(app.getPackageName())
                .putExtra(NotificationClickReceiver.EXTRA_ACTION, NotificationClickReceiver.NEGATIVE)
                .putExtra("NOTIFICATION", message));
        // Steps the device so the receiver's follow-up work runs before the tests await requests.
        device.step();
    }
}

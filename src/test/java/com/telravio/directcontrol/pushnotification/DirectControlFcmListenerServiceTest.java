package com.telravio.directcontrol.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.fragment.NotificationFragment;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.standin.AuthenticatorRoutes;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pushes to an enrolled device (the user has left the app): an MFA request shows its notification
 * and approving it answers the server; a message notification opens on the notifications page, is
 * marked read and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class DirectControlFcmListenerServiceTest {
    private final StandInDevice mDevice = StandInDevice.current();

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void anMfaPushIsApprovedFromItsNotificationAndAMessageOpensIsReadAndDeleted() throws Exception {
        AuthenticatorRoutes otp = AuthenticatorRoutes.install(mDevice.server());
        Activity main = mDevice.enroll();
        assertTrue(mDevice.waitUntil(() -> TelravioApplication.getAppInstance().getOtpAccountManager().getTelravioAccount() != null,
                StandInDevice.TIMEOUT));
        main.finish();   // the user leaves the app
        mDevice.step();

        deliver(otp.mfaRequest(mDevice.udid(), "Payroll"));
        Notification request = awaitNotification();
        assertEquals("Approve the sign-in to Payroll?", String.valueOf(request.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.approve), String.valueOf(request.actions[0].title));
        request.actions[0].actionIntent.send();   // Approve (no authentication required by the client policy)
        assertTrue(mDevice.waitUntil(() -> otp.answers().size() == 1 && NotificationController.getInstance().getItemSize() == 0,
                StandInDevice.TIMEOUT));
        JSONObject answer = otp.answers().get(0);
        assertTrue(answer.getBoolean("UserAccepted"));
        assertTrue(answer.getBoolean("Valid"));

        deliver(otp.message(mDevice.udid(), "Your device will be updated tonight."));
        awaitNotification().contentIntent.send();   // the user taps it
        assertTrue(mDevice.waitUntil(() -> mDevice.topActivity() instanceof MainDrawerActivity, StandInDevice.TIMEOUT));
        NotificationFragment page = (NotificationFragment) ((FragmentActivity) mDevice.topActivity()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        TelravioRecyclerView list = (TelravioRecyclerView) page.getView().findViewById(R.id.notification_recycler_view);
        View row = row(list);
        NotificationItem item = NotificationController.getInstance().getItemList().get(0);
        assertTrue(!item.isRead());

        row.findViewById(R.id.notification_more_less).performClick();   // opens it
        assertTrue(mDevice.waitUntil(() -> NotificationController.getInstance().getItemList().get(0).isRead(), StandInDevice.TIMEOUT));
        row(list).findViewById(R.id.notification_delete).performClick();
        assertTrue(mDevice.waitUntil(() -> NotificationController.getInstance().getItemSize() == 0 && row(list) == null,
                StandInDevice.TIMEOUT));
    }

    /** Delivers a push as Firebase does: the app's messaging service gets MESSAGING_EVENT with the data. */
    private void deliver(Map<String, String> data) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setClass(app, DirectControlFcmListenerService.class)
                .putExtra("from", "standin-sender");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        Robolectric.buildService(DirectControlFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private Notification awaitNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(mDevice.waitUntil(() -> shadowOf(manager).getAllNotifications().size() == 1, StandInDevice.TIMEOUT));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertNotNull(shown.get(0));
        return shown.get(0);
    }

    /** The notification row on the page (headers aside), or null. */
    private static View row(TelravioRecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ViewGroup && child.findViewById(R.id.notification_delete) != null) {
                return child;
            }
        }
        return null;
    }
}

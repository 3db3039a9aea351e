/*
 * Runs push handling end to end on an enrolled StandInDevice under StandInApplication. deliver
 * starts DirectControlFcmListenerService with a Firebase MESSAGING_EVENT intent carrying the push
 * data. awaitNotification waits for an exact notification count, and rows lays out the recycler
 * view and keeps the rows that have a delete button. The first test approves and then denies an
 * MFA request from its notification actions, then opens, reads and deletes message notifications
 * and checks that all four commands were acknowledged. The second stores a fingerprint policy with
 * an app-PIN fallback plus a PIN, and checks that approval waits for the right PIN. Each check
 * follows a waitUntil because the work is asynchronous.
 */
package com.telravio.directcontrol.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.fragment.NotificationFragment;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.command.Policy.ClientPolicySet;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.standin.AuthenticatorRoutes;
import com.telravio.standin.StandInServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pushes to an enrolled device, which knows the server's version from its reports and so fetches
 * each pushed command from HandleClientAppCommands (the user has left the app): an MFA request
 * shows its notification and approving or denying it answers the server (under the client PIN
 * policy, approving only after the right app PIN); message notifications open on the
 * notifications page, are marked read and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class DirectControlFcmListenerServiceTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets the device from
     * StandInDevice.current() afresh, and tearDown stops it.
     */
    private final StandInDevice mDevice = StandInDevice.current();

    @After
    public void tearDown() {
        mDevice.stop();
    }

    @Test
    public void anMfaPushIsApprovedOrDeniedFromItsNotificationAndMessagesOpenAreReadAndDeleted() throws Exception {
        // otp builds the MFA and message pushes and records the answers the device sends back.
        AuthenticatorRoutes otp = AuthenticatorRoutes.install(mDevice.server());
        Activity main = mDevice.enroll();
        // MFA pushes are sent only once the OTP account manager holds the app's account.
        assertTrue(mDevice.waitUntil(() -> TelravioApplication.getAppInstance().getOtpAccountManager().getTelravioAccount() != null,
                StandInDevice.TIMEOUT));
        assertTrue(mDevice.dailyReport());   // reported: the app knows the server's version (18.2), so a push fetches its command
        main.finish();   // the user leaves the app
        mDevice.step();

        // deliver returns once the service has started; the notification appears only after the
        // device fetches the command, hence awaitNotification.
        deliver(otp.mfaRequest(mDevice.udid(), "Payroll"));
        Notification request = awaitNotification(1).get(0);
        assertEquals("Approve the sign-in to Payroll?", String.valueOf(request.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Action 0 is Approve, checked by its title, and action 1 is Deny.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.approve), String.valueOf(request.actions[0].title));
        request.actions[0].actionIntent.send();   // Approve (no authentication required by the client policy)
        // Both conditions are awaited: the server got the answer, and the notification controller
        // dropped the request, so the next push starts from zero items.
        assertTrue(mDevice.waitUntil(() -> otp.answers().size() == 1 && NotificationController.getInstance().getItemSize() == 0,
                StandInDevice.TIMEOUT));
        // An approval is UserAccepted with Valid; the deny below must give Valid without
        // UserAccepted.
        assertTrue(otp.answers().get(0).getBoolean("UserAccepted") && otp.answers().get(0).getBoolean("Valid"));

        deliver(otp.mfaRequest(mDevice.udid(), "Payroll"));
        awaitNotification(1).get(0).actions[1].actionIntent.send();   // Deny
        assertTrue(mDevice.waitUntil(() -> otp.answers().size() == 2 && NotificationController.getInstance().getItemSize() == 0,
                StandInDevice.TIMEOUT));
        assertTrue(!otp.answers().get(1).getBoolean("UserAccepted") && otp.answers().get(1).getBoolean("Valid"));

        // Two messages back to back; awaitNotification(2) waits until both are posted before the
        // first is tapped.
        deliver(otp.message(mDevice.udid(), "Your device will be updated tonight."));
        deliver(otp.message(mDevice.udid(), "Please restart after the update."));
        awaitNotification(2).get(0).contentIntent.send();   // the user taps one
        assertTrue(mDevice.waitUntil(() -> mDevice.topActivity() instanceof MainDrawerActivity, StandInDevice.TIMEOUT));
        // The page is taken from the top activity's fragment_container; the cast fails if the tap
        // opened a different page.
        NotificationFragment page = (NotificationFragment) ((FragmentActivity) mDevice.topActivity()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        TelravioRecyclerView list = (TelravioRecyclerView) page.getView().findViewById(R.id.notification_recycler_view);
        assertEquals(2, rows(list).size());
        // Both messages are still unread after the page opens, so opening the page alone marks
        // nothing read.
        assertEquals(2, NotificationController.getInstance().getUnReadNotificationSize());

        rows(list).get(0).findViewById(R.id.notification_more_less).performClick();   // opens one
        assertTrue(mDevice.waitUntil(() -> NotificationController.getInstance().getUnReadNotificationSize() == 1, StandInDevice.TIMEOUT));
        // Row 0 was just read, so deleting it leaves the other message with item, row and unread
        // counts all 1.
        rows(list).get(0).findViewById(R.id.notification_delete).performClick();   // and deletes it: the unread one stays
        assertTrue(mDevice.waitUntil(() -> NotificationController.getInstance().getItemSize() == 1 && rows(list).size() == 1
                && NotificationController.getInstance().getUnReadNotificationSize() == 1, StandInDevice.TIMEOUT));
        StandInServer.Device server = mDevice.record();   // each of the four commands was acknowledged to the server
        // Four commands: two MFA requests and two messages; an empty clientCommands means every
        // one was fetched.
        assertTrue(mDevice.waitUntil(() -> server.clientCommands.isEmpty() && server.clientAcks.size() == 4, StandInDevice.TIMEOUT));
        assertTrue(server.clientAcks.stream().allMatch(ack -> "Acknowledged".equals(ack.optString("Status"))));
    }

    @Test
    public void underAPinPolicyApprovingAsksForTheAppPinAndOnlyTheRightPinAnswers() throws Exception {
        AuthenticatorRoutes otp = AuthenticatorRoutes.install(mDevice.server());
        Activity main = mDevice.enroll();
        assertTrue(mDevice.waitUntil(() -> TelravioApplication.getAppInstance().getOtpAccountManager().getTelravioAccount() != null,
                StandInDevice.TIMEOUT));
        // the client security profile as ClientPolicySetParser stores it: fingerprint with the app PIN as fallback
        ClientPolicySet policies = new ClientPolicySet("client-security", new HashMap<String, ClientPolicy>());
        policies.addPolicy(new ClientPolicy("client-security", "payload", "ForceFingerprintForMobileAuthenticator", true));
        policies.addPolicy(new ClientPolicy("client-security", "payload", "ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin", true));
        policies.updateToDB();
        // setAppPin must report success, or the PIN checks below would test nothing.
        assertTrue(AppUtils.setAppPin("2468"));   // as PinOptionActivity sets it
        main.finish();
        mDevice.step();

        deliver(otp.mfaRequest(mDevice.udid(), "Payroll"));
        awaitNotification(1).get(0).actions[0].actionIntent.send();   // Approve: the app opens on its notifications page, which asks
        // Waits for both the main activity on top and a showing alert dialog, which is the PIN
        // prompt.
        assertTrue(mDevice.waitUntil(() -> mDevice.topActivity() instanceof MainDrawerActivity
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(),
                StandInDevice.TIMEOUT));
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText pin = (EditText) prompt.findViewById(R.id.applock_confirm_pwd);

        // A wrong PIN keeps the prompt up, sends no answer and shows the wrong-PIN error on the
        // field; step runs the device once so any answer would have gone out.
        pin.setText("1357");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDevice.step();
        assertTrue(prompt.isShowing() && otp.answers().isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_wrong_pin_error), String.valueOf(pin.getError()));

        // The right PIN sends an approval and dismisses the prompt.
        pin.setText("2468");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mDevice.waitUntil(() -> otp.answers().size() == 1, StandInDevice.TIMEOUT));
        assertTrue(otp.answers().get(0).getBoolean("UserAccepted") && otp.answers().get(0).getBoolean("Valid"));
        assertTrue(!prompt.isShowing());
    }

    /** Delivers a push as Firebase does: the app's messaging service gets MESSAGING_EVENT with the data. */
    private void deliver(Map<String, String> data) {
        Context app = RuntimeEnvironment.getApplication();
        // Each data entry becomes a string extra beside "from", which is where Firebase's service
        // reads the message data from.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setClass(app, DirectControlFcmListenerService.class)
                .putExtra("from", "standin-sender");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        // A new service instance per push; create runs onCreate, and startCommand runs
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(DirectControlFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> awaitNotification(int count) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly count notifications, so an extra or a missing one fails the wait.
        assertTrue(mDevice.waitUntil(() -> shadowOf(manager).getAllNotifications().size() == count, StandInDevice.TIMEOUT));
        return shadowOf(manager).getAllNotifications();
    }

    /** The notification rows on the page (headers aside). */
    private static List<View> rows(TelravioRecyclerView list) {
        // Measuring and laying out at a fixed size makes the recycler view bind its current items
        // before its children are counted, so the rows match the adapter after each change.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Only views holding notification_delete are message rows; other children are dropped.
            if (child instanceof ViewGroup && child.findViewById(R.id.notification_delete) != null) {
                rows.add(child);
            }
        }
        return rows;
    }
}

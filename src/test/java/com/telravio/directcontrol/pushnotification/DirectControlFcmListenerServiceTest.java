package com.telravio.directcontrol.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.testing.StandInApplication;
import com.telravio.directcontrol.testing.StandInDevice;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.standin.AuthenticatorRoutes;

import java.util.HashMap;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pushes to an enrolled device (the user has left the app): an MFA request shows its notification
 * and approving it answers the server (under the client PIN policy, only after the right app PIN);
 * a message notification opens on the notifications page, is marked read and deleted.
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
        assertTrue(AppUtils.setAppPin("2468"));   // as PinOptionActivity sets it
        main.finish();
        mDevice.step();

        deliver(otp.mfaRequest(mDevice.udid(), "Payroll"));
        awaitNotification().actions[0].actionIntent.send();   // Approve: the app opens on its notifications page, which asks
        assertTrue(mDevice.waitUntil(() -> mDevice.topActivity() instanceof MainDrawerActivity
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(),
                StandInDevice.TIMEOUT));
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText pin = (EditText) prompt.findViewById(R.id.applock_confirm_pwd);

        pin.setText("1357");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDevice.step();
        assertTrue(prompt.isShowing() && otp.answers().isEmpty());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_wrong_pin_error), String.valueOf(pin.getError()));

        pin.setText("2468");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mDevice.waitUntil(() -> otp.answers().size() == 1, StandInDevice.TIMEOUT));
        assertTrue(otp.answers().get(0).getBoolean("UserAccepted") && otp.answers().get(0).getBoolean("Valid"));
        assertTrue(!prompt.isShowing());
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

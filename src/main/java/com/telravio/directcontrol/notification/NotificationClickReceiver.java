/*
 * Receives broadcasts sent when a notification's body or one of its buttons is tapped, and routes
 * each one by the item type carried in the "NOTIFICATION" extra. onReceive first cancels the
 * pending notification for that item. It then opens the main screen if the app is locked, and
 * otherwise dispatches on the EXTRA_ACTION value. The positive and negative buttons act
 * differently for location opt-in, MFA and announcement items.
 */
package com.telravio.directcontrol.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.enrollment.announcement.EnrollmentAnnouncementService;
import com.telravio.directcontrol.mfanotification.MfaNotificationService;
import com.telravio.directcontrol.mfanotification.MfaNotificationUtil;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class NotificationClickReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationReceiver";

    public static final String ACTION_NOTIFICATION_CLICKED = "com.telravio.directcontrol.notification.action.ACTION_NOTIFICATION_CLICKED";
    public static final String EXTRA_ACTION = "com.telravio.directcontrol.notification.extra.EXTRA_ACTION";

    /**
     * Values carried in EXTRA_ACTION to say which part of the notification was tapped.
     */
    public static final int BODY_CLICK = 0;
    public static final int POSITIVE = 1;
    public static final int NEGATIVE = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( intent == null ) {
            LogUtil.warning(TAG, "intent is null");
            return;
        }

        // The item is cancelled before any branch, so it is dismissed even when the app is locked
        // and the button handlers are skipped.
        NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
        TelravioNotificationManager.getInstance().cancelPendingNotification(item);

        if (AppUtils.isAppLocked()) {
            //if App is locked, just launch to unlock app
            handleBodyClickAction(context, intent);
            return;
        }
        handleNotificationClick(context, intent);
    }

    private void handleNotificationClick(Context context, Intent intent) {
        String action = null;
        if ( intent != null ) {
            action = intent.getAction();
        }

        // Broadcasts with any other action are ignored. A missing EXTRA_ACTION counts as a body
        // click, and a value other than 0, 1 or 2 matches no case and does nothing.
        if ( StringUtils.equals(NotificationClickReceiver.ACTION_NOTIFICATION_CLICKED, action)) {
            int actionType = intent.getIntExtra(NotificationClickReceiver.EXTRA_ACTION, NotificationClickReceiver.BODY_CLICK);
            switch (actionType) {
                case BODY_CLICK:
                    handleBodyClickAction(context, intent);
                    break;

                case POSITIVE:
                    handlePositiveAction(context, intent);
                    break;

                case NEGATIVE:
                    handleNegativeAction(context, intent);
                    break;

            }

        } //ACTION_NOTIFICATION_CLICKED
    }

    private void handleBodyClickAction(Context context, Intent intent) {
        //launch MainActivity from background hence with FLAG_ACTIVITY_NEW_TASK
        Intent launchIntent = new Intent(context, MainDrawerActivity.class)
                .setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION")
                .putExtras(intent.getExtras())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchIntent);
    }

    private void handlePositiveAction(Context context, Intent intent) {
        NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
        LogUtil.debug(TAG, "handlePositiveAction " + item);
        // A location opt-in turns tracking on and removes the notification, MFA items go to the
        // approve path, and announcements are only removed. Any other type is ignored.
        if (item instanceof AdminLocationOptIn) {
            AppUtils.enableAdminLocationTracking(true);
            NotificationController.getInstance().removeNotification(item);
        } else if (item instanceof MfaNotification) {
            MfaNotificationUtil.handleMFAApproveFromNotification(context, (MfaNotification) item);
        } else if (item instanceof AnnouncementMessage) {
            NotificationController.getInstance().removeNotification(item);
        }
    }

    private void handleNegativeAction(Context context, Intent intent) {
        NotificationItem item = intent.getParcelableExtra("NOTIFICATION");
        LogUtil.debug(TAG, "handleNegativeAction " + item);
        // Mirrors the positive path: an opt-in turns tracking off and is removed, MFA items are
        // passed on with false, and announcements go to the enrollment announcement service.
        if (item instanceof AdminLocationOptIn) {
            AppUtils.enableAdminLocationTracking(false);
            NotificationController.getInstance().removeNotification(item);
        } else if (item instanceof MfaNotification) {
            MfaNotificationService.handleMfaNotification((MfaNotification) item, false);
        } else if (item instanceof AnnouncementMessage) {
            EnrollmentAnnouncementService.handleEnrollmentAnnouncement((AnnouncementMessage) item);
        }
    }
}

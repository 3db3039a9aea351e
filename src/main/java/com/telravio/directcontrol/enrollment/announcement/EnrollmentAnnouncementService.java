/*
 * Sends an unenroll or wipe request to the server for an announcement message, on a wakeful
 * worker. handleEnrollmentAnnouncement packs the AnnouncementMessage into an Intent with
 * ACTION_UNENROLL. doWakefulWork unpacks it, and performUnenrollAction chooses the REST call,
 * shows a toast and reports the outcome to NotificationController.
 */
package com.telravio.directcontrol.enrollment.announcement;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.JobIdConstants;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.RestResult;
import com.telravio.android.thread.RunOnUIThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.notification.AnnouncementMessage;
import com.telravio.directcontrol.utilities.AppUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * An {@link AbstractWakefulIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class EnrollmentAnnouncementService extends AbstractWakefulIntentService {
    public static final String ACTION_UNENROLL = "com.telravio.directcontrol.actions.announcement.ACTION_UNENROLL";
    public static final String EXTRA_RETRY = "extra_retry";
    private static final String TAG = EnrollmentAnnouncementService.class.getSimpleName();

    public EnrollmentAnnouncementService() {

    }

    /**
     * The message travels as a Parcelable extra under NOTIFICATION, which doWakefulWork reads back
     * with the same key.
     */
    public static void handleEnrollmentAnnouncement(AnnouncementMessage notification) {
        Context context = TelravioApplication.getAppInstance();

        LogUtil.info(TAG, "handleEnrollmentAnnouncement");
        startWakefulService(context, EnrollmentAnnouncementService.class, JobIdConstants.jobIds.get(EnrollmentAnnouncementService.class.getSimpleName()) ,
                            new Intent(context, EnrollmentAnnouncementService.class)
                            .setAction(ACTION_UNENROLL)
                            .putExtra("NOTIFICATION", notification));
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        LogUtil.info(TAG, TAG + " invoked");
        final String action = intent.getAction();
        // Intents with any other action, or none, are ignored.
        if (action != null && action.equals(ACTION_UNENROLL)) {
            AnnouncementMessage msg = intent.getParcelableExtra("NOTIFICATION");
            performUnenrollAction(msg);
        }
    }

    /**
     * When the message reports AFW device-owner mode, a wipe is requested; otherwise the device
     * profile is removed. Each caught REST exception is logged and leaves result null, which
     * counts as failure below.
     */
    private void performUnenrollAction(AnnouncementMessage msg) {
        LogUtil.debug(TAG, "Perform unenroll action.");
        TelravioRestService restService = RestServiceFactory.createRestService(this);
        RestResult result = null;

        try {
            if (msg.isAFWDeviceOwnerMode()) {
                result = restService.wipeDevice(msg.getDeviceId());
                LogUtil.info(TAG, "Sending wipe device action: " + result.success);
            } else {
                result = restService.removeDeviceProfile(msg.getDeviceId());
                LogUtil.info(TAG, "Sending unenroll device action: " + result.success);
            }
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, e);
        } catch (JSONException e) {
            LogUtil.error(TAG, e);
        } catch (IOException e) {
            LogUtil.error(TAG, e);
        }

        // success stays false unless a result came back with success set; e.g. an IOException
        // leaves result null and success false.
        boolean success = false;

        if (result != null) {
            success = result.success;
        }

        if (success) {
            showToast(getString(R.string.announcement_toast_successful));
        } else {
            // A failure toast is shown only while the app is not in the foreground, whereas a
            // success toast is always shown.
            if (!AppUtils.isAppOnForeground()) {
                //post failure in the Toast
                showToast(getString(R.string.announcement_toast_failed));
            }

            if (result != null) {
                LogUtil.info(TAG, "Action executed failed due to [" + result.messageId + "] " + result.message);
            }
        }

        // The controller is told the outcome on both the success and the failure path.
        NotificationController.getInstance().handleNotificationResult(msg, success);
    }

    /**
     * doWakefulWork runs on a worker thread, so the toast is queued through ThreadModule as a task
     * marked to run on the UI thread.
     */
    private void showToast(final String msg) {
        ThreadModule.getInstance()
                .enqueueTask(this, new Runnable() {
                            @Override
                            @RunOnUIThread
                            public void run() {
                                Toast.makeText(EnrollmentAnnouncementService.this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                );
    }
}

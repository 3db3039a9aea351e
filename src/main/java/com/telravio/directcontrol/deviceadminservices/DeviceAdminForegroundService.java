/*
 * Runs a foreground service on Android O and later that keeps the package and Wi-Fi broadcast
 * receivers registered through ServiceUtil. onCreate posts the required foreground notification.
 * onStartCommand registers the receivers on ACTION_START and stops the service on ACTION_SHUTDOWN
 * or an unknown action, and onDestroy unregisters them. The static didRegister flag records
 * whether the receivers are registered, so repeated starts do not register twice and a shutdown
 * only takes effect after a start.
 */
package com.telravio.directcontrol.deviceadminservices;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MainDrawerActivity;

/**
 * on Oreo and above, foreground service required by the device admin to receive broadcasts
 */
@RequiresApi(Build.VERSION_CODES.O)
public class DeviceAdminForegroundService extends Service {
    private static final String TAG = DeviceAdminForegroundService.class.getSimpleName();

    /**
     * Static and public, so its value holds across service instances; it is set after registering
     * and cleared on stop and on destroy.
     */
    public static boolean didRegister = false;

    public static final String ACTION_START = "com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_START";
    public static final String ACTION_SHUTDOWN = "com.telravio.directcontrol.deviceadminservices.DeviceAdminForegroundService.ACTION_SHUTDOWN";

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground is called right away because a service launched with
        // startForegroundService must call it soon after starting, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground();
        } else {
            this.stopSelf();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        LogUtil.info(TAG,  "invoked!");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (intent == null) {
                // A null intent carries no action, so the service just stays in the foreground.
                return START_REDELIVER_INTENT;
            }
            String action = intent.getAction();
            // A null action falls through without starting or stopping anything.
            if (action != null) {
                switch (action) {
                    case ACTION_START:
                        LogUtil.info(TAG,  "action: start");
                        startService();
                        break;
                    case ACTION_SHUTDOWN:
                        LogUtil.info(TAG,  "action: shutdown");
                        stopService();
                        break;
                    default:
                        LogUtil.info(TAG,"Unknown action: " + action);
                        // Any unrecognised action is handled like a shutdown request.
                        stopService();
                        break;
                }
            }
        }
        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering on destroy keeps the receivers from outliving the service, and resetting
        // the flag lets a new instance register again.
        ServiceUtil.unregisterAllReceivers(getApplicationContext());
        didRegister = false;
    }

    /**
     * helper function to start the service in foreground
     */
    private void startForeground() {
        Intent notificationIntent = new Intent(this, MainDrawerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code comes from the current time, and FLAG_CANCEL_CURRENT drops any earlier
        // matching intent. Tapping the notification opens MainDrawerActivity, and CLEAR_TOP
        // removes any activities above an existing instance of it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        StringBuffer contentText = new StringBuffer();
        // The text is the notification string, a space, then the app name.
        contentText.append(getString(R.string.device_admin_foreground_service_notification_text) + " ");
        contentText.append(getString(R.string.app_name));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists with this id does not make a duplicate, so
        // repeated starts reuse it; importance none is the lowest level.
        NotificationChannel notificationChannel = new NotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_FOREGROUND_ID",
                getString(R.string.device_admin_foreground_service_channel),
                NotificationManager.IMPORTANCE_NONE);

        notificationManager.createNotificationChannel(notificationChannel);

        Notification notification =
                new NotificationCompat.Builder(this, "TELRAVIO_NOTIFICATION_CHANNEL_FOREGROUND_ID")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentText(contentText.toString())
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .build();
        // The notification id is the current time cast to int.
        startForeground((int) System.currentTimeMillis(), notification);
    }

    /**
     * helper function to actually start the service
     */
    private void startService() {
        // Registers only while the flag is clear, so repeated ACTION_START intents, such as those
        // sent on each polling alarm, do not add receivers.
        if (!didRegister) {
            ServiceUtil.registerAllReceivers(getApplicationContext());
            didRegister = true;
        }
    }

    /**
     * helper function to actually stop the service
     */
    private void stopService() {
        // Acts only when the receivers were registered; the unregistering itself happens in
        // onDestroy, which follows stopSelf.
        if (didRegister) {
            stopForeground(true);
            stopSelf();
            didRegister = false;
        }
    }
}

/*
 * A short-lived foreground service that asks the launcher to pin a shortcut and logs when the pin
 * succeeds. onCreate posts a notification and enters the foreground. onStartCommand then
 * dispatches on the intent action: it either passes the ShortcutInfo from EXTRA_SHORTCUT to
 * requestPinShortcut or handles the success callback. Each start is ended with stopSelf for its
 * own startId. The success callback is a PendingIntent for a service start carrying
 * ACTION_SHORTCUT_CREATED and the shortcut id.
 */
package com.telravio.directcontrol.appmgmt;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.appmgmt.appshortcut.ShortcutManagerWrapper;

public final class ShortcutForegroundService extends Service {
    private static final String TAG = "ShortcutForegroundService";

    /**
     * The start action; its intent must carry a ShortcutInfo under EXTRA_SHORTCUT.
     */
    public static final String ACTION_CREATE_SHORTCUT = "com.telravio.directcontrol.appmgmt.ShortcutForegroundService.ACTION_CREATE_SHORTCUT";

    /**
     * Action of the callback intent sent after a pin request succeeds; it carries the shortcut id
     * under SHORTCUT_ID.
     */
    public static final String ACTION_SHORTCUT_CREATED = "com.telravio.directcontrol.appmgmt.ShortcutForegroundService.ACTION_SHORTCUT_CREATED";

    public static final String EXTRA_SHORTCUT = "com.telravio.directcontrol.appmgmt.ShortcutForegroundService.EXTRA_SHORTCUT";

    public static final String SHORTCUT_ID = "id";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String title = getString(R.string.adding_shortcut_title);
        String message = getString(R.string.adding_shortcut_message);

        Intent notificationIntent = new Intent(this, MainDrawerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The current time cast to int is the request code, and FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent with the same code and intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        String ticker = getString(R.string.app_name);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //create the notification channel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel id must match the one given to the builder below, because from Android O
            // a notification posted to a channel that does not exist is not shown.
            NotificationChannel mChannel = new NotificationChannel("TELRAVIO_NOTIFICATION_CHANNEL_ID",
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(mChannel);
        }
        Notification notification = new NotificationCompat.Builder(this, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
                .setSmallIcon(R.drawable.ic_notification_icon).setTicker(ticker).setContentTitle(title)
                .setContentText(message).setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent)
                .setAutoCancel(true).build();

        // Entering the foreground in onCreate covers every start, since onCreate runs before the
        // first onStartCommand; the notification id also comes from the clock cast to int.
        startForeground((int) System.currentTimeMillis(), notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) {
            // A start without an action is ended at once.
            stopSelf(startId);
        } else {
            switch (action) {
                // requestPinShortcut() success
                case ACTION_SHORTCUT_CREATED:
                    onShortcutCreated(startId, intent);
                    break;
                case ACTION_CREATE_SHORTCUT:
                    createShortcut(startId, intent);
                    break;
                default:
                    stopSelf(startId);
            }
        }
        // If the service is killed it is not restarted, so a pending request is dropped rather
        // than delivered again.
        return START_NOT_STICKY;
    }

    /**
     * requestPinShortcut exists only from Android O (API 26).
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createShortcut(int startId, Intent intent) {
        ShortcutManagerWrapper shortcutManager = new ShortcutManagerWrapper(getSystemService(ShortcutManager.class));
        ShortcutInfo shortInfo = intent.getParcelableExtra(EXTRA_SHORTCUT);
        if (shortInfo != null) {
            LogUtil.warning(TAG, "request to create " + shortInfo.getId());
            // maybe we can consider to disable the button on main UI before the pin shortcut is done.
            // register callback when pin shortcut is done.
            Intent callbackIntent =
                    new Intent(ACTION_SHORTCUT_CREATED)
                            .putExtra(SHORTCUT_ID, shortInfo.getId());
            // The request code is the id's hashCode, so repeated requests for one shortcut share
            // one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras; different ids whose
            // hashes collide share it as well.
            PendingIntent successCallback = PendingIntent.getService(this, shortInfo.getId().hashCode(), callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The system sends the callback only when the pin succeeds, so a declined pin produces
            // no later start.
            shortcutManager.requestPinShortcut(shortInfo, successCallback.getIntentSender());
        } else {
            LogUtil.warning(TAG, "createShortcut shortInfo is null or not enabled");
        }
        // This start ends right after the request; the success callback arrives later as a
        // separate start.
        stopSelf(startId);
    }

    /**
     * Only logs the created id and ends that start.
     */
    private void onShortcutCreated(int startId, Intent intent) {
        LogUtil.info(TAG, "StartId");
        String id = intent.getStringExtra(SHORTCUT_ID);
        LogUtil.info(TAG, "shortcut id: [" + id + "] is created.");
        stopSelf(startId);
    }
}

/*
 * Posts a single status notification that reports app download, install and update progress, and
 * keeps a per-package map of app details. A singleton is created on the first getInstance call and
 * holds the application instance. showNotification creates the channel on Android O and later,
 * turns a progress code into a localized message through getProgressString, and posts it under one
 * fixed id, so each new notification replaces the one before it. clear empties the map and then
 * asks TelravioNotificationManager to clear the apps notification.
 */
package com.telravio.directcontrol.appstore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MainDrawerActivity;

import java.util.HashMap;
import java.util.Map;

public final class AppsNotificationManager {
    private static final String TAG = "AppsNotificationManager";
    private TelravioApplication mAppInstance;
    /**
     * Created by the first getInstance call; later calls return this same instance whatever
     * context they pass.
     */
    private static AppsNotificationManager sInstance = null;
    /**
     * Progress codes 0 to 8, passed to showNotification as errCode; getProgressString gives any
     * other value empty text.
     */
    public static final int PROGRESS_PREPARE = 0;
    public static final int PROGRESS_DOWNLOADING = 1;
    public static final int PROGRESS_DOWNLOADED = 2;
    public static final int PROGRESS_INSTALLING = 3;
    public static final int PROGRESS_INSTALLED = 4;
    public static final int PROGRESS_INSTALL_FAILED = 5;
    public static final int PROGRESS_DOWNLOAD_FAILED = 6;
    public static final int PROGRESS_UPDATED = 7;
    public static final int PROGRESS_UPDATE_FAILED = 8;

    /**
     * Every notification posted here uses this one id, so a newer progress message replaces the
     * older one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 9033;
    /**
     * Keyed by package name, so storing a second app with the same package overwrites the first.
     */
    private Map<String, MobileApp> mAppMap = new HashMap<String, MobileApp>();

    private AppsNotificationManager(Context context) {
        mAppInstance = TelravioApplication.getAppInstance();
    }
    public static AppsNotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppsNotificationManager(context);
        }
        return sInstance;
    }

    public void showNotification(String title, int errCode) {
        NotificationManager notificationManager = (NotificationManager) mAppInstance .getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        String channelId = "TELRAVIO_NOTIFICATION_CHANNEL_ID";
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // updates its name and description instead of adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, mAppInstance.getString(R.string.notification_channel), importance);
            notificationChannel.setDescription(mAppInstance.getString(R.string.notification_channel));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        int icon = R.drawable.ic_notification_icon;
        String msg;
        String statusMsg = "";

        // The content text and the ticker come from the same lookup. For example,
        // PROGRESS_INSTALLED with title "Mail" gives the installed string formatted with "Mail".
        msg = getProgressString(title, errCode);
        statusMsg = getProgressString(title, errCode);

        CharSequence contentTitle = title;
        CharSequence contentText = msg;
        Intent notificationIntent = new Intent(mAppInstance, MainDrawerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The activity receives 2 under "extra_current_menu".
        int menu = 2;
        notificationIntent.putExtra("extra_current_menu", menu);
        // The request code is the current time cast to int, so different calls get different
        // codes. FLAG_CANCEL_CURRENT cancels any matching pending intent before this one is
        // created.
        PendingIntent contentIntent = PendingIntent.getActivity(mAppInstance, (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        final Notification notification;
        int notifyId;
        notifyId = NOTIFICATION_ID;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mAppInstance, channelId);
        notification = notificationBuilder.setSmallIcon(icon)
                .setTicker(statusMsg)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent).build();
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Matches on the code's value, so the order of the cases has no effect. Each known code
     * formats its string resource with the title.
     */
    private String getProgressString(String title, int errCode) {
        String msg;
        switch (errCode) {
            case PROGRESS_PREPARE:
                msg = mAppInstance .getString(R.string.notification_slientinstall_progress_prepare, title);
                break;
            case PROGRESS_DOWNLOADING:
                msg = mAppInstance .getString(R.string.notification_slientinstall_progress_downloading, title);
                break;
            case PROGRESS_DOWNLOADED:
                msg = mAppInstance .getString(R.string.notification_slientinstall_progress_downloaded, title);
                break;
            case PROGRESS_INSTALLING:
                msg = mAppInstance .getString(R.string.notification_slientinstall_progress_installing, title);
                break;
            case PROGRESS_INSTALLED:
                msg = mAppInstance .getString(R.string.notification_slientinstall_progress_installed, title);
                break;
            case PROGRESS_DOWNLOAD_FAILED:
                msg = mAppInstance .getString(R.string.notification_slientinstall_progress_download_failed, title);
                break;
            case PROGRESS_INSTALL_FAILED:
                msg = mAppInstance .getString(R.string.notification_slientinstall_progress_install_failed, title);
                break;
            case PROGRESS_UPDATED:
                msg = mAppInstance .getString(R.string.appdetails_auto_update_app_success, title);
                break;
            case PROGRESS_UPDATE_FAILED:
                msg = mAppInstance .getString(R.string.appdetails_auto_update_app_fail, title);
                break;
            // An unknown code such as 9 or -1 gives an empty message, so the notification shows
            // the title with blank text and ticker.
            default:
                msg = "";
                break;
        }
        return msg;
    }

    // keeps the latest app data, keyed by package name
    public void storeAppDetails(MobileApp newApp) {
        // newApp must not be null, because reading packageName from null throws
        // NullPointerException.
        mAppMap.put(newApp.packageName, newApp);
    }

    /**
     * Clears the stored app details and removes the apps notification.
     */
    public void clear() {
        // The map is emptied before the notification is removed, so stored details are gone even
        // if the removal call fails.
        mAppMap.clear();
        removeNotification();
    }

    private void removeNotification() {
        TelravioNotificationManager.getInstance().clearAppsNotification();
    }
}

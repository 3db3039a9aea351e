/*
 * Turns a Knox install result broadcast into a user notification. It reads the boolean result and
 * the package name from the intent, looks the app up in the mobileapp table under its plain or
 * container-prefixed name, and picks an install or update message from the row's status. Only
 * status 1 or 2 produces a notification; an unmatched package or any other status only logs.
 */
package com.telravio.directcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.db.DBAdapter;

import org.apache.commons.lang3.StringUtils;

public class NotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationReceiver";
	// Notifications ID's
	private static final int NOTIFICATION_ID = 9034;
	private static final String ACTION_KNOX_INSTALL = "com.telravio.mdm.knox.install";
	/**
	 * Prefix a package name carries inside the Knox container; the lookup matches either form.
	 */
	public static final String CONTAINER_PREFIX = "sec_container_1.";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null || !StringUtils.equals(intent.getAction(), ACTION_KNOX_INSTALL)) {
			LogUtil.warning(TAG, "Unknown action received!!!");
			return;
		}
		
		boolean result = intent.getBooleanExtra("result", false);		
		String packageName = intent.getStringExtra("packageName");
		LogUtil.debug("notification_test", "package name: " + packageName);

		//look up the app's name and status
		DBAdapter db = DBAdapter.getDBInstance();
		String where = "package_name = ? or package_name = ?";
		String[] args = new String[]{ packageName, CONTAINER_PREFIX + packageName };
		// When no row matches, the name stays the package name and the status stays -1, which
		// means no notification is posted.
		String name = packageName;
		int appStatus = -1;
		Cursor cursor = db.query("mobileapp", new String[]{"name", "status"}, where, args, null);
		if(cursor != null){
			// If both package forms match, only the first row is read.
			if(cursor.moveToFirst()){
				name = cursor.getString(cursor.getColumnIndex("name"));
				appStatus = cursor.getInt(cursor.getColumnIndex("status"));
				LogUtil.debug("notification_test", "status:" + appStatus);
			}
			if(!cursor.isClosed()){
				cursor.close();
			}
		}

		Context appContext = TelravioApplication.getAppInstance();
		String msg = null;
		if(appStatus == 1) {
			msg = appContext.getString(result ? R.string.notification_slientinstall_progress_installed  :  R.string.notification_slientinstall_progress_install_failed);
            LogUtil.debug("notification_test", "appStatu is MobileApp.STATUS_INSTALLED");
		}else if(appStatus == 2) {
			msg = appContext.getString(result ? R.string.appdetails_auto_update_app_success : R.string.appdetails_auto_update_app_fail);
            LogUtil.debug("notification_test", "appStatus is MobileApp.STATUS_UPDATE");
		}else{
		    LogUtil.debug("notification_test", "appStatus is unknown");
        }

		if(msg != null) {
			NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

			String title = appContext.getString(R.string.appdetails_auto_update_app);

			// Fills the app name into the chosen string; String.format ignores the argument when
			// the string has no format specifier.
			msg = String.format(msg, name);
			Notification notification = new NotificationCompat.Builder(appContext, "TELRAVIO_NOTIFICATION_CHANNEL_ID")
					.setContentTitle(title)
					.setContentText(msg)
					.setSmallIcon(R.drawable.ic_notification_icon)
					.setPriority(Notification.PRIORITY_DEFAULT)
					.setTicker(msg).build();
			// On Android 8.0 and later a notification needs an existing channel; creating a
			// channel whose ID already exists only updates its name and description, so repeating
			// this on each broadcast keeps one channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(
						"TELRAVIO_NOTIFICATION_CHANNEL_ID",
						appContext.getString(R.string.notification_channel),
						NotificationManager.IMPORTANCE_DEFAULT
				);
				notificationChannel.setDescription(appContext.getString(R.string.notification_channel));
				notificationManager.createNotificationChannel(notificationChannel);
			}

			// Because the ID is fixed, each new result replaces the previous notification instead
			// of adding another.
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
}

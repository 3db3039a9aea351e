/*
 * Behavior 9 that shows a message notification in an alert dialog over the current activity. A
 * notification can arrive through the intent that created the activity, a later onNewIntent, or a
 * local broadcast received while the activity is resumed. showDialog takes a MessageNotification
 * from the NOTIFICATION extra and builds the dialog only if shouldShowDialog allows it for the
 * device type and screen. onPause and onResume hide and restore a dialog the user has not yet
 * closed.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.AdminAppLockActivity;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;
import com.telravio.directcontrol.notification.MessageNotification;
import com.telravio.directcontrol.notification.NotificationItem;
import com.telravio.directcontrol.utilities.AppUtils;

public class MessageNotificationBehaviorHandler extends DefaultActivityProxy
		implements ActivityBehaviorHandler {
	private static final String TAG = "MessageNotificationBehaviorHandler";
	private static final String MESSAGE_KEY = "Message";

    /**
     * Set in onCreate; showDialog and shouldShowDialog both need it, so onCreate must come first.
     */
    private Activity mActivity; 
    /**
     * Most recently built dialog; it is kept while hidden by onPause so that onResume can show it
     * again.
     */
    private AlertDialog mDialog;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.debug(TAG, "onReceive");
			showDialog(intent);
		}};
		
	@Override
	public ActivityProxy getActivityProxy() {
		return this;
	}

	@Override
	public BehaviorHandler provide() {
		return new MessageNotificationBehaviorHandler();
	}

	@Override
	public int getBehaviorId() {
		return 9;
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		// The creating intent may already carry a notification.
		showDialog(activity.getIntent());
	}

	@Override
	public void onResume(Activity activity) {
		LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, new IntentFilter("com.telravio.directcontrol.pushnotification.messagenotification"));
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
	}
	
	@Override
	public void onPause(Activity activity) {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
		if (mDialog != null) {
			// Example: a dialog still showing at pause is dismissed but kept, so onResume shows it
			// again; one closed with OK is no longer showing, so it is dropped and not restored.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			} else {
				mDialog = null;
			}
		}
	}
	
	@Override
    public void onNewIntent(Activity activity, Intent intent) {
		showDialog(intent);
	}
	
	private void showDialog(Intent intent) {
		if (intent == null) {
			return;
		}
		
		if(!shouldShowDialog()) {
			return;
		}
		
		// Any other NotificationItem type, or a missing extra, is ignored without a log.
		NotificationItem notificationItem = intent.getParcelableExtra("NOTIFICATION");
		if(notificationItem instanceof MessageNotification) {
			String message = notificationItem.getMessage();
			if(message != null) {
				String title = mActivity.
						getString(R.string.message_notification_title);
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				// Replaces the reference to any earlier dialog.
				mDialog = dialog.create();
				mDialog.show();
			}
			else {
				LogUtil.error(TAG, "cannot get the message content");
			}
		}
	}
	
	/**
	 * Example: on a tablet, MainDrawerActivity shows nothing while the app or device is locked,
	 * AppLockActivity shows nothing while the device is locked, and other screens always show the
	 * dialog; on a phone only AdminAppLockActivity shows it.
	 */
	private boolean shouldShowDialog() {
		boolean shouldShow = true;
		if(AppUtils.isTablet(mActivity)) {
			if(mActivity instanceof MainDrawerActivity) {
				// For main page, if ADMIN lock or AUTHENTICATION lock is enabled, don't allow dialog to pop up.
				if(AppUtils.isAppLocked() || AppUtils.isDeviceLocked()) {
				    LogUtil.debug(TAG, "Don't show it as locked");
					shouldShow = false;
				}
			} else if(mActivity instanceof AppLockActivity) {
				// On tablet app lock mode, if admin lock is not enabled, allow dialog to pop up.
				if(AppUtils.isDeviceLocked()) {
				    LogUtil.debug(TAG, "Don't show it as admin locked");
					shouldShow = false;
				}
			}
		} else {
			if (!(mActivity instanceof AdminAppLockActivity)) {
				shouldShow = false;
			}
		}
		return shouldShow;
	}
}

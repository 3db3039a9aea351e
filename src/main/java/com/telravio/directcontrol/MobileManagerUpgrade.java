/*
 * Decides whether this app's installed version code is below the minimum or latest version stored
 * in preferences; if it is, it shows a reminder dialog and keeps a daily repeating broadcast alarm
 * alive. checkMMOnResume limits checks to one a day using PREF_MM_LAST_REMIND_TIME, then hands off
 * to checkMMUpgrade. checkMMUpgrade classifies the version with checkMMNewVersion, shows
 * remindUserUpdateMM, starts the alarm if it is absent, and cancels it once the app is up to date.
 * A callback set through setCallback runs at most once, then is cleared.
 */
package com.telravio.directcontrol;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.appstore.AppsManager;

public class MobileManagerUpgrade {
	private static final String TAG = "MMAndAgentUpgrade";
	private Context mContext;
	private Callback mCallback;
	/**
	 * Action of the reminder alarm's broadcast; the schedule, cancel and lookup methods all build
	 * the same intent with request code 0, so they refer to one PendingIntent.
	 */
	public static final String ACTION_MM_UPGRADE = "com.telravio.directcontrol.ACTION_MM_UPGRADE";
	
	public static final int MM_VERSION_LATEST = 0;
	public static final int MM_VERSION_LESS_MINIMUM = 1;
	public static final int MM_VERSION_LESS_LATEST = 2;

	public MobileManagerUpgrade() {
		 // Takes the application context from the app singleton; the dialog's positive button
		 // passes this field to AppsManager, so it must still be set when that button is pressed.
		 mContext = TelravioApplication.getAppInstance().getApplicationContext();
	}
	
	/**
	 * Reads versionCode of this app's own package and returns 0 if the lookup throws, which
	 * checkMMNewVersion then compares like any other version.
	 */
	private int getMMVersionCode() {
		LogUtil.debug(TAG, "getMMVersionCode-->Begin");
        int currentVer = 0;
    	try {
    		final String packagename = mContext.getPackageName();
    		final PackageInfo pi = mContext.getPackageManager().getPackageInfo(packagename, 0);
        	LogUtil.debug(TAG, "pi.versionCode = " + pi.versionCode);
			currentVer = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
			LogUtil.debug(TAG, "getMMVersionCode failed.");
	    	LogUtil.debug(TAG, "getMMVersionCode-->End");
        }
    	return currentVer;
	}
	
	/**
	 * Both preference strings become ints, falling back to 0 when missing or unparsable, and are
	 * compared with the running version code. Example: min 5, latest 8 and current 6 give
	 * MM_VERSION_LESS_LATEST; current 4 gives MM_VERSION_LESS_MINIMUM; current 8 or more gives
	 * MM_VERSION_LATEST.
	 */
	public int checkMMNewVersion() {
		LogUtil.debug(TAG, "checkMMNewVersion-->Begin");
		final String defaultValue = "0";
		final String strMinVersion = TelravioPreferenceUtils.getString("AppMinVersion", defaultValue);
		final String strLatestVersion = TelravioPreferenceUtils.getString("AppLatestVersion", defaultValue);
		LogUtil.debug(TAG, "minVersion=" + strMinVersion + ", maxVersion=" + strLatestVersion);
		
		int minVersion = 0;
		try {
			minVersion = Integer.valueOf(strMinVersion);
		} catch (NumberFormatException e) {
			LogUtil.error(TAG, "parse minimum version: " + strMinVersion + " failed with: " + e);
		}
		int latestVersion = 0;
		try {
			latestVersion = Integer.valueOf(strLatestVersion);	
		} catch (NumberFormatException e) {
			LogUtil.error(TAG, "parse latest version: " + strLatestVersion + " failed with: " + e);
		}
		
		final int currentVer = getMMVersionCode();

		LogUtil.debug(TAG, "minVersion: " + minVersion + " latestVersion: " + latestVersion + " currentVer: " + currentVer);

		int result;
		// With both preferences absent, min and latest are 0, so any version code of 0 or more
		// ends as MM_VERSION_LATEST.
		if (currentVer < minVersion) {
			LogUtil.debug(TAG, "the client version is older than the cloud minimum version");
			result = MM_VERSION_LESS_MINIMUM;
		} else if (currentVer >= minVersion && currentVer < latestVersion) {
			LogUtil.debug(TAG, "the client version is older than the cloud latest version");
			result = MM_VERSION_LESS_LATEST;
		} else {
			LogUtil.debug(TAG, "the client has the latest version");
			result = MM_VERSION_LATEST;
		}
		return result;
	}
	
	/**
	 * Builds the reminder dialog from the dont_show_again layout, running checkMMNewVersion again
	 * only to choose between the minimum and new-version message.
	 */
	private void remindUserUpdateMM(Activity parent) {
		LogUtil.debug(TAG, "remindUserUpdateMM-->Begin");
		AlertDialog.Builder updateBuilder = new AlertDialog.Builder(parent);
		final String message;
		if (checkMMNewVersion() == MM_VERSION_LESS_MINIMUM) {
			message = parent.getString(R.string.mm_less_than_minimum_version);
		} else {
			message = parent.getString(R.string.mm_have_new_version);
		}
		LogUtil.debug(TAG, "message=" + message);
		
		// Back and outside taps can't dismiss the dialog, so one of the two buttons always closes
		// it.
		updateBuilder.setCancelable(false);
		final LayoutInflater inflater = parent.getLayoutInflater();
		final View layout = inflater.inflate(R.layout.dont_show_again, null);
		final TextView titleTextView = (TextView) layout.findViewById(R.id.title);
		final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.checkBox);
		final TextView messageTextView = (TextView) layout.findViewById(R.id.message);
		titleTextView.setText(parent.getString(R.string.mm_upgrade_title, parent.getString(R.string.product_name)));
		messageTextView.setText(message);
		// Stores the inverse of the box state: ticking it writes false to
		// PREF_REMIND_USER_UPGRADE_MM, so checkMMUpgrade stops showing the dialog; unticking
		// writes true again.
		checkbox.setOnClickListener(v -> {
			boolean remind = checkbox.isChecked();
			remind = (remind == true) ? false : true;
			LogUtil.debug(TAG, "remind=" + remind);
			TelravioPreferenceUtils.putBoolean("PREF_REMIND_USER_UPGRADE_MM", remind);
		});
		updateBuilder.setView(layout);
		// When the dialog was shown, checkMMUpgrade returned without running the callback, so
		// cancel runs it here and nulls it so it fires once.
		updateBuilder.setNegativeButton(parent.getString(android.R.string.cancel), (dialog, id) -> {
			if (mCallback != null) {
				mCallback.callback();
				mCallback = null;
			}
			mContext = null;
		});
		// Opens the store page for this package through AppsManager; this button does not run the
		// callback.
		updateBuilder.setPositiveButton(parent.getString(R.string.mm_upgrade), (dialog, id) -> {
			AppsManager.redirectToGooglePlay(mContext, mContext.getPackageName());
			mContext = null;
		});
		updateBuilder.create().show();
		LogUtil.debug(TAG, "remindUserUpdateMM-->End");
	}

	
	public static interface Callback {
		void callback();
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	//check for an upgrade on resume, at most once a day
	public void checkMMOnResume(Activity parent) {
		LogUtil.debug(TAG, "checkMMOnResume--->Begin");
		// The default of 0 makes the first interval equal to the current epoch time, far over a
		// day, so the first resume always checks. Example: last reminder 10:00 yesterday and now
		// 09:00 gives 23 hours, under INTERVAL_DAY (86,400,000 ms), so no check.
		final long lastRemindTime = TelravioPreferenceUtils.getLong("PREF_MM_LAST_REMIND_TIME", 0);

		long interval = System.currentTimeMillis() - lastRemindTime;
		
		LogUtil.debug(TAG, "MobileManager : interval=" +  interval + " lastRemindTime=" + lastRemindTime + "AlarmManager.INTERVAL_DAY="+AlarmManager.INTERVAL_DAY); 
		if (interval >= AlarmManager.INTERVAL_DAY) {
			checkMMUpgrade(parent);
		} else {
			mContext = null;
		}
		LogUtil.debug(TAG, "checkMMOnResume--->end");
	}
	
	/**
	 * The dialog appears only when the version is outdated and the user hasn't opted out, and the
	 * remind time is then reset so checkMMOnResume waits another day; otherwise any pending
	 * callback runs at once.
	 */
	public void checkMMUpgrade(Activity parent) {
		LogUtil.debug(TAG, "checkMMUpgrade-->Begin");
		int result = checkMMNewVersion();
		boolean remindUser = TelravioPreferenceUtils.getBoolean("PREF_REMIND_USER_UPGRADE_MM", true);
		LogUtil.debug(TAG, "result=" + result + " remindUser=" + remindUser);
		if (result != MM_VERSION_LATEST && remindUser) {
			remindUserUpdateMM(parent);
			//Start the alarm to remind user upgrade
			if (!remindUserUpgradeAlarmStarted(parent)) {
				LogUtil.debug(TAG, "ready to start an alarm for remind user upgrade MM");
				scheduleRemindUserUpgrade(parent);
			}
			//reset last remind time
			TelravioPreferenceUtils.putLong("PREF_MM_LAST_REMIND_TIME", System.currentTimeMillis());
		} else {
			//cancel alarm if it is started.
			if (result == MM_VERSION_LATEST) {
				// Only the up-to-date case cancels the alarm; an outdated version with reminders
				// turned off leaves a running alarm in place.
				cancleScheduleRemindUserUpgrade(parent);
				mContext = null;
				LogUtil.debug(TAG, "cancel schedule remind alarm");
			}
			
			//notify the caller that the check is done
			if (mCallback != null) {
				mCallback.callback();
				mCallback = null;
			}
		}
		
		LogUtil.debug(TAG, "checkMMUpgrade-->End");
	}
	
	/*************************Alarm Methods for Remind User Upgrade***************************************************/
	private static void scheduleRemindUserUpgrade(Context context) {
		LogUtil.debug(TAG, "scheduleRemindUserUpgrade-->Begin");
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
		Intent in = new Intent(ACTION_MM_UPGRADE);
		// FLAG_CANCEL_CURRENT drops any matching PendingIntent and creates a new one for this
		// alarm.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, in,  PendingIntent.FLAG_CANCEL_CURRENT);
		// First fire is one day from now, then about daily; RTC does not wake a sleeping device,
		// and the inexact repeat lets the system shift delivery.
		long triggertime = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY;
	
		// Schedule the alarm!
		alarm.setInexactRepeating(AlarmManager.RTC, triggertime, AlarmManager.INTERVAL_DAY, pending);
		LogUtil.debug(TAG, "start an alarm for remind user update mm");
		LogUtil.debug(TAG, "scheduleRemindUserUpgrade-->end");
	}

	public static void cancleScheduleRemindUserUpgrade(Context context) {
		LogUtil.debug(TAG, "cancleScheduleRemindUserUpgrade-->Begin");
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent in = new Intent(ACTION_MM_UPGRADE);
		// Flag 0 returns the existing matching PendingIntent or creates one, so alarm.cancel
		// matches the alarm by action and request code 0 either way.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, in, 0);
		alarm.cancel(pending);
		// Cancelling the PendingIntent too makes remindUserUpgradeAlarmStarted's FLAG_NO_CREATE
		// lookup return null again.
		pending.cancel();
		LogUtil.debug(TAG, "cancleScheduleRemindUserUpgrade-->End");
	}
	
	/**
	 * Reports whether the reminder PendingIntent exists, not whether AlarmManager still holds an
	 * alarm; FLAG_NO_CREATE returns null rather than creating one.
	 */
	public static boolean remindUserUpgradeAlarmStarted(Context context) {
		boolean ret = false;
		LogUtil.debug(TAG, "remindUserUpgradeAlarmStarted-->Begin");
		Intent in = new Intent(ACTION_MM_UPGRADE);
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, in,  PendingIntent.FLAG_NO_CREATE);
		if (pending == null) {
			LogUtil.debug(TAG, "MM alarm not exist");
		} else {
			LogUtil.debug(TAG, "MM alarm is already started");
			ret = true;
		}
		
		return ret;
	}
	
}

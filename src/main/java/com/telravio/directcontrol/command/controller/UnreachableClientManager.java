/*
 * Enforces the client restriction policy that disables a client after it has been unreachable for
 * too long. handleUnreachableClientPolicy takes a start time from two stored preferences and reads
 * the flag, day count and action from the policy JSON. calculateTriggerTime then chooses between
 * acting now, warning the user with a notification and checking again, or checking three days
 * before the deadline. Checks are scheduled as an alarm that fires UnreachableClientReceiver,
 * which calls back into handleUnreachableClientPolicy, so each check schedules the next one until
 * the action runs or cancelUnreachableAlarm stops the chain.
 */
package com.telravio.directcontrol.command.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.UnenrollUtil;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.command.Policy.ClientPolicySet;
import com.telravio.directcontrol.command.payload.ClientRestriction;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONObject;

/**
 * Applies the "disable unreachable client" client restriction policy.
 *
 */


public class UnreachableClientManager {
	private static final String TAG = "UnreachableClientManager";
	private ClientPolicySet mPolicySet;
	private Context mContext;
	private AlarmManager mAlarmManager;
	
	public UnreachableClientManager(ClientPolicySet policySet) {
		mPolicySet = policySet;
		mContext = TelravioApplication.getAppInstance();
		mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	}	
	
	public void handleUnreachableClientPolicy() {
		long failedContactCloudTime = TelravioPreferenceUtils.getLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0);
		long shutDownTime = TelravioPreferenceUtils.getLong("PREF_SHUT_DOWN_TIME", 0);
		long failedTime;
		// When both times are set, the earlier one counts. When only one is set, max picks it
		// because the unset one reads as 0: for example 500 and 0 give 500.
		if(failedContactCloudTime > 0 && shutDownTime > 0) {
			failedTime = Math.min(failedContactCloudTime, shutDownTime);
		} else {
			failedTime = Math.max(failedContactCloudTime, shutDownTime);
		}
		LogUtil.info(TAG,"failedContactCloudTime: "+failedContactCloudTime + " shutDownTime : "+shutDownTime);
		if(failedTime > 0 ) {
			boolean shouldDisableClient = shouldDisableUnreachableClient();
			int days = getDaysUtilDisableAction();
			final ClientRestriction.UnreachableAction disableAction = getUnreachableAction();
			LogUtil.info(TAG,"shouldDisableClient: "+shouldDisableClient + " disableAction: "+disableAction + " days: "+days);
			// The day count defaults to -1 when the key is missing, and 0 also disables
			// scheduling, so only a positive count with a known action proceeds.
			if(shouldDisableClient && days > 0 && disableAction != null) {
				long trigger = calculateTriggerTime(failedTime, disableAction,days);
				// calculateTriggerTime returns 0 when the deadline has already passed.
				if(trigger <= 0) {
					//already timeout
					doDisableAction(disableAction);
				} else {
					startUnreachableAlarm(trigger);
				}
			}
		}
	}
	
	public void cancelUnreachableAlarm() {
		LogUtil.info(TAG,"cancelUnreachableAlarm");
		PendingIntent pi = getPendingIntent();
		mAlarmManager.cancel(pi);
	}
	
	private void startUnreachableAlarm(long triggerTime) {
		LogUtil.info(TAG,"startUnreachableAlarm "+triggerTime);
		PendingIntent pi = getPendingIntent();
		// The same component and request code 0 always give a matching PendingIntent, so
		// cancelling first leaves at most one pending check.
		mAlarmManager.cancel(pi);
		if(triggerTime > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// RTC uses wall-clock time, which matches the millisecond times stored in
				// preferences, and setAndAllowWhileIdle lets the alarm fire during Doze on API 23
				// and above.
				mAlarmManager.setAndAllowWhileIdle(AlarmManager.RTC, triggerTime, pi);
			} else {
				mAlarmManager.set(AlarmManager.RTC, triggerTime, pi);
			}
		}
	}
	
	private PendingIntent getPendingIntent() {
		// The intent has no action, so the receiver treats it as a request to re-evaluate the
		// policy rather than as a cancel.
		Intent intent = new Intent(mContext, UnreachableClientReceiver.class);
		return PendingIntent.getBroadcast(mContext , 0, intent, 0);
	}
	
	private long calculateTriggerTime(long failedTime,final ClientRestriction.UnreachableAction action,int days) {
		final long currentTime = System.currentTimeMillis();
		long triggerTime = 0;
		// Worked example: failure at time T with days = 10 gives a deadline of T+10d. If now is
		// T+2d, then timeLeft is 8 days, which is more than 3, so the next check is set for T+7d.
		// From then on, each check shows a notification and re-checks a day later until under one
		// day remains.
		long expiredTime = failedTime + TimeUnit.DAYS.toMillis(days);
		long timeLeft = expiredTime - currentTime;
		if(timeLeft > 0) {
			// toDays truncates, so 2.5 days left gives 2, and the notification shows 3 so that the
			// partial day counts.
			long daysLeft = TimeUnit.MILLISECONDS.toDays(timeLeft);
			LogUtil.info(TAG,"daysLeft: "+daysLeft);
			if(daysLeft > 3) {
				triggerTime = expiredTime - TimeUnit.DAYS.toMillis(3);
			} else {
				TelravioNotificationManager.getInstance().showUnreachableClientNotification(action, (int)(daysLeft + 1));
				if(daysLeft >= 1) {
					triggerTime = currentTime + TimeUnit.DAYS.toMillis(1);
				} else {//less than 1 day, just do it after that time
					// This equals expiredTime, so the final alarm fires at the deadline itself.
					triggerTime = currentTime + timeLeft;
				}
			}
		} 
		Date d = new Date(failedTime);
		LogUtil.info(TAG,"Failed Time: "+d.toString());
		d = new Date(expiredTime);
		LogUtil.info(TAG,"expiredTime day:  "+d.toString());
		d = new Date(triggerTime);
		LogUtil.info(TAG,"triggerTime day:  "+d.toString());
		return triggerTime;
	}
	
	/**
	 * Values other than adminLock and unenroll do nothing. The unenroll call is queued on a
	 * background thread through ThreadModule rather than run on the caller's thread.
	 */
	private void doDisableAction(final ClientRestriction.UnreachableAction action) {
		LogUtil.info(TAG,"Time is up Do action: "+action);
		switch(action) {
		case adminLock:
			AppUtils.handleAdminAppLock(3);
			break;
		case unenroll:
			ThreadModule.getInstance().enqueueTask(new Runnable() {
				@RunOnBackgroundThread
				@Override
				public void run() {
					LogUtil.info(TAG, action +" the user as client is unreachable");
					UnenrollUtil.unenroll(true);
				}
			});
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null when the policy map is missing, the policy is absent, or its value is not a
	 * JSONObject. The three getters below each repeat this lookup.
	 */
	private JSONObject getDisableUnreachableClientPolicy() {
		JSONObject json = null;
		Map<String, ClientPolicy> policyMap = mPolicySet.getPolicyMap();
		if(policyMap != null) {
			String uuid = ClientPolicy.generateUUID("com.telravio.client.restrictions", 
					"com.telravio.client.restrictions.payload", "DisableUnreachableClient");
			ClientPolicy policy = policyMap.get(uuid);
			if(policy != null) {
				Object obj = policy.getValue();
				if(obj instanceof JSONObject) {
					json = (JSONObject)obj;
				}
			}
		}
		return json;
	}
	
	private boolean shouldDisableUnreachableClient() {
		boolean shouldDisable = false;
		JSONObject policyValue = getDisableUnreachableClientPolicy();
		if(policyValue != null) {
			shouldDisable = policyValue.optBoolean("DisableUnreachableClient", false);
		}
		LogUtil.info(TAG,"shouldDisableUnreachableClient: "+shouldDisable);
		return shouldDisable;
	}
	
	private ClientRestriction.UnreachableAction getUnreachableAction() {
		ClientRestriction.UnreachableAction action = null;
		JSONObject policyValue = getDisableUnreachableClientPolicy();
		if(policyValue != null) {
			// EnumUtils.getEnum returns null for a missing or unrecognised name, which makes
			// handleUnreachableClientPolicy skip all scheduling.
			String actionValue = policyValue.optString("DisableAction",null);
			action = EnumUtils.getEnum(ClientRestriction.UnreachableAction.class, actionValue);
		}
		LogUtil.info(TAG,"getUnreachableAction: "+action);
		return action;
	}
	
	private int getDaysUtilDisableAction() {
		int days = -1;
		JSONObject policyValue = getDisableUnreachableClientPolicy();
		if(policyValue != null) {
			days = policyValue.optInt("DaysUntilDisableAction", -1);
		}
		LogUtil.info(TAG,"getDaysUtilDisableAction: "+days);
		return days;
	}
}

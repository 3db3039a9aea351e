/*
 * Handles two broadcast actions. The autolock alarm records the current time as the last app lock
 * time in preferences. The account-change broadcast, only in AfW mode, is passed to
 * GenericBackgroundService as a wakeful job so the work runs off the receiver thread. Null intents
 * and any other action are ignored.
 */
package com.telravio.directcontrol.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.AbstractStateAwareIntentService;

import org.apache.commons.lang3.StringUtils;

public class GenericAlarmReceiver extends BroadcastReceiver
 {

	// default alarm types we use
	private static final String APP_AUTOLOCK_TIMEOUT = "app_autolock_alarm";

	private static final String TAG = "GenericAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.debug(TAG, "onReceive called");
		
		if (intent != null) {
			// try to get the action
			final String action = intent.getAction();
			LogUtil.info(TAG, "action received: " + action);

			// StringUtils.equals accepts a null action, so an intent without one falls through
			// both branches and does nothing.
			if (StringUtils.equals(action, APP_AUTOLOCK_TIMEOUT)) {
				// handle application lock timeout.
				// store the last application lock time to current time.
				TelravioPreferenceUtils.putLong("pref_app_lock_time_in_millis",
						System.currentTimeMillis());
			} else if (StringUtils.equals(action, "android.accounts.LOGIN_ACCOUNTS_CHANGED") && AfwUtils.isInAfwMode(context)) {
				// run in background thread to handle
				Intent serviceIntent = new Intent(context, GenericBackgroundService.class);
				// GenericBackgroundService switches on this exact action string, so it must match
				// the case label there.
				serviceIntent.setAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
				// The job id is looked up in JobIdConstants by the service's simple class name.
				AbstractStateAwareIntentService.startWakefulService(context, GenericBackgroundService.class,
						JobIdConstants.jobIds.get(GenericBackgroundService.class.getSimpleName()).intValue(),
						serviceIntent);
			}
		}
	}
}

/*
 * Saves the current time as PREF_SHUT_DOWN_TIME at shutdown when the client is authenticated;
 * OnBootService resets it to 0 after boot.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.utilities.AppUtils;

public class OnShutDownReceiver extends BroadcastReceiver {
	private static final String TAG = OnShutDownReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {

		LogUtil.info(TAG, "System is shutting down");
		if(AppUtils.isAuthenticated()) {
			LogUtil.debug(TAG, "Save shut down time");
			TelravioPreferenceUtils.putLong("PREF_SHUT_DOWN_TIME", System.currentTimeMillis());
		} else {
			LogUtil.info(TAG, "Device shut down, but client haven't enrolled yet.");
		}
	}
}

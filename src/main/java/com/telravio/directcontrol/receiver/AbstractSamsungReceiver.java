/*
 * Base for broadcast receivers that should act only on Samsung hardware: onReceive checks
 * Build.MANUFACTURER and passes the broadcast to the subclass's onSamsungIntentReceived, or logs a
 * warning and drops it on any other maker.
 */
package com.telravio.directcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSamsungReceiver extends BroadcastReceiver {
	protected final String TAG = this.getClass().getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		if(checkIsSamsungDevice()) {
			onSamsungIntentReceived(context, intent);
		}else {
			LogUtil.warning(TAG,"Received Samsung Intent on non-Samsung device:[" + Build.MANUFACTURER + "]");
		}
	}
	
	public abstract void onSamsungIntentReceived(Context context,Intent intent);
	
	// Check that the hardware is a Samsung device
	protected boolean checkIsSamsungDevice() {
		// The check ignores case, so "Samsung" and "SAMSUNG" both pass, and
		// StringUtils.equalsIgnoreCase returns false rather than throwing if MANUFACTURER is null.
		if(StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "samsung")) {
			return true;
		}else {
			return false;
		}
	}

}

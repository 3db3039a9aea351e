package com.telravio.directcontrol.kiosk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Broadcast receiver for kiosk events.
 * Currently this is receiving
 * 1) The callback signal from samsung agent in response to the kiosk calls;
 * 2) App uplevel call back
 */
public class DirectControlDeviceKioskModeReceiver extends BroadcastReceiver  {

	/**
	 * Copies the action and extras into a new intent and hands it to DeviceKioskService as queued
	 * work.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent startServiceIntent = new Intent();

		String action = intent.getAction();
		// A null action leaves the new intent without one, and the service then drops it.
		if(action != null) {
			startServiceIntent.setAction(action);	
		}
		
		// The explicit component is set only above KitKat (API 19).
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			ComponentName componentName = new ComponentName(context, "com.telravio.directcontrol.kiosk.DeviceKioskService");
			startServiceIntent.setComponent(componentName );
		}
		
		Bundle extras = intent.getExtras();
		if(intent.getExtras() != null) {
			startServiceIntent.putExtras(extras);
		} 
		DeviceKioskService.startWakefulService(context, startServiceIntent);
	}
}

package com.telravio.directcontrol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.knox.KnoxIntentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.agenttoelm.AgentToELMController;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles ACTION_BOOT_COMPLETED. It restores the work-profile callback or the device-owner
 * launch, schedules OnBootService and queues pending Knox policies. The scheduled alarm comes back
 * here and hands OnBootService its work.
 */
public class OnBootReceiver extends BroadcastReceiver {
	private static final String TAG = "OnBootReceiver";
	private static int onbootServiceReqCode = 101;
	private static int waitTimeInSecs = 30;
	private static final String ACTION_START_ONBOOT_SERVICE = "com.telravio.directcontrol.action.START_ONBOOT_SERVICE";

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent != null && StringUtils.equals(intent.getAction(), ACTION_START_ONBOOT_SERVICE)) {
			AbstractWakefulIntentService.startWakefulService(context, OnBootService.class,
					JobIdConstants.jobIds.get(OnBootService.class.getSimpleName()), new Intent(context, OnBootService.class));
			return;
		}
		if(intent == null || !StringUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
			LogUtil.warning(TAG, "OnBootReceiver called with unknown action");
			return;
		}
		
		//reset the screen pin mode status
		TelravioPreferenceUtils.putBoolean("pref_afw_screen_pin_mode_status", false);
		// A missing status reads as an empty string, so neither branch runs before enrolment.
		String appStatus = TelravioPreferenceUtils.getString("STATUS", "");
		if (appStatus.equals("LOGGED IN SETTINGS")) {
			AfwManager.getInstance().registerAfwProfileCreationCallBack(context);
		} else if (AfwUtils.isClientDeviceOwner(context)) {
			Intent launchIntent = new Intent(context, Telravio.class);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK is required to start an activity from a receiver's context.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(launchIntent);
		}

		// OnBootService is a JobIntentService, which ignores a plain service start, so the alarm
		// comes back to this receiver to queue its work.
		Intent onbootServiceIntent = new Intent(context, OnBootReceiver.class).setAction(ACTION_START_ONBOOT_SERVICE);

		// A fixed request code of 101 with no flags reuses a matching PendingIntent, so repeated
		// boots replace one alarm rather than adding more.
		PendingIntent pintent = PendingIntent.getBroadcast(context, onbootServiceReqCode, 
														 onbootServiceIntent, 0);
		// Fires 30 × 1000 = 30000 ms after now. RTC_WAKEUP fires even if the device is asleep.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Run the OnBootService after a short wait time.
		alarmManager.set(AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis() + (waitTimeInSecs * 1000), pintent);

		handleKnoxPendingPolicies(context);

		AgentToELMController.getInstance().showUpdateNotificationIfNeeded();
	}

	private void handleKnoxPendingPolicies(Context context){
		// Apply pending policies when the client is authenticated and KLMS is activated.
	    if (AppUtils.isAuthenticated() && KLMSUtil.isKLMSModeActivated()) {
		    LogUtil.info(TAG, "On boot broadcast is received and KLMS is activated, start to apply pending policies.");

		    // Cleared before the policy service starts, so the stored flag reads false when
		    // pending policies are applied after the reboot.
		    TelravioPreferenceUtils.putBoolean("pref_sso_service_setup", false);

		    final Intent knoxService = new Intent(context, KnoxIntentService.class);
		    knoxService.setAction("com.telravio.directcontrol.actions.ACTION_APPLY_PENDING_POLICIES");
			KnoxIntentService.startWakefulService(context, knoxService);
	    }
	}
}

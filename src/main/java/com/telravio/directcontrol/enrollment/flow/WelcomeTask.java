/*
 * Shows the welcome screen during enrollment, using the WelcomePageInfo object that EnrollTask
 * stored in metadata. The task is built with the welcome_enrollment event name. executeWaitTask
 * returns 3 when the screen is skipped, for a profile owner or missing info, or 0 after starting
 * WelcomeActivity.
 */
package com.telravio.directcontrol.enrollment.flow;

import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.workflow.task.AbstractEventTask;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.activity.WelcomeActivity;

import org.json.JSONObject;

public class WelcomeTask extends AbstractEventTask {
	private static final String TAG = WelcomeTask.class.getSimpleName();
	public static final String META_WELCOME_INFO = "meta_welcome_info";
	public static final String EVENT_WELCOME_ENROLLMENT_CLICKED = "welcome_enrollment";

	public WelcomeTask(){
		super(EVENT_WELCOME_ENROLLMENT_CLICKED);
	}

	@Override
	public int executeWaitTask() {
		LogUtil.info(TAG, "WelcomeScreen Task.");
		TelravioApplication context = TelravioApplication.getAppInstance();
		//for work profile mode, no need to show welcome screen
		if (AfwUtils.isClientProfileOwner(context)) {
			LogUtil.info(TAG, "Skip welcome screen as it's in profile owner");
			return 3;
		}

		Object obj = getMetaData(META_WELCOME_INFO);
		// A null entry, which EnrollTask stores when the response has no WelcomePageInfo, also
		// fails this check.
		if (!(obj instanceof JSONObject)) {
			LogUtil.info(TAG, "Skip welcome screen as there is no welcome info");
			return 3;
		}
		JSONObject info = (JSONObject) obj;
		// The icon is removed from the object obtained from metadata before that object is
		// serialized into the intent extra.
		info.remove("Icon");
		Intent i = new Intent(context, WelcomeActivity.class);
		// NEW_TASK is required because the activity is started from the application context rather
		// than from an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("com.telravio.directcontrol.activity.EXTRA_WELCOME_INFO", info.toString());
		context.startActivity(i);
		LogUtil.info(TAG, "Prompt welcome screen");
		return 0;
	}
}

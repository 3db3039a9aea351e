/*
 * Workflow step for EVENT_ACTIVATE_DA that opens SamsungAgentActivity in a new task, or skips when
 * MDM is disabled or the enrollment is AFW.
 */
package com.telravio.directcontrol.enrollment.flow;

import android.content.Intent;

import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.android.workflow.task.AbstractEventTask;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentActivity;
import com.telravio.directcontrol.enrollment.AuthenticationService;

public class ActivateDATask extends AbstractEventTask {
	
	public ActivateDATask() {
		super(AuthenticationService.EVENT_ACTIVATE_DA);
	}
	
	@Override
	public int executeWaitTask() {
		// Returns 0 once the activity is launched and 3 when skipped, the same skip value
		// ActivateELMTask returns.
		int ret = 0;
		TelravioApplication context = TelravioApplication.getAppInstance();
		if (!MDMUtils.isMDMEnabled() || AfwUtils.isAFWEnrollment(context)) {
			ret = 3;
		} else { // launch SamsungAgentActivity
			Intent intent = new Intent(context, SamsungAgentActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context, not from an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return ret;
	}
}

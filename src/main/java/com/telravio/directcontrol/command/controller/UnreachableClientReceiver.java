/*
 * Reacts to the alarm that UnreachableClientManager schedules and to a cloud-contact-resumed
 * broadcast, and ignores both unless the client is authenticated. A CONTACT_CLOUD_RESUMED action
 * cancels the pending alarm. Any other action, including the action-less alarm intent,
 * re-evaluates the policy, which may act at once or schedule the next alarm.
 */
package com.telravio.directcontrol.command.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * When the alarm set by unreachable client is due, this receiver
 * is invoked by the system.
 *
 */

public class UnreachableClientReceiver extends BroadcastReceiver {
	private static final String TAG = "UnreachableClientReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!AppUtils.isAuthenticated()) {
			LogUtil.info(TAG,"Client is not enrolled");
			return;
		}
		String action = intent == null ? null :intent.getAction();
		LogUtil.info(TAG,"action: "+action);
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.client.restrictions");
		// Anything other than a ClientRestrictionPolicyController, null included, drops the
		// broadcast silently.
		if(controller instanceof ClientRestrictionPolicyController) {
			UnreachableClientManager mgr = ((ClientRestrictionPolicyController)controller).getUnreachableClientManager();
			if(StringUtils.equals(action, "com.telravio.android.action.CONTACT_CLOUD_RESUMED")) {
				mgr.cancelUnreachableAlarm();
			} else {
				mgr.handleUnreachableClientPolicy();
			}
		}
	}
}

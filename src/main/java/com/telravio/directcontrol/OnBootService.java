/*
 * Runs the after-reboot work that OnBootReceiver queues about 30 seconds after boot, and only when
 * STATUS is "LOGGED IN SETTINGS". It fetches policy controllers from the profile controller by
 * payload ID. Where the returned object has the expected class, it re-applies the
 * unreachable-client, SIM PIN and power-off policies. It also checks policy compliance, sends an
 * ONBOOT report, starts continuous location updates and clears the shutdown time that
 * OnShutDownReceiver saved.
 */
package com.telravio.directcontrol;

import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.command.controller.ClientRestrictionPolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.restriction.RestrictionSafePolicyController;
import com.telravio.directcontrol.security.SecuritySafePolicyController;

public class OnBootService extends AbstractWakefulIntentService {	
	private static final String TAG = OnBootService.class.getSimpleName();

	@Override
	protected void doWakefulWork(Intent intent) {
		LogUtil.info(TAG, "Rebooted");
		String status = TelravioPreferenceUtils.getString("STATUS", "");
		
		// Any other status, including the empty default when none was ever stored, skips all boot
		// work.
		if (status.equals("LOGGED IN SETTINGS")) {
			ProfileController profileController = ProfileManager.getProfileController();
			AbstractPolicyController abstractPolicyController = 
					profileController.getPolicyController("com.telravio.client.restrictions");
			// instanceof is false for null, so a missing controller is skipped without an
			// exception.
			if (abstractPolicyController instanceof ClientRestrictionPolicyController) {
				ClientRestrictionPolicyController unreachableClientPolicyController 
						= (ClientRestrictionPolicyController) abstractPolicyController;
				unreachableClientPolicyController.getUnreachableClientManager().handleUnreachableClientPolicy();
			}
			
			if (!PolicyCompliantChecker.checkAllPolicyCompliance()) {
				// just prompt the user for now.
				PolicyCompliantChecker.notifyUserNonCompliance();
			}
			
			AbstractPolicyController abPolicyController = 
					profileController.getPolicyController("com.telravio.mobile.security.safe");
			LogUtil.info(TAG, "get controller for safe security profile: "+ abPolicyController);
			if (abPolicyController != null && abPolicyController instanceof SecuritySafePolicyController) {
				SecuritySafePolicyController securitySafePolicyController 
					= (SecuritySafePolicyController) abPolicyController;
				securitySafePolicyController.reSyncSimPinPolicy();
			}
			
			abPolicyController = 
					profileController.getPolicyController("com.telravio.mobile.restrictions.safe");
			LogUtil.info(TAG, "get controller for safe restriction profile: " + abPolicyController);
			if (abPolicyController != null && abPolicyController instanceof RestrictionSafePolicyController) {
				RestrictionSafePolicyController restrictionSafePolicyController =
						(RestrictionSafePolicyController) abPolicyController;
				restrictionSafePolicyController.reSyncPowerOff();
			}
			
			ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.ONBOOT);
			
			LocationController.getInstance().requestContinuousLocationUpdates();
			//clear shut down time
			TelravioPreferenceUtils.putLong("PREF_SHUT_DOWN_TIME", 0L);
		}
	}
}

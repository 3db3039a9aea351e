/*
 * Finishes a successful enrollment. It drops the in-progress markers, records the logged-in state
 * and session in preferences, and then starts reporting, attestation, profile, location and
 * device-admin work. It always returns 0, which leads to the end node in EnrollmentFlow.
 */
package com.telravio.directcontrol.enrollment.flow;

import android.content.Context;
import android.content.SharedPreferences;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.workflow.task.AbstractTask;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.agenttoelm.AgentToELMController;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.deviceadminservices.ServiceUtil;
import com.telravio.directcontrol.enrollment.EnrollUtils;
import com.telravio.directcontrol.knox.attestation.AttestationUtil;
import com.telravio.directcontrol.otp.OtpManager;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.safetynet.SafetyNetHelper;
import com.telravio.directcontrol.umc.UMCUtils;

public class PostEnrollmentTask extends AbstractTask {
	private static final String TAG = "PostEnrollmentTask";

	@Override
	public int executeTask() {
		// Removes the PROCESSING status that EnrollTask put in Intermediate; the preference
		// written below under the same key is separate storage.
		Intermediate.removeIntermediateObject("STATUS");
		Context context = TelravioApplication.getAppInstance();
		UMCUtils.notifyEnrolled(context, true, "");
		SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
		editor.putString("STATUS", "LOGGED IN SETTINGS");
		editor.putBoolean("ENROLLMENTFLOW", true);
		// The session id is the current wall-clock time in milliseconds. commit writes all five
		// values synchronously before any of the work below starts.
		editor.putLong("MCM_ENROLLMENT_SESSION_ID", System.currentTimeMillis());
		editor.putString("LI_USERNAME", ADevice.getInstance(context).username);
		editor.commit();
		Intermediate.removeIntermediateObject("ESMESSAGE");
		EnrollUtils.updateEnrollmentMsg(null);
		// The remaining calls only start follow-up work, and none of their results affect the
		// returned status.
		DBAdapter.setDefaultConfigValues(context);
		ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.ENROLLMENT);
		AttestationUtil.startAttestation();
		OtpManager.getInstance().getProfileListForDevice();
		AgentToELMController.getInstance().uninstallAgent();
		LocationController.getInstance().requestContinuousLocationUpdates();

		new SafetyNetHelper(context).runSafetyNetChecking();

		ProfileManager.getProfileController().init();

		//start device admin foreground service
		ServiceUtil.validateAndStartDeviceAdminForegroundService(context);
		return 0;
	}
}

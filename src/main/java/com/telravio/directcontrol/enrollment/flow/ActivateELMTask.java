/*
 * Workflow step for EVENT_ACTIVATE_ELM that activates a Samsung ELM license taken from the
 * enrollment login result. It skips when MDM is off or ELM is unsupported, stores the license
 * checksum, and activates the key only if no license is active yet.
 */
package com.telravio.directcontrol.enrollment.flow;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.android.workflow.task.AbstractEventTask;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.enrollment.AuthenticationService;
import com.telravio.directcontrol.enrollment.EnrollUtils;
import com.telravio.directcontrol.samsung.ELMUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateELMTask extends AbstractEventTask {
	private static final String TAG = "ActivateELMTask";
	
	public ActivateELMTask() {
		super(AuthenticationService.EVENT_ACTIVATE_ELM);
	}
	
	@Override
	public int executeWaitTask() {
		// Return codes: 3 for every skip, including an already active license, since ret is never
		// changed on that path; 0 when activation succeeds; 1 when it fails or the response lacks
		// a key.
		int ret = 3;
		TelravioApplication context = TelravioApplication.getAppInstance();
		if (!MDMUtils.isMDMEnabled()) {
			LogUtil.info(TAG, "Skip as MDM is not enabled.");
			ret = 3;
		} else if (!ELMUtils.isELMSupported(context)) {
			LogUtil.info(TAG, "Skip as the device is not support ELM.");
			ret = 3;
		} else {
			// A missing ELMLicenseKey or ELMLicenseChecksum throws JSONException and returns 1.
			JSONObject enrollmentResponse = (JSONObject) getMetaData("meta_login_result");
			try {
				String licenseKey = enrollmentResponse.getString("ELMLicenseKey");
				String checkSum = enrollmentResponse.getString("ELMLicenseChecksum");
				
				LogUtil.info(TAG, "ELM checksum obtained: " + checkSum);
				// The checksum is saved before the activation check, so it is stored even when the
				// license is already active.
				TelravioPreferenceUtils.putString("ELM_LICENSE_CHECKSUM", checkSum);
				
				if (ELMUtils.isELMLicenseActivated()) { // already activated, just return
					LogUtil.info(TAG, "Skip as ELM License already activated.");
				} else {
					ELMUtils.setELMKey(licenseKey);
					EnrollUtils.updateEnrollmentMsg(context.getString(R.string.elm_activation_progress_msg));
					if(ELMUtils.activateLicense(context)) {
						ret = 0;
					} else {
						LogUtil.info(TAG, "ELM license activate failed.");
						// Same key as EnrollFailedTask.META_MSG_BODY, which that task publishes as
						// the error body.
						setMetaData("meta_msg_body", context.getString(R.string.elm_activation_failed));
						ret = 1;
					}
				}
			} catch (JSONException e) {
				LogUtil.error(TAG, "executeTask", e);
				ret = 1;
			}
		}
		return ret;
	}
}

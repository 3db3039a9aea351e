/*
 * Publishes enrollment and unenrollment progress: a non-null message is logged and stored as the
 * ESMESSAGE intermediate object. A local broadcast, ACTION_ENROLLMENT_UPDATE or
 * ACTION_UNENROLLMENT, then tells in-process receivers to refresh.
 */
package com.telravio.directcontrol.enrollment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Intermediate;

public final class EnrollUtils {
	private static final String TAG = "EnrollUtils";

	public static void updateEnrollmentMsg(String message) {
		// A null message still sends the broadcast but leaves ESMESSAGE unchanged.
		if (message != null) {
			LogUtil.info(TAG, "Update enrollment msg: " + message);
			Intermediate.setIntermediateObject("ESMESSAGE", message);
		}
		Context context = TelravioApplication.getAppInstance();

		Intent intent = new Intent("ACTION_ENROLLMENT_UPDATE");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void updateUnenrollmentMsg(String message) {
		// EnrollFailedTask calls this with null at the end of its rollback, so only the broadcast
		// goes out.
		if (message != null) {
			LogUtil.info(TAG, "Update unenrollment msg: " + message);
			Intermediate.setIntermediateObject("ESMESSAGE", message);
		}

		Context context = TelravioApplication.getAppInstance();
		Intent intent = new Intent("ACTION_UNENROLLMENT");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}

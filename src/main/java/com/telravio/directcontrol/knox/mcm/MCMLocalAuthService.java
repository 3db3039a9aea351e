package com.telravio.directcontrol.knox.mcm;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;

/**
 * Handles generation of MCM Local Auth
 */
public class MCMLocalAuthService extends CommonIntentService {

	private static final String TAG = MCMLocalAuthService.class.getSimpleName();

	/**
	 * Method to call MCMLocalAuthService and generate work details
	 * @param context Context
	 * @param work Intent
	 */
	public static void startWakefulService(@NonNull Context context, @NonNull Intent work){
		LogUtil.debug(TAG, "starting service");
		// Needs a job id entry keyed by this class's simple name.
		int jobId = JobIdConstants.jobIds.get(TAG);
		enqueueWork(context, MCMLocalAuthService.class, jobId, work);
	}

	/**
	 * Method to implement work details for generating MCM Local Auth
	 * @param intent Intent
	 */
	@Override
	protected void onHandleWork(Intent intent) {
	    LogUtil.debug(TAG, "Start MCMLocalAuthService");
	    // Blocks this work thread for up to TIMEOUT while the auth service binds. The intent's
	    // contents are not used.
	    MCMLocalAuthGenerator.getInstance().pushMCMData(MCMLocalAuthService.this);

	    LogUtil.debug(TAG, "End MCMLocalAuthService");
	}
}

/*
 * Starts unenrollment by launching MdmRetrieveService as a wakeful job with the unenrollment extra
 * set. It returns 0 at once, so the service's outcome is not reflected in the workflow status.
 */
package com.telravio.directcontrol.enrollment.flow;

import android.content.Context;
import android.content.Intent;

import com.telravio.android.JobIdConstants;
import com.telravio.android.workflow.task.AbstractTask;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.MdmRetrieveService;

public class UnenrollTask extends AbstractTask {
	@Override
	public int executeTask() {
		Context context = TelravioApplication.getAppInstance();
		Intent intent = new Intent(context, MdmRetrieveService.class);
		intent.putExtra("unenrollment", true);
		// The job id is looked up in JobIdConstants by the service's simple class name.
		AbstractWakefulIntentService.startWakefulService(
				context,
				MdmRetrieveService.class,
				JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()),
				intent
		);
		return 0;
	}
}

/*
 * Runs enrollment, unenrollment and light unenrollment as named workflows on the shared
 * WorkflowEngine, inside a wakeful intent service. The static starters put an int type into an
 * Intent, plus a JSON auth string for enrollment, and start the service. doWakefulWork reads the
 * type back and picks the workflow. A listener registered in onCreate counts the workflows the
 * engine reports as started, ended or cancelled, and stops the service once that count returns to
 * zero.
 */
package com.telravio.directcontrol.enrollment;

import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.workflow.Node;
import com.telravio.android.workflow.WorkflowEngine;
import com.telravio.android.workflow.listener.WorkflowListener;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Clean;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationService extends AbstractWakefulIntentService {
	public static final String EVENT_ACTIVATE_ELM = "activate-elm";
	public static final String EVENT_ACTIVATE_DA = "activate-da";
	private static final String ENROLLMENT_TYPE = "enrollment-type";
	private static final String TAG = "AuthenticationService";
	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_ENROLL = 1;
	private static final int TYPE_UNENROLL = 2;
	private static final int TYPE_LIGHT_UNENROLL = 3;
	/**
	 * Number of workflows reported started and not yet ended or cancelled; it is read and written
	 * only under mCountLock.
	 */
	private Integer mCount = 0;
	/**
	 * A separate lock is needed because mCount++ on an Integer swaps in a new boxed object, so
	 * synchronizing on mCount itself would not guard it.
	 */
	private final Object mCountLock = new Object();
	private WorkflowListener mListener = new WorkflowListener() {
		@Override
		public void onWorkflowStarted(String id) {
			synchronized (mCountLock) {
				mCount++;
			}
		}
		
		@Override
		public void onWorkflowEnded(String id) {
			synchronized (mCountLock) {
				mCount--;
			}
			checkForStop();
		}
		
		@Override
		public void preExecuteNode(String id, Node node) { }
		
		@Override
		public void postExecuteNode(String id, Node node, Object value) { }
		
		@Override
		public void onWorkflowCancelled(String id) {
			synchronized (mCountLock) {
				mCount--;
			}
			checkForStop();
		}
		
		// Waits one second before checking, so a workflow that starts just after another ends is
		// counted before the service decides to stop. For example, with one running, it ends and
		// another starts within the second; the count is 1 again and the service keeps running.
		private void checkForStop() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LogUtil.warning(TAG, e);
			}
			
			synchronized (mCountLock) {
				if (mCount == 0) {
					AuthenticationService.this.stopSelf();
				}
			}
		}
	};
	
	/**
	 * Clears leftover preferences, then starts the service with TYPE_ENROLL and the single pair
	 * param/value serialized as JSON under meta_login_auth, e.g. ("code", "42") becomes
	 * {"code":"42"}. If building the JSON throws, only the param name is logged and the service is
	 * not started.
	 */
	public static void startEnrollment(String param, String value) {
		try {
			Clean.cleanGarbagePreference();
			
			Context context = TelravioApplication.getAppInstance();
			Intent i = new Intent(context, AuthenticationService.class);
			i.putExtra(ENROLLMENT_TYPE, TYPE_ENROLL);
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(param, value);
			i.putExtra("meta_login_auth", jsonObj.toString());
			
			// Start the service, keeping the device awake while it is launching.
			AbstractWakefulIntentService.startWakefulService(context, AuthenticationService.class, 
					JobIdConstants.jobIds.get(AuthenticationService.class.getSimpleName()), i);
		} catch (JSONException e) {
			LogUtil.error(TAG, "Error setting auth param:" + param);
		}
	}
	
	/**
	 * Starts the service with TYPE_UNENROLL and no other extras; as in the other starters, the job
	 * id is looked up by the class simple name.
	 */
	public static void startUnenrollment() {
		Context context = TelravioApplication.getAppInstance();
		Intent i = new Intent(context, AuthenticationService.class);
		i.putExtra(ENROLLMENT_TYPE, TYPE_UNENROLL);
		
		// Start the service, keeping the device awake while it is launching.
		AbstractWakefulIntentService.startWakefulService(context, AuthenticationService.class, 
				JobIdConstants.jobIds.get(AuthenticationService.class.getSimpleName()), i);
	}
	
	/**
	 * Same as startUnenrollment but with TYPE_LIGHT_UNENROLL, which selects
	 * light-unenrollment-flow.
	 */
	public static void startLightUnenrollment() {
		Context context = TelravioApplication.getAppInstance();
		Intent i = new Intent(context, AuthenticationService.class);
		i.putExtra(ENROLLMENT_TYPE, TYPE_LIGHT_UNENROLL);
		
		// Start the service, keeping the device awake while it is launching.
		AbstractWakefulIntentService.startWakefulService(context, AuthenticationService.class, 
				JobIdConstants.jobIds.get(AuthenticationService.class.getSimpleName()), i);
	}
	
	@Override
	public void doWakefulWork(Intent intent) {
		// An intent without the type extra reads as TYPE_UNKNOWN and only logs a warning.
		int type = intent.getIntExtra(ENROLLMENT_TYPE, TYPE_UNKNOWN);
		if (type == TYPE_ENROLL) {
            // any singleton status needs to be reset.
            TelravioPreferenceUtils.remove("PROFILE_LAST_UPDATE_TIME");
            TelravioPreferenceUtils.remove("pref_last_report_content");
            TelravioPreferenceUtils.remove("pref_last_apps_reported");

            Map<String, Object> metaData = new HashMap<String, Object>();
			// The JSON string from startEnrollment passes through unparsed as workflow metadata
			// under the same key.
			metaData.put("meta_login_auth", intent.getStringExtra("meta_login_auth"));
			
			WorkflowEngine engine = WorkflowEngine.getInstance();
			engine.executeWorkflow("enrollment-flow", metaData);
		} else if (type == TYPE_UNENROLL) {
			WorkflowEngine engine = WorkflowEngine.getInstance();
			engine.executeWorkflow("unenrollment-flow", null);
		} else if (type == TYPE_LIGHT_UNENROLL) {
			WorkflowEngine engine = WorkflowEngine.getInstance();
			engine.executeWorkflow("light-unenrollment-flow", null);
		} else {
			LogUtil.warning(TAG, "Unknown enrollment type: " + type);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.info(TAG, "Start enrollment service at " + (new Date()).toString());
		WorkflowEngine workflowEngine = WorkflowEngine.getInstance();
		// Registering here ties counting to the service's lifetime; onDestroy removes this same
		// listener instance.
		workflowEngine.getExecutionMonitor().addGlobalWorkflowListener(mListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		WorkflowEngine workflowEngine = WorkflowEngine.getInstance();
		workflowEngine.getExecutionMonitor().removeGlobalWorkflowListener(mListener);
		LogUtil.info(TAG, "Enrollment service ended at " + (new Date()).toString());
	}
}

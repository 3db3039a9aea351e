/*
 * Behavior 2: while an activity is resumed, it listens on the local broadcast manager for
 * unenrollment broadcasts. ACTION_UNENROLLMENT marks the shared STATUS as PROCESSING and shows a
 * non-cancelable progress dialog. ACTION_UNENROLLMENT_CLEAN_COMPLETED restarts the Telravio task
 * or finishes the activity, then dismisses the dialog. Because STATUS is shared through
 * Intermediate, any screen resumed during an unenrollment shows the dialog again.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.Telravio;
import com.telravio.directcontrol.Clean;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.TaskUtils;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;

import org.apache.commons.lang3.StringUtils;

public class AuthenticationStatusChangeHandler extends DefaultActivityProxy
        implements ActivityBehaviorHandler {

    private static final String TAG = "AuthenticationStatusChangeHandler";

    /**
     * Set in onCreate; both the dialog and the redirect act on this activity.
     */
    private Activity mActivity;
    /**
     * Created on first use and reused afterwards.
     */
    private ProgressDialog mProgressDialog;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This guard matters because a switch on a null String throws NullPointerException.
            if ((intent == null) || (StringUtils.isEmpty(intent.getAction()))) {
                LogUtil.debug(TAG, "intent is null or action is empty");
                return;
            }

            switch (intent.getAction()) {
            case "ACTION_UNENROLLMENT":
                // STATUS is set before the dialog is shown, so screens resumed later also show it
                // and AuthenticationBehaviorHandler holds off its redirect.
                Intermediate.setIntermediateObject("STATUS", "PROCESSING");
                showUnenrollingDialog();
                break;
            case "ACTION_UNENROLLMENT_CLEAN_COMPLETED":
                redirectToLogin();
                dismissProgressDialogIfNeed();
                break;
            default:
                break;
            }
        }
    };

    private final IntentFilter mIntentFilter = new IntentFilter();

    public AuthenticationStatusChangeHandler() {

        mIntentFilter.addAction("ACTION_UNENROLLMENT");
        mIntentFilter.addAction("ACTION_UNENROLLMENT_CLEAN_COMPLETED");
    }

    @Override
    public BehaviorHandler provide() {
        return new AuthenticationStatusChangeHandler();
    }

    @Override
    public int getBehaviorId() {
        return 2;
    }

    @Override
    public ActivityProxy getActivityProxy() {
        return this;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        // The receiver is registered only between onResume and onPause, so only the resumed
        // activity reacts.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, mIntentFilter);
        
        if ("PROCESSING".equals(Intermediate.getIntermediateObject("STATUS"))) {
	        showUnenrollingDialog();
	    }
    }

    @Override
    public void onPause(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
        // A dialog hidden here is shown again by onResume while STATUS is still PROCESSING.
        dismissProgressDialogIfNeed();
    }

    protected void redirectToLogin() {
        Clean.resetMMStatus();
        
        // TaskUtils.finishBackgroundTask is called only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TaskUtils.finishBackgroundTask(mActivity);
        }

        // A restart task for Telravio clears the back stack. With a configured work profile and no
        // client profile ownership, only this activity is finished.
        if (AfwUtils.isClientProfileOwner(mActivity) 
                || !AfwUtils.isWorkProfileConfigured(mActivity)) {
            Intent intent = new Intent(mActivity, Telravio.class);
            // makeRestartActivityTask sets FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TASK, so
            // Telravio becomes the root of a fresh task.
            intent = Intent.makeRestartActivityTask(intent.getComponent());
            mActivity.startActivity(intent);
            mActivity.finish();
        } else  {
            // It's the case that unenroll during application switch.
            LogUtil.debug(TAG, "Unenrollment during app switch");
            mActivity.finish();
        }
    }

    protected void showUnenrollingDialog() {
        if (mActivity != null) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setMessage(mActivity.getString(R.string.resetting_to_original_settings));
                mProgressDialog.setIndeterminate(true);
                // Not cancelable, so back presses and outside touches cannot close it; only
                // dismissProgressDialogIfNeed does.
                mProgressDialog.setCancelable(false);

                // fully dim the background while the dialog is displayed
                if (mProgressDialog.getWindow() != null) {
                    mProgressDialog.getWindow().setDimAmount(1.0f);
                }
            }

            // Prevents a second show when both the broadcast and onResume ask for the dialog.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    protected void dismissProgressDialogIfNeed() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}

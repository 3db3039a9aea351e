/*
 * Sends the user to TenantDisabledActivity when the tenant is off. On each resume,
 * AppUtils.isTenantEnabled is read, and the activity starts if it returns false. While resumed, a
 * local receiver starts the same activity on every tenant-status-changed broadcast, without
 * reading the status. The receiver is unregistered on pause.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.activity.TenantDisabledActivity;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;
import com.telravio.directcontrol.utilities.AppUtils;

public class TenantDisableBehaviorHandler extends DefaultActivityProxy implements ActivityBehaviorHandler {

    private static final String TAG = "TenantDisableBehaviorHandler";
    
    private Activity mActivity;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug(TAG, "Received broadcast: " + intent.getAction());
            
            // Every broadcast of this action opens the disabled screen; the enabled flag is not
            // consulted here.
            Intent in = new Intent(mActivity, TenantDisabledActivity.class);
            mActivity.startActivity(in);
        }
    };

    @Override
    public int getBehaviorId() {
        return 5;
    }

    @Override
    public BehaviorHandler provide() {
        return new TenantDisableBehaviorHandler();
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
        // The check on resume catches status changes made while paused, when no receiver is
        // registered.
        if(!AppUtils.isTenantEnabled()) {
	        Intent in = new Intent(mActivity, TenantDisabledActivity.class);
	        mActivity.startActivity(in);
        }
        // The receiver is registered after the check, so a broadcast can only arrive once the
        // resume-time launch decision is made.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, new IntentFilter("com.telravio.directcontrol.action.ACTION_TENANT_STATUS_CHANGED"));
    }

    @Override
    public void onPause(Activity activity) {
        // Unregistering in onPause keeps registrations balanced across repeated resume and pause
        // cycles.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
    }
}

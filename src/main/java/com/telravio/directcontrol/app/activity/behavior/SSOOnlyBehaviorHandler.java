/*
 * Prompts the user to unenroll when the MDM feature has switched from disabled to enabled. The
 * check runs on every resume and on every MDM-feature-changed local broadcast received while the
 * activity is resumed. Both paths call MdmUIUtils.showUnenrollForMDMChanged, so whenever the check
 * passes the prompt can show again.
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
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.MdmUIUtils;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;

public class SSOOnlyBehaviorHandler extends DefaultActivityProxy implements ActivityBehaviorHandler {

    private static final String TAG = "SSOOnlyBehaviorHandler";
    
    private Activity mActivity;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug(TAG, "Received broadcast: " + intent.getAction());
            // The broadcast only triggers the check. The prompt shows only if MDMUtils reports the
            // disabled-to-enabled change, and it uses the activity stored in onCreate.
            if(MDMUtils.isMDMFeatureChangedFromDisabledToEnabled()) {
                MdmUIUtils.showUnenrollForMDMChanged(mActivity);
            }
        }
    };

    @Override
    public int getBehaviorId() {
        return 3;
    }

    @Override
    public BehaviorHandler provide() {
        return new SSOOnlyBehaviorHandler();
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
    	// Checking on resume covers changes made while paused, when the receiver is unregistered.
    	if(MDMUtils.isMDMFeatureChangedFromDisabledToEnabled()) {
            MdmUIUtils.showUnenrollForMDMChanged(activity);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, new IntentFilter("com.telravio.directcontrol.action.ACTION_MDM_FEATURE_CHANGED"));
    }

    @Override
    public void onPause(Activity activity) {
        // Pairs with the registration in onResume, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
    }
}

/*
 * Behavior 7: sends the user to the admin app lock screen when an activity starts while the device
 * is locked. It remembers the activity's launching intent from onCreate, replaced by any later
 * onNewIntent, and passes it to AppUtils.startAdminAppLockActivity in onStart. The lock screen
 * itself never triggers a new launch, and pressing back on it moves the task to the background.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.activity.AdminAppLockActivity;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;
import com.telravio.directcontrol.utilities.AppUtils;

public class AdminAppLockBehaviorHandler extends DefaultActivityProxy
        implements ActivityBehaviorHandler {
    private static final String TAG = "AdminAppLockBehaviorHandler";
    /**
     * Latest intent delivered to the activity; it is null once it has been handed to the lock
     * screen.
     */
    private Intent mIntent;

    @Override
    public ActivityProxy getActivityProxy() {
        return this;
    }

    @Override
    public BehaviorHandler provide() {
        // A new instance per call, since mIntent belongs to one activity.
        return new AdminAppLockBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        return 7;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mIntent = activity.getIntent();
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        LogUtil.debug(TAG, "onNewIntent: " + intent + " activity " + activity);
        mIntent = intent;
    }

    @Override
    public void onStart(Activity activity) {
        super.onStart(activity);
        // The lock screen itself never triggers a new launch of itself.
        if (activity instanceof AdminAppLockActivity) {
            LogUtil.info(TAG, "Skip as it's already in AdminAppLockActivity");
        } else {
            if (AppUtils.isDeviceLocked()) {
                // After the hand-over, a later onStart with the device still locked passes null,
                // unless onNewIntent supplied a new intent in between.
                AppUtils.startAdminAppLockActivity(mIntent);

                // The intent is handed over only once.
                mIntent = null;
            }
        }
    }

    @Override
    public void onBackPressed(Activity activity) {
        // Move the task to back when back is pressed on the locked screen.
        if (activity instanceof AdminAppLockActivity) {
            // Passing true lets the move happen even when this activity is not the task's root.
            activity.moveTaskToBack(true);
        }
    }
}

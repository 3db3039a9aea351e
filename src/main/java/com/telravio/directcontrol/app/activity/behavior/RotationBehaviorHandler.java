/*
 * On creation, locks phone activities to portrait orientation. On tablets no orientation is
 * requested, so rotation follows the activity's declared or default setting. No other lifecycle
 * callback is overridden.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;
import com.telravio.directcontrol.utilities.AppUtils;

public class RotationBehaviorHandler extends DefaultActivityProxy implements ActivityBehaviorHandler {

    @Override
    public BehaviorHandler provide() {
        return new RotationBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        return -2;
    }

    @Override
    public ActivityProxy getActivityProxy() {
        return this;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // AppUtils.isTablet alone decides the case; the request is made once per activity
        // creation.
        if(!AppUtils.isTablet(activity)) {
            /* For phone, rotation only allowed in portrait mode */
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}

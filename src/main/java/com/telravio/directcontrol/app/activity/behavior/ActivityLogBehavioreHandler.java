/*
 * Behavior handler with id -1 that writes a log line for each of the create, resume, pause, stop
 * and destroy callbacks it overrides, tagged with the activity's simple class name. provide hands
 * out one shared instance, and getActivityProxy returns that same object, so every activity using
 * this id shares it; it keeps no per-activity state.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;

public class ActivityLogBehavioreHandler extends DefaultActivityProxy
        implements ActivityBehaviorHandler {
    /**
     * Created on the first call to provide and returned by every later call.
     */
    private static ActivityLogBehavioreHandler sHandler;
    
    @Override
    public int getBehaviorId() {
        return -1;
    }

    @Override
    public BehaviorHandler provide() {
        if (sHandler == null) {
            sHandler = new ActivityLogBehavioreHandler();
        }
        return sHandler;
    }
    
    @Override
    public ActivityProxy getActivityProxy() {
        return this;
    }
    
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState){
        // The simple class name, e.g. TelravioPreferenceActivity, serves as the log tag, so lines
        // from different screens can be told apart.
        LogUtil.info(activity.getClass().getSimpleName(), "onCreate");
    }

    @Override
    public void onResume(Activity activity){
        LogUtil.info(activity.getClass().getSimpleName(), "onResume");
    }

    @Override
    public void onPause(Activity activity){
        LogUtil.info(activity.getClass().getSimpleName(), "onPause");
    }

    @Override
    public void onStop(Activity activity){
        LogUtil.info(activity.getClass().getSimpleName(), "onStop");
    }
    
    @Override
    public void onDestroy(Activity activity) {
        LogUtil.info(activity.getClass().getSimpleName(), "onDestroy");
    }
}

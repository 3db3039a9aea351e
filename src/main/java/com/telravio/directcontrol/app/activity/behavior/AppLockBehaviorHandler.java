/*
 * Behavior 6 for the app lock, run on every start of an activity other than AppLockActivity. The
 * activity's launching intent is captured in onCreate and replaced by onNewIntent. When the lock
 * screen is opened, it is started for a result with APPLOCK_REQUEST_CODE, and the saved intent's
 * extras travel with it unless the device is admin locked. The PIN-not-set receiver is registered
 * only on the path that does not redirect to PIN setup.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Behavior 6: on start, forces PIN setup when required, otherwise shows the app lock screen if the
 * app is locked. It also listens for the PIN-not-set broadcast until onStop.
 */
public class AppLockBehaviorHandler extends DefaultActivityProxy
        implements ActivityBehaviorHandler {
    /**
     * Request code passed to startActivityForResult when AppLockActivity is opened, so the
     * starting activity can recognise that result.
     */
    public static final int APPLOCK_REQUEST_CODE = 20;
    /**
     * Local broadcast action that makes the started activity toast that the app was not locked
     * because no PIN is set.
     */
    public static final String ACTION_PIN_NOT_SET =
            "com.telravio.directcontrol.app.activity.behavior.ACTION_PIN_NOT_SET";

    private static final String TAG = "AppLockBehaviorHandler";
    /**
     * Launching intent of the activity, taken in onCreate or onNewIntent; it is cleared once its
     * extras are copied to the lock screen.
     */
    private Intent mIntent;

    @Override
    public ActivityProxy getActivityProxy() {
        return this;
    }

    @Override
    public BehaviorHandler provide() {
        // A new instance per call, as mIntent belongs to one activity.
        return new AppLockBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        return 6;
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
        if (activity instanceof AppLockActivity) {
            LogUtil.info(TAG, "Skip as it's already in AppLockActivity.");
        } else {
            // PinOptionActivity is excluded so it does not relaunch itself, and REORDER_TO_FRONT
            // brings an existing instance forward instead of stacking a new one. No receiver is
            // registered on this path.
            if (AppUtils.forceAppPinSet() && !(activity instanceof PinOptionActivity)) {
                Intent in = new Intent(activity, PinOptionActivity.class);
                in.putExtra("FORCE_APP_PIN", true);
                in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(in);
            } else {
                if(AppUtils.isAppLocked()){
                    // Example: TelravioSettings starting while the app is locked and admin lock is
                    // enabled returns here, so no lock screen is opened and no receiver is
                    // registered.
                    if (activity instanceof TelravioSettings && AppUtils.isAdminAppLockEnabled()) {
                        LogUtil.info(TAG, "CC-38064 we should not launch the app lock activity from TelravioSettings if the Admin Lock activity is present which causes a dead loop");
                        return;
                    }
                    Intent in = new Intent(activity, AppLockActivity.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // Use the original intent from parent intent.
                    if (mIntent != null && !AppUtils.isDeviceLocked()) {
                        LogUtil.debug(TAG, "Pass all extra from parent to child");
                        // Only the extras of the saved intent are copied. While the device is
                        // admin locked they are held back, and mIntent is kept for a later start.
                        in.putExtras(mIntent);
                        mIntent = null;
                    }
                    activity.startActivityForResult(in, APPLOCK_REQUEST_CODE);
                }
                // Reached only when the activity is neither the lock screen nor sent to PIN setup;
                // onStop unregisters it.
                LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, new IntentFilter(ACTION_PIN_NOT_SET));
            }
        }
    }
    
    @Override
    public void onStop(Activity activity) {
        // This runs on every stop, including after starts that took the early return or the PIN
        // path and never registered the receiver.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed(Activity activity) {
        // Move the task to back when back is pressed on the app lock screen.
        if (activity instanceof AppLockActivity) {
            // Passing true moves the task even when this activity is not its root.
            activity.moveTaskToBack(true);
        }
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // equalsIgnoreCase tolerates a null action and returns false for it.
            if (StringUtils.equalsIgnoreCase(intent.getAction(), ACTION_PIN_NOT_SET)) {
                Toast.makeText(context, context.getString(R.string.app_not_lock_as_pin_not_set),
                        Toast.LENGTH_LONG).show();
            }
        }
    };
}

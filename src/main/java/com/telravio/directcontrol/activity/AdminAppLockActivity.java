package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Covers the app while it is locked by the administrator or the user lock. Only a lock change from
 * the server lifts it: the screen closes itself whenever it finds the device no longer locked.
 */
public class AdminAppLockActivity extends TelravioFragmentActivity {
    private static final String TAG = "AdminAppLockActivity";

    public AdminAppLockActivity() {
        // Admin messages may pop up over the lock screen; the app PIN lock is moot while this
        // lock holds.
        addBehavior(9);
        removeBehavior(6);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_message_activity);
        ((TextView) findViewById(R.id.lock_title)).setText(R.string.admin_lock_title);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The lock handling restarts this screen on every change, unlock included.
        updateLockState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLockState();
    }

    private void updateLockState() {
        if (!AppUtils.isDeviceLocked()) {
            LogUtil.info(TAG, "Device is no longer locked");
            finish();
            return;
        }
        int message;
        switch (AppUtils.getAdminAppLockStatus()) {
            case AppUtils.ADMIN_LOCKED_BY_ADMIN:
                message = R.string.admin_lock_by_admin;
                break;
            case AppUtils.ADMIN_LOCKED_BY_EXCEED_MAX_ATTEMPTS:
                message = R.string.admin_lock_max_attempts;
                break;
            case AppUtils.ADMIN_LOCKED_BY_UNREACHABLE_CLIENT:
                message = R.string.admin_lock_unreachable;
                break;
            default:
                message = R.string.admin_lock_user;
                break;
        }
        ((TextView) findViewById(R.id.lock_message)).setText(message);
    }

    @Override
    public void onBackPressed() {
        // Back must not uncover the locked app.
        moveTaskToBack(true);
    }
}

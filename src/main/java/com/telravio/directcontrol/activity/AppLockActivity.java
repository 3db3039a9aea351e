package com.telravio.directcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.utilities.AppLockUtil;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Covers the app while it is locked and asks for the app PIN, a fingerprint or a registered NFC
 * tag through AppLockUtil. Unlocking clears the lock triggers and returns RESULT_OK; cancelling
 * leaves the app locked.
 */
public class AppLockActivity extends TelravioFragmentActivity {
    private static final String TAG = "AppLockActivity";

    private boolean mPromptShowing;

    public AppLockActivity() {
        // Admin messages may pop up over the lock screen.
        addBehavior(9);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_message_activity);
        ((TextView) findViewById(R.id.lock_title)).setText(R.string.app_lock_title);
        Button unlockButton = (Button) findViewById(R.id.lock_button);
        unlockButton.setText(R.string.app_lock_unlock);
        unlockButton.setVisibility(View.VISIBLE);
        unlockButton.setOnClickListener(v -> promptUnlock());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AppUtils.isAppLocked()) {
            // Unlocked elsewhere, or the lock no longer applies.
            unlocked();
        } else if (mPromptShowing) {
            AppLockUtil.enableNFCForAuthentication(this);
        } else {
            promptUnlock();
        }
    }

    @Override
    protected void onPause() {
        // Foreground NFC dispatch may only run while the activity is resumed.
        AppLockUtil.disableNFCForAuthentication(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A registered NFC tag held to the device unlocks the app.
        AppLockUtil.checkNFCTagDiscovery(intent);
    }

    private void promptUnlock() {
        mPromptShowing = true;
        AppLockUtil.promptAppLock(this, new AppLockUtil.AppLockUtilObserver() {
            @Override
            public void appLockIsUnlocked() {
                mPromptShowing = false;
                unlocked();
            }

            @Override
            public void appLockIsCancelled() {
                mPromptShowing = false;
                LogUtil.debug(TAG, "Unlock cancelled, the app stays locked");
            }
        });
    }

    private void unlocked() {
        LogUtil.info(TAG, "App is unlocked");
        TelravioPreferenceUtils.remove("pref_app_exit");
        TelravioPreferenceUtils.remove("pref_app_force_lock");
        AppUtils.removeAppInactivityTimestamp();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back must not uncover the locked app.
        moveTaskToBack(true);
    }
}

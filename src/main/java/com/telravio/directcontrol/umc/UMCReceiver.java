package com.telravio.directcontrol.umc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.UnenrollUtil;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.customscheme.CustomSchemeService;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Receives the UMC agent's launch (ACTION_UMC_ENROLL) with its device id, app secret, package and
 * enrollment data. An unenrolled client goes to the login screen with the enrollment data; an
 * enrolled one is unenrolled first, and UnenrollUtil.umcReEnroll hands the same extras back here
 * with ACTION_UMC_REENROLL_INTERNALLY once that is done.
 */
public class UMCReceiver extends BroadcastReceiver {
    private static final String TAG = "UMCReceiver";

    public static final String ACTION_UMC_ENROLL = "com.telravio.directcontrol.umc.action.ENROLL";
    public static final String ACTION_UMC_REENROLL_INTERNALLY = "com.telravio.directcontrol.action.UMC_REENROLL_INTERNALLY";
    /** Bundle of the original launch extras, as UnenrollUtil.umcReEnroll expects it. */
    public static final String EXTRA_UMC_LAUNCH_EXTRAS = "extra_umc_launch_extras";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.info(TAG, "onReceive, action: " + action);
        if (!ACTION_UMC_ENROLL.equals(action) && !ACTION_UMC_REENROLL_INTERNALLY.equals(action)) {
            return;
        }
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            LogUtil.warning(TAG, "No UMC launch data");
            return;
        }

        if (AppUtils.isAuthenticated()) {
            // Unenrolling talks to the cloud, so it runs off the main thread.
            LogUtil.info(TAG, "Already enrolled, unenroll before enrolling for UMC");
            final Intent originalIntent = new Intent().putExtra(EXTRA_UMC_LAUNCH_EXTRAS, extras);
            ThreadModule.getInstance().getExecutorService().submit(
                    () -> UnenrollUtil.umcReEnroll(originalIntent));
            return;
        }

        UMCUtils.saveLaunchData(extras.getString(UMCUtils.EXTRA_DEVICE_ID),
                extras.getString(UMCUtils.EXTRA_APP_SECRET),
                extras.getString(UMCUtils.EXTRA_UMC_PACKAGE));

        Intent login = new Intent(context, LoginMfaActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String enrollmentData = extras.getString(CustomSchemeService.ENROLLMENT_DATA);
        if (enrollmentData != null) {
            login.putExtra(CustomSchemeService.ENROLLMENT_DATA, enrollmentData);
        }
        context.startActivity(login);
    }
}

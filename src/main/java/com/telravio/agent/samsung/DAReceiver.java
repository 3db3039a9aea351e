/*
 * Turns device-admin lifecycle callbacks into app-local broadcasts: enabling sends the
 * DA_ACTIVATED action and disabling sends DA_DEACTIVATED, each limited to this package so other
 * components of the app can react. A disable request returns a warning string that the system
 * shows to the user before deactivation. The password callbacks only log.
 */
package com.telravio.agent.samsung;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.telravio.agent.samsung.utils.LogUtil;

/**
 * The receiver of the UEM device administration.
 * It receives the feedback of device administration.
 */
public class DAReceiver extends DeviceAdminReceiver {
    private static final String TAG = "DAReceiver";
    private static final String ACTION_DA_ACTIVATED = "com.telravio.agent.samsung.DA_ACTIVATED";
    private static final String ACTION_DA_DEACTIVATED = "com.telravio.agent.samsung.DA_DEACTIVATED";

    @Override
    public void onEnabled(Context context, Intent intent) {
        LogUtil.info(TAG, "onEnabled-begin");
        Intent broadcast = new Intent(ACTION_DA_ACTIVATED);
        // Setting the package keeps the broadcast from reaching receivers in other apps, so
        // listeners for the activated action must live in this app.
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
        LogUtil.info(TAG,"onEnabled-end");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        LogUtil.info(TAG, "onDisableRequested-begin");
        Resources resource = context.getResources();
        // The resource string is filled with the literal "error" as its first format argument.
        String return_msg = resource.getString(R.string.unmanagement_warning, "error");
        LogUtil.info(TAG, "onDisableRequested-end");
        return return_msg;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        LogUtil.info(TAG, "onDisabled-begin");
        Intent broadcast = new Intent(ACTION_DA_DEACTIVATED);
        broadcast.setPackage(context.getPackageName());
        context.sendBroadcast(broadcast);
        LogUtil.info(TAG, "onDisabled-end");
    }

    @Override
    public void onPasswordChanged(final Context context, Intent intent) {
        LogUtil.info(TAG, "onPasswordChanged");
    }

    @Override
    public void onPasswordFailed(final Context context, Intent intent) {
        LogUtil.info(TAG, "onPasswordFailed");
    }

    @Override
    public void onPasswordSucceeded(final Context context, Intent intent) {
        LogUtil.info(TAG, "onPasswordSucceeded");
    }

    @Override
    public void onPasswordExpiring(final Context context, Intent intent) {
        LogUtil.info(TAG, "onPasswordExpiring");
    }

    void showToast(Context context, String msg) {
    }
}

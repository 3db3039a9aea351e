/*
 * On API 23 (M) and up, reacts to a broadcast by unenrolling the persona through UnenrollUtil; the
 * intent's action is only logged. Generic devices are always unenrolled. Samsung devices are
 * unenrolled only when the Knox manager reports no containers of its own. Below API 23 nothing
 * happens.
 */
package com.telravio.directcontrol.afw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.UnenrollUtil;

public class ProfileProvisionReceiver extends BroadcastReceiver {
    private static final String TAG = "ProfileProvisionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(TAG, String.format("the build version is %d and action is: %s", Build.VERSION.SDK_INT, intent.getAction()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (KnoxVersionUtil.isGeneric()) {
                LogUtil.info(TAG, "this is a generic device and AFW is created, unenrolling the persona");
                UnenrollUtil.afwPersonalappUnenrollment(context);
            } else {
                if (!SamsungAgentManager.getInstance().getKnoxManager().hasOwnContainers()) {
                    LogUtil.info(TAG, "this is a samsung device and AFW is created, unenrolling the persona");
                    UnenrollUtil.afwPersonalappUnenrollment(context);
                }
            }
        }
    }
}

package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.knox.auditlog.AuditLogController;

/**
 * Detects that the device has connected to a Wi-Fi network and then sends the audit log files
 * still waiting in the sandbox, which includes those requested for Wi-Fi only.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private static final String TAG = WifiStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null && networkInfo.isConnected()) {
            LogUtil.info(TAG, "Wifi connected, send pending audit logs");
            ThreadModule.getInstance().enqueueTask(new Runnable() {
                @Override
                @RunOnBackgroundThread
                public void run() {
                    AuditLogController.getInstance().sendAuditFile();
                }
            });
        }
    }
}

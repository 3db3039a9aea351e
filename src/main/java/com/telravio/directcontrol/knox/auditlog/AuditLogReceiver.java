/*
 * Receives the audit-log upload result broadcast and passes the reported file name to
 * AuditLogController.sendLogFile; intents with any other action, or with none, are ignored.
 */
package com.telravio.directcontrol.knox.auditlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;

/**
 * Get Message of send audit log file result to server.
 */

public class AuditLogReceiver extends BroadcastReceiver {
    private static final String AUDIT_LOG_RESULT_ACTION = "com.telravio.mdm.knox.audit.log.result";
    public static final String TAG = "AuditLogReceiver";

    public AuditLogReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug(TAG, "received: " + intent);
        // Filter out intent - only allow the application intent
        if (intent != null) {
            String action = intent.getAction();
            LogUtil.debug(TAG, "action: " + action);
            if (action != null && action.equals(AUDIT_LOG_RESULT_ACTION)) {
                // A missing extra gives null, which sendLogFile only logs; a name with no saved
                // command leads to that file being deleted.
                String fileName = intent.getStringExtra("filename");
                AuditLogController.getInstance().sendLogFile(fileName);
            }
        }
    }
}

/*
 * Handles Knox exchange account add and delete result broadcasts, ignoring intents that are null
 * or have an empty action and dispatching the rest by action string. Each handler checks its
 * extras on the receiving thread and queues any follow-up work on ThreadModule's background
 * thread. A delete event needs both an email and a server address. An add event needs success code
 * 0 and an account ID other than -1. Both run a sync and a cache refresh on Knox devices. After an
 * add, failed profiles are also reconfigured and an EASID report is sent.
 */
package com.telravio.directcontrol.exchange.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.reporting.ReportingManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles Knox exchange account add and delete result broadcasts.
 *
 */
public final class ExchangeReceiverKnox extends BroadcastReceiver {
    private static final String TAG = "ExchangeReceiverKnox";
    private static final int SUCCESS = 0;
    /**
     * Used as the default result, so a broadcast that lacks the result extra counts as a failure.
     */
    private static final int FAILURE = 8;
    public static final String RESULT = "result";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            LogUtil.info(TAG, "ignore null intent");
            return;
        }
        if (StringUtils.isEmpty(intent.getAction())) {
            LogUtil.info(TAG, "ignore empty action");
            return;
        }

        LogUtil.info(TAG, "onReceive:" + intent.getAction());
        switch (intent.getAction()) {
            case "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT":
                handleExchangeAccountDeleteResult(intent);
                break;
            case "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT":
                handleExchangeAccountAddResult(intent);
                break;
            default:
                break;
        }
    }

    private void handleExchangeAccountDeleteResult(Intent intent) {
        final String emailId = intent.getStringExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
        final String serverHost = intent.getStringExtra("com.samsung.android.knox.intent.extra.SERVER_ADDRESS");
        LogUtil.info(TAG, "account deleted manually, email id: " + emailId + ", server host: " + serverHost);
        // If either extra is missing or empty, nothing is queued.
        if (StringUtils.isNotEmpty(emailId) && StringUtils.isNotEmpty(serverHost)) {
            ThreadModule.getInstance().enqueueTask(new Runnable() {
                @RunOnBackgroundThread
                @Override
                public void run()
                {
                    if(SamsungAgentManager.getInstance().isKnoxDevice()) {
                        // The sync is requested before the cache reload, which then reads whatever
                        // rows are in the database at that point.
                        ExchangeManagerKnox.getInstance().syncKnoxExchangeAccount();
                        ExchangeManagerKnox.getInstance().updateCache();
                    }
                }
            });
        }
    }
    private void handleExchangeAccountAddResult(Intent intent) {
        // Missing extras default to FAILURE and -1, and either one alone makes the event be
        // ignored.
        int result = intent.getIntExtra("com.samsung.android.knox.intent.extra.RESULT", FAILURE);
        long exchangeId = intent.getLongExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", -1);
        if (result == SUCCESS && exchangeId != -1) {
            ThreadModule.getInstance().enqueueTask(new Runnable() {
                @RunOnBackgroundThread
                @Override
                public void run() {
                    AbstractExchangeManager exchangeManager = ExchangeManagerFactory.getExchangeManager();
                    // A null manager is logged and skipped, and the Knox sync and report below
                    // still run.
                    if(exchangeManager != null) {
                        exchangeManager.reconfigeFailureExchangeProfiles();
                    } else {
                        LogUtil.error(TAG, "this is a SAFE device and shouldn't reach here");
                    }

                    if(SamsungAgentManager.getInstance().isKnoxDevice()) {
                        ExchangeManagerKnox.getInstance().syncKnoxExchangeAccount();
                        ExchangeManagerKnox.getInstance().updateCache();
                    }
                    // Sent on every successful add, whatever the device type checks above decided.
                    ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.EASID_ONLY);
                }
            });
        }

    }
}

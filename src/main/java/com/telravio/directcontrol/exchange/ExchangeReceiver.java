/*
 * Routes package-change broadcasts, plus the registration, account-created and config-request
 * broadcasts sent by ExchangeService, to an exchange manager on a background thread. Nothing is
 * handled unless the stored STATUS preference equals "LOGGED IN SETTINGS". The TouchDown-side
 * ExchangeManager is created only when ExchangeManagerFactory returns no manager. The factory's
 * manager is used only when the stock email package's data is cleared. ExchangeService's
 * broadcasts carry their payload under the RESULT extra.
 */
package com.telravio.directcontrol.exchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.exchange.samsung.AbstractExchangeManager;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerFactory;
import com.mdm.android.aidl.RegisterRequest;

public final class ExchangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ExchangeReceiver";
    public static final String REGISTRATION = "com.telravio.directcontrol.exchange.TOUCHDOWN_REGISTRATION";
    public static final String ACCOUNT_CREATED = "com.telravio.directcontrol.exchange.ACCOUNT_CREATED";
    public static final String REQUEST_CONFIG = "com.telravio.directcontrol.exchange.REQUEST_CONFIG";
    public static final String RESULT = "result";
    public static final String MGMT_COMMAND = "MGMT_COMMAND";
    public static final String MGMT_QCONFIG_STATUS = "MGMT_QCONFIG_STATUS";
    private static final String TOUCHDOWN_PACK_INFO = "com.nitrodesk";
    private static final String EMAIL_PACK_INFO = "com.android.email";
    /**
     * Created in onReceive only when the factory returns no manager; while it is null, every
     * TouchDown branch in the background task does nothing.
     */
    private ExchangeManager mExchangeManager;

    public ExchangeReceiver() {
        LogUtil.debug(TAG, "ExchangeReceiver-Begin");
        LogUtil.debug(TAG, "ExchangeReceiver-End");
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        LogUtil.debug(TAG, "onReceive-Begin");

        // A missing STATUS reads as the default and fails the check below, so broadcasts that
        // arrive before login are dropped without touching any manager.
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        LogUtil.debug(TAG, "status: " + status);
        if (!status.equals("LOGGED IN SETTINGS")) {
            LogUtil.debug(TAG, "we are not logged in, return");
            return;
        }

        // Fall back to the TouchDown manager when the factory provides none
        AbstractExchangeManager exchnageManager = ExchangeManagerFactory.getExchangeManager();
        // A non-null factory manager stays in the local exchnageManager and serves only the email
        // data-cleared case; a null one causes the TouchDown manager to be built instead.
        if (null == exchnageManager) {
            mExchangeManager = new ExchangeManager();
        }
        // The action is read here on the receiver thread, and the task below captures it together
        // with the intent.
        final String action = intent.getAction();
        LogUtil.debug(TAG, "intent.getAction(): " + action);
        // The work is queued on ThreadModule, so onReceive returns before any manager call runs.
        // Exceptions inside the task are caught and logged, not rethrown.
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @RunOnBackgroundThread
            @Override
            public void run() {
                try {
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                        // For package broadcasts the data URI prints as package:<name>, so
                        // contains() matches any package whose name includes the TouchDown prefix.
                        String packName = intent.getData().toString();
                        LogUtil.debug(TAG, "packName: " + packName);
                        if (packName.contains(TOUCHDOWN_PACK_INFO)) {
                            if (mExchangeManager != null) {
                                mExchangeManager.agentInstalled();
                            }
                        }
                    } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                        String packName = intent.getData().toString();
                        LogUtil.debug(TAG, "packName: " + packName);
                        if (packName.contains(TOUCHDOWN_PACK_INFO)) {
                            if (mExchangeManager != null) {
                                mExchangeManager.agentUninstalled();
                            }
                        }
                    } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                        LogUtil.debug(TAG, "action is:" + action);
                        String packName = intent.getData().toString();
                        LogUtil.debug(TAG, "packName: " + packName);
                        if (packName.contains(TOUCHDOWN_PACK_INFO)) {
                            if (mExchangeManager != null) {
                                mExchangeManager.agentInstalled();
                            }
                        }
                    } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
                        String packName = intent.getData().toString();
                        LogUtil.debug(TAG, "packName: " + packName);
                        if (packName.contains(TOUCHDOWN_PACK_INFO)) {
                            if (mExchangeManager != null) {
                                mExchangeManager.onExchangeClearData();
                            }
                        } else if (packName.contains(EMAIL_PACK_INFO)) {
                            if (exchnageManager != null) {
                                exchnageManager.onExchangeClearData();
                            }
                        }
                    } else if (action.equals(REGISTRATION)) {
                        // ExchangeService stores the RegisterRequest under RESULT, so the cast
                        // relies on that sender; missing extras throw and are caught below.
                        RegisterRequest rr = (RegisterRequest) intent.getExtras().get(RESULT);
                        if (mExchangeManager != null) {
                            mExchangeManager.handleRegistrationResult(rr);
                        }
                    } else if (action.equals(ACCOUNT_CREATED)) {
                        if (mExchangeManager != null) {
                            // The whole intent is handed over, including the configuration
                            // correlation ID that ExchangeService put under RESULT.
                            mExchangeManager.accountCreated(intent);
                        }
                    } else if (action.equals(REQUEST_CONFIG)) {
                        if (mExchangeManager != null) {
                            mExchangeManager.startConfigureAgent();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing data URI or extras bundle, ends the task with
                    // just this log line.
                    LogUtil.error(TAG, "" + e);
                }
            }
        });
        LogUtil.debug(TAG, "onReceive-End");
    }

}

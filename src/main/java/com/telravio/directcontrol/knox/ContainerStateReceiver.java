/*
 * Filters Knox container broadcasts and dispatches them to shared handlers. onReceive drops
 * intents with a blank action, then requires the stored enrollment status and enabled MDM, then
 * asks the subclass's convertAction for a CONTAINER_ACTION. A non-null action triggers a
 * container-id sync, per-action handling and a state-change report, in that order. Created and
 * deleted containers are processed on a background task queue, while errors become a toast built
 * from the subclass's getContainerErrorMessage.
 */
package com.telravio.directcontrol.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.reporting.ReportingManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles Knox Container lifecycle events
 * Supported actions are:
 * A container is created
 * A container is deleted
 */
public abstract class ContainerStateReceiver extends BroadcastReceiver {
    public enum CONTAINER_ACTION { UNKNOWN, CREATE_IN_PROGRESS, CREATED, DELETED, ERROR }
    /**
     * Taken from the runtime class, so log lines carry the concrete subclass name, e.g.
     * ContainerKnox2StateReceiver.
     */
    protected String TAG = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent becomes a null action, so the blank check below also covers it.
        final String action = (intent == null) ? null: intent.getAction();
        LogUtil.info(TAG, "action: " + action);
        if(StringUtils.isBlank(action)) {
            LogUtil.info(TAG, "action is blank skip it.");
            return;
        }

        String currentStatus = TelravioPreferenceUtils.getString("STATUS", "");
        // Only the exact "LOGGED IN SETTINGS" value passes; the empty default used when nothing is
        // stored drops the event.
        if (!(currentStatus.equals("LOGGED IN SETTINGS"))) {
            LogUtil.info(TAG, "Device is not enrolled. Skip it.");
            return;
        }
        //only monitor when MDM is enabled
        if (!MDMUtils.isMDMEnabled()) {
            LogUtil.info(TAG, "MDM is not enabled, skip it.");
            return;
        }

        CONTAINER_ACTION containerAction = convertAction(context, intent);
        if (containerAction == null) {
            LogUtil.warning(TAG, "Failed to convert the container action.");
            return;
        }

        LogUtil.info(TAG, "container Action: " + containerAction);
        // Runs for every converted action, including ones the switch ignores, before any handler
        // is invoked.
        SamsungAgentManager.getInstance().getKnoxManager().syncContainerId();
        //Go through different container action
        switch (containerAction) {
            case CREATED:
                //Mark container existing
                TelravioPreferenceUtils.putBoolean("KnoxContainerExisted", true);
                // The container-existed flag is written before the background sync is queued.
                onContainerCreated();
                break;
            case DELETED:
                onContainerDeleted();
                break;
            case ERROR:
                onContainerError(context, intent);
                break;
            default:
                break;
        }
        //report the state change
        ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.CONTAINER_STATE_CHANGE);
        LogUtil.debug(TAG, "onReceived End.");
    }

    /**
     * Returns at once; the sync runs later on the background queue using the application instance
     * rather than the broadcast's context.
     */
    protected void onContainerCreated() {
        //Sync container state in background
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @Override
            @RunOnBackgroundThread
            public void run() {
                ContainerHelper.syncContainerState(TelravioApplication.getAppInstance());
            }
        });
    }

    /**
     * Returns at once; removal handling runs later on the background queue using the application
     * instance.
     */
    protected void onContainerDeleted() {
        //Handle container removal in background
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @Override
            @RunOnBackgroundThread
            public void run() {
                ContainerHelper.onContainerDeleted(TelravioApplication.getAppInstance());
            }
        });
    }

    /**
     * Called only for ERROR; a null message, such as the Knox 2 subclass returns for a
     * non-negative code, skips the toast.
     */
    protected void onContainerError(@NonNull Context context, @NonNull Intent intent) {
        //Show error message
        final String displayString = getContainerErrorMessage(context, intent);
        if (displayString != null) {
            // Posting to a Handler on the main looper runs the toast on the main thread whichever
            // thread calls this, and the application context is used to build it.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(()->Toast.makeText(context.getApplicationContext(),
                    displayString, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Subclass contract: map the intent to an action, or return null to stop processing before any
     * sync or report.
     */
    protected abstract CONTAINER_ACTION convertAction(@NonNull Context context, @NonNull Intent intent);
    /**
     * Returns the text to show for an ERROR intent, or null to show nothing.
     */
    protected abstract String getContainerErrorMessage(@NonNull Context context, @NonNull Intent intent);
}

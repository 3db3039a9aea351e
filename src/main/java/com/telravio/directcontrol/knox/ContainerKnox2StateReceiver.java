/*
 * Turns Knox container broadcasts into the base receiver's CONTAINER_ACTION values, and builds the
 * toast text for failed creations. The base onReceive calls convertAction first. A state-change
 * broadcast is decoded from its nested "intent" bundle by comparing the new and old state codes,
 * while a creation-status broadcast maps straight to ERROR. For ERROR the base class then calls
 * getContainerErrorMessage, which reads the "code" extra of that same intent.
 */
package com.telravio.directcontrol.knox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;

/**
 * Handles Knox 2.0 container lifecycle events (created, deleted, errors)
 */
public class ContainerKnox2StateReceiver extends ContainerStateReceiver {
    @Override
    protected CONTAINER_ACTION convertAction(@NonNull Context context, @NonNull Intent intent) {
        // Stays null for unrecognized actions, which makes the base onReceive log a failure and
        // return before any sync or report.
        CONTAINER_ACTION containerAction = null;
        switch (intent.getAction()) {
            case "com.samsung.android.knox.intent.action.CONTAINER_STATE_CHANGED":
                containerAction = convertFromStateChange(intent.getBundleExtra("intent"));
                break;
            case "com.samsung.android.knox.intent.action.CONTAINER_CREATION_STATUS":
                // Every creation-status broadcast becomes ERROR whatever its code; whether a
                // message is shown is decided later from the sign of the code.
                containerAction = CONTAINER_ACTION.ERROR;
                break;
            default:
                LogUtil.warning(TAG, "unhandled action " + intent.getAction());
        }

        return containerAction;
    }

    private CONTAINER_ACTION convertFromStateChange(Bundle containerBundle) {
        if (containerBundle == null) {
            LogUtil.warning(TAG, "container bundle shouldn't be null.");
            return null;
        }

        // Bundle.getInt returns 0 for a missing key, and 0 matches no case below, so an incomplete
        // bundle yields null.
        final int containerId = containerBundle.getInt("containerid");
        final int newState = containerBundle.getInt("container_new_state");
        final int oldState = containerBundle.getInt("container_old_state");

        LogUtil.info(TAG, "containerId: " + containerId + " newState: " + newState + " oldState: " + oldState);
        CONTAINER_ACTION containerAction = null;
        // 91: active, 93: being created, 94: removed
        switch (newState) {
            case 91:
                // Only the move from the being-created state counts as creation; reaching the
                // active state from any other state leaves the result null.
                if (oldState == 93) {
                    LogUtil.info(TAG, "Container is created.");
                    containerAction = CONTAINER_ACTION.CREATED;
                }
                break;
            case 93:
                LogUtil.info(TAG, "Container create in progress.");
                // On Knox 3.0 or later the live container status is queried; if it already equals
                // the active code, CREATED is returned and the break skips the CREATE_IN_PROGRESS
                // assignment.
                if (KnoxVersionUtil.isKnox30OrPlus()) {
                    int containerStatus = SamsungAgentManager.getInstance().getKnoxManager().getContainerStatus();
                    LogUtil.info(TAG, "container status: " + containerStatus);
                    if (containerStatus == 91) {
                        LogUtil.info(TAG, "Knox 3.0 Container is active.");
                        containerAction = CONTAINER_ACTION.CREATED;
                        break;
                    }
                }
                containerAction = CONTAINER_ACTION.CREATE_IN_PROGRESS;
                break;
            case 94:
                LogUtil.info(TAG, "Container is removed.");
                containerAction = CONTAINER_ACTION.DELETED;
                break;
            default:
                break;
        }

        return containerAction;
    }

    @Override
    protected String getContainerErrorMessage(@NonNull Context context, @NonNull Intent intent) {
        // A missing extra reads as 0, which is not negative, so no message is built and no toast
        // is shown.
        final int creationStatus = intent.getIntExtra("code", 0);
        LogUtil.debug(TAG, "creationStatus: " + creationStatus);
        String errorMessage = null;
        if (creationStatus < 0) {
            switch (creationStatus) {
                case -1017:
                    errorMessage = context.getString(R.string.container_creation_was_cancelled);
                    break;
                case -1011:
                    errorMessage = context.getString(R.string.container_creation_insufficient_storage_error);
                    break;
                default:
                    // Any other negative code is inserted as text into the generic error string,
                    // e.g. -5 becomes "-5".
                    errorMessage = context.getString(R.string.container_creation_error,
                            Integer.toString(creationStatus));
                    break;
            }
        }
        return errorMessage;
    }
}

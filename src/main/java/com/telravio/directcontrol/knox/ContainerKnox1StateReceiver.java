/*
 * Maps Knox 1 container broadcasts onto the CONTAINER_ACTION values used by
 * ContainerStateReceiver, and turns a container creation status code into a localized error
 * message.
 */
package com.telravio.directcontrol.knox;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;

public class ContainerKnox1StateReceiver extends ContainerStateReceiver {

    private static final String ACTION_KNOX_CONTAINER_MOUNTED = "com.telravio.directcontrol.action.KNOX_CONTAINER_MOUNTED";

    @Override
    protected CONTAINER_ACTION convertAction(@NonNull Context context, @NonNull Intent intent) {
        CONTAINER_ACTION result;
        // Unrecognized actions map to null after a warning is logged; a null action makes the
        // String switch itself throw NullPointerException.
        switch (intent.getAction()) {
            case "enterprise.container.setup.success":
                result = CONTAINER_ACTION.CREATED;
                break;
            case "enterprise.container.uninstalled":
                result = CONTAINER_ACTION.DELETED;
                break;
            case ACTION_KNOX_CONTAINER_MOUNTED:
                result = CONTAINER_ACTION.CREATE_IN_PROGRESS;
                break;
            case "com.samsung.knox.container.creation.status":
                result = CONTAINER_ACTION.ERROR;
                break;
            default:
                result = null;
                LogUtil.warning(TAG, "unhandled action " + intent.getAction());
        }
        return result;
    }

    @Override
    protected String getContainerErrorMessage(@NonNull Context context, @NonNull Intent intent) {
        String result = null;
        // A missing code extra defaults to 0 and, like any non-negative code, yields a null
        // message.
        int creationStatus =
                intent.getIntExtra("code", 0);
        LogUtil.debug(TAG, "creationStatus: " + creationStatus);
        if (creationStatus < 0) {
            // Two codes map to dedicated messages; any other negative code gets the generic
            // message with the number inserted, e.g. -5 appears as "-5" in the text.
            switch (creationStatus) {
                case -1011:
                    result = context.getString(R.string.container_creation_insufficient_storage_error);
                    break;
                case -1017:
                    result = context.getString(R.string.container_creation_was_cancelled);
                    break;
                default:
                    result = context.getString(R.string.container_creation_error,
                            Integer.toString(creationStatus));
            }
        }
        return result;
    }
}

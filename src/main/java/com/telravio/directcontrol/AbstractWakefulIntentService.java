package com.telravio.directcontrol;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;

import com.telravio.agent.samsung.utils.LogUtil;

/**
 * Background service whose work is queued through JobIntentService, which keeps the device awake
 * until each queued intent has been handled. Subclasses do their work in doWakefulWork.
 */
public abstract class AbstractWakefulIntentService extends CommonIntentService {
    private static final String TAG = "AbstractWakefulIntentService";

    /**
     * Queues the intent for the given service under its job id. The id must be the one the
     * service is always started with (see JobIdConstants), so a null id throws.
     */
    public static void startWakefulService(@NonNull Context context, @NonNull Class<?> cls,
                                           Integer jobId, @NonNull Intent intent) {
        LogUtil.debug(TAG, "Enqueue work for " + cls.getSimpleName());
        enqueueWork(context, cls, jobId, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        doWakefulWork(intent);
    }

    /**
     * Handles one queued intent on the service's worker thread.
     */
    protected abstract void doWakefulWork(Intent intent);
}

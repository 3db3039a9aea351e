package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Queued background service that is told, through afterUnenrolled, when the device unenrolls
 * while it exists: it listens for the local ACTION_UNENROLLMENT broadcast from onCreate to
 * onDestroy. Subclasses do their work in onHandleWork.
 */
public abstract class AbstractStateAwareIntentService extends CommonIntentService
        implements ClientStateAware {

    private final BroadcastReceiver mUnenrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            afterUnenrolled();
        }
    };

    /**
     * Same as AbstractWakefulIntentService.startWakefulService.
     */
    public static void startWakefulService(@NonNull Context context, @NonNull Class<?> cls,
                                           Integer jobId, @NonNull Intent intent) {
        AbstractWakefulIntentService.startWakefulService(context, cls, jobId, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(mUnenrollReceiver,
                new IntentFilter(TelravioApplication.ACTION_UNENROLLMENT));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUnenrollReceiver);
        super.onDestroy();
    }
}

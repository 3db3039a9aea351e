// Stand-in for Crashlytics (crash reporting SDK, not served): chains an uncaught-exception handler that writes the stack trace to logcat; nothing is uploaded.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

/** Logs every uncaught exception, then hands it to the handler that was installed before. */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    @Override
    protected void onInit(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}

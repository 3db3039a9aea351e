/*
 * OkHttp event listener that times a call from callStart to responseHeadersEnd and logs that
 * duration with the URL and status code. When a 200 arrives while a failure timestamp is stored,
 * it resets the timestamp to 0. It then broadcasts a cloud-resumed action to the app's own
 * package.
 */
package com.telravio.android.retrofit.tools.retrofit;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

import java.util.Locale;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Response;

class TelravioCallEventListener extends EventListener {
    private static final String TAG = TelravioCallEventListener.class.getSimpleName();
    private Context mAppContext;
    private long callStartNanos;

    TelravioCallEventListener(@NonNull Context appContext){
        mAppContext = appContext;
    }

    @Override
    public void callStart(Call call) {
        // The start time is stored here and read when the response headers arrive.
        callStartNanos = System.nanoTime();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        LogUtil.info(TAG, "checkSpendTime->" + printSpendTimeInSeconds() + ", Response [" + response.request().url() + "]: " + response.code());
        // A stored value of 0 means no failure is recorded. Only a positive timestamp together
        // with exactly 200 triggers the reset, so a 204 does not.
        long lastFailedTime = TelravioPreferenceUtils.getLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0);
        if (lastFailedTime > 0 && response.code() == 200){
            LogUtil.info(TAG,"remove failed contact cloud time");
            TelravioPreferenceUtils.putLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0);

            // This connection came back. Broadcast to the receiver
            Intent in = new Intent("com.telravio.android.action.CONTACT_CLOUD_RESUMED");
            // Setting the package limits delivery to receivers inside this app.
            in.setPackage(mAppContext.getPackageName());
            mAppContext.sendBroadcast(in);
        }
    }

    private String printSpendTimeInSeconds() {
        // Divides elapsed nanoseconds by 10^9 and formats three decimals in the default locale.
        // For example, 1,234,567,890 ns gives "1.235 seconds", or "1,235 seconds" in comma-decimal
        // locales.
        return String.format(Locale.getDefault(), "%.3f seconds", ((System.nanoTime() - callStartNanos) / Math.pow(10, 9)));
    }
}

/*
 * Its methods are marked for WebView JavaScript access. It stores a debug flag with its delay,
 * login data and a credential handler, and returns what AppUtils.getLoginCredentials gives. It
 * also writes a password onto the device instance. Credentials reported by the page go to the
 * handler set with setHandler, delivered on the main thread.
 */
package com.telravio.directcontrol.cbe;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.utilities.AppUtils;

public class AndroidJsInterface {
    private static final String TAG = "AndroidJsInterface";
    private boolean mDebugMode = false;
    private int mDebugDelay = 0;
    private String mLoginData;
    private HttpBasicCedentialHandler mHanlder;

    public interface HttpBasicCedentialHandler {
        void onReceviedHttpBasicCedential(String userName, String password);
    }

    /**
     * Turning debug on gives a delay of 1000 and turning it off gives 0; the two fields always
     * change together.
     */
    @JavascriptInterface
    public void setDebugMode(boolean mode) {
        mDebugMode = mode;
        mDebugDelay = mDebugMode ? 1000 : 0;
    }

    @JavascriptInterface
    public boolean getDebugMode() {
        return mDebugMode;
    }

    @JavascriptInterface
    public int getDebugDelay() {
        return mDebugDelay;
    }

    @JavascriptInterface
    public void setLoginData(String data) {
        mLoginData = data;
    }

    @JavascriptInterface
    public String getLoginData() { return mLoginData; }

    /**
     * JavaScript interface calls do not arrive on the main thread, so the handler call is posted
     * to the main looper. Without a handler, the credentials are dropped after a log line.
     */
    @JavascriptInterface
    public void onReceviedHttpBasicCedential(final String userName, final String password) {
        LogUtil.debug(TAG, "onReceviedHttpBasicCedential");
        if (mHanlder != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mHanlder.onReceviedHttpBasicCedential(userName, password);
                }
            };
            handler.post(runnable);
        } else {
            LogUtil.debug(TAG, "mHanlder is null");
        }
    }

    @JavascriptInterface
    public void setHandler(HttpBasicCedentialHandler handler) {
        mHanlder = handler;
    }

    @JavascriptInterface
    public String getCrendentials() {
        return AppUtils.getLoginCredentials();
    }

    @JavascriptInterface
    public void setUserPassword(String password) {
        ADevice device = ADevice.getInstance(TelravioApplication.getAppInstance());
        device.password = password;
    }
}

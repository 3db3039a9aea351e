package com.telravio.directcontrol.appstore.clipboard;

import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;

/**
 * Class to hide the Clipboard implement.
 *
 */
public final class ClipboardWrapper {

    private static Clipboard mClipboard;
    private static final String TAG = "ClipboardWrapper";

    private ClipboardWrapper() {}

    /**
     * Retrieve the clip board instance which is suitable for the device
     * base platform.
     *
     * @return Clipboard
     */
    public static Clipboard getClipboard() {
        LogUtil.info(TAG, "android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        // The implementation is chosen once and cached, so later calls reuse it. SDK_INT is still
        // logged on every call.
        if (mClipboard == null) {

            // Honeycomb (API 11) is the first level with android.content.ClipboardManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mClipboard = new ClipboardImplAfterHoneyComb();
            } else {
                mClipboard = new ClipboardImplPreHoneyComb();
            }
        }
        return mClipboard;
    }
}

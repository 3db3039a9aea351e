// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Entry point of the Samsung Pass SDK. Without Samsung's fingerprint service the SDK is not
 * available, so initialize always refuses.
 */
public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass is not available on this device");
    }

    /** Since initialize never succeeds, no feature is enabled. */
    public boolean isFeatureEnabled(int feature) {
        return false;
    }
}

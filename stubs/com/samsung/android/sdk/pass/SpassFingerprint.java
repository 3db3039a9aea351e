// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Fingerprint access of the Samsung Pass SDK. Without Samsung's fingerprint service every call
 * that needs it throws UnsupportedOperationException, as the SDK does when the service is missing.
 */
public class SpassFingerprint {

    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_USER_CANCELLED = 8;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        throw new UnsupportedOperationException("Fingerprint service not found");
    }

    public void registerFinger(Context context, RegisterListener listener) {
        throw new UnsupportedOperationException("Fingerprint service not found");
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        throw new UnsupportedOperationException("Fingerprint service not found");
    }

    /** Nothing is being identified, since identification never starts. */
    public void cancelIdentify() {
    }
}

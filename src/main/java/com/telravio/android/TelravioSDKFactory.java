package com.telravio.android;

import android.content.Context;

/**
 * The {@code TelravioSDKFactory} is a singleton class, whose instance will be provided to clients
 * through its {@link #getSDK(android.content.Context)} method. The factory is thread safe.
 */
public final class TelravioSDKFactory {
    /**
     * Created on the first getSDK call and then kept. Later calls ignore their context argument
     * and return this instance.
     */
    private static TelravioSDKImpl mSdk = null;

    /**
     * Creates an instance of TelravioSDKFactory
     */
    private TelravioSDKFactory() {
    }

    /**
     * Get a singleton instance.
     *
     * @param context: the context used for creation
     * @return an instance with a singleton lifetime
     */
    public static synchronized TelravioSDK getSDK(Context context) {
        // The check runs under the class lock, so concurrent first calls create only one instance.
        if (mSdk == null) {
            mSdk = new TelravioSDKImpl(context);
        }
        return mSdk;
    }
}

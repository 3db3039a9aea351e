// Stand-in for Fabric's entry point (crash reporting SDK, not served): starts the given kits locally, nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

/** Starts kits once per process; later calls return the running instance and start nothing new. */
public class Fabric {
    private static Fabric sInstance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            for (Kit kit : kits) {
                kit.onInit(appContext);
            }
            sInstance = new Fabric();
        }
        return sInstance;
    }
}

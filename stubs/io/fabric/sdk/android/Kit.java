// Stand-in for Fabric's kit base (crash reporting SDK, not served): a kit started once with the app context.
package io.fabric.sdk.android;

import android.content.Context;

/** One feature started by Fabric.with. */
public abstract class Kit {
    /** Called once, when Fabric starts the kit. */
    protected abstract void onInit(Context context);
}

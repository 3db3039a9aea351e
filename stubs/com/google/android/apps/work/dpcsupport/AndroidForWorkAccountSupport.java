// Stand-in for Google's DPC support library (not served): checks the Play Store; adding the managed account always fails.
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AndroidForWorkAccountSupport {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private final Context mContext;

    /**
     * The admin component is not needed by the checks this stand-in makes.
     */
    public AndroidForWorkAccountSupport(Context context, ComponentName admin) {
        mContext = context;
    }

    /**
     * Succeeds when the Play Store is installed and enabled; reports it not found otherwise.
     */
    public void ensureWorkingEnvironment(WorkingEnvironmentCallback callback) {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(PLAY_STORE_PACKAGE, 0);
            if (info.enabled) {
                callback.onSuccess();
            } else {
                callback.onFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
            }
        } catch (PackageManager.NameNotFoundException e) {
            callback.onFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
        }
    }

    /**
     * The account for the token can only be added through Google's library, so this always
     * reports failure.
     */
    public void addAndroidForWorkAccount(String token, WorkAccountAddedCallback callback) {
        callback.onFailure(WorkAccountAddedCallback.Error.ACCOUNT_SUPPORT_UNAVAILABLE);
    }
}

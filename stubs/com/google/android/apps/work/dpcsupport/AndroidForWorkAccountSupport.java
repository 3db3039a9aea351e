// Stand-in for Google's DPC support library (not served): checks the Play Store; adds the managed account through the Google account authenticator.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class AndroidForWorkAccountSupport {

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /** Option under which the authenticator receives the EMM's enrollment token. */
    private static final String OPTION_TOKEN = "token";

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
     * Asks the Google account authenticator to add the managed account for the token, and
     * reports the account it added; any authenticator error, or a result without an account,
     * is reported as a failure.
     */
    public void addAndroidForWorkAccount(String token, final WorkAccountAddedCallback callback) {
        Bundle options = new Bundle();
        options.putString(OPTION_TOKEN, token);
        Activity activity = mContext instanceof Activity ? (Activity) mContext : null;
        AccountManager.get(mContext).addAccount(GOOGLE_ACCOUNT_TYPE, null, null, options, activity,
                (AccountManagerFuture<Bundle> future) -> {
                    try {
                        Bundle result = future.getResult();
                        String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                        String type = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
                            callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
                        } else {
                            callback.onAccountReady(new Account(name, type), null);
                        }
                    } catch (Exception e) {
                        callback.onFailure(WorkAccountAddedCallback.Error.EXCEPTION_ADDING_ACCOUNT);
                    }
                }, null);
    }
}

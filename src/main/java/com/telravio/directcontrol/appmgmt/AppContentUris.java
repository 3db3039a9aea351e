/*
 * Builds content URIs for one package's managed configuration from the contract's authority and
 * path constants. The config URI is the base, and the keys, changes and commands URIs each add one
 * segment to it.
 */
package com.telravio.directcontrol.appmgmt;

import android.net.Uri;

public final class AppContentUris {

    private static AppContentUris mAppContentUris;

    private AppContentUris() {
    }

    /**
     * Creates the single instance on the first call; the object holds no state, so every instance
     * builds the same URIs.
     */
    public static AppContentUris getInstance() {
        if (mAppContentUris == null) {
            mAppContentUris = new AppContentUris();
        }
        return mAppContentUris;
    }

    public Uri getConfigUri(String packageName) {
        Uri uri = AppConfigContract.AUTHORITY_URI.buildUpon().appendPath(packageName).appendPath(AppConfigContract.CONFIG).build();
        return uri;
    }

    public Uri getKeyUri(String packageName) {
        return getConfigUri(packageName).buildUpon().appendPath(AppConfigContract.CONFIG_KEYS).build();
    }

    public Uri getChangesUri(String packageName) {
        return getConfigUri(packageName).buildUpon().appendPath(AppConfigContract.CONFIG_CHANGES).build();
    }

    public Uri getCommandsUri(String packageName) {
        return getConfigUri(packageName).buildUpon().appendPath(AppConfigContract.CONFIG_COMMANDS).build();
    }

}

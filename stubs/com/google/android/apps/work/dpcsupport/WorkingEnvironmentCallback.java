// Stand-in for Google's DPC support library (not served): result of preparing the device to add a managed Google Play account.
package com.google.android.apps.work.dpcsupport;

public interface WorkingEnvironmentCallback {

    enum Error {
        PLAY_STORE_NOT_FOUND,
        PLAY_STORE_OUTDATED,
        PLAY_STORE_DOWNLOAD_FAILED,
        PLAY_STORE_DOWNLOAD_TIMEOUT
    }

    void onSuccess();

    void onFailure(Error error);
}

/*
 * Keeps a process-wide list of apps being downloaded, with synchronized methods that add, look up,
 * update and remove entries and compute a download percentage. Every lookup matches apps by
 * rowKey, and adding skips an app whose rowKey is already listed.
 */
package com.telravio.directcontrol.applicationpolicy;

import com.telravio.directcontrol.appstore.MobileApp;

import java.util.ArrayList;
import java.util.List;

public final class AppDownloadManager {
    private static AppDownloadManager mInstance;
    private List<MobileApp> mAppDownloadArray;

    private AppDownloadManager() {
        if (mAppDownloadArray == null) {
            mAppDownloadArray = new ArrayList<>();
        }
    }

    public static AppDownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppDownloadManager();
        }
        return mInstance;
    }

    /**
     * Returns true when no listed app matches the rowKey; otherwise it returns what List.remove
     * reports.
     */
    public synchronized boolean removeAppFromDownload(MobileApp app) {
        boolean result = true;
        for (final MobileApp downloadApp : mAppDownloadArray) {
            if (app.rowKey.equals(downloadApp.rowKey)) {
                result = mAppDownloadArray.remove(app);
                break;
            }
        }
        return result;
    }

    public synchronized void addAppToDownload(MobileApp app) {
        boolean result = isAppDownloading(app);
        if (!result) {
            mAppDownloadArray.add(app);
        }
    }

    public synchronized boolean isAppDownloading(final MobileApp app) {
        for (final MobileApp downloadApp : mAppDownloadArray) {
            if (app.rowKey.equals(downloadApp.rowKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the list itself, so callers see and share later changes.
     */
    public synchronized List<MobileApp> getAppDownloadArray() {
        return mAppDownloadArray;
    }

    public synchronized int getAppDownloadedProgress(MobileApp app) {
        int percent = 0;
        for (final MobileApp downloadApp : mAppDownloadArray) {
            if (app.rowKey.equals(downloadApp.rowKey)) {
                // avoid dividing by zero while the total size is unknown
                if (downloadApp.totalSize > 0) {
                    // The value is multiplied by 100 before dividing: 512 of 2048 gives 51200 /
                    // 2048 = 25.
                    percent = (int) (downloadApp.downloadedSize * 100 / downloadApp.totalSize);
                }
                break;
            }
        }
        return percent;
    }

    public synchronized void updateAppStatus(MobileApp app, int status) {
        for (final MobileApp downloadApp : mAppDownloadArray) {
            if (app.rowKey.equals(downloadApp.rowKey)) {
                downloadApp.status = status;
                // a finished operation leaves the download list
                if (status == 1) {
                    mAppDownloadArray.remove(app);
                }
                // Breaking right after a removal stops the for-each loop before its iterator moves
                // on over the changed list, which would throw ConcurrentModificationException.
                break;
            }
        }
    }
}

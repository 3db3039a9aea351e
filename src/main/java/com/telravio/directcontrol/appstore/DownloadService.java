package com.telravio.directcontrol.appstore;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.data.AppBinaryUrlResult;
import com.telravio.android.utils.AppUtils;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.applicationpolicy.AppDownloadManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.ParserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import retrofit2.Response;

/**
 * Background job that downloads in-house app packages into the external cache folder, where
 * AppsManager and AppInstallManager expect them, and then hands them on for installation.
 * Progress is kept on the app's AppDownloadManager entry and announced with the local
 * ACTION_UPDATE_PROGRESS broadcast and the apps notification.
 */
public class DownloadService extends CommonIntentService {
    private static final String TAG = "DownloadService";

    public static final String ACTION_UPDATE_PROGRESS = "com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS";
    private static final String ACTION_DOWNLOAD_MOBILE_APP = "com.telravio.directcontrol.action.DOWNLOAD_MOBILE_APP";
    private static final String ACTION_DOWNLOAD_RECOMMEND_APP = "com.telravio.directcontrol.action.DOWNLOAD_RECOMMEND_APP";
    private static final String EXTRA_ROW_KEY = "row_key";

    private static final int BUFFER_SIZE = 8192;

    /**
     * Apps waiting for the job, by rowKey. Intents cannot carry a MobileApp, so it waits here.
     */
    private static final Map<String, MobileApp> sPendingApps = new ConcurrentHashMap<>();

    /**
     * Downloads one app whose url is already set. The app becomes the download manager's entry
     * for its rowKey, so the list shows its progress.
     */
    public static void startDownloadMobileApp(Context context, MobileApp app) {
        AppDownloadManager downloadManager = AppDownloadManager.getInstance();
        downloadManager.removeAppFromDownload(app);
        downloadManager.addAppToDownload(app);
        sPendingApps.put(app.rowKey, app);
        Intent intent = new Intent(context, DownloadService.class)
                .setAction(ACTION_DOWNLOAD_MOBILE_APP)
                .putExtra(EXTRA_ROW_KEY, app.rowKey);
        enqueueWork(context, DownloadService.class, JobIdConstants.jobIds.get(TAG), intent);
    }

    /**
     * Downloads and silently installs every visible recommended in-house app that is missing or
     * out of date.
     */
    public static void startDownloadRecommendApp(Context context) {
        Intent intent = new Intent(context, DownloadService.class).setAction(ACTION_DOWNLOAD_RECOMMEND_APP);
        enqueueWork(context, DownloadService.class, JobIdConstants.jobIds.get(TAG), intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        LogUtil.debug(TAG, "onHandleWork action: " + action);
        if (ACTION_DOWNLOAD_MOBILE_APP.equals(action)) {
            MobileApp app = sPendingApps.remove(intent.getStringExtra(EXTRA_ROW_KEY));
            if (app != null) {
                downloadMobileApp(app, false);
            }
        } else if (ACTION_DOWNLOAD_RECOMMEND_APP.equals(action)) {
            downloadRecommendApps();
        }
    }

    private void downloadRecommendApps() {
        List<MobileApp> apps = ParserUtils.getMobileAppsFromCursor(
                DBAdapter.getDBInstance().query("mobileapp", null, null, null, "name"));
        if (apps == null) {
            LogUtil.debug(TAG, "No mobile apps to download");
            return;
        }
        AppsManager appsManager = AppsManager.getInstance(this);
        appsManager.forceReloadAllAppsStatus();
        appsManager.analyzeAppStatus(apps);
        AppDownloadManager downloadManager = AppDownloadManager.getInstance();
        TelravioRestService restService = RestServiceFactory.createRestService(this);
        for (MobileApp app : apps) {
            // Only in-house packages can be fetched; store apps install through Google Play.
            if (!app.recommended || app.hide || app.type != 1 || app.status == 1
                    || downloadManager.isAppDownloading(app)) {
                continue;
            }
            try {
                AppBinaryUrlResult binaryUrl = AppUtils.isCloud175Above() ?
                        restService.generateAppBinaryInfo(app.rowKey) : restService.getAppBinaryUrl(app.rowKey);
                app.url = binaryUrl.url;
                app.checksum = binaryUrl.checksum;
            } catch (Exception e) {
                LogUtil.error(TAG, "Unable to get the binary url of " + app.name + ": " + e.getMessage());
                continue;
            }
            if (TextUtils.isEmpty(app.url)) {
                LogUtil.warning(TAG, "Empty binary url for " + app.name);
                continue;
            }
            downloadManager.addAppToDownload(app);
            downloadMobileApp(app, true);
        }
    }

    /**
     * Downloads the package, then installs it: into the container through AppInstallManager, or on
     * the device through the agent when the device allows silent installs. Otherwise the file is
     * left in place and the user installs it from the app list.
     */
    private void downloadMobileApp(MobileApp app, boolean isSilentMode) {
        AppsNotificationManager notificationManager = AppsNotificationManager.getInstance(this);
        notificationManager.storeAppDetails(app);
        notificationManager.showNotification(app.name, AppsNotificationManager.PROGRESS_DOWNLOADING);

        File file = new File(getExternalCacheDir(), AppsManager.getAppFileName(app));
        boolean downloaded = download(app, file);
        AppDownloadManager downloadManager = AppDownloadManager.getInstance();
        if (!downloaded) {
            downloadManager.removeAppFromDownload(app);
            notificationManager.showNotification(app.name, AppsNotificationManager.PROGRESS_DOWNLOAD_FAILED);
            if (!isSilentMode) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AppInstallManager.ACTION_GET_DOWNLOAD_APP_URL_FAIL));
            }
        } else if (app.installTarget == 1) {
            // AppInstallManager finds the file now, so it installs rather than downloading again.
            downloadManager.removeAppFromDownload(app);
            notificationManager.showNotification(app.name, AppsNotificationManager.PROGRESS_INSTALLING);
            AppInstallManager.getInstance().installAppToContainer(this, app, isSilentMode);
        } else if (SamsungAgentManager.getInstance().isSAFEDevice()) {
            // The entry stays until the package receiver reports the app installed.
            notificationManager.showNotification(app.name, AppsNotificationManager.PROGRESS_INSTALLING);
            AppsManager.getInstance(this).installAppSilently(file.getAbsolutePath());
        } else {
            downloadManager.removeAppFromDownload(app);
            notificationManager.showNotification(app.name, AppsNotificationManager.PROGRESS_DOWNLOADED);
        }
        sendProgress();
    }

    /**
     * Writes to a temporary file first, so a broken download never leaves a file that looks
     * complete, and keeps it only when it matches the checksum the cloud sent for it (older clouds
     * send none). The package comes through the REST client, which signs the request to the cloud
     * and trusts the cloud's certificate as the app's settings say.
     */
    private boolean download(MobileApp app, File file) {
        File tempFile = new File(file.getPath() + ".part");
        boolean result = false;
        try {
            Response<ResponseBody> response = RestServiceFactory.createRestService(this).downloadApk(app.url).execute();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                LogUtil.error(TAG, "Download of " + app.name + " failed with " + response.code());
                return false;
            }
            app.totalSize = body.contentLength();
            app.downloadedSize = 0;
            int lastPercent = -1;
            MessageDigest digest = DigestUtils.getSha256Digest();
            try (InputStream in = new DigestInputStream(body.byteStream(), digest); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    app.downloadedSize += read;
                    // One broadcast per percent keeps the list from redrawing on every buffer.
                    int percent = AppDownloadManager.getInstance().getAppDownloadedProgress(app);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        sendProgress();
                    }
                }
            }
            if (!TextUtils.isEmpty(app.checksum) && !app.checksum.equalsIgnoreCase(Hex.encodeHexString(digest.digest()))) {
                LogUtil.error(TAG, "Download of " + app.name + " does not match its checksum");
                return false;
            }
            result = (file.exists() && !file.delete()) ? false : tempFile.renameTo(file);
            LogUtil.info(TAG, "Downloaded " + app.name + " (" + app.downloadedSize + " bytes): " + result);
        } catch (IOException | RuntimeException e) {
            LogUtil.error(TAG, "Download of " + app.name + " failed: " + e.getMessage());
        } finally {
            if (tempFile.exists() && !tempFile.delete()) {
                LogUtil.warning(TAG, "Unable to delete " + tempFile);
            }
        }
        return result;
    }

    private void sendProgress() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPDATE_PROGRESS));
    }
}

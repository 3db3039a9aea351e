/*
 * Downloads store mobile apps and installs them into a device container, reporting each outcome as
 * a local broadcast. The two public entry points take the application context and queue the work
 * on ThreadModule; the background steps throw if they run on the main thread. An install first
 * asks the agent service whether a container exists. It then installs the cached package file if
 * one is present; otherwise it re-queues the app in AppDownloadManager and fetches the binary URL,
 * which starts DownloadService. In silent mode the install-result broadcasts are not sent, but the
 * container-missing and URL-failure broadcasts still are.
 */
package com.telravio.directcontrol.appstore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.AppBinaryUrlResult;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AppUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.applicationpolicy.AppDownloadManager;
import com.telravio.directcontrol.knox.KnoxSSOManager;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public final class AppInstallManager {
	private static final String TAG = "AppInstallManager";
	
	/**
	 * None of the broadcasts sent here carry extras, so receivers learn only which outcome
	 * occurred.
	 */
	public static final String ACTION_APP_INSTALLED = "com.telravio.directcontrol.action.APP_INSTALLED";
	public static final String ACTION_APP_MALICIOUS = "com.telravio.directcontrol.action.APP_MALICIOUS";
	public static final String ACTION_APP_DOWNLOADING = "com.telravio.directcontrol.action.APP_DOWNLOADING";
	public static final String ACTION_APP_ALREADY_DOWNLOADING_ON_BACKGROUND = "com.telravio.directcontrol.action.APP_ALREADY_DOWNLOADING_ON_BACKGROUND";
	public static final String ACTION_GET_DOWNLOAD_APP_URL_FAIL = "com.telravio.directcontrol.action.GET_DOWNLOAD_APP_URL_FAIL";
	public static final String ACTION_GENERIC_FAIL = "com.telravio.directcontrol.action.GENERIC_FAIL";
	public static final String ACTION_CONTAINER_NOT_EXIST = "com.telravio.directcontrol.action.CONTAINER_NOT_EXIST";
	
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile AppInstallManager mSingleton;
	private AppInstallManager() {

	}

	public static AppInstallManager getInstance() {
		if (mSingleton == null) {
			synchronized (AppInstallManager.class) {
				if (mSingleton == null) {
					mSingleton = new AppInstallManager();
				}
			}
		}
		return mSingleton;
	}

	public void downloadApp(Context context, final MobileApp mobileApp) {
        // A null context returns without any broadcast, so listeners hear nothing.
        if(checkContextNull(context)){
            return;
        }
		// The application context is captured so the queued task keeps no reference to a caller's
		// Activity.
		final Context applicationContext = context.getApplicationContext();

        ThreadModule.getInstance().enqueueTask(new Runnable() {
			@Override
            @RunOnBackgroundThread
			public void run() {
				startDownloadAppUrl(applicationContext, mobileApp);
			}
		});
	}

	public void installAppToContainer(Context context, final MobileApp mobileApp,
                                      final boolean isSilentMode) {
		
		if (checkContextNull(context)){
            return;
        }
		final Context applicationContext = context.getApplicationContext();

        ThreadModule.getInstance().enqueueTask(new Runnable() {
			@Override
            @RunOnBackgroundThread
			public void run() {
				startInstallAppToContainer(mobileApp, applicationContext, isSilentMode);
			}
		});
	}

	/**
	 * Install the app into the Knox container if the container exists.
	 * Must not be called on the main thread.
	 */
	private void startInstallAppToContainer(final MobileApp mobileApp, final Context context, final boolean isSilentMode) {
        // The agent service and REST calls below block, so this throws a RuntimeException if
        // reached from the main looper thread.
        checkRunOnMainThread();

        IKnoxAgentService iKnoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
        boolean doesContainerExist = false;
        if(iKnoxAgentService != null){
            try{
                // A RemoteException leaves doesContainerExist false, so the install is reported as
                // a missing container.
                doesContainerExist = iKnoxAgentService.doesContainerExist();
            }catch (RemoteException e){
                LogUtil.warning(TAG, e);
            }
        }
		// This broadcast is sent even in silent mode.
		if (iKnoxAgentService == null || !doesContainerExist) {
            //Send the broadcast to indicate result.
            Intent intent = new Intent(ACTION_CONTAINER_NOT_EXIST);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			return;
		}

		AppDownloadManager appDownloadManager = AppDownloadManager.getInstance();

		installAppToContainer(context, appDownloadManager,
				iKnoxAgentService, mobileApp, isSilentMode);

	}

	/**
	 * @param isSilentMode When it is silent mode, no result broadcast is sent.
	 */
	private void installAppToContainer(final Context context, final AppDownloadManager appDownloadManager,
			IKnoxAgentService iKnoxAgentService, final MobileApp mobileApp, final boolean isSilentMode) {
		// The package is looked up in the external cache under AppsManager.getAppFileName;
		// handleInstallPackageResult checks the same path.
		File downloadApp = new File(context.getExternalCacheDir(), AppsManager.getAppFileName(mobileApp));
		if (downloadApp.exists()) {
			String downloadPath = downloadApp.getAbsolutePath();
			try {
                //True means the install package action was run as asynchronous with success,
                // but not means it already checks whether install app successfully yet.
                // The result will be notified in callback updateStatus().
				boolean hasSuccess = iKnoxAgentService.installPackage(downloadPath, 503, new KnoxAppCallback.Stub() {
					@Override
					public void updateStatus(int errorcode, Bundle error_info) throws RemoteException {
						LogUtil.debug(TAG, "updateStatus:errorcode:" + errorcode + ",mApp:"
											+ mobileApp);
						// Only error code 1006 is handled as success; any other code is reported
						// as a failed install.
						if (errorcode == 1006) {
							//inject into whitelist.
							if(mobileApp != null) {
								KnoxSSOManager.getInstance().insertWhitelistFromAppstore(
										mobileApp.name, mobileApp.packageName);
							}
							// App status is refreshed before the success broadcast, so receivers
							// see the updated state.
							reloadAppStatus(context, mobileApp);
							handleInstallPackageResult(context, appDownloadManager, mobileApp,
									R.string.appdetails_toast_knox_app_installed, true, isSilentMode);
						} else {
							handleInstallPackageResult(context, appDownloadManager, mobileApp,
									R.string.appdetails_dialog_install_knoxapp_failed, false, isSilentMode);
						}
					}
				}, mobileApp.packageName);
                //NOTE: Because "installPackage()" is asynchronous function, so it may still not run into the callback function "updateStatus()" even it return true.
                if (!hasSuccess) {
                    // A false return is reported as a failure at once, without waiting for
                    // updateStatus.
                    handleInstallPackageResult(context, appDownloadManager, mobileApp,
                            R.string.appdetails_dialog_install_knoxapp_failed, false, isSilentMode);
                }
			} catch (RemoteException e) {
				// The attempt is reported as a failed install.
				LogUtil.error(TAG, "checkContainerRemoteError");
				handleInstallPackageResult(context, appDownloadManager, mobileApp,
						R.string.appdetails_dialog_install_knoxapp_failed, false, isSilentMode);
			}
		} else {
			// With no cached file, the app is removed and re-added so its download entry starts
			// fresh, then the URL is fetched; the install is not retried here after the download
			// finishes.
			appDownloadManager.removeAppFromDownload(mobileApp);
			appDownloadManager.addAppToDownload(mobileApp);
			startDownloadAppUrl(context, mobileApp);
		}
	}

	/**
	 * On success it sends ALREADY_DOWNLOADING_ON_BACKGROUND if AppDownloadManager still lists the
	 * app as downloading, otherwise APP_INSTALLED. On failure it sends GENERIC_FAIL and drops the
	 * app from the download list only when its file is gone, so an app whose package is still
	 * cached stays listed.
	 */
	private void handleInstallPackageResult(Context context, AppDownloadManager appDownloadManager,
			MobileApp mobileApp, int promptContentResId, boolean installSuccess, boolean isSilentMode){
        Intent intent;
		if (installSuccess) {
			if(appDownloadManager.isAppDownloading(mobileApp)) {
				intent = new Intent(ACTION_APP_ALREADY_DOWNLOADING_ON_BACKGROUND);
			}else {
				intent = new Intent(ACTION_APP_INSTALLED);
			}
        } else {
			//remove app from DownloadManager when installing app fail and downloaded file does not exist.
			File downloadApp = new File(context.getExternalCacheDir(), AppsManager.getAppFileName(mobileApp));
			if (!downloadApp.exists()) {
				appDownloadManager.removeAppFromDownload(mobileApp);
			}
			intent = new Intent(ACTION_GENERIC_FAIL);
        }
		if(!isSilentMode) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * force to update the package name and update the relationship about app status
	 */
	private void reloadAppStatus(Context context, MobileApp mobileApp) {
		// Every app's status is reloaded first, then this app's status is analyzed against the
		// refreshed data.
		AppsManager.getInstance(context).forceReloadAllAppsStatus();
		AppsManager.getInstance(context).analyzeAppStatus(mobileApp);
	}

	/**
	 * AppUtils.isCloud175Above chooses between generateAppBinaryInfo and getAppBinaryUrl. Either
	 * way the result's checksum and URL are written into the passed MobileApp, which then carries
	 * them into DownloadService.
	 */
	private void startDownloadAppUrl(Context context, MobileApp mobileApp){
        checkRunOnMainThread();

		TelravioRestService telravioRestService = RestServiceFactory.createRestService(context);
		try{
			AppBinaryUrlResult appBinaryUrlResult;
			if(AppUtils.isCloud175Above()) {
				appBinaryUrlResult = telravioRestService.generateAppBinaryInfo(mobileApp.rowKey);
			}else{
				appBinaryUrlResult = telravioRestService.getAppBinaryUrl(mobileApp.rowKey);
			}
			mobileApp.checksum = appBinaryUrlResult.checksum;
			mobileApp.url = appBinaryUrlResult.url;
			
			// An empty or null URL is treated like a request failure rather than starting a
			// download.
			if (TextUtils.isEmpty(mobileApp.url)) {
				notifyUserGetDownloadAppUrlWasFail(context, mobileApp, "urlWasEmpty");
			} else {
				Intent downloadAppIntent = new Intent(ACTION_APP_DOWNLOADING);
				// The DOWNLOADING broadcast is sent before the service is started.
				LocalBroadcastManager.getInstance(context).sendBroadcast(downloadAppIntent);
                DownloadService.startDownloadMobileApp(context, mobileApp);
			}
		} catch(TelravioHttpException e){
			// HTTP, JSON and IO failures all take the same failure path.
			notifyUserGetDownloadAppUrlWasFail(context, mobileApp, e.getMessage());
		} catch (JSONException e) {
			notifyUserGetDownloadAppUrlWasFail(context, mobileApp, e.getMessage());
        } catch (IOException e) {
			notifyUserGetDownloadAppUrlWasFail(context, mobileApp, e.getMessage());
		}
	}
	
	/**
	 * Drops the app from the download list so it no longer counts as downloading, then broadcasts
	 * the URL failure.
	 */
	private void notifyUserGetDownloadAppUrlWasFail(Context context, MobileApp mobileApp, String failureString) {
        LogUtil.error(TAG, "checkGetAppBinaryUrlResultError");
		// Remove expected download app and tell the user
		AppDownloadManager.getInstance().removeAppFromDownload(mobileApp);
		Intent intent = new Intent(ACTION_GET_DOWNLOAD_APP_URL_FAIL);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	private void checkRunOnMainThread() {
		// Compares the current thread's looper with the main looper; a thread with no looper
		// passes.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("youShouldRunOnSafeThread");
		}
	}

    /**
     * Returns true for a null context, and both public entry points then return without queueing
     * anything.
     */
    private boolean checkContextNull(Context context) {
        if (context == null) {
            LogUtil.debug(TAG, "checkContextNull");
            return true;
        }
        return false;
    }
	
}

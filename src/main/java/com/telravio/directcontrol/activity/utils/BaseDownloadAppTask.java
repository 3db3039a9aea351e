/*
 * Resolves where an app's binary can be fetched from and hands it to the downloader.
 * doInBackground asks the REST service for a URL and checksum by the app's rowKey, calling
 * generateAppBinaryInfo when AppUtils.isCloud175Above() is true and getAppBinaryUrl otherwise, and
 * writes both into the MobileApp it was given. onPostExecute then either starts DownloadService
 * with that updated app, or logs the error, drops the app from AppDownloadManager and shows an
 * alert if the activity is still open.
 */
package com.telravio.directcontrol.activity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.AppBinaryUrlResult;
import com.telravio.android.utils.AppUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.applicationpolicy.AppDownloadManager;
import com.telravio.directcontrol.appstore.DownloadService;
import com.telravio.directcontrol.appstore.MobileApp;

import java.lang.ref.WeakReference;

/**
 * Base class of AsyncTask to get download application binary URL.
 */
public class BaseDownloadAppTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "BaseDownloadAppTask";
	/**
	 * Held weakly so a running task does not keep a closed activity alive; it is checked before
	 * the failure dialog is shown.
	 */
	private final WeakReference<Activity> mWeakReference;
	private MobileApp mApp;
	private TelravioRestService mRestService;
	private String mMsg;

	public BaseDownloadAppTask(Activity activity, MobileApp app) {
		mWeakReference = new WeakReference<Activity>(activity);
		mApp = app;
		mRestService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		try {
			AppBinaryUrlResult binaryUrl;
			if (AppUtils.isCloud175Above()) {
				binaryUrl = mRestService.generateAppBinaryInfo(mApp.rowKey);
			} else {
				binaryUrl = mRestService.getAppBinaryUrl(mApp.rowKey);
			}
			// Fills the caller's MobileApp in place, so the same object later passed to
			// DownloadService carries the URL and checksum.
			mApp.url = binaryUrl.url;
			mApp.checksum = binaryUrl.checksum;
			result = true;
		} catch (Exception e) {
			// Any exception lands here, including one from a null result. Its message is kept for
			// the error log in onPostExecute.
			result = false;
			mMsg = e.getMessage();
		}
		return result;

	}

	@Override
	protected void onPostExecute(Boolean result) {
		LogUtil.info(TAG, "Get apk url: " + result);
		if (result) {
			DownloadService.startDownloadMobileApp(TelravioApplication.getAppInstance(), mApp);

		} else {
			LogUtil.error(TAG, mMsg);

			AppDownloadManager.getInstance().removeAppFromDownload(mApp);

			Activity activity = mWeakReference.get();
			if (activity != null && (!activity.isFinishing())) {

				new AlertDialog.Builder(activity).setTitle(R.string.appdetails_alert_download_title)
						.setMessage(R.string.appdetails_alert_download_msg)
						.setPositiveButton(android.R.string.ok, null).create().show();
			}
		}
	}
}

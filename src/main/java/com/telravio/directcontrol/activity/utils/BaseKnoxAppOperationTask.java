/*
 * Runs one of four operations on a container app through IKnoxAgentService, chosen by mAction:
 * open, install from a cached APK, update from the APK path in mParam, or uninstall.
 * doInBackground first checks that the container is accessible, then calls the agent. Install,
 * update and uninstall pass a KnoxAppCallback whose updateStatus sets mReasonRes and calls the
 * matching on... hook for subclasses to override. mReasonRes is shared by the background work, the
 * callbacks and onPostExecute, which shows it as the failure message. On success, onPostExecute
 * only shows a toast, and only while the app is still downloading.
 */
package com.telravio.directcontrol.activity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.applicationpolicy.AppDownloadManager;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.appstore.MobileApp;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.KnoxSSOManager;
import com.telravio.directcontrol.knox.KnoxUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Base class of AsyncTask to do operations on Knox Apps (Open, install,
 * uninstall, update).
 */
public class BaseKnoxAppOperationTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "BaseKnoxAppOperationTask";

	/**
	 * Values for mAction. Any other value skips every branch in doInBackground and reports
	 * success.
	 */
	public static final int OPEN = 0;
	public static final int INSTALL = 1;
	public static final int UNINSTALL = 2;
	public static final int UPDATE = 3;

	protected int mAction;
	/**
	 * Read only by UPDATE, as the path of the APK to install.
	 */
	protected String mParam;
	protected WeakReference<Activity> mWeakReference;
	protected MobileApp mApp;
	/**
	 * String resource id of the message to show, 0 while nothing has failed. It is set by the
	 * container check, by each branch before it calls the agent, and by the callbacks when the
	 * agent reports success.
	 */
	private int mReasonRes;
	private AppDownloadManager mMan = AppDownloadManager.getInstance();

	public BaseKnoxAppOperationTask(Activity activity, MobileApp app, int action) {
		mWeakReference = new WeakReference<Activity>(activity);
		mApp = app;
		mAction = action;
	}

	public BaseKnoxAppOperationTask(Activity activity, MobileApp app, int action, String param) {
		mWeakReference = new WeakReference<Activity>(activity);
		mApp = app;
		mAction = action;
		mParam = param;
	}

	/**
	 * No-op hooks for subclasses. Each gets mReasonRes boxed as an Integer, from an agent callback
	 * or, for downloading, straight from doInBackground.
	 */
	public void onAppInstalled(Object param) {

	}

	public void onAppDownloading(Object param) {

	}

	public void onAppUpdated(Object param) {

	}

	public void onAppUninstalled(Object param) {

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result = false;
		IKnoxAgentService agentDevice = SamsungAgentManager.getInstance().getKnoxAgentService();
		if (agentDevice != null) {
			try {
				// A nonzero value is already a reason resource and is shown unchanged by the
				// failure dialog.
				mReasonRes = KnoxUtils.isContainerAccessible();
				if (mReasonRes != 0) {
					return false;
				}

				if (mAction == OPEN) {
					// Set before the call so that a false result or a RemoteException reports this
					// message, unless it is narrowed below.
					mReasonRes = R.string.appdetails_dialog_open_knoxapp_failed;
					LogUtil.debug(TAG, "Container state is " + agentDevice.getContainerStatus());
					result = agentDevice.startApp(
							KnoxUtils.removeContainerizedPackagePrefix(mApp.packageName), null);
					if (!result) {
						// When the agent cannot start the app and there is also no launch intent
						// for the package, the reason becomes the not-allowed message. Otherwise
						// the generic failure stays.
						Intent intent = KnoxUtils.getLaunchIntentForKnoxPackage(
								TelravioApplication.getAppInstance(), mApp.packageName);
						if (intent == null) {
							mReasonRes = R.string.appdetails_dialog_open_knoxapp_not_allowed;
						}
					}
					return result;
				} else if (mAction == INSTALL) {
					// The APK is looked up in the external cache under the file name AppsManager
					// gives for this app.
					File apkFile = new File(TelravioApplication.getAppInstance()
							.getExternalCacheDir(),
							AppsManager.getAppFileName(mApp));
					if (apkFile.exists()) {
						mReasonRes = R.string.appdetails_dialog_install_knoxapp_failed;
						String apkPath = apkFile.getAbsolutePath();
						// The returned boolean is used as the task result. The status code comes
						// later through updateStatus.
						return agentDevice.installPackage(apkPath, 503, new KnoxAppCallback.Stub() {
							@Override
							public void updateStatus(int errorCode, Bundle arg1)
									throws RemoteException {
								LogUtil.debug(TAG,
										"updateStatus:errorcode:" + errorCode + ",mApp:" + mApp);
								// package added
								if (errorCode == 1006) {

									if (null != mApp) {
										KnoxSSOManager.getInstance().insertWhitelistFromAppstore(
												mApp.name, mApp.packageName);
									}
									mReasonRes = R.string.appdetails_toast_knox_app_installed;
								}
								// Called for every status code, so the hook gets the
								// install-failed reason unless code 1006 replaced it.
								onAppInstalled(mReasonRes);
							}
						}, mApp.packageName);
					} else {
						// With no cached APK, the app is re-queued for download and the branch
						// falls through to success, so onPostExecute can show the downloading
						// toast. The hook gets 0 because the container check returned 0.
						mMan.removeAppFromDownload(mApp);
						mMan.addAppToDownload(mApp);
						onAppDownloading(mReasonRes);
					}
				} else if (mAction == UPDATE) {
					// With a null mParam nothing is sent and the task still reports success.
					if (mParam != null) {
						mReasonRes = R.string.appdetails_dialog_update_knoxapp_failed;
						return agentDevice.installPackage(mParam, 503,
								new KnoxAppCallback.Stub() {
									@Override
									public void updateStatus(int errorCode, Bundle arg1)
											throws RemoteException {
										LogUtil.debug(TAG, "updateStatus:errorcode:" + errorCode
												+ ",mApp:" + mApp);

										// The download entry is cleared for every status,
										// successful or not.
										mMan.removeAppFromDownload(mApp);

										// package added
										if (1006 == errorCode) {
											mReasonRes = R.string.appdetails_toast_knox_app_updated;
										}

										onAppUpdated(mReasonRes);
									}
								}, mApp.packageName);
					}
				} else if (mAction == UNINSTALL) {
					mReasonRes = R.string.appdetails_dialog_uninstall_knoxapp_failed;
					// The agent gets the package name with its container prefix removed, while the
					// whitelist removal below uses the full name.
					return agentDevice.uninstallPackage(
							KnoxUtils.removeContainerizedPackagePrefix(mApp.packageName),
							new KnoxAppCallback.Stub() {
								@Override
								public void updateStatus(int errorCode, Bundle arg1)
										throws RemoteException {
									// package deleted
									if (errorCode == 1008) {
										KnoxSSOManager.getInstance().removeWhitelistForAppstore(
												mApp.packageName);
										mReasonRes = R.string.appdetails_toast_knox_app_uninstalled;
									}

									onAppUninstalled(mReasonRes);
								}
							});
				}
			} catch (RemoteException e) {
				LogUtil.warning(TAG, e);
				return false;
			}
			LogUtil.debug(TAG, "Finish talking to agent");
			result = true;
		} else {
			// Without an agent service this reason makes onPostExecute offer to create a container
			// instead of a plain alert.
			mReasonRes = R.string.appdetails_dialog_container_does_not_exist;
			result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		if (result) {
			// A successful result shows a toast only while the manager still lists the app as
			// downloading, as after the INSTALL re-queue.
			if (mMan.isAppDownloading(mApp)) {

				Activity activity = mWeakReference.get();
				if (activity != null && (!activity.isFinishing())) {
					Toast.makeText(activity,
							R.string.this_application_is_being_downloaded_or_updated_on_the_background,
							Toast.LENGTH_LONG).show();
				} else {
					LogUtil.debug(TAG, "taskCanceledByActivityReferenceLost");
				}

			}
		}

		else {

			// The download entry is kept if packageName_versionCode.apk is already cached, and
			// removed otherwise.
			File apkFile = new File(TelravioApplication.getAppInstance().getExternalCacheDir(),
					mApp.packageName + "_" + mApp.versionCode + ".apk");
			if (!apkFile.exists()) {
				mMan.removeAppFromDownload(mApp);
			}

			Activity activity = mWeakReference.get();
			if (activity != null && (!activity.isFinishing())) {
				// Only the missing-container reason gets a Yes button, which starts container
				// creation for this activity through KLMSUtil.
				if (mReasonRes == R.string.appdetails_dialog_container_does_not_exist) {
					new AlertDialog.Builder(activity)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(mReasonRes)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									KLMSUtil klmsUtil = new KLMSUtil();
									klmsUtil.userCreateContainer(activity);
								}
							})
							.setNegativeButton(android.R.string.cancel, null).create().show();
				} else {
					new AlertDialog.Builder(activity)
							.setTitle(android.R.string.dialog_alert_title).setMessage(mReasonRes)
							.setPositiveButton(android.R.string.ok, null).create().show();
				}
			} else {
				LogUtil.debug(TAG, "taskCanceledByActivityReferenceLost");
			}

		}
	}
}

/*
 * Reads a device identifier from the Google services content provider. When the value is not yet
 * available, it watches that provider on its own looper thread until a value appears, then stores
 * it in preferences and sends an AFW info report if it differs from the saved one. getAfwProfileId
 * starts the watch and onChange re-reads the value and ends it. The static fields allow only one
 * watch thread to run at a time.
 */
package com.telravio.directcontrol.afw;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.reporting.ReportingManager;

import org.apache.commons.lang3.StringUtils;

public class AfwIdObserver extends ContentObserver {

	private static final String TAG = "AfwIdObserver";
	private static AfwIdObserver mRegisteredObserver = null;
	/**
	 * Set under the class lock before the thread starts, so a second call arriving before the
	 * thread creates the observer still returns early.
	 */
	private static volatile boolean mRegistering = false;

	public AfwIdObserver(Handler handler){
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri){
		LogUtil.info(TAG, "onChange afw id change called");
		// If the value is still empty, getAfwProfileId asks to register again, which returns early
		// because the watch is already running.
		String deviceId = getAfwProfileId(TelravioApplication.getAppInstance());
		if (!StringUtils.isEmpty(deviceId)) {
			// onChange runs on the watch thread's handler, so quitting Looper.myLooper() inside
			// unregister ends that thread's loop.
			unregisterToAfwDeviceChange();
			String currentDeviceID = TelravioPreferenceUtils.getString(
					"pref_afw_device_id", null);
			LogUtil.info(TAG, "AFW device id changed call back:" + deviceId
					+ ":" + currentDeviceID);
			if (StringUtils.isNotEmpty(deviceId)
					&& !StringUtils.equals(deviceId, currentDeviceID)) {
				TelravioPreferenceUtils.putString(
						"pref_afw_device_id", deviceId);
				ReportingManager.getReportingInstance().sendReport(
						ReportingManager.ReportingEventType.AFW_INFO_ONLY);
			}
		}
	}

	private static void registerToAfwDeviceChange() {
		synchronized (AfwIdObserver.class) {
			if (mRegisteredObserver != null || mRegistering){
				LogUtil.info(TAG, "registration already exists");
				return;
			}
			mRegistering = true;
		}

		new Thread(()-> {
				Looper.prepare();
				LogUtil.info(TAG, "registerToAfwDeviceChange");
				final Context context = TelravioApplication.getAppInstance();
				// The Handler is created after Looper.prepare, so change callbacks are delivered
				// on this thread.
				mRegisteredObserver = new AfwIdObserver(new Handler());
				context.getContentResolver().registerContentObserver(
				Uri.parse("content://com.google.android.gsf.gservices"),
				false, mRegisteredObserver);
				Looper.loop();
				LogUtil.debug(TAG, "Exit looper");
				// Clearing both fields after the loop ends lets a later getAfwProfileId start a
				// new watch.
				mRegisteredObserver = null;
				mRegistering = false;
		}).start();
	}

	private static void unregisterToAfwDeviceChange() {
		LogUtil.info(TAG, "unregisterToAfwDeviceChange");
		if (mRegisteredObserver != null){
			final Context context = TelravioApplication.getAppInstance();
			context.getContentResolver().unregisterContentObserver(mRegisteredObserver);
		}
		Looper.myLooper().quit();
	}

	public static String getAfwProfileId(Context context) {
		LogUtil.info(TAG, "getAfwProfileId entered:");
		String value = null;
		final String idKey = "android_id";
		String[] params = { idKey };
		final Uri GSF_CONTENT_URI = Uri
				.parse("content://com.google.android.gsf.gservices");
		Cursor cursor = context.getContentResolver().query(GSF_CONTENT_URI,
				null, null, params, null);

		if (cursor != null && cursor.moveToFirst()
				&& cursor.getColumnCount() >= 2) {
			try {
				// Column 1 holds the value as a decimal string, and it is returned in hex; e.g.
				// "255" becomes "ff".
				String stringId = cursor.getString(1);
				LogUtil.info(TAG, "Afw id string format " + stringId);
				// An empty or "0" value means not yet assigned: a watch starts and null is
				// returned, while the finally block still closes the cursor.
				if (StringUtils.isEmpty(stringId)
						|| StringUtils.equals(stringId, "0")) {
					registerToAfwDeviceChange();
					LogUtil.info(TAG, "Returns null");
					return value;
				}
				Long id = Long.parseLong(stringId);
				value = Long.toHexString(id);
				LogUtil.info(TAG, "getAfwProfileId:" + value);
			} catch (NumberFormatException e) {
				// A non-numeric value is logged and null is returned without starting a watch.
				LogUtil.error(TAG,
						"Error obtaining AFW device id, number format exception ",
						e);
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
			registerToAfwDeviceChange();
			LogUtil.error(TAG,
					"Error obtaining AFW device id, issue with data format");
		}

		return value;
	}
}

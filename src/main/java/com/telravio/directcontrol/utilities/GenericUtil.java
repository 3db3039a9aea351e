/*
 * Looks up installed packages through the application's PackageManager and checks device-admin
 * status through DevicePolicyManager. Both package lookups treat NameNotFoundException as not
 * installed: checkPackageExistence returns false and getPackageVersion returns -1. The class also
 * holds the agent package and receiver names and the OTP use kinds.
 */
package com.telravio.directcontrol.utilities;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;

public final class GenericUtil {

	private static final String TAG = "GenericUtil";
	public static final String AGENT_PACKAGE_GENERIC = "com.telravio.agent.samsung";
	public static final String AGENT_PACKAGE_DARECEIVER = "com.telravio.agent.samsung.DAReceiver";

	/**
	 * OTP used type
	 */
	public enum OTP_USE {
		AfwEnroll,
		AppLaunch
	}

	private GenericUtil(){
		//avoid instance creation. Make constructor private
	}

	/**
	 * Check if a package is existing
	 * @param packageName
	 * @return true if package is existing
	 */
	public static boolean checkPackageExistence(String packageName) {
		boolean exist = false;
		
		try {
			// Flags 0 request only basic package info. Reaching the next line without an exception
			// is the proof that the package is installed.
			TelravioApplication.getAppInstance()
					.getPackageManager().getPackageInfo(packageName, 0);
			exist = true;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.debug(TAG, e.getMessage());
		}

		return exist;
	}

	/**
	 * Get vesion code of a package
	 * @param packageName
	 * @return package version code
	 */
	public static int getPackageVersion(String packageName) {
		// -1 is returned when the package is not found or the info is null.
		int version = -1;

		try {
			final PackageInfo info = TelravioApplication.getAppInstance()
					.getPackageManager().getPackageInfo(packageName, 0);
			if (info != null) {
				// This is the integer versionCode, not the display version name.
				version = info.versionCode;
			}

		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.debug(TAG, e.getMessage());
		}

		return version;
	}

	/**
	 * Unlike the other helpers, this uses the caller's context, not the application instance.
	 */
	public static boolean hasDA(Context context, String packageName, String className ) {
		//check DA process firstly
		LogUtil.debug(TAG, "hasDA-begin packageName: " + packageName + " className: " + className);
		final ComponentName cn = new ComponentName
				(packageName, className);
		DevicePolicyManager mDevicePolicyManager =
				(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		// Returns true only when the exact package/class component given is an active device
		// admin.
		boolean isAdminActive = mDevicePolicyManager.isAdminActive(cn);
		LogUtil.debug(TAG, "isAdminActive: " + isAdminActive);

		return isAdminActive;
	}
}

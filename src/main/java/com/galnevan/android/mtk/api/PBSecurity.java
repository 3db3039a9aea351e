package com.galnevan.android.mtk.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galnevan.android.mtk.PBLog;

/**
 * Checks that a bound toolkit service comes from the installed Tactivo Manager.
 */
public final class PBSecurity {

	/**
	 * Package of the Tactivo Manager, which hosts the toolkit services.
	 */
	private static final String MANAGER_PACKAGE = "com.galnevan.android.mtk.manager";

	private PBSecurity() {
	}

	/**
	 * A service is genuine when the Tactivo Manager is installed and the package hosting the
	 * service is signed with the same certificates as the Manager.
	 *
	 * @param context any context of the calling application
	 * @param service the component that was bound
	 * @return true if the service may be trusted
	 */
	public static boolean isServiceGenuine(Context context, ComponentName service) {
		if (context == null || service == null) {
			return false;
		}

		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(MANAGER_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			PBLog.logE("MTKA API", "PBSecurity: Tactivo Manager is not installed");
			return false;
		}

		boolean genuine = packageManager.checkSignatures(MANAGER_PACKAGE, service.getPackageName()) == PackageManager.SIGNATURE_MATCH;
		if (!genuine) {
			PBLog.logE("MTKA API", "PBSecurity: service " + service.flattenToShortString() + " is not signed like the Tactivo Manager");
		}
		return genuine;
	}
}

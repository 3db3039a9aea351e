package com.mideria.mcm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Registers the host application with its Identity Agent Framework licence. The licence is read
 * from the application's manifest meta-data "com.mideria.mcm.LICENCE" and verified by the native
 * MCM library for the calling package. Without a licence, or when the verification fails or the
 * native library is missing, registration fails and callers report UnlicencedException.
 */
public final class StartupRegistration
{
	private static final String LICENCE_META_DATA = "com.mideria.mcm.LICENCE";

	/**
	 * Verifies the licence for the package; implemented in the native MCM library.
	 */
	private static native boolean registerLicence(Context applicationContext, String packageName, String licence, int logLevel);

	private StartupRegistration()
	{
	}

	/**
	 * Registers using the package of the calling context.
	 */
	public static boolean doRegistrationWithBothContexts(Context context, Context applicationContext, int logLevel)
	{
		return register(applicationContext, context.getPackageName(), logLevel);
	}

	public static boolean doRegistrationWithOnlyApplicationContext(Context applicationContext, int logLevel)
	{
		return register(applicationContext, applicationContext.getPackageName(), logLevel);
	}

	private static boolean register(Context applicationContext, String packageName, int logLevel)
	{
		String licence = readLicence(applicationContext, packageName);
		if (licence == null || licence.isEmpty())
		{
			Log.e("com.mideria.mcm", "No Identity Agent Framework licence found for " + packageName);
			return false;
		}

		try
		{
			return registerLicence(applicationContext, packageName, licence, logLevel);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e("com.mideria.mcm", "The licence cannot be verified: " + e.getMessage());
			return false;
		}
	}

	private static String readLicence(Context context, String packageName)
	{
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return (metaData != null) ? metaData.getString(LICENCE_META_DATA) : null;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}

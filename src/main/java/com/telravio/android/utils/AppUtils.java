/*
 * Package and cloud helpers: they read the installed version code and signing hash of other
 * packages, check whether a URL's host matches the stored login or pod host, and test the stored
 * cloud version against fixed version strings. The cloud checks read preferences on each call, so
 * they follow the latest saved values. A further check reports whether Google Play services are
 * usable.
 */
package com.telravio.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class AppUtils {
    private static final String TAG = "AppUtils";

    private AppUtils() {

    }

    /**
     * Get version code of target application
     */
    public static int getAppVersionCode(Context context, String targetPkgName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(targetPkgName, 0);
            if (pkgInfo != null) {
                return pkgInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warning(TAG,e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Get the SHA512 signature value of target application
     */
    public static String getAppSignatureSHA512(Context context, String targetPkgName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(targetPkgName, PackageManager.GET_SIGNATURES);
            if (pkgInfo != null) {
                return SecurityUtils.sha512(pkgInfo.signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warning(TAG,e.getMessage(), e);
        }
        return "";
    }

    public static String CLOUD_VERSION_16_9 = "16.9";

    public static String CLOUD_VERSION_16_11 = "16.11";

    public static String CLOUD_VERSION_17_5 = "17.5";

    public static String CLOUD_VERSION_17_7 = "17.7";

    public static String CLOUD_VERSION_18_2 = "18.2";

    /**
     * Check cloud url is our cloud url or not
     *
     * @param url which need check
     * @return true cloud url is belong to us, else not.
     */
    public static boolean isOurCloudUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String host = getHost(url);
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        String loginUrl = TelravioPreferenceUtils.getString("LOGINURL", "");
        String loginHost = getHost(loginUrl);
        if (!TextUtils.isEmpty(loginHost) && host.equalsIgnoreCase(loginHost)) {
            return true;
        }
        String podUrl = TelravioPreferenceUtils.getString("POD_URL", "");
        String podHost = getHost(podUrl);
        if (!TextUtils.isEmpty(podHost) && host.equalsIgnoreCase(podHost)) {
            return true;
        }

        return false;

    }

    /**
     * Returns null for an empty input and can return null when no host can be parsed.
     */
    private static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String value = url.trim();
        String host = Uri.parse(value).getHost();
        // A value with no scheme, such as a bare host followed by a path, parses with no host, so
        // it is retried with an https prefix; values that already contain a scheme are not
        // retried.
        if (TextUtils.isEmpty(host) && !value.contains("://")) {
            host = Uri.parse("https://" + value).getHost();
        }
        return host;
    }

    public static boolean isCloud169Above() {
        return isCloudEqualOrAbove(CLOUD_VERSION_16_9);
    }

    public static boolean isCloud1611Above() {
        return isCloudEqualOrAbove(CLOUD_VERSION_16_11);
    }

    public static boolean isCloud175Above() {
        return isCloudEqualOrAbove(CLOUD_VERSION_17_5);
    }

    public static boolean isCloud177Above() {
        return isCloudEqualOrAbove(CLOUD_VERSION_17_7);
    }

    public static boolean isCloud182Above() {
        return isCloudEqualOrAbove(CLOUD_VERSION_18_2);
    }

    /**
     * Reads the stored cloud version each time, defaulting to an empty string when it is unset,
     * and leaves the comparison to DeviceUtils.compareCloudVersions.
     */
    private static boolean isCloudEqualOrAbove(String checkVersion) {
        String currentVersion = TelravioPreferenceUtils.getString("pref_cloud_version", "");
        return DeviceUtils.compareCloudVersions(currentVersion, checkVersion);
    }

    /**
     * If Google Play services are available on the device
     */
    public static boolean isGoogleServiceAvailable(@NonNull Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS, such as services missing or needing an update, counts as
        // unavailable.
        return api.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

}

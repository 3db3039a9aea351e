/*
 * Reports whether the device shows signs of root: a build tagged test-keys, an su binary or
 * Superuser.apk at one of a fixed list of paths, or an installed superuser manager package.
 * isDeviceRooted runs these checks in that order, joined by short-circuit OR, so the later checks
 * are skipped once one finds a trace, and it logs the answer.
 */
package com.telravio.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;

import java.io.File;

/**
 * Root detection from the traces a rooted device usually has: a test-keys build, an su binary or
 * a superuser manager app.
 */
public final class RootUtils {
    private static final String TAG = "RootUtils";

    /**
     * Entries are only tested for existence, not for being executable; the last entry is an APK
     * rather than a binary.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk"
    };

    private static final String[] SUPERUSER_PACKAGES = {
            "com.noshufou.android.su",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.topjohnwu.magisk"
    };

    private RootUtils() {
    }

    public static boolean isDeviceRooted(Context context) {
        boolean rooted = isTestKeysBuild() || hasSuFile() || hasSuperuserApp(context);
        LogUtil.debug(TAG, "isDeviceRooted: " + rooted);
        return rooted;
    }

    private static boolean isTestKeysBuild() {
        String tags = Build.TAGS;
        // Build.TAGS may be null, which counts as not test-keys.
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuFile() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSuperuserApp(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : SUPERUSER_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so returning normally means the package is present.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}

package com.telravio.directcontrol;

import android.content.Context;

import com.telravio.android.BuildConfig;
import com.telravio.android.SDKReleaseManager;

/**
 * The client's release and build checks. Release checks go to SDKReleaseManager, which compares
 * the package name; the forms without a Context use the application.
 */
public final class ReleaseManager {

    private ReleaseManager() {
    }

    public static boolean isIdaptiveRelease(Context context) {
        return SDKReleaseManager.isIdaptiveRelease(context);
    }

    public static boolean isTelravioRelease() {
        return isTelravioRelease(TelravioApplication.getAppInstance());
    }

    public static boolean isTelravioRelease(Context context) {
        return SDKReleaseManager.isTelravioRelease(context);
    }

    public static boolean isSamsungRebrandedRelease() {
        return isSamsungRebrandedRelease(TelravioApplication.getAppInstance());
    }

    public static boolean isSamsungRebrandedRelease(Context context) {
        return SDKReleaseManager.isSamsungRebrandedRelease(context);
    }

    public static boolean isAVGRelease() {
        return SDKReleaseManager.isAVGRelease(TelravioApplication.getAppInstance());
    }

    public static boolean isBraveBuild() {
        return SDKReleaseManager.isBraveBuild();
    }

    public static boolean isQABuild() {
        return "qa".equals(BuildConfig.BUILD_TYPE);
    }

    public static boolean isProductionBuild() {
        return "release".equals(BuildConfig.BUILD_TYPE);
    }

    /**
     * Builds carry no branch name, so the build type is the closest description of the source
     * line a build came from.
     */
    public static String getSourceBranch() {
        return BuildConfig.BUILD_TYPE;
    }
}

/*
 * Tells which packaged release is running by comparing the Context's package name with fixed
 * application IDs. Each isXxxRelease check reads the name through getCurrentPackageName and tests
 * exact equality, and the constants all differ, so at most one check is true for a given Context.
 */
package com.telravio.android;

import android.content.Context;

public final class SDKReleaseManager {
    public static final String PACKAGE_NAME_AVG_CLOUDCARESSO = "com.avg.cloudcare.sso";
    public static final String PACKAGE_NAME_OLDCLIENT = "com.telravio.directcontrol";
    public static final String PACKAGE_NAME_IDAPTIVE = "com.idaptive.mdm";
    public static final String PACKAGE_NAME_TELRAVIO = "com.telravio.mdm.samsung";
    public static final String PACKAGE_NAME_SAMSUNG_REBRANDED = "com.samsung.knoxemm.mdm";
    public static final String PACKAGE_NAME_AGENT = "com.telravio.agent.samsung";

    private SDKReleaseManager(){}

    /**
     * Needs a non-null Context; a package name matching none of the constants makes every check
     * false.
     */
    public static boolean isIdaptiveRelease(Context context){
        return getCurrentPackageName(context).equals(PACKAGE_NAME_IDAPTIVE);
    }

    public static boolean isTelravioRelease(Context context){
        return getCurrentPackageName(context).equals(PACKAGE_NAME_TELRAVIO);
    }

    public static boolean isSamsungRebrandedRelease(Context context) {
        return getCurrentPackageName(context).equals(PACKAGE_NAME_SAMSUNG_REBRANDED);
    }

    public static boolean isAVGRelease(Context context){
        return getCurrentPackageName(context).equals(PACKAGE_NAME_AVG_CLOUDCARESSO);
    }

    private static String getCurrentPackageName(Context context){
        return context.getPackageName();
    }

    public static boolean isBraveBuild() {
        return "bare".equals("debug");
    }
}

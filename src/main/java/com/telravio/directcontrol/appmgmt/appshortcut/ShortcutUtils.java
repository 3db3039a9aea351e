package com.telravio.directcontrol.appmgmt.appshortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.telravio.directcontrol.Telravio;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.bookmarks.Bookmark;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the launch intents of web app and bookmark shortcuts and answers questions about the home
 * launcher. Shortcuts open the launcher activity, which checks the login state before forwarding.
 */
public final class ShortcutUtils {
    public static final String ACTION_WEBAPP_SHORTCUT_LAUNCH = "com.telravio.directcontrol.action.ACTION_WEBAPP_SHORTCUT_LAUNCH";
    public static final String ACTION_LAUNCH_URL_SHORTCUT = "com.telravio.directcontrol.lightning.action.ACTION_LAUNCH_URL_SHORTCUT";

    private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
    private static final String[] SAMSUNG_LAUNCHERS = {"com.sec.android.app.launcher", "com.sec.android.app.twlauncher"};

    private ShortcutUtils() {
    }

    /**
     * The app is identified by rowKey; the name is only shown if the app is gone.
     */
    public static Intent createWebAppIntent(Context context, WebApp webApp) {
        return new Intent(context, Telravio.class).setAction(ACTION_WEBAPP_SHORTCUT_LAUNCH)
                .putExtra(AppShortcutController.EXTRA_APPLICATION_ID, webApp.rowKey)
                .putExtra(AppShortcutController.EXTRA_APPLICATION_NAME, webApp.name)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The URL travels as the intent data, which is what the launcher activity and
     * ShortcutUtilsN.shouldUpdateBookmark read back.
     */
    public static Intent createBookmarkIntent(Context context, Bookmark bookmark) {
        return new Intent(context, Telravio.class).setAction(ACTION_LAUNCH_URL_SHORTCUT)
                .setData(Uri.parse(bookmark.getUrl()))
                .putExtra(AppShortcutController.EXTRA_APPLICATION_NAME, bookmark.getName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * True when the default home launcher listens for the uninstall shortcut broadcast.
     */
    public static boolean isRemoveShortCutSupported(Context context) {
        String home = getDefaultHomePackage(context);
        if (home == null) {
            return false;
        }
        List<ResolveInfo> receivers = context.getPackageManager()
                .queryBroadcastReceivers(new Intent(ACTION_UNINSTALL_SHORTCUT).setPackage(home), 0);
        return receivers != null && !receivers.isEmpty();
    }

    /**
     * True when a home launcher is chosen as default, so shortcut requests reach it.
     */
    public static boolean isDefaultHomeLauncher(Context context) {
        return getDefaultHomePackage(context) != null;
    }

    public static boolean isSamsungHomeLauncher(Context context) {
        return StringUtils.equalsAny(getDefaultHomePackage(context), SAMSUNG_LAUNCHERS);
    }

    /**
     * Null while no default is set, when the home intent resolves to the system chooser.
     */
    private static String getDefaultHomePackage(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo.packageName;
    }
}

package com.telravio.directcontrol.appmgmt.appshortcut;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.appmgmt.ShortcutForegroundService;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.appstore.WebApps;
import com.telravio.directcontrol.bookmarks.Bookmark;
import com.telravio.directcontrol.utilities.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Shortcut controller for Android 7.1 and later. It keeps the launcher's dynamic shortcuts
 * (notifications, MFA code, the last two opened web apps) and, from Android 8.0, pins home screen
 * shortcuts through ShortcutForegroundService, since launchers ignore the install broadcast there.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class AppShortcutControllerN extends AppShortcutControllerBase {

    private final ShortcutManagerWrapper mShortcutManager =
            new ShortcutManagerWrapper(mContext.getSystemService(ShortcutManager.class));

    private static boolean isPinSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Override
    public boolean createPhoneShortcut(String name, Intent intent, Bitmap icon) {
        if (!isPinSupported()) {
            return super.createPhoneShortcut(name, intent, icon);
        }
        return requestPin(ShortcutUtilsN.getPhoneShortcut(mContext, name, intent, icon));
    }

    @Override
    public boolean deletePhoneShortcut(String name, Intent intent) {
        if (!isPinSupported()) {
            return super.deletePhoneShortcut(name, intent);
        }
        return mShortcutManager.disableShortcuts(Collections.singletonList(ShortcutUtilsN.PHONE_ID));
    }

    /**
     * The dynamic shortcuts are hidden while the app or device is locked and come back on unlock.
     */
    @Override
    public void handleShortcutsWhenStatusChanged() {
        if (AppUtils.isAppLocked() || AppUtils.isDeviceLocked()) {
            mShortcutManager.removeAllDynamicShortcuts();
        } else {
            updateDynamicShortcuts(getWebApps());
        }
    }

    @Override
    public boolean createWebAppShortcut(@NonNull WebApp webApp) {
        if (!isPinSupported()) {
            return super.createWebAppShortcut(webApp);
        }
        return requestPin(ShortcutUtilsN.getWebAppShortcut(mContext, webApp));
    }

    @Override
    public boolean createBookmarkShortcut(Bookmark bookmark) {
        if (!isPinSupported()) {
            return super.createBookmarkShortcut(bookmark);
        }
        LogUtil.info(TAG, "createBookmarkShortcut name: " + bookmark.getName());
        return requestPin(ShortcutUtilsN.getBookmarkShortcut(mContext, bookmark));
    }

    /**
     * The opened app becomes the last one and the previous last one moves to second place.
     */
    @Override
    public void updateLastOpenedWebAppShortcut(@NonNull WebApps webApps, @NonNull String lastWebAppId) {
        String lastWebApp = ShortcutUtilsN.getLastWebApp();
        if (!StringUtils.equals(lastWebApp, lastWebAppId)) {
            if (lastWebApp != null) {
                ShortcutUtilsN.updateLastSecondWebApp(lastWebApp);
            }
            ShortcutUtilsN.updateLastWebApp(lastWebAppId);
        }
        updateDynamicShortcuts(webApps);
    }

    /**
     * Shortcuts of apps that were removed are disabled, and the dynamic ones rebuilt.
     */
    @Override
    public void updateWebAppShortcutAfterSync(@NonNull WebApps oldWebApps, @NonNull WebApps newWebApps) {
        List<String> removedIds = new ArrayList<>();
        for (WebApp webApp : oldWebApps.getWebAppList()) {
            if (!newWebApps.getWebAppList().contains(webApp)) {
                removedIds.add(webApp.rowKey);
            }
        }
        if (!removedIds.isEmpty()) {
            mShortcutManager.disableShortcuts(removedIds);
        }
        updateDynamicShortcuts(newWebApps);
    }

    /**
     * Pinned bookmark shortcuts follow the new policy: a changed URL is updated in place and a
     * bookmark that is no longer in the policy is disabled.
     */
    @Override
    public boolean updateBookmarkShortcut(@NonNull List<Bookmark> oldBookmarks, @NonNull List<Bookmark> newBookmarks) {
        if (!isPinSupported()) {
            return super.updateBookmarkShortcut(oldBookmarks, newBookmarks);
        }
        List<ShortcutInfo> toUpdate = new ArrayList<>();
        List<String> toDisable = new ArrayList<>();
        for (ShortcutInfo info : mShortcutManager.getPinnedShortcuts()) {
            Bookmark bookmark = ShortcutUtilsN.findBookmarkShortcut(newBookmarks, info);
            if (bookmark != null) {
                if (ShortcutUtilsN.shouldUpdateBookmark(bookmark, info)) {
                    toUpdate.add(ShortcutUtilsN.getBookmarkShortcut(mContext, bookmark));
                }
            } else if (ShortcutUtilsN.findBookmarkShortcut(oldBookmarks, info) != null) {
                toDisable.add(info.getId());
            }
        }
        boolean ret = true;
        if (!toUpdate.isEmpty()) {
            ret = mShortcutManager.updateShortcuts(toUpdate);
        }
        if (!toDisable.isEmpty()) {
            ret = mShortcutManager.disableShortcuts(toDisable) & ret;
        }
        return ret;
    }

    @Override
    public boolean removeBookmarkShortcut(@NonNull List<Bookmark> bookmarks) {
        if (!isPinSupported()) {
            return super.removeBookmarkShortcut(bookmarks);
        }
        List<String> ids = new ArrayList<>();
        for (Bookmark bookmark : checkBookmarkShortcutExist(bookmarks)) {
            ids.add(bookmark.getName());
        }
        return ids.isEmpty() || mShortcutManager.disableShortcuts(ids);
    }

    /**
     * A bookmark counts as present when an enabled pinned shortcut carries its name.
     */
    @Override
    @NonNull
    public List<Bookmark> checkBookmarkShortcutExist(@NonNull List<Bookmark> bookmarks) {
        if (!isPinSupported()) {
            return super.checkBookmarkShortcutExist(bookmarks);
        }
        List<Bookmark> exist = new ArrayList<>();
        for (ShortcutInfo info : mShortcutManager.getPinnedShortcuts()) {
            Bookmark bookmark = ShortcutUtilsN.findBookmarkShortcut(bookmarks, info);
            if (bookmark != null && info.isEnabled() && !exist.contains(bookmark)) {
                exist.add(bookmark);
            }
        }
        return exist;
    }

    @Override
    public void removeAllShortcuts() {
        super.removeAllShortcuts();
        mShortcutManager.removeAllDynamicShortcuts();
        List<String> pinnedIds = new ArrayList<>();
        for (ShortcutInfo info : mShortcutManager.getPinnedShortcuts()) {
            pinnedIds.add(info.getId());
        }
        if (!pinnedIds.isEmpty()) {
            mShortcutManager.disableShortcuts(pinnedIds);
        }
    }

    /**
     * Notifications and, with the authenticator on, the MFA code come first, then the last two
     * opened web apps that still exist, up to the launcher's limit.
     */
    private void updateDynamicShortcuts(WebApps webApps) {
        if (AppUtils.isAppLocked() || AppUtils.isDeviceLocked()) {
            return;
        }
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        shortcuts.add(ShortcutUtilsN.getNotificationShortcut(mContext));
        if (TelravioPreferenceUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", false)
                || TelravioPreferenceUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", false)) {
            shortcuts.add(ShortcutUtilsN.getMFAShortcut(mContext));
        }
        WebApp lastWebApp = webApps.getWebApp(ShortcutUtilsN.getLastWebApp());
        if (lastWebApp != null) {
            shortcuts.add(ShortcutUtilsN.getLastWebAppShortcut(mContext, lastWebApp));
        }
        WebApp lastSecondWebApp = webApps.getWebApp(ShortcutUtilsN.getLastSecondWebApp());
        if (lastSecondWebApp != null && !lastSecondWebApp.equals(lastWebApp)) {
            shortcuts.add(ShortcutUtilsN.getLastSecondWebAppShortcut(mContext, lastSecondWebApp));
        }
        int max = mShortcutManager.getMaxShortcutCountPerActivity();
        mShortcutManager.setDynamicShortcuts(shortcuts.size() > max ? shortcuts.subList(0, max) : shortcuts);
    }

    /**
     * The pin request runs in a foreground service, because the launcher only accepts it from an
     * app in the foreground and policies arrive in the background.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private boolean requestPin(ShortcutInfo shortcut) {
        if (!mShortcutManager.isRequestPinShortcutSupported()) {
            LogUtil.warning(TAG, "Pinning shortcuts is not supported by the launcher");
            return false;
        }
        Intent intent = new Intent(mContext, ShortcutForegroundService.class)
                .setAction(ShortcutForegroundService.ACTION_CREATE_SHORTCUT)
                .putExtra(ShortcutForegroundService.EXTRA_SHORTCUT, shortcut);
        mContext.startForegroundService(intent);
        return true;
    }
}

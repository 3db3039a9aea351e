/*
 * Passes each ShortcutManager call through unchanged, turning IllegalStateException, and on most
 * calls IllegalArgumentException, into a logged warning plus a false result, or an empty list for
 * getPinnedShortcuts. Callers such as AppShortcutControllerN can then combine the boolean results
 * with & or || without handling exceptions. getMaxShortcutCountPerActivity and
 * isRequestPinShortcutSupported have no catch, so their exceptions still reach the caller.
 */
package com.telravio.directcontrol.appmgmt.appshortcut;

import android.annotation.TargetApi;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps ShortcutManager so a refused call (rate limit, locked user, immutable shortcut) is logged
 * and reported as false instead of throwing.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutManagerWrapper {
    private static final String TAG = "ShortcutManagerWrapper";
    /**
     * Every method dereferences this field, so a null manager passed to the constructor fails on
     * the first call, not at construction.
     */
    private final ShortcutManager mShortcutManager;

    public ShortcutManagerWrapper(ShortcutManager shortcutManager) {
        mShortcutManager = shortcutManager;
    }

    public boolean setDynamicShortcuts(List<ShortcutInfo> shortcuts) {
        try {
            // A platform result of false, which means the call was rate limited, is returned as
            // is; a list longer than the launcher's limit throws IllegalArgumentException and also
            // ends as false.
            return mShortcutManager.setDynamicShortcuts(shortcuts);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.warning(TAG, "setDynamicShortcuts: " + e.getMessage());
            return false;
        }
    }

    public boolean removeAllDynamicShortcuts() {
        try {
            mShortcutManager.removeAllDynamicShortcuts();
            // The platform call returns nothing, so true here only means no exception was thrown.
            return true;
        } catch (IllegalStateException e) {
            LogUtil.warning(TAG, "removeAllDynamicShortcuts: " + e.getMessage());
            return false;
        }
    }

    public int getMaxShortcutCountPerActivity() {
        return mShortcutManager.getMaxShortcutCountPerActivity();
    }

    public List<ShortcutInfo> getPinnedShortcuts() {
        try {
            return mShortcutManager.getPinnedShortcuts();
        } catch (IllegalStateException e) {
            LogUtil.warning(TAG, "getPinnedShortcuts: " + e.getMessage());
            // An empty list lets callers' loops run zero times, so a refused query looks the same
            // as having no pinned shortcuts.
            return new ArrayList<>();
        }
    }

    public boolean updateShortcuts(List<ShortcutInfo> shortcuts) {
        try {
            // False can come from the platform itself when the update is rate limited, not only
            // from the catch.
            return mShortcutManager.updateShortcuts(shortcuts);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.warning(TAG, "updateShortcuts: " + e.getMessage());
            return false;
        }
    }

    /**
     * Pinned shortcuts cannot be removed by the app; disabling greys them out on the launcher.
     */
    public boolean disableShortcuts(List<String> ids) {
        try {
            mShortcutManager.disableShortcuts(ids);
            // True only means no exception was thrown; ids that match no shortcut do not make this
            // false.
            return true;
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.warning(TAG, "disableShortcuts: " + e.getMessage());
            return false;
        }
    }

    public boolean enableShortcuts(List<String> ids) {
        try {
            mShortcutManager.enableShortcuts(ids);
            return true;
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.warning(TAG, "enableShortcuts: " + e.getMessage());
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean isRequestPinShortcutSupported() {
        // Called by requestPin in AppShortcutControllerN before it starts the foreground service,
        // so a launcher without pin support returns false at once.
        return mShortcutManager.isRequestPinShortcutSupported();
    }

    /**
     * Only asks the launcher; the result arrives later through the callback.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public boolean requestPinShortcut(ShortcutInfo shortcut, IntentSender callback) {
        try {
            // True means the launcher received the request, not that the user accepted the pin;
            // with a null callback no result is delivered.
            return mShortcutManager.requestPinShortcut(shortcut, callback);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.warning(TAG, "requestPinShortcut: " + e.getMessage());
            return false;
        }
    }
}

package com.telravio.directcontrol.appmgmt.appshortcut;

import android.os.Build;

/**
 * Gives the shortcut controller for this Android version: launcher broadcasts before 7.1, the
 * ShortcutManager from 7.1 on.
 */
public final class AppShortcutFactory {
    private static AppShortcutController sInstance;

    private AppShortcutFactory() {
    }

    public static synchronized AppShortcutController getInstance() {
        if (sInstance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                sInstance = new AppShortcutControllerN();
            } else {
                sInstance = new AppShortcutControllerBase();
            }
        }
        return sInstance;
    }
}

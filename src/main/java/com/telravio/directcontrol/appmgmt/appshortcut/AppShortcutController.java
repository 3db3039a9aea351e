package com.telravio.directcontrol.appmgmt.appshortcut;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.appstore.WebApps;
import com.telravio.directcontrol.bookmarks.Bookmark;

import java.util.List;

/**
 * All the APIs related to creating, removing and updating the shortcuts should in this interface
 *
 */
public interface AppShortcutController {

    /**
     * Intent extra keys for an application id and name.
     */
    public static final String EXTRA_APPLICATION_ID = "EXTRA_APPLICATION_ID";

    public static final String EXTRA_APPLICATION_NAME = "EXTRA_APPLICATION_NAME";

    public enum TelravioShortCut {
        Notifications, LastSecondWebApp, LastWebApp, SendMFACode
    }

    /**
     * Create the shortcut for Samsung Phone
     */
    boolean createPhoneShortcut(String name, Intent intent, Bitmap icon);

    /**
     * Delete the shortcut for Samsung Phone
     */
    boolean deletePhoneShortcut(String name, Intent intent);

    /**
     * Handle the case when Samsung status has been changed
     */
    void handleShortcutsWhenStatusChanged();

    /**
     * Called after the app is updated. The base class recreates web app shortcuts only on a
     * Samsung home launcher below Lollipop.
     */
    void handleShortCutsOnAppUpdate();

    /**
     * Create a shortcut for {@link WebApp}
     */
    boolean createWebAppShortcut(@NonNull WebApp webApp);

    /**
     * Create a shortcut for {@link Bookmark}
     */
    boolean createBookmarkShortcut(@NonNull Bookmark bookmark);

    /**
     * Create a shortcut for each {@link Bookmark}
     */
    boolean createBookmarkShortcut(@NonNull List<Bookmark> bookmarks);


    /**
     * This should be triggered when user change the last second opened web app
     */
    void updateLastOpenedWebAppShortcut(@NonNull WebApps webApps, @NonNull String lastWebAppId);

    /**
     * Called after a web app sync. The base class removes shortcuts of apps that are no longer in
     * newWebApps.
     */
    void updateWebAppShortcutAfterSync(@NonNull WebApps oldWebApps, @NonNull WebApps newWebApps);

    /**
     * Update the {@link Bookmark} shortcut.
     *
     * @param oldBookmarks The original {@link Bookmark}
     * @param newBookmarks The updated {@link Bookmark}
     *
     */
    boolean updateBookmarkShortcut(@NonNull List<Bookmark> oldBookmarks, @NonNull List<Bookmark> newBookmarks);

    /**
     * Returns true only if every removal reported success. The base class returns false when
     * removal is unsupported.
     */
    boolean removeBookmarkShortcut(@NonNull List<Bookmark> bookmarks);

    /**
     * Returns those of the given bookmarks that still have a shortcut. The base class always
     * returns an empty list.
     */
    @NonNull List<Bookmark> checkBookmarkShortcutExist(@NonNull List<Bookmark> bookmarks);

    /**
     * Remove all the {@link WebApp} shortcuts
     */
    void removeAllShortcuts();

}

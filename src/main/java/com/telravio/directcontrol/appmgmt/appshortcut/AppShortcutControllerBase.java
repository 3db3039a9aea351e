/*
 * Manages shortcuts through the legacy launcher INSTALL_SHORTCUT and UNINSTALL_SHORTCUT
 * broadcasts, as a base that subclasses can override. Web app and bookmark shortcuts get their
 * intents from ShortcutUtils and are sent through createShortcut and removeShortcut. Creating a
 * web app shortcut also flags the web app's database row and may show a toast. Several interface
 * methods are no-ops here or return false or empty results. Web app lists come from the LRU cache
 * or, on a miss, from the webapp table.
 */
package com.telravio.directcontrol.appmgmt.appshortcut;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.RunOnUIThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioLruCache;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.appstore.WebApps;
import com.telravio.directcontrol.bookmarks.Bookmark;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.ParserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base helper class to manage shortcuts
 *
 */
public class AppShortcutControllerBase implements AppShortcutController {

    /**
     * Uses the runtime class, so subclasses log under their own names.
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Application instance taken when the object is constructed.
     */
    Context mContext = TelravioApplication.getAppInstance();

    @Override
    public boolean createPhoneShortcut(String name, Intent intent, Bitmap icon) {
        return createShortcut(name, intent, icon);
    }


    @Override
    public boolean deletePhoneShortcut(String name, Intent intent) {
        return removeShortcut(name, intent);
    }

    /**
     * No-op in this class; subclasses can override it.
     */
    @Override
    public void handleShortcutsWhenStatusChanged() {
        //do nothing
    }


    @Override
    public void updateWebAppShortcutAfterSync(@NonNull WebApps oldWebApps, @NonNull WebApps newWebApps) {
        // Removal runs only where ShortcutUtils reports that removal is supported; otherwise
        // nothing is sent.
        if (ShortcutUtils.isRemoveShortCutSupported(mContext)) {
            LogUtil.info(TAG, "updateWebAppShortcutAfterSync");
            List<WebApp> appList = oldWebApps.getWebAppList();
            for (WebApp webApp : appList) {
                // Web apps present before the sync but missing after it lose their shortcut,
                // matched through List.contains and so through WebApp.equals; new web apps get no
                // shortcut here.
                if (!newWebApps.getWebAppList().contains(webApp)) {
                    removeShortcut(webApp.name, ShortcutUtils.createWebAppIntent(mContext, webApp));
                }
            }
        } else {
            LogUtil.info(TAG, "updateWebAppShortcutAfterSync, remove is not supported.");
        }
    }

    @Override
    public boolean createWebAppShortcut(WebApp webApp) {

        Intent intent = ShortcutUtils.createWebAppIntent(mContext, webApp);
        // A cached image is scaled without filtering to a square of the launcher's large icon
        // size: where that size is 192, a 512x512 image becomes 192x192. Without a cached image,
        // the bundled app icon is used.
        Bitmap bitmap = WebImageManager.getInstance().getImage(webApp.icon);
        if (bitmap != null) {
            ActivityManager mgr = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            int iconSize = mgr.getLauncherLargeIconSize();
            bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
        } else {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon);
        }

        // createShortcut returns true once the broadcast is sent, so isCreated does not confirm
        // that the launcher added the shortcut.
        boolean isCreated = createShortcut(webApp.name, intent, bitmap);

        if (isCreated) {
            // The row, found by rowKey, is marked as having a shortcut on a background task, so
            // the calling thread does no database write.
            ThreadModule.getInstance().enqueueTask(mContext, new Runnable() {
                @Override
                @RunOnBackgroundThread
                public void run() {
                    DBAdapter.getDBInstance().updateWebAppShortCut(webApp.rowKey, true);
                }
            });

            // The toast is posted on the UI thread, and only when ShortcutUtils reports the
            // default home launcher.
            if (ShortcutUtils.isDefaultHomeLauncher(mContext)) {
                //Add toast to confirm the shortcut was created
                ThreadModule.getInstance().enqueueTask(mContext, new Runnable() {
                    @Override
                    @RunOnUIThread
                    public void run() {
                        Toast.makeText(mContext, mContext.getString(R.string.app_shortcut_created_toast_msg, webApp.name), Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }
        return isCreated;
    }


    @Override
    public boolean createBookmarkShortcut(Bookmark bookmark) {
        LogUtil.info(TAG, "createBookmarkShortcut name: " + bookmark.getName() + " url: " + bookmark.getUrl());
        Intent intent = ShortcutUtils.createBookmarkIntent(mContext, bookmark);
        // Every bookmark shortcut uses the same bundled bookmark icon.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark);
        boolean isCreated = createShortcut(bookmark.getName(), intent, bitmap);
        return isCreated;
    }

    @Override
    public boolean createBookmarkShortcut(List<Bookmark> bookmarkList) {
        // The non-short-circuit & makes every bookmark be tried even after one fails. The result
        // is true only if all calls returned true, and true for an empty list.
        boolean ret = true;
        for (Bookmark bookmark : bookmarkList) {
            ret = ret & createBookmarkShortcut(bookmark);
        }
        return ret;
    }

    @Override
    public boolean updateBookmarkShortcut(@NonNull List<Bookmark> oldBookmarks, @NonNull List<Bookmark> newBookmarks) {
        //Do nothing and return false, this should be handled by sub class
        LogUtil.warning(TAG, "updateBookmarkShortcut is not supported.");
        return false;
    }

    @Override
    public boolean removeBookmarkShortcut(@NonNull List<Bookmark> bookmarks) {
        // Returns false when removal is unsupported, even for an empty list; when removal is
        // supported, an empty list gives true.
        boolean ret = false;
        if (ShortcutUtils.isRemoveShortCutSupported(mContext)) {
            ret = true;
            for (Bookmark bookmark : bookmarks) {
                ret = ret & removeShortcut(bookmark.getName(), ShortcutUtils.createBookmarkIntent(mContext, bookmark));
            }
        }
        return ret;
    }

    @Override
    @NonNull
    public List<Bookmark> checkBookmarkShortcutExist(@NonNull List<Bookmark> bookmarks) {
        //Do nothing and return an empty list, this should be handled by sub class
        return new ArrayList<>();
    }

    @Override
    public void removeAllShortcuts() {
        // Covers every web app known from the cache or the database, not only those flagged as
        // having a shortcut.
        removeWebAppShortcut(getWebApps().getWebAppList());

    }

    @Override
    public void handleShortCutsOnAppUpdate() {
        //If current status is home and the OS is below lollipop, recreate the shortcuts.
        if (ShortcutUtils.isSamsungHomeLauncher(mContext) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Picks webapp rows whose is_shortcut_created is 1, ordered by name. Each such
            // shortcut is removed and then created again, which marks the row again and may show
            // the toast again.
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            String where = "is_shortcut_created=?";
            String[] args = {"1"};
            final Cursor cursor = dbAdapter.query("webapp", null, where, args, "name");
            List<WebApp> appsWithShortcut = ParserUtils.getWebAppsFromCursor(cursor);
            // A null list from the parser skips both removal and recreation.
            if (appsWithShortcut != null) {

                removeWebAppShortcut(appsWithShortcut);
                //recreate the shortcut
                for (WebApp webApp : appsWithShortcut) {
                    createWebAppShortcut(webApp);
                }

            }
        }

    }

    @Override
    public void updateLastOpenedWebAppShortcut(@NonNull WebApps webApps, @NonNull String lastWebAppId) {
        //Do nothing

    }

    /**
     * Same rules as removeBookmarkShortcut: false when removal is unsupported, otherwise true only
     * if every removal returned true.
     */
    private boolean removeWebAppShortcut(@NonNull List<WebApp> webAppList) {
        boolean ret = false;
        if (ShortcutUtils.isRemoveShortCutSupported(mContext)) {
            ret = true;
            for (WebApp webApp : webAppList) {
                ret = ret & removeShortcut(webApp.name, ShortcutUtils.createWebAppIntent(mContext, webApp));
            }
        }
        return ret;
    }

    /**
     * Create the normal shortcut
     *
     */
    private boolean createShortcut(String name, Intent intent, Bitmap bitmap) {

            // The launcher reads the target intent, label and icon from these extras;
            // sendBroadcast gives no result back, so this method returns true whenever the send
            // returns.
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)
                    .putExtra(Intent.EXTRA_SHORTCUT_NAME, name).putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);

            mContext.sendBroadcast(shortcut);

        return true;
    }

    /**
     * Remove the normal shortcut
     *
     */
    private boolean removeShortcut(String shortName, Intent intent) {
        // The launcher matches the shortcut by name and target intent, so callers rebuild the
        // intent with the same ShortcutUtils factory used at creation.
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, shortName);

            mContext.sendBroadcast(shortcut);

        return true;
    }

    /**
     * Get all the {@link WebApp} from cache
     */
    protected WebApps getWebApps() {

            // A cached WebApps value is returned as is. Anything else, including a miss, loads all
            // webapp rows ordered by name, replaces a null parse result with an empty list, and
            // stores the result in the cache for later calls.
            Object webAppCache = TelravioLruCache.getInstance().get(TelravioLruCache.KEY_WEB_APP_CACHE);
            WebApps webApps = null;

            if (webAppCache instanceof WebApps) {
                webApps = (WebApps) webAppCache;
            } else {
                final Cursor cursor = DBAdapter.getDBInstance().query("webapp", null, null, null, "name");
                List<WebApp> allWebList = ParserUtils.getWebAppsFromCursor(cursor);
                webApps = new WebApps();
                webApps.setWebAppList(allWebList != null ? allWebList : new ArrayList<WebApp>());
                TelravioLruCache.getInstance().setWebAppsFromDatabase(webApps);
            }
            return webApps;

    }
}

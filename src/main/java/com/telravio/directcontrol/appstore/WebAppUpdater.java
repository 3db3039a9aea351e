/*
 * Clears a web app's "new" flag and pushes that change to the shared LRU cache copy of the app
 * list, to the local "webapp" table and, for markAppAsVisitedandSyncWithCloud, to the server. Both
 * public methods act only when the held app is non-null and still flagged new, so a second call on
 * the same updater does nothing. The flag is cleared on the object before the cache and database
 * writes. The server call is queued on a background task, so the caller returns before it finishes
 * and its failures are only logged.
 */
package com.telravio.directcontrol.appstore;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioLruCache;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.ParserUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Update web app status(visited or not) to DB and server
 */
public class WebAppUpdater {

    private static final String TAG = "WebAppUpdateStatus";
    private WebApp mApp;

    public WebAppUpdater(WebApp app) {
        mApp = app;
    }

    public void markAppAsVisitedandSyncWithCloud() {
        if (mApp != null && mApp.isNewApp) {
            mApp.isNewApp = false;
            updateCache(mApp);
            updateDB(mApp);
            updateWithCloud();
        }
    }

    public void markAppAsVisited() {
        if (mApp != null && mApp.isNewApp) {
            mApp.isNewApp = false;
            updateCache(mApp);
            updateDB(mApp);
        }
    }

    private boolean updateCache(WebApp app) {
        boolean isUpdated = false;
        // Only a cached WebApps instance is updated; a missing entry or a value of another type
        // leaves the result false and skips the cache.
        Object value = TelravioLruCache.getInstance().get(TelravioLruCache.KEY_WEB_APP_CACHE);
        // The cache's list holds its own WebApp objects, so markAppAsVisited matches by rowKey
        // instead of by reference.
        if (value != null && value instanceof WebApps) {
            WebApps webapps = (WebApps) value;
            isUpdated = webapps.markAppAsVisited(app);
        }
        LogUtil.debug(TAG, "UpdateCache " + isUpdated);
        return isUpdated;
    }

    private long updateDB(WebApp app) {
        String whereCondition = "rowkey=?";
        String[] whereArg = {app.rowKey};
        // Rewrites every column that getContentValuesfromWebApp produces for the row whose rowkey
        // equals the app's key; the returned count is 0 when no row has that key.
        long affectRow = DBAdapter.getDBInstance().update("webapp",
                ParserUtils.getContentValuesfromWebApp(app), whereCondition, whereArg);
        LogUtil.debug(TAG, "updateDB " + affectRow);
        return affectRow;
    }

    private void updateWithCloud() {
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @RunOnBackgroundThread
            @Override
            public void run() {
                boolean result = false;
                // mApp is read when the queued task runs, not when it is enqueued.
                if (mApp != null) {
                    try {
                        Context context = TelravioApplication.getAppInstance();
                        TelravioRestService telravioRest = RestServiceFactory.createRestService(context);
                        // Any of the three caught exceptions leaves result false, and nothing is
                        // retried or rolled back locally.
                        result = telravioRest.markWebAppVisited(mApp.rowKey, true);
                    } catch (IOException e) {
                        LogUtil.error(TAG, e.getMessage(), e);
                    } catch (JSONException e) {
                        LogUtil.error(TAG, e.getMessage(), e);
                    } catch (TelravioHttpException e) {
                        LogUtil.error(TAG, e.getMessage(), e);
                    }
                }
                LogUtil.debug(TAG, "Update webapp status: " + result);
            }
        });
    }
}

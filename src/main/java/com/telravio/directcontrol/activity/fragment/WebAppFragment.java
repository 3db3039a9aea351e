/*
 * Shows the cached web apps in a pull-to-refresh list and opens a tapped app in a browser with
 * single sign-on. The list is rebuilt from the web-app cache by loadLatestWebApps on resume (when
 * the tenant is enabled) and when a local broadcast reports an app update, a filter change, or a
 * reporting error before any profile load. Pull-to-refresh only starts the update service and
 * waits for one of those broadcasts. A tap, or launchWebApp from a shortcut, goes through goApp,
 * which shows an explanatory dialog, opens the app's settings, or picks a browser and runs a
 * LaunchApp task. LaunchApp fetches auth cookies for the in-house browser or a one-time password
 * for an external one off the main thread, then builds the launch URL and opens it.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.adapter.SectionedAdapter;
import com.telravio.directcontrol.activity.adapter.WebAppAdapter;
import com.telravio.directcontrol.activity.adapter.WebAppInfo;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.appstore.AppTagManager;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.directcontrol.appstore.WebApp;
import com.telravio.directcontrol.appstore.WebAppUpdater;
import com.telravio.directcontrol.appstore.WebApps;
import com.telravio.directcontrol.cache.AppCacheUtil;
import com.telravio.directcontrol.cbe.BrowserPacker;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;
import com.telravio.directcontrol.certauth.MideriaCertTask;
import com.telravio.directcontrol.certauth.MideriaManager;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.GenericUtil;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * Fragment to display web apps in recycler view
 */
public class WebAppFragment extends BaseAppFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "WebAppFragment";
    /**
     * Public action, so other components can send it; the receiver copies the credentials of the
     * WebApp in the "extra_webapp" extra into the cached WebApps without reloading the list.
     */
    public static final String ACTION_USR_NAME_PSWD_UPDATED = "com.telravio.directcontrol.action.ACTION_USR_NAME_PSWD_UPDATED";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TelravioRecyclerView mRecyclerView;
    /**
     * Holds SectionData items; only items whose mValue is a WebApp are launched on click or have
     * icons prefetched, and all other items are skipped.
     */
    private WebAppAdapter mWebAppAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before any view exists, so certificate loading can start while the
        // list is still being built.
        initializeMideria();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webapp_fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        mRecyclerView = (TelravioRecyclerView) rootView.findViewById(R.id.webapp_recycler_view);
        mRecyclerView.setEmptyView(rootView.findViewById(R.id.webapp_empty_view));
        mRecyclerView.setLoadingView(rootView.findViewById(R.id.webapp_loading_view));

        mWebAppAdapter = new WebAppAdapter(getActivity());
        // Null items and items that are not a WebApp are ignored, so a click on any other row does
        // nothing.
        mWebAppAdapter.setOnItemClickListener(data -> {
            if (data != null && data.mValue instanceof WebApp) {
                goApp((WebApp) data.mValue);
            }
        });
        mRecyclerView.setAdapter(mWebAppAdapter);
        mRecyclerView.addOnScrollListener(new AppOnScrollListener());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filters = new IntentFilter("com.telravio.directcontrol.action.ACTION_APP_UPDATED");
        filters.addAction(ACTION_USR_NAME_PSWD_UPDATED);
        filters.addAction("ACTION_FILTER_APP");
        filters.addAction("ACTION_REPORTING_ERROR");
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed; the two calls must stay paired with the same receiver instance.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdatedReceiver, filters);
        // Without an enabled tenant the adapter keeps whatever data it already had.
        if (AppUtils.isTenantEnabled()) {
            loadLatestWebApps();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mUpdatedReceiver);
    }

    private BroadcastReceiver mUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.debug(TAG, "onReceive action: " + action);

            // Every action, including unhandled ones, first stops the refresh spinner and hides
            // the loading view; this is what ends the loading state started by onRefresh or by an
            // empty cache.
            stopLoadingEffect();

            if ("com.telravio.directcontrol.action.ACTION_APP_UPDATED".equalsIgnoreCase(action)) {
                loadLatestWebApps();
            } else if (ACTION_USR_NAME_PSWD_UPDATED.equalsIgnoreCase(action)) {
                WebApps webApps = AppCacheUtil.getWebAppsFromCache();
                if (webApps != null) {
                    // The cached entry is changed in place; the list is not reloaded for this
                    // action.
                    webApps.updateUserNameAndPassword((WebApp) intent.getParcelableExtra("extra_webapp"));
                }
            } else if ("ACTION_FILTER_APP".equalsIgnoreCase(action)) {
                loadLatestWebApps();
            } else if ("ACTION_REPORTING_ERROR".equalsIgnoreCase(action)) {
                // The default of -1 marks a profile that was never loaded; the <= 0 test also
                // treats a stored 0 as never loaded.
                long lastUpdateTime = TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1);
                // Only refresh UI when profile has not been loaded before.
                if (lastUpdateTime <= 0) {
                    loadLatestWebApps();
                }
            } else {
                LogUtil.warning(TAG, "unhandled action: " + action);
            }
        }
    };

    @Override
    public void onRefresh() {
        // The list is not reloaded here; it is refreshed when the receiver gets a handled action,
        // which also hides the loading view shown below.
        AppsUpdateService.startAppsUpdateService();
        if (mRecyclerView != null) {
            mRecyclerView.showLoadingView();
        }
    }

    @Override
    @WorkerThread
    protected void prefetchAppIcon(int begin, int end) {
        // The range is clamped to the adapter size: begin 5 and end 20 with 12 items prefetches
        // positions 5 through 11.
        int itemCount = mWebAppAdapter.getItemCount();
        for (int i = begin; i < end && i < itemCount; i++) {
            SectionedAdapter.SectionData data  = mWebAppAdapter.getItem(i);
            if (data != null && data.mValue instanceof WebApp) {
                WebImageManager.getInstance().prefetch(((WebApp) data.mValue).icon);
            } else {
                LogUtil.debug(TAG, "data at position: " + i + " is null");
            }
        }
    }

    /**
     * Checks run in order and the first match wins: unsupported plugin or CBE version, locked app,
     * missing credentials, external browser, then in-house browser. Always returns true.
     */
    private boolean goApp(WebApp webApp) {
        if (webApp.needMobileBrowerPlugin ||
                webApp.isUnsupportedCBEVersion) {
            String alertMsg = getString(R.string.not_supported_webapp);
            // A null minCBEVersion or the value "Unsupported" (any case) keeps the generic
            // message; otherwise the message names the product and the required version.
            if (webApp.minCBEVersion != null
                    && !webApp.minCBEVersion.equalsIgnoreCase("Unsupported")) {
                alertMsg = getString(R.string.not_supported_cbeapp,
                        getString(R.string.product_name),
                        getString(R.string.product_name),
                        webApp.minCBEVersion);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(webApp.name);
            builder.setMessage(alertMsg);
            builder.setPositiveButton(R.string.hide_all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Turning off show-all and reloading makes getWebAppListInSectionData leave
                    // out apps that are not shown by default, which is how "Hide all" removes
                    // unsupported apps from the list.
                    TelravioPreferenceUtils.putBoolean("PREF_SHOW_ALL_WEBAPP", false);
                    loadLatestWebApps();
                }
            });
            // An Update button is offered only when the installed version is too low and a real
            // minimum version is known; it opens the store listing for this app's own package.
            if (webApp.isUnsupportedCBEVersion
                    && webApp.minCBEVersion != null
                    && !webApp.minCBEVersion.equalsIgnoreCase("Unsupported")) {
                builder.setNeutralButton(R.string.update, (dialog, which) ->
                        AppsManager.redirectToGooglePlay(TelravioApplication.getAppInstance(),
                                TelravioApplication.getAppInstance().getPackageName()));
            }
            // A null listener just closes the dialog.
            builder.setNegativeButton(R.string.close, null);
            builder.create().show();
        } else if (webApp.showState == WebApp.SHOWSTATE_LOCKED) {
            // App is locked: show the lock reason
            String lockReason = StringUtils.isEmpty(webApp.lockReason) ?
                    getActivity().getString(R.string.webapps_app_locked_msg)
                    : webApp.lockReason;
            // Logs the raw lockReason, which may be empty even though the default message is
            // shown.
            LogUtil.debug(TAG, "lockReason: " + webApp.lockReason);
            new AlertDialog.Builder(getActivity())
                    .setTitle(webApp.name)
                    .setMessage(lockReason)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        } else if (webApp.webUPAppType == WebApp.USER_AUTH_WEB_APP
                && (webApp.username.isEmpty() || !webApp.isPasswordSet)) {
            // Credentials are missing, let the user set them first
            WebAppAdapter.openAppSettings(getActivity(), webApp);
        } else if (!webApp.needBrowserExtension && !isInHouseBrowserRequiredForDC(webApp)) {
            // Reached only with credentials present or not needed; an external browser is used
            // when the app needs no browser extension and no derived-credential handling.
            launchInSelectedBrowser(webApp);
        } else {
            // Apps needing the browser extension or derived-credential handling always open in the
            // in-house BrowserActivity.
            launchInHouseBrowser(webApp);
        }
        return true;
    }

    /**
     * The in-house browser is needed only when Mideria or derived-credential flow is on and the
     * app itself supports derived credentials. Either condition alone is not enough.
     */
    private boolean isInHouseBrowserRequiredForDC(WebApp webApp) {
        boolean isDCEnabled = DerivedCredentialManager.getInstance().isDCFlowEnabled();
        boolean isInHouseBrowserRequired = MideriaManager.getInstance().isMideriaFlowEnabled() || isDCEnabled;
        LogUtil.info(TAG,
                "Check if DC web app handling required: " + isDCEnabled + ":" + webApp.isDerivedCredsSupported);
        return isInHouseBrowserRequired && webApp.isDerivedCredsSupported;
    }

    private void launchInHouseBrowser(WebApp webApp) {
        // Passing the BrowserActivity component makes LaunchApp's constructor set
        // mUseBuiltInBrowser, so the cookie path is used even when needBrowserExtension is false.
        new LaunchApp(webApp, new ComponentName(getActivity(), BrowserActivity.class)).execute();
    }

    private void launchInSelectedBrowser(WebApp webApp) {
        BrowserPacker packer = new BrowserPacker(getActivity());
        // The task is created inside the listener, so the launch uses whichever browser component
        // the packer hands back; the listener is registered before getSelectedBrowser is called.
        packer.setOnBrowserSelectedListener(browser -> new LaunchApp(webApp, browser).execute());
        packer.getSelectedBrowser();
    }

    private void loadLatestWebApps() {
        LogUtil.debug(TAG, "checkLoadLatestWebApps");
        WebApps apps = AppCacheUtil.getWebAppsFromCache();
        // With no cache the loading view is shown and the adapter is left untouched; the list
        // fills when a later broadcast arrives.
        if (apps == null) {
            if (mRecyclerView != null) {
                mRecyclerView.showLoadingView();
            }
        } else {
            // The name filter, show-all flag, group flag and current tag together select and
            // arrange the entries; defaults are a null filter string, show all and grouped view.
            String filterWebAppByName = TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null);
            boolean isShowAll = TelravioPreferenceUtils.getBoolean("PREF_SHOW_ALL_WEBAPP", true);
            boolean isGroup = TelravioPreferenceUtils.getBoolean("PREF_SHOW_GROUP_VIEW", true);
            String matchtag = AppTagManager.getInstance().getCurrentTag();
            List<SectionedAdapter.SectionData> result = apps.getWebAppListInSectionData(filterWebAppByName, isShowAll, isGroup, matchtag);
            LogUtil.debug(TAG, "result. " + result.size());
            mWebAppAdapter.setData(result);
        }
    }

    private void stopLoadingEffect() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (mRecyclerView != null) {
            mRecyclerView.hideLoadingView();
        }
    }

    /**
     * Shortcut entry point: a null cache, a null result or an empty result all show the not-found
     * dialog, and only the first match for the key is launched.
     */
    public void launchWebApp(String appKey, String appName) {
        LogUtil.info(TAG, "Web app being launched from shortcut:" + appName);
        WebApps apps = AppCacheUtil.getWebAppsFromCache();
        if (apps == null) {
            LogUtil.debug(TAG, "No apps found");
            displayWebAppNotFoundDialog();
        } else {
            List<WebApp> results = apps.getWebAppByKey(appKey);
            if (results == null || results.size() == 0) {
                displayWebAppNotFoundDialog();
            } else {
                WebApp temp = results.get(0);
                goApp(temp);
            }
        }
    }

    private void displayWebAppNotFoundDialog() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(res.getString(R.string.app_shortcut_app_not_found));
        // Not cancelable, so the user must press OK to close it.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    /**
     * Inner task that relies on the fragment's getActivity and isAdded; one instance is created
     * per launch because an AsyncTask can be executed only once.
     */
    private class LaunchApp extends AsyncTask<Void, Void, WebAppInfo> {
        private WebApp mApp;
        private ComponentName mBrowser;
        private TelravioRestService mRestService;
        private boolean mUseBuiltInBrowser;
        private ProgressDialog mDialog;

        LaunchApp(WebApp app, ComponentName browser) {
            mApp = app;
            mBrowser = browser;
            mRestService = RestServiceFactory.createRestService(TelravioApplication.getAppInstance());
            // The in-house path is chosen when the app needs the extension or the browser equals
            // BrowserActivity (compareTo 0 means same package and class); for example, no
            // extension plus an external browser gives false, and no extension plus
            // BrowserActivity gives true.
            mUseBuiltInBrowser = app.needBrowserExtension;
            if (browser != null) {
                mUseBuiltInBrowser |= browser.compareTo(new ComponentName(getActivity(), BrowserActivity.class)) == 0;
            }
            LogUtil.debug(TAG, "useBuiltInBrowser " + mUseBuiltInBrowser + " BrowserExtension: " + app.needBrowserExtension);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background fetch starts, and dismissed in
            // onPostExecute.
            showProgressDialog();
        }

        @Override
        protected WebAppInfo doInBackground(Void... params) {
            WebAppInfo result = new WebAppInfo();
            try {
                // Cookies are keyed by base URL, preferred URL first and system URL second; a null
                // cookie is left out, and if both URLs are equal the system cookie replaces the
                // preferred one.
                if (mUseBuiltInBrowser) {
                    HashMap<String, String> cookies = new HashMap<String, String>();
                    String vanityUrl = mRestService.getRestPreferredUrl("");
                    HttpCookie vanityCookie = mRestService.fetchAuthCookie(vanityUrl);
                    if (vanityCookie != null) {
                        cookies.put(vanityUrl, vanityCookie.toString());
                    }
                    String systemUrl = mRestService.getRestUrl("");
                    HttpCookie systemCookie = mRestService.fetchAuthCookie(systemUrl);
                    if (systemCookie != null) {
                        cookies.put(systemUrl, systemCookie.toString());
                    }
                    result.setCookies(cookies);
                } else {
                    // The OTP is requested for the AppLaunch purpose and later appended to the
                    // launch URL for the external browser.
                    String oneTimePassword = mRestService.getOneTimePassword(GenericUtil.OTP_USE.AppLaunch.name());
                    result.setOneTimePassword(oneTimePassword);
                }
            } catch (TelravioHttpException e) {
                LogUtil.error(TAG, e.getMessage());
                return null;
            } catch (JSONException e) {
                LogUtil.error(TAG, e.getMessage());
                return null;
            } catch (IOException e) {
                LogUtil.error(TAG, e.getMessage());
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(WebAppInfo result) {
            // The dialog is dismissed before the isAdded check, so it does not stay on screen when
            // the fragment is gone.
            dismissProgressDialog();
            // The screen was left while the task ran: there is no activity to launch from.
            if (!isAdded()) {
                return;
            }
            if (result != null) {
                // New apps get markAppVisited on the server URL and are also marked visited
                // locally through WebAppUpdater.
                String launchURL = "/uprest/HandleAppClick?appkey=" + mApp.rowKey;
                if (mApp.isNewApp) {
                    launchURL += "&markAppVisited=true";
                    WebAppUpdater updater = new WebAppUpdater(mApp);
                    updater.markAppAsVisited();
                }
                String fullUrl;
                if (mUseBuiltInBrowser) {
                    // The in-house browser opens the preferred URL plus the launch path and
                    // receives the cookies fetched in the background.
                    fullUrl = mRestService.getRestPreferredUrl(launchURL);
                    AppsManager.launchAppInCBE(getActivity(), fullUrl, mApp, result.getCookies());
                } else {
                    // For example, rowKey abc, a new app and OTP X give
                    // "/uprest/HandleAppClick?appkey=abc&markAppVisited=true&OneTimePass=X"; this
                    // is URL-encoded into the Logout redirecturl parameter so its ? and & stay
                    // inside that one parameter.
                    launchURL += "&OneTimePass=" + result.getOneTimePassword();
                    fullUrl = mRestService.getRestPreferredUrl("/security/Logout?" +
                            "redirecturl=" + URLEncoder.encode(launchURL));
                    AppsManager.launchAppInExternalBrowser(getActivity(), fullUrl, mBrowser);
                }
                WebApps apps = AppCacheUtil.getWebAppsFromCache();
                if (apps != null) {
                    // After a successful launch the last-opened shortcut is updated for this app's
                    // rowKey.
                    AppShortcutFactory.getInstance().updateLastOpenedWebAppShortcut(apps, mApp.rowKey);
                } else {
                    LogUtil.warning(TAG, "webApp cache shouldn't be null.");
                }
            } else {
                // A null result means the cookie or OTP fetch failed in doInBackground.
                LogUtil.error(TAG, "Failed to get auth token,used for SSO");
                // Show alert
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.webapps_sso_alert_error_title)
                        .setMessage(getString(R.string.webapps_sso_error_msg))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        }

        private void showProgressDialog() {
            // Created lazily and reused while set; it is not cancelable, so the user cannot
            // dismiss it while the fetch runs.
            if (mDialog == null) {
                mDialog = new ProgressDialog(getActivity());
                mDialog.setMessage(getString(R.string.webapps_sso_opening_msg));
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
            }
            mDialog.show();
        }

        private void dismissProgressDialog() {
            try {
                // Any exception from dismiss, including one from a null mDialog, is logged;
                // mDialog is cleared only when dismiss succeeds.
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
                LogUtil.warning(TAG, e.getMessage());
            }
        }
    }

    /**
     * Certificates are fetched only when Mideria flow is both enabled and provisioned and no
     * certificates are held yet. A null list and an empty list are treated alike.
     */
    private void initializeMideria() {
        MideriaManager mideriaManager = MideriaManager.getInstance();
        boolean canRunMideriaFlow = mideriaManager.isMideriaFlowEnabled()
                && mideriaManager.isMideriaProvisioned();
        // Both conditions must hold: the flow is enabled and provisioned, and the certificate list
        // is null or empty.
        if (canRunMideriaFlow
                && (mideriaManager.getMideriaCertList() == null
                || mideriaManager.getMideriaCertList().size() == 0)) {
            MideriaCertTask mideriaCertTask = new MideriaCertTask(getActivity(), null);
            // run is called only when isExecuting reports false, so a task already in progress is
            // not started a second time.
            if (!mideriaCertTask.isExecuting()) {
                mideriaCertTask.run();
            }
        }
    }
}

/*
 * Shows the device's mobile apps in a grid built from the cached app list, narrowed by the filter
 * stored in preferences, and lets the user refresh, open or install them. onResume registers three
 * local broadcast receivers and reloads the list; onPause unregisters the same three.
 * Swipe-to-refresh starts the update service and shows the loading view, which stays until an
 * update or progress broadcast arrives. Status-button presses send Play Store apps to the store
 * and in-house apps through download, local install or container install. A container install
 * shows a shared progress dialog that the install-status broadcasts later dismiss.
 */
package com.telravio.directcontrol.activity.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.AppDetailsActivity;
import com.telravio.directcontrol.activity.adapter.MobileAppAdapter;
import com.telravio.directcontrol.activity.adapter.SectionedAdapter;
import com.telravio.directcontrol.activity.view.TelravioRecyclerView;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.directcontrol.applicationpolicy.AppDownloadManager;
import com.telravio.directcontrol.appstore.AppInstallManager;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.directcontrol.appstore.MobileApp;
import com.telravio.directcontrol.appstore.MobileApps;
import com.telravio.directcontrol.cache.AppCacheUtil;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.utilities.AppUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: Mobile app fragment
 */
public class MobileAppFragment extends BaseAppFragment implements SwipeRefreshLayout.OnRefreshListener
{
    private static final String TAG = MobileAppFragment.class.getSimpleName();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TelravioRecyclerView mRecyclerView;
    private MobileAppAdapter mMobileAppAdapter;

    /**
     * Built lazily by showKnoxProgressDialog and set back to null by dismissKnoxProgressDialog, so
     * each container install after a dismissal gets a new dialog.
     */
    private ProgressDialog mKnoxDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.webapp_fragment, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        TextView emptyTextView = (TextView) v.findViewById(R.id.webapp_empty_view);
        TextView loadingTextView = (TextView) v.findViewById(R.id.webapp_loading_text);

        emptyTextView.setText(R.string.mobileapp_empty);
        loadingTextView.setText(R.string.mobileapp_loading);

        mRecyclerView = (TelravioRecyclerView) v.findViewById(R.id.webapp_recycler_view);
        mRecyclerView.setColumnWidth(R.dimen.MobileAppGridWidth);
        mRecyclerView.setEmptyView(emptyTextView);
        mRecyclerView.setLoadingView(v.findViewById(R.id.webapp_loading_view));
        // mAction is a field initializer, so it is already set when the view is created and the
        // adapter receives a non-null listener.
        mMobileAppAdapter = new MobileAppAdapter(getContext(), mAction);

        // Only items whose value is a MobileApp react to a tap; null entries and entries holding
        // any other value are ignored.
        mMobileAppAdapter.setOnItemClickListener((data) -> {
            if ((data != null) && (data.mValue instanceof MobileApp)) {
                MobileApp app = (MobileApp)data.mValue;
                handleAppClick(app);
            }
        });

        mRecyclerView.setAdapter(mMobileAppAdapter);
        mRecyclerView.addOnScrollListener(new BaseAppFragment.AppOnScrollListener());

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both update actions go to one receiver, which clears the refresh indicators before it
        // dispatches on the action.
        IntentFilter filter = new IntentFilter("com.telravio.directcontrol.action.ACTION_APP_UPDATED");
        filter.addAction("com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdatedReceiver, new IntentFilter(filter));

        // A filter change only needs a reload, because loadLatestMobileApps reads the current
        // filter from preferences each time.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAppFilteredReceiver, new IntentFilter("ACTION_FILTER_APP"));

        registerBroadReceiverForAppInstallManager();
        // Reloading on every resume picks up cache or filter changes that happened while the
        // receivers were unregistered.
        loadLatestMobileApps();
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // These match the three registrations in onResume, so no receiver stays registered while
        // the fragment is paused, and the next resume does not register a second copy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAppFilteredReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAppInstallStatusReceiver);
    }

    @Override
    public void onRefresh()
    {
        // The list is not reloaded here; the update service's ACTION_APP_UPDATED broadcast hides
        // the spinner and loading view and triggers the reload.
        AppsUpdateService.startAppsUpdateService();
        showLoadingView();
    }

    @Override
    @WorkerThread
    protected void prefetchAppIcon(int begin, int end)
    {
        // Clamps the end of the range to the adapter size. For example, begin 10, end 30 and 25
        // items prefetch positions 10 to 24. If begin is not below the clamped end, the loop does
        // nothing.
        int count = mMobileAppAdapter.getItemCount();
        int total = end;
        if (total > count) {
            total = count;
        }

        for (int i = begin; i < total; i++) {
            final SectionedAdapter.SectionData data = mMobileAppAdapter.getItem(i);
            if (data != null && (data.mValue instanceof MobileApp)) {
                MobileApp app = (MobileApp) data.mValue;
                WebImageManager.getInstance().prefetch(app.icon);
            } else {
                // Logged for any position whose item is not a MobileApp, not only for null items.
                LogUtil.debug(TAG, "data at position: " + i + " is null");
            }
        }
    }

    private void loadLatestMobileApps()
    {
        LogUtil.debug(TAG, "checkLoadLatestMobileApps");

        // With no cached list, the fragment shows the loading view and waits for an update
        // broadcast to call this method again.
        MobileApps mobileApps = AppCacheUtil.getMobileAppsFromCache();
        if (mobileApps == null) {
            LogUtil.debug(TAG, "checkHereWillCallMoreThanOneTime");
            showLoadingView();
        } else {
            // The filter defaults to null when none is stored, and it is passed to
            // getMobileAppList as is.
            String filter = TelravioPreferenceUtils.getString("PREF_APP_FILTER_KEY", null);
            List<SectionedAdapter.SectionData> result = mobileApps.getMobileAppList(filter);
            LogUtil.debug(TAG, "result. " + result.size());

            mMobileAppAdapter.setData(result);
        }
    }

    private void showLoadingView()
    {
        // The view field is only set in onCreateView, so calls that arrive before it would
        // otherwise fail on null.
        if (mRecyclerView != null) {
            mRecyclerView.showLoadingView();
        }
    }

    private void handleAppUpdated(Intent intent)
    {
        // Reload unless the intent explicitly reports a failed update
        boolean result = false;
        // No extras reloads the list. Extras whose "extra_result" is true also reload it. Extras
        // that lack the key read as false and do not reload.
        if ((intent.getExtras() == null) || intent.getExtras().getBoolean("extra_result")) {
            result = true;
        }

        if (result) {
            loadLatestMobileApps();
        }
    }

    private void handleProgressUpdated()
    {
        LogUtil.debug(TAG, "checkReceiveDownloadProgress");
        // Redraws every row so that rows can show the latest download state; the list itself is
        // not reloaded.
        mMobileAppAdapter.notifyDataSetChanged();
    }

    private void handleInHouseStatusButtonClicked(MobileApp app)
    {
        // analyzeAppStatus runs first so that the status check below sees the app's current
        // install state; status 1 leads to the already-installed toast.
        AppsManager.getInstance(getActivity()).analyzeAppStatus(app);
        if (app.status == 1) {
            Toast.makeText(getActivity(), getString(R.string.this_application_has_already_been_installed),
                    Toast.LENGTH_LONG).show();
        } else {
            // An app that is already downloading opens its details (or launches it in kiosk mode)
            // instead of starting a second download.
            if (AppDownloadManager.getInstance().isAppDownloading(app)) {
                handleAppClick(app);
            } else {
                AppDownloadManager mMan = AppDownloadManager.getInstance();

                // Looks for a previously downloaded package in the external cache dir under the
                // name AppsManager derives for the app. If it exists, it is installed at once;
                // otherwise a download is started.
                File file = new File(getActivity().getExternalCacheDir(), AppsManager.getAppFileName(app));
                // installTarget 0 installs on the device and 1 installs into the container; any
                // other value does nothing.
                if (app.installTarget == 0) {
                    if (file.exists()) {
                        AppsManager.installApp(getActivity(), file.getAbsolutePath());
                    } else {
                        if (mMan.isAppDownloading(app)) {
                            Toast.makeText(getActivity(), getString(R.string.this_application_is_being_downloaded_or_updated_on_the_background),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The app is added to the download manager before the download starts,
                            // so later isAppDownloading checks report it as in progress.
                            mMan.addAppToDownload(app);
                            AppInstallManager.getInstance().downloadApp(getActivity(), app);
                        }
                    }
                } else if (app.installTarget == 1) {
                    // The progress dialog stays up until mAppInstallStatusReceiver gets a result
                    // action and dismisses it.
                    showKnoxProgressDialog(R.string.appdetails_progress_install);
                    AppInstallManager.getInstance().installAppToContainer(getActivity(), app, false);
                }
            }
        }
    }

    /**
     * Handles the status button on each grid item. Kiosk mode blocks every action. Type 0 opens
     * the Play Store page for the package, type 1 goes through the in-house install flow, and
     * other types are ignored.
     */
    private MobileAppAdapter.AppStatusButtonListener mAction = (MobileApp app) -> {
        if (AppUtils.isMdmInKioskMode()) {
            LogUtil.info(TAG, "MDM in kiosk we cannot perform any app click operation");
        } else {
            switch (app.type) {
                case 0:
                    AppsManager.redirectToGooglePlay(getActivity(), app.packageName);
                    break;
                case 1:
                    handleInHouseStatusButtonClicked(app);
                    break;
            }
        }
    };

    private BroadcastReceiver mUpdatedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Once the fragment is detached, getActivity and getString cannot be used, so the
            // broadcast is dropped.
            if (getActivity() == null || !isAdded()) {
                return;
            }

            // Runs for any broadcast, even one with an empty action, so a pending refresh spinner
            // or loading view is always cleared.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if (mRecyclerView != null) {
                mRecyclerView.hideLoadingView();
            }

            if (StringUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "com.telravio.directcontrol.action.ACTION_APP_UPDATED":
                    handleAppUpdated(intent);
                    break;
                case "com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS":
                    handleProgressUpdated();
                    break;
            }
        }
    };

    private BroadcastReceiver mAppFilteredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            loadLatestMobileApps();
        }
    };

    private void showKnoxProgressDialog(int stringId)
    {
        // The message is set only when the dialog is created, so a second call made before a
        // dismissal keeps the first message.
        if (mKnoxDialog == null) {
            mKnoxDialog = new ProgressDialog(getActivity());
            mKnoxDialog.setMessage(getString(stringId));
            mKnoxDialog.setIndeterminate(true);
            mKnoxDialog.setCancelable(false);
        }

        mKnoxDialog.show();
    }

    private void dismissKnoxProgressDialog()
    {
        // A failed dismiss is logged instead of thrown. Because the reset to null is inside the
        // try, it happens only when dismiss returns normally.
        try {
            if (mKnoxDialog != null) {
                mKnoxDialog.dismiss();
            }

            mKnoxDialog = null;
        } catch (Exception e) {
            LogUtil.warning(TAG, e.getMessage());
        }
    }

    private BroadcastReceiver mAppInstallStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            final String action = intent.getAction();

            // Actions are matched ignoring case, except the malicious-app action, which needs an
            // exact match.
            if ("com.telravio.directcontrol.action.APP_ALREADY_DOWNLOADING_ON_BACKGROUND".equalsIgnoreCase(action)) {
                onReceiveBroadcastForAppAlreadyDownloadingOnBackground();
            } else if ("com.telravio.directcontrol.action.APP_INSTALLED".equalsIgnoreCase(action)) {
                onReceiveBroadcastForAppInstalled();
            } else if ("com.telravio.directcontrol.action.APP_DOWNLOADING".equalsIgnoreCase(action)) {
                //Nothing to do on the UI side while downloading, just hide the progress dialog.
                dismissKnoxProgressDialog();
            } else if ("com.telravio.directcontrol.action.CONTAINER_NOT_EXIST".equalsIgnoreCase(action)) {
                onReceiveBroadcastForContainerNotExist();
            } else if ("com.telravio.directcontrol.action.GENERIC_FAIL".equalsIgnoreCase(action)) {
                onReceiveBroadcastForGenericFail();
            } else if ("com.telravio.directcontrol.action.GET_DOWNLOAD_APP_URL_FAIL".equalsIgnoreCase(action)) {
                onReceiveBroadcastForDownloadAppUrlFail();
            } else if ("com.telravio.directcontrol.action.APP_MALICIOUS".equals(action)) {
                onReceiveBroadcastForMaliciousApp();
            }
        }

        private void onReceiveBroadcastForDownloadAppUrlFail()
        {
            LogUtil.debug(TAG, "checkDownloadAppUrlFail");

            // Each failure handler closes the progress dialog before it shows its alert, so the
            // two dialogs never stack.
            dismissKnoxProgressDialog();
            new AlertDialog.Builder(getActivity()).setTitle(R.string.appdetails_alert_download_title)
                    .setMessage(R.string.appdetails_alert_download_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }

        private void onReceiveBroadcastForGenericFail()
        {
            LogUtil.debug(TAG, "checkGenericFail");

            dismissKnoxProgressDialog();
            new AlertDialog.Builder(getActivity()).setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.appdetails_dialog_install_knoxapp_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .create().show();
        }

        private void onReceiveBroadcastForAppInstalled()
        {
            LogUtil.debug(TAG, "checkAppInstalled");

            // Redraws the rows so the installed app shows its new state, then closes the dialog
            // and confirms with a toast.
            refreshAdapter();
            dismissKnoxProgressDialog();
            Toast.makeText(getActivity(), getString(R.string.appdetails_toast_knox_app_installed),
                    Toast.LENGTH_SHORT).show();
        }

        private void onReceiveBroadcastForAppAlreadyDownloadingOnBackground()
        {
            LogUtil.debug(TAG, "checkAppAlreadyDownloadingOnBackground");

            dismissKnoxProgressDialog();
            Toast.makeText(getActivity(), R.string.this_application_is_being_downloaded_or_updated_on_the_background,
                    Toast.LENGTH_LONG).show();
        }

        private void onReceiveBroadcastForContainerNotExist()
        {
            LogUtil.debug(TAG, "checkContainerNotExist");

            dismissKnoxProgressDialog();
            // Unlike the other failures, this alert offers a way forward: accepting starts
            // container creation through KLMSUtil, and cancelling only closes the alert.
            new AlertDialog.Builder(getActivity()).setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.appdetails_dialog_container_does_not_exist)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        KLMSUtil klmsUtil = new KLMSUtil();
                        klmsUtil.userCreateContainer(getActivity());
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .create().show();
        }

        private void onReceiveBroadcastForMaliciousApp() {
            LogUtil.debug(TAG, "onReceiveBroadcastForMaliciousApp");
            dismissKnoxProgressDialog();
            Toast.makeText(getActivity(), R.string.notification_block_installation, Toast.LENGTH_LONG).show();
            // The adapter is refreshed after the toast so the row no longer shows an install in
            // progress.
            refreshAdapter();
        }
    };

    private void registerBroadReceiverForAppInstallManager()
    {
        // Covers exactly the seven actions that mAppInstallStatusReceiver dispatches on; an action
        // added there must also be added here, or it will never be delivered.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telravio.directcontrol.action.APP_ALREADY_DOWNLOADING_ON_BACKGROUND");
        filter.addAction("com.telravio.directcontrol.action.APP_INSTALLED");
        filter.addAction("com.telravio.directcontrol.action.APP_DOWNLOADING");
        filter.addAction("com.telravio.directcontrol.action.CONTAINER_NOT_EXIST");
        filter.addAction("com.telravio.directcontrol.action.GENERIC_FAIL");
        filter.addAction("com.telravio.directcontrol.action.GET_DOWNLOAD_APP_URL_FAIL");
        filter.addAction("com.telravio.directcontrol.action.APP_MALICIOUS");

        // Called from each onResume and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAppInstallStatusReceiver, filter);
    }

    private void handleAppClick(MobileApp app)
    {
        // In kiosk mode the app is launched directly. Otherwise AppDetailsActivity opens and finds
        // the app by the row key passed under "row_key".
        if (AppUtils.isMdmInKioskMode()) {
            AppsManager.launchAppsInKioskMode(getActivity(), app);
        } else {
            Intent intent = new Intent(getActivity(), AppDetailsActivity.class);
            intent.putExtra("row_key", app.rowKey);

            startActivity(intent);
        }
    }

    private void refreshAdapter()
    {
        // The adapter only exists once onCreateView has run, so install broadcasts handled before
        // that do nothing here.
        if (mMobileAppAdapter != null) {
            mMobileAppAdapter.notifyDataSetChanged();
        }
    }
}

package com.telravio.directcontrol.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.utils.BaseDownloadAppTask;
import com.telravio.directcontrol.activity.utils.BaseKnoxAppOperationTask;
import com.telravio.directcontrol.activity.view.WebImageView;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.applicationpolicy.AppDownloadManager;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.appstore.MobileApp;
import com.telravio.directcontrol.appstore.MobileApps;
import com.telravio.directcontrol.cache.AppCacheUtil;

import java.io.File;

/**
 * Details of the mobile app with the given row_key, with its install, update, open and uninstall
 * actions. Store apps go to Google Play; in-house apps are downloaded and installed on the device
 * or, for container apps, through the Knox agent.
 */
public class AppDetailsActivity extends TelravioFragmentActivity {
    private static final String TAG = "AppDetailsActivity";
    public static final String EXTRA_ROW_KEY = "row_key";

    private MobileApp mApp;
    private TextView mStatusText;
    private Button mActionButton;
    private Button mUninstallButton;
    private ProgressBar mDownloadProgress;

    public AppDetailsActivity() {
        addBehavior(1);
        addBehavior(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_details_activity);
        initToolBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MobileApps apps = AppCacheUtil.getMobileAppsFromCache();
        String rowKey = getIntent().getStringExtra(EXTRA_ROW_KEY);
        mApp = (apps == null || rowKey == null) ? null : apps.getApp(rowKey);
        if (mApp == null) {
            LogUtil.warning(TAG, "App not found: " + rowKey);
            finish();
            return;
        }
        setTitle(mApp.name);
        ((WebImageView) findViewById(R.id.app_icon)).setData(mApp.icon);
        ((TextView) findViewById(R.id.app_name_text)).setText(mApp.name);
        ((TextView) findViewById(R.id.app_version_text)).setText(mApp.versionName);
        ((TextView) findViewById(R.id.app_desc_text)).setText(mApp.description);
        mStatusText = (TextView) findViewById(R.id.app_status_text);
        mActionButton = (Button) findViewById(R.id.app_action_button);
        mUninstallButton = (Button) findViewById(R.id.app_uninstall_button);
        mDownloadProgress = (ProgressBar) findViewById(R.id.download_progressbar);
        mActionButton.setOnClickListener(v -> onActionClicked());
        mUninstallButton.setOnClickListener(v -> uninstall());
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.telravio.directcontrol.action.ACTION_APP_UPDATED");
        filter.addAction("com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        AppsManager.getInstance(this).analyzeAppStatus(mApp);
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.telravio.directcontrol.action.ACTION_APP_UPDATED".equals(intent.getAction())) {
                AppsManager.getInstance(context).analyzeAppStatus(mApp);
            }
            updateView();
        }
    };

    /**
     * Status 0 offers Install, 1 Open (and Uninstall for in-house apps), 2 Update; while a download
     * runs the button is disabled and the progress shown.
     */
    private void updateView() {
        boolean downloading = AppDownloadManager.getInstance().isAppDownloading(mApp);
        mDownloadProgress.setVisibility(downloading ? View.VISIBLE : View.INVISIBLE);
        if (downloading) {
            int progress = AppDownloadManager.getInstance().getAppDownloadedProgress(mApp);
            mDownloadProgress.setIndeterminate(progress <= 0);
            mDownloadProgress.setProgress(progress);
        }
        switch (mApp.status) {
            case 1:
                mStatusText.setText(R.string.mobileapp_status_installed);
                mActionButton.setText(R.string.appdetails_open);
                break;
            case 2:
                mStatusText.setText(R.string.mobileapp_status_installed);
                mActionButton.setText(downloading ? R.string.mobileapp_status_installing : R.string.mobileapp_status_update);
                break;
            default:
                mStatusText.setText("");
                mActionButton.setText(downloading ? R.string.mobileapp_status_installing : R.string.mobileapp_status_install);
                break;
        }
        mActionButton.setEnabled(!downloading || mApp.status == 1);
        mUninstallButton.setVisibility(mApp.status != 0 && mApp.type == 1 ? View.VISIBLE : View.GONE);
    }

    private void onActionClicked() {
        if (mApp.status == 1) {
            if (mApp.installTarget == 1) {
                new KnoxAppTask(mApp, BaseKnoxAppOperationTask.OPEN, null).execute();
            } else {
                AppsManager.launchMobileApp(this, mApp.packageName);
            }
        } else if (mApp.type == 0) {
            AppsManager.redirectToGooglePlay(this, mApp.packageName);
        } else {
            File file = new File(getExternalCacheDir(), AppsManager.getAppFileName(mApp));
            if (mApp.installTarget == 1) {
                // An update installs the cached file; an install downloads it first when needed.
                if (mApp.status == 2 && file.exists()) {
                    new KnoxAppTask(mApp, BaseKnoxAppOperationTask.UPDATE, file.getAbsolutePath()).execute();
                } else {
                    new KnoxAppTask(mApp, BaseKnoxAppOperationTask.INSTALL, null).execute();
                }
            } else if (file.exists()) {
                AppsManager.installApp(this, file.getAbsolutePath());
            } else {
                download();
            }
        }
        updateView();
    }

    private void download() {
        AppDownloadManager.getInstance().addAppToDownload(mApp);
        new BaseDownloadAppTask(this, mApp).execute();
    }

    private void uninstall() {
        if (mApp.installTarget == 1) {
            new KnoxAppTask(mApp, BaseKnoxAppOperationTask.UNINSTALL, null).execute();
        } else {
            AppsManager.uninstallApp(this, mApp.packageName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Container operation whose results are shown here. The agent calls back on a binder thread.
     */
    private class KnoxAppTask extends BaseKnoxAppOperationTask {
        KnoxAppTask(MobileApp app, int action, String param) {
            super(AppDetailsActivity.this, app, action, param);
        }

        /**
         * The package is not cached yet: fetch it, the install follows from the app list later.
         */
        @Override
        public void onAppDownloading(Object param) {
            runOnUiThread(() -> {
                download();
                updateView();
            });
        }

        @Override
        public void onAppInstalled(Object param) {
            showResult(param);
        }

        @Override
        public void onAppUpdated(Object param) {
            showResult(param);
        }

        @Override
        public void onAppUninstalled(Object param) {
            showResult(param);
        }

        private void showResult(Object param) {
            runOnUiThread(() -> {
                if (!isFinishing() && param instanceof Integer && (Integer) param != 0) {
                    Toast.makeText(AppDetailsActivity.this, (Integer) param, Toast.LENGTH_SHORT).show();
                }
                AppsManager.getInstance(AppDetailsActivity.this).reloadAppStatus(mApp);
                updateView();
            });
        }
    }
}

/*
 * Handles a link opened through a custom scheme without staying on screen. It shows a loading
 * layout. On each resume it forwards the intent's URI and extras to CustomSchemeService as a
 * wakeful job when NetworkUtils accepts the URI as a valid cloud host, then moves its task to the
 * back and finishes.
 */
package com.telravio.directcontrol.activity.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioActivity;
import com.telravio.directcontrol.customscheme.CustomSchemeService;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.NetworkUtils;

public final class CustomSchemeActivity extends TelravioActivity {
    private static final String TAG = "CustomSchemeActivity";
    public static final String EXTRA_BUNDLE = "extra_bundle";
    public static final String URI_DATA = "uri_data";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso_loading);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning here skips finish(), so while the app is locked the activity stays open on the
        // loading layout.
        if (AppUtils.isAppLocked()) {
            //Don't handle the deep links when app is locked
            return;
        }

        Intent intent = getIntent();
        Uri uri = null;
        if (intent != null) {
            uri = intent.getData();
        }
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }

        if (NetworkUtils.isValidCloudHost(this, uri)) {
            LogUtil.debug(TAG, "Custom scheme being invoked: " + uri.toString() + ":" + bundle);

            Intent intentFromCustomScheme = new Intent(this, CustomSchemeService.class);
            // The URI travels as a string and the extras as a nested Bundle under EXTRA_BUNDLE.
            // The job id comes from JobIdConstants, keyed by the service's simple class name.
            intentFromCustomScheme.putExtra(URI_DATA, uri.toString());
            intentFromCustomScheme.putExtra(EXTRA_BUNDLE, bundle);
            int JOB_ID = JobIdConstants.jobIds.get(CustomSchemeService.class.getSimpleName());
            AbstractWakefulIntentService.startWakefulService(this, CustomSchemeService.class,
                JOB_ID, intentFromCustomScheme);
        }

        // Reached whether or not the URI was accepted, so a rejected link simply closes the
        // activity.
        moveTaskToBack(true);
        finish();
    }


}

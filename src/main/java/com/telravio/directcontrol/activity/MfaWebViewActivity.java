package com.telravio.directcontrol.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user answer the MFA challenge the server returned with a failed request. The page
 * reports completion by navigating to the app's scheme; the activity then returns RESULT_OK with
 * the challenge id in EXTRA_CHALLENGE_ID, so the caller can retry its request with it. Leaving
 * the page returns RESULT_CANCELED.
 */
public class MfaWebViewActivity extends TelravioFragmentActivity {
    private static final String TAG = "MfaWebViewActivity";
    public static final String EXTRA_CHALLENGE_ID = "com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID";
    /**
     * Path on the pod of the page that runs a challenge, given by its id in the query.
     */
    static final String CHALLENGE_PATH = "security/challenge";
    static final String QUERY_CHALLENGE_ID = "challengeId";
    static final String APP_SCHEME = "com.telravio.directcontrol";

    private String mChallengeId;
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mfa_webview_activity);
        initToolBar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.mfa_title);
        }
        setResult(RESULT_CANCELED);

        mChallengeId = getIntent().getStringExtra(EXTRA_CHALLENGE_ID);
        String url = getChallengeUrl(mChallengeId);
        if (url == null) {
            LogUtil.error(TAG, "No server url or challenge id, cannot run the challenge");
            finish();
            return;
        }

        mWebView = (WebView) findViewById(R.id.mfa_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        mWebView.loadUrl(url);
    }

    /**
     * Builds the challenge page on the pod URL, falling back to the login URL. Returns null when
     * either the server URL or the id is blank.
     */
    static String getChallengeUrl(String challengeId) {
        String podUrl = TelravioPreferenceUtils.getString("POD_URL", null);
        if (StringUtils.isBlank(podUrl)) {
            podUrl = TelravioPreferenceUtils.getString("LOGINURL", null);
        }
        if (StringUtils.isBlank(podUrl) || StringUtils.isBlank(challengeId)) {
            return null;
        }
        return Uri.parse(podUrl).buildUpon()
                .appendEncodedPath(CHALLENGE_PATH)
                .appendQueryParameter(QUERY_CHALLENGE_ID, challengeId)
                .build().toString();
    }

    /**
     * A navigation to the app's scheme ends the challenge. Any other URL stays in the page.
     */
    boolean handleUrl(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || !StringUtils.equalsIgnoreCase(uri.getScheme(), APP_SCHEME)) {
            return false;
        }
        String challengeId = uri.isHierarchical() ? uri.getQueryParameter(QUERY_CHALLENGE_ID) : null;
        if (StringUtils.isBlank(challengeId)) {
            challengeId = mChallengeId;
        }
        LogUtil.info(TAG, "Challenge completed");
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CHALLENGE_ID, challengeId));
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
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
}

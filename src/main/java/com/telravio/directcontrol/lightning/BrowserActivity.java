/*
 * Opens web apps in a WebView, driven by the launching intent, which handleIntent reads both at
 * creation and on every later intent. An intent either wipes the browser's stored data and closes
 * the screen, or optionally forgets remembered certificate choices, installs the supplied cookies,
 * switches user agent and viewport for desktop mode, sets the title and loads the URL. onCreate
 * records the WebView's default user agent before the first intent is handled, so a later
 * non-desktop intent can restore it. Client certificate requests go through
 * DerivedCredentialManager's chooser, and the chosen alias's key and chain are read from the key
 * store on a pool thread before the request is answered.
 */
package com.telravio.directcontrol.lightning;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.keystore.KeyStoreManager;
import com.telravio.android.keystore.KeyStoreManagerFactory;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.activity.TelravioFragmentActivity;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;

import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * The built-in browser (CBE). It opens web apps with the user's auth cookies already set, URL and
 * bookmark shortcuts, and answers client certificate requests with the derived credentials.
 *
 * Extras: appName (title), appRowKey, appUrl or the intent data (URL to open), desktopView,
 * cookie_string (URL to cookie map), certClearingReq (forget earlier certificate choices) and
 * ClearAll (drop cache, history and storage, then close).
 */
public class BrowserActivity extends TelravioFragmentActivity {
    private static final String TAG = "BrowserActivity";

    public static final String EXTRA_APP_NAME = "appName";
    public static final String EXTRA_APP_ROW_KEY = "appRowKey";
    public static final String EXTRA_APP_URL = "appUrl";
    public static final String EXTRA_DESKTOP_VIEW = "desktopView";
    public static final String EXTRA_COOKIES = "cookie_string";
    public static final String EXTRA_CERT_CLEARING = "certClearingReq";
    public static final String EXTRA_CLEAR_ALL = "ClearAll";

    /**
     * Desktop mode drops the mobile tokens so sites serve their full pages.
     */
    private static final String DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Safari/537.36";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Holds the WebView's own agent string, captured once in onCreate; handleIntent writes it back
     * whenever desktopView is false, undoing an earlier desktop launch.
     */
    private String mDefaultUserAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        initToolBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.browser_progress);
        mWebView = (WebView) findViewById(R.id.browser_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Read here, before handleIntent runs, so the value is never the desktop string set by a
        // previous intent.
        mDefaultUserAgent = settings.getUserAgentString();
        mWebView.setWebViewClient(new BrowserClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }
        });

        // Must come after the WebView and both clients are set up, since handleIntent changes
        // settings and may load a page.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() later returns this newest launch rather than
        // the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A clear-all request ends the handling here: no cookies are set and no URL is loaded, and
        // the activity finishes right after wiping.
        if (intent.getBooleanExtra(EXTRA_CLEAR_ALL, false)) {
            clearAll();
            finish();
            return;
        }
        if (intent.getBooleanExtra(EXTRA_CERT_CLEARING, false)) {
            // No completion callback is given; afterwards the WebView no longer reuses a
            // remembered certificate answer, so the server's next request reaches
            // onReceivedClientCertRequest again.
            WebView.clearClientCertPreferences(null);
        }
        // Cookies go in before loadUrl so the first page request already carries them; a missing
        // or non-Map extra is ignored.
        setCookies(intent.getSerializableExtra(EXTRA_COOKIES));

        boolean desktopView = intent.getBooleanExtra(EXTRA_DESKTOP_VIEW, false);
        WebSettings settings = mWebView.getSettings();
        // Both branches assign, so a reused activity never keeps the mode of the previous launch.
        settings.setUserAgentString(desktopView ? DESKTOP_USER_AGENT : mDefaultUserAgent);
        settings.setUseWideViewPort(desktopView);
        settings.setLoadWithOverviewMode(desktopView);

        String appName = intent.getStringExtra(EXTRA_APP_NAME);
        if (!TextUtils.isEmpty(appName)) {
            setTitle(appName);
        }
        // Only a missing appUrl falls back to the intent data; an empty appUrl is kept, and the
        // load below is then skipped with a warning.
        String url = intent.getStringExtra(EXTRA_APP_URL);
        if (url == null) {
            url = intent.getDataString();
        }
        LogUtil.info(TAG, "Open app: " + intent.getStringExtra(EXTRA_APP_ROW_KEY));
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        } else {
            LogUtil.warning(TAG, "No url to load");
        }
    }

    /**
     * The map holds one Set-Cookie style string per URL, as fetched before the launch.
     */
    private void setCookies(Serializable extra) {
        if (extra instanceof Map) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Entries with a null key or value are skipped; both sides are passed as their
            // toString() text, the key used as the cookie's URL.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) extra).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    cookieManager.setCookie(entry.getKey().toString(), entry.getValue().toString());
                }
            }
            // Writes the new cookies to persistent storage instead of waiting for the cookie
            // manager's own timing.
            cookieManager.flush();
        }
    }

    /**
     * Cookies are cleared by the caller; this drops what only the browser keeps.
     */
    private void clearAll() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();
        WebStorage.getInstance().deleteAllData();
        WebView.clearClientCertPreferences(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's page history first and closes the screen only when there is
        // nothing left to go back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources before the activity tears down.
        mWebView.destroy();
        super.onDestroy();
    }

    private class BrowserClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * The server asks for a client certificate: the user picks one of the derived credentials
         * (one is picked without asking), and its key and chain come from the key store.
         */
        @Override
        public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
            // Both certSelected overloads ignore the auto-lock flag and thumbprint and answer the
            // request with the alias alone.
            DerivedCredentialManager.getInstance().chooseAuthCert(BrowserActivity.this,
                    new DerivedCredentialManager.CertAuthAliasCallBack() {
                        @Override
                        public void certSelected(Activity activity, String alias, boolean isMideriaAutoLock) {
                            proceedWithCert(request, alias);
                        }

                        @Override
                        public void certSelected(Activity activity, String alias, boolean isMideriaAutoLock,
                                                 String thumbprint) {
                            proceedWithCert(request, alias);
                        }

                        @Override
                        public void certSelectionCancelled() {
                            // Cancelling lets the WebView go on with the connection without
                            // sending a certificate.
                            request.cancel();
                        }
                    }, true);
        }
    }

    private void proceedWithCert(final ClientCertRequest request, final String alias) {
        // A null or empty alias cancels at once, without touching the key store.
        if (TextUtils.isEmpty(alias)) {
            request.cancel();
            return;
        }
        // The key store lookup runs on the shared AsyncTask pool instead of the UI thread, and the
        // request is answered from that worker thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            KeyStoreManager keyStore = KeyStoreManagerFactory.getKeystoreInstance(getApplicationContext(),
                    KeyStoreManagerFactory.KEYSTORE_USE.Derived_Credential);
            // With no key store instance both key and chain stay null, which leads to the cancel
            // branch below.
            PrivateKey key = keyStore == null ? null : keyStore.getPrivateKey(alias, null);
            X509Certificate[] chain = keyStore == null ? null : keyStore.getCertificateChain(alias, null);
            if (key != null && chain != null) {
                request.proceed(key, chain);
            } else {
                LogUtil.warning(TAG, "No key or certificate for " + alias);
                request.cancel();
            }
        });
    }
}

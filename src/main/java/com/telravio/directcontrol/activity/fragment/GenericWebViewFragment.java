/*
 * Shows a single web page inside the app: newInstance stores the URL in the fragment arguments,
 * onCreate reads it back, and onViewCreated sets up the toolbar and then the WebView, which loads
 * it. Before loading, the app scheme prefix is removed from the URL, and on the rebranded release
 * the terms page gets doubled text size. canGoBack and goBack let the host route its back action
 * into the WebView's page history.
 */
package com.telravio.directcontrol.activity.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.ReleaseManager;
import com.telravio.directcontrol.activity.GenericWebView;
import com.telravio.directcontrol.utilities.TermUtils;

public class GenericWebViewFragment extends BaseFragment implements GenericWebView.WebViewListener{
    public static final String TAG = GenericWebViewFragment.class.getSimpleName();
    public static final String EXTRA_URL = "web_url";
    private static final String SCHEMA = "com.telravio.directcontrol:";
    private WebView mWebView;
    private String mUrl;

    public static GenericWebViewFragment newInstance(String url) {
        GenericWebViewFragment fragment = new GenericWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getArguments().getString(EXTRA_URL);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generic_webview, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setupToolbar(view);
        setupWebView(view);
    }

    @Override
    public boolean canGoBack() {
        // Returns false until setupWebView has assigned mWebView, so back presses before the view
        // exists are not routed into the page history.
        return this.mWebView != null && this.mWebView.canGoBack();
    }

    @Override
    public void goBack() {
        // Relies on mWebView having been assigned in setupWebView.
        this.mWebView.goBack();
    }

    private void setupToolbar(View view) {
        initToolBar(view);
        setHomeButtonEnabled(true);
        setDisplayHomeAsUpEnabled(true);
    }

    private void setupWebView(View view) {
        mWebView = (WebView) view.findViewById(R.id.genericWebView);
        String oldUrl = mWebView.getUrl();
        LogUtil.info(TAG, "oldUrl->" + oldUrl);
        final WebSettings setting = mWebView.getSettings();
        //Disable remember password
        setting.setGeolocationEnabled(false);
        setting.setSavePassword(false);
        setting.setSaveFormData(false);

        // Wide viewport plus overview mode lay the page out at its own width, zoomed out to fit
        // the screen, and built-in zoom lets the user scale it.
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setBuiltInZoomControls(true);
        setting.setJavaScriptEnabled(true);// enable JS in WebView
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // An HTTPS page is not allowed to load HTTP subresources.
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());

        //strip the app scheme prefix from the url
        if(mUrl != null && mUrl.startsWith(SCHEMA)){
            // Only the leading SCHEMA is removed; later occurrences are kept.
            mUrl = mUrl.substring(SCHEMA.length());
        }

        //enlarge the terms text on samsung rebranded release
        if(ReleaseManager.isSamsungRebrandedRelease() && mUrl.equals(TermUtils.getTermsUrl(getContext()))) {
            // The value is a percentage, so 200 renders the terms text at twice its default size.
            setting.setTextZoom(200);
        }

        LogUtil.info(TAG, "newUrl->" + mUrl);
        // Loads the possibly stripped URL, so a value made of SCHEMA followed by an https address
        // loads just that https address.
        mWebView.loadUrl(mUrl);// load start page
    }
}

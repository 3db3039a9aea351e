/*
 * Contract that a TelravioWebView hands its URL loading and WebViewClient setting to once a
 * delegate is set.
 */
package com.telravio.directcontrol.activity.view;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public interface TelravioWebViewDelegate {
    /**
     * Called from setDelegate with the owning view, before any forwarded call.
     */
    void init(WebView webView);

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void setWebViewClient(WebViewClient client);
}

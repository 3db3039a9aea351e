/*
 * A WebView that forwards URL loading and WebViewClient setting to a TelravioWebViewDelegate when
 * one is set. Otherwise it falls back to standard WebView behaviour.
 */
package com.telravio.directcontrol.activity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public class TelravioWebView extends WebView {
    private TelravioWebViewDelegate delegate;

    public TelravioWebView(Context context) {
        super(context);
    }

    public TelravioWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TelravioWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TelravioWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The delegate receives this view in init right away. A client set before this call has
     * already gone to the base WebView and is not passed to the delegate.
     */
    public void setDelegate(TelravioWebViewDelegate delegate) {
        this.delegate = delegate;
        this.delegate.init(this);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // With a delegate set, super.setWebViewClient is not called here; the delegate decides
        // what reaches the base WebView.
        if (delegate != null) {
            delegate.setWebViewClient(client);
        } else {
            super.setWebViewClient(client);
        }
    }

    @Override
    public void loadUrl(String url) {
        // The delegate fully replaces the base load, so nothing loads unless it acts.
        if (delegate != null) {
            delegate.loadUrl(url);
        } else {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (delegate != null) {
            delegate.loadUrl(url, additionalHttpHeaders);
        } else {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }
}

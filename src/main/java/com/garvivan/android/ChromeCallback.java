/*
 * Carries one web view, fixed at construction, for clients that must act on it, such as reloading
 * it.
 */
package com.garvivan.android;

import android.webkit.WebView;

/**
 * Holds the web view that both of its clients, the PtWebViewClient and the PtWebChromeClient,
 * serve.
 */
public class ChromeCallback {
    final WebView webView;

    public ChromeCallback(WebView webView) {
        this.webView = webView;
    }
}

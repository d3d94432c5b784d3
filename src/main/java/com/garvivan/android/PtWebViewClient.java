/*
 * Tracks one page load at a time through two flags. errorReceived is cleared when a page starts
 * and set by any load error. It is read when the page finishes, to decide whether the host may
 * hide its connection error. reloadPending is set by the host and used up by the next finish,
 * which then reloads the view held by the ChromeCallback. URL decisions return false to let the
 * view load the link, and true after sending it elsewhere: to the download callback, a Custom Tab
 * or a VIEW intent.
 */
package com.garvivan.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.support.PtTools;
import app.support.WebViewProgressListener;

/**
 * Reports page starts, load errors and finished pages of one web view to the host, reloads the
 * view once when marked for it, and keeps links to other hosts and other schemes out of the view.
 */
public class PtWebViewClient extends WebViewClient {
    private static final Logger logger = LoggerFactory.getLogger("PtWebViewClient");

    public interface WebViewCallbacks {
        void onWebViewError(WebView view, int errorCode, String description, String failingUrl);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onHideConnectionError(WebView view, String url);

        void onDownloadExternalFile(String url);
    }

    private final WebViewProgressListener progressListener;
    private final ChromeCallback chromeCallback;
    private final WebViewCallbacks callbacks;
    /**
     * Cleared as soon as onPageFinished reads it, so one mark causes at most one reload.
     */
    private boolean reloadPending = false;
    /**
     * Set by any error during the load, including errors for resources of other URLs than the
     * page; reset on every page start.
     */
    private boolean errorReceived = false;

    public PtWebViewClient(WebViewProgressListener progressListener, ChromeCallback chromeCallback, WebViewCallbacks callbacks) {
        this.progressListener = progressListener;
        this.chromeCallback = chromeCallback;
        this.callbacks = callbacks;
    }

    /**
     * With true, the view reloads once when the load under way has finished.
     */
    public void markForReload(boolean reload) {
        reloadPending = reload;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reset first so that an error of an earlier load cannot stop this load's finish from
        // hiding the connection error.
        errorReceived = false;
        callbacks.onPageStarted(view, url, favicon);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        logger.warn("onReceivedError: " + errorCode + " " + description + ": " + failingUrl);
        errorReceived = true;
        // The host gets the error before progress is forced to 100, so it has the error in hand
        // before the bar goes.
        callbacks.onWebViewError(view, errorCode, description, failingUrl);
        // the page will not finish loading normally, so the bottom bar is hidden here
        progressListener.setWebViewProgress(100);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // After any error in this load the host is not told to hide the error, so the error stays
        // shown until a later load finishes cleanly.
        if (!errorReceived) {
            callbacks.onHideConnectionError(view, url);
        }
        if (reloadPending) {
            // Cleared before reload() so that the finish of the reload itself does not start yet
            // another reload.
            reloadPending = false;
            chromeCallback.webView.reload();
        }
    }

    /**
     * Pages of the server host load in the view, unless they name a file to fetch with a path
     * parameter; data:, about: and asset pages load there too. Everything else opens outside.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (UriChecks.isWebUri(uri)) {
                if (uri.getQueryParameter("path") == null) {
                    return false;
                }
                callbacks.onDownloadExternalFile(url);
            } else if (PtApplication.isCustomTabsSupported()) {
                new CustomTabsIntent.Builder().build().launchUrl(view.getContext(), uri);
            } else {
                PtTools.startIntentSafe(new Intent(Intent.ACTION_VIEW, uri), view.getContext());
            }
            return true;
        }
        // Only this asset prefix is kept among file: URLs; any other file: URL falls through to
        // the intent below.
        if ("data".equals(scheme) || "about".equals(scheme) || url.startsWith("file:///android_asset/")) {
            return false;
        }
        // Any other scheme, such as mailto: or tel:, is handed to the system as a VIEW intent and
        // never loads in the view.
        PtTools.startIntentSafe(new Intent(Intent.ACTION_VIEW, uri), view.getContext());
        return true;
    }
}
